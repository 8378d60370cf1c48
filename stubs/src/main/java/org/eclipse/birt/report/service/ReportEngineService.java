// Stand-in for the BIRT Web Viewer's ReportEngineService (the viewer is served by no registry): hands on to the
// real BIRT report engine of org.eclipse.birt.runtime.
package org.eclipse.birt.report.service;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.RenderOption;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ScalarParameterHandle;
import org.eclipse.birt.report.service.api.InputOptions;

public class ReportEngineService
{
    /** Where the images of rendered HTML reports go, under the web application's folder. */
    private static final String IMAGE_FOLDER = "reporttmp/images";

    private static final Map<String, Class<?>> PARAMETER_TYPES = new HashMap<String, Class<?>>();

    static
    {
        PARAMETER_TYPES.put("string", String.class);
        PARAMETER_TYPES.put("integer", Integer.class);
        PARAMETER_TYPES.put("float", Double.class);
        PARAMETER_TYPES.put("decimal", BigDecimal.class);
        PARAMETER_TYPES.put("boolean", Boolean.class);
        PARAMETER_TYPES.put("dateTime", java.util.Date.class);
        PARAMETER_TYPES.put("date", java.sql.Date.class);
        PARAMETER_TYPES.put("time", java.sql.Time.class);
    }

    private static ReportEngineService s_instance;

    private final IReportEngine m_engine;

    private final ServletContext m_context;

    private ReportEngineService(ServletContext context) throws BirtException
    {
        EngineConfig config = new EngineConfig();
        Platform.startup(config);
        IReportEngineFactory factory =
            (IReportEngineFactory) Platform.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY);
        m_engine = factory.createReportEngine(config);
        m_context = context;
    }

    public static synchronized void initEngineInstance(ServletContext context) throws BirtException
    {
        if (s_instance == null)
        {
            s_instance = new ReportEngineService(context);
        }
    }

    public static ReportEngineService getInstance()
    {
        return s_instance;
    }

    /**
     * This stub ignores moduleOptions, whereas the BIRT viewer's service passes them on to the
     * engine when it opens the design.
     */
    public IReportRunnable openReportDesign(String report, Map<?, ?> moduleOptions) throws BirtException
    {
        return m_engine.openReportDesign(report);
    }

    /**
     * This stub ignores rtl, masterPage and svgFlag, whereas the BIRT viewer's service applies
     * them to its render options.
     */
    public void runAndRenderReport(HttpServletRequest request, IReportRunnable runnable, OutputStream out,
        String format, Locale locale, boolean rtl, Map<?, ?> parameters, boolean masterPage, boolean svgFlag)
        throws BirtException
    {
        render(request, runnable, out, format, locale, parameters);
    }

    /**
     * This stub takes only the request, format and locale from inputOptions and ignores
     * renderOption, embeddable, activeIds, displayTexts, servletPath and viewerId; the BIRT
     * viewer's service uses them when it renders.
     */
    public void runAndRenderReport(IReportRunnable runnable, OutputStream out, InputOptions inputOptions,
        Map<?, ?> parameters, Boolean embeddable, List<?> activeIds, RenderOption renderOption,
        Map<?, ?> displayTexts, String servletPath, String viewerId) throws BirtException
    {
        render((HttpServletRequest) inputOptions.getOption(InputOptions.OPT_REQUEST), runnable, out,
            (String) inputOptions.getOption(InputOptions.OPT_FORMAT),
            (Locale) inputOptions.getOption(InputOptions.OPT_LOCALE), parameters);
    }

    private void render(HttpServletRequest request, IReportRunnable runnable, OutputStream out, String format,
        Locale locale, Map<?, ?> parameters) throws BirtException
    {
        IRunAndRenderTask task = m_engine.createRunAndRenderTask(runnable);
        try
        {
            for (Object item : ((ReportDesignHandle) runnable.getDesignHandle()).getParameters().getContents())
            {
                if (item instanceof ScalarParameterHandle)
                {
                    ScalarParameterHandle parameter = (ScalarParameterHandle) item;
                    Object value = parameters.get(parameter.getName());
                    Class<?> type = PARAMETER_TYPES.get(parameter.getDataType());
                    if (value != null)
                    {
                        task.setParameterValue(parameter.getName(), type == null ? value : DataTypeUtil.convert(value, type));
                    }
                }
            }
            task.setLocale(locale);
            Map<Object, Object> appContext = new HashMap<Object, Object>();
            Object key = request.getAttribute("AppContextKey");
            if (key != null)
            {
                appContext.put(key, request.getAttribute("AppContextValue"));
            }
            task.setAppContext(appContext);

            RenderOption option;
            if (format == null || "html".equalsIgnoreCase(format))
            {
                HTMLRenderOption html = new HTMLRenderOption();
                html.setImageHandler(new HTMLServerImageHandler());
                html.setImageDirectory(new File(m_context.getRealPath("/"), IMAGE_FOLDER).getPath());
                html.setBaseImageURL(request.getContextPath() + "/" + IMAGE_FOLDER);
                html.setSupportedImageFormats("PNG;GIF;JPG;BMP");
                option = html;
                format = "html";
            }
            else
            {
                option = new RenderOption();
            }
            option.setOutputFormat(format.toLowerCase());
            option.setOutputStream(out);
            task.setRenderOption(option);
            task.run();
        }
        finally
        {
            task.close();
        }
    }
}
