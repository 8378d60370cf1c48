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
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.exception.ViewerException;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ScalarParameterHandle;
import org.eclipse.birt.report.service.ReportEngineService;
import org.eclipse.birt.report.service.api.InputOptions;
import org.eclipse.birt.report.session.ViewingSessionUtil;

/**
 * ReportViewerServlet provides the implementation of a Java servlet
 * that implements an end-user interactive report running solution.
 */
public class ReportViewerServlet extends HttpServlet {
	
	/**
	 * ID used by identifying the version of version of serialized class
	 */
	private static final long serialVersionUID = -2297511110922622554L;
	
	// ERP language code input parameter
	private static final String PARAM_ERP_LANGUAGE_CODE = "i.clan";
	
	// ISO language code return parameter
	private static final String PARAM_ISO_LANGUAGE_CODE = "o.ilan"; 

	// ISO language code DLL
	private static final String RPT_DLL_NAME = "ottdllrpt.com";
	
	// ISO language code DLL function	 		
	private static final String FUNCTION_ISO_LANGUAGE_CODE = "ttdllrpt.com.get.iso.language.code";
	
	// static log4j Category
	private static Category LOG = Logger.getLogger(ReportViewerServlet.class);
	
	// static reference to report engine
	private static ReportEngineService s_engineService;
		
    // pattern of datetime parameters
    private static final String DATE_TIME_FORMAT = "M/d/yyyy HH:mm:ss";
    
    // pattern of date parameters
    private static final String DATE_FORMAT = "M/d/yyyy";
    
	public ReportViewerServlet() {
		super();
    }

    /**
	 * This method is called once when the servlet goes into service. It stores
	 * the servlet config and loads the server properties.
	 *
	 * @see javax.servlet.GenericServlet#init()
	 *
	 * @throws ServletException	re-thrown ServletExceptions
	 */
    @Override
    public void init( ServletConfig config ) throws ServletException
	{
		super.init( config );
		ServerUtil.setServletConfig( config );
		// Load the server properties
		ServerProperties.getInstance( );
	}

    /**
     * This method handles GET requests to the servlet. It runs the requested
     * report in the BIRT report engine, and streams the output to the browser.
     * The location of the report to run is a URL parameter.
     *
     * @param request		the inbound HttpServletRequest
     * @param response		the outbound HttpServletResponse
     * @throws IOException 
     */
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException
	{
		handleRequest( request, response, true );
	}

    /**
     * This method handles POST requests to the servlet. It runs the requested
     * report in the BIRT report engine, and streams the output to the browser.
     * The location of the report to run is a URL parameter.
     *
     * @param request		the inbound HttpServletRequest
     * @param response		the outbound HttpServletResponse
     * @throws IOException 
     */
	public void doPost( HttpServletRequest request, HttpServletResponse response ) throws IOException
	{
		handleRequest( request, response, false );
	}
	
    private void handleParameters(HttpServletRequest request, StringBuffer sb, HashMap<String,Object> reportArgs, String ssoUser, String pgt){
    	
    	Enumeration<?> params = request.getParameterNames();
    	
    	while( params.hasMoreElements() ) {
    		String name = (String) params.nextElement( );
    		String value = request.getParameter(name );

			try {
				value = URLDecoder.decode( value, "UTF-8" );
			} catch (UnsupportedEncodingException e) {
				// do nothing
			}
			
    		if(ssoUser!=null && name.equals("__connParams")){
    			value=value.replaceFirst("PGT_TBD", "PGT:"+pgt);
    		}

			if(sb!=null)
    			sb.append( "&" ).append( encode(name)).append( "=" ).append( encode(value));

    		if(reportArgs!=null)
    			reportArgs.put( name, value );	
    	}
    }
   
