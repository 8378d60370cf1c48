package com.garrarix.b3.server;

import com.garrarix.b3.server.ui.BaseServerUI;

/**
 * One connection's instance of a generic server's backend; the backend creates it.
 */
public interface ServerRuntimeInstance
{
    /**
     * @return the dialog that shows this instance's state, or null when the server runs without a UI
     */
    BaseServerUI getServerDialog();

    /**
     * Initializes the instance for a connection.
     *
     * @param appDomain the application domain digit, -1 when the connection has no parameter
     * @param parameter the rest of the connection parameter, such as a user name
     */
    void DB_initialize(int appDomain, String parameter) throws Exception;
}
