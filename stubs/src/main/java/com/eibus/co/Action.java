// Stand-in for the message bus's Action (outside code that no registry serves): the action of a control message.
package com.eibus.co;

public class Action
{
    private final String m_type;

    private final String m_parameter;

    public Action(String type, String parameter)
    {
        m_type = type;
        m_parameter = parameter;
    }

    public String getActionType()
    {
        return m_type;
    }

    public String getActionParameter()
    {
        return m_parameter;
    }
}
