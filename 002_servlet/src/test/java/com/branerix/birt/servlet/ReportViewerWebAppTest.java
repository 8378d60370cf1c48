/*
 * Starts the report viewer web application once per class in an embedded Tomcat, with plain http
 * and an https connector on free ports, plus a CasServer. It then sends requests and checks the
 * status, content type and body. start copies src/main/webapp and the sample designs into DOC_BASE
 * and sets the system properties the tests depend on. get carries one session cookie across
 * requests in s_cookie, so tests that need a fresh session reset it to null. clearSettings removes
 * erpln.oldStyle after each test, so old-style mode does not carry into later tests.
 */
package com.branerix.birt.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.branerix.birt.server.qbr.Log4jProperties;

import casserver.CasServer;

/**
 * The web application as web.xml joins it, in an embedded Tomcat with an https connector, against the ERP and CAS
 * stand-ins and the sample BSE of stubs/.
 */
public class ReportViewerWebAppTest
{
    /**
     * The path is absolute because tests compare paths under it, as strings, with paths the
     * application prints or creates.
     */
    private static final File DOC_BASE = new File("target/test-webapp").getAbsoluteFile();

    /**
     * normalize removes the '..', so BSE is a plain absolute path. It appears verbatim in request
     * parameters and in the cache path that cached builds.
     */
    private static final String BSE = new File("../stubs/bse").getAbsoluteFile().toPath().normalize().toString();

    /** The sample designs, copied into the web application's folder: designs are opened only from there. */
    private static final String REPORTS = new File(DOC_BASE, "report").getPath();

    /**
     * Query prefix for the ERP route, made of __reportURI, __bse and __packComb. Tests append
     * __reportName and further parameters.
     */
    private static final String ERP = "__reportURI=btwebslocalhost:7150&__bse=" + BSE + "&__packComb=b61";

    private static Tomcat s_tomcat;

    private static CasServer s_cas;

    private static String s_url;

    private static int s_httpsPort;

    private static String s_cookie;

    @BeforeClass
    public static void start() throws Exception
    {
        // The keystore is regenerated on each run. Deleting it first matters because keytool
        // -genkeypair fails when the alias already exists.
        File keystore = new File("target/test-sso.jks").getAbsoluteFile();
        keystore.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "tomcat", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storepass", "changeit", "-keypass",
            "changeit", "-keystore", keystore.getPath()).inheritIO().start().waitFor();
        // The same generated keystore serves as trust store, so https calls made from this JVM
        // trust the self-signed certificate.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("erpln.bse", BSE);
        // The ERP-route assertions below expect locale de_DE, which matches this language setting.
        System.setProperty("erpln.language", "de-DE");

