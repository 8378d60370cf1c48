// Stand-in for the BIRT Web Viewer's /run and /frameset servlets (the viewer is served by no registry): renders
// the design that __report names with the request's parameters, in __format (html by default) and __locale;
// /frameset shows it with no toolbar.
package org.eclipse.birt.report.servlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.service.ReportEngineService;

/**
 * Renders the design named by __report straight to the response, passing each request parameter's
 * first value as a report parameter and setting the content type from __format; unlike the BIRT
 * viewer, this stub handles every servlet path alike, /frameset included.
 */
@SuppressWarnings("serial")
public class ViewerServlet extends HttpServlet
{
    @Override
    public void init() throws ServletException
    {
        try
        {
            ReportEngineService.initEngineInstance(getServletContext());
        }
        catch (BirtException e)
        {
            throw new ServletException(e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String report = request.getParameter("__report");
        if (report == null)
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No __report given");
            return;
        }
        Map<String, Object> parameters = new HashMap<String, Object>();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet())
        {
            parameters.put(entry.getKey(), entry.getValue()[0]);
        }
        String format = request.getParameter("__format");
        if ("xls".equalsIgnoreCase(format))
        {
            response.setContentType("application/vnd.ms-excel");
        }
        else if ("pdf".equalsIgnoreCase(format))
        {
            response.setContentType("application/pdf");
        }
        else
        {
            response.setContentType("text/html; charset=UTF-8");
        }
        String locale = request.getParameter("__locale");
        try
        {
            ReportEngineService service = ReportEngineService.getInstance();
            service.runAndRenderReport(request, service.openReportDesign(report, null), response.getOutputStream(),
                format, locale == null ? Locale.getDefault() : Locale.forLanguageTag(locale.replace('_', '-')),
                false, parameters, false, false);
        }
        catch (BirtException e)
        {
            throw new IOException(e);
        }
    }
}
