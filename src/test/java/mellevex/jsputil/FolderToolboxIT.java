/*
 * Exercises FolderToolbox's folder jobs against the running app and the shared database, with a
 * reset before each test. Most tests change data through folderOper.jsp as the user, then check
 * the result with FolderToolbox's own read calls or the Study rows. Rows are often inserted
 * directly with addStudy, so a folder can hold studies without any link step.
 */
package mellevex.jsputil;

import static mellevex.ITSupport.addStudy;
import static mellevex.ITSupport.column;
import static mellevex.ITSupport.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.ITSupport;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.lists.GenericUserList;
import mellevex.util.IMProperties;

import java.io.File;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The folder jobs: through iface/folderOper.jsp where it names a cOper, else the public call.
 */
public class FolderToolboxIT
{
    /**
     * Each request appends the operation name and its parameters to this prefix.
     */
    private static final String OPER = "/iface/folderOper.jsp?cOper=";

    @Before
    public void setUp() throws Exception {
        ITSupport.reset();
    }

    @Test
    public void createFolderCopiesTheUsersDefaultList() throws Exception {
        IMProperties def = new IMProperties();
        def.setProperty("fields", "STYIUID\nFOLDER");
        // Alice's default list, type 0, with two fields; a new folder takes these over.
        def.recWrite(GenericUserList.getListFileName(0, "alice", "default"));

        assertEquals("OK", get("alice", OPER + "createFolder&cFolder=alice/First"));
        assertTrue(new File(FolderToolbox.getFolder("alice/First")).isDirectory());
        assertArrayEquals(new String[] { "STYIUID", "FOLDER" }, FolderToolbox.getFolderFields("alice/First"));

        // A second create is refused unless cAcceptExisting is true, which answers OK for the
        // existing folder.
        assertEquals("#ERROR: A folder with this name already exists!", get("alice", OPER + "createFolder&cFolder=alice/First"));
        assertEquals("OK", get("alice", OPER + "createFolder&cFolder=alice/First&cAcceptExisting=true"));
    }

    @Test
    public void folderNamesAreChecked() throws Exception {
        // %20 sends a single space, and such a name is reported as empty.
        assertEquals("#ERROR: The folder name should not be empty.", get("alice", OPER + "createFolder&cFolder=alice/%20"));
        assertEquals("#ERROR: The folder name should not start with '.'!", get("alice", OPER + "createFolder&cFolder=alice/.x"));
        // Each name holds one character that checkFolderName must reject: quote, tab, CR, LF,
        // backslash, slash or semicolon.
        for (String name : new String[] { "a'b", "a\tb", "a\rb", "a\nb", "a\\b", "a/b", "a;b" }) {
            try {
                FolderToolbox.checkFolderName("alice", name);
                fail("accepted " + name);
            }
            catch (IMException e) {
                assertTrue(e.getMessage().contains("illegal character"));
            }
        }
        // The refused name left no directory behind.
        assertFalse(new File(FolderToolbox.getFolder("alice/.x")).exists());
    }

    @Test
    public void renameFolderMovesItsStudiesAndTheirState() throws Exception {
        get("alice", OPER + "createFolder&cFolder=alice/Old");
        get("alice", OPER + "createFolder&cFolder=alice/Other");
        // The study sits in Old by its row alone, and the rename must carry it along.
        addStudy("1.1", "alice/Old", null);

        assertEquals("OK", get("alice", OPER + "renameFolder&cFolder=alice/Old&cNewName=New"));
        // Sorted, so the check ignores the order in which getFolders returns the names.
        assertEquals(Arrays.asList("alice/New", "alice/Other"), sorted(FolderToolbox.getFolders("alice")));
        assertEquals(Arrays.asList("1.1"), FolderToolbox.listFolder("alice/New"));
        IMProperties state = new IMProperties();
        state.recRead(IMEnvBase.getEnv("STORE_DATA") + "/1.1.state");
        // The rename also rewrites the folder entry in the study's state file in STORE_DATA.
        assertEquals("alice/New", state.getProperty("folder"));

        assertEquals("#ERROR: A folder with this name already exists!", get("alice", OPER + "renameFolder&cFolder=alice/New&cNewName=Other"));
        // %3B is a semicolon, which is an illegal character.
        assertTrue(get("alice", OPER + "renameFolder&cFolder=alice/New&cNewName=a%3Bb").contains("illegal character"));
    }

