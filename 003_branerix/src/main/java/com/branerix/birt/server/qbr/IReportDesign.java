package com.branerix.birt.server.qbr;

/**
 * A report design of an ERP LN system, fetched into the local cache of the html server.
 */
public interface IReportDesign
{
   /**
    * @return the local path of the report design
    * @throws ReportStatusException
    */
   String getReportDesignPath() throws ReportStatusException;

   /**
    * @param dataFile the name of the data file in the LN tmp directory
    * @return the local path of the copied data file
    * @throws ReportStatusException
    */
   String getDataFile(String dataFile) throws ReportStatusException;
}
