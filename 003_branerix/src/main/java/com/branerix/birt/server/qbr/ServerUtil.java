package com.branerix.birt.server.qbr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletConfig;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class ServerUtil {

  private static Category LOG = Logger.getLogger(ServerUtil.class);

  private static ServerUtil m_instance = new ServerUtil();
  private static ServletConfig m_servletConfig = null;

  private ServerUtil() {
  }

  /**
   * Only the first config passed in is kept. Later calls are ignored.
   */
  public static void setServletConfig(ServletConfig a_config) {
    if (m_servletConfig == null) {
      m_servletConfig = a_config;
    }
  }

  public static ServletConfig getServletConfig() {
    return m_servletConfig;
  }

  public static String getFullHTMLDirectory() {
    if (m_servletConfig == null) {
      LOG.fatal("ServerUtil - servlet config not set");
    }

    // The servlet context root turned into a real filesystem path.
    String fullHTMLdir = m_servletConfig.getServletContext().getRealPath("/");
    // A trailing separator is added when it is missing. For example, /srv/app becomes /srv/app/.
    if (!fullHTMLdir.endsWith(File.separator)) {
      fullHTMLdir = fullHTMLdir + File.separator;
    }
    return fullHTMLdir;
  }

  /**
   * Report designs are opened only from the web application's folder, which holds the cache of the
   * designs fetched from the ERP LN system.
   * @return the path unchanged
   * @throws FileNotFoundException when the path lies outside that folder
   */
  public static String checkReportPath(String reportPath) throws IOException {
    String folder = new File(getFullHTMLDirectory()).getCanonicalPath() + File.separator;
    if (!new File(reportPath).getCanonicalPath().startsWith(folder)) {
      throw new FileNotFoundException("Report design outside the web application's folder: " + reportPath);
    }
    return reportPath;
  }

}
