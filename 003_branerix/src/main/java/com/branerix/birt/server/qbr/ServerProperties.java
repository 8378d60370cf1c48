package com.branerix.birt.server.qbr;

import java.io.File;

import javax.servlet.ServletConfig;

/**
 * The settings of the report viewer. They lie in the folder that the context parameter
 * configLocation names, or else in the web application's own folder.
 */
public class ServerProperties
{
   private static final String CONFIG_LOCATION = "configLocation";

   private static final String LOG_CONFIG_FILE = "log.properties";

   private static ServerProperties s_instance = null;

   private final String m_configDir;

   private ServerProperties(String configDir)
   {
      m_configDir = configDir;
   }

   /**
    * The first call also initializes the log settings.
    */
   public static synchronized ServerProperties getInstance()
   {
      if (s_instance == null)
      {
         ServletConfig config = ServerUtil.getServletConfig();
         String configDir = config == null ? null : config.getServletContext().getInitParameter(CONFIG_LOCATION);
         s_instance = new ServerProperties(StringUtil.notEmpty(configDir) ? configDir : ServerUtil.getFullHTMLDirectory());
         Log4jProperties.initialize();
      }
      return s_instance;
   }

   public String getLogConfigFile()
   {
      return new File(m_configDir, LOG_CONFIG_FILE).getPath();
   }
}
