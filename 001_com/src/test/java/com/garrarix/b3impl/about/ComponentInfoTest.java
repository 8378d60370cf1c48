/*
 * Runs the main method of each listed component-info command by reflection, with standard output
 * captured in a buffer. It then checks the printed summary, the single-value Patch option, the A
 * option and the help text. run restores System.out in a finally block even when main throws. It
 * converts platform line separators to \n, so the assertions hold on any operating system.
 */
package com.garrarix.b3impl.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.Test;

public class ComponentInfoTest
{
    private static final String[] COMMANDS = {
        "com.calravio.soap.about.SOAPConnectorComponentInfo",
        "com.garrarix.b3impl.about.AdapterComponentInfo",
        "com.garrarix.owimpl.b3.dotnet.DotNetServerComponentInfo",
        "com.garrarix.owimpl.xmlconnector.about.XmlConnectorComponentInfo",
        "com.selnedor.ow.BaanERP.BaanDBDriverAdapterComponentInfo" };

    private static String run(String command, String... args) throws Exception
    {
        Method main = Class.forName(command).getMethod("main", String[].class);
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try
        {
            // The cast to Object passes the array as main's single argument instead of spreading
            // it as varargs.
            main.invoke(null, (Object) args);
        }
        finally
        {
            System.setOut(out);
        }
        return buffer.toString("UTF-8").replace(System.lineSeparator(), "\n");
    }

    @Test
    public void eachCommandPrintsItsValuesAndUsage() throws Exception
    {
        for (String command : COMMANDS)
        {
            String summary = run(command);
            assertTrue(command, summary.contains("\nVersion          : 6.2\n"));
            assertTrue(command, summary.matches("(?s).*\nBuild date       : [^\n]+ UTC\n"));
            assertEquals(command, "4\n", run(command, "Patch"));
            String all = run(command, "A");
            // The A output must start with the same lines as the default summary, up to the Build
            // date line.
            assertTrue(command, all.startsWith(summary.substring(0, summary.indexOf("Build date"))));
            assertTrue(command, all.contains("Config spec      : #Middleware-3_11"));
            // The h and v options are expected to print identical text that starts with a syntax
            // line naming the command class.
            assertTrue(command, run(command, "h").startsWith("Syntax: " + command + " [A|B|c|d|g|h|P|V]\n"));
            assertEquals(command, run(command, "h"), run(command, "v"));
        }
    }
}
