/*
 * Checks cases/lists.jsp as different users. It covers which parts of the save-list-as and
 * link-to-folder forms each user gets, what saving a list or a folder's settings writes, how
 * ticked studies are linked into a folder, and, in a browser, what the page's form handlers do.
 * Pages are read with GET, and changes are POSTed through call.
 */
package mellevex.lists;

import static mellevex.ITSupport.addStudy;
import static mellevex.ITSupport.call;
import static mellevex.ITSupport.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.Browser;
import mellevex.ITSupport;
import mellevex.jsputil.FolderToolbox;
import mellevex.util.IMProperties;

import org.junit.Before;
import org.junit.Test;

/**
 * The list page, cases/lists.jsp: the save-list-as form and the link-to-folder form.
 */
public class ListsIT
{
    private static final String LISTS = "/cases/lists.jsp";

    @Before
    public void setUp() throws Exception {
        ITSupport.reset();
    }

    @Test
    public void saveFormFollowsTheListAndTheRights() throws Exception {
        String admin = get("admin", LISTS + "?cListName=mine");
        assertTrue(admin.contains("<SELECT name=cListUser size=1 onChange='updateSavForm(\"user\")'>"));
        // Admin's save choices include these entries besides a new list.
        for (String option : new String[] { "prefetch", "prefetch-lite", ".access", ".archive", "new" }) {
            assertTrue(option, admin.contains("<OPTION value=\"" + option + "\""));
        }
        // List type 1 offers none of those special names.
        String otherType = get("admin", LISTS + "?cListName=mine&cListType=1");
        assertFalse(otherType.contains("prefetch") || otherType.contains(".access") || otherType.contains(".archive"));
        // %2B is a plus, so the name is a+b; the user is then fixed to admin, and .archive is not
        // offered.
        String compound = get("admin", LISTS + "?cListName=a%2Bb");
        assertTrue(compound.contains("<input type=\"hidden\" name=\"cListUser\" value=\"admin\">"));
        assertFalse(compound.contains(".archive"));
        String alice = get("alice", LISTS + "?cListName=mine");
        // Alice gets no user choice and none of the prefetch or .access entries.
        assertTrue(alice.contains("<input type=\"hidden\" name=\"cListUser\" value=\"alice\">"));
        assertFalse(alice.contains("prefetch") || alice.contains(".access"));

        // There is no save form for bob, for a page without a list name, or for a folder view.
        assertFalse(get("bob", LISTS + "?cListName=mine").contains("savForm"));
        assertFalse(get("admin", LISTS).contains("savForm"));
        assertFalse(get("admin", LISTS + "?cFolder=admin/F").contains("savForm"));
        call("admin", LISTS, "cOper=Save&savetype=new&cListName=mine&cFields=STYIUID");
        // Once mine exists, the page no longer offers to save it as a new list.
        assertFalse(get("admin", LISTS + "?cListName=mine").contains("savForm"));
    }

    @Test
    public void savingWritesTheListWithItsFieldsAndSorts() throws Exception {
        // Fields arrive comma-separated and are written one per line under fields, as the next
        // check shows.
        String page = call("alice", LISTS, "cOper=Save&savetype=new&cListUser=alice&cListType=2&cListName=mine"
                + "&cFields=STYIUID,FOLDER&cSorts=FOLDER");
        assertTrue(page.contains("The list is saved."));
        IMProperties saved = new IMProperties();
        saved.recRead(GenericUserList.getListFileName(2, "alice", "mine"));
        assertEquals("STYIUID\nFOLDER", saved.getProperty("fields"));
        assertEquals("FOLDER", saved.getProperty("sorts"));

        get("alice", "/iface/folderOper.jsp?cOper=createFolder&cFolder=alice/F");
        // With cFolder, Save writes the folder's fields and sorts instead.
        call("alice", LISTS, "cOper=Save&cFolder=alice/F&cFields=FOLDER&cSorts=STYIUID");
        assertArrayEquals(new String[] { "FOLDER" }, FolderToolbox.getFolderFields("alice/F"));
        assertArrayEquals(new String[] { "STYIUID" }, FolderToolbox.getFolderSorts("alice/F"));
    }

