// Stand-in for the ERP LN server and its Java connector (outside code that no registry serves): runs the report
// functions that the report viewer calls, computed from the ERP's files under the BSE folder that the system
// property erpln.bse names. Report designs lie in <BSE>/report, with their libraries, resources and images beside
// them. erpln.language gives the user's language (default en-US); erpln.oldStyle=true plays an ERP without the
// full report data function.
package com.branerix.erpln.jca.dllclient;

import java.io.File;

import com.branerix.erpln.jca.ConnectionImpl;

public class BaanDLLCall
{
    private static final String REPORT_FOLDER = "report";

    private ConnectionImpl m_connection;

    private String m_dll;

    private String m_function;

    private String m_returnType;

    private Parameter[] m_parameters;

    private Object m_returnValue;

    public void attachConnection(ConnectionImpl connection)
    {
        m_connection = connection;
    }

    public void setDLL(String dll)
    {
        m_dll = dll;
    }

    public String getDLL()
    {
        return m_dll;
    }

    public void setFunction(String function)
    {
        m_function = function;
    }

    public String getFunction()
    {
        return m_function;
    }

    public void setReturnType(String returnType)
    {
        m_returnType = returnType;
    }

    public void setParameters(Parameter[] parameters)
    {
        m_parameters = parameters;
    }

    public long getReturnLongValue()
    {
        return ((Number) m_returnValue).longValue();
    }

    public boolean getReturnBooleanValue()
    {
        return ((Boolean) m_returnValue).booleanValue();
    }

    public void execute() throws BaanDLLCallException
    {
        if (m_connection == null)
        {
            throw new BaanDLLCallException("No connection attached");
        }
        if ("ttdllrpt.com.get.iso.language.code".equals(m_function))
        {
            parameter("o.ilan").setOutValue(System.getProperty("erpln.language", "en-US"));
            m_returnValue = Boolean.TRUE;
            return;
        }
        String bse = System.getProperty("erpln.bse");
        if (bse == null)
        {
            throw new BaanDLLCallException("The system property erpln.bse names no BSE folder");
        }
        File folder = new File(bse, REPORT_FOLDER);
        File design = new File(folder, parameter("i.rpt.design").getStringValue() + ".rptdesign");
        if ("ttdllrpt.com.get.report.data.full".equals(m_function))
        {
            if (Boolean.getBoolean("erpln.oldStyle"))
            {
                m_returnValue = Long.valueOf(0);
            }
            else if (design.isFile())
            {
                parameter("o.rpt.data").setOutValue(reportData(design));
                m_returnValue = Long.valueOf(1);
            }
            else
            {
                m_returnValue = Long.valueOf(-1);
            }
        }
        else if ("ttdllrpt.com.get.report.data".equals(m_function))
        {
            if (design.isFile())
            {
                parameter("o.path").setOutValue(remotePath(design));
                parameter("o.updt").setOutValue(Long.valueOf(design.lastModified() / 1000));
                m_returnValue = Long.valueOf(1);
            }
            else
            {
                m_returnValue = Long.valueOf(-1);
            }
        }
        else
        {
            throw new BaanDLLCallException("Unknown function " + m_function + " in " + m_dll);
        }
    }

    private Parameter parameter(String name) throws BaanDLLCallException
    {
        for (Parameter parameter : m_parameters)
        {
            if (name.equals(parameter.getName()))
            {
                return parameter;
            }
        }
        throw new BaanDLLCallException("Missing parameter " + name + " for " + m_function);
    }

    private static String remotePath(File file)
    {
        return "${BSE}/" + REPORT_FOLDER + "/" + file.getName();
    }

    private static String reportData(File design)
    {
        StringBuilder libraries = new StringBuilder();
        StringBuilder resources = new StringBuilder();
        StringBuilder images = new StringBuilder();
        for (File file : design.getParentFile().listFiles())
        {
            String name = file.getName();
            if (name.endsWith(".rptlibrary"))
            {
                libraries.append(fileElement("library", file));
            }
            else if (name.endsWith(".properties"))
            {
                resources.append(fileElement("resource", file));
            }
            else if (name.matches(".*\\.(png|gif|jpg|jpeg|bmp|svg)"))
            {
                images.append(fileElement("image", file));
            }
        }
        return "<reportData><reportDesign>" + fileFields(design)
            + "<libraries>" + libraries + "</libraries>"
            + "<resources>" + resources + "</resources>"
            + "<images>" + images + "</images></reportDesign></reportData>";
    }

    private static String fileElement(String tag, File file)
    {
        return "<" + tag + ">" + fileFields(file) + "</" + tag + ">";
    }

    private static String fileFields(File file)
    {
        return "<name>" + file.getName() + "</name><path>" + remotePath(file) + "</path><lastUpdate>"
            + file.lastModified() / 1000 + "</lastUpdate>";
    }
}
