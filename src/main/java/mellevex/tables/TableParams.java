/*
 * Mutable settings for a table query: page size, default fields, filters by column and sort
 * columns.
 */
package mellevex.tables;

import java.util.Properties;

public class TableParams
{
    /**
     * Integer.MAX_VALUE means no page limit until setPageSize is called.
     */
    private int m_pageSize = Integer.MAX_VALUE;
    private String[] m_defaultFields;
    private Properties m_defaultFilters = new Properties();
    /**
     * Empty means no sort columns.
     */
    private String[] m_defaultSort = new String[0];

    public void setPageSize(int pageSize) {
        m_pageSize = pageSize;
    }

    public int getPageSize() {
        return m_pageSize;
    }

    public void setDefaultFields(String[] fields) {
        m_defaultFields = fields;
    }

    public void setDefaultFilters(Properties filters) {
        m_defaultFilters = filters;
    }

    public Properties getDefaultFilters() {
        return m_defaultFilters;
    }

    public void setDefaultSort(String[] sort) {
        m_defaultSort = sort;
    }

    public String[] getDefaultSort() {
        return m_defaultSort;
    }
}
