/*
 * Manages per-user study folders, each named "user/name" and backed by a directory
 * USERS_DATA/user/folders/name, while folder membership of studies is kept in the FOLDER column of
 * the STUDYTBL table. Changing operations either run locally (the createLink command, filesystem
 * calls, database updates) or are sent as folderOper.jsp requests through Proxy: to the device
 * holding the study or to the children when this device is DB-only, or to the parent when the
 * parent is DB-only. Per-folder display settings (sorts, fields) live in the folder's default.rec
 * file. User and group lists from the access tables feed selection widgets and an HTML form for
 * sending studies to folders, and old link rows can be converted into true links.
 */
package mellevex.jsputil;

import mellevex.dcprocessing.StudyRemover;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.macro.input.TypeAheadInputMacro;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.IndentedWriter;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.Proxy;
import mellevex.util.ReferenceCounter;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class FolderToolbox
{
    /**
     * Logger shared by DEBUG and by addToLocalFolder's output-parsing error path; its facility
     * comes from the LOG_FACILITY environment setting.
     */
    private static final Syslog SYSLOG =
            new Syslog(FolderToolbox.class.getSimpleName(), 0, IMEnvBase.getEnv("LOG_FACILITY"));

    private static final boolean DEBUG = true;

    /**
     * Writes at syslog priority 7 while the DEBUG flag is set; within this class only
     * convertOldShortcut calls it, the other methods log through Helper.DEBUG.
     */
    protected static void DEBUG(String s) {
        if (DEBUG) SYSLOG.syslog(7, s);
    }

    /**
     * Splits off the user part, lists that user's folder directories and looks for an exact
     * "user/name" match; dot-prefixed names never match because getFolders skips them, and a name
     * without '/' throws from decomposeFolderName.
     */
    public static boolean folderExists(String folder) {
        return getFolders(decomposeFolderName(folder)[0]).contains(folder);
    }
    
    /**
     * Rejects a name that is blank after trimming, one starting with '.' (getFolders would hide
     * it), and one holding a quote, tab, CR, LF, backslash, slash or semicolon; banning '/' keeps
     * decomposeFolderName able to split "user/name" back into the same two parts.
     */
    static void checkFolderName(String user, String name) throws IMException {
        if ("".equals(name.trim())) {
            throw new IMException("The folder name should not be empty.");
        }
        else if (name.startsWith(".")) {
            throw new IMException("The folder name should not start with '.'!");
        }
        else if ((name.indexOf('\'')!= -1) ||
            (name.indexOf('\t')!= -1) ||
            (name.indexOf('\r')!= -1) ||
            (name.indexOf('\n')!= -1) ||
            (name.indexOf('\\')!= -1) || 
            (name.indexOf('/')!= -1) ||
            (name.indexOf(';')!= -1)) {
            throw new IMException(
                "<CENTER>The Folder named " + Helper.htmlEncode(name, true) + 
                " contains illegal character(s).<BR>Please, remove them.</CENTER>");
        }
    }

    /**
     * A study counts as static when getSourceStudyDB reports the study itself as its source; any
     * SQL or IM exception from that lookup is logged and the answer becomes false.
     */
    @Deprecated
    public static boolean isStudyStatic(String styiuid, String userid) {
        try {
            return styiuid.equals(StudyToolbox.getSourceStudyDB(styiuid));
        }
        catch (SQLException e) {
            Helper.ERRORLOG("isStudyStatic", "Exception in getSourceStudyDB: " + Helper.throwable2String(e));
        }
        catch (IMException e2) {
            Helper.ERRORLOG("isStudyStatic", "Exception in getSourceStudyDB: " + Helper.throwable2String(e2));
        }
        return false;
    }

    /**
     * Create a true shortcut or a true copy in the given folder on this machine.
     * Use addToFolder() to let the operation be forwarded when this device is DB-only.
     */
    static String addToLocalFolder(String folder, String styiuid, boolean isCopy, String message, String user) {
        // A null folder is only logged as "worklist"; the command then gets no -f option at all,
        // and likewise -u and -m are added only for non-null user and message.
        String folderName = folder == null ? "worklist" : folder;
        Helper.DEBUG("FolderToolbox.addToLocalFolder", "params: " + folderName + ", " + styiuid + ", " + isCopy + ", " + message);
        Vector<String> cmd = new Vector<String>();
        // The argument vector starts with SR_HOME/bin/createLink, followed by -C for a copy or -S
        // for a shortcut and then the study uid after -s.
        cmd.add(IMEnvBase.getEnv("SR_HOME") + "/bin/createLink");
        if (isCopy) {
            cmd.add("-C"); // create copy
        } else {
            cmd.add("-S"); // short cut
        }
        cmd.add("-s"); cmd.add(styiuid);
        if (user!=null) { cmd.add("-u"); cmd.add(user); }
        if (folder!=null) { cmd.add("-f"); cmd.add(folder); }
        if (message != null) { cmd.add("-m"); cmd.add(message); }
        Helper.DEBUG("FolderToolbox.addToLocalFolder", cmd.toString());
        RunCommandResult result = Helper.runCommandEx(cmd.toArray(new String[0]), null);
        // A non-zero exit code is turned into a RuntimeException; the command's stderr text goes
        // only to the debug log, not into the exception.
        if (result.getExitCode() != 0) {
            Helper.DEBUG("FolderToolbox.addToLocalFolder", "Creating shortcut for " + styiuid + " FAILED: " + result.getError());
            throw new RuntimeException("Creating shortcut for " + styiuid + " failed");
        }
        String newStyiuid = null;
        // Scans stdout for the first trimmed line starting with "NEWSTUDY:" and takes the trimmed
        // rest, so "  NEWSTUDY: 1.2.3 " yields "1.2.3"; when no such line exists the method
        // returns null, which convertOldShortcut treats as failure.
        try {
            BufferedReader reader = new BufferedReader(new StringReader(result.getOutput()));
            String line;
            while (null != (line = reader.readLine())) {
                line = line.trim();
                if (line.startsWith("NEWSTUDY:")) {
                    newStyiuid = line.substring("NEWSTUDY:".length()).trim();
                    break;
                }
            }
        }
        catch (IOException e1) {
            // Reading from an in-memory StringReader is the only source of this IOException; it is
            // logged and whatever uid was found so far is returned.
            SYSLOG.syslog(3, "Exception: " + Helper.throwable2String(e1));
        }
        Helper.DEBUG("FolderToolbox.addToLocalFolder", (isCopy ? "Copy " : "Shortcut ") + newStyiuid + " has been created for " + styiuid);
        return newStyiuid;
    }

    /**
     * Add the study to the folder. If this device is DB-only, the operation is forwarded
     * to the device holding the study.
     * 
     * @param message - can be null.
     * @return - The study uid of the newly created study. 
     */
    public static String addToFolder(IMSession is, String folder, String styiuid, boolean isCopy, String message) {
        // Only used for the debug message; the forwarded request and the local call both receive
        // the original, possibly null, folder.
        String folderName = folder == null ? "worklist" : folder;
        Helper.DEBUG("FolderToolbox.addToFolder", "called with is, " + folderName + ", " + styiuid + ", " + isCopy);
        
        try {

            // If this device is DB-only send the command to remote
            if (DotcomConfig.selfDevice().isDbOnly()) {
                String url;
                String proxyid = Dotcom.getProxyID(is, styiuid, false);
                String cmd = "/iface/folderOper.jsp", params = "cOper=addToFolder&cStudyUid=" + Helper.URLEncode(styiuid) + "&cStatically=" + isCopy
                        + (folder == null ? "" : "&cFolder=" + Helper.URLEncode(folder)) + (message == null ? "" : "&cMessage=" + Helper.URLEncode(message));
                url = Proxy.issueProxyURL(is, proxyid, cmd, params, new Properties());
                // A successful reply must contain "OK" and the marker "#STYIUID: "; the new uid is
                // the text after the marker up to the next newline, so "OK\n#STYIUID: 1.2.9\n"
                // returns "1.2.9".
                int i = url.indexOf("#STYIUID: ");
                
                if (url == null || (url.indexOf("OK") == -1) || i < 0) {
                    Helper.DEBUG("FolderToolbox.addToFolder", "Proxying to " + proxyid + " failed: " + url);
                    return null;
                }
                url = url.substring(i + "#STYIUID: ".length());
                if (0 <= (i = url.indexOf('\n'))) {
                    url = url.substring(0, i);
                }
                return url;
            }
        }
        catch (Throwable e) {
            Helper.DEBUG("FolderToolbox.addToFolder", Helper.throwable2String(e));
            return null;
        }
        
        // If we haven't returned yet, do it locally
        return addToLocalFolder(folder, styiuid, isCopy, message, is.regID);
    }
    
    /**
     * Remove the study from the folder
     */
    public static void removeFromFolder(IMSession is, String folder, String styiuid, String user) {
        // Removes the study from the folder either by forwarding to the device holding it (DB-only
        // case) or locally through StudyRemover after checking that the folder really lists the
        // study.
        Helper.DEBUG("FolderToolbox.removeFromFolder", "called with is, " + folder + ", " + styiuid + ", " + user);

        try {

            // If this device is DB-only send the command to remote
            if (DotcomConfig.selfDevice().isDbOnly()) {
                String url;
                String proxyid = Dotcom.getProxyID(is, styiuid, false);
                String cmd = "/iface/folderOper.jsp", params = "cOper=removeFromFolder&cStudyUid=" + Helper.URLEncode(styiuid) + "&cFolder=" + Helper.URLEncode(folder);
                url = Proxy.issueProxyURL(is, proxyid, cmd, params, new Properties());
                
                // A failed forward is only logged; the method returns normally either way, so the
                // caller cannot tell whether the remote removal happened.
                if (url == null || (!url.trim().endsWith("OK"))) {
                    Helper.DEBUG("FolderToolbox.removeFromFolder", "Proxying to " + proxyid + " failed: " + url);
                }
                return;
            }
        }
        catch (Throwable e) {
            Helper.DEBUG("FolderToolbox.removeFromFolder", Helper.throwable2String(e));
            return;
        }
        
        // A study not listed in the folder raises a RuntimeException naming the user and folder
        // parts; an SQLException from the lookup is ignored and the removal is still attempted.
        try {
            if (!listFolder(folder).contains(styiuid)) {
                String folderParts[] = decomposeFolderName(folder);
                throw new RuntimeException("The folder " + folderParts[1] + " of user " + folderParts[0] + " doesn't contain study " + styiuid + "!");
            }
        }
        catch (SQLException e1) {}
        
        StudyRemover.removeStudy(null, styiuid, folder, user, false);
    }
    
    /**
     * Detach local study 
     */
    public static void detachLocalShortcut(String styiuid, String user) {
        // Runs createLink with -D for the given shortcut uid, adding -u only for a non-null user;
        // a non-zero exit code raises a RuntimeException.
        Helper.DEBUG("FolderToolbox.detachLocalShortcut", "shortcut: " + styiuid);
        Vector<String> cmd = new Vector<String>();
        cmd.add(IMEnvBase.getEnv("SR_HOME") + "/bin/createLink");
        cmd.add("-D"); // detach shortcut
        if (user!=null) { cmd.add("-u"); cmd.add(user); }
        cmd.add("-s"); cmd.add(styiuid);
        Helper.DEBUG("FolderToolbox.detachLocalShortcut", cmd.toString());
        RunCommandResult result = Helper.runCommandEx(cmd.toArray(new String[0]), null);
        if (result.getExitCode() != 0) {
            Helper.DEBUG("FolderToolbox.detachLocalShortcut", "Detaching shortcut " + styiuid + " FAILED: " + result.getError());
            throw new RuntimeException("Detaching shortcut " + styiuid + " failed");
        }
    }
    
    /**
     * Remove the link pointing to the primary study. 
     */
    public static void detachShortcut(IMSession is, String shortcut) {
        // Detaches the shortcut on the device holding it when this device is DB-only, otherwise
        // locally as the session's regID; the forwarded reply is checked for "OK" and the uid
        // marker only to log a failure, nothing is returned or thrown.
        Helper.DEBUG("FolderToolbox.detachShortcut", "shortcut: " + shortcut);
        try {

            // If this device is DB-only send the command to remote
            if (DotcomConfig.selfDevice().isDbOnly()) {
                String url;
                String proxyid = Dotcom.getProxyID(is, shortcut, false);
                String cmd = "/iface/folderOper.jsp", params = "cOper=detachShortcut&cStudyUid=" + Helper.URLEncode(shortcut);
                url = Proxy.issueProxyURL(is, proxyid, cmd, params, new Properties());
                int i = url.indexOf("#STYIUID: ");
                
                if (url == null || (url.indexOf("OK") == -1) || i < 0) {
                    Helper.DEBUG("FolderToolbox.detachShortcut", "Proxying to " + proxyid + " failed: " + url);
                }
                return;
            }
        }
        catch (Throwable e) {
            Helper.DEBUG("FolderToolbox.detachShortcut", Helper.throwable2String(e));
            return;
        }
        
        // If we haven't returned yet, do it locally
        detachLocalShortcut(shortcut, is.regID);
    }

    /**
     * folderName must have 'user/'-prefix! 
     */
    public static void createFolder(IMSession is, String folderName) throws IMException {
        // Delegates with existingAcceptable false, so an already existing folder raises an
        // IMException.
        createFolder(is, folderName, false);
    }
    
    /**
     * Create a new folder. You can choose if you want to fail silently or not, if the folder already exists.
     * 
     * @throws IMException - if folder already exists, and you don't say that you're fine with it
     */
    public static void createFolder(IMSession is, String folderName, boolean existingAcceptable) throws IMException {
        // Order matters: the name is decomposed first (no '/' throws a RuntimeException),
        // existence is checked before validation, and an acceptable existing folder returns before
        // any name check or parent call.
        Helper.DEBUG("FolderToolbox.createFolder", "called with is, " + folderName);
        
        String folderParts[] = decomposeFolderName(folderName);
        if (folderExists(folderName)) {
            if (existingAcceptable) return;
            throw new IMException("A folder with this name already exists!");
        }
        checkFolderName(folderParts[0], folderParts[1]);
        // Creates the folder directory together with any missing USERS_DATA/user/folders parents.
        new File(getFolder(folderName)).mkdirs();
        
        // Creating default.rec properties
        try {
            // Seeds the folder's default.rec from the user's "default" list file by running cp
            // when that file exists, otherwise creates an empty default.rec that getFolderProps
            // can read later.
            File def = new File(GenericUserList.getListFileName(0, folderParts[0], "default"));
            File folderdef = new File(getFolder(folderName) + "/default.rec");
            if (def.exists()) {
                Helper.runCommandEx(new String[] { "cp", def.getAbsolutePath(), folderdef.getAbsolutePath() }, new String[0]);
            } else {
                folderdef.createNewFile();
            }
        }
        catch (IOException e1) {
            // IO failures are rethrown as IMException carrying only the message text.
            throw new IMException(e1.getMessage());
        }
        
        // If the parent is DB-only, then create the folder on it too
        if (DotcomConfig.isParentDbOnly()) {
            try {
                String parent = DotcomConfig.selfParent();
                String cmd = "/iface/folderOper.jsp", params = "cOper=createFolder&cFolder=" + Helper.URLEncode(folderName) + "&cAcceptExisting=true";
                String url = Proxy.issueProxyURL(is, parent, cmd, params, new Properties());
                if (url == null || (!url.trim().endsWith("OK"))) {
                    Helper.DEBUG("FolderToolbox.createFolder", "Proxying to " + parent + " failed: " + url);
                }
            }
            catch (Throwable e) {
                Helper.DEBUG("FolderToolbox.createFolder", Helper.throwable2String(e));
            }
        }
        
    }
    
    public static void deleteFolder(IMSession is, String folder, String user) throws SQLException {
        // Does nothing when the folder directory is missing, not even the database or child
        // cleanup.
        Helper.DEBUG("FolderToolbox.deleteFolder", "called with is, " + folder + ", " + user);
        String folderPath = getFolder(folder);
        if (!new File(folderPath).exists()) { return; }
        
        // Each listed study goes through removeFromFolder, which may forward to another device or
        // throw when the study is no longer listed.
        List<String> contents = FolderToolbox.listFolder(folder);
        for (int i = 0; i < contents.size(); i++) {
            removeFromFolder(is, folder, contents.get(i), user);
        }
        Process p = null;
        // Removes the directory with rm -rf; a non-zero exit raises a RuntimeException with the
        // exit value and the first stderr line, while IO and interrupt exceptions are swallowed
        // and processing goes on.
        String[] cmd = new String[] {"rm", "-rf", folderPath};
        try {
            p = Runtime.getRuntime().exec(cmd);
            p.waitFor();
            if (p.exitValue() != 0) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                String error = "Deleting folder failed: " + p.exitValue() + " " + reader.readLine();
                p.destroy();
                throw new RuntimeException(error);
            }
            p.destroy();
        }
        catch (IOException e) {}
        catch (InterruptedException e2) {}
            
        try {
            // On a DB-only device the delete is then forwarded to each child from getChildren(); a
            // failed reply is logged and the loop continues, but any thrown Throwable skips the
            // remaining children.
            if (DotcomConfig.selfDevice().isDbOnly()) {
                String[] children = DotcomConfig.selfDevice().getChildren();
                for (int i = 0 ; i < children.length; i++) {
                    String cmdPath = "/iface/folderOper.jsp", params = "cOper=deleteFolder&cFolder=" + Helper.URLEncode(folder);
                    String url = Proxy.issueProxyURL(is, children[i], cmdPath, params, new Properties());
                    if (url == null || (!url.trim().endsWith("OK"))) {
                        Helper.DEBUG("FolderToolbox.deleteFolder", "Proxying to " + children[i] + " failed: " + url);
                    }
                }
            }
        }
        catch (Throwable e) {
            Helper.DEBUG("FolderToolbox.deleteFolder", Helper.throwable2String(e));
        }
    }
    
    
    public static List<String> listFolder(String folder) throws SQLException {
        // Returns the uids of all rows whose FOLDER equals the full "user/name" string exactly; no
        // ordering is requested, and the table name comes from the STUDYTBL setting.
        String query =
            "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where FOLDER=?";
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
        stmt.setString(1, folder);
        ResultSet result = stmt.executeQuery();
        List<String> retval = new ArrayList<String>();
        while (result.next()) {
            String styiuid = result.getString("STYIUID");
            retval.add(styiuid);
        }
        stmt.close();

        return retval;
    }
    
    public static long countFolder(String folder) throws SQLException {
        String query =
            "select count(STYIUID) from " + IMEnvBase.getEnv("STUDYTBL") + " where FOLDER=?";
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
        stmt.setString(1, folder);
        ResultSet result = stmt.executeQuery();

        try {
            if (result.next()) {
                return result.getLong("count(STYIUID)");
            }
        }
        finally {
            stmt.close();
        }

        return 0;
    }
    
    public static void renameFolder(IMSession is, String oldFolder, String newName) throws SQLException, IMException {
        // Delegates with proxied false, meaning the call did not come from another device.
        renameFolder(is, oldFolder, newName, false);
    }
    
    /**
     *  oldFolder must have 'user/'-prefix!
     */
    public static void renameFolder(IMSession is, String oldFolder, String newName, boolean proxied) throws SQLException, IMException {
        // The target "user/newName" must not exist and newName must pass checkFolderName; these
        // checks run before any forwarding, so they hold on every device the request reaches.
        Helper.DEBUG("FolderToolbox.renameFolder", "called with is, " + oldFolder + ", " + newName + ", " + proxied);
        String oldFolderParts[] = decomposeFolderName(oldFolder);
        if (folderExists(oldFolderParts[0] + '/' + newName)) {
            throw new IMException("A folder with this name already exists!");
        }
        checkFolderName(oldFolderParts[0], newName);

        // If the parent is DB-only and this call was not proxied, let the parent do the rename
        if (DotcomConfig.isParentDbOnly() && !proxied) {
            try {
                String parent = DotcomConfig.selfParent();
                String cmd = "/iface/folderOper.jsp", params = "cOper=renameFolder&cFolder=" + Helper.URLEncode(oldFolder) + "&cNewName=" + Helper.URLEncode(newName);
                String url = Proxy.issueProxyURL(is, parent, cmd, params, new Properties());
                if (url == null || (!url.trim().endsWith("OK"))) {
                    Helper.DEBUG("FolderToolbox.renameFolder", "Proxying to " + parent + " failed: " + url);
                    // The parent's error text follows the 8-character marker "#ERROR: " up to the
                    // next newline, so a reply "...#ERROR: Name taken\n..." throws
                    // IMException("Name taken"); replies without the marker are only logged.
                    if (url != null) {
                        int i = url.indexOf("#ERROR: ");
                        if (i > -1) {
                            String error = url.substring(i + 8);
                            int j = error.indexOf('\n');
                            if (j > -1) { error = error.substring(0, j); }
                            throw new IMException(error);
                        }
                    }
                }
            }
            catch (Throwable e) {
                // An IMException from the parent is passed on to the caller; any other failure is
                // logged, and in every case the method returns without a local rename.
                if (e instanceof IMException) { throw (IMException)e; }
                Helper.DEBUG("FolderToolbox.renameFolder", Helper.throwable2String(e));
            }
            return;
        }
            
        // If this device is DB-only, forward the rename to the children and rename its own folder
        if (DotcomConfig.selfDevice().isDbOnly()) {
            // The DB-only device forwards the rename to every child with cProxied=true, then
            // renames only its own directory; the renameTo result is not looked at and no database
            // rows are changed in this branch.
            String[] children = DotcomConfig.selfChildren();
            for (int i = 0 ; i < children.length; i++) {
                String cmd = "/iface/folderOper.jsp", params = "cOper=renameFolder&cFolder=" + Helper.URLEncode(oldFolder) + "&cNewName=" + Helper.URLEncode(newName) + "&cProxied=true";
                String url = Proxy.issueProxyURL(is, children[i], cmd, params, new Properties());
                if (url == null || (!url.trim().endsWith("OK"))) {
                    Helper.DEBUG("FolderToolbox.renameFolder", "Proxying to " + children[i] + " failed: " + url);
                }
            }
            (new File(getFolder(oldFolder))).renameTo(new File(getFolder(oldFolderParts[0] + '/' + newName)));
            return;
        }
        
        // If we haven't returned yet, do it locally
        String newFolder = oldFolderParts[0] + '/' + newName;
        
        // Locally the old directory must exist and the rename must succeed, otherwise a
        // RuntimeException is raised before any database change.
        if (!(new File(getFolder(oldFolder))).exists()) throw new RuntimeException("The user " + oldFolderParts[0] + " doesn't have a folder named " + oldFolderParts[1] + "!");
        if (!(new File(getFolder(oldFolder))).renameTo(new File(getFolder(newFolder)))) throw new RuntimeException("The folder " + oldFolder + " could not be renamed to " + newName + "!");
        // The studies are listed under the old name, which the rows still carry until the update
        // below runs.
        List<String> studies = listFolder(oldFolder);
        
        String updateQuery =
            "update " + IMEnvBase.getEnv("STUDYTBL") + " set FOLDER=?" +
                " where FOLDER=?";
        // One UPDATE moves every row of the old folder to "user/newName".
        PreparedStatement update = IMEnv.getDB().prepareStatement(updateQuery);
        update.setString(1, oldFolderParts[0] + "/" + newName);
        update.setString(2, oldFolder);
        update.executeUpdate();
        update.close();

        // Each study's stored state is loaded and rewritten with --folder set to the new name, and
        // when the parent is DB-only each study is synced right away so the parent sees the new
        // folder.
        for (Iterator<String> it = studies.iterator(); it.hasNext();) {
            String styiuid = it.next();
            StoreState ss = new StoreState(styiuid);
            ss.load();
            Vector<String> cmd = new Vector<String>();
            cmd.add("--folder");
            cmd.add(oldFolderParts[0] + "/" + newName);
            ss.modify(cmd);

            if (DotcomConfig.isParentDbOnly()) {
                StudySynchronizer.runTask(null, styiuid, true);
            }

        }
    }
    
    public static List<String> getFolders(String regid) {
        // Lists the entries of USERS_DATA/regid/folders, skips dot-prefixed names and prefixes the
        // rest with "regid/"; a missing or unreadable directory gives an empty list.
        String usersData = IMEnvBase.getEnv("USERS_DATA");
        File folders = new File(usersData + "/" + regid + "/folders");
        
        List<String> retval = new ArrayList<String>();
        // A regid that normalizes outside USERS_DATA, such as "..", which turns
        // USERS_DATA/../folders into a sibling path, or one that points at USERS_DATA itself,
        // yields an empty list before the directory is read.
        if (!isBelow(new File(usersData + "/"), folders)) { return retval; }
        String[] names = folders.list();
        if (names == null) { return retval; }
        for (int i =0; i < names.length; i++) {
            if (!names[i].startsWith(".")) {
                retval.add(regid + '/' + names[i]);
            }
        }
        
        return retval;
    }
    
    private static boolean isBelow(File base, File file) {
        // Both paths are made absolute and normalized, and Path.startsWith compares whole name
        // elements, so /data/users2 is not below /data/users; the base itself does not count as
        // below.
        Path basePath = base.getAbsoluteFile().toPath().normalize();
        Path filePath = file.getAbsoluteFile().toPath().normalize();
        return filePath.startsWith(basePath) && !filePath.equals(basePath);
    }
    
    public static List<String> getAllFolders() throws SQLException {
        // Concatenates the folders of every ID in the Access table, in ID order.
        List<String> retval = new ArrayList<String>();
        
        String query =
            "SELECT ID FROM Access ORDER BY ID";
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
        ResultSet result = stmt.executeQuery();
        
        while (result.next()) {
            retval.addAll(getFolders(result.getString("ID")));
        }
        stmt.close();
        return retval;
    }
    
    public static List<String> getFolderUsers() throws SQLException {
        // Collects only the IDs in the Access table that have at least one visible folder.
        List<String> retval = new ArrayList<String>();
        
        String query =
            "SELECT ID FROM Access ORDER BY ID";
        
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
        ResultSet result = stmt.executeQuery();
        
        while (result.next()) {
            String id = result.getString("ID");
            List<String> folders = getFolders(id);
            if (!folders.isEmpty()) retval.add(id);
        }
        stmt.close();
        return retval;
    }

    public static List<String> getAllUsers() throws SQLException
    {
        // Same Access IDs without any folder check, ordered case-insensitively through upper(ID).
        List<String> retval = new ArrayList<String>();
        
        String query =
            "SELECT ID FROM Access ORDER BY upper(ID)";

        PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
        ResultSet result = stmt.executeQuery();
        
        while (result.next()) {
            String id = result.getString("ID");
            retval.add(id);
        }
        stmt.close();
        return retval;
    }
    
    /*
    ** List managed users and user groups for current session.
    */

    public static List<String> getManagedUsersAndGroups(IMSession is) throws SQLException {
        // Overloads default the prefix to "" and the maximum to Integer.MAX_VALUE before reaching
        // the worker with groups included.
        return getManagedUsersAndGroups(is, "");
    }

    public static List<String> getManagedUsersAndGroups(IMSession is, int max) throws SQLException {
        return getManagedUsersAndGroups(is, "", max);
    }

    public static List<String> getManagedUsersAndGroups(IMSession is, String prefix) throws SQLException {
        return getManagedUsersAndGroups(is, prefix, Integer.MAX_VALUE);
    }

    public static List<String> getManagedUsersAndGroups(IMSession is, String prefix, int max) throws SQLException {
        return getManagedUsersAndMaybeGroups(is, prefix, max, false);
    }
    
    /*
    ** List managed users for current session.
    */

    public static List<String> getManagedUsers(IMSession is) throws SQLException {
        // Same defaults as the group overloads, but the worker is asked to leave out groups and
        // the "@system" entry.
        return getManagedUsers(is, "");
    }

    public static List<String> getManagedUsers(IMSession is, int max) throws SQLException {
        return getManagedUsers(is, "", max);
    }

    public static List<String> getManagedUsers(IMSession is, String prefix) throws SQLException {
        return getManagedUsers(is, prefix, Integer.MAX_VALUE);
    }

    public static List<String> getManagedUsers(IMSession is, String prefix, int max) throws SQLException {
        return getManagedUsersAndMaybeGroups(is, prefix, max, true);
    }
    
    /*
    ** Worker method for getManagedUsersAndGroups and getManagedUsers.
    */

    public static List<String> getManagedUsersAndMaybeGroups(IMSession is, String prefix, int max,
            boolean withoutgroups) throws SQLException
    {
        // Builds "SELECT ID FROM ACCESSTBL" with the session's legal-user clause; with prefix "ab"
        // and a clause X the filter becomes "(X) AND ID like 'ab%'", where the prefix is passed
        // through sqlEncode.
        if (prefix == null) prefix = "";
        List<String> retval = new Vector<String>();
        
        String query =
                "SELECT ID FROM " +
                IMEnvBase.getEnv("ACCESSTBL");
        String users = IMSession.getQueryPartForLegalUsers(is.regID);
        
        if (prefix.length() > 0) {
            if (users.length() > 0) {
                users = "(" + users + ") AND ";
            }
            users = users + "ID like '" + Helper.sqlEncode(prefix) + "%'";
        }
        
        if (!"".equals(users)) {
            query += " WHERE " + users;
        }
        
        query += " ORDER BY ID";
        
        // Users come first in ID order and the method returns as soon as the list size equals max;
        // a max of zero or less never matches after an add, so it acts as no limit.
        ResultSet result = IMEnv.getDB().createStatement().executeQuery(query);
        
        try {
            while (result.next()) {
                retval.add(result.getString("ID"));

                if (retval.size() == max) {
                    return retval;
                }
            }
        }
        finally {
            result.getStatement().close();
        }
    
        // Returns here when groups are not wanted, so such lists never contain "@system" either.
        if (withoutgroups) {
            return retval;
        }

        // Groups are added only for an empty prefix or one starting with '#'; the '#' is stripped
        // for the LIKE filter on group IDs and put back on each entry, so prefix "#ad" matches
        // group "admins" and returns "#admins".
        if (prefix.isEmpty() || prefix.startsWith("#")) {
            String group = prefix.isEmpty() ? prefix : prefix.substring(1);
            String grpFilter = group.isEmpty() ? "" : 
                    " WHERE ID LIKE '" + Helper.sqlEncode(group) + "%'";
            
            result = IMEnv.getDB().createStatement().executeQuery(
                    "SELECT ID FROM " + IMEnvBase.getEnv("GROUPSTBL") + grpFilter + " ORDER BY ID");
            
            try {
                while (result.next()) {
                    retval.add("#" + result.getString("ID"));

                    // The maximum counts users and groups together, and reaching it here also
                    // skips "@system".
                    if (retval.size() == max) {
                        return retval;
                    }
                }
            }
            finally {
                result.getStatement().close();
            }

        }

        // "@system" is added when the prefix is a start of it, such as "", "@" or "@sys"; the list
        // was below max at this point, so it cannot exceed max.
        if ("@system".startsWith(prefix)) {
            retval.add("@system");
        }

        return retval;
    }

    public static String getUserSelectOrTA(IMSession is, TypeAheadInputMacro.SpecialTAQueryMode mode, String name, String selected, String js) throws SQLException {
        // Read threshold from gui.conf
        int threshold = 500;
        // The threshold defaults to 500 and is replaced by the UserTAThreshold setting from the
        // GUI config; an unparsable value is logged and 500 is kept.
        String sthresh = IMEnv.getConfigProperty(IMEnv.GUI_CONF, "UserTAThreshold");
        if (sthresh != null) {
            try {
                threshold = Integer.parseInt(sthresh);
            } catch (Throwable ex) {
                Helper.ERRORLOG("Could not parse int value for UserTAThreshold setting " + sthresh);
            }
        }
        
        List<String> lst = null;

        // Fetching threshold + 1 entries is enough to tell whether the list is over the threshold
        // without loading every user.
        switch (mode) {
            case USER_GROUP_QUERY:
                lst = FolderToolbox.getManagedUsersAndGroups(is, "", threshold + 1);
                break;

            case USER_QUERY:
                lst = FolderToolbox.getManagedUsers(is, "", threshold + 1);
                break;
        }

        // With the default threshold, 501 returned entries switch to a type-ahead input, while 500
        // or fewer are rendered as a single-line SELECT.
        if (lst.size() > threshold) {
            // Time for a type-ahead
            return TypeAheadInputMacro.getTAInput(mode, name, selected, true, true, js);
        }

        StringBuilder sb = new StringBuilder();

        sb.append("<SELECT name=" + name + " size=1 " + (js == null ? "" : "onChange='" + js + "'") + ">\n");

        for (String user : lst) {
            // The entry equal to the selected value gets the selected attribute; js is attached as
            // the onChange handler only when non-null.
            sb.append("<OPTION value=\"" + user + "\"" + (user.equals(selected) ? " selected" : "") + ">" + user + "\n");
        }

        sb.append("</select>\n");

        return sb.toString();
    }

    public static String getFolder(String folder) {
        // Maps "u1/Reports" to USERS_DATA/u1/folders/Reports; the name part may itself contain
        // '/', since decomposition splits at the first one.
        String folderParts[] = decomposeFolderName(folder);
        return getFolder(folderParts[0], folderParts[1]);
    }

    public static String getFolder(String user, String folderName) {
        return IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/folders/" + folderName;
    }
    
    public static void setFolderSorts(String folder, String[] sorts) {
        // Reads default.rec, joins the sorts with newlines ({"date","name"} becomes "date\nname"),
        // or removes the property for a null or empty array, then writes the whole file back.
        IMProperties props = getFolderProps(folder);
        if (sorts != null && sorts.length >= 1) {
            String concat = sorts[0];
            for (int i = 1; i < sorts.length; i++) {
                concat += '\n' + sorts[i];
            }
            props.setProperty("sorts", concat);
        } else {
            props.remove("sorts");
        }
        setFolderProps(folder, props);
    }
    
    public static String[] getFolderSorts(String folder) {
        // Splits the stored value on newlines; StringTokenizer drops empty tokens, and a missing
        // or empty value returns null rather than an empty array.
        String concat = getFolderProps(folder).getProperty("sorts");
        String[] retval = null;
        
        if (concat != null && concat.length() > 0) {
            StringTokenizer tkz;
            List<String> sorts = new ArrayList<String>();
            tkz = new StringTokenizer(concat, "\n");
            while (tkz.hasMoreTokens()) {
                sorts.add(tkz.nextToken());
            }
            retval = sorts.toArray(new String[0]);
        }
        return retval;
    }
    
    public static void setFolderFields(String folder, String[] fields) {
        // Same read-modify-write of default.rec as setFolderSorts, for the "fields" property.
        IMProperties props = getFolderProps(folder);
        if (fields != null && fields.length >= 1) {
            String concat = fields[0];
            for (int i = 1; i < fields.length; i++) {
                concat += '\n' + fields[i];
            }
            props.setProperty("fields", concat);
        } else {
            props.remove("fields");
        }
        setFolderProps(folder, props);
    }
    
    public static String[] getFolderFields(String folder) {
        // Same newline splitting as getFolderSorts; null when the property is missing or empty.
        String concat = getFolderProps(folder).getProperty("fields");
        String[] retval = null;
        
        if (concat != null && concat.length() > 0) {
            StringTokenizer tkz;
            List<String> fields = new ArrayList<String>();
            tkz = new StringTokenizer(concat, "\n");
            while (tkz.hasMoreTokens()) {
                fields.add(tkz.nextToken());
            }
            retval = fields.toArray(new String[0]);
        }
        return retval;
    }
    
    public static IMProperties getFolderProps(String folder) {
        // Returns a fresh property set loaded from the folder's default.rec each time; changes
        // reach disk only through setFolderProps.
        IMProperties props = new IMProperties();
        props.recRead(getFolder(folder) + "/default.rec");
        return props;
    }
    
    public static void setFolderProps(String folder, IMProperties props) {
        props.recWrite(getFolder(folder) + "/default.rec");
    }
    
    public static void saveFolderProps(IMRequest request) {
        ListDescriptor ld = request.getListDescriptor();
        // The request's list descriptor must describe a folder state, otherwise a RuntimeException
        // is raised; the properties are saved to the descriptor's file name.
        if (!ld.isStateFolder()) {
            throw new RuntimeException("saveFolderProps called with non-folder-looking request");
        }
        GenericUserList.saveSimple(request, ld.getFileName());
    }
    
    public static void saveFolderProps(HttpServletRequest request) {
        saveFolderProps(new IMRequest(request));
    }
    
    public static String[] decomposeFolderName(String folder) {
        // Splits at the first '/', so "u1/a/b" gives {"u1", "a/b"} and "u1/" gives {"u1", ""}; a
        // name without '/' raises a RuntimeException.
        int i = folder.indexOf('/');
        if (i < 0) { throw new RuntimeException("Folder name " + folder + " cannot be decomposed!"); }
        String[] retval = new String[2];
        retval[0] = folder.substring(0, i);
        retval[1] = folder.substring(i + 1);
        return retval;        
    }

    public static void printFolderFwdForm
    (
            String indent,
            IMSession is
    )
            throws SQLException, IOException
    {
        // Writes one table row of the forward form; the "F" right enables the folder checkbox, the
        // "A" right the user selector, the "C" right the copy option.
        IndentedWriter N = new IndentedWriter(is.out, indent);
        boolean uEnabled = is.hasRight("A");
        boolean fEnabled = is.hasRight("F");
        boolean cEnabled = is.hasRight("C");


        // The cToFolderUser request parameter picks whose folders are listed; when present the
        // checkbox starts checked, and when absent the session's own regID is used further down.
        String folderuser = is.request.getParameter("cToFolderUser");
        if (folderuser == null) folderuser = "";

        N.println("<TR>");
        N.indent();

        if(fEnabled) {

            N.println("<TD align=\"center\" class=BgContrast>");
            N.indent();
            N.print("<INPUT type=checkbox name=cToFolder value=\"true\" ");
            if (folderuser.length() != 0) {
                N.contPrint("checked ");
            }
            N.contPrintln(
                    "onFocus=\"if (turnOffAll('cTarget') || turnOffAll('cBurn')) checked=true;\">"
            );
        }
        else {

            // Without the "F" right a hidden cToFolder=false input and a grey image stand in for
            // the checkbox.
            N.println("<TD align=\"center\" class=BgContrast>");
            N.indent();
            N.print("<input type=hidden name=cToFolder value=\"false\"> ");
            N.contPrintln(JSHelper.getJsImage(is, "/imadmin/art/checkgs",""));
        }
        N.unIndent();
        N.println("</TD>");
        N.println("<TD class=BgShadow nowrap colspan=6 align=center>");
        N.indent();

        N.println(
                "<Table border=0 cellpadding=0 cellspacing=0 width=\"100%\">");
        N.indent();

        N.println("<tr>");
        N.indent();

        N.println("<td width=\"40%\">");
        N.indent();
        N.println(LocalizedMessage.getSimpleMessage("LINK_FORM_TITLE"));
        if (folderuser.length() == 0) folderuser = is.regID;
        N.println("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        N.println(
                "<select name=\"cToFolderName\" onChange=\"onFolderSelected()\">");
        N.indent();
        // The folder select starts with the sentinel values __ADD_NEW__ and __WORKLIST__; existing
        // folders follow in an optgroup whose label names the other user when the list is not the
        // session user's own.
        List<String> folderlist = getFolders(folderuser);

        N.print(
                "<option value=\"__ADD_NEW__\">");
        N.contPrint(
                LocalizedMessage.getSimpleMessage("LINK_FORM_TARGET_NEW_FOLDER")
        );
        N.contPrintln("</option>");
        N.print(
                "<option value=\"__WORKLIST__\">");
        N.contPrint(
                LocalizedMessage.getSimpleMessage("LINK_FORM_TARGET_WORKLIST")
        );
        N.contPrintln("</option>");
        if (folderlist.size() > 0) {
            N.print(
                    "<optgroup label=\""
            );
            if (!folderuser.equals(is.regID)) {
                N.contPrint(
                        LocalizedMessage.getCompoundMessage(
                                "LINK_FORM_TARGET_EXISTING_USER",
                                new Format[] {null},
                                new Object[] {Helper.htmlEncode(folderuser)},
                                true
                        )
                );
            } else {
                N.contPrint(
                        LocalizedMessage.getSimpleMessage("LINK_FORM_TARGET_EXISTING")
                );
            }
            N.contPrintln(
                    "\">"
            );
            for (int f = 0; f < folderlist.size(); f++) {

                // These options carry no value attribute, so the browser submits the HTML-encoded
                // option text, which is the folder's name part without the user prefix.
                N.print("<option>");
                N.contPrint(Helper.htmlEncode(decomposeFolderName(folderlist.get(f))[1]));
                N.contPrintln("</option>");
            }
            N.println("</optgroup>");
        }
        N.unIndent();
        N.println("</select>");
        N.println("<br>");

        N.unIndent();
        N.println("</td>");

        N.println("<td>");
        N.indent();
        // Offer the user selection only with the 'A' right
        if (uEnabled) {
            N.println("<input type=hidden name=\"cInstr\" value=\"\">");
            N.print(LocalizedMessage.getSimpleMessage("LINK_FORM_USER"));
            N.contPrintln(": ");
            // The user selector may be a SELECT or a type-ahead, depending on how many users the
            // session manages, and calls refresh() on change.
            N.println(FolderToolbox.getUserSelectOrTA(is, TypeAheadInputMacro.SpecialTAQueryMode.USER_QUERY, "cToFolderUser", folderuser, "refresh()"));
        }
        else {
            // Without the "A" right the target user is fixed to the session's own regID through a
            // hidden field.
            N.println("<input type=hidden name=\"cToFolderUser\" value=\"" + is.regID + "\">");
        }
        N.unIndent();
        N.println("</td>");

        N.println("<td>");
        N.indent();
        N.print(LocalizedMessage.getSimpleMessage("LINK_FORM_NEW"));
        N.contPrintln(": ");
        N.println(
                "<INPUT type=\"text\" name=\"cNewFolderName\" " + "value=\"\" " +
                "size=12 onFocus=\"setToFolder()\">\n");
        N.println(
                "<SCRIPT language=\"JavaScript\">folderSelected</SCRIPT>\n");
        N.unIndent();
        N.println("</td>");

        N.println("<td>");
        N.indent();
        // The copy radio appears only with the "C" right, while the shortcut radio is always
        // emitted and checked by default.
        if (cEnabled) {
            N.print(
                    "<input type=\"radio\" name=\"cIsCopy\" value=\"true\" " +
                    "onClick=\"setToFolder()\">");
            N.contPrint(
                    LocalizedMessage.getSimpleMessage("LINK_FORM_MAKE_COPY")
            );
            N.contPrintln(
                    "<br>");
        }
        N.print(
                "<input type=\"radio\" name=\"cIsCopy\" value=\"false\" " +
                "checked=\"checked\" onClick=\"setToFolder()\">");
        N.contPrintln(
                LocalizedMessage.getSimpleMessage("LINK_FORM_MAKE_SHORTCUT")
        );
        N.unIndent();
        N.println("</td>");

        N.unIndent();
        N.println("</table>");
        N.unIndent();
        N.println("</td>");

        N.println("</tr>");
    }

    /**
     * Replace an old style shortcut with a true link
     */
    static boolean convertOldShortcut(IMScriptContext sc, String styiuid, String folder) throws SQLException, IMException 
    {
        // Create a new link (a true one)
        if (null == addToLocalFolder(folder, styiuid, false, null, "SYSTEM")) {
            // A null uid from the local createLink run means no replacement link exists, so the
            // old row is left untouched and false is returned.
            return false;
        }
        // Remove old link from database
        String query = "delete from " + IMEnvBase.getEnv("STUDYTBL") +
                " where FOLDER=? and FOLDERLF='L' and STYIUID=?";
        // The old row is deleted only after the new link exists, which keeps the study referenced
        // from the folder at every step; only rows marked FOLDERLF='L' for this folder and study
        // are removed.
        DEBUG("convertOldShortcut:: remove old link from database: " + query + " [" + folder + ", " + styiuid + "]");
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
        stmt.setString(1, folder);
        stmt.setString(2, styiuid);
        stmt.executeUpdate();
        stmt.close();
        // The matching STUDYDB reference is dropped next, and the study is synced right away when
        // the parent is DB-only.
        ReferenceCounter.removeReference("STUDYDB", styiuid, folder);

        // Directly run sync task
        if (DotcomConfig.isParentDbOnly()) {
            StudySynchronizer.runTask(sc, styiuid, true);
        }
        return true;
    }

    /**
     * Look for links referencing old style shortcuts, and replace them with true links.
     */
    public static int convertOldShortcuts(IMScriptContext sc) throws SQLException, IMException 
    {
        // Nothing to convert on DB-only devices
        if (DotcomConfig.selfDevice().isDbOnly()) return 0;
        // Returns 0 on a DB-only device; otherwise every 'L' row with a non-empty folder is
        // converted, and a false result or an exception from one row counts as an error without
        // stopping the others.
        String query = "select STYIUID, FOLDER from " + IMEnvBase.getEnv("STUDYTBL") +
                " where FOLDERLF='L' AND FOLDER IS NOT NULL AND FOLDER<>''";
        ResultSet rs = IMEnv.getDB().createStatement().executeQuery(query);
        int errors = 0;
        try {
            while (rs.next()) {
                String styiuid = rs.getString("STYIUID");
                String folder = rs.getString("FOLDER");

                Helper.INFOLOG("Converting old link in folder: " + styiuid + " [" + folder + "]");
                try {
                    if (!convertOldShortcut(sc, styiuid, folder)) {
                        ++errors;
                        Helper.ERRORLOG("convertOldShortcuts", "Creating new link to replace old link in folder failed: "
                            + styiuid + " [" + folder + "]");
                    }
                }
                catch (Exception ex) {
                    ++errors;
                    Helper.ERRORLOG("convertOldShortcuts", "Converting old link in folder failed: "
                            + styiuid + " [" + folder + 
                            "]  (Exception: " + Helper.throwable2String(ex) + ")");
                }
            }
        }
        finally {
            rs.getStatement().close();
        }

        // The returned value is the number of rows that failed to convert, so 0 means every row
        // was handled.
        return errors;
    }
}
