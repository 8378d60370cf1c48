// Stand-in for the message bus's BackendConnection (outside code that no registry serves): the control actions of a connection.
package com.eibus.bdf;

public class BackendConnection
{
    public static final String CONTROLMESSAGE_CONNECTION_CREATE = "connection/create";

    public static final String CONTROLMESSAGE_CONNECTION_RELEASE = "connection/release";
}
