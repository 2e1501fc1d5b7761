package mellevex.imsession;

import mellevex.util.IMProperties;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class IMEnv extends IMEnvBase
{
    public static final String GUI_CONF = "gui.conf";

    private static Connection m_db;

    /**
     * The value of key in CONF_DIR/file, null when the file or the key is absent.
     */
    public static String getConfigProperty(String file, String key) {
        IMProperties props = new IMProperties();
        props.recRead(getEnv("CONF_DIR") + "/" + file);
        return props.getProperty(key);
    }

    /**
     * The shared connection; opened again when closed, and the schema made when it opens.
     */
    public static synchronized Connection getDB() throws SQLException {
        if (m_db == null || m_db.isClosed()) {
            m_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
            try (InputStream in = IMEnv.class.getResourceAsStream("/schema.sql"); Statement stmt = m_db.createStatement()) {
                for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (sql.trim().length() > 0) stmt.execute(sql);
                }
            }
            catch (IOException e) {
                throw new SQLException(e);
            }
        }
        return m_db;
    }
}
