package com.branerix.birt.server.qbr;

/**
 * The data of an active connection to an LN backend:
 * the backend name, the BSE directory and the package combination.
 */
public class ConnectionData
{ 
  private String m_backend;
  
  private String m_bse;
  
  private String m_packComb;
  
  public ConnectionData(
     String backend, 
     String basedir,
     String pack_combination)
  {
    m_backend = backend;
    
    m_bse = basedir;
    
    m_packComb = pack_combination;    
  }
  
  public String getBackend()
  {
    return m_backend;
  }
  
  public String getBSE()
  {
    return m_bse;
  }
  
  public String getPackageCombination()
  {
    return m_packComb;
  }

}
