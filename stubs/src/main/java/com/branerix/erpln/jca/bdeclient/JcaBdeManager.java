// Stand-in for the ERP LN Java connector (outside code that no registry serves): creates function calls on a connection.
package com.branerix.erpln.jca.bdeclient;

import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.Parameter;

public class JcaBdeManager
{
    private ConnectionImpl m_connection;

    public void attachConnection(ConnectionImpl connection)
    {
        m_connection = connection;
    }

    public BaanDLLCall createDLLCall(String dll, String function, String returnType, Parameter[] parameters)
    {
        BaanDLLCall call = new BaanDLLCall();
        call.attachConnection(m_connection);
        call.setDLL(dll);
        call.setFunction(function);
        call.setReturnType(returnType);
        call.setParameters(parameters);
        return call;
    }
}
