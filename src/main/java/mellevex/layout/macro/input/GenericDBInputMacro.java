/*
 * Base for layout input macros. Properties come from the layout part, checkProperties checks the
 * field property and builds the FieldPointer, and subclasses render HTML for a mode and a data
 * source. m_field stays null until checkProperties has run.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * An input macro bound to the DB field of its required property "field".
 */
public abstract class GenericDBInputMacro
{
    public static final OperatingMode EDITING = OperatingMode.EDITING;
    protected static final String FIELD = "field";

    protected LayoutPart m_part;
    protected FieldPointer m_field;

    public GenericDBInputMacro(LayoutPart p) {
        m_part = p;
    }

    public String getID() {
        return getProperty("id");
    }

    public String getProperty(String name) {
        return m_part.m_props.getProperty(name);
    }

    public String getProperty(String name, String def) {
        return m_part.m_props.getProperty(name, def);
    }

    public void checkProperties() throws IMException {
        String field = getProperty(FIELD);
        if (field == null || field.length() == 0) {
            // The id, when present, gets a leading space, so the message ends with the class name
            // alone or with the class name and id.
            String id = (getID() == null) ? "" : (" " + getID());
            throw new IMException("The required property \"" + FIELD + "\" is missing in " + getClass().getName() + id);
        }
        m_field = new FieldPointer(this, field);
    }

    public abstract String getHtml(String id, OperatingMode opMode, LayoutDataSource ds, String sRecordNo);
}
