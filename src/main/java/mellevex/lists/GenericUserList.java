/*
 * Places per-user list files under USERS_DATA and writes a request's field and sort settings into
 * one.
 */
package mellevex.lists;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

public class GenericUserList
{
    public static String getListFileName(int type, String user, String name) {
        return IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/lists/" + type + "/" + name + ".rec";
    }

    /**
     * Write the request's list settings, cFields and cSorts, one entry a line.
     */
    public static void saveSimple(IMRequest request, String fileName) {
        IMProperties props = new IMProperties();
        // A value of a,b is stored as a and b on two lines; an absent parameter stores an empty
        // value.
        props.setProperty("fields", request.getVal("cFields", "").replace(',', '\n'));
        props.setProperty("sorts", request.getVal("cSorts", "").replace(',', '\n'));
        props.recWrite(fileName);
    }
}
