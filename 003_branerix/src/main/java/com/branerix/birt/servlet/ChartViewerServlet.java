/*
 * Serves BIRT reports and single-chart reports over HTTP and offers a two-step Excel download. GET
 * and POST both go through handleRequest, which decodes every parameter into a map and picks one
 * of three paths: with __format=xls the request is re-sent to the sibling run URL and its output
 * saved to a temp file whose path is returned; a later request carrying __xlsfile streams that
 * file back and deletes it; otherwise renderReport runs the design through the report engine. The
 * engine reference is a static field filled on the first render and then shared by all requests.
 */
package com.branerix.birt.servlet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ScalarParameterHandle;
import org.eclipse.birt.report.service.ReportEngineService;

import com.branerix.birt.server.qbr.ServerUtil;
import com.branerix.birt.server.qbr.StringUtil;

public class ChartViewerServlet extends HttpServlet {

	/**
	 * Null until the first render calls initialize.
	 */
	private static ReportEngineService s_engineService = null;
	/**
	 * renderReport uses the first pattern for dateTime values shorter than 12 characters and the
	 * second otherwise.
	 */
	private static final String DATE_FORMAT = "M/d/yyyy", DATE_TIME_FORMAT = "M/d/yyyy HH:mm:ss";

	@Override
	public void doGet(HttpServletRequest request,
	                  HttpServletResponse response)
			throws IOException {
		// fromGet only changes how the XLS path rebuilds the request body.
		handleRequest(request, response, true);
	}

	@Override
	public void doPost(HttpServletRequest request,
	                   HttpServletResponse response)
			throws IOException {
		handleRequest(request, response, false);
	}

	// decodes the request parameters and dispatches to the XLS or render handlers
	private void handleRequest(HttpServletRequest request,
	                           HttpServletResponse response,
	                           boolean fromGet)
			throws IOException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		Enumeration<?> parametersEnum = request.getParameterNames();
		while (parametersEnum.hasMoreElements()) {
			String name = (String) parametersEnum.nextElement();
			String value = request.getParameter(name);
			try {
				// Values are URL-decoded with UTF-8 after the container has parsed them; only the
				// first value of a repeated parameter is kept, since getParameter returns just
				// one.
				value = URLDecoder.decode(value, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
			}
			parameters.put(name, value);
		}
		// An xls format request takes precedence even when __xlsfile is also present.
		if (("xls").equalsIgnoreCase(request.getParameter("__format"))) {
			xlsGetReport(request, response, fromGet, parameters);
		}
		else if (request.getParameter("__xlsfile") != null) {
			xlsSendReport(request, response, parameters);
		}
		else {
			renderReport(request, response, parameters);
		}
	}

	/**
	 * Synchronized so concurrent calls run one at a time. The current request is forwarded to the
	 * /run mapping before the engine instance is read.
	 */
	private synchronized void initialize(HttpServletRequest request,
	                                     HttpServletResponse response)
			throws IOException, ServletException {
		getServletContext().getRequestDispatcher("/run").forward(request,
		                                                         response);
		s_engineService = ReportEngineService.getInstance();
	}

