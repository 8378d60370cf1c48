// Stand-in for the ERP LN Java connector (outside code that no registry serves): opens connections in process.
package com.branerix.erpln.jca;

import javax.resource.ResourceException;

public class ConnectionFactoryImpl
{
    public ConnectionImpl getConnection(ConnectionSpecImpl spec) throws ResourceException
    {
        return new ConnectionImpl(spec);
    }
}
