package com.garrarix.b3.server.connection;

import com.garrarix.b3.server.ServerCallBack;
import com.eibus.co.Action;
import com.eibus.co.BusDoc;

/**
 * Receives the busdocs of a generic server and hands each control busdoc to its ControlHandler.
 */
public class BusListenerImpl
{
    ServerCallBack m_callBackObject;

    String m_ServerType;

    private final ControlHandler m_controlHandler;

    public BusListenerImpl(ServerCallBack callBackObject, String serverType)
    {
        m_callBackObject = callBackObject;
        m_ServerType = serverType;
        m_controlHandler = new ControlHandler(this);
        // the statistics count from the start of the server
        ControlHandler.STATE_TIME_STARTED = System.currentTimeMillis();
    }

    /**
     * @param busdoc a busdoc received from the bus
     */
    public void onReceive(BusDoc busdoc)
    {
        if (busdoc.getControl() != null)
        {
            m_controlHandler.handleControlMessage(busdoc, busdoc.getControl());
        }
    }

    void ReplyActionMessage(BusDoc busdoc, String actionType, String value)
    {
        busdoc.reply(new Action(actionType, value), null);
    }

    void ReplyErrorBusdoc(BusDoc busdoc, String error)
    {
        busdoc.reply(null, error);
    }
}
