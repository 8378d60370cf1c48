// Stand-in for the ERP LN Java connector (outside code that no registry serves): the CAS service name of an ERP LN server.
package com.branerix.erpln.util;

public class TargetService
{
    public static String getTargetService(String host, String bse)
    {
        return "erpln://" + host + "/" + bse;
    }
}
