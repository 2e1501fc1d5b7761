package mellevex.types;

import mellevex.imtables.IMBaseFieldManager;

public class IMType
{
    /**
     * The field's display length; a TABLE.COLID id is looked up by its COLID.
     */
    public static int getInputLength(String fieldID, String type) {
        String colid = fieldID.substring(fieldID.indexOf('.') + 1);
        return Integer.parseInt(IMBaseFieldManager.DEFAULTFIELDMANAGER.getLength(colid));
    }
}
