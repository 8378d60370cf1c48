// Stand-in for the BIRT Web Viewer's InputOptions (the viewer is served by no registry): the options of a render.
package org.eclipse.birt.report.service.api;

import java.util.HashMap;
import java.util.Map;

public class InputOptions
{
    public static final String OPT_REQUEST = "request";

    public static final String OPT_LOCALE = "locale";

    public static final String OPT_IS_MASTER_PAGE_CONTENT = "isMasterPageContent";

    public static final String OPT_SVG_FLAG = "svgFlag";

    public static final String OPT_RTL = "rtl";

    public static final String OPT_FORMAT = "format";

    private final Map<String, Object> m_options = new HashMap<String, Object>();

    public void setOption(String name, Object value)
    {
        m_options.put(name, value);
    }

    public Object getOption(String name)
    {
        return m_options.get(name);
    }
}
