/*
 * Builds the HTML "save as" form for a list page, or returns an empty string when the session
 * lacks right "I" or the list is a folder, a default list, or a saved list that is not a new
 * compound. The form posts to /cases/lists.jsp with hidden context, last-modified time, session
 * ID, list user and list type. The save-type options offered depend on prevListType and on
 * characters in s.regRights. The list user is either fixed or chosen through a user/group
 * type-ahead.
 */
package mellevex.lists;

import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistTableParams;
import mellevex.jsputil.FolderToolbox;
import mellevex.layout.macro.input.TypeAheadInputMacro;
import mellevex.tables.TableDescriptor;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class ListSaveForm
{
    /**
     * prevListType values 0 and 2 through 10 are in this set; 1 and any other value are not.
     */
    private static final Set<Integer> RESTRICTEDTYPES = new HashSet<Integer>();
    /**
     * Names of the hidden fields that carry the request context's last-modified time and the
     * session ID back to the server.
     */
    public static final String CONTEXT_LASTMOD = "context_last_mod";
    public static final String CONTEXT_SID = "context_sessionid";
    static
    {
        RESTRICTEDTYPES.add(0);
        RESTRICTEDTYPES.add(2);
        RESTRICTEDTYPES.add(3);
        RESTRICTEDTYPES.add(4);
        RESTRICTEDTYPES.add(5);
        RESTRICTEDTYPES.add(6);
        RESTRICTEDTYPES.add(7);
        RESTRICTEDTYPES.add(8);
        RESTRICTEDTYPES.add(9);
        RESTRICTEDTYPES.add(10);
    }

    public static String getListSaveForm(int prevListType, IMSession s, TableDescriptor tableDef) throws SQLException
    {
        ListDescriptor listDef = s.imRequest.getListDescriptor();
        // A saved list still gets the form when it is a new compound.
        if ((s.hasRight("I") && !listDef.isStateFolder() && !listDef.isStateDefault() && !(listDef.isStateSaved() && !listDef.isStateNewCompound())))
        {
            WorklistTableParams tableParams = (WorklistTableParams) tableDef.getTableParams();
            StringBuffer sb = new StringBuffer();
            sb.append("<TABLE border=1 cellpadding=0 cellspacing=0 width=100%>\n");
            sb.append("<TR class=BgShadow>\n");
            sb.append("<TD valign=\"bottom\" width=\"100%\"><NOBR>\n");
            sb.append("<FONT size=\"4\">\n");
            sb.append("<FORM name=\"savForm\" action=\"/cases/lists.jsp\" method=\"post\">\n");
            sb.append("<input type=hidden name=\"cContext\" value=\"" + s.imRequest.m_context + "\">\n");
            sb.append("<input type=hidden name=\"" + CONTEXT_LASTMOD + "\" value=\"" + s.imRequest.getContextLastModTime() + "\">\n");
            sb.append("<input type=hidden name=\"" + CONTEXT_SID + "\" value=\"" + s._sid + "\">\n");
            sb.append("<BR><B>&nbsp; " + LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_SAVEAS") + "</b>\n");
            sb.append("</font>\n");
            // A prevListType of 0 is treated as the default list.
            boolean bIsDefaultList = prevListType == 0;
            boolean bAtLeastPublicRestricted = RESTRICTEDTYPES.contains(prevListType);
            boolean bGlobalWrite = s.regRights.indexOf('A') > -1;
            // The list user can be changed only with right 'A' on a non-compound list. Then a
            // user/group selector is shown, preset to the profile user, that calls
            // updateSavForm("user") on change.
            boolean bListModeInflexible = !(bGlobalWrite && !listDef.isStateCompound()); // False: will allow user change. True: keep who user is or is supposed to the same.
            if (bListModeInflexible) {
                sb.append("<input type=\"hidden\" name=\"cListUser\" value=\"" + tableParams.getListUser() + "\">\n");
                sb.append("<B>" + tableParams.getListUser() + "</b>\n");
            } else {
                sb.append(FolderToolbox.getUserSelectOrTA(s, TypeAheadInputMacro.SpecialTAQueryMode.USER_GROUP_QUERY, "cListUser", s.getProfileUser(), "updateSavForm(\"user\")"));
            }
            sb.append("<SELECT name=\"savetype\" onChange='updateSavForm(\"type\");'>\n");
            sb.append("<OPTION value=\"default\">" + LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_DEFAULT") + "\n");
            // The prefetch options need list type 0 and right 'O'.
            if (bIsDefaultList && s.regRights.indexOf('O') > -1) {
                sb.append("<OPTION value=\"prefetch\">" + LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_PREFETCH") + "\n");
                sb.append("<OPTION value=\"prefetch-lite\">" + LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_PREFETCH_THUMBNAILS") + "\n");
            }
            // The global restriction option needs a type from RESTRICTEDTYPES and right 'A'.
            if (bAtLeastPublicRestricted && bGlobalWrite) {
                sb.append("<OPTION value=\".access\">" + LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_GLOBAL_RESTRICTION") + "\n");
            }
            // Archive filter needs type 0, right '@', and either a changeable user or the fixed
            // user "@system".
            if (bIsDefaultList && s.regRights.indexOf('@') > -1 && (!bListModeInflexible || "@system".equals(tableParams.getListUser()))) {
                sb.append("<OPTION value=\".archive\">" + LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_ARCHIVE_FILTER") + "\n");
            }
            // "new" is the preselected save type.
            sb.append("<OPTION value=\"new\" SELECTED>" + LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_NEW") + "\n");
            sb.append("</select>:\n");
            sb.append("<INPUT type=\"text\" name=\"cListName\" value=\"\" size=12 onChange='updateSavForm(\"name\");'>\n");
            sb.append("&nbsp; &nbsp;\n");
            sb.append(JSHelper.getJsInputLocalizedButton(s, "BUTTON_SAVE", "cOper", "Save"));
            sb.append("<INPUT type=hidden name=cEnter value=\"\">\n");
            // The previous list type is sent back unchanged with the form.
            sb.append("<input type=hidden name=\"cListType\" value=\"" + prevListType + "\">\n");
            sb.append("</form>\n");
            sb.append("</td>\n");
            sb.append("</tr>\n");
            sb.append("</TABLE>\n");
            return sb.toString();
        } else
            return "";
    }
}