	private void renderReport(HttpServletRequest request,
	                          HttpServletResponse response,
	                          Map<String, Object> parameters) {
		String name = request.getParameter("__report");
		String format = request.getParameter("__format");
		StringOutputStream soutput = null;
		try {
			// Only while the shared field is still null does a render go through initialize.
			if (s_engineService == null)
				initialize(request, response);

			IReportRunnable report = s_engineService.openReportDesign(ServerUtil.checkReportPath(name),
			                                                          null);
			ReportDesignHandle reportDesign = (ReportDesignHandle) report
					.getDesignHandle();
			boolean isChart = false;
			// A design whose first body item is an extended item is treated as a chart; width and
			// height request parameters are then required integers, and a missing or non-numeric
			// one throws into the error page below.
			if (reportDesign.getBody().getContents().get(0) instanceof ExtendedItemHandle) {
				int width = Integer.parseInt(request.getParameter("width"));
				int height = Integer.parseInt(request.getParameter("height"));
				// Block bounds use the size divided by 1.33333, so width 400 becomes about 300.0.
				double width2 = width / 1.33333d, height2 = height / 1.33333d;
				ExtendedItemHandle chartItem = (ExtendedItemHandle) reportDesign
						.getBody().getContents().get(0);
				chartItem.setWidth(width + "px");
				chartItem.setHeight(height + "px");
				Chart chart = (Chart) chartItem.getReportItem().getProperty(
				    "chart.instance");
				// Only when chart.instance yields a Chart is output switched to the in-memory
				// buffer; other extended items are resized but rendered straight to the response.
				if (chart != null) {
					isChart = true;
					chart.getBlock().setBounds(
							BoundsImpl.create(0, 0, width2, height2));
				}
			}
			// Converts dateTime scalar parameters from strings to Date; a value that fails to
			// parse stays as the original string, and parameters of other types pass through
			// untouched.
			List<?> parameterHandles = reportDesign.getParameters().getContents();
			for (int i = 0; i < parameterHandles.size(); i++) {
				if (!(parameterHandles.get(i) instanceof ScalarParameterHandle))
					continue;

				ScalarParameterHandle parameterHandle = (ScalarParameterHandle) parameterHandles
						.get(i);
				if (!("dateTime").equals(parameterHandle.getDataType())) 
					continue;
				try {
					String paramValue = (String) parameters.get(parameterHandle.getName());
					if (paramValue != null) {
						Date dateSpecified;
						// Length picks the pattern: a ten-character value uses the date-only form,
						// while anything 12 characters or longer uses the form with time.
						if (paramValue.length() < 12)
							dateSpecified = new SimpleDateFormat(DATE_FORMAT).parse(paramValue);
						else
							dateSpecified = new SimpleDateFormat(DATE_TIME_FORMAT).parse(paramValue);

						parameters.put(parameterHandle.getName(), dateSpecified);
					}
				}
				catch (ParseException e) {
				}
			}

			String fmt = format;
			// HTML is the default when __format is absent.
			if (fmt == null) {
				fmt = "HTML";
			}

			// English stays in effect unless __locale has one to three underscore-separated parts
			// of exactly two characters each: fr_CA gives French Canada, while en_US_POSIX or a
			// three-letter language keeps English.
			Locale locale = Locale.ENGLISH;
            String localeStr = request.getParameter("__locale");
            
            if ( localeStr != null && !localeStr.equals( "" ) )
            {
            	String[] localeParts = localeStr.split("_");
            	switch (localeParts.length) {
            	
            	case 1:
            		if(localeParts[0].length() == 2) {
                		locale = new Locale(localeParts[0]);
                	}
            		break;
            	case 2:
            		if(localeParts[0].length() == 2 && localeParts[1].length() == 2) {
                		locale = new Locale(localeParts[0], localeParts[1]);
                	}
            		break;
            	case 3:
            		if(localeParts[0].length() == 2 && localeParts[1].length() == 2 && localeParts[2].length() == 2) {
                		locale = new Locale(localeParts[0], localeParts[1], localeParts[2]);
                	}
            		break;	
            	default:
            		break;
            	}

            }
			OutputStream output = null;
			// Chart output is buffered so its HTML can be patched before sending; reports stream
			// straight to the response.
			if (isChart) {
				soutput = new StringOutputStream();
				output = soutput;
			}
			else
				output = response.getOutputStream();
			s_engineService.runAndRenderReport(request, report, output, fmt,
			                                   locale, false, parameters,
			                                   false, false);
			if (isChart) {
				String html = soutput.toString();
				// Adds scroll=auto to the first body tag that begins with a class attribute; if
				// none matches, the HTML is sent unchanged.
				html = html.replaceFirst("<body class=",
				                         "<body scroll=\"auto\" class=");
				// StringOutputStream holds one char per byte, and ServletOutputStream.print writes
				// each such char back out as one byte.
				response.getOutputStream().print(html);
			}
		}
		catch (Exception e) {
			// Any failure, including bad width or height, ends in a plain HTML page; the exception
			// text passes through StringUtil.normalize so markup characters in it display as text.
			// If the response stream cannot be opened, the error is only printed.
			PrintStream out = null;
			e.printStackTrace();
			try {
				out = new PrintStream(response.getOutputStream());
				out.println("<html><body><pre>");
				out
						.println("Can not generate the requested chart/report");
				out.println("");
				out.println("reason:");
				out.println(StringUtil.normalize(e.toString()));
				out.println("</pre></body></html>");
			}
			catch (IOException ioe) {
			}
		}
	}

