/*
 * Static helpers for syslog logging, capturing stack traces, escaping HTML, URL and SQL strings,
 * and running external commands. All logging goes through one Syslog instance whose facility comes
 * from LOG_FACILITY.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Helper
{
    private static final Syslog SYSLOG = new Syslog("mellevex", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    public static void DEBUG(String where, String msg) {
        // The numbers are syslog levels: 7 debug, 6 informational, 3 error.
        SYSLOG.syslog(7, where + ": " + msg);
    }

    public static void INFOLOG(String msg) {
        SYSLOG.syslog(6, msg);
    }

    public static void ERRORLOG(String where, String msg) {
        ERRORLOG(where + ": " + msg);
    }

    public static void ERRORLOG(String msg) {
        SYSLOG.syslog(3, msg);
    }

    public static String throwable2String(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String htmlEncode(String s) {
        return htmlEncode(s, true);
    }

    /**
     * Escape &amp; &lt; &gt;, and the quotes too when quotes is true.
     */
    public static String htmlEncode(String s, boolean quotes) {
        // Ampersands are replaced first so the entities added after them are not escaped again;
        // <a&b> becomes &lt;a&amp;b&gt;.
        s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return quotes ? s.replace("\"", "&quot;").replace("'", "&#39;") : s;
    }

    public static String URLEncode(String s) {
        // Null becomes the empty string, and spaces become plus signs as in form encoding.
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Safe inside '...' for MariaDB.
     */
    public static String sqlEncode(String s) {
        // Backslashes are doubled before quotes, so O'Brien becomes O''Brien and a\b becomes a\\b.
        return s.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Runs the command and waits for it; a failed start gives exit code -1.
     */
    public static RunCommandResult runCommandEx(String[] cmd, String[] env) {
        try {
            Process p = Runtime.getRuntime().exec(cmd, env);
            // Closing stdin gives the command end of input at once.
            p.getOutputStream().close();
            // Standard output is read to its end before standard error, and then waitFor gives the
            // exit code.
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String error = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            return new RunCommandResult(p.waitFor(), output, error);
        }
        catch (IOException | InterruptedException e) {
            return new RunCommandResult(-1, "", e.toString());
        }
    }
}