	/**
	 * This is the main method. It either forwards to the frameset viewer
	 * or renders the report.
	 * 
	 */
	private void handleRequest(HttpServletRequest request, HttpServletResponse response, boolean isFromGet) throws IOException {
		if (ViewingSessionUtil.getSession( request ) == null)
		{
			// Create a new viewing session
			try
			{
				ViewingSessionUtil.createSession( request );
			}
			catch( ViewerException e )
			{
				LOG.error( "Error creating viewing session", e);
			}
			catch (IllegalStateException e)
			{
				LOG.error( "Error creating viewing session", e);
			}

		}
		String reportName = request.getParameter( "__report" );
		String user_locale = request.getParameter( "__locale" );
		String pt = request.getParameter("pt");
		String ssoUser = request.getParameter( "ssouser" );
		String cas = request.getParameter( "cas" );
    	String pgt = null;
		String httpsPort = request.getParameter( "https_port" );
		
		
		HttpSession session = request.getSession(true);
        if(ssoUser!=null){
    		if(session.getAttribute("sso.pgt")==null){
    			if(!SSOServlet.sendPGTRequest(request, response, pt, session, cas, httpsPort))
    				return;
    		}
    		
    		pgt = (String)session.getAttribute("sso.pgt");

        }
		
    	HashMap<String,Object> reportArgs = new HashMap<String, Object>();

    	boolean __frame;
    	ConnectionImpl connection = null;

		if ( reportName == null || "null".equalsIgnoreCase(reportName)) 
		{
			String __reportURI = request.getParameter( "__reportURI" );
			String __reportName = request.getParameter( "__reportName" );
			String __dataFileName = request.getParameter( "__dataFileName" );
			String __bse = request.getParameter( "__bse" );
			String __packComb = request.getParameter( "__packComb" );
			__frame = Boolean.valueOf( request.getParameter( "__frame" ) ).booleanValue( );
			
			if ("null".equalsIgnoreCase(__dataFileName)) {
				__dataFileName = null;
			}
			if (__reportURI == null) {
				logError(response, new Exception("Report parameters not on url.\nIf you used \"Right mouse click->Export to excel\" please use toolbar buttons at top of page." ));
				return; 
			}
			
			int idPos = __reportURI.lastIndexOf(":");
			int erpPort = Integer.parseInt(__reportURI.substring(idPos+1));
			String server = __reportURI.substring("btwebs".length(), idPos);	
			ConnectionData connData = new ConnectionData( server, __bse, __packComb );
	
			
			try {
				ConnectionSpecImpl connectionSpec = new ConnectionSpecImpl(server, "socket", erpPort, "", "", "", "", -1);
	
				if(ssoUser!=null){
					String ticket = SSOServlet.sendPTRequest(session, TargetService.getTargetService(server, __bse), cas);
					connectionSpec.setActivationType("socket_sso");
					connectionSpec.setUser(ssoUser);
					connectionSpec.setPassword(ticket);
				}
				// Create a connection based on connection spec
				ConnectionFactoryImpl cf = new ConnectionFactoryImpl();
				connection = (ConnectionImpl)cf.getConnection( connectionSpec );
				
				// Get language
				JcaBdeManager manager = new JcaBdeManager();
				manager.attachConnection(connection);

				user_locale = getISOLocale(__reportURI, manager);
				
				ReportDesignWithLibraries rdl = new ReportDesignWithLibraries(__reportName, user_locale, connection, connData);
				reportName = getPathOfReport(__reportName, rdl, connection, connData);
				String ds = getPathOfData(rdl, __dataFileName);
				reportArgs.put("DS", ds);

				connection.close( );
				
				if ( __frame ) {
					//Build the url to forward to
					HttpRequestWithModifiableParameters extRequest = new HttpRequestWithModifiableParameters( request );
					extRequest.setParameter( "__report", reportName );
					if (ds != null)
						extRequest.setParameter( "DS", ds );
					else 
						extRequest.setParameter( "__locale", user_locale );
					extRequest.setParameter( "__id", "" + System.currentTimeMillis( ) );
					
					//Forward to /frameset
					try {
						this.getServletContext().getRequestDispatcher( "/frameset" ).forward( extRequest, response );
					} catch( IOException e ) {
						LOG.fatal( "Forward to ViewerServlet failed " + e.getMessage( ) );
					}

					return;
				}	
			}
			catch ( Throwable t ) 
			{
				logError(response,t);
				if (connection != null)
					try {connection.close();} catch (Exception ee) {}
				return;
			}
		} 
		
		handleParameters(request, null, reportArgs, ssoUser, pgt);
		renderReport( reportName, user_locale, request, response, reportArgs );
	}
	
