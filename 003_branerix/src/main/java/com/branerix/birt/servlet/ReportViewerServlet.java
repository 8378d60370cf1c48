/*
 * Serves BIRT report and chart requests. When no "__report" is given, it connects to the ERP host
 * named in "__reportURI". It then asks the ERP side for the ISO language code and the local paths
 * of the named design and optional data file. With those it either posts the resolved parameters
 * to the sibling "/frameset" URL and streams that reply back, or renders directly. Direct
 * rendering uses a shared, lazily created ReportEngineService, sizes a leading chart item to the
 * request, turns date/time strings into Date values and writes the output to the response. With
 * "ssouser", SSOServlet supplies the session's ticket and a proxy ticket used as the ERP password.
 */
package com.branerix.birt.servlet;

import com.branerix.birt.server.qbr.ConnectionData;
import com.branerix.birt.server.qbr.IReportDesign;
import com.branerix.birt.server.qbr.ReportDesign;
import com.branerix.birt.server.qbr.ReportDesignWithLibraries;
import com.branerix.birt.server.qbr.ReportStatusException;
import com.branerix.birt.server.qbr.ServerProperties;
import com.branerix.birt.server.qbr.ServerUtil;
import com.branerix.birt.server.qbr.StringUtil;
import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.bdeclient.JcaBdeManager;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.TargetService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ScalarParameterHandle;
import org.eclipse.birt.report.service.ReportEngineService;

public class ReportViewerServlet extends HttpServlet 
{
	/**
	 * These four names describe the single ERP library call made by getISOLocale: the names of its
	 * input and output arguments, the library, and the function within it.
	 */
	private static final String PARAM_ERP_LANGUAGE_CODE = "i.clan";
	private static final String PARAM_ISO_LANGUAGE_CODE = "o.ilan";
    private static final String RPT_DLL_NAME = "ottdllrpt.com";
    private static final String FUNCTION_ISO_LANGUAGE_CODE = "ttdllrpt.com.get.iso.language.code";
	private static Category LOG = Logger.getLogger(ReportViewerServlet.class);

	@Override
	public void init(ServletConfig config) throws ServletException 
	{
		super.init(config);

		ServerUtil.setServletConfig(config);
		// this call needed to initialize the logic to read in the properties
		ServerProperties.getInstance();
	}

	/** - Handles get requests. */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException 
	{
		handleRequest(request, response, true);
	}

	/** - Handles post requests. */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException 
	{
		handleRequest(request, response, false);
	}

	/**
	 * Walks every request parameter and decodes its first value a second time as UTF-8, so a
	 * literal "%41" becomes "A" and "+" becomes a space. Each value is then copied into the
	 * query-string buffer, the map, or both, whichever is non-null. Only the first value of a
	 * repeated parameter is kept.
	 */
	private void handleParameters(HttpServletRequest request, StringBuffer buffer, HashMap params, String ssoUser , String pgt ) 
	{
		Enumeration enu = request.getParameterNames();
		while (enu.hasMoreElements()) 
		{
			String key = (String) enu.nextElement();
			String values = request.getParameter(key);
			try 
			{
				// Decode the string again
				values = URLDecoder.decode(values, "UTF-8");
			} 
			catch (UnsupportedEncodingException e2) 
			{ // never get here
				// do nothing
			}
			// For SSO requests the first "PGT_TBD" in "__connParams" becomes "PGT:" followed by
			// the session's ticket, so "a=PGT_TBD" turns into "a=PGT:" plus that ticket.
			if (ssoUser != null && key.equals("__connParams")) { // replace PGT_TBD in __connParams
				values = values.replaceFirst("PGT_TBD", "PGT:" + pgt);
			}
			if (buffer != null) 
			{
				// Each pair is written with a leading "&", so the caller must already have put one
				// pair in the buffer. encode escapes only %, space, &, = and ?.
				buffer.append("&").append(this.encode(key)).append("=").append(this.encode(values));
			}
			if (params != null) 
			{
				// A later put overwrites an earlier entry of the same name, including the "DS"
				// entry that handleRequest stores before calling this.
				params.put(key, values);
			}
		}
	}

