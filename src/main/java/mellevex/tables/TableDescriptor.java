/*
 * Holds the TableParams a table is described with and returns them as given.
 */
package mellevex.tables;

public class TableDescriptor
{
    private TableParams m_tableParams;

    public TableDescriptor(TableParams tableParams) {
        m_tableParams = tableParams;
    }

    public TableParams getTableParams() {
        return m_tableParams;
    }
}
