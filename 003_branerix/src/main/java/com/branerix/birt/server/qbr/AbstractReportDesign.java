package com.branerix.birt.server.qbr;

import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.resource.ResourceException;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * This is the root of the super type tree for all report design wrappers.
 *
 * It encapsulates common functionality for different types of designs
 * provided by LN.
 */
public abstract class AbstractReportDesign implements IReportDesign
{
   private static final char[] hexDigit =
   {
      '0', '1', '2', '3', 
      '4', '5', '6', '7', 
      '8', '9', 'a', 'b', 
      'c', 'd', 'e', 'f'};

   static Category LOG;

   private final ConnectionImpl m_connection;

   private final ConnectionData m_conData;

   private final String m_designName;

   private static final String BSE_VAR = "${BSE}";

   private File m_cacheFile;

   private static final String CACHEROOT_SUFFIX = "reportdesigns";

   private static final String TEMPDATA_SUFFIX = "reporttmp";

   //Size of byte buffer for reading from connection and writing to file
   private static final int BUFSIZE = 1024;

   AbstractReportDesign(ConnectionImpl connection)
   {
      this(null, connection, null, null);
   }

   AbstractReportDesign(String designName, ConnectionImpl connection, ConnectionData conData, File cacheFile)
   {
      LOG = Logger.getLogger(getClass());

      m_connection = connection;

      m_conData = conData;

      m_designName = designName;

      m_cacheFile = addSystemSpecificPathTo(cacheFile);
   }

   /**
    * Retrieve the requested data file residing on LN and set up a correct local
    * path on the HTML server. Copy the file data from LN servers to the local
    * data dir.
    * 
    * @param dataFile the name of the data file in the LN tmp directory
    * @return the local path of the copied data file
    * @throws ReportStatusException
    */
   public String getDataFile(String dataFile) throws ReportStatusException
   {
      final String fs = File.separator;

      final String sdataFile = // /[bse]/tmp/dataFile
      replaceSeparators(m_conData.getBSE()) + fs + "tmp" + fs + dataFile;

      //Prepare local path on html server
      final File targetFile = getLocalDatafilePath(dataFile);

      if (containsParentReference(dataFile))
      {
         throw createFileNotCopiedException(
            sdataFile,
            targetFile.getPath(),
            new IOException("Invalid data file name: " + dataFile));
      }

      copyFile(sdataFile, targetFile);

      return targetFile.getPath();
   }

   private static boolean containsParentReference(String name)
   {
      final String[] parts = name.split("[/\\\\]");
      for (int i = 0; i < parts.length; i++)
      {
         if ("..".equals(parts[i]))
         {
            return true;
         }
      }
      return false;
   }

   final void copyFile(String remoteFile, File targetFile) throws ReportStatusException
   {
      if (!targetFile.getParentFile().exists())
      {
         targetFile.getParentFile().mkdirs();
      }

      try (final FileOutputStream target = new FileOutputStream(targetFile))
      {
         if (remoteFile.endsWith(".properties"))
         {
            //properties files are written in ISO-8859-1 with unicode escapes
            try (final BufferedReader br =
               new BufferedReader(new InputStreamReader(m_connection.openForRead(remoteFile, true), "UTF-8")))
            {
               final BufferedWriter bw =
               new BufferedWriter(new OutputStreamWriter(target, "ISO-8859-1"));

               String line;
               do
               {
                  line = string2EscUnicode(br.readLine());
                  if (line != null)
                  {
                     bw.write(line, 0, line.length());
                     bw.newLine();
                  }
               }
               while (line != null);
               bw.close();
            }
         }
         else
         {
            try (final InputStream source = m_connection.openForRead(remoteFile, false))
            {
               synchronized (source)
               {
                  synchronized (target)
                  {
                     byte[] b = new byte[BUFSIZE];

                     //read till end of file
                     for (int bytesRead = source.read(b); bytesRead > 0; bytesRead = source.read(b))
                     {
                        target.write(b, 0, bytesRead);
                     }
                  }
               }
            }
         }
      }
      catch (final FileNotFoundException e)
      {
         throw createFileNotCopiedException(remoteFile, targetFile.getPath(), e);
      }
      catch (final IOException e)
      {
         throw createFileNotCopiedException(remoteFile, targetFile.getPath(), e);
      }
      catch (ResourceException e)
      {
         throw createFileNotCopiedException(remoteFile, targetFile.getPath(), e);
      }
   }

   private static String string2EscUnicode(String text)
   {
      if (text != null && text.length() != 0)
      {
         final int len = text.length();
         final StringBuffer buf = new StringBuffer(len * 2);

         for (int i = 0; i < len; i++)
         {
            final char c = text.charAt(i);

            if (c >= '\u0020' && c <= '\u007e')
            {
               buf.append(c);
            }
            else
            {
               buf.append('\\');
               buf.append('u');
               buf.append(toHex((c >> 12) & 0xF));
               buf.append(toHex((c >> 8) & 0xF));
               buf.append(toHex((c >> 4) & 0xF));
               buf.append(toHex(c & 0xF));
            }
         }

         return buf.toString();
      }
      return text;
   }

   private static char toHex(int number)
   {
      return hexDigit[number & 0xF];
   }

   private ReportStatusException createFileNotCopiedException(
      String remoteFile,
      String targetFile,
      Exception e)
   {
      final ReportStatusException rex;
      rex =
      new ReportStatusException(
         " Source: \"" + remoteFile + "\" Destination: \"" + targetFile + "\"",
         e,
         ReportStatusException.STATUS_DATA_NOT_COPIED);

      LOG.error(rex.getMessage(), e);
      return rex;
   }

