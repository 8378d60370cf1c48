/*
 * Reports build metadata for the SOAP connector, both through the installation-info interface and
 * as a small command-line tool. Each value is stored as a three-element array, and every getter
 * passes its array through nullIfNotReplaced, which yields null when element 0 still equals the
 * joined marker held in elements 1 and 2. The static helpers getInfoString and getAllInfo read
 * those getters through one shared instance and pass the results through filter, so a missing
 * value prints as Unknown. main picks one report from the first character of its first argument.
 */
package com.calravio.soap.about;

import com.garrarix.b3impl.about.IInstallationComponentInfo;

/**
 * Represents the version info added to the build process.
 * The version info is just plain text that cannot be modified after it was compiled.
 */
public class SOAPConnectorComponentInfo implements IInstallationComponentInfo
{
    /**
     * we keep a private instance of this class so we can build info strings from its data
     */
    private static IInstallationComponentInfo s_instance = new SOAPConnectorComponentInfo();

    /**
     * Each array holds the value in element 0 and a marker split across elements 1 and 2; only
     * element 0 is ever returned. These arrays are initialised after s_instance in static order,
     * so a constructor that read them would see null, which is why they are read only from the
     * getters.
     */
    private static final String[] B3VERSIONSTRING = { "6.2", "B3VeRsIoN", "sTrInG" };
    private static final String[] B3PATCHLEVEL = { "4", "B3PaTcH", "lEvEl" };
    private static final String[] B3BUILDNUMBER = { "129", "B3BuIlD", "nUmBeR" };
    private static final String[] BUILDGUID = { "20080521110435833011130195150325", "BuIlD", "gUiD" };
    private static final String[] BUILDDATE = { "11:23:50 21-05-2008 UTC", "BuIlD", "dAtE" };
    private static final String[] CCCONFIGSPEC = { "#Middleware-3_11.buildhost1.example OW6_2_3 6.2.4.129" + "\ntime 21-May-2008.13:0\nelement * " + "...\\Middleware-3_11\\LATEST -nocheckout" + "\nelement * MW3_10 -nocheckout"
            + "\nelement \\middleware\\... \\main\\0 -nocheckout\nelement * \\main\\0 -nocheckout\nend time\n", "CoNfIg", "SpEc" };
    private static final String[] COPYRIGHT = { "Copyright (c) 2007 Example Software. All rights reserved. www.vendor.example.", "B3CoPyRiGhT", "sTrInG" };

    /**
     * Substituted by filter for any value that nullIfNotReplaced turned into null.
     */
    private static final String UNKNOWN_STRING = "Unknown";


    public String getComponentName()
    {
        // Fixed text rather than a marker array, so it is never checked or filtered and heads both
        // info strings.
        return "Connector for SOAP";
    }


    /**
     * Returns null if the build process did not replace the placeholder value.
     */
    private static String nullIfNotReplaced(String[] data)
    {
        // Example: {"XY", "X", "Y"} gives null because "X" + "Y" equals "XY", while any other
        // element 0 is returned as is; the array needs at least three elements, and a null element
        // 0 would throw here.
        if (data[0].equals(data[1] + data[2]))
        {
            return null;
        }
        return data[0];
    }


    private static String filter(String value)
    {
        if (value == null)
        {
            return UNKNOWN_STRING;
        }
        return value;
    }


    public static String getInfoString()
    {
        StringBuffer buf = new StringBuffer();

        // Labels are padded to one width so the values line up in a column; getAllInfo appends
        // further lines in the same layout.
        buf.append(s_instance.getComponentName()).append("\n\n").append(s_instance.getCopyrightMessage()).append("\n").append("\nVersion          : ").append(filter(s_instance.getVersion())).append(
                "\nPatch level      : ").append(filter(s_instance.getPatchLevel())).append("\nBuild            : ").append(filter(s_instance.getBuildNumber()));

        return buf.toString();
    }


    public static String getAllInfo()
    {
        StringBuffer buf = new StringBuffer();

        // Builds on getInfoString, so the full report is the short one followed by GUID, build
        // date and config spec.
        buf.append(getInfoString()).append("\n").append("\nBuild GUID       : ").append(filter(s_instance.getBuildGuid())).append("\nBuild date       : ").append(filter(s_instance.getBuildDateString())).append("\nConfig spec      : ").append(
                filter(s_instance.getSourceControlConfiguration()));

        return buf.toString();
    }


    public static void main(String[] args)
    {
        // The value '\0' marks the no-argument case tested in the default branch; only the first
        // character is read, so "All" selects A, and an empty first argument makes charAt throw
        // StringIndexOutOfBoundsException.
        char option = '\0';
        if (args.length > 0)
        {
            option = args[0].charAt(0);
        }

        // Matching is case-sensitive, so "a" is not 'A' and falls through to the default branch,
        // which prints the usage text.
        switch (option)
        {

            // List all version information
            case 'A':
                System.out.println(getAllInfo());
                break;

            // List the build number
            case 'B':
                System.out.println(filter(s_instance.getBuildNumber()));
                break;

            // List the source control configuration
            case 'c':
                System.out.println(filter(s_instance.getSourceControlConfiguration()));
                break;

            // List the build date
            case 'd':
                System.out.println(filter(s_instance.getBuildDateString()));
                break;

            // List the build GUID
            case 'g':
                System.out.println(filter(s_instance.getBuildGuid()));
                break;

            // List the patch level
            case 'P':
                System.out.println(filter(s_instance.getPatchLevel()));
                break;

            // List the version
            case 'V':
                System.out.println(filter(s_instance.getVersion()));
                break;

            // none of the above? Give help
            case 'h':
            // 'h' shares this branch with every unknown letter; since it is never '\0' it always
            // gets the usage text.
            default:
                if (option == '\0')
                {
                    // no command line argument? Give info on all we know (not detailed)
                    System.out.println(getInfoString());
                    // also print the build date
                    System.out.println("Build date       : " + filter(s_instance.getBuildDateString()));
                }
                else
                {
                    // unknown argument? Give instruction on correct usage
                    System.out.println("Syntax: " + s_instance.getClass().getName() + " [A|B|c|d|g|h|P|V]");
                    System.out.println("\t(no options) - User readable information");
                    System.out.println("\t           A - print all version information");
                    System.out.println("\t           B - print only the build nr");
                    System.out.println("\t           c - print only the source control configuration");
                    System.out.println("\t           d - print only the build date");
                    System.out.println("\t           g - print only the build GUID");
                    System.out.println("\t           h - print this help");
                    System.out.println("\t           P - print only the patch level");
                    System.out.println("\t           V - print only the version");
                }
                break;
        }
    }


    public String getVersion()
    {
        return nullIfNotReplaced(B3VERSIONSTRING);
    }


    public String getPatchLevel()
    {
        return nullIfNotReplaced(B3PATCHLEVEL);
    }


    public String getBuildNumber()
    {
        return nullIfNotReplaced(B3BUILDNUMBER);
    }


    public String getBuildGuid()
    {
        return nullIfNotReplaced(BUILDGUID);
    }


    public String getBuildDateString()
    {
        return nullIfNotReplaced(BUILDDATE);
    }


    public String getSourceControlConfiguration()
    {
        return nullIfNotReplaced(CCCONFIGSPEC);
    }


    public String getCopyrightMessage()
    {
        return nullIfNotReplaced(COPYRIGHT);
    }

}
