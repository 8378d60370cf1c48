/*
 * Reports build and version details for one installed component through the
 * IInstallationComponentInfo getters, each backed by a three-element string array. A getter passes
 * its array to nullIfNotReplaced, which returns null when the value still equals its placeholder
 * key. The static report builders wrap those results in filter, so unset values print as
 * "Unknown". main and the static helpers all go through the shared s_instance, and because the
 * getters read only static constants, every instance gives identical answers.
 */
package com.garrarix.owimpl.xmlconnector.about;

import com.garrarix.b3impl.about.IInstallationComponentInfo;

/**
 * The XmlConnectorComponentInfo class provides the information
 * related to the XML connector. The static values below are
 * filled in by the build process with information for the particular build.
 */
public class XmlConnectorComponentInfo implements IInstallationComponentInfo
{
    //============================================================================================
    /** Shared instance used by the static helpers. */
    private static IInstallationComponentInfo s_instance = new XmlConnectorComponentInfo();

    /** @return name of the installed component. */
    public String getComponentName()
    {
        return "Connector for XML";
    }

    //============================================================================================
    /**
     * Constants for string replacement.
     * The first field is the value itself; the next two fields, concatenated,
     * form the placeholder key that the build replaces.
     */
    private static final String B3VERSIONSTRING[]
     = { "6.2","B3VeRsIoN","sTrInG"};

    private static final String B3PATCHLEVEL[]
     = { "4","B3PaTcH","lEvEl"};

    private static final String B3BUILDNUMBER[]
     = { "129","B3BuIlD","nUmBeR"};

    private static final String BUILDGUID[]
     = { "20080521110435833011130195150325","BuIlD","gUiD"};

    private static final String BUILDDATE[]
     = { "11:22:58 21-05-2008 UTC","BuIlD","dAtE"};

    /**
     * Contains several \n-separated lines, so option c and the config spec line of getAllInfo span
     * multiple output lines.
     */
    private static final String CCCONFIGSPEC[]
     = { "#Middleware-3_11.buildhost1.example OW6_2_3 6.2.4.129\ntime 21-May-2008.13:0\nelement * ...\\Middleware-3_11\\LATEST -nocheckout\nelement * MW3_10 -nocheckout\nelement \\middleware\\... \\main\\0 -nocheckout\nelement * \\main\\0 -nocheckout\nend time\n","CoNfIg","SpEc"};

    private static final String COPYRIGHT[]
     = { "Copyright (c) 2007 Example Vendor. All rights reserved. www.vendor.example.","B3CoPyRiGhT","sTrInG"};

    //============================================================================================
    /** Shown for values that were not replaced. */
    private static final String UNKNOWN_STRING = "Unknown";

    //============================================================================================
    /** Returns null if the value still equals its placeholder key. */
    private static String nullIfNotReplaced(String t[]) {
        // The value counts as unreplaced only on an exact, case-sensitive match with the two
        // halves joined. For B3BUILDNUMBER, "B3BuIlD" + "nUmBeR" gives "B3BuIlDnUmBeR", not "129",
        // so "129" is returned.
        if( t[0].equals( t[1] + t[2] ) ) {
            return null;
        }
        return t[0];
    }

    //============================================================================================
    /** Utility routine. */
    private static String filter(String t) {
        // Maps the null from nullIfNotReplaced to "Unknown" and returns any other string
        // unchanged.
        if( t == null ) {
           return UNKNOWN_STRING;
        }
        return t;
    }   

    //============================================================================================
    /** Utility routine. */
    public static String getInfoString()
    {
        return s_instance.getComponentName() + "\n\n" + s_instance.getCopyrightMessage() + "\n" +
               "\nVersion          : " + filter(s_instance.getVersion()) +
               "\nPatch level      : " + filter(s_instance.getPatchLevel()) +
               "\nBuild            : " + filter(s_instance.getBuildNumber());
    } 

    //============================================================================================
    /** Utility routine. */
    public static String getAllInfo()
    {
        // Adds a blank line and then the GUID, build date and config spec lines, so option A
        // output starts with the same text the no-argument case prints.
        return getInfoString() + "\n" +
               "\nBuild GUID       : " + filter(s_instance.getBuildGuid()) +
               "\nBuild date       : " + filter(s_instance.getBuildDateString()) +
               "\nConfig spec      : " + filter(s_instance.getSourceControlConfiguration());
    }

    //============================================================================================
    public static void main(String[] args)
    {
        // Stays zero without arguments, and the switch treats zero as the request for the short
        // report.
        char c = 0;
        if( args.length > 0 ) {
            // Only the first character is read, so "All" behaves like "A"; an empty string
            // argument makes charAt(0) throw StringIndexOutOfBoundsException.
            c = args[0].charAt(0);
        }
        // Case matters: 'V', 'P', 'B' and 'A' are upper case but 'g', 'd' and 'c' are lower case,
        // so "b" or "D" reach the help text.
        switch( c ) {
	        case 0:   System.out.println( getInfoString() );
	                  // After the short report this adds only the build date, without the GUID and
	                  // config spec that getAllInfo prints.
	                  System.out.println( "Build date       : " + filter(s_instance.getBuildDateString()) );
	                  break;
	        case 'V': System.out.println( filter(s_instance.getVersion()) );
	                  break;
	        case 'P': System.out.println( filter(s_instance.getPatchLevel()) );
	                  break;
	        case 'B': System.out.println( filter(s_instance.getBuildNumber()) );
	                  break;
	        case 'A': System.out.println( getAllInfo() );
	                  break;
	        case 'g': System.out.println( filter(s_instance.getBuildGuid()) );
	                  break;
	        case 'd': System.out.println( filter(s_instance.getBuildDateString()) );
	                  break;
	        case 'c': System.out.println( filter(s_instance.getSourceControlConfiguration()) );
	                  break;
	        // Catches every unmatched character, including 'h', which appears in the help text but
	        // has no case of its own.
	        default:
			          System.out.println( "Syntax: " + s_instance.getClass().getName() + " [A|B|c|d|g|h|P|V]" );
			          System.out.println( "\t(no options) - User readable information" );
			          System.out.println( "\t           A - print all version information" );
			          System.out.println( "\t           B - print only the build nr" );
			          System.out.println( "\t           c - print only the source control configuration" );
			          System.out.println( "\t           d - print only the build date" );
			          System.out.println( "\t           g - print only the build GUID" );
			          System.out.println( "\t           h - print this help" );
			          System.out.println( "\t           P - print only the patch level" );
			          System.out.println( "\t           V - print only the version" );
	                  break;
        }
    }

    //============================================================================================
    public String getVersion()           { return nullIfNotReplaced(B3VERSIONSTRING); }
    /**
     * Each getter yields its array's value, or null while that value still equals its placeholder
     * key.
     */
    public String getPatchLevel()       { return nullIfNotReplaced(B3PATCHLEVEL); }
    public String getBuildNumber()      { return nullIfNotReplaced(B3BUILDNUMBER); }
    public String getBuildGuid()        { return nullIfNotReplaced(BUILDGUID); }
    public String getBuildDateString()  { return nullIfNotReplaced(BUILDDATE); }
    public String getSourceControlConfiguration() { return nullIfNotReplaced(CCCONFIGSPEC); }
    public String getCopyrightMessage() { return nullIfNotReplaced(COPYRIGHT); }
}