	/**
	 * This method renders the report. It will be called from {@link #handleRequest(HttpServletRequest, HttpServletResponse, boolean)}
	 * 
	 */
	private void renderReport(String reportName, String locale, HttpServletRequest request, HttpServletResponse response, Map<String, Object> reportArgs ) {
		
		String reportPath = null;
		
		try {
			reportPath = reportName;

			String format = request.getParameter( "__format" );
			
			OutputStream out = null;
			if ( s_engineService == null ) {
				ReportEngineService.initEngineInstance( this.getServletContext( ) );
				s_engineService = ReportEngineService.getInstance( );
			}
			
			IReportRunnable runnable = s_engineService.openReportDesign( ServerUtil.checkReportPath( reportPath ), null );
			
			ReportDesignHandle rdh = (ReportDesignHandle) runnable.getDesignHandle( );

			// A chart as first body element is sized from the width/height request parameters
			boolean hasChart = false;
			
			if(rdh.getBody().getContents().get( 0 ) instanceof ExtendedItemHandle) {
				ExtendedItemHandle eih = (ExtendedItemHandle) rdh.getBody().getContents().get( 0 );
				int w = Integer.parseInt( request.getParameter( "width" ) );
				int h = Integer.parseInt( request.getParameter( "height" ) );
				
				double cw = w / 1.33333 - 24.0;
				double ch = h / 1.33333 - 24.0;
				
				eih.setWidth( "" + w + "px" );
				eih.setHeight( "" + h + "px" );
				
				/**
				 * Contextual size data are stored in outer element and chart model
				 */
				Chart chart = ((Chart)eih.getReportItem( ).getProperty("chart.instance" ));
				if ( chart != null) {
					hasChart = true;
					chart.getBlock( ).setBounds( BoundsImpl.create( 0, 0, cw, ch ) );
				}

			}
			List<?> lst = rdh.getParameters().getContents();
			for (int i=0; i< lst.size(); i++) {
				if (lst.get(i) instanceof ScalarParameterHandle) {
					ScalarParameterHandle sph = (ScalarParameterHandle) lst.get(i);
					if ("dateTime".equals(sph.getDataType())) {
						try {
							String dStr = (String)reportArgs.get(sph.getName());
							if (dStr != null) {
								Date date;
								if (dStr.length() < 12)
									date = new SimpleDateFormat(DATE_FORMAT).parse(dStr);
								else
									date = new SimpleDateFormat(DATE_TIME_FORMAT).parse(dStr);
								reportArgs.put(sph.getName(), date);
							}
						} catch (ParseException e) {
							// do nothing here
						}
					}
				}
			}
			if ( format == null ) {
				format = "HTML";
			}
			
			Locale loc = Locale.ENGLISH; // default to English

			if (locale != null && !locale.equals("")) {
				String parts[] = locale.split("-");
				switch(parts.length) {
					case 1:
						if (parts[0].length() == 2) {
							loc = new Locale(parts[0]);
						}
						break;
					case 2:
						if (parts[0].length() == 2 && parts[1].length() == 2) {
							loc = new Locale(parts[0], parts[1]);
						}
						break;
					case 3:
						if (parts[0].length() == 2 && parts[1].length() == 2 && parts[2].length() == 2) {
							loc = new Locale(parts[0], parts[1], parts[2]);
						}
						break;
				}
			}

			out = null; 
			if (hasChart)
				out = new StringOutputStream( ); 
			else
				out = response.getOutputStream();

			InputOptions optionsReport = new InputOptions( );
			optionsReport.setOption( InputOptions.OPT_REQUEST, request );
			optionsReport.setOption( InputOptions.OPT_LOCALE, loc );
			optionsReport.setOption( InputOptions.OPT_IS_MASTER_PAGE_CONTENT, false );
			optionsReport.setOption( InputOptions.OPT_SVG_FLAG, Boolean.valueOf(false) );
			optionsReport.setOption( InputOptions.OPT_RTL, Boolean.valueOf(false) );
			optionsReport.setOption( InputOptions.OPT_FORMAT, format );			
			
			s_engineService.runAndRenderReport( runnable, out, optionsReport, reportArgs, null, null, null, null, null, null );
			if (hasChart) {
				String outStr = out.toString().replaceFirst("<body class=", "<body scroll=\"auto\" class=");
				response.getOutputStream().print(outStr);
				response.getOutputStream().flush();
			}
		}
		catch ( Throwable t ) 
		{
			logError(response,t);
		}
		
	}
	
