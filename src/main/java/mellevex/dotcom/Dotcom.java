/*
 * Looks up which device holds a study by reading the DEVICE column of the study table.
 */
package mellevex.dotcom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Dotcom
{
    /**
     * The device holding the study (Study.DEVICE).
     */
    public static String getProxyID(IMSession is, String styiuid, boolean refresh) throws SQLException {
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                "SELECT DEVICE FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=? AND DEVICE IS NOT NULL");
        stmt.setString(1, styiuid);
        ResultSet result = stmt.executeQuery();
        // Only the first row with a non-null DEVICE counts; the result is null when no row of the
        // study has one.
        String device = result.next() ? result.getString("DEVICE") : null;
        stmt.close();
        return device;
    }
}
