package com.garrarix.b3.server.ui;

/**
 * The dialog of a generic server that shows its state; the backend provides it.
 */
public abstract class BaseServerUI
{
    /**
     * @param refresh true to show the current statistics
     */
    public abstract void SetStats(boolean refresh);
}
