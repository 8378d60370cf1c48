/*
 * Servlet filter that moves connection parameters from the request into request attributes before
 * the rest of the chain runs. It reads __connParams, falling back to connParams, and when either
 * is present stores the fixed key connParams and the raw value under AppContextKey and
 * AppContextValue, where later components in the chain can read them. Every request is passed on,
 * with or without the attributes.
 */
package com.branerix.birt.servlet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ConnectionPropertiesFilter implements Filter {
	
	private FilterConfig m_filterConfig;
	private static final Logger s_logger = Logger.getLogger( "com.branerix.birt.servlet.ConnectionPropertiesFilter" );
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init ( FilterConfig filterConfig ) throws ServletException {
		m_filterConfig = filterConfig;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy ( ) { 
		m_filterConfig = null;
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter ( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException {
		
		// The underscored name wins when both are sent.
		String connParams = request.getParameter( "__connParams" );
		if ( connParams == null ) {
			connParams = request.getParameter( "connParams" );			
		}
		
	    // set application context attributes with bdb connection properties
		if ( connParams != null ) {
	        request.setAttribute( "AppContextKey",   "connParams" );
	        request.setAttribute( "AppContextValue", connParams );
		}	    
        
        // Logging only runs at FINEST and is wrapped in a catch of Throwable, so a failed cast of
        // a non-HTTP request or any logging error never stops the chain.
        if ( s_logger.isLoggable( Level.FINEST )) {
            try {
    			StringBuffer url = ((HttpServletRequest) request).getRequestURL();
            	s_logger.finest( "ServletFilter " + 
            			         (( connParams != null ) ? "added bdb connection parameters" : "did NOT add bdb connection parameters") +
            			         " to ServletRequest (" + url.toString() + ")" );            	
            }
            catch ( Throwable t ){};
        }		

		chain.doFilter( request, response );
	}

}
