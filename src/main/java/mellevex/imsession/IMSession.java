/*
 * Holds per-request session state: the servlet request and JSP writer, the logged-in user id, that
 * user's rights letters from the access table, and the HTTP session id. Rights are checked letter
 * by letter, and A grants access to every user's rows.
 */
package mellevex.imsession;

import mellevex.http.IMRequest;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public class IMSession
{
    public IMRequest imRequest;
    public HttpServletRequest request;
    public JspWriter out;
    public String regID;
    public String regRights;
    public String _sid;

    public IMSession(HttpServletRequest request, JspWriter out) {
        this.request = request;
        this.out = out;
        imRequest = new IMRequest(request);
        regID = request.getRemoteUser();
        // Rights are fetched once, here, so later changes to the access table do not reach this
        // object.
        regRights = getRights(regID);
        _sid = request.getSession().getId();
    }

    public boolean hasRight(String right) {
        // This is a substring test, so a right of several letters matches only when they appear
        // together in that order.
        return regRights.indexOf(right) > -1;
    }

    public String getProfileUser() {
        return regID;
    }

    /**
     * The condition on Access's ID for the users that regID manages: "" (all) with right A.
     */
    public static String getQueryPartForLegalUsers(String regID) {
        if (getRights(regID).indexOf('A') > -1) {
            return "";
        }
        // The id is escaped with sqlEncode because it goes straight into the SQL text instead of
        // being bound as a parameter.
        return "ID='" + Helper.sqlEncode(regID) + "'";
    }

    /**
     * The RIGHTS letters of the user's row in the Access table, "" when there is none.
     */
    static String getRights(String regID) {
        try {
            PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                    "SELECT RIGHTS FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?");
            stmt.setString(1, regID);
            ResultSet result = stmt.executeQuery();
            String rights = result.next() ? result.getString("RIGHTS") : null;
            stmt.close();
            return rights == null ? "" : rights;
        }
        catch (SQLException e) {
            Helper.ERRORLOG("IMSession.getRights", Helper.throwable2String(e));
            return "";
        }
    }
}
