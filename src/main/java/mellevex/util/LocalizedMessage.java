/*
 * Looks up texts in the messages resource bundle, loaded once for the default locale, and fills
 * numbered placeholders with MessageFormat.
 */
package mellevex.util;

import java.text.Format;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class LocalizedMessage
{
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("messages");

    public static String getSimpleMessage(String key) {
        return MESSAGES.getString(key);
    }

    public static String getCompoundMessage(String key, Format[] formats, Object[] args, boolean html) {
        MessageFormat mf = new MessageFormat(getSimpleMessage(key));
        // formats[i] applies to placeholder index i.
        mf.setFormatsByArgumentIndex(formats);
        return mf.format(args);
    }
}
