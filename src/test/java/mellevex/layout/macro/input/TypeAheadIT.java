/*
 * Checks the type-ahead from three sides: the text answers of typeAhead.jsp, the HTML of
 * TypeAheadInputMacro built from properties, and the list page's user select, down to typing in a
 * real browser. Each answer starts with a status line (OK, LIMITED, or FAILED with a reason),
 * followed by one match per line. Configuration files are written into CONF_DIR between requests
 * to change what the app does.
 */
package mellevex.layout.macro.input;

import static mellevex.ITSupport.addStudy;
import static mellevex.ITSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.Browser;
import mellevex.ITSupport;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * The type-ahead: iface/typeAhead.jsp (handleJspCall), the macro, and the user select of the list page.
 */
public class TypeAheadIT
{
    private static final String TA = "/iface/typeAhead.jsp?";

    @Before
    public void setUp() throws Exception {
        ITSupport.reset();
    }

    /**
     * Writes a file into CONF_DIR, creating the directory first. The tests expect the running
     * app's answers to change right after, so the app reads this directory too.
     */
    private static void writeConf(String file, String text) throws Exception {
        Path conf = Path.of(IMEnvBase.getEnv("CONF_DIR"));
        Files.createDirectories(conf);
        Files.writeString(conf.resolve(file), text);
    }

    @Test
    public void usersQueryGivesTheManagedUsers() throws Exception {
        // USER_GROUP_QUERY lists the users, then #radiology, then @system.
        assertEquals("OK\nadmin\nalice\nbob\n#radiology\n@system", get("admin", TA + "cField=USER_GROUP_QUERY"));
        assertEquals("OK\nadmin\nalice", get("admin", TA + "cField=USER_QUERY&cPrefix=a"));
        // LIMITED marks a list cut by cQueryLimit; with a limit of 1, the answer still carries two
        // names.
        assertEquals("LIMITED\nadmin\nalice", get("admin", TA + "cField=USER_QUERY&cQueryLimit=1"));
        // Alice sees only herself, so a prefix matching only bob finds nothing.
        assertEquals("OK\nalice", get("alice", TA + "cField=USER_QUERY"));
        assertEquals("FAILED (No record)", get("alice", TA + "cField=USER_QUERY&cPrefix=b"));
    }

    @Test
    public void valueListQueryReadsTheLstFile() throws Exception {
        writeConf("modality.lst", "MR\nct-low\nCT\nUS\n");
        assertEquals("OK\nct-low", get("alice", TA + "cFile=modality.lst&cPrefix=c"));
        // In a file ordered MR, ct-low, CT, US, a case-insensitive prefix matches both C entries,
        // and sorting puts CT before ct-low; by default only ct-low matched.
        assertEquals("OK\nCT\nct-low", get("alice", TA + "cFile=modality.lst&cPrefix=c&cCaseInsensitive=true"));
        // TACFG with cField modality reads modality.lst, and cDontSort keeps the file's order,
        // ct-low before CT.
        assertEquals("OK\nct-low\nCT", get("alice", TA + "cField=modality&cQueryMode=TACFG&cPrefix=C&cCaseInsensitive=true&cDontSort=true"));
    }

    @Test
    public void dbFieldQueryGivesDistinctValues() throws Exception {
        addStudy("1.1", "alice/A1", null);
        addStudy("1.2", "alice/A1", null);
        addStudy("1.3", "alice/A2", null);
        addStudy("1.4", "bob/B", null);
        // Study.FOLDER:x names the table and the column. alice/A1 appears once though two rows
        // hold it, and bob/B fails the prefix.
        assertEquals("OK\nalice/A1\nalice/A2", get("alice", TA + "cField=Study.FOLDER:x&cPrefix=alice"));
        assertEquals("LIMITED\nalice/A1", get("alice", TA + "cField=FOLDER&cQueryMode=TADB&cPrefix=al&cQueryLimit=1"));
        assertEquals("FAILED (No record)", get("alice", TA + "cField=Study.FOLDER:x&cPrefix=ALICE"));
        // The underscore is taken literally: as a LIKE wildcard, it would have matched the slash
        // of alice/A1.
        assertEquals("FAILED (No record)", get("alice", TA + "cField=Study.FOLDER:x&cPrefix=alice_"));
    }

    @Test
    public void mistakesAreRefused() throws Exception {
        // Each reply names the parameter that is missing or not accepted.
        assertEquals("FAILED (No cQueryMode)", get("alice", TA + "cField=FOLDER"));
        assertEquals("FAILED (No cQueryMode)", get("alice", TA + "cField=Study.FOLDER&cFile=a.lst"));
        assertEquals("FAILED (No cField)", get("alice", TA + "cQueryMode=TADB"));
        assertEquals("FAILED (No cTable)", get("alice", TA + "cField=USID&cQueryMode=TADB"));
        assertEquals("FAILED (Invalid cTable)", get("alice", TA + "cField=FOLDER&cTable=Access"));
        assertEquals("FAILED (Neither cField nor cFile)", get("alice", TA + "cQueryMode=TACFG"));
        assertEquals("FAILED (Invalid cQueryMode)", get("alice", TA + "cField=FOLDER&cQueryMode=TAXX"));
    }

