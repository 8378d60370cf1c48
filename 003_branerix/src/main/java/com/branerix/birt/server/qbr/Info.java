package com.branerix.birt.server.qbr;

import java.util.Date;

/**
 * Holds the LN file name, its path and its last modified date.
 */
public class Info
{

   private final String m_name;

   private final String m_remotePath;

   private final Date m_lastModified;

   Info(String name, String remotePath, Date lastModified)
   {
      m_name = name;
      m_remotePath = remotePath;
      m_lastModified = lastModified;
   }

   public final Date getLastModified()
   {
      return m_lastModified;
   }

   public final String getRemotePath()
   {
      return m_remotePath;
   }

   public final String getName()
   {
      return m_name;
   }
}
