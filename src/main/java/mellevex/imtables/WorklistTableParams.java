/*
 * Table parameters that also remember the list user they are for.
 */
package mellevex.imtables;

import mellevex.tables.TableParams;

public class WorklistTableParams extends TableParams
{
    private String m_listUser;

    public WorklistTableParams(String listUser) {
        m_listUser = listUser;
    }

    public String getListUser() {
        return m_listUser;
    }
}
