/*
 * Renders a type-ahead text input with a hidden drop-down list, and answers the browser's look-up
 * requests for it with matching values. checkProperties must run before getHtml, because it turns
 * the "range" property into the range type and range ID that getHtml passes to getTAInput. A range
 * is either a .lst config file name or the form input name of a database field. handleJspCall
 * reads request parameters (cPrefix, cField, cTable, cFile, cQueryMode, cQueryLimit) and picks a
 * source: the user/group look-ups of SpecialTAQueryMode, a config file, or a database column. It
 * writes plain text: an OK, LIMITED or FAILED header, then one value per line.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.FieldValuesResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.FolderToolbox;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.types.IMType;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.jsp.JspWriter;

public class TypeAheadInputMacro extends GenericDBInputMacro {
    /**
     * These two values serve as m_sRangeType and also as the cQueryMode values that handleJspCall
     * accepts.
     */
    public static final String TAQUERYDB = "TADB";
    public static final String TAQUERYCFG = "TACFG";
    protected static final String RANGE = "range";
    protected static final String RESTRICTED = "restricted";
    protected static final String CASESENSITIVE = "casesensitive";
    /**
     * After checkProperties this holds TAQUERYDB or TAQUERYCFG, and m_sRangeID holds a .lst file
     * name or a field's form input name to match.
     */
    private String m_sRangeType = "";
    private String m_sRangeID = "";
    private boolean m_brestricted;
    private boolean m_bcaseSensitive;

    public TypeAheadInputMacro(LayoutPart p) {
        super(p);
    }

    @Override
    public void checkProperties() throws IMException {
        super.checkProperties();
        String iid = getID();
        // Suffix used only in error messages, blank when the macro has no ID.
        String id = (iid == null) ? "" : (" " + iid);
        // Any value other than exactly "true", including a missing one, leaves the flag false.
        m_brestricted = "true".equals(getProperty(RESTRICTED));
        m_bcaseSensitive = "true".equals(getProperty(CASESENSITIVE));
        String range = getProperty(RANGE);
        if (range == null || range.length() == 0) {
            throw new IMException("The required property \"" + RANGE + "\" is missing in " + getClass().getName() + id);
        }
        // "FILE:" alone uses the field ID plus ".lst", "FILE:colors" becomes "colors.lst", and
        // "FILE:colors.lst" stays as it is.
        if (range.startsWith("FILE:")) {
            m_sRangeType = TAQUERYCFG;
            m_sRangeID = range.substring(5);
            if (m_sRangeID.length() < 1) {
                m_sRangeID = m_field.m_sfieldID;
            }
            if (!m_sRangeID.endsWith(".lst")) {
                m_sRangeID = m_sRangeID + ".lst";
            }
        } else if (range.startsWith("DB:")) {
            m_sRangeType = TAQUERYDB;
            m_sRangeID = range.substring(3);
            // "DB:" alone queries this macro's own field, and "DB:OTHER" queries another field.
            // Either way the range ID becomes that field's form input name for instance "x".
            FieldPointer queryField = m_field;
            if (m_sRangeID.length() > 0) {
                queryField = new FieldPointer(this, m_sRangeID);
            }
            m_sRangeID = new FieldInstancePointer(queryField, "x").composeFormInputName();
        } else {
            throw new IMException("The required property \"" + RANGE + "\" is malformed (" + range + ") in " + getClass().getName() + id);
        }
    }

    /**
     * A data source that is not a DBLayoutDataSource throws. When editing an editable field, this
     * returns type-ahead HTML whose input ID is prefixed "qe_"; otherwise it returns the value,
     * attribute-escaped, as plain text.
     */
    public String getHtml(String id, OperatingMode opMode, LayoutDataSource ds, String sRecordNo) {
        String value;

        if (!(ds instanceof DBLayoutDataSource)) {
            throw new RuntimeException();
        }
        final DBLayoutDataSource dds = (DBLayoutDataSource) ds;
        value = dds.getValue(m_field, "");
        if (opMode.equals(EDITING) && dds.isEditable(m_field)) {
            // The id argument is replaced by the data source's form input name, so the caller's id
            // is not used in this branch.
            id = dds.getFormInputName(m_field);
            boolean isCfg = TAQUERYCFG.equals(m_sRangeType);
            int displaySize = IMType.getInputLength(m_field.m_sfieldID, null);
            // The inputLength property changes only the visible size; max below still starts from
            // the field's computed length.
            String displaySizeStr = getProperty("inputLength", Integer.toString(displaySize)); // Actual length may be overwritten.
            long max = displaySize;
            // A missing or non-numeric maxValueLength leaves max at displaySize. The min then caps
            // it: displaySize 20 with maxValueLength 50 gives 20, and with 8 gives 8.
            try {
                max = Long.parseLong(getProperty("maxValueLength"));
            } catch (Throwable t) {}
            max = Math.min(displaySize, max);
            return getTAInput("qe_" + id, value, isCfg, m_sRangeID, displaySizeStr, max, m_brestricted, m_bcaseSensitive);
        } else
            return escapeAttr(value);
    }

    /**
     * The hidden select and input elements are on the same row. The select
     * pops down to the row below.
     * 
     * @param isCfg true if it is a .lst file. false if field DB.
     * @return HTML inputs to create the type ahead.
     */
    static public String getTAInput(String id, String value, boolean isCfg, String rangeID, String displaySize, long max, boolean brestricted, boolean bcaseSensitive) {
        return getTAInput(id, value, isCfg, rangeID, displaySize, max, brestricted, bcaseSensitive, null);
    }

    /**
     * Each event handler receives the input ID and the range ID, with an extra "false, " argument
     * inserted for config-file ranges. For example, id "qe_F", rangeID "F.lst" and isCfg produce
     * onTAFocus(true, 'qe_F', false, 'F.lst').
     */
    static public String getTAInput(String id, String value, boolean isCfg, String rangeID, String displaySize, long max, boolean brestricted, boolean bcaseSensitive, String onChangeFuncStr) {
        StringBuffer sb = new StringBuffer("");
        sb.append("<span style=\"position:relative\">");
        // The list shows 11 rows and its ID is the input ID plus "sel". It starts hidden and sits
        // absolutely 1.4em below the input inside the relatively positioned span.
        sb.append("<select name=\"" + id + "sel\" id=\"" + id + "sel\" size=\"11\"");
        if (brestricted) {
            sb.append(" isrestrictive=\"true\"");
        }
        // The attribute is present only when case sensitivity is off, so its absence means
        // sensitive.
        if (!bcaseSensitive) {
            sb.append(" iscaseinsensitive=\"true\"");
        }
        sb.append(" style=\"position:absolute; display:none; left:0px; top:1.4em;z-index:10000;\"");
        sb.append(" onkeyup=\"onTASelKeyUp(event, '" + id + "', " + (isCfg ? "false, " : "") + "'" + rangeID + "')\"");
        sb.append(" onfocus=\"onTAFocus(false, '" + id + "', " + (isCfg ? "false, " : "") + "'" + rangeID + "')\"");
        sb.append(" onblur=\"onTABlur(this, '" + id + "', " + (isCfg ? "false, " : "") + "'" + rangeID + "')\"");
        sb.append("></select>");
        // The value is escaped once and written to both value and origvalue, letting the client
        // script compare the current text with the original.
        String attrValue = escapeAttr(value);
        sb.append("<input name=\"" + id + "\" id=\"" + id + "\" value=\"" + attrValue + "\" origvalue=\"" + attrValue + "\"" + " size=\"" + displaySize + "\" maxlength=\"" + max + "\"");
        sb.append(" oninput=\"onTAChange(event, '" + id + "', " + (isCfg ? "false, " : "") + "'" + rangeID + "')\"");
        sb.append(" onfocus=\"onTAFocus(true, '" + id + "', " + (isCfg ? "false, " : "") + "'" + rangeID + "')\"");
        sb.append(" onclick=\"onTAFocus(true, '" + id + "', " + (isCfg ? "false, " : "") + "'" + rangeID + "')\"");
        sb.append(" onblur=\"onTABlur(this,'" + id + "', " + (isCfg ? "false, " : "") + "'" + rangeID + "')\"");
        if (onChangeFuncStr != null) {
            sb.append(" onchangefuncstr='" + onChangeFuncStr + "'");
        }
        sb.append(">\n");
        sb.append("</span>\n");
        return sb.toString();
    }

    /**
     * For special modes, size and max length come from the default field manager for the mode's
     * column. Here max takes the larger of the stored maximum and the input length. The enum name
     * serves as the range ID, which is the same string handleJspCall accepts in cField for special
     * look-ups.
     */
    static public String getTAInput(SpecialTAQueryMode mode, String id, String value, boolean brestricted, boolean bcaseSensitive, String onChangeFuncStr) {
        String displaySize = IMBaseFieldManager.DEFAULTFIELDMANAGER.getLength(mode.m_colid);
        long max = IMBaseFieldManager.DEFAULTFIELDMANAGER.getMaxLen(mode.m_colid);
        int inputLength = IMType.getInputLength(mode.m_colid, null);
        max = Math.max(max, inputLength);
        return getTAInput(id, value, false, mode.name(), displaySize, max, brestricted, bcaseSensitive, onChangeFuncStr);
    }

    static private boolean isValSet(String val) {
        // Null and empty both count as unset.
        return val != null && val.length() > 0;
    }

    /**
     * Returns null for null input; otherwise replaces five characters with entities, so a"b<c
     * becomes a&quot;b&lt;c.
     */
    static private String escapeAttr(String val) {
        if (val == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(val.length());
        for (int i = 0; i < val.length(); i++) {
            char c = val.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes the values matching the prefix, either from a .lst file (cFile) or
     * from the DB field (cField, cTable), one per line after an OK or LIMITED header.
     * 
     * @throws SQLException Bombed DB.
     */
    static public void handleJspCall(IMSession s) throws IOException, SQLException {
        JspWriter out = s.out;
        // Defaults to 10 when cQueryLimit is missing or not a number.
        int queryLimit = 10;
        try {
            queryLimit = Integer.parseInt(s.imRequest.getVal("cQueryLimit"));
            if (queryLimit < 1)
                queryLimit = Integer.MAX_VALUE - 1; // The look-ups ask for one more.
        } catch (Throwable t) {}
        String prefix = s.imRequest.getVal("cPrefix", "");
        String mode = s.imRequest.getVal("cField");
        // When cField names an enum constant, the user look-ups ask for queryLimit + 1 entries, so
        // a surplus shows that more exist. With limit 10 and 11 returned, the header is LIMITED
        // and all 11 are printed.
        if (mode != null) {
            try {
                SpecialTAQueryMode enummode = SpecialTAQueryMode.valueOf(mode);
                List<String> l = null;
                switch (enummode) {
                case USER_GROUP_QUERY:
                    l = FolderToolbox.getManagedUsersAndGroups(s, prefix, queryLimit + 1);
                    break;
                case USER_QUERY:
                    l = FolderToolbox.getManagedUsers(s, prefix, queryLimit + 1);
                    break;
                }
                if (l == null || l.isEmpty()) {
                    out.println("FAILED (No record)");
                } else {
                    if (l.size() > queryLimit) // Not all options showed.
                        out.print("LIMITED");
                    else
                        out.print("OK");
                    for (String str : l) {
                        out.print("\n" + str);
                    }
                }
                return;
            } catch (IllegalArgumentException iae) {
                // Fall-through: not in enum.
            }
        }

        boolean caseInsensitive = "true".equals(s.imRequest.getVal("cCaseInsensitive"));
        String queryMode = s.imRequest.getVal("cQueryMode"); // TADB, TACFG
        String table = s.imRequest.getVal("cTable");
        // Both column and table come from cField, but an explicit cTable takes precedence for the
        // table.
        String colid = DBLayoutDataSource.field2COLID(s.imRequest.getVal("cField")); // This is a joint in field form too.
        if (!isValSet(table)) {
            table = DBLayoutDataSource.field2Table(s.imRequest.getVal("cField")); // This could take a joint in field form.
        }
        String cfg = s.imRequest.getVal("cFile");
        // Fill in undetermined table.
        if (!isValSet(queryMode)) {
            if (isValSet(table) == isValSet(cfg)) // Set both or unset both: not allowed.
            {
                out.println("FAILED (No cQueryMode)");
                return;
            }
            // Only 1 set.
            queryMode = (isValSet(table)) ? TAQUERYDB : TAQUERYCFG;
        }
        if (TAQUERYDB.equals(queryMode)) {
            if (!isValSet(colid)) {
                out.println("FAILED (No cField)");
                return;
            }

            // Tables known to hold the column: without cTable exactly one must exist, and a given
            // cTable must be one of them.
            Set<String> lt = IMBaseFieldManager.staticGetTableNames(colid);

            if (!isValSet(table) && lt.size() != 1) // no possible right table ID.
            {
                out.println("FAILED (No cTable)");
                return;
            }
            if (isValSet(table)) {
                // Check if table belongs to one of them.
                if (!lt.contains(table)) {
                    out.println("FAILED (Invalid cTable)");
                    return;
                }
            } else
                table = lt.iterator().next(); // Guaranteed look-up works if the set has exactly 1 element.
        } else if (TAQUERYCFG.equals(queryMode)) {
            if (!isValSet(colid) && !isValSet(cfg)) {
                out.println("FAILED (Neither cField nor cFile)");
                return;
            }
            // Fill in missing part.
            if (!isValSet(cfg))
                cfg = colid + ".lst"; // Derive the file name from the field.
            if (!isValSet(colid))
                colid = "XXXX"; // Placeholder column id.
        } else {
            out.println("FAILED (Invalid cQueryMode)");
            return;
        }

        Result r = null;
        if (TAQUERYCFG.equals(queryMode)) {
            // The config file result is told whether to skip sorting (cDontSort) and whether to
            // match case-insensitively.
            r = new ConfigFileResult(colid, cfg, prefix, "true".equals(s.imRequest.getVal("cDontSort")), caseInsensitive);
        } else {
            TableParams tableParams = new TableParams();
            // The page size caps rows at the limit. With a prefix, the column is filtered on
            // prefix plus "*" and sorted by itself.
            tableParams.setPageSize(queryLimit);
            tableParams.setDefaultFields(new String[] { colid });
            if (isValSet(prefix)) {
                Properties filters = new Properties();
                filters.setProperty(colid, prefix + "*");
                tableParams.setDefaultFilters(filters);
                tableParams.setDefaultSort(new String[] { colid });
            } else {
                caseInsensitive = false; // No utility to use caseInsensitive with repeat table
            }
            r = new FieldValuesResult(tableParams, table, colid, caseInsensitive);
        }
        // next() must succeed once to position on the first row before counting and reading. With
        // limit 3 and 5 matches, the output is LIMITED followed by 3 values. FAILED is printed
        // with a line end, while values are each preceded by one.
        if (r.next()) {
            if (r.countAll() > queryLimit)
                out.print("LIMITED");
            else
                out.print("OK");
            int i = -1;
            while (++i < queryLimit) {
                out.print("\n" + r.getValue(colid));
                if (!r.next())
                    break;
            }
        } else
            out.println("FAILED (No record)");
    }

    public static enum SpecialTAQueryMode {
        /**
         * Both look-up modes size their input from the USID column.
         */
        USER_GROUP_QUERY("USID"), USER_QUERY("USID");

        public final String m_colid;

        SpecialTAQueryMode(String colid) {
            m_colid = colid;
        }
    }
}
