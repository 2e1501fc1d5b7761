/*
 * Builds HTML snippets for JSPs: a submit button with a localized label, and an image tag whose
 * path gets a .gif suffix.
 */
package mellevex.util;

import mellevex.imsession.IMSession;

public class JSHelper
{
    /**
     * A submit input posting name=value, labelled with the message of msgKey.
     */
    public static String getJsInputLocalizedButton(IMSession is, String msgKey, String name, String value) {
        return "<BUTTON type=\"submit\" name=\"" + name + "\" value=\"" + value + "\">"
                + LocalizedMessage.getSimpleMessage(msgKey) + "</BUTTON>\n";
    }

    public static String getJsImage(IMSession is, String path, String attrs) {
        // attrs is inserted as given, and path img/ok becomes src img/ok.gif.
        return "<IMG src=\"" + path + ".gif\" " + attrs + ">";
    }
}
