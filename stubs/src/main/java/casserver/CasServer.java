// Stand-in for a CAS server (a sign-in service): a small HTTP server on loopback under /cas/.
// login?service=&user= issues a service ticket; proxyValidate?service=&ticket=&pgtUrl= calls pgtUrl back over https
// with pgtIou and pgtId, then answers the user and the IOU; proxy?targetService=&pgt= answers a proxy ticket.
// Start: java ... casserver.CasServer <port>, with javax.net.ssl.trustStore set to trust the callback's certificate.
package casserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CasServer
{
    private final Map<String, String[]> m_serviceTickets = new ConcurrentHashMap<String, String[]>();

    private final Map<String, String> m_grantingTickets = new ConcurrentHashMap<String, String>();

    private final AtomicInteger m_counter = new AtomicInteger();

    private final HttpServer m_server;

    public CasServer(int port) throws IOException
    {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/cas/", this::handle);
        m_server.start();
    }

    public int getPort()
    {
        return m_server.getAddress().getPort();
    }

    public void stop()
    {
        m_server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        CasServer server = new CasServer(Integer.parseInt(args[0]));
        System.out.println("CAS stand-in at http://localhost:" + server.getPort() + "/cas/");
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String answer;
        // A real CAS server asks for credentials and redirects to the service with the ticket;
        // this stub instead takes the user from the query and answers the service ticket as the
        // response body.
        if (path.endsWith("/login"))
        {
            answer = newTicket("ST");
            m_serviceTickets.put(answer, new String[] { query.get("user"), query.get("service") });
        }
        else if (path.endsWith("/proxyValidate"))
        {
            answer = proxyValidate(query);
        }
        else if (path.endsWith("/proxy"))
        {
            // In this stub targetService is ignored and proxy tickets are never stored, so unlike
            // in CAS they cannot be validated afterwards.
            String user = query.get("pgt") == null ? null : m_grantingTickets.get(query.get("pgt"));
            answer = user == null ? failure("proxyFailure", "INVALID_TICKET", "PGT not recognized")
                : response("<cas:proxySuccess><cas:proxyTicket>" + newTicket("PT")
                    + "</cas:proxyTicket></cas:proxySuccess>");
        }
        else
        {
            answer = failure("authenticationFailure", "INVALID_REQUEST", "Unknown request " + path);
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private String proxyValidate(Map<String, String> query) throws IOException
    {
        String[] ticket = query.get("ticket") == null ? null : m_serviceTickets.remove(query.get("ticket"));
        if (ticket == null)
        {
            return failure("authenticationFailure", "INVALID_TICKET", "Ticket not recognized");
        }
        if (!ticket[1].equals(query.get("service")))
        {
            return failure("authenticationFailure", "INVALID_SERVICE", "Ticket was not issued for this service");
        }
        String iou = newTicket("PGTIOU");
        String pgt = newTicket("PGT");
        String pgtUrl = query.get("pgtUrl");
        if (pgtUrl == null || !pgtUrl.startsWith("https:"))
        {
            return failure("authenticationFailure", "INVALID_PROXY_CALLBACK", "The callback is no https URL");
        }
        try (InputStream in = new URL(pgtUrl + "?pgtIou=" + iou + "&pgtId=" + pgt).openStream())
        {
            in.readAllBytes();
        }
        m_grantingTickets.put(pgt, ticket[0]);
        return response("<cas:authenticationSuccess><cas:user>" + ticket[0] + "</cas:user><cas:proxyGrantingTicket>"
            + iou + "</cas:proxyGrantingTicket></cas:authenticationSuccess>");
    }

    private String newTicket(String prefix)
    {
        return prefix + "-" + m_counter.incrementAndGet() + "-" + Long.toHexString(System.nanoTime());
    }

    private static String failure(String element, String code, String text)
    {
        return response("<cas:" + element + " code=\"" + code + "\">" + text + "</cas:" + element + ">");
    }

    private static String response(String body)
    {
        return "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + body + "</cas:serviceResponse>";
    }

    private static Map<String, String> parse(String query) throws IOException
    {
        Map<String, String> values = new HashMap<String, String>();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int idx = pair.indexOf('=');
                if (idx > 0)
                {
                    values.put(pair.substring(0, idx), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                }
            }
        }
        return values;
    }
}
