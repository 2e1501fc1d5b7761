package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The distinct values of a column, filtered by the default filters ("x*" is a prefix), sorted by
 * the default sort, at most page size rows. The caller checked table and column.
 */
public class FieldValuesResult extends Result
{
    private int m_count = 0;

    public FieldValuesResult(TableParams params, String table, String colid, boolean caseInsensitive) throws SQLException {
        m_colid = colid;
        String filter = params.getDefaultFilters().getProperty(colid);
        String query = "SELECT DISTINCT " + colid + " FROM " + table + " WHERE " + colid + "<>''";
        if (filter != null) {
            query += caseInsensitive ? " AND UPPER(" + colid + ") LIKE UPPER(?)" : " AND " + colid + " LIKE BINARY ?";
        }
        if (params.getDefaultSort().length > 0) {
            query += " ORDER BY " + String.join(", ", params.getDefaultSort());
        }
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
        if (filter != null) {
            stmt.setString(1, filter.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%'));
        }
        ResultSet result = stmt.executeQuery();
        while (result.next()) {
            if (m_values.size() < params.getPageSize()) m_values.add(result.getString(1));
            m_count++;
        }
        stmt.close();
    }

    @Override
    public int countAll() {
        return m_count;
    }
}
