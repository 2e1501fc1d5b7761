/*
 * Resolves a study UID to the study holding its data by following the SOURCE column once.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StudyToolbox
{
    /**
     * The study that a shortcut points to (SOURCE), the study itself when it has none.
     */
    public static String getSourceStudyDB(String styiuid) throws SQLException, IMException {
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                "SELECT SOURCE FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?");
        stmt.setString(1, styiuid);
        ResultSet result = stmt.executeQuery();
        // An unknown UID is an error instead of coming back unchanged.
        if (!result.next()) {
            stmt.close();
            throw new IMException("No study " + styiuid);
        }
        String source = result.getString("SOURCE");
        stmt.close();
        // A null SOURCE and an empty SOURCE both mean the study points nowhere else.
        return source == null || source.length() == 0 ? styiuid : source;
    }
}
