/*
 * Loads one table row into memory at construction, keyed by column label, and answers field
 * lookups from it. Field ids of the form TABLE.COLID:instance are reduced to their COLID. A field
 * is editable only when fields.properties lists this table for that COLID.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

/**
 * One record of a table, found by its key.
 */
public class DBLayoutDataSource extends LayoutDataSource
{
    private String m_table;
    private String m_key;
    /**
     * Holds only non-null columns, so a NULL column and a missing row both fall back to the
     * caller's default in getValue.
     */
    private Properties m_record = new Properties();

    public DBLayoutDataSource(String table, String keyColumn, String key) throws SQLException {
        m_table = table;
        m_key = key;
        PreparedStatement stmt = IMEnv.getDB().prepareStatement("SELECT * FROM " + table + " WHERE " + keyColumn + "=?");
        stmt.setString(1, key);
        ResultSet result = stmt.executeQuery();
        // Only the first matching row is read; no match leaves the record empty.
        if (result.next()) {
            ResultSetMetaData meta = result.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                if (result.getString(i) != null) m_record.setProperty(meta.getColumnLabel(i), result.getString(i));
            }
        }
        stmt.close();
    }

    public String getValue(FieldPointer field, String def) {
        return m_record.getProperty(field2COLID(field.m_sfieldID), def);
    }

    public boolean isEditable(FieldPointer field) {
        return IMBaseFieldManager.staticGetTableNames(field2COLID(field.m_sfieldID)).contains(m_table);
    }

    public String getFormInputName(FieldPointer field) {
        // The input name joins the field id and this record's key, e.g. STUDY.NAME and key 42 give
        // STUDY.NAME:42.
        return new FieldInstancePointer(field, m_key).composeFormInputName();
    }

    /**
     * COLID of TABLE.COLID:instance, each part but COLID optional.
     */
    public static String field2COLID(String name) {
        if (name == null) return null;
        int i = name.indexOf(':');
        if (i > -1) name = name.substring(0, i);
        // For PAT.NAME:3 the colon cut leaves PAT.NAME and the dot cut leaves NAME; with no dot,
        // indexOf gives -1 and the whole name stays.
        return name.substring(name.indexOf('.') + 1);
    }

    /**
     * TABLE of TABLE.COLID:instance, null when absent.
     */
    public static String field2Table(String name) {
        if (name == null || name.indexOf('.') < 0) return null;
        return name.substring(0, name.indexOf('.'));
    }
}
