// Stand-in for the ERP LN Java connector (outside code that no registry serves): a parameter of a function call.
package com.branerix.erpln.jca.dllclient;

public class Parameter
{
    private final String m_name;

    private final String m_direction;

    private String m_type;

    private Object m_value;

    private int m_stringLength;

    public Parameter(String name, String direction)
    {
        m_name = name;
        m_direction = direction;
    }

    public String getName()
    {
        return m_name;
    }

    public void setType(String type)
    {
        m_type = type;
    }

    public void setValue(String value)
    {
        m_value = value;
    }

    public void setValue(long value)
    {
        m_value = Long.valueOf(value);
    }

    /** Sets the value that the function returns in an out parameter, cut to the string length. */
    void setOutValue(Object value)
    {
        if (value instanceof String && "string".equals(m_type) && m_stringLength > 0
            && ((String) value).length() > m_stringLength)
        {
            value = ((String) value).substring(0, m_stringLength);
        }
        m_value = value;
    }

    Object getValue()
    {
        return m_value;
    }

    public void setStringLength(int length)
    {
        m_stringLength = length;
    }

    public String getStringValue()
    {
        return m_value == null ? null : m_value.toString();
    }

    public long getLongValue()
    {
        return ((Number) m_value).longValue();
    }

    public String getXMLValueAsString()
    {
        return getStringValue();
    }
}
