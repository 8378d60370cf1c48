/*
 * Tests ReportDesignWithLibraries and ReportDesign against copies of stubs/bse in a temporary
 * folder, reached through a connection created after erpln.bse points there. setServletConfig
 * installs proxies for ServletConfig and ServletContext once per class. getRealPath yields a
 * temporary html directory, and every other context call yields null; the cache paths are built on
 * that directory. connect must run first in each test, because it fills m_bse and m_connection,
 * which cached and the designs use.
 */
package com.branerix.birt.server.qbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.ConnectionSpecImpl;

/**
 * Fetching report designs, their files and data files from the ERP stand-in into the cache.
 */
public class ReportDesignTest
{
    private static File s_htmlDir;

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private File m_bse;

    private ConnectionImpl m_connection;

    @BeforeClass
    public static void setServletConfig() throws Exception
    {
        s_htmlDir = Files.createTempDirectory("html").toFile();
        // getRealPath returns the html directory for any argument. All other methods,
        // getInitParameter included, return null, so no configLocation is set.
        final ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
            new Class<?>[] { ServletContext.class },
            (proxy, method, args) -> "getRealPath".equals(method.getName()) ? s_htmlDir.getPath() : null);
        // Every ServletConfig method returns the context; ServerProperties reads it through
        // getServletContext.
        ServerUtil.setServletConfig((ServletConfig) Proxy.newProxyInstance(ServletConfig.class.getClassLoader(),
            new Class<?>[] { ServletConfig.class }, (proxy, method, args) -> context));
    }

    private ConnectionData connect() throws Exception
    {
        m_bse = m_folder.newFolder("bse");
        for (String folder : new String[] { "report", "tmp" })
        {
            new File(m_bse, folder).mkdir();
            for (File file : new File("../stubs/bse", folder).listFiles())
            {
                // COPY_ATTRIBUTES keeps the modification times that the fetch-only-when-newer
                // checks compare.
                Files.copy(file.toPath(), new File(new File(m_bse, folder), file.getName()).toPath(),
                    StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        System.setProperty("erpln.bse", m_bse.getPath());
        // The host name contains a space, and cached expects it as erp_host in the cache path.
        m_connection = new ConnectionFactoryImpl().getConnection(new ConnectionSpecImpl("erp host", "socket", 7150, "", "", "", "", -1));
        // This BSE path ends with '/', while cached places m_bse's path directly under the host
        // folder.
        return new ConnectionData("erp host", m_bse.getPath() + "/", "b61");
    }

    @After
    public void clearSettings()
    {
        System.clearProperty("erpln.oldStyle");
    }

    private File cached(String name)
    {
        return new File(s_htmlDir, "reportdesigns/erp_host/" + m_bse.getPath() + "/report/" + name);
    }

    @Test
    public void designWithItsFilesIsFetchedOnlyWhenNewer() throws Exception
    {
        ConnectionData data = connect();
        Path source = new File(m_bse, "report/orders.rptdesign").toPath();
        // Adds a euro sign to the source design, so the cached copy must keep non-ASCII text
        // intact in UTF-8.
        Files.write(source, new String(Files.readAllBytes(source), "UTF-8").replace(">Amount<", ">Amount \u20ac<").getBytes("UTF-8"));
        String path = new ReportDesignWithLibraries("orders", "en-US", m_connection, data).getReportDesignPath();

        assertEquals(cached("orders.rptdesign").getPath(), path);
        assertTrue(cached("common.rptlibrary").isFile());
        String design = new String(Files.readAllBytes(cached("orders.rptdesign").toPath()), "UTF-8");
        assertTrue(design.contains("\"" + cached("logo.png").toURI() + "\""));
        assertTrue(design.contains(">Amount \u20ac<"));
        // The cached copy gets the source time rounded down to whole seconds, so a source time of
        // 1700000000123 ms is expected as 1700000000000.
        assertEquals(new File(m_bse, "report/orders.rptdesign").lastModified() / 1000 * 1000, cached("orders.rptdesign").lastModified());
        String resource = new String(Files.readAllBytes(cached("orders.properties").toPath()), "ISO-8859-1");
        assertTrue(resource, resource.contains("date \\u2013 read"));

        // Overwrites the cached library and gives it the source's time. With equal times, the
        // cached copy must be kept.
        Files.write(cached("common.rptlibrary").toPath(), "kept".getBytes());
        cached("common.rptlibrary").setLastModified(new File(m_bse, "report/common.rptlibrary").lastModified());
        new ReportDesignWithLibraries("orders", "en-US", m_connection, data).getReportDesignPath();
        assertEquals("kept", new String(Files.readAllBytes(cached("common.rptlibrary").toPath())));

        // A source time five seconds ahead makes the source newer, so the library is fetched again
        // and replaces the marker text.
        new File(m_bse, "report/common.rptlibrary").setLastModified(System.currentTimeMillis() + 5000);
        new ReportDesignWithLibraries("orders", "en-US", m_connection, data).getReportDesignPath();
        assertFalse(new String(Files.readAllBytes(cached("common.rptlibrary").toPath())).equals("kept"));
    }

    @Test
    public void dataFilesAreCopiedUnderSafeNames() throws Exception
    {
        ConnectionData data = connect();
        IReportDesign design = new ReportDesignWithLibraries("orders", "en-US", m_connection, data);
        // The '-' in the name becomes '_' in the copy under reporttmp.
        String path = design.getDataFile("orders-2024.txt");
        assertEquals(new File(s_htmlDir, "reporttmp/orders_2024.txt").getPath(), path);
        assertTrue(new String(Files.readAllBytes(new File(path).toPath())).startsWith("ORD-1001;"));
        try
        {
            // A name with a parent step is refused with STATUS_DATA_NOT_COPIED and a cause naming
            // the file. Nothing may land in the html folder's report folder.
            design.getDataFile("../report/orders.rptdesign");
            fail();
        }
        catch (ReportStatusException e)
        {
            assertEquals(ReportStatusException.STATUS_DATA_NOT_COPIED, e.getStatus());
            assertTrue(e.getMessage().startsWith("File could not be copied from ERP system ---  Source: \""));
            assertEquals("Invalid data file name: ../report/orders.rptdesign", e.getCause().getMessage());
        }
        assertFalse(new File(s_htmlDir, "report/orders.rptdesign").exists());
    }

    @Test
    public void statusOfAnAbsentDesignAndAnOlderErp() throws Exception
    {
        ConnectionData data = connect();
        try
        {
            // A missing design is reported by message from ReportDesignWithLibraries and by
            // STATUS_DESIGN_NOT_PRESENT from ReportDesign.
            new ReportDesignWithLibraries("missing", "en-US", m_connection, data).getReportDesignPath();
            fail();
        }
        catch (ReportStatusException e)
        {
            assertEquals("Report design is unavailable on the ERP LN system", e.getMessage());
        }
        try
        {
            new ReportDesign("missing", m_connection, data).getReportDesignPath();
            fail();
        }
        catch (ReportStatusException e)
        {
            assertEquals(ReportStatusException.STATUS_DESIGN_NOT_PRESENT, e.getStatus());
        }
        // In old-style mode ReportDesignWithLibraries refuses with STATUS_NOT_SUPPORTED.
        // ReportDesign still fetches the design into a flat file named after the report, with the
        // same length as the source.
        System.setProperty("erpln.oldStyle", "true");
        try
        {
            new ReportDesignWithLibraries("orders", "en-US", m_connection, data).getReportDesignPath();
            fail();
        }
        catch (ReportStatusException e)
        {
            assertEquals(ReportStatusException.STATUS_NOT_SUPPORTED, e.getStatus());
            assertEquals("Report design functionality is unavailable on the ERP LN system", e.getMessage());
        }
        String path = new ReportDesign("orders", m_connection, data).getReportDesignPath();
        assertEquals(new File(s_htmlDir, "reportdesigns/erp_host/orders").getPath(), path);
        assertEquals(new File(m_bse, "report/orders.rptdesign").length(), new File(path).length());
    }
}
