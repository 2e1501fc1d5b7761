package mellevex.tables;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of one column, walked with next().
 */
public abstract class Result
{
    protected String m_colid;
    protected List<String> m_values = new ArrayList<String>();
    private int m_row = -1;

    public boolean next() {
        return ++m_row < m_values.size();
    }

    /**
     * All matches, past the page.
     */
    public int countAll() {
        return m_values.size();
    }

    public String getValue(String colid) {
        return colid.equals(m_colid) ? m_values.get(m_row) : null;
    }
}