	/**
	 * First XLS step. The last chart in the request URL is replaced with run, so a path ending in
	 * /chart is re-requested as /run, and the reply is saved to a temp file whose absolute path
	 * becomes the response body. A URL without chart makes the replace throw, which surfaces as
	 * RuntimeException.
	 */
	private void xlsGetReport(HttpServletRequest request,
	                          HttpServletResponse response,
	                          boolean fromGet,
	                          Map<String, Object> parameters) {
		try {
			StringBuffer sbReq = request.getRequestURL();
			sbReq.replace(sbReq.lastIndexOf("chart"),
			              sbReq.lastIndexOf("chart") + 5, "run");
			URLConnection conn = new URL(sbReq.toString()).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			Enumeration<?> headerEnum = request.getHeaderNames();
			while (headerEnum.hasMoreElements()) {
				String header = (String) headerEnum.nextElement();
				// Every incoming header except host is copied, so the inner request carries the
				// same cookie and other headers as the original.
				if (!("host").equals(header))
					conn.setRequestProperty(header, request.getHeader(header));
			}

			InputStream reqdata = null;
			// GET forwards the raw query string as the POST body. POST rebuilds the body from the
			// decoded map, re-encoding each name and value; deleteCharAt(0) drops the leading
			// ampersand and never meets an empty buffer, because this path only runs when __format
			// is present.
			if (fromGet) {
				String reqString = request.getQueryString();
				reqdata = new ByteArrayInputStream(reqString.getBytes("UTF8"));
			}
			else {
				StringBuffer sbBody = new StringBuffer();
				Set<String> names = parameters.keySet();
				Iterator<String> it = names.iterator();
				while (it.hasNext()) {
					String name = it.next();
					String value = (String) parameters.get(name);
					sbBody.append("&" + URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
				}

				sbBody.deleteCharAt(0);
				String reqString = sbBody.toString();
				reqdata = new ByteArrayInputStream(reqString.getBytes("UTF8"));
			}

			// The request body is fully written and closed before getInputStream sends the request
			// and reads the reply.
			OutputStream reqoutput = conn.getOutputStream();
			copy(reqdata, reqoutput);
			reqdata.close();
			reqoutput.close();
			InputStream input = conn.getInputStream();
			// With no directory given, createTempFile uses java.io.tmpdir with the xls prefix and
			// rpt suffix, which is exactly what xlsSendReport checks later.
			File tempFile = File.createTempFile("xls", "rpt");
			FileOutputStream output = new FileOutputStream(tempFile);
			try {
				copy(input, output);
			}
			catch (RuntimeException e) {
				output.close();
				tempFile.delete();
				throw e;
			}
			finally {
				input.close();
				output.close();
			}
			response.setContentType("text/plain; charset=UTF-8");
			PrintWriter out = new PrintWriter(new OutputStreamWriter(
					response.getOutputStream(), "UTF8"));
			out.print(tempFile.getAbsolutePath());
			out.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Second XLS step: streams the temp file named by __xlsfile back as Excel and deletes it, so
	 * each path can be downloaded once.
	 */
	private void xlsSendReport(HttpServletRequest request,
	                           HttpServletResponse response,
	                           Map<String, Object> parameters) {
		try {
			String filePath = request.getParameter("__xlsfile");
			response.setContentType("application/vnd.ms-excel");
			File tempFile = new File(filePath);
			// only serve report files created by xlsGetReport in the temp directory
			File tempDir = new File(System.getProperty("java.io.tmpdir"));
			// Canonical paths resolve .. segments and links before comparing, so the file must sit
			// directly in the temp directory and carry the createTempFile prefix and suffix;
			// anything else raises IOException, rethrown as RuntimeException.
			if (!tempDir.getCanonicalFile().equals(tempFile.getCanonicalFile().getParentFile())
					|| !tempFile.getName().startsWith("xls") || !tempFile.getName().endsWith("rpt"))
				throw new IOException("Invalid report file: " + filePath);
			FileInputStream input = new FileInputStream(tempFile);
			OutputStream output = response.getOutputStream();
			try {
				copy(input, output);
			}
			finally {
				input.close();
				// Deletion sits in finally, so the file is removed even when sending fails.
				tempFile.delete();
			}
			output.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Copies in 4096-byte chunks until read returns 0 or -1, holding both stream monitors; an
	 * IOException is printed and rethrown unchecked, so the callers' RuntimeException handlers run
	 * their cleanup.
	 */
	private void copy(InputStream input, OutputStream output) {
		try {
			synchronized (input) {
				synchronized (output) {
					byte buffer[] = new byte[4096];
					for (int size = input.read(buffer); size > 0; size = input
							.read(buffer))
						output.write(buffer, 0, size);

				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * OutputStream that collects written bytes in a StringBuffer, one char per byte.
	 */
	public static class StringOutputStream extends OutputStream {

		public StringOutputStream() {
			buffer = new StringBuffer(2048);
		}

		public StringOutputStream(int capacity) {
			buffer = new StringBuffer(capacity);
		}

		/**
		 * A non-null buffer is used directly, so the caller sees every write in its own
		 * StringBuffer.
		 */
		public StringOutputStream(StringBuffer stringbuffer) {
			if (stringbuffer != null)
				buffer = stringbuffer;
			else
				buffer = new StringBuffer(2048);
		}

		@Override
		public void write(int i) {
			// Masks to the low 8 bits, so each byte becomes a char from 0 to 255; multi-byte text
			// is not decoded, and each byte stays a separate char.
			buffer.append((char) (i & 0xFF));
		}

		@Override
		public String toString() {
			return buffer.toString();
		}

		public int length() {
			return buffer.length();
		}

		public void setLength(int i) {
			buffer.setLength(i);
		}

		StringBuffer buffer;
	}

}
