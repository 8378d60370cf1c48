/*
 * Holds the log4j settings as a single shared Properties table backed by a file whose path comes
 * from ServerProperties. The constructor first writes default settings if that file is missing,
 * then loads the file and hands the same path to log4j with configureAndWatch, so log4j keeps
 * rereading the file. The level and log-file setters change one key and save the whole table at
 * once, which is how a change reaches log4j. getInstance builds the instance lazily through
 * initialize, while reInitialize always replaces it.
 */
package com.branerix.birt.server.qbr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * The Log4j property class.
 */
public class Log4jProperties extends Properties
{
   private static Category LOG = Logger.getLogger(Log4jProperties.class);

   /**
    * Null until initialize or reInitialize runs; getInstance returns whatever is stored here.
    */
   private static Log4jProperties s_log4jproperties = null;

   private File m_log4jproperties = null;

   private String m_path2logsettings = null;

   public static final String INFO = "INFO";

   public static final String DEBUG = "DEBUG";

   public static final String WARNING = "WARN";

   public static final String ERROR = "ERROR";

   public static final String FATAL = "FATAL";

   private Log4jProperties(String path2logsettings)
   {
      // Check if we need to create the log settings file first
      m_path2logsettings = path2logsettings;
      m_log4jproperties = new File(path2logsettings);
      FileInputStream is = null;
      try
      {
         // Default log properties
         if (!m_log4jproperties.exists())
         {
            // These defaults are used only when the file does not exist. The root category is set
            // to ERROR with Appender1, a FileAppender writing reportviewer.log in the HTML
            // directory.
            put("log4j.rootCategory", "ERROR, Appender1");
            put(
               "log4j.appender.Appender1.layout.ConversionPattern",
               " %d [%t] %-5p %c %x - %m%n");
            put(
               "log4j.appender.Appender1.layout",
               "org.apache.log4j.PatternLayout");
            put(
               "log4j.appender.Appender1.File",
               ServerUtil.getFullHTMLDirectory()
                  + File.separator
                  + "reportviewer.log");
            put("log4j.appender.Appender1", "org.apache.log4j.FileAppender");
            // The defaults are saved before loading, so the load below and log4j both read them
            // back from the file.
            this.save();
         }

         // Load log properties file to memory
         is = new FileInputStream(m_log4jproperties);
         if (is == null)
         {
            LOG.fatal("Could not find log.properties.");
            return;
         }

         // set properties, then close stream
         try
         {
            // Loads the file entries into this table; just after the defaults are saved, this puts
            // back the same values.
            load(is);
         }
         finally
         {
            is.close();
         }

         // log4j is configured from the file path and not from this in-memory table, so only saved
         // changes reach the logger.
         try
         {
            // initialize Log4j
            PropertyConfigurator.configureAndWatch(path2logsettings);
         }
         catch (Exception e)
         {
            LOG.fatal("Log4j initialization failed ! " + e.getMessage());
            System.err.println("Log4j initialization failed !");
            e.printStackTrace();
         }
      }

      catch (FileNotFoundException fnfe)
      {
         LOG
            .fatal(
               "Loading properties from "
                  + path2logsettings
                  + "log.properties file failed. File is not found.",
               fnfe);
      }
      catch (IOException ioe)
      {
         LOG.fatal(
            "Error writing "
               + path2logsettings
               + "log.properties. Check if file is writable.",
            ioe);
      }
   }

   public String getConfigFile()
   {
      return m_path2logsettings;
   }

   public String getLogLevel()
   {
      String answer = Log4jProperties.ERROR;
      String loglevel = getProperty("log4j.rootCategory", Log4jProperties.ERROR);
      // The rootCategory value has the form "LEVEL, Appender1", so a prefix test is used; for
      // example "DEBUG, Appender1" gives DEBUG. A missing key or an unknown prefix both give
      // ERROR.
      if (loglevel.startsWith(Log4jProperties.INFO))
         answer = Log4jProperties.INFO;
      else if (loglevel.startsWith(Log4jProperties.DEBUG))
         answer = Log4jProperties.DEBUG;
      else if (loglevel.startsWith(Log4jProperties.WARNING))
         answer = Log4jProperties.WARNING;
      else if (loglevel.startsWith(Log4jProperties.ERROR))
         answer = Log4jProperties.ERROR;
      else if (loglevel.startsWith(Log4jProperties.FATAL))
         answer = Log4jProperties.FATAL;

      return answer;
   }

   public void setLogLevel(String newLogLevel)
   {
      // Any value other than the five level constants is stored as ERROR; for example "TRACE"
      // becomes ERROR. newLogLevel must not be null, since equals is called on it.
      if (!newLogLevel.equals(Log4jProperties.INFO)
         && !newLogLevel.equals(Log4jProperties.DEBUG)
         && !newLogLevel.equals(Log4jProperties.WARNING)
         && !newLogLevel.equals(Log4jProperties.ERROR)
         && !newLogLevel.equals(Log4jProperties.FATAL))
         newLogLevel = Log4jProperties.ERROR;

      // Appender1 is written back with the level so that the appender settings in the file still
      // apply.
      put("log4j.rootCategory", newLogLevel + ", Appender1");
      try
      {
         save();
      }
      catch (IOException ioe)
      {
         LOG.fatal(
            "Error writing "
               + m_path2logsettings
               + ". Check if file is writable.",
            ioe);
      }
   }

   public String getLogFile()
   {
      return getProperty("log4j.appender.Appender1.File");
   }

   public void setLogFile(String s)
   {
      // Only the property changes here; the running appender picks up the new path when log4j
      // rereads the watched file.
      put("log4j.appender.Appender1.File", s);
      try
      {
         save();
      }
      catch (IOException ioe)
      {
         LOG.fatal(
            "Error writing "
               + m_path2logsettings
               + ". Check if file is writable.",
            ioe);
      }
   }

   public void save() throws IOException
   {
      // Overwrites the file with the whole current table, including keys loaded from it.
      OutputStream os = new FileOutputStream(m_log4jproperties);
      try
      {
         store(os, null);
      }
      finally
      {
         os.close();
      }
   }

   public static Log4jProperties getInstance()
   {
      initialize();
      return s_log4jproperties;
   }

   public static void initialize()
   {
      if (s_log4jproperties == null)
      {
         // Load from own location
         String appPath = ServerProperties.getInstance().getLogConfigFile();

         // The settings file is read only on the first call; later calls keep the existing
         // instance.
         s_log4jproperties = new Log4jProperties(appPath);
      }
   }

   /**
    * Reset and init with location of current log file
    */
   public static void reInitialize()
   {
      // Load from own location
      String appPath = ServerProperties.getInstance().getLogConfigFile();

      // Unlike initialize, this always rereads the configured path and builds a new instance, so a
      // changed log configuration file location takes effect.
      s_log4jproperties = new Log4jProperties(appPath);
   }
}
