package com.branerix.birt.server.qbr;

import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;

import java.io.File;
import java.util.Date;

/**
 * Handles the functionality for getting a report design
 * for a Birt report request where the design name has 
 * <u>not</u> been created from a mapname file.
 *
 */
public class ReportDesign extends AbstractReportDesign implements IReportDesign
{

   /** The name of the LN DLL */
   private static final String REPORT_DLL = "ottdllrpt.com";

   // Constants for the LN report DLL function GetReportDesignStatus
   /** The design name parameter */
   private static final String DESIGN_IPARAM = "i.rpt.design";

   /** The pack combination parameter */
   private static final String PACC_IPARAM = "i.pacc";

   /** The &quot;updated&quot; output parameter */
   private static final String UPDT_OPARAM = "o.updt";

   /** The &quot;path&quot; output parameter */
   private static final String PATH_OPARAM = "o.path";

   /** The report data status function */
   private static final String GET_DESIGN_STATUS =
      "ttdllrpt.com.get.report.data";

   private Info m_info;

   /**
    * Constructor used to retrieve main report designs.
    * @param reportdesign
    * @param connection
    * @param connData
    */
   public ReportDesign(
      String reportdesign,
      ConnectionImpl connection,
      ConnectionData connData)
   {
      this(
         reportdesign,
         connection,
         connData,
         ServerUtil.getFullHTMLDirectory());
   }

   private ReportDesign(
      String designName,
      ConnectionImpl connection,
      ConnectionData conData,
      String cacheRootDir)
   {
      super(
         designName,
         connection,
         conData,
         StringUtil.notEmpty(cacheRootDir) ? new File(cacheRootDir) : null);
   }

   private void initDesign() throws ReportStatusException
   {
      final ConnectionImpl connection = getConnection();

      final String reportDesign = getDesignName();

      //Get the remote path and last modification date of the design
      getDesignParameters(reportDesign, connection);

      //Should a new report design be copied from LN to the HTML server?
      if (newReportDesignRequired())
      {
         getNewDesign();
      }
   }

   /**
    * <p>
    * Retrieves a LN report design if it is not in the local cache yet or
    * if it has been changed in LN since it was copied.
    * </p>
    * <ol>
    *  <li>initialize the report and file status parameters
    *  <li>retrieve the report and file status parameters from LN 
    *  <li>check if the report design is already in the local
    *       cache directory
    *  <li>check if the date from LN is later than the date of the local report 
    *       design
    *   <li>if necessary, copy the file from LN to 
    *        the local cache directory
    * </ol>
    * 
    * @return reportFile absolute path/file name for the retrieved LN report
    *         design
    * @throws ReportStatusException
    */
   public String getReportDesignPath() throws ReportStatusException
   {
      initDesign();

      return getLocalFile(m_info).getPath();
   }

   /**
    * Call <code>i8 ttdllrpt.com.get.report.data(
    * i.pacc      IN string;
    * i.rpt.design IN string;
    * o.updt      OUT i8;
    * o.path      OUT string)
    * </code>
    *
    *
    */
   private void getDesignParameters(String designName, ConnectionImpl connection) throws ReportStatusException
   {
      final Parameter reportParam =
         new Parameter(DESIGN_IPARAM, "in");

      reportParam.setType("string");

      reportParam.setValue(designName);

      final Parameter paccParam =
         new Parameter(PACC_IPARAM, "in");

      paccParam.setType("string");

      paccParam.setValue(getConnectionData().getPackageCombination());

      final Parameter updateParam =
         new Parameter(UPDT_OPARAM, "out");

      updateParam.setType("i8");

      final Parameter pathParam =
         new Parameter(PATH_OPARAM, "out");

      pathParam.setType("string");

      pathParam.setStringLength(255);

      //Connection info for the LN function call
      final BaanDLLCall baanDllCall = new BaanDLLCall();

      baanDllCall.attachConnection(connection);

      //Set up the baan call 
      baanDllCall.setDLL(REPORT_DLL);

      baanDllCall.setFunction(GET_DESIGN_STATUS);

      baanDllCall.setReturnType("i8");

      baanDllCall.setParameters(
         new Parameter[] { paccParam, reportParam, updateParam, pathParam });

      //Execute baan call
      try
      {
         baanDllCall.execute();
      }
      catch (BaanDLLCallException e)
      {
         final ReportStatusException rex = wrapBaanDllException(baanDllCall, e);

         LOG.error(rex.getMessage(), e);
    
         throw rex;
      }

      //Get function return value from LN
      final long returnValue = baanDllCall.getReturnLongValue();

      if (returnValue != ReportStatusException.STATUS_OK)
      {
         final ReportStatusException rex =
            new ReportStatusException((int) returnValue);
         LOG.error(rex.getMessage());
         throw rex;
      }
      //Get server path from call
      final String reportPath = pathParam.getStringValue();

      final String designPath = StringUtil.notEmpty(reportPath) ? getActualPath(reportPath) : reportPath;

      //LN sets the timestamp to seconds - we must multiply it by 1000 
      // to compare it with the milliseconds based Java file date
      final long fsTimestamp = updateParam.getLongValue();

      m_info= new Info(designName,designPath,new Date(fsTimestamp * 1000L)); 
   }

   /**
    * @return true if the local file does not exist or has a date prior to the remote one
    */
   private boolean newReportDesignRequired()
   {
      final File localFile = getLocalFile(m_info);

      if (localFile.exists())
      {
         //Milliseconds since 1970 ...
         final Date lastModifiedLocalFile = new Date(localFile.lastModified());

         return lastModifiedLocalFile.before(m_info.getLastModified());
      }
      else
      {
         return true;
      }
   }

   /**
    * Copy the requested design to the html server's local cache dir
    * @throws ReportStatusException 
    *
    */
   private void getNewDesign() throws ReportStatusException
   {
      // path&name of report design on LN server.
      final String sourceFile = m_info.getRemotePath();

      // path&name of report design on HTML server.
      final File targetFile = getLocalFile(m_info);

      copyFile(sourceFile, targetFile);

      //Syncronize the local file date with the remote one
      targetFile.setLastModified(m_info.getLastModified().getTime());
   }
}
