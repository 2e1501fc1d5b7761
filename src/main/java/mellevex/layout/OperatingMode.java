/*
 * Whether a layout page is shown for viewing or as an editable form.
 */
package mellevex.layout;

public enum OperatingMode
{
    VIEWING, EDITING
}
