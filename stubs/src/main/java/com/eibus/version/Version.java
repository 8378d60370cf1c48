// Stand-in for the message bus's Version (outside code that no registry serves): the type and version of a server.
package com.eibus.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Version
{
    /**
     * @return the given type and the version that the build wrote into version.properties
     */
    public static String getTypeAndVersion(String type)
    {
        Properties properties = new Properties();
        try (InputStream in = Version.class.getResourceAsStream("version.properties"))
        {
            properties.load(in);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return type + " " + properties.getProperty("version");
    }
}
