// Stand-in for the ERP LN Java connector (outside code that no registry serves): a failed function call.
package com.branerix.erpln.jca.dllclient;

@SuppressWarnings("serial")
public class BaanDLLCallException extends Exception
{
    public BaanDLLCallException(String message)
    {
        super(message);
    }
}
