/*
 * Resolves configuration names so that process environment variables override defaults loaded once
 * from the classpath file imenv.properties.
 */
package mellevex.imsession;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class IMEnvBase
{
    private static final Properties m_defaults = new Properties();
    static {
        try (InputStream in = IMEnvBase.class.getResourceAsStream("/imenv.properties")) {
            // An I/O failure while reading aborts class initialization with a RuntimeException.
            m_defaults.load(in);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The environment variable when set, else the default from imenv.properties, else null.
     */
    public static String getEnv(String name) {
        String value = System.getenv(name);
        return value != null ? value : m_defaults.getProperty(name);
    }
}
