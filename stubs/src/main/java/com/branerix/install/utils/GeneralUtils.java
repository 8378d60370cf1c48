// Stand-in for the installer's GeneralUtils (the installer is served by no registry).
package com.branerix.install.utils;

import java.io.File;

public class GeneralUtils
{
    public static String endLine()
    {
        return System.lineSeparator();
    }

    /**
     * @return the file name with '/' and '\' turned into this system's separator
     */
    public static String fixFileName(String fileName)
    {
        return fileName.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }
}
