/*
 * Properties that read and write rec files by path. Reading a missing file leaves the set empty,
 * and writing creates missing parent folders first.
 */
package mellevex.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

public class IMProperties extends Properties
{
    /**
     * Loads the file when it exists.
     */
    public void recRead(String file) {
        if (!new File(file).exists()) return;
        try (Reader in = new FileReader(file)) {
            load(in);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores the properties in the file, making its folder.
     */
    public void recWrite(String file) {
        // getAbsoluteFile makes sure there is a parent folder even for a bare name such as
        // list.rec.
        new File(file).getAbsoluteFile().getParentFile().mkdirs();
        try (Writer out = new FileWriter(file)) {
            store(out, null);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
