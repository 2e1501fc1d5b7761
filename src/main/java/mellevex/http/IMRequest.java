/*
 * Wraps a servlet request to read parameters with defaults, and turns the list parameters into a
 * ListDescriptor whose file gives the list's modification time.
 */
package mellevex.http;

import mellevex.lists.ListDescriptor;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

public class IMRequest
{
    public String m_context;
    private HttpServletRequest m_request;

    public IMRequest(HttpServletRequest request) {
        m_request = request;
        // cContext is read once, at construction; an absent parameter becomes the empty string.
        m_context = getVal("cContext", "");
    }

    public String getVal(String name) {
        return m_request.getParameter(name);
    }

    public String getVal(String name, String def) {
        String value = getVal(name);
        return value == null ? def : value;
    }

    /**
     * The list that the parameters cFolder, cListUser, cListName and cListType name.
     */
    public ListDescriptor getListDescriptor() {
        int type = 0;
        try {
            // A missing or non-numeric cListType leaves type at 0, because parseInt of null also
            // throws NumberFormatException.
            type = Integer.parseInt(getVal("cListType"));
        }
        catch (NumberFormatException e) {}
        return new ListDescriptor(getVal("cFolder"), getVal("cListUser", m_request.getRemoteUser()),
                getVal("cListName", "default"), type);
    }

    /**
     * The last-modified time of the list's file, 0 when there is none.
     */
    public long getContextLastModTime() {
        return new File(getListDescriptor().getFileName()).lastModified();
    }
}
