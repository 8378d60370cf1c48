package com.garrarix.b3.server;

/**
 * The backend of a generic server, as the bus listener calls it back.
 */
public interface ServerCallBack
{
    /**
     * @return a new instance for a connection, or null when the backend has no connection/instance model
     */
    ServerRuntimeInstance createServerRuntimeInstance();

    void releaseServerRuntimeInstance(ServerRuntimeInstance instance);

    /**
     * Stops the server.
     *
     * @param reason the reason of the stop
     */
    void stopAndClose(int reason);
}
