// Stand-in for the ERP LN Java connector (outside code that no registry serves): a connection to an ERP LN
// server that runs in process; the ERP's files are this machine's files.
package com.branerix.erpln.jca;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.resource.ResourceException;

public class ConnectionImpl
{
    private final ConnectionSpecImpl m_spec;

    private boolean m_closed;

    ConnectionImpl(ConnectionSpecImpl spec)
    {
        m_spec = spec;
    }

    /**
     * @param path a file on the ERP server
     * @param text whether the file is a text file
     */
    public InputStream openForRead(String path, boolean text) throws ResourceException
    {
        if (m_closed)
        {
            throw new ResourceException("Connection closed");
        }
        try
        {
            return new FileInputStream(path);
        }
        catch (FileNotFoundException e)
        {
            throw new ResourceException(e.getMessage(), e);
        }
    }

    public void close()
    {
        m_closed = true;
    }
}
