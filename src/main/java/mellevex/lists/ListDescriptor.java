/*
 * Describes a list by folder, user, name and type, and works out its state. A folder list uses the
 * folder's default.rec and any other list uses the user's list file; a list counts as saved when
 * that file exists.
 */
package mellevex.lists;

import mellevex.jsputil.FolderToolbox;

import java.io.File;

public class ListDescriptor
{
    private String m_folder;
    private String m_user;
    private String m_name;
    private int m_type;

    public ListDescriptor(String folder, String user, String name, int type) {
        m_folder = folder;
        m_user = user;
        m_name = name;
        m_type = type;
    }

    public boolean isStateFolder() {
        return m_folder != null && m_folder.length() > 0;
    }

    public boolean isStateDefault() {
        return !isStateFolder() && "default".equals(m_name);
    }

    public boolean isStateCompound() {
        // A plus sign in the name marks a compound list; m_name must not be null here.
        return m_name.indexOf('+') > -1;
    }

    public boolean isStateSaved() {
        return new File(getFileName()).exists();
    }

    public boolean isStateNewCompound() {
        return isStateCompound() && !isStateSaved();
    }

    public String getFileName() {
        if (isStateFolder()) {
            return FolderToolbox.getFolder(m_folder) + "/default.rec";
        }
        return GenericUserList.getListFileName(m_type, m_user, m_name);
    }
}
