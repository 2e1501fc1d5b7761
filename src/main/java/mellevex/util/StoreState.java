package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.util.Vector;

/**
 * The stored state of a study: the file STORE_DATA/styiuid.state.
 */
public class StoreState
{
    private String m_file;
    private IMProperties m_props = new IMProperties();

    public StoreState(String styiuid) {
        m_file = IMEnvBase.getEnv("STORE_DATA") + "/" + styiuid + ".state";
    }

    public void load() {
        m_props.recRead(m_file);
    }

    /**
     * Sets the "--name value" pairs of args and writes the file.
     */
    public void modify(Vector<String> args) {
        for (int i = 0; i + 1 < args.size(); i += 2) {
            m_props.setProperty(args.get(i).substring(2), args.get(i + 1));
        }
        m_props.recWrite(m_file);
    }
}