    private static TypeAheadInputMacro macro(String... properties) throws IMException {
        Properties props = new Properties();
        // Arguments come in name, value pairs.
        for (int i = 0; i < properties.length; i += 2) {
            props.setProperty(properties[i], properties[i + 1]);
        }
        TypeAheadInputMacro macro = new TypeAheadInputMacro(new LayoutPart(props));
        // checkProperties runs here, so refused properties surface as an IMException from this
        // helper.
        macro.checkProperties();
        return macro;
    }

    @Test
    public void macroChecksItsProperties() throws Exception {
        // Three property sets, each of which checkProperties must refuse.
        String[][] wrong = { { "range", "DB:" }, { "field", "FOLDER" }, { "field", "FOLDER", "range", "SQL:x" } };
        for (String[] properties : wrong) {
            try {
                macro(properties);
                fail();
            }
            catch (IMException e) {
                assertTrue(e.getMessage().startsWith("The required property"));
            }
        }
        DBLayoutDataSource ds = new DBLayoutDataSource("Study", "STYIUID", "1.1");
        // FILE:modality turns into modality.lst, and the input's name joins qe_, the field and the
        // row key 1.1.
        assertTrue(macro("field", "FOLDER", "range", "FILE:modality").getHtml("f", OperatingMode.EDITING, ds, "0")
                .contains("onTAChange(event, 'qe_FOLDER:1.1', false, 'modality.lst')"));
        // DB: with Study.FOLDER passes Study.FOLDER:x as the query field.
        assertTrue(macro("field", "Study.FOLDER", "range", "DB:").getHtml("f", OperatingMode.EDITING, ds, "0")
                .contains("onTAChange(event, 'qe_Study.FOLDER:1.1', 'Study.FOLDER:x')"));
    }

    @Test
    public void macroShowsTheInputWhenEditing() throws Exception {
        addStudy("1.1", "alice/<i>\"A\"", null);
        DBLayoutDataSource ds = new DBLayoutDataSource("Study", "STYIUID", "1.1");
        TypeAheadInputMacro macro = macro("field", "FOLDER", "range", "DB:", "maxValueLength", "8", "restricted", "true");
        String html = macro.getHtml("f", OperatingMode.EDITING, ds, "0");
        // restricted=true becomes isrestrictive, on a select named after the input plus sel.
        assertTrue(html, html.contains("<select name=\"qe_FOLDER:1.1sel\" id=\"qe_FOLDER:1.1sel\" size=\"11\" isrestrictive=\"true\""));
        // The value is HTML-escaped, and maxValueLength sets maxlength to 8 while the visible size
        // stays 20.
        assertTrue(html, html.contains("value=\"alice/&lt;i&gt;&quot;A&quot;\" origvalue=\"alice/&lt;i&gt;&quot;A&quot;\" size=\"20\" maxlength=\"8\""));
        assertEquals("alice/&lt;i&gt;&quot;A&quot;", macro.getHtml("f", OperatingMode.VIEWING, ds, "0"));
        // Over an Access row, the macro produces nothing.
        assertEquals("", macro.getHtml("f", OperatingMode.EDITING, new DBLayoutDataSource("Access", "ID", "alice"), "0"));
    }

    @Test
    public void userSelectBecomesATypeAheadAboveTheThreshold() throws Exception {
        String page = get("admin", "/cases/lists.jsp");
        assertTrue(page.contains("<SELECT name=cToFolderUser size=1 onChange='refresh()'>\n<OPTION value=\"admin\" selected>admin\n"));
        // The three users in Access exceed a threshold of 2, so the select becomes a type-ahead
        // input.
        writeConf(IMEnv.GUI_CONF, "UserTAThreshold=2\n");
        page = get("admin", "/cases/lists.jsp");
        assertTrue(page.contains("<input name=\"cToFolderUser\" id=\"cToFolderUser\" value=\"admin\""));
        assertTrue(page.contains("onchangefuncstr='refresh()'"));
    }

    @Test
    public void typingShowsTheMatchesAndPickingOneFillsTheInput() throws Exception {
        get("alice", "/iface/folderOper.jsp?cOper=createFolder&cFolder=alice/Mine");
        writeConf(IMEnv.GUI_CONF, "UserTAThreshold=1\n");
        try (Browser browser = new Browser("admin")) {
            browser.open("/cases/lists.jsp");
            // focus() returns undefined, so || also runs select(), leaving the input's text
            // selected.
            browser.eval("document.getElementById('cToFolderUser').focus() || document.getElementById('cToFolderUser').select()");
            // Types al as keyboard input, which fires the page's own handlers.
            browser.send("Input.insertText", "{\"text\":\"al\"}");
            // The list shows only alice, since admin doesn't start with al.
            assertEquals("block alice", browser.waitFor("document.getElementById('cToFolderUsersel').style.display + ' '"
                    + " + Array.from(document.getElementById('cToFolderUsersel').options).map(o => o.value)", "block alice"));
            browser.eval("document.getElementById('cToFolderUsersel').focus() || (document.getElementById('cToFolderUsersel').selectedIndex = 0)");
            // Enter on the focused suggestion list picks the chosen entry.
            browser.send("Input.dispatchKeyEvent", "{\"type\":\"keyUp\",\"key\":\"Enter\",\"windowsVirtualKeyCode\":13}");
            // The pick runs the input's refresh(): the page comes back with alice's folders.
            assertEquals("true", browser.waitFor("document.body.innerHTML.includes('Existing folders of alice')", "true"));
            assertEquals("alice", browser.eval("document.getElementById('cToFolderUser').value"));
            assertEquals("[]", browser.m_errors.toString());
        }
    }
}