        // Files.walk yields each directory before its contents, so directories exist before files
        // are copied into them. try-with-resources closes the walk stream.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/webapp")))
        {
            for (Path file : (Iterable<Path>) files::iterator)
            {
                // Maps each source path to the same relative path under DOC_BASE.
                Path target = DOC_BASE.toPath().resolve(Paths.get("src/main/webapp").relativize(file).toString());
                if (Files.isDirectory(file))
                {
                    Files.createDirectories(target);
                }
                else
                {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Files.createDirectories(Paths.get(REPORTS));
        for (File file : new File(BSE, "report").listFiles())
        {
            Files.copy(file.toPath(), Paths.get(REPORTS, file.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
        // Derives a second design by inserting a title with a non-ASCII letter after the first
        // id="1"> only. The page title of that design is checked later.
        String chart = new String(Files.readAllBytes(Paths.get(REPORTS, "sales-chart.rptdesign")), "UTF-8");
        Files.write(Paths.get(REPORTS, "umsatz-chart.rptdesign"),
            chart.replaceFirst("id=\"1\">", "id=\"1\"><text-property name=\"title\">Ums\u00e4tze</text-property>").getBytes("UTF-8"));
        s_tomcat = new Tomcat();
        s_tomcat.setBaseDir(new File("target/test-tomcat").getAbsolutePath());
        // Port 0 lets the system pick free ports for both connectors. The actual ports are read
        // back once Tomcat has started.
        s_tomcat.setPort(0);
        Connector https = new Connector();
        https.setPort(0);
        https.setScheme("https");
        https.setSecure(true);
        // With SSLEnabled and the generated keystore, this connector serves https. Its port is
        // passed as https_port in the CAS test.
        https.setProperty("SSLEnabled", "true");
        https.setProperty("keystoreFile", keystore.getPath());
        https.setProperty("keystorePass", "changeit");
        s_tomcat.getService().addConnector(https);
        // The context path /reportviewer is the prefix in s_url and in the image links the tests
        // follow.
        s_tomcat.addWebapp("/reportviewer", DOC_BASE.getPath());
        s_tomcat.start();
        // getConnector returns the default connector set up by setPort, so s_url is plain http.
        s_url = "http://localhost:" + s_tomcat.getConnector().getLocalPort() + "/reportviewer/";
        s_httpsPort = https.getLocalPort();
        // CasServer(0) also picks a free port, which the CAS test reads with getPort.
        s_cas = new CasServer(0);
    }

    /** Tomcat 7's leak checks fail on stop under Java 17, so the end of the test JVM ends Tomcat. */
    @AfterClass
    public static void stop()
    {
        s_cas.stop();
    }

    @After
    public void clearSettings()
    {
        System.clearProperty("erpln.oldStyle");
    }

    private static String get(String path) throws Exception
    {
        // Absolute URLs, such as the CAS login, are used as they are. Other paths are resolved
        // against s_url.
        HttpURLConnection connection = (HttpURLConnection) new URL(path.startsWith("http") ? path : s_url + path).openConnection();
        if (s_cookie != null)
        {
            connection.setRequestProperty("Cookie", s_cookie);
        }
        // Reading a header sends the request, so the stored cookie must be set before this point.
        // Only the name=value part before the first ';' is kept, and a newer Set-Cookie replaces
        // the stored one.
        if (connection.getHeaderField("Set-Cookie") != null)
        {
            s_cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
        }
        // HttpURLConnection throws from getInputStream for status 400 and above, so error bodies
        // are read from the error stream.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The result holds the status code, a space, the content type, a newline and then the
        // body. Tests can therefore check a prefix such as "200 image/png" or cut the body after
        // the first newline.
        return connection.getResponseCode() + " " + connection.getContentType() + "\n" + new String(in.readAllBytes(), "UTF-8");
    }

    private static File cached(String name)
    {
        // Expected cache location of files fetched for the ERP route: host folder, then the full
        // BSE path, then report.
        return new File(DOC_BASE, "reportdesigns/localhost/" + BSE + "/report/" + name);
    }

    @Test
    public void erpReportIsFetchedAndRendered() throws Exception
    {
        // The url-encoded __connParams is expected decoded in the page, under both connParams and
        // __connParams. since is given as month/day/year and is shown as year-month-day without
        // zero padding.
        String page = get("reportviewer?" + ERP + "&__reportName=orders&__dataFileName=orders-2024.txt&since=3/1/2024&customer=ACME&__connParams=user%3Djdoe");
        assertTrue(page, page.contains("Customer: ACME; since: 2024-3-1; locale: de_DE; connParams: user=jdoe; __connParams: user=jdoe"));
        assertTrue(page.contains(">Orders<") && page.contains("date \u2013 read") && page.contains("ORD-1003"));
        assertTrue(cached("common.rptlibrary").isFile() && cached("orders.properties").isFile());
        // The cached design must reference the cached image by its file URI, so links in a fetched
        // design point into the cache.
        assertTrue(new String(Files.readAllBytes(cached("orders.rptdesign").toPath())).contains(cached("logo.png").toURI().toString()));
        // The '-' in the data file name is expected as '_' in the reporttmp copy.
        assertTrue(new File(DOC_BASE, "reporttmp/orders_2024.txt").isFile());
        // The greedy (?s).* makes this pick the last <img> in the page. Its src, minus
        // /reportviewer/, is fetched relative to s_url.
        String image = page.replaceFirst("(?s).*<img [^>]*src=\"/reportviewer/([^\"]+)\".*", "$1");
        assertTrue(get(image).startsWith("200 image/png"));

        // In old-style mode the design is expected as a flat file reportdesigns/localhost/orders.
        // connParams is expected as null when no __connParams is given.
        System.setProperty("erpln.oldStyle", "true");
        page = get("reportviewer?" + ERP + "&__reportName=orders&since=3/1/2024");
        assertTrue(page, page.contains("since: 2024-3-1; locale: de_DE; connParams: null"));
        assertTrue(new File(DOC_BASE, "reportdesigns/localhost/orders").isFile());
    }

    @Test
    public void frameIsForwardedToTheFrameset() throws Exception
    {
        // With __frame=true and a data file, the page is expected in locale en. Without a data
        // file, the de_DE locale applies again.
        String page = get("reportviewer?" + ERP + "&__reportName=orders&__dataFileName=orders-2024.txt&since=3/1/2024&__frame=true");
        assertTrue(page, page.contains("since: 2024-3-1; locale: en;") && page.contains("ORD-1001"));
        page = get("reportviewer?" + ERP + "&__reportName=orders&since=3/1/2024&__frame=true");
        assertTrue(page, page.contains("since: 2024-3-1; locale: de_DE;"));
    }

    @Test
    public void directReportWithChartAndDates() throws Exception
    {
        // The sizes are expected at three quarters of the requested numbers: 600 by 300 becomes
        // 450pt by 225pt. The chart test below shows the same ratio for 800 by 400.
        String page = get("reportviewer?__report=" + REPORTS + "/sales-chart.rptdesign&width=600&height=300");
        assertTrue(page, page.contains("<body scroll=\"auto\" class="));
        assertTrue(page.contains("width: 450pt; height: 225pt;"));
        page = get("reportviewer?__report=" + REPORTS + "/umsatz-chart.rptdesign&width=600&height=300");
        assertTrue(page, page.contains("<title>Ums\u00e4tze</title>"));
        // The time after the date is dropped from the shown since value, and __locale fr-FR is
        // expected as fr_FR.
        page = get("reportviewer?__report=" + REPORTS + "/orders.rptdesign&since=12/24/2023%2011:30:00&__locale=fr-FR");
        assertTrue(page, page.contains("since: 2023-12-24; locale: fr_FR"));
        // %3Ci%3E decodes to <i>, and this path lies outside DOC_BASE. The error must echo the
        // path HTML-escaped, with no raw <i> and no stack trace lines.
        page = get("reportviewer?__report=" + BSE + "/report/%3Ci%3Eorders.rptdesign");
        assertTrue(page, page.contains("Report design outside the web application's folder: " + BSE + "/report/&lt;i&gt;orders"));
        assertFalse(page.contains("<i>") || page.contains("\tat "));
    }

    @Test
    public void errorPages() throws Exception
    {
        // Error pages are checked for a request without parameters, a report name that does not
        // exist, and a data file name that climbs out of the tmp folder. Each page must name its
        // exception.
        assertTrue(get("reportviewer").contains("java.lang.Exception: Report parameters not on url."));
        assertTrue(get("reportviewer?" + ERP + "&__reportName=missing").contains(
            "ReportStatusException: Report design is unavailable on the ERP LN system\n"));
        assertTrue(get("reportviewer?" + ERP + "&__reportName=orders&__dataFileName=../report/orders.properties").contains(
            "ReportStatusException: File could not be copied from ERP system"));
    }

    @Test
    public void logSettingsAreCreatedAtStart() throws Exception
    {
        // ServerProperties puts log.properties in the web application's folder when no
        // configLocation context parameter names another folder.
        assertTrue(new File(DOC_BASE, "log.properties").isFile());
        assertEquals(Log4jProperties.ERROR, Log4jProperties.getInstance().getLogLevel());
        // The doubled separator is part of the log file path the application builds, so it is
        // asserted as is.
        assertEquals(DOC_BASE + File.separator + File.separator + "reportviewer.log", Log4jProperties.getInstance().getLogFile());
    }

    @Test
    public void chartsAreSizedAndLocalized() throws Exception
    {
        String chart = "chart?__report=" + REPORTS + "/sales-chart.rptdesign&width=800&height=400";
        get(chart);
        // Only the second of two identical requests is checked. There, 800 by 400 is expected as
        // 600pt by 300pt.
        String page = get(chart);
        assertTrue(page, page.contains("<body scroll=\"auto\" class=") && page.contains("width: 600pt; height: 300pt;"));
        // Here connParams arrives without the __ prefix and is shown as given, and __locale fr_FR
        // is kept.
        page = get("chart?__report=" + REPORTS + "/orders.rptdesign&width=8&height=4&since=3/1/2024&__locale=fr_FR&connParams=c1");
        assertTrue(page, page.contains("since: 2024-3-1; locale: fr_FR; connParams: c1"));
        page = get("chart?__report=" + BSE + "/report/%3Ci%3Eorders.rptdesign");
        assertTrue(page, page.contains("Report design outside the web application's folder: " + BSE + "/report/&lt;i&gt;orders"));
        assertFalse(page.contains("<i>") || page.contains("\tat "));
    }

    @Test
    public void xlsExportInTwoSteps() throws Exception
    {
        // With __format=xls, the first step answers text/plain with the path of a temporary file
        // whose name starts with xls and ends with rpt.
        String answer = get("chart?__report=" + REPORTS + "/orders.rptdesign&__format=xls&since=3/1/2024&__connParams=c2");
        assertTrue(answer, answer.startsWith("200 text/plain"));
        File file = new File(answer.substring(answer.indexOf('\n') + 1));
        assertTrue(file.getName().startsWith("xls") && file.getName().endsWith("rpt") && file.isFile());
        // The second step serves that file as an Excel document. Afterwards the file is expected
        // to disappear, polled up to 50 times at 20 ms, about one second in total.
        String xls = get("chart?__xlsfile=" + file);
        assertTrue(xls, xls.startsWith("200 application/vnd.ms-excel") && xls.contains("connParams: c2"));
        for (int i = 0; i < 50 && file.exists(); i++)
        {
            Thread.sleep(20);
        }
        assertFalse(file.exists());
        // A __xlsfile outside the temporary export files is refused with status 500.
        assertTrue(get("chart?__xlsfile=" + new File(BSE, "report/orders.rptdesign")).startsWith("500 "));

        // The same export through a POST body. %2526 and %253D are encoded twice, so form decoding
        // gives a%26b%3Dc. The page is expected to show a&b=c, HTML-escaped as a&amp;b=c.
        HttpURLConnection post = (HttpURLConnection) new URL(s_url + "chart").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("__report=" + REPORTS + "/orders.rptdesign&__format=xls&since=3/1/2024&connParams=a%2526b%253Dc").getBytes("UTF-8"));
        // The POST response body is the file path, which feeds straight into the second step.
        xls = get("chart?__xlsfile=" + new String(post.getInputStream().readAllBytes(), "UTF-8"));
        assertTrue(xls, xls.contains("connParams: a&amp;b=c"));
    }

    @Test
    public void singleSignOnThroughCas() throws Exception
    {
        String cas = "http://localhost:" + s_cas.getPort() + "/cas/";
        // A ticket is appended after pt=. __connParams PGT_TBD is expected to come back as a
        // PGT:PGT- value, while connParams keeps PGT_TBD.
        String sso = "reportviewer?" + ERP + "&__reportName=orders&since=3/1/2024&__connParams=PGT_TBD&ssouser=jdoe&cas=" + cas
            + "&https_port=" + s_httpsPort + "&pt=";
        // Clearing the cookie starts a new session. The following request with pt=used keeps that
        // cookie and is still expected to show the PGT.
        s_cookie = null;
        // The body of the CAS login answer is the ticket, taken after the first newline of get's
        // result.
        String ticket = get(cas + "login?user=jdoe&service=" + URLEncoder.encode(s_url + "reportviewer", "UTF-8"));
        String page = get(sso + ticket.substring(ticket.indexOf('\n') + 1));
        assertTrue(page, page.contains("connParams: PGT_TBD; __connParams: PGT:PGT-"));
        assertTrue(get(sso + "used").contains("__connParams: PGT:PGT-"));

        s_cookie = null;
        // An unknown ticket must produce the failure message with the escaped INVALID_TICKET code
        // and no hint. A ticket issued for another service produces INVALID_SERVICE with a hint.
        page = get(sso + "unknown");
        assertTrue(page, page.contains("Did not get the PGT from the CAS-server: " + cas + " for service " + s_url + "reportviewer."));
        assertTrue(page.contains("code=&quot;INVALID_TICKET&quot;") && !page.contains("Hint:"));
        s_cookie = null;
        ticket = get(cas + "login?user=jdoe&service=http://elsewhere/");
        page = get(sso + ticket.substring(ticket.indexOf('\n') + 1));
        assertTrue(page, page.contains("INVALID_SERVICE&quot;") && page.contains("Hint: "));
        s_cookie = null;
        // Without https_port the request is refused, because the callback must be an https call.
        page = get(sso.replace("&https_port=" + s_httpsPort, "") + "any");
        assertTrue(page, page.contains("Callback should be a https-call."));
    }
}
