package mellevex;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;

/**
 * What the integration tests share: a fresh start, the study rows, and calls to the running app
 * (started by mvn verify) as one of the users of stubs/realm.properties (password = name).
 */
public class ITSupport
{
    public static final String BASE = "http://localhost:" + System.getProperty("jetty.http.port", "8080");

    /** No studies, no user data; admin (all rights), alice (I, F) and bob (none). */
    public static void reset() throws Exception {
        Statement stmt = IMEnv.getDB().createStatement();
        for (String table : new String[] { "Study", "REFCOUNT", "Access", "UserGroups" }) {
            stmt.executeUpdate("DELETE FROM " + table);
        }
        stmt.executeUpdate("INSERT INTO Access (ID, RIGHTS) VALUES ('admin', 'AIFCO@'), ('alice', 'IF'), ('bob', '')");
        stmt.executeUpdate("INSERT INTO UserGroups (ID) VALUES ('radiology')");
        Helper.runCommandEx(new String[] { "rm", "-rf", "target/data" }, null);
    }

    public static void addStudy(String styiuid, String folder, String source) throws Exception {
        PreparedStatement stmt = IMEnv.getDB().prepareStatement("INSERT INTO Study (STYIUID, FOLDER, SOURCE) VALUES (?, ?, ?)");
        stmt.setString(1, styiuid);
        stmt.setString(2, folder);
        stmt.setString(3, source);
        stmt.executeUpdate();
    }

    /** The column of the study's row, "none" when there is no row. */
    public static String column(String styiuid, String column) throws Exception {
        PreparedStatement stmt = IMEnv.getDB().prepareStatement("SELECT " + column + " FROM Study WHERE STYIUID=?");
        stmt.setString(1, styiuid);
        ResultSet rs = stmt.executeQuery();
        return rs.next() ? rs.getString(1) : "none";
    }

    public static String get(String user, String pathAndQuery) throws Exception {
        return call(user, pathAndQuery, null);
    }

    /** POSTs the form (name=value&...) and answers the body, trimmed. */
    public static String call(String user, String path, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE + path).openConnection();
        conn.setRequestProperty("Authorization", authorization(user));
        if (form != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    public static String authorization(String user) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
    }
}