	private void logError(HttpServletResponse resp, Throwable t) {
		OutputStream out = null;
		LOG.error( "Can not generate the requested chart/report", t );

		try {
			out = resp.getOutputStream();
			PrintStream ps = new PrintStream(out);
			ps.println("<html><body><pre>");
			ps.println("Can not generate the requested chart/report");
			ps.println("");
			ps.println("reason:");
			ps.println(StringUtil.normalize(t.toString()));
			ps.println("</pre></body></html>");
		}
		catch ( IOException e ){}
	}

	
	/**
	 * Calls the ERPLN function that returns the ISO language code.
	 *  
	 * @param erpLanguage
	 * 				not used
	 * @param manager
	 * 				BDE manager attached to the report server to execute the function. 	  	
	 * @return String
	 * 				The ISO language code, or null if the call fails
	 */
	private String getISOLocale(String erpLanguage, JcaBdeManager manager) throws ReportStatusException {
		// length of out parameter olan
		final int olength = 10;
		
		// Create all parameters for our function
		Parameter p_ilan = new Parameter(PARAM_ERP_LANGUAGE_CODE,"in");
		p_ilan.setType("string");
		p_ilan.setValue(""); // only IN values              
		
		Parameter p_olan = new Parameter(PARAM_ISO_LANGUAGE_CODE, "out");
		p_olan.setType("string");
		p_olan.setStringLength(olength);
		
		// Create functioncall object with its parameters
		BaanDLLCall l_dllCall = manager.createDLLCall(RPT_DLL_NAME, FUNCTION_ISO_LANGUAGE_CODE, "boolean", new Parameter[]{p_ilan,p_olan});
		
		String retval = "";
		
		try{
			//execute the call
			l_dllCall.execute();
			
			if(l_dllCall.getReturnBooleanValue()){
				//retrieve IsoLanguageCode value from output parameter
				retval = p_olan.getStringValue();
			}
			else{				
				return null;				
			}
		}
		catch (BaanDLLCallException e) {
			LOG.error("ISOLANGUAGE - BaanDLLCallException " + e.getMessage());
			return null;
		}
		
		return retval;
	}

	
	/**
	 * This method returns the application file location of the report.
	 * 
	 * @param reportName	The name of the report we must retrieve from the 
	 * 					application.
	 * @param rd		The ReportDesign object in which there is a connection 
	 * 					object to ERPLN
	 * @param conn		The connection used if the old-style ReportDesign is needed
	 * @param connData	The connection data used if the old-style ReportDesign is needed
	 * @return String   The designPath object that gives the local location of 
	 * 					the report
	 */
	private String getPathOfReport(String reportName, IReportDesign rd, ConnectionImpl conn, ConnectionData connData) throws ReportStatusException {
		String designPath = null;
		
		// Loop around the report design, purely for backward compatibility
		// with applications created before the ReportDesignWithLibraries
		// class was made available.
		boolean again;
		
		do {
			again = false;
			
			try {
				// Retrieve the report design
				designPath = rd.getReportDesignPath( );
				LOG.info( "Report design \"" + reportName + "\" successfully found - path = " + designPath );
			} catch( ReportStatusException e ) {
				if( e.getStatus( ) == ReportStatusException.STATUS_NOT_SUPPORTED && rd instanceof ReportDesignWithLibraries ) {
					// Not supported, so we need to drop
					// back to the old report design class
					LOG.info( "Switched to old-style ReportDesign class" );
					
					again = true;
					rd = new ReportDesign( reportName, conn, connData );
				} else {
					LOG.error( "Report design \"" + reportName + "\" not found - status = " + e.getStatus( ) );
					throw e;
				}
			}
		} while( again );
		
		return designPath;
	}

	
	/**
	 * This method returns the application file location of the optional 
	 * datafile of the report.
	 * 
	 * @param rd		The ReportDesign object with a connection object to ERPLN
	 * @param dataFile	The name of the datafile for the report we have to 
	 * 					retrieve from ERPLN
	 * @return String   The dataPath object that gives the local location of 
	 * 					the report datafile
	 */
	private String getPathOfData(IReportDesign rd, String dataFile) throws ReportStatusException {
		String dataPath = null;
		
		if ( dataFile != null ) {
			LOG.info( "Getting datafile \"" + dataFile + "\"" );
			dataPath = rd.getDataFile( dataFile );
			LOG.info( "Datafile\"" + dataFile + "\" copied" );
			LOG.info( "Datapath - " + dataPath );
		}
		
		return dataPath;
	}
	
	
	/**
	 * Escapes the space, '%', '&', '=' and '?' characters of a string
	 * for use in a URL query string.
	 * 
	 * @param str		the initial string
	 * @return String   the escaped string 
	 */
	private String encode(String str)
	{
		if( str == null )
			return null;
		
		StringBuffer sb = new StringBuffer( );
		char ca[] = str.toCharArray( );
			
		// Loop through string char by char converting each "escaped" special
		// character in turn
		for ( int i = 0; i < ca.length; i++ )
		{
			switch ( ca[i] )
			{
				// special characters (HTTP specifications - RFC 1738)
				case ' ': sb.append( "%20" ); break;
				case '%': sb.append( "%25" ); break;
				case '&': sb.append( "%26" ); break;			
				case '=': sb.append( "%3D" ); break;			
				case '?': sb.append( "%3F" ); break;
				default: sb.append( ca[i] );
			}	
		}
		
		return sb.toString( );
	}
	
