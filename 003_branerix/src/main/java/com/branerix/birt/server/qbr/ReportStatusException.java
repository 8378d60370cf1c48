package com.branerix.birt.server.qbr;

import java.util.HashMap;
import java.util.Map;

/**
 * This exception marks the status of executing some scenario in the process of retrieval 
 * of a report design and report data from an ERP LN system.
 * 
 * The exception has a status int which can take one of the following values:
 * <ul>
 *   <li> STATUS_OK (1) - operation executed successfully </li> 
 *   <li> STATUS_DESIGN_NOT_PRESENT (-1) - the report design is unavailable on the ERP LN system </li> 
 *   <li> STATUS_DESIGN_FILE_MISSING (-2) - the report design header is present, but the report
 *                                            design is unavailable </li>  
 *   <li> STATUS_LIBRARY_FILE_MISSING (-3) - a report library is unavailable on the ERP LN system </li>
 *   <li> STATUS_RESOURCE_FILE_MISSING (-4) - a report resource file is unavailable on the ERP LN system </li>
 *   <li> STATUS_NOT_SUPPORTED (0) - the ERP LN system does not supply functionality to 
 *                                   handle report designs </li>
 *   <li> STATUS_PARSE_ERROR (-11) - the XML returned from the ERP LN system could not be parsed </li>
 *   <li> STATUS_IO_ERROR (-12) - an I/O error occurred </li>
 *   <li> STATUS_NOT_CONNECTED (-13) - the connection to the ERP LN system not established 
 *                                      (or broken) </li>
 *   <li> STATUS_DATA_NOT_COPIED (-14) - a file could not be copied from the ERP LN system </li>
 *   <li> STATUS_ERP_FUNCTION_EXECUTION_ERROR (-15) - a function failed to execute on the ERP LN system </li>
 * </ul>
 * 
 */
@SuppressWarnings("serial")
public class ReportStatusException extends Exception {
	
	/**
	 * Code 1 means success and has no text in s_statusMap. The negative codes and 0 are failures.
	 */
	public static int STATUS_OK = 1;
	public static int STATUS_DESIGN_NOT_PRESENT = -1;
	public static int STATUS_DESIGN_FILE_MISSING = -2;
	public static int STATUS_LIBRARY_FILE_MISSING = -3;
	public static int STATUS_RESOURCE_FILE_MISSING = -4;

	public static int STATUS_NOT_SUPPORTED = 0;
	
	public static int STATUS_PARSE_ERROR= -11;
	public static int STATUS_IO_ERROR = -12;
	public static int STATUS_NOT_CONNECTED = -13;
	public static int STATUS_DATA_NOT_COPIED = -14;
	public static int STATUS_ERP_FUNCTION_EXECUTION_ERROR = -15;

	/**
	 * Filled once in the static block. A status with no entry here falls back to the plain base
	 * message in getMessage.
	 */
	private static Map<Integer, String> s_statusMap = new HashMap<Integer, String>();
	
	private final int m_status;
	
	static {
		s_statusMap.put(STATUS_DESIGN_NOT_PRESENT, "Report design is unavailable on the ERP LN system");
		s_statusMap.put(STATUS_DESIGN_FILE_MISSING, "Report design is unavailable on the ERP LN system (but header is present)");
		s_statusMap.put(STATUS_LIBRARY_FILE_MISSING, "Report library is unavailable on the ERP LN system");
		s_statusMap.put(STATUS_RESOURCE_FILE_MISSING, "Report resource file is unavailable on the ERP LN system");
		s_statusMap.put(STATUS_NOT_SUPPORTED, "Report design functionality is unavailable on the ERP LN system");
		s_statusMap.put(STATUS_PARSE_ERROR, "The XML returned from the ERP LN system cannot be parsed");
		s_statusMap.put(STATUS_IO_ERROR, "Some I/O error occurred");
		s_statusMap.put(STATUS_NOT_CONNECTED, "Connection with ERP system not established or broken");
		s_statusMap.put(STATUS_DATA_NOT_COPIED, "File could not be copied from ERP system");
		s_statusMap.put(STATUS_ERP_FUNCTION_EXECUTION_ERROR, "Function execution failure on ERP system");
	}
	
	/**
	 * No message and no cause, so getMessage yields the mapped text alone.
	 */
	public ReportStatusException(final int status){
		super();
		m_status = status;
	}
	/**
	 * The status is kept apart from the message and the cause. getMessage uses it to prefix the
	 * mapped text.
	 */
	public ReportStatusException(final String message, final Throwable cause, final int status){
		super(message, cause);
		m_status = status;
	}
	public ReportStatusException(final String message, final int status){
		super(message);
		m_status = status;		
	}
	public ReportStatusException(final Throwable cause, final int status){
		super(cause);
		m_status = status;		
	}
	public final int getStatus(){
		return m_status;
	}
	/**
	 * The former message is appended with an understandable reason to return user friendly 
	 * messages.
	 */
	@Override
	public String getMessage(){
		// The format is mapped text + " --- " + base message, if any. For example, status -12 with "disk
		// full" gives "Some I/O error occurred --- disk full".
		return s_statusMap.get(m_status) != null ? s_statusMap.get(m_status) + (super.getMessage() != null ? " --- " + super.getMessage() : "")
				                                 : super.getMessage();		
	}
}
