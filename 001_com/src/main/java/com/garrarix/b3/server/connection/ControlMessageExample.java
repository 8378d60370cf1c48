/*
 * Runs a command-line demonstration of BusListenerImpl. An anonymous ServerCallBack has instances
 * that print their DB_initialize arguments, and it feeds a listener named ExampleServer. Each
 * argument becomes a request control busdoc, and the reply action parameter or the reply error is
 * printed. The reply to the last connection/create is remembered, so a later bare
 * connection/release targets that connection.
 */
package com.garrarix.b3.server.connection;

import com.garrarix.b3.server.ServerCallBack;
import com.garrarix.b3.server.ServerRuntimeInstance;
import com.garrarix.b3.server.ui.BaseServerUI;
import com.eibus.co.Action;
import com.eibus.co.BusDoc;
import com.eibus.co.Control;

/**
 * Example: plays the bus and a small backend. Each argument is an action, optionally followed by
 * '=' and its parameter (connection/create=3jdoe); a connection/release without parameter releases
 * the connection created last. Each control busdoc goes to a BusListenerImpl and its reply is printed.
 */
public class ControlMessageExample
{
    public static void main(String[] args)
    {
        // Every instance this backend creates has no dialog, so it models a server without a UI.
        // Release and stop only print.
        ServerCallBack backend = new ServerCallBack()
        {
            public ServerRuntimeInstance createServerRuntimeInstance()
            {
                return new ServerRuntimeInstance()
                {
                    public BaseServerUI getServerDialog()
                    {
                        return null;
                    }

                    public void DB_initialize(int appDomain, String parameter)
                    {
                        System.out.println("backend: DB_initialize(" + appDomain + ", \"" + parameter + "\")");
                    }
                };
            }

            public void releaseServerRuntimeInstance(ServerRuntimeInstance instance)
            {
                System.out.println("backend: instance released");
            }

            public void stopAndClose(int reason)
            {
                System.out.println("backend: stopAndClose(" + reason + ")");
            }
        };
        BusListenerImpl listener = new BusListenerImpl(backend, "ExampleServer");
        String lastConnection = null;
        for (String arg : args)
        {
            // The argument is split at the first '=' only. So connection/create=3jdoe gives type
            // connection/create and parameter 3jdoe, any later '=' stays in the parameter, and an
            // argument without '=' leaves the parameter null.
            int idx = arg.indexOf('=');
            String type = idx < 0 ? arg : arg.substring(0, idx);
            String parameter = idx < 0 ? null : arg.substring(idx + 1);
            // A bare release falls back to the remembered connection. Before any create has been
            // answered, that value is still null.
            if (parameter == null && "connection/release".equals(type))
            {
                parameter = lastConnection;
            }
            // The true flag makes the control a request. BusListenerImplTest expects a control
            // built with false to get neither a reply action nor an error.
            BusDoc busdoc = new BusDoc(new Control(new Action(type, parameter), true));
            listener.onReceive(busdoc);
            // The reply is read back from the same busdoc object once onReceive has returned.
            if (busdoc.getReplyAction() != null)
            {
                if ("connection/create".equals(type))
                {
                    // Only a create reply updates lastConnection, because its parameter is the ID
                    // that a later release needs.
                    lastConnection = busdoc.getReplyAction().getActionParameter();
                }
                System.out.println(type + " -> " + busdoc.getReplyAction().getActionParameter());
            }
            if (busdoc.getReplyError() != null)
            {
                System.out.println(type + " -> error: " + busdoc.getReplyError());
            }
        }
    }
}
