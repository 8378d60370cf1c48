// Stand-in for the message bus's BusDoc (outside code that no registry serves): a message with its reply.
package com.eibus.co;

public class BusDoc
{
    private final Control m_control;

    private Action m_replyAction;

    private String m_replyError;

    public BusDoc(Control control)
    {
        m_control = control;
    }

    public Control getControl()
    {
        return m_control;
    }

    /**
     * @param action the action answered, or null for an error reply
     * @param error the error text of an error reply
     */
    public void reply(Action action, String error)
    {
        m_replyAction = action;
        m_replyError = error;
    }

    public Action getReplyAction()
    {
        return m_replyAction;
    }

    public String getReplyError()
    {
        return m_replyError;
    }
}