	/**
	 * Decides which design to render and then renders it. A request with "__report" goes straight
	 * to renderReport with its own "__locale". A request without it, or with the text "null",
	 * first has the design resolved through an ERP connection. The method returns early after an
	 * SSO error page, after a frameset reply, or after any failure during ERP resolution.
	 */
	private void handleRequest(HttpServletRequest request, HttpServletResponse response, boolean isGet ) throws IOException {

		String param = request.getParameter("__report");
		String localeName = request.getParameter("__locale");
		String ptParam = request.getParameter("pt");
		String ssoUser = request.getParameter("ssouser");
		String casParam = request.getParameter("cas");
		String pgt = null;
		String httpsPort = request.getParameter("https_port");

		// The session is created here because the SSO ticket is kept in it across requests.
		HttpSession session = request.getSession(true);

		if (ssoUser != null) { // it is a single sign on url
			// Only the first SSO request of a session does the validation round trip. On failure
			// sendPGTRequest has already written an error page, so nothing more may be written
			// here.
			if (session.getAttribute("sso.pgt") == null) { // the session has no pgt yet
				if (!SSOServlet.sendPGTRequest(request, response, ptParam, session, casParam, httpsPort)) {
					return;
				}
			}
			pgt = (String) session.getAttribute("sso.pgt");
		}
		HashMap params = new HashMap();
		if (param == null || "null".equalsIgnoreCase(param) ) 
		{
			String strFrame = request.getParameter("__frame");
			// new Boolean(String) is true only for "true" in any letter case, so a missing
			// "__frame" gives false.
			boolean isFrame = ( new Boolean(strFrame)).booleanValue();
			String reportURI = request.getParameter("__reportURI");
			String reportName = request.getParameter("__reportName");
			String dataFileName = request.getParameter("__dataFileName");
			String bse = request.getParameter("__bse");
			String packComb = request.getParameter("__packComb");
			// The literal text "null" counts as no data file, so getPathOfData skips the copy.
			if ("null".equalsIgnoreCase(dataFileName))
			{
				dataFileName = null;
			}

			int ix = reportURI.lastIndexOf(":");

			int erpPort = Integer.parseInt(reportURI.substring(ix + 1));

			String erpHost = reportURI.substring(6, ix);

			/* 
			 * Set active bse and packcombination
			 */
			ConnectionData connectionData = new ConnectionData(erpHost, bse, packComb);

			ConnectionImpl activeConn = null;

			try 
			{
				// For SSO, the activation type, user and password set here are overwritten below.
				ConnectionSpecImpl connSpec = new ConnectionSpecImpl( erpHost, "socket", erpPort, "", "", "", "", -1);

				if (ssoUser != null) { // only needed when SSO
					// The proxy ticket is requested for the target service of this host and bse.
					// It then serves as the password of the "socket_sso" connection.
					String pt = SSOServlet.sendPTRequest(session, TargetService.getTargetService(erpHost, bse), casParam);
					connSpec.setActivationType("socket_sso");
					connSpec.setUser(ssoUser);
					connSpec.setPassword(pt);
				}

				activeConn = (ConnectionImpl) new ConnectionFactoryImpl().getConnection(connSpec);

				JcaBdeManager jcaBdeManager = new JcaBdeManager();
				// getISOLocale makes its ERP function call through this manager, over activeConn.
				jcaBdeManager.attachConnection(activeConn);

				// Map Baan to Java Locale language
				localeName = getISOLocale(reportURI, jcaBdeManager);

				IReportDesign reportDesign = new ReportDesignWithLibraries(reportName, localeName, activeConn, connectionData);

				// getPathOfReport may switch to the older ReportDesign class internally. That
				// reassignment does not reach this variable, so getPathOfData below still uses the
				// ReportDesignWithLibraries instance.
				param = getPathOfReport(reportName, reportDesign, activeConn, connectionData);
				
			    String dataFilePath = getPathOfData(reportDesign, dataFileName);
		        // "DS" is stored even when it is null. The handleParameters call near the end can
		        // overwrite it with a request parameter of the same name.
		        params.put("DS", dataFilePath);


				if (isFrame) 
				{
					String url = request.getRequestURL().toString();

					if (url.indexOf("/") > -1) 
					{
						url = url.substring(0, url.lastIndexOf("/"));
					}

					url += "/frameset";

					// build string containing report parameters for the frameset page
					StringBuffer buf = new StringBuffer();
					// The query string starts with the "__report" pair so that every "&"-prefixed
					// pair appended after it is well formed. The locale is sent only when there is
					// no data file.
					buf.append("__report").append("=").append(this.encode(param));

					if (dataFilePath != null) 
					{
						buf.append("&").append("DS").append("=").append( this.encode(dataFilePath));
					} 
					else 
					{
						buf.append("&").append("__locale").append("=").append(localeName);
					}

					// unique id
					buf.append("&").append("__id").append("=").append("" + System.currentTimeMillis());

					this.handleParameters(request, buf, null, ssoUser, pgt);

					try 
					{
						// The frameset reply is streamed into this response. An IOException there
						// becomes an error page, and the connection is still closed below.
						this.doPostData(url, buf.toString(), response);
						response.getOutputStream().flush();
					} 
					catch (IOException ioex) 
					{
						LOG.fatal("Something went wrong " + ioex.getMessage());
						logError(response, ioex);
					}
				}
				// The ERP connection is closed in both modes once the paths are known; only direct
				// rendering continues past this block.
				activeConn.close();
				if (isFrame) 
				{
					return;
				}
			} 
			catch (Throwable e) 
			{
				// Any failure, including a ReportStatusException from the path lookups, ends the
				// request with an error page. The connection is then closed quietly if it was
				// opened.
				logError(response, e);
				if (activeConn != null) 
				{
					try 
					{
						activeConn.close();
					} 
					catch (Exception e1) 
					{
						// ignore
					}
				}
				return;
			}
		}
		// This is reached both by requests that named "__report" directly and by resolved
		// non-frame requests. At this point params holds "DS" plus every request parameter.
		this.handleParameters(request, null, params, ssoUser, pgt);
		this.renderReport(param, localeName, request, response, params);
	}

