<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="mellevex.imsession.IMSession,mellevex.jsputil.FolderToolbox" %><%
// The folder interface: one cOper a call, done as the signed-in user; answers OK or #ERROR: message.
IMSession is = new IMSession(request, out);
String oper = request.getParameter("cOper");
String folder = request.getParameter("cFolder");
String styiuid = request.getParameter("cStudyUid");
try {
    if ("addToFolder".equals(oper)) {
        String newStyiuid = FolderToolbox.addToFolder(is, folder, styiuid, "true".equals(request.getParameter("cStatically")), request.getParameter("cMessage"));
        if (newStyiuid == null) throw new Exception("Adding " + styiuid + " failed");
        out.println("#STYIUID: " + newStyiuid);
    } else if ("removeFromFolder".equals(oper)) {
        FolderToolbox.removeFromFolder(is, folder, styiuid, is.regID);
    } else if ("detachShortcut".equals(oper)) {
        FolderToolbox.detachShortcut(is, styiuid);
    } else if ("createFolder".equals(oper)) {
        FolderToolbox.createFolder(is, folder, "true".equals(request.getParameter("cAcceptExisting")));
    } else if ("deleteFolder".equals(oper)) {
        FolderToolbox.deleteFolder(is, folder, is.regID);
    } else if ("renameFolder".equals(oper)) {
        FolderToolbox.renameFolder(is, folder, request.getParameter("cNewName"), "true".equals(request.getParameter("cProxied")));
    } else {
        throw new Exception("Unknown cOper " + oper);
    }
    out.println("OK");
}
catch (Exception e) {
    out.println("#ERROR: " + e.getMessage());
}
%>
