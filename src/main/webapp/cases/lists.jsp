<%@ page contentType="text/html; charset=UTF-8"
    import="java.sql.PreparedStatement,java.sql.ResultSet,java.util.ArrayList,java.util.List,mellevex.imsession.IMEnv,mellevex.imsession.IMEnvBase,mellevex.imsession.IMSession,mellevex.imtables.WorklistTableParams,mellevex.jsputil.FolderToolbox,mellevex.lists.GenericUserList,mellevex.lists.ListSaveForm,mellevex.tables.TableDescriptor,mellevex.util.Helper,mellevex.util.JSHelper" %><%
// The list page: saves a posted list (cOper Save), links the ticked studies (cToFolder), then shows
// the studies of the list (a folder's, or the worklist), the save-list-as form and the link-to-folder form.
IMSession is = new IMSession(request, out);
int listType = Integer.parseInt(is.imRequest.getVal("cListType", "0"));
String listUser = is.imRequest.getVal("cListUser", is.regID);
String listName = is.imRequest.getVal("cListName", "default");
String folder = is.imRequest.getVal("cFolder", "");
String message = "";
try {
    if ("Save".equals(is.imRequest.getVal("cOper"))) {
        if (folder.length() > 0) {
            FolderToolbox.saveFolderProps(is.imRequest);
        } else {
            String savetype = is.imRequest.getVal("savetype", "new");
            String name = "new".equals(savetype) ? listName : savetype;
            GenericUserList.saveSimple(is.imRequest, GenericUserList.getListFileName(listType, listUser, name));
        }
        message = "The list is saved.";
    }
    if ("true".equals(is.imRequest.getVal("cToFolder"))) {
        String target = is.imRequest.getVal("cToFolderName", "__WORKLIST__");
        String toFolder = null;
        if ("__ADD_NEW__".equals(target)) {
            toFolder = is.imRequest.getVal("cToFolderUser", is.regID) + "/" + is.imRequest.getVal("cNewFolderName", "");
            FolderToolbox.createFolder(is, toFolder, true);
        } else if (!"__WORKLIST__".equals(target)) {
            toFolder = is.imRequest.getVal("cToFolderUser", is.regID) + "/" + target;
        }
        String[] linked = request.getParameterValues("cStudyUid");
        for (int i = 0; linked != null && i < linked.length; i++) {
            FolderToolbox.addToFolder(is, toFolder, linked[i], "true".equals(is.imRequest.getVal("cIsCopy")), null);
        }
        message = (linked == null ? 0 : linked.length) + " studies linked to " + (toFolder == null ? "the worklist" : toFolder) + ".";
    }
}
catch (Exception e) {
    message = "Error: " + e.getMessage();
}

List<String> studies = new ArrayList<String>();
if (folder.length() > 0) {
    studies = FolderToolbox.listFolder(folder);
} else {
    PreparedStatement stmt = IMEnv.getDB().prepareStatement(
            "SELECT STYIUID FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE FOLDER IS NULL OR FOLDER='' ORDER BY STYIUID");
    ResultSet result = stmt.executeQuery();
    while (result.next()) studies.add(result.getString("STYIUID"));
    stmt.close();
}
String[] fields = folder.length() > 0 ? FolderToolbox.getFolderFields(folder) : null;
String[] sorts = folder.length() > 0 ? FolderToolbox.getFolderSorts(folder) : null;
%><HTML>
<HEAD><TITLE>Lists</TITLE><SCRIPT src="/js/mellevex.js"></SCRIPT></HEAD>
<BODY>
<H2><%= Helper.htmlEncode(folder.length() > 0 ? "Folder " + folder : "Worklist: list " + listName + " of " + listUser) %></H2>
<P id="message"><%= Helper.htmlEncode(message) %></P>
<%= ListSaveForm.getListSaveForm(listType, is, new TableDescriptor(new WorklistTableParams(listUser))) %>
<FORM name="listForm" action="/cases/lists.jsp" method="post">
<input type=hidden name="cFolder" value="<%= Helper.htmlEncode(folder) %>">
<input type=hidden name="cListName" value="<%= Helper.htmlEncode(listName) %>">
<input type=hidden name="cListType" value="<%= listType %>">
Fields: <INPUT type="text" name="cFields" value="<%= Helper.htmlEncode(is.imRequest.getVal("cFields", fields == null ? "STYIUID" : String.join(",", fields))) %>" onChange='updateSavForm("fields")'>
Sorts: <INPUT type="text" name="cSorts" value="<%= Helper.htmlEncode(is.imRequest.getVal("cSorts", sorts == null ? "" : String.join(",", sorts))) %>" onChange='updateSavForm("sorts")'>
<%= folder.length() > 0 ? JSHelper.getJsInputLocalizedButton(is, "BUTTON_SAVE", "cOper", "Save") : "" %>
<TABLE border=1 cellpadding=2 cellspacing=0>
<% for (String styiuid : studies) { %>
<TR><TD><INPUT type=checkbox name="cStudyUid" value="<%= Helper.htmlEncode(styiuid) %>"></TD><TD colspan=6><%= Helper.htmlEncode(styiuid) %></TD></TR>
<% }
FolderToolbox.printFolderFwdForm("", is); %>
</TABLE>
<INPUT type=submit value="Link">
</FORM>
</BODY>
</HTML>