    private static List<String> sorted(List<String> list) {
        // Sorts in place by natural order and returns the same list, so the list passed in must be
        // modifiable.
        list.sort(null);
        return list;
    }

    @Test
    public void deleteFolderRemovesItsStudiesAndDirectory() throws Exception {
        get("alice", OPER + "createFolder&cFolder=alice/Gone");
        addStudy("2.1", "alice/Gone", null);
        addStudy("2.2", "alice/Gone", null);

        assertEquals("OK", get("alice", OPER + "deleteFolder&cFolder=alice/Gone"));
        // Both rows are gone, and the folder itself no longer exists.
        assertEquals(0, FolderToolbox.countFolder("alice/Gone"));
        assertFalse(FolderToolbox.folderExists("alice/Gone"));
    }

    @Test
    public void addToFolderMakesShortcutsCopiesAndWorklistEntries() throws Exception {
        addStudy("3.1", null, null);
        get("alice", OPER + "createFolder&cFolder=alice/F");

        String reply = get("alice", OPER + "addToFolder&cFolder=alice/F&cStudyUid=3.1");
        // The reply is "#STYIUID:", the new row's uid, whitespace and OK, so index 1 of the split
        // is that uid.
        assertTrue(reply, reply.matches("#STYIUID: \\S+\\s+OK"));
        String shortcut = reply.split("\\s+")[1];
        assertEquals(Arrays.asList(shortcut), FolderToolbox.listFolder("alice/F"));
        // Without cStatically, the new row is a shortcut whose SOURCE is 3.1.
        assertEquals("3.1", column(shortcut, "SOURCE"));

        String copy = get("alice", OPER + "addToFolder&cFolder=alice/F&cStudyUid=3.1&cStatically=true").split("\\s+")[1];
        // A static copy gets no SOURCE and sits in the folder beside the shortcut.
        assertNull(column(copy, "SOURCE"));
        assertEquals(2, FolderToolbox.countFolder("alice/F"));

        String onWorklist = get("alice", OPER + "addToFolder&cStudyUid=3.1").split("\\s+")[1];
        // With no cFolder, the new row goes to the worklist and has no FOLDER.
        assertNull(column(onWorklist, "FOLDER"));

        // Study 9.9 has no row, so adding it fails.
        assertTrue(get("alice", OPER + "addToFolder&cFolder=alice/F&cStudyUid=9.9").startsWith("#ERROR"));
    }

    @Test
    public void removeFromFolderRefusesAStudyTheFolderLacks() throws Exception {
        // These rows name alice/F without the folder ever being created through the app.
        addStudy("4.1", "alice/F", null);
        addStudy("4.2", "alice/F", null);

        assertEquals("OK", get("alice", OPER + "removeFromFolder&cFolder=alice/F&cStudyUid=4.1"));
        assertEquals(Arrays.asList("4.2"), FolderToolbox.listFolder("alice/F"));
        // The second removal of 4.1 is refused, and the message names the folder, the user and the
        // study.
        assertEquals("#ERROR: The folder F of user alice doesn't contain study 4.1!",
                get("alice", OPER + "removeFromFolder&cFolder=alice/F&cStudyUid=4.1"));
    }

    @Test
    public void detachShortcutMakesItStatic() throws Exception {
        addStudy("5.1", null, null);
        // 5.2 is a shortcut in alice/F to 5.1, which has no source.
        addStudy("5.2", "alice/F", "5.1");
        assertFalse(FolderToolbox.isStudyStatic("5.2", "alice"));
        assertTrue(FolderToolbox.isStudyStatic("5.1", "alice"));

        assertEquals("OK", get("alice", OPER + "detachShortcut&cStudyUid=5.2"));
        assertTrue(FolderToolbox.isStudyStatic("5.2", "alice"));
        // A uid with no row is not static, and detaching it fails.
        assertFalse(FolderToolbox.isStudyStatic("9.9", "alice"));
        assertTrue(get("alice", OPER + "detachShortcut&cStudyUid=9.9").startsWith("#ERROR"));
    }

