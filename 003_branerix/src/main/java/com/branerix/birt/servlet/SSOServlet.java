/*
 * Handles the client side of CAS proxy authentication for the report viewer. On a session's first
 * SSO request, sendPGTRequest validates the proxy ticket through CAS proxyValidate and names this
 * application's "/sso" path as an HTTPS callback. CAS calls doGet there with a pgtIou/pgtId pair,
 * which waits in a static table. When the validation reply names that pgtIou, the pair is swapped
 * for the PGT kept in the session. Later, sendPTRequest uses that PGT to ask CAS for a proxy
 * ticket for a given target service.
 */
package com.branerix.birt.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SSOServlet extends HttpServlet {

	/**
	 * Maps each pgtIou to its pgtId between the callback in doGet and the lookup in
	 * sendPGTRequest. Hashtable's synchronized methods let the two run on different request
	 * threads. An entry is removed once it is looked up.
	 */
	private static Hashtable s_pgts = new Hashtable(); // Todo: when to remove from
															// this hashtable? if the
															// servlet gets restarted it
															// is gone, that is not a
															// problem

	public static String send(String casName, String send) throws Exception {
		String url = casName + send;
		URLConnection conn = new URL(url).openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);

		InputStream is = conn.getInputStream();
		InputStreamReader r = new InputStreamReader(is, "UTF8");
		StringBuffer response = new StringBuffer();
		char[] chars = new char[4096 * 4];
		try {
			int i = r.read(chars);
			while (i > 0) {
				response.append(new String(chars, 0, i));
				i = r.read(chars);
			}
		} finally {
			r.close();
			is.close();
		}

		return response.toString();
	}

	public static String sendPTRequest(HttpSession session, String targetService,
			String cas) throws Exception {// send request for proxy ticket

		String pgt = (String) session.getAttribute("sso.pgt");
		if (pgt == null || pgt.equals("")) {
			throw new RuntimeException("No PGT available");
		}
		// The target service is URL-encoded, but the PGT is appended as stored. The result is the
		// text of the first cas:proxyTicket element, and getValue throws if the reply has none.
		String send = "proxy?targetService=" + URLEncoder.encode(targetService, "UTF-8") + "&pgt="
				+ session.getAttribute("sso.pgt");
		String resp = send(cas, send);
		Document doc = getDocument(resp);
		String text = getValue(doc, "cas:proxyTicket");
		return text;
	}

	public static boolean sendPGTRequest(HttpServletRequest req,
			HttpServletResponse resp, String pt, HttpSession session, String cas,
			String httpsPort) throws IOException {

		String resp_s = "no xml yet", service = "no service yet", callback = "no callback yet";
		try {

			// check pt
			if (pt == null || pt.equals("")) {
				throw new RuntimeException("No PT available");
			}

			// send the PTValidate and get the PGT
			service = getServiceName(req);

			int idx = service.lastIndexOf('/');
			callback = service.substring(0, idx) + "/sso";

			if (httpsPort != null) {
				callback = callback.replaceFirst("http:", "https:");
				callback = callback.replaceFirst(":[0-9].+?/", ":" + httpsPort + "/");
			}

			// Without httpsPort, an http callback is refused before any CAS call is made.
			if (!callback.startsWith("https:")) {
				throw new RuntimeException(
						"Callback should be a https-call.");
			}
			// The service is sent unencoded and the ticket encoded. The reply must carry both
			// cas:user and cas:proxyGrantingTicket, or getValue throws into the error page below.
			resp_s = send(cas, "proxyValidate?service=" + service + "&ticket=" + URLEncoder.encode(pt, "UTF-8")
					+ "&pgtUrl=" + callback);

			Document doc = getDocument(resp_s);

			String user = getValue(doc, "cas:user");
			String resp_pgtIou = getValue(doc, "cas:proxyGrantingTicket");

			// If no callback entry exists for this pgtIou, get returns null and "sso.pgt" is set
			// to null. The next request then runs validation again, and sendPTRequest refuses a
			// null PGT.
			String pgt = (String) s_pgts.get(resp_pgtIou);
			s_pgts.remove(resp_pgtIou);
			session.setAttribute("sso.user", user);
			session.setAttribute("sso.pgt", pgt);
			return true;

		} catch (Exception e) {
			// Every failure writes an HTML diagnostic page, with each value escaped by normalize,
			// and returns false, so handleRequest stops without writing more.
			resp.setContentType("text/html; charset=utf-8");
			PrintWriter r = resp.getWriter();
			r.println("<html><body><pre>");
			r.println("Did not get the PGT from the CAS-server: " + normalize(cas)
					+ " for service " + normalize(service) + ".");
			if (resp_s.indexOf("INVALID_SERVICE") != -1) {
				r
						.println("Hint: do the Report Viewer parameters as given in the WebTop admin-console match the service?");
			}

			r.println("");
			r.println("Callback url: " + normalize(callback));
			r.println("");
			r.println("Returned xml:");
			r.println(normalize(resp_s));
			r.println("");
			r.println("Reason:");
			r.println(normalize(e.toString()));
			r.println("");
			r.println("Current trustStore (javax.net.ssl.trustStore): "
					+ System.getProperty("javax.net.ssl.trustStore"));
			r.println("</pre></body></html>");
			r.flush();
			r.close();

		}
		return false;
	}

	public static Document getDocument(String resp) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// no DOCTYPE, so no external entities are resolved
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		StringReader sr = new StringReader(resp);
		Document doc = db.parse(new InputSource(sr));
		return doc;
	}

	public static String getValue(Document doc, String name) {
		String value = null;
		if (doc != null) {
			NodeList proxy = doc.getElementsByTagName(name);
			if (proxy != null && proxy.getLength() > 0) {
				value = proxy.item(0).getTextContent();
			}
		}
		if (value != null) {
			return value;
		} else {
			throw new RuntimeException(
					"Could not get the text value of xml-node with tag: " + name + ".");
		}

	}

	/**
	 * Acts as the CAS callback endpoint. Requests carrying a pgtIou store the pair; any other
	 * request gets an empty reply.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws IOException { // called when PGTIOU/PGT are send from CAS-server
		// cas stores and extracts the pgtIou and pgtId
		if (req.getParameter("pgtIou") != null) {
			String pgtIou = req.getParameter("pgtIou");
			String pgtId = req.getParameter("pgtId");
			s_pgts.put(pgtIou, pgtId);
		}

	}

	/**
	 * Builds the value sent to CAS as the service. It is the request URL with the host replaced by
	 * its canonical DNS name when resolution succeeds, and with any query string cut off.
	 */
	private static String getServiceName(HttpServletRequest req) {
		String service = HttpUtils.getRequestURL(req).toString();
		try {
			String hostName = req.getServerName();
			String newHostName = InetAddress.getByName(hostName)
					.getCanonicalHostName();
			service = service.replaceFirst(hostName, newHostName);
		} catch (Exception e) {

		}
		int idx = service.indexOf('?');
		if (idx != -1) {
			service = service.substring(0, idx);
		}
		return service;
	}

	/**
	 * Escapes text for the HTML pages. <, >, & and " become entities, CR, LF and tab become
	 * numeric references such as "&#10;", other chars below 0x20 are dropped, and null gives "".
	 */
	public static String normalize(String string) {
		StringBuffer str = new StringBuffer();
		int len = (string != null) ? string.length() : 0;
		for (int i = 0; i < len; i++) {
			char ch = string.charAt(i);
			switch (ch) {
			case '<':
				str.append("&lt;");
				break;
			case '>':
				str.append("&gt;");
				break;
			case '&':
				str.append("&amp;");
				break;
			case '"':
				str.append("&quot;");
				break;
			case '\r':
			case '\n':
			case '\t':
				str.append("&#");
				str.append(Integer.toString(ch));
				str.append(';');
				break;
			default:
				if (ch >= 0x20) {
					str.append(ch);
				}
			}
		}
		return (str.toString());

	}

}// end of class SSOServlet