   /** 
    * replaces "/" and "\" with File.separator
    */
   final String replaceSeparators(final String path)
   {
      return (StringUtil.replace(StringUtil.replace(path, "/", File.separator), "\\", File.separator));
   }

   /**
    * Set up a correct local path on the HTML server. The local path should look
    * like: [html dir]\reporttmp\dataFile
    * 
    * @param dataFile the name of the data file
    * @return the local data file
    */
   private File getLocalDatafilePath(String dataFile)
   {
      String localDataFile = dataFile;
      
      // ... replace all Baan separators '-' with '_'
      localDataFile = localDataFile.replace('-', '_');

      final StringBuffer buf = new StringBuffer();

      buf.append(ServerUtil.getFullHTMLDirectory());
      if (!(buf.toString().endsWith(File.separator)))
      {
         buf.append(File.separator);
      }

      buf.append(TEMPDATA_SUFFIX);
      buf.append(File.separator);
      buf.append(localDataFile);

      return new File(buf.toString());
   }

   /**
    * @param info 
    * @return the local equivalent path of a remote file
    */
   final File getLocalFile(Info info)
   {
      String path = info.getName();
      
      // ... replace all Baan separator characters '-' with '_'
      path = path.replace('-', '_');
      
      return new File(getCache(), path);
   }

   /**
    * Precondition: a connection is made.
    * @return the connection
    * @throws ReportStatusException if there is no connection
    */
   final ConnectionImpl getConnection() throws ReportStatusException
   {
      if (m_connection == null)
      {
         final ReportStatusException rex = new ReportStatusException(ReportStatusException.STATUS_NOT_CONNECTED);

         LOG.error(rex.getMessage());
         throw rex;
      }
      return m_connection;

   }

   final ConnectionData getConnectionData()
   {
      return m_conData;
   }

   /**
    * Gets the path relative to the {@link #BSE_VAR} variable
    * @param designPath
    */
   final String getActualPath(String designPath)
   {
      String actualPath = designPath;

      if (StringUtil.notEmpty(designPath) && designPath.startsWith(BSE_VAR))
      {
         final String fs = File.separator;
         String bse = replaceSeparators(m_conData.getBSE());
         String relRepPath = actualPath.substring(BSE_VAR.length());

         if (bse.endsWith(fs) || relRepPath.startsWith(fs))
         {
            if (bse.endsWith(fs) && relRepPath.startsWith(fs))
            {
               relRepPath = relRepPath.substring(1);
            }
         }
         else
         {
            bse += fs;
         }
         actualPath = bse + relRepPath;
      }
      return actualPath;
   }

   /**
    * Gets the physical or normal design name passed with the
    * report design request - for example
    * <code> frmacm4010m</code> or <code>s/crp600m </code>
    */
   final String getDesignName()
   {
      return m_designName;
   }

   /**
    * Returns the cache directory on the html server
    * holding the remote report designs.
    * @return the cache directory
    */
   final File getCache()
   {
      return m_cacheFile;
   }

   final void setCache(File f)
   {
      m_cacheFile = f;
   }

   /**
    * Removes the physical part i.e. the <driveID>: part of a relative path
    * @param name - a dir or file name - from the server
    * @return the relative path for name (if no physical part was found)
    */
   final String removePhysicalPartFromPath(String name)
   {
      String normalizedPath = name;
      if (normalizedPath != null && normalizedPath.length() > 1 && normalizedPath.charAt(1) == ':')
      {
         normalizedPath = normalizedPath.substring(2);
      }
      return normalizedPath;
   }

   /**
    * Takes into account the underlying OS directory convention
    * by appending the value of the specified connection data
    * 
    * @param cacheFile the value to corrected by system dir conventions
    * @return the input corrected for the path separator of the underlying OS
    */
   private File addSystemSpecificPathTo(File cacheFile)
   {
      final StringBuffer buf = new StringBuffer();

      buf.append(CACHEROOT_SUFFIX);
      buf.append(File.separator);
      if (m_connection != null)
      {
         buf.append(makeValidDirName(m_conData.getBackend()));
         buf.append(File.separator);
      }
      else
      {
         LOG.error("Could not read ConnectionData - connection lost");
      }

      return new File(cacheFile, buf.toString());
   }

   public static String makeValidDirName(String filename)
   {
      if (filename == null)
      {
         return null;
      }

      String validFileName = filename.trim();
      validFileName = validFileName.replace(' ', '_');
      validFileName = validFileName.replace('/', '_');
      validFileName = validFileName.replace('\\', '_');
      validFileName = validFileName.replace(':', '_');
      while (validFileName.endsWith("_"))
      {
         validFileName = validFileName.substring(0, (validFileName.length() - 1));
      }

      while (validFileName.startsWith("_"))
      {
         validFileName = validFileName.substring(1);
      }
      return validFileName;
   }

   /**
    * Wraps a <code>BaanDLLCallException</code> into a 
    * <code>ReportStatusException</code>
    * @param baanDllCall the BAAN DLL call
    * @param cause the exception thrown by the call
    * @return the wrapping exception
    */
   final ReportStatusException wrapBaanDllException(BaanDLLCall baanDllCall, BaanDLLCallException cause)
   {
      final int exceptionTypeErrorCode = ReportStatusException.STATUS_ERP_FUNCTION_EXECUTION_ERROR;

      return new ReportStatusException(
         " DLL: \"" + baanDllCall.getDLL() + "\" Function: \"" + baanDllCall.getFunction() + "\" Errors: \n" + cause.getMessage(),
         cause,
         exceptionTypeErrorCode);
   }
}
