/*
 * Mirrors a study's local rows into the parent device's database. It opens a separate connection
 * to the parent's db URL, deletes every row of the study there, then copies each local row across
 * with DEVICE set to this device's id. Both sides use the same STUDYTBL name and the same DB_USER
 * and DB_PASSWORD.
 */
package mellevex.dotcom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StudySynchronizer
{
    /**
     * Copies the study's rows into the DB-only parent's database, with DEVICE = this device.
     */
    public static void runTask(IMScriptContext sc, String styiuid, boolean now) throws SQLException {
        String table = IMEnvBase.getEnv("STUDYTBL");
        Device parent = DotcomConfig.getDevice(DotcomConfig.selfParent());
        // Try-with-resources closes only the parent connection; the shared local connection from
        // IMEnv.getDB stays open.
        try (Connection db = DriverManager.getConnection(parent.getDb(), IMEnvBase.getEnv("DB_USER"), IMEnvBase.getEnv("DB_PASSWORD"))) {
            // Deleting first makes the copy a replacement, so a rerun leaves the same rows on the
            // parent instead of adding them twice.
            PreparedStatement delete = db.prepareStatement("DELETE FROM " + table + " WHERE STYIUID=?");
            delete.setString(1, styiuid);
            delete.executeUpdate();
            PreparedStatement select = IMEnv.getDB().prepareStatement(
                    "SELECT FOLDER, FOLDERLF, SOURCE FROM " + table + " WHERE STYIUID=?");
            select.setString(1, styiuid);
            ResultSet rows = select.executeQuery();
            PreparedStatement insert = db.prepareStatement(
                    "INSERT INTO " + table + " (STYIUID, FOLDER, FOLDERLF, SOURCE, DEVICE) VALUES (?, ?, ?, ?, ?)");
            while (rows.next()) {
                insert.setString(1, styiuid);
                insert.setString(2, rows.getString("FOLDER"));
                insert.setString(3, rows.getString("FOLDERLF"));
                insert.setString(4, rows.getString("SOURCE"));
                insert.setString(5, DotcomConfig.selfID());
                insert.executeUpdate();
            }
            select.close();
        }
    }
}
