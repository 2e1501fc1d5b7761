/*
 * Forwards a request to another configured device over HTTP, passing on the caller's Authorization
 * header and any extra headers, and returns the response body as UTF-8 text.
 */
package mellevex.util;

import mellevex.dotcom.Device;
import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMSession;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class Proxy
{
    /**
     * The body of GET device URL + cmd + "?" + params, sent as the session's user;
     * null when the device is unknown or the call fails.
     */
    public static String issueProxyURL(IMSession is, String device, String cmd, String params, Properties headers) {
        Device d = DotcomConfig.getDevice(device);
        if (d == null) return null;
        try {
            // params must already be URL-encoded; it follows a question mark even when empty.
            HttpURLConnection conn = (HttpURLConnection) new URL(d.getUrl() + cmd + "?" + params).openConnection();
            String auth = is.request.getHeader("Authorization");
            if (auth != null) conn.setRequestProperty("Authorization", auth);
            // Extra headers are set after Authorization, so an Authorization entry in headers
            // replaces the forwarded one.
            for (String name : headers.stringPropertyNames()) {
                conn.setRequestProperty(name, headers.getProperty(name));
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch (Exception e) {
            Helper.ERRORLOG("Proxy.issueProxyURL", device + cmd + ": " + e);
            return null;
        }
    }
}