	    public class HttpRequestWithModifiableParameters extends HttpServletRequestWrapper {
	        private Map<String, String[]> parameters;
	        
	        // The map parameter is meant to be a modifiable map containing
	        // the requests parameters which we want to add to, remove
	        // from, modifiy. (like a HashMap) or iterate through
	        public HttpRequestWithModifiableParameters( HttpServletRequest request ) {
	            super( request );
	            this.parameters = new HashMap<>( request.getParameterMap( ) );
	        }
	        
	        // Returns the first value of the named parameter,
	        // or null if there is none.
	        public String getParameter( String parm ) {
	        	String retVal = null;
	        	String vals[] = getParameterValues( parm );	            	
	            
	            if( vals != null && vals.length > 0 ) {
	            	retVal = vals[0];
	            }
	            
	            return retVal;
	        }

			public Map<String, String[]> getParameterMap( ) {
	            return Collections.unmodifiableMap( parameters );
	        }

			public Enumeration<String> getParameterNames( ) {
	            return Collections.enumeration( parameters.keySet( ) );
	        }

	        public String[] getParameterValues( String parm ) {	            
	        	String vals[] = null; 	            
	        	String temp[] = parameters.get( parm );
	            
	        	if( temp != null ) {
	        		// Worry about out of state changes so do one step deep copy
	        		vals = new String[temp.length];
	        		System.arraycopy( temp, 0, vals, 0, temp.length );
	            }
	            
	        	return vals;
	        }

	        public void setParameter( String name, String value ) {
	        	setParameter( name, new String[] {value} );
	        }

	        public void setParameter( String name, String[] values ) {
	        	parameters.put( name, values );
	        }
	}
	
	public static class StringOutputStream extends OutputStream {
	
	    /** internal buffer to hold data */
	    StringBuffer m_buffer;
	
	    public StringOutputStream() {
	        m_buffer = new StringBuffer(2048);
	    }
	
	    public StringOutputStream(int size) {
	        m_buffer = new StringBuffer(size);
	    }
	
	    public StringOutputStream(StringBuffer buffer) {
	        if (buffer != null) {
	            m_buffer = buffer;
	        } else {
	            m_buffer = new StringBuffer(2048);
	        }
	    }
	
	    public void write(int value) {
	        m_buffer.append((char)(value & 0xFF));
	    }
	
	    public String toString() {
	        return m_buffer.toString();
	    }
	
	    public int length() {
	        return m_buffer.length();
	    }
	
	    public void setLength(int len) {
	        m_buffer.setLength(len);
	    }
	}
}
