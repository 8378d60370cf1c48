// Stand-in for the installer's install unit (the installer is served by no registry): the key and name of what is installed.
package com.branerix.install.tomcat;

public class InstallUnit
{
    private final String m_key;

    private final String m_name;

    public InstallUnit(String key, String name)
    {
        m_key = key;
        m_name = name;
    }

    public String getKey()
    {
        return m_key;
    }

    public String getName()
    {
        return m_name;
    }
}
