/*
 * Builds one device's settings from dotcom.conf keys prefixed by its id, and finds its children by
 * scanning every key ending in .parent whose value is this id.
 */
package mellevex.dotcom;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * One device of dotcom.conf.
 */
public class Device
{
    private String m_url;
    private String m_parent;
    private String m_db;
    private boolean m_dbOnly;
    private String[] m_children;

    Device(String id, Properties conf) {
        m_url = conf.getProperty(id + ".url");
        m_parent = conf.getProperty(id + ".parent");
        m_db = conf.getProperty(id + ".db");
        // Only the exact lowercase string true turns on DB-only mode; a missing key or TRUE gives
        // false.
        m_dbOnly = "true".equals(conf.getProperty(id + ".dbonly"));
        List<String> children = new ArrayList<String>();
        for (String key : conf.stringPropertyNames()) {
            if (key.endsWith(".parent") && id.equals(conf.getProperty(key))) {
                // Cutting the .parent suffix gives the child's id, e.g. key b2.parent with this id
                // as value adds child b2.
                children.add(key.substring(0, key.length() - ".parent".length()));
            }
        }
        m_children = children.toArray(new String[0]);
    }

    public boolean isDbOnly() {
        return m_dbOnly;
    }

    public String[] getChildren() {
        return m_children;
    }

    public String getUrl() {
        return m_url;
    }

    public String getDb() {
        return m_db;
    }

    String getParent() {
        return m_parent;
    }
}
