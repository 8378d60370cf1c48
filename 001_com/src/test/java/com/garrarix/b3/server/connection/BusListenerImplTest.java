/*
 * Drives BusListenerImpl with request control busdocs and checks their replies against a recording
 * backend. The backend appends one entry per call to m_calls, so the tests compare call order as a
 * list string. m_instanceModel switches createServerRuntimeInstance to return null. send builds
 * and delivers a busdoc. reply also requires a reply action of the same type and no error, then
 * returns that action's parameter.
 */
package com.garrarix.b3.server.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.garrarix.b3.server.ServerCallBack;
import com.garrarix.b3.server.ServerRuntimeInstance;
import com.garrarix.b3.server.ui.BaseServerUI;
import com.eibus.co.Action;
import com.eibus.co.BusDoc;
import com.eibus.co.Control;

public class BusListenerImplTest
{
    private final List<String> m_calls = new ArrayList<String>();

    private boolean m_instanceModel = true;

    /**
     * JUnit creates a new test object for each test method, so each test gets its own listener and
     * an empty m_calls.
     */
    private final BusListenerImpl m_listener = new BusListenerImpl(new ServerCallBack()
    {
        public ServerRuntimeInstance createServerRuntimeInstance()
        {
            if (!m_instanceModel)
            {
                return null;
            }
            return new ServerRuntimeInstance()
            {
                public BaseServerUI getServerDialog()
                {
                    return null;
                }

                public void DB_initialize(int appDomain, String parameter)
                {
                    m_calls.add("init " + appDomain + " " + parameter);
                }
            };
        }

        public void releaseServerRuntimeInstance(ServerRuntimeInstance instance)
        {
            m_calls.add("release");
        }

        public void stopAndClose(int reason)
        {
            m_calls.add("stop " + reason);
        }
    }, "TestServer");

    private BusDoc send(String type, String parameter)
    {
        BusDoc busdoc = new BusDoc(new Control(new Action(type, parameter), true));
        m_listener.onReceive(busdoc);
        return busdoc;
    }

    private String reply(String type, String parameter)
    {
        BusDoc busdoc = send(type, parameter);
        assertNull(busdoc.getReplyError());
        assertEquals(type, busdoc.getReplyAction().getActionType());
        return busdoc.getReplyAction().getActionParameter();
    }

    @Test
    public void connectionsAreCreatedInitializedAndReleased()
    {
        String first = reply("connection/create", null);
        // The mixed-case type checks that action types match regardless of case. The leading digit
        // of the parameter becomes the application domain and the rest the parameter, so 3jdoe
        // gives init 3 followed by the name. A null parameter gives -1 and an empty string.
        String second = reply("Connection/Create", "3jdoe");
        assertTrue(first.matches("\\d+-\\d+"));
        assertEquals("[init -1 , init 3 jdoe]", m_calls.toString());
        // The release reply echoes the ID as "Released " plus the ID. A second release of the same
        // ID must fail with an error naming it.
        assertEquals("Released " + second, reply("connection/release", second));
        assertEquals("release", m_calls.get(2));
        assertEquals("Server: Error Releasing ServerImpl instance with ID " + second,
            send("connection/release", second).getReplyError());

        // A non-digit first character fails the integer parse, and the parse message is carried
        // into the error reply.
        BusDoc noDigit = send("connection/create", "xjdoe");
        assertEquals("Server: Error initializing ServerImpl instance, For input string: \"x\"", noDigit.getReplyError());
        m_instanceModel = false;
        assertTrue(send("connection/create", null).getReplyError().contains("Connection/Instance model not implemented"));
    }

    @Test
    public void serverActionsAreAnswered()
    {
        assertEquals("", reply("ping", null));
        assertEquals("TestServer 1.0", reply("gettypeandversion", null));
        assertEquals("", reply("reset", null));
        // getstats is expected as ten '#'-separated fields, with index 4 equal to 1 after the
        // preceding ping, gettypeandversion and reset.
        String[] stats = reply("getstats", null).split("#");
        assertEquals(10, stats.length);
        assertEquals("1", stats[4]);
        assertEquals("Unknown Action Type 'foo' in Control Message", send("foo", null).getReplyError());
        // A control built with false is not answered at all: neither a reply action nor an error
        // is set.
        BusDoc notRequest = new BusDoc(new Control(new Action("ping", null), false));
        m_listener.onReceive(notRequest);
        assertNull(notRequest.getReplyAction());
        assertNull(notRequest.getReplyError());
        // deactivate is expected to answer with an empty parameter and to stop the backend with
        // reason 2, which is the only recorded call in this test.
        assertEquals("", reply("deactivate", null));
        assertEquals("[stop 2]", m_calls.toString());
    }
}