	/**
	 *  cache the report engine
	 * */
	private synchronized void initialize(final HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
	{
		// The wrapper gives BIRT a stream whose write ignores every byte and a writer built on it.
		// flushBuffer closes and drops both, after which getOutputStream and getWriter return
		// null.
		HttpServletResponseWrapper responseWrapper = new HttpServletResponseWrapper(response) 
		{
			ServletOutputStream devNullStream = new ServletOutputStream() 
			{
				public void write(int b) throws IOException 
				{
				}
			};
			PrintWriter devNullWriter = new PrintWriter(devNullStream);

			public ServletOutputStream getOutputStream() throws IOException {
				return devNullStream;
			}

			public PrintWriter getWriter() throws IOException 
			{
				return devNullWriter;
			}

			public void flushBuffer() throws IOException 
			{
				devNullWriter.close();
				devNullWriter = null;
				devNullStream = null;
			}
		};

		// forward once to BIRT's "/run" servlet with the output discarded, so the engine gets set up
		getServletContext().getRequestDispatcher("/run").forward(request,responseWrapper);
		// The field is read only after the forward, by which time BIRT has created the engine
		// service. renderReport checks this static field before every render.
		s_engineService = ReportEngineService.getInstance();
	}

	/**
	 * Collects written bytes into a StringBuffer, one char per byte. Only the low 8 bits of each
	 * byte are kept, so a UTF-8 sequence for one non-ASCII character ends up as several chars.
	 * renderReport uses it to edit chart HTML before sending it.
	 */
	public static class StringOutputStream extends OutputStream
	{
		StringBuffer buff;

		public StringOutputStream()
		{
			this.buff = new StringBuffer(2048);
		}

		/**
		 * Constructor
		 * 
		 * @param size
		 *            initial buffer size of StringBuffer.
		 */
		public StringOutputStream(int size)
		{
			this.buff = new StringBuffer(size);
		}

		/**
		 * Constructor
		 * 
		 * @param buff
		 *            StringBuffer to fill (allows to append to an existing
		 *            StringBuffer)
		 */
		public StringOutputStream(StringBuffer buff)
		{
			// A null buffer falls back to a new 2048-char buffer, the same as the no-argument
			// constructor.
			if (buff != null)
			{
				this.buff = buff;
			}
			else
			{
				this.buff = new StringBuffer(2048);
			}
		}

		@Override
		public void write(int b)
		{
			// For example, byte 0xC3 becomes the char U+00C3.
			buff.append((char) (b & 0xFF));
		}

		@Override
		public String toString()
		{
			return buff.toString();
		}

		public int length()
		{
			return buff.length();
		}

		public void setLength(int len)
		{
			buff.setLength(len);
		}
	}

	/**
	 * Opens the design at the checked path, then prepares it and runs BIRT's run-and-render.
	 * Before the run it adapts a leading chart, converts date/time parameters and picks the
	 * locale. The output goes either straight into the response or, for charts, into a buffer that
	 * is edited first. Any Throwable becomes an error page.
	 */
	private void renderReport(final String reportName, String localeName, final HttpServletRequest request,
			final HttpServletResponse response, final Map params)
	{

		String reportPath = reportName;

		String reportFormat = request.getParameter("__format");

		OutputStream ostream = null;
		try 
		{

			if (s_engineService == null) 
			{
				initialize(request, response);
			}

			// Open the report design
			IReportRunnable design = s_engineService.openReportDesign(ServerUtil.checkReportPath(reportPath), null);

			ReportDesignHandle reportDesign = (ReportDesignHandle) design.getDesignHandle();
			boolean isChart = false;

			// Only the first body item is examined. If it is an extended item, the "width" and
			// "height" request parameters are required, and a missing or non-numeric one ends in
			// the error page.
			if (reportDesign.getBody().getContents().get(0) instanceof ExtendedItemHandle) 
			{
				ExtendedItemHandle item = (ExtendedItemHandle) reportDesign.getBody().getContents().get(0);

				int width = Integer.parseInt(request.getParameter("width"));
				int height = Integer.parseInt(request.getParameter("height"));

				// The chart bounds use the pixel size divided by about 4/3. For width=400, the
				// item is set to "400px" while width2 is about 300.0.
				double width2 = width / 1.33333;
				double height2 = height / 1.33333;

				
				item.setWidth(width + "px");
				item.setHeight(height + "px");

				Chart chart = (Chart) item.getReportItem().getProperty("chart.instance");

				// Only a non-null chart instance routes the output through the buffer and the body
				// edit below.
				if (chart != null) 
				{
					isChart = true;
					chart.getBlock().setBounds(
							BoundsImpl.create(0, 0, width2, height2));
				}
			}
			// convert the strings of date/time parameters into Date values
			List ll = reportDesign.getParameters().getContents();
			for (int i = 0; i < ll.size(); i++) 
			{
				if (ll.get(i) instanceof ScalarParameterHandle) 
				{
					ScalarParameterHandle param = (ScalarParameterHandle) ll.get(i);

					if ("dateTime".equals(param.getDataType())) 
					{
						try 
						{
							String value = (String) params.get(param.getName());
							if (value != null) 
							{
								Date date;
								// Fewer than 12 chars means date only, because "M/d/yyyy" yields
								// at most 10 chars while a value with " HH:mm:ss" has at least 16.
								// A value that fails to parse stays a String in params.
								if (value.length() < 12)
								{
									date = new SimpleDateFormat(DATE_FORMAT).parse(value);
								}
								else
								{
									date = new SimpleDateFormat(DATE_TIME_FORMAT).parse(value);
								}
								// From here on the map holds a Date instead of the String for this
								// parameter name.
								params.put(param.getName(), date);
							}
						} 
						catch (ParseException e) 
						{
							// ignore
						}
					}
				}
			}
			

			// Set the desired output format, default is HTML

			if (reportFormat == null) 
			{
				reportFormat = "HTML";
			}

			Locale locale = Locale.ENGLISH;

			if (localeName != null && !localeName.equals("")) 
			{
				// Only parts of exactly two letters are used: "de-DE" gives Locale("de","DE") and
				// "nl" gives Locale("nl"). Values such as "deu" or "en-USA" keep the English
				// default.
				String locales[] = localeName.split("-");

				switch (locales.length) 
				{
				case 3:
					if (locales[0].length() == 2 && locales[1].length() == 2 && locales[2].length() == 2)
						locale = new Locale(locales[0], locales[1], locales[2]);
					break;
				case 2:
					if (locales[0].length() == 2 && locales[1].length() == 2)
						locale = new Locale(locales[0], locales[1]);
					break;
				case 1:
					if (locales[0].length() == 2)
						locale = new Locale(locales[0]);
					break;
				}
			}

			ostream = null;

			if (isChart) 
			{
				// Charts are rendered into memory so that the body tag can be changed before
				// anything is sent.
				ostream = new StringOutputStream();
			} 
			else 
			{
				ostream = response.getOutputStream();
			}

			s_engineService.runAndRenderReport(request, design, ostream, reportFormat, locale, false, params, false, false);

			if (isChart) 
			{
				String resultString = ostream.toString();
				// Only the first "<body class=" gets scroll="auto" added; HTML without that text
				// is sent unchanged.
				resultString = resultString.replaceFirst("<body class=","<body scroll=\"auto\" class=");
				response.getOutputStream().print(resultString);
				response.getOutputStream().flush();
			}
			
		} 
		catch (Throwable e) 
		{
			logError(response, e);
		}
	}
	

	/**
	 * Logs the failure and writes a fixed HTML page with the escaped exception text to the
	 * response body. If the output stream cannot be obtained, nothing is written to the client.
	 */
	private void logError(HttpServletResponse response, Throwable e) {
		PrintStream err = null;
		LOG.error("Can not generate the requested chart/report", e);
		try {
			err = new PrintStream(response.getOutputStream());
			err.println("<html><body><pre>");
			err.println("Can not generate the requested chart/report");
			err.println("");
			err.println("reason:");
			err.println(StringUtil.normalize(e.toString()));
			err.println("</pre></body></html>");
		} catch (IOException e1) {
			// do nothing
		}
	}

	/**
	 * Pumps 4096-byte chunks until read returns 0 or -1, and closes neither stream. An IOException
	 * is rethrown as a RuntimeException that carries only its message.
	 */
	private void copy(InputStream in, OutputStream out) 
	{
		try {
			synchronized (in) 
			{
				synchronized (out) 
				{
					byte[] buffer = new byte[4096];
					int len = in.read(buffer);
					while (len > 0) {
						out.write(buffer, 0, len);
						len = in.read(buffer);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Calls the ERP function with an empty input argument and a string output of up to 10 chars.
	 * It returns that output when the function reports true. It returns null when the function
	 * reports false or the call throws BaanDLLCallException.
	 */
	private String getISOLocale(String reportUri, JcaBdeManager jcaBdeManager) throws ReportStatusException 
	{
		final Parameter inputParameter = new Parameter(PARAM_ERP_LANGUAGE_CODE, "in");
		inputParameter.setType("string");
		inputParameter.setValue("");
		final Parameter outputParameter = new Parameter(PARAM_ISO_LANGUAGE_CODE, "out");
		outputParameter.setType("string");
		outputParameter.setStringLength(10);

		BaanDLLCall baanDLLCall = jcaBdeManager.createDLLCall(RPT_DLL_NAME, FUNCTION_ISO_LANGUAGE_CODE,
				"boolean", new Parameter[] { inputParameter, outputParameter });

		try 
		{
			baanDLLCall.execute();

			if (baanDLLCall.getReturnBooleanValue())
			{
				return outputParameter.getStringValue();
			}
			else
			{
				return null;
			}		

		}
		catch (BaanDLLCallException ex) 
		{
			LOG.error("ISOLANGUAGE - BaanDLLCallException " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
		
	}

	
	
	/**
	 * If the report is not in the classpath of the web application, it is copied from the ERP server. We use an
	 * intermediate class for that, which handles most of the work.<br>
	 * If that intermediate server class is not deployed because we have the old datadictionary, we switch envolved
	 * classes to a version that minimizes new features.
	 */
	private String getPathOfReport( String reportName,  IReportDesign reportDesign,   ConnectionImpl connection, ConnectionData connectionData ) throws ReportStatusException
	{
		// A NOT_SUPPORTED status from a ReportDesignWithLibraries replaces it with a plain
		// ReportDesign and the lookup runs again. Any other status is logged and rethrown to
		// handleRequest.
		String reportDesignPath = null;
		boolean switchToOldStyle = false;
		do 
		{
			switchToOldStyle = false;
			try 
			{
				reportDesignPath = reportDesign.getReportDesignPath();
				LOG.info("Report design \""	+ reportName + "\" successfully found - path = " + reportDesignPath);
			} 
			catch (ReportStatusException e) 
			{
				if (e.getStatus() == ReportStatusException.STATUS_NOT_SUPPORTED	&& reportDesign instanceof ReportDesignWithLibraries) 
				{
					// check if we have reached this point because the intermediate server class is not yet installed
					// (old-style data dictionary) and switch to an old-style version if appropriate
					LOG.info("Switched to old-style ReportDesign class");
					switchToOldStyle = true;
					reportDesign = new ReportDesign(reportName, connection, connectionData);
				} 
				else 
				{
					LOG.error("Report design \"" + reportName + "\" not found - status = " + e.getStatus());
					throw e;
				}
			}
		} 
		while (switchToOldStyle);

		return reportDesignPath;
	}

	/**
	 * If there is a data file in the ERP environment, we have to copy it to the location where BIRT can reach it and
	 * possibly find out where that location is.
	 */
	private String getPathOfData(IReportDesign reportDesign, String dataFileName) throws ReportStatusException
	{
		// With no data file name no ERP call is made and null is returned; handleRequest stores
		// that null as "DS".
		String dataFilePath = null;
		if (dataFileName != null) 
		{
			LOG.info("Getting datafile \"" + dataFileName + "\"");
			dataFilePath = reportDesign.getDataFile(dataFileName);
			LOG.info("Datafile\"" + dataFileName + "\" copied");
			LOG.info("Datapath - " + dataFilePath);
		}

		return dataFilePath;
	}

	/**
	 * Encodes some often occurring special characters in an ASCII string as hex values.
	 * 
	 * @param text
	 *            the text to encode
	 * @return the encoded text
	 */
	private String encode(String text) 
	{
		// A null text gives null. All other characters pass through unchanged, so "a b&c=d"
		// becomes "a%20b%26c%3Dd".
		if (text == null)
			return null;

		StringBuffer encoded = new StringBuffer();
		char[] chars = text.toCharArray();
		for (int idx = 0; idx < chars.length; idx++) 
		{
			char ch = chars[idx];
			switch (ch) 
			{
			case '%':
				encoded.append("%25");
				break;
			case ' ':
				encoded.append("%20");
				break;
			case '&':
				encoded.append("%26");
				break;
			case '=':
				encoded.append("%3D");
				break;
			case '?':
				encoded.append("%3F");
				break;
			default:
				encoded.append(ch);
				break;
			}
		}

		return encoded.toString();
	}

	private static final String DATE_TIME_FORMAT = "M/d/yyyy HH:mm:ss";
	private static final String DATE_FORMAT = "M/d/yyyy";
	/**
	 * This field is shared by every servlet instance and set by initialize; renderReport reads it
	 * on every request.
	 */
	private static ReportEngineService s_engineService;

	/**
	 * Posts the parameters to the given URL and copies the reply of the server into the response.
	 */
	public void doPostData(String serverURL, String parameters, HttpServletResponse response) throws MalformedURLException, IOException {
		URL url = null;
		try {
			url = new URL(serverURL);

		} catch (MalformedURLException e) {
			LOG.fatal("ERROR: invalid URL " + serverURL);
			throw e;
		}

		try {
			URLConnection urlConn = url.openConnection();
			// Server sends the reply into HTTPURLConnection
			HttpURLConnection httpUrlConn = (HttpURLConnection) urlConn; // redirection to URL
			// setFollowRedirects is static in HttpURLConnection, so this changes the default for
			// every later HTTP connection in the JVM.
			HttpURLConnection.setFollowRedirects(true);

			// The body is the already-encoded query string from handleRequest and is sent as form
			// data. Closing the writer completes the request before the reply is read.
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConn.setRequestProperty("Accept-Language", "en-us");
			urlConn.setDoOutput(true);

			PrintWriter out = new PrintWriter(urlConn.getOutputStream());
			out.print(parameters);
			out.close();
			// Each "PGT:" value up to the next "&" is masked in the log, so "x=PGT:abc&y=1" is
			// logged as "x=PGT:...&y=1".
			LOG.info("Data Posted: " + parameters.replaceAll("PGT:[^&]*", "PGT:..."));

			// Now read the response back from the server
			// and copy the input stream to the output stream

			copy(urlConn.getInputStream(), response.getOutputStream());

			LOG.info("URL:-" + urlConn.getURL());

		} catch (IOException e) {
			LOG.fatal(e.toString());
			throw e;
		}
	}
}// end of ReportViewerServlet
