// Stand-in for the message bus's Control (outside code that no registry serves): a control message.
package com.eibus.co;

public class Control
{
    private final Action m_action;

    private final boolean m_requestForAction;

    public Control(Action action, boolean requestForAction)
    {
        m_action = action;
        m_requestForAction = requestForAction;
    }

    public boolean getTypeIsRequestForAction()
    {
        return m_requestForAction;
    }

    public Action getAction()
    {
        return m_action;
    }
}
