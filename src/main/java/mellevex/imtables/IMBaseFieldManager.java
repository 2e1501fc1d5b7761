/*
 * Loads the field definitions once into a shared singleton and splits each comma-separated entry
 * when asked; a field with no entry reads as 0,0.
 */
package mellevex.imtables;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The fields of fields.properties: COLID=display length,maximum length[,table...]
 */
public class IMBaseFieldManager
{
    public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager();

    private Properties m_fields = new Properties();

    private IMBaseFieldManager() {
        try (InputStream in = IMBaseFieldManager.class.getResourceAsStream("/fields.properties")) {
            m_fields.load(in);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String[] getField(String colid) {
        // For an entry 20,64,STUDY,PATIENT, index 0 is 20, index 1 is 64 and the rest are table
        // names.
        return m_fields.getProperty(colid, "0,0").split(",");
    }

    public String getLength(String colid) {
        return getField(colid)[0];
    }

    public long getMaxLen(String colid) {
        return Long.parseLong(getField(colid)[1]);
    }

    public static Set<String> staticGetTableNames(String colid) {
        String[] field = DEFAULTFIELDMANAGER.getField(colid);
        // The tables start at index 2, so an entry of two values, or the 0,0 default, gives an
        // empty set; the listed order is kept.
        return new LinkedHashSet<String>(Arrays.asList(field).subList(2, field.length));
    }
}