    @Test
    public void linkFormFollowsTheRights() throws Exception {
        get("alice", "/iface/folderOper.jsp?cOper=createFolder&cFolder=alice/%3Cb%3EF");
        String alice = get("alice", LISTS);
        assertTrue(alice.contains("<INPUT type=checkbox name=cToFolder value=\"true\" onFocus="));
        assertTrue(alice.contains("<optgroup label=\"Existing folders\">"));
        // %3Cb%3EF created a folder named <b>F, which the page shows escaped.
        assertTrue(alice.contains("<option>&lt;b&gt;F</option>"));
        assertTrue(alice.contains("<input type=hidden name=\"cToFolderUser\" value=\"alice\">"));
        // Alice is offered no copy option.
        assertFalse(alice.contains("cIsCopy\" value=\"true\""));

        String bob = get("bob", LISTS);
        // Bob gets a fixed false value and a greyed check image, with no folder list.
        assertTrue(bob.contains("<input type=hidden name=cToFolder value=\"false\"> <IMG src=\"/imadmin/art/checkgs.gif\" >"));
        assertFalse(bob.contains("optgroup"));

        // Admin picks alice as the folder owner and also gets the copy option.
        String admin = get("admin", LISTS + "?cToFolderUser=alice");
        assertTrue(admin.contains("<OPTION value=\"alice\" selected>alice"));
        assertTrue(admin.contains("<optgroup label=\"Existing folders of alice\">"));
        assertTrue(admin.contains("cIsCopy\" value=\"true\""));
    }

    @Test
    public void linkingPutsTheTickedStudiesInTheFolder() throws Exception {
        addStudy("1.1", null, null);
        addStudy("1.2", null, null);
        addStudy("1.3", null, null);
        // 2.1 has no row, so its shortcut fails and the page reports it.
        String page = call("alice", LISTS, "cToFolder=true&cToFolderName=__ADD_NEW__&cNewFolderName=Linked"
                + "&cToFolderUser=alice&cIsCopy=false&cStudyUid=1.1&cStudyUid=2.1&cStudyUid=1.2");
        assertTrue(page, page.contains("Error: Creating shortcut for 2.1 failed"));
        page = call("alice", LISTS, "cToFolder=true&cToFolderName=__ADD_NEW__&cNewFolderName=Linked"
                + "&cToFolderUser=alice&cIsCopy=false&cStudyUid=1.2&cStudyUid=1.3");
        // Repeating __ADD_NEW__ with the name Linked links into the same folder, which then holds
        // three studies across both calls.
        assertTrue(page, page.contains("2 studies linked to alice/Linked."));
        assertEquals(3, FolderToolbox.countFolder("alice/Linked"));
        // The folder view shows the third listed uid in a six-column cell.
        assertTrue(get("alice", LISTS + "?cFolder=alice/Linked").contains("<TD colspan=6>" + FolderToolbox.listFolder("alice/Linked").get(2)));

        call("alice", LISTS, "cToFolder=true&cToFolderName=__WORKLIST__&cStudyUid=1.1");
        // Counts the study check boxes on the default list: splitting on the input name gives one
        // more piece than there are boxes, so this means four boxes.
        assertEquals(4, get("alice", LISTS).split("name=\"cStudyUid\"").length - 1);
    }

    @Test
    public void formHandlersDoWhatTheirNamesSay() throws Exception {
        addStudy("1.1", null, null);
        try (Browser browser = new Browser("alice")) {
            browser.open(LISTS + "?cListName=mine");
            // updateSavForm('fields') copies the list's fields into the save form.
            browser.eval("document.forms.listForm.cFields.value = 'FOLDER', updateSavForm('fields')");
            assertEquals("FOLDER", browser.eval("document.forms.savForm.cFields.value"));
            // Choosing the default type disables the list name.
            browser.eval("document.forms.savForm.savetype.value = 'default', updateSavForm('type')");
            assertEquals("true", browser.eval("document.forms.savForm.cListName.disabled"));

            browser.eval("document.forms.listForm.cToFolderName.value = '__ADD_NEW__', onFolderSelected()");
            // Choosing __ADD_NEW__ ticks cToFolder and moves focus to the new folder's name.
            assertEquals("true cNewFolderName", browser.eval("document.forms.listForm.cToFolder.checked + ' ' + document.activeElement.name"));
            assertEquals("true false", browser.eval("turnOffAll('cToFolder') + ' ' + turnOffAll('cBurn')"));
            // window.before marks the old page. The reloaded page lacks it, so the wait below ends
            // only after refresh() has brought in a new page.
            browser.eval("window.before = true, setToFolder(), refresh()");
            browser.waitFor("!window.before && document.readyState == 'complete'", "true");
            assertEquals("", browser.eval("document.getElementById('message').innerText")); // nothing linked
            assertEquals("[]", browser.m_errors.toString());
        }
    }
}
