// Stand-in for the ERP LN Java connector (outside code that no registry serves): how to connect to an ERP LN server.
package com.branerix.erpln.jca;

public class ConnectionSpecImpl
{
    private final String m_host;

    private final int m_port;

    private String m_activationType;

    private String m_user;

    private String m_password;

    public ConnectionSpecImpl(String host, String activationType, int port, String user, String password,
        String bse, String packageCombination, int timeout)
    {
        m_host = host;
        m_activationType = activationType;
        m_port = port;
        m_user = user;
        m_password = password;
    }

    public void setActivationType(String activationType)
    {
        m_activationType = activationType;
    }

    public void setUser(String user)
    {
        m_user = user;
    }

    public void setPassword(String password)
    {
        m_password = password;
    }
}
