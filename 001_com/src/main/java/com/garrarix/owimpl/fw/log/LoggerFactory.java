package com.garrarix.owimpl.fw.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the framework's loggers on top of java.util.logging.
 */
public class LoggerFactory
{
    private LoggerFactory()
    {
    }

    /**
     * @param packageName the package the logging class lives in
     * @param className the simple name of the logging class
     * @return a logger named packageName.className
     */
    public static ILogger createLogger(String packageName, String className)
    {
        final Logger logger = Logger.getLogger(packageName + "." + className);
        return new ILogger()
        {
            public void message(String message)
            {
                logger.info(message);
            }

            public void errorMessage(String message)
            {
                logger.log(Level.SEVERE, message);
            }
        };
    }
}
