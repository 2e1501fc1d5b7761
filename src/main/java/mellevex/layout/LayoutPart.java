package mellevex.layout;

import java.util.Properties;

/**
 * One macro on a layout page, with its properties.
 */
public class LayoutPart
{
    public Properties m_props;

    public LayoutPart(Properties props) {
        m_props = props;
    }
}
