/*
 * Prints syslog-style lines to standard error, each prefixed by ident, a dot, the facility and the
 * priority in angle brackets.
 */
package mellevex.util;

public class Syslog
{
    private String m_ident;

    public Syslog(String ident, int option, String facility) {
        m_ident = ident + "." + facility;
    }

    /**
     * One line to standard error.
     */
    public void syslog(int priority, String msg) {
        System.err.println(m_ident + "<" + priority + "> " + msg);
    }
}
