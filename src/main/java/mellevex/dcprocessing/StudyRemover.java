/*
 * Removes a study from one folder only, by deleting the study-table row that matches both the
 * study UID and the folder name; rows for the same study in other folders stay.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StudyRemover
{
    /**
     * Deletes the study's row in that folder.
     */
    public static void removeStudy(IMScriptContext sc, String styiuid, String folder, String user, boolean now) {
        try {
            PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                    "DELETE FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=? AND FOLDER=?");
            stmt.setString(1, styiuid);
            stmt.setString(2, folder);
            stmt.executeUpdate();
            stmt.close();
        }
        catch (SQLException e) {
            // SQL failures reach the caller unchecked, with the original exception kept as the
            // cause.
            throw new RuntimeException(e);
        }
    }
}
