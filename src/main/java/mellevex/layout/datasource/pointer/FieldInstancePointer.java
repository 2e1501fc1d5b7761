/*
 * Names one occurrence of a field as a form input by joining the field id and an instance with a
 * colon.
 */
package mellevex.layout.datasource.pointer;

public class FieldInstancePointer
{
    private FieldPointer m_field;
    private String m_instance;

    public FieldInstancePointer(FieldPointer field, String instance) {
        m_field = field;
        m_instance = instance;
    }

    public String composeFormInputName() {
        return m_field.m_sfieldID + ":" + m_instance;
    }
}
