/*
 * Writes lines with a fixed prefix plus two spaces per indent level; the cont methods add to the
 * current line with no indentation.
 */
package mellevex.util;

import java.io.IOException;
import java.io.Writer;

public class IndentedWriter
{
    private Writer m_out;
    private String m_indent;
    private int m_level = 0;

    public IndentedWriter(Writer out, String indent) {
        m_out = out;
        m_indent = indent;
    }

    public void indent() {
        m_level++;
    }

    public void unIndent() {
        // The level never goes below zero, so extra unIndent calls are ignored.
        if (m_level > 0) m_level--;
    }

    public void print(String s) throws IOException {
        m_out.write(m_indent + "  ".repeat(m_level) + s);
    }

    public void println(String s) throws IOException {
        print(s + "\n");
    }

    public void contPrint(String s) throws IOException {
        m_out.write(s);
    }

    public void contPrintln(String s) throws IOException {
        m_out.write(s + "\n");
    }
}
