/*
 * Ties a field id to the input macro that declared it; DBLayoutDataSource later resolves the id to
 * a column.
 */
package mellevex.layout.datasource.pointer;

import mellevex.layout.macro.input.GenericDBInputMacro;

public class FieldPointer
{
    public GenericDBInputMacro m_macro;
    public String m_sfieldID; // COLID or TABLE.COLID

    public FieldPointer(GenericDBInputMacro macro, String fieldID) {
        m_macro = macro;
        m_sfieldID = fieldID;
    }
}
