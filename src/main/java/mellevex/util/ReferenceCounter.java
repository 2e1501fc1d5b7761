/*
 * Deletes the REFCOUNT row matching a kind, an id and a holder, on IMEnv's database connection; a
 * call that matches no row changes nothing.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ReferenceCounter
{
    public static void removeReference(String kind, String id, String holder) throws SQLException {
        PreparedStatement stmt = IMEnv.getDB().prepareStatement("DELETE FROM REFCOUNT WHERE KIND=? AND ID=? AND HOLDER=?");
        stmt.setString(1, kind);
        stmt.setString(2, id);
        stmt.setString(3, holder);
        stmt.executeUpdate();
        stmt.close();
    }
}