    @Test
    public void foldersAndUsersAreListed() throws Exception {
        get("alice", OPER + "createFolder&cFolder=alice/A");
        get("bob", OPER + "createFolder&cFolder=bob/B");
        addStudy("6.1", "bob/B", null);
        addStudy("6.2", "bob/B", null);

        assertEquals(Arrays.asList("6.1", "6.2"), sorted(FolderToolbox.listFolder("bob/B")));
        assertEquals(2, FolderToolbox.countFolder("bob/B"));
        // getAllFolders spans every user. getFolderUsers leaves out admin, who has no folder,
        // while getAllUsers lists the three Access rows from reset.
        assertEquals(Arrays.asList("alice/A", "bob/B"), FolderToolbox.getAllFolders());
        assertEquals(Arrays.asList("alice", "bob"), FolderToolbox.getFolderUsers());
        assertEquals(Arrays.asList("admin", "alice", "bob"), FolderToolbox.getAllUsers());
        assertTrue(FolderToolbox.folderExists("bob/B"));
        assertFalse(FolderToolbox.folderExists("alice/B"));
        // A path climbing out of the users' data gives no folders.
        assertEquals(0, FolderToolbox.getFolders("../..").size());
    }

    @Test
    public void folderSettingsKeepEachOther() throws Exception {
        get("alice", OPER + "createFolder&cFolder=alice/S");
        FolderToolbox.setFolderFields("alice/S", new String[] { "STYIUID", "FOLDER" });
        // Fields and sorts are written by separate calls.
        FolderToolbox.setFolderSorts("alice/S", new String[] { "FOLDER" });

        assertArrayEquals(new String[] { "STYIUID", "FOLDER" }, FolderToolbox.getFolderFields("alice/S"));
        assertArrayEquals(new String[] { "FOLDER" }, FolderToolbox.getFolderSorts("alice/S"));
        // Null removes the sorts, while the fields set earlier survive.
        FolderToolbox.setFolderSorts("alice/S", null);
        assertNull(FolderToolbox.getFolderSorts("alice/S"));
        assertArrayEquals(new String[] { "STYIUID", "FOLDER" }, FolderToolbox.getFolderFields("alice/S"));
    }

    @Test
    public void convertOldShortcutsMakesTrueShortcuts() throws Exception {
        addStudy("7.1", null, null);
        // A second 7.1 row in alice/Old with FOLDERLF L, plus a REFCOUNT row naming it, is the
        // form that convertOldShortcuts rewrites.
        IMEnv.getDB().createStatement().executeUpdate(
                "INSERT INTO Study (STYIUID, FOLDER, FOLDERLF) VALUES ('7.1', 'alice/Old', 'L')");
        IMEnv.getDB().createStatement().executeUpdate("INSERT INTO REFCOUNT VALUES ('STUDYDB', '7.1', 'alice/Old')");

        assertEquals(0, FolderToolbox.convertOldShortcuts(null));
        List<String> studies = FolderToolbox.listFolder("alice/Old");
        assertEquals(1, studies.size());
        // The folder now holds one new row: a shortcut whose SOURCE is 7.1.
        assertEquals("7.1", column(studies.get(0), "SOURCE"));
        ResultSet rs = IMEnv.getDB().createStatement().executeQuery(
                "SELECT (SELECT COUNT(*) FROM REFCOUNT), (SELECT COUNT(*) FROM Study WHERE STYIUID='7.1' AND FOLDERLF='L')");
        rs.next();
        // Both counts must be zero, so no REFCOUNT rows and no FOLDERLF L row for 7.1 remain.
        assertEquals(0, rs.getInt(1) + rs.getInt(2));
    }
}
