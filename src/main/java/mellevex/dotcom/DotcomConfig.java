package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

/**
 * The devices of CONF_DIR/dotcom.conf: self=ID, and per device ID.url, ID.parent, ID.dbonly, ID.db.
 */
public class DotcomConfig
{
    private static IMProperties getConf() {
        IMProperties conf = new IMProperties();
        conf.recRead(IMEnvBase.getEnv("CONF_DIR") + "/dotcom.conf");
        return conf;
    }

    public static String selfID() {
        return getConf().getProperty("self", "");
    }

    public static Device selfDevice() {
        return new Device(selfID(), getConf());
    }

    /**
     * The device of that id, null when dotcom.conf gives it no url.
     */
    public static Device getDevice(String id) {
        IMProperties conf = getConf();
        if (id == null || conf.getProperty(id + ".url") == null) return null;
        return new Device(id, conf);
    }

    public static String selfParent() {
        return selfDevice().getParent();
    }

    public static String[] selfChildren() {
        return selfDevice().getChildren();
    }

    public static boolean isParentDbOnly() {
        Device parent = getDevice(selfParent());
        return parent != null && parent.isDbOnly();
    }
}
