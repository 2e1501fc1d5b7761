/*
 * Checks that folder jobs started on central also reach store1. setUp writes the device
 * configuration, builds an IMSession for alice from proxy request and session objects, and adds
 * study 1.1 marked as held by store1. The tests then call FolderToolbox on that session and check
 * the Study rows and the folder directories on both sides.
 */
package mellevex.dotcom;

import static mellevex.ITSupport.addStudy;
import static mellevex.ITSupport.column;
import static mellevex.ITSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.ITSupport;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.FolderToolbox;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Test;

/**
 * This JVM is the DB-only device "central" (its CONF_DIR and USERS_DATA are set by the pom); the
 * app is "store1", the device that holds the studies. Both use the same database.
 */
public class DevicesIT
{
    private IMSession m_central;

    @Before
    public void setUp() throws Exception {
        ITSupport.reset();
        Path conf = Path.of(IMEnvBase.getEnv("CONF_DIR"));
        Files.createDirectories(conf);
        // Central names itself and is DB-only; store1 is reached at the app's URL and has central
        // as its parent.
        Files.writeString(conf.resolve("dotcom.conf"), "self=central\ncentral.dbonly=true\n"
                + "store1.url=" + ITSupport.BASE + "\nstore1.parent=central\n");
        // Every call on this session proxy returns the string "session".
        HttpSession session = (HttpSession) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { HttpSession.class }, (proxy, method, args) -> "session");
        m_central = new IMSession((HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    // Only the user, the session and a header are answered. getHeader gives
                    // alice's Basic authorization whatever header is asked for, and everything
                    // else is null.
                    switch (method.getName()) {
                    case "getRemoteUser": return "alice";
                    case "getSession": return session;
                    case "getHeader": return ITSupport.authorization("alice");
                    default: return null;
                    }
                }), null);
        addStudy("1.1", null, null);
        // After reset, 1.1 is the only row, so only it is marked as held by store1.
        IMEnv.getDB().createStatement().executeUpdate("UPDATE Study SET DEVICE='store1'");
    }

    @Test
    public void centralHasTheHoldingDeviceAddDetachAndRemove() throws Exception {
        String shortcut = FolderToolbox.addToFolder(m_central, "alice/F", "1.1", false, null);
        assertEquals("alice/F", column(shortcut, "FOLDER"));
        // A shortcut to a study held on another device is not static until it is detached.
        assertFalse(FolderToolbox.isStudyStatic(shortcut, "alice"));

        FolderToolbox.detachShortcut(m_central, shortcut);
        assertTrue(FolderToolbox.isStudyStatic(shortcut, "alice"));
        FolderToolbox.removeFromFolder(m_central, "alice/F", shortcut, "alice");
        assertEquals("none", column(shortcut, "FOLDER"));
    }

    @Test
    public void renameFolderOnCentralRenamesItHereAndOnTheChild() throws Exception {
        get("alice", "/iface/folderOper.jsp?cOper=createFolder&cFolder=alice/F");
        // The app creates alice/F on store1 first, then central creates its own, so both sides
        // have the folder before the rename.
        FolderToolbox.createFolder(m_central, "alice/F");

        FolderToolbox.renameFolder(m_central, "alice/F", "G");
        assertTrue(new File(FolderToolbox.getFolder("alice/G")).exists());
        // This is the app's copy of the folder, found under target/data as this JVM sees it.
        assertTrue(new File("target/data/users/alice/folders/G").exists());
    }

    @Test
    public void deleteFolderOnCentralDeletesItOnTheChildToo() throws Exception {
        get("alice", "/iface/folderOper.jsp?cOper=createFolder&cFolder=alice/F");
        FolderToolbox.createFolder(m_central, "alice/F");
        String shortcut = FolderToolbox.addToFolder(m_central, "alice/F", "1.1", false, null);

        FolderToolbox.deleteFolder(m_central, "alice/F", "alice");
        assertEquals("none", column(shortcut, "FOLDER"));
        assertFalse(new File(FolderToolbox.getFolder("alice/F")).exists());
        assertFalse(new File("target/data/users/alice/folders/F").exists());
    }
}
