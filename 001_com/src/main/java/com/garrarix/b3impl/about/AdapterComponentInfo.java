/*
 * Reports build and version details of the connector component, both through the
 * IInstallationComponentInfo getters and as text printed by main. Each detail is stored as a
 * three-element array holding a value and two filler halves. nullIfNotReplaced turns a detail into
 * null when its value equals the joined halves, and filter turns that null into Unknown for
 * display. getInfoString builds the short report, getAllInfo appends the build GUID, date and
 * config spec to it, and main picks one report or a single field from the first character of its
 * first argument.
 */
package com.garrarix.b3impl.about;

public class AdapterComponentInfo implements IInstallationComponentInfo {
	/**
	 * Single shared instance through which the static report methods and main call the getters, so
	 * they go through the interface methods rather than reading the arrays directly.
	 */
	private static IInstallationComponentInfo s_instance = new AdapterComponentInfo();

    // Each entry holds the value followed by the two halves of its filler string.
    private static final String[] B3VERSIONSTRING = { "6.2", "B3VeRsIoN", "sTrInG" };

    private static final String[] B3PATCHLEVEL = { "4", "B3PaTcH", "lEvEl" };

    private static final String[] B3BUILDNUMBER = { "129", "B3BuIlD", "nUmBeR" };

    private static final String[] BUILDGUID = { "20080521110435833011130195150325", "BuIlD", "gUiD" };

    private static final String[] BUILDDATE = { "11:04:59 21-05-2008 UTC", "BuIlD", "dAtE" };

    /**
     * Element 0 is the whole multi-line text and the filler halves are the last two elements, so
     * the comparison in nullIfNotReplaced works the same as for the one-line values.
     */
    private static final String[] CCCONFIGSPEC = {
        "#Middleware-3_11.buildhost.example OW6_2_3 6.2.4.129\n" 
        + "time 21-May-2008.13:0\n" 
        + "element * ...\\Middleware-3_11\\LATEST -nocheckout\n" 
        + "element * MW3_10 -nocheckout\n" 
        + "element \\middleware\\... \\main\\0 -nocheckout\n" 
        + "element * \\main\\0 -nocheckout\n" 
        + "end time\n",

        "CoNfIg", "SpEc"

    };

    private static final String[] COPYRIGHT = { "Copyright (c) 2007 Example Vendor. All rights reserved. www.vendor.example.", "B3CoPyRiGhT", "sTrInG" };

    private static final String UNKNOWN_STRING = "Unknown";

    @Override
    public String getComponentName() {
        return "Connector for Java";
    }

    /**
     * @param creationInfo the value followed by the two halves of its filler string
     * @return 'null' if the string in the .class file has not been replaced (it is the same as the generated filler string).
     */
    private static String nullIfNotReplaced(String[] creationInfo) {
        // Only element 0 is compared against the two halves joined. For B3VERSIONSTRING the value
        // 6.2 differs from B3VeRsIoNsTrInG, so getVersion returns 6.2; a value equal to its joined
        // filler yields null instead.
        if (creationInfo[0].equals(creationInfo[1] + creationInfo[2])) {
            return null;
        } else {
            return creationInfo[0];
        }
    }

    /**
     * Filter a given string for null values.
     * 
     * @param value
     *            The string that may be null.
     * @return 'UNKNOWN_STRING' if the given string was null. The given string if it was not null.
     */
    private static String filter(String value) {
        if (value == null) {
            return UNKNOWN_STRING;
        }

        return value;
    }

    public static String getInfoString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(s_instance.getComponentName());
        buffer.append("\n\n");
        buffer.append(s_instance.getCopyrightMessage());
        buffer.append("\n");
        buffer.append("\nVersion          : ").append(filter(s_instance.getVersion()));
        buffer.append("\nPatch level      : ").append(filter(s_instance.getPatchLevel()));
        buffer.append("\nBuild            : ").append(filter(s_instance.getBuildNumber()));
        return buffer.toString();
    }

    public static String getAllInfo() {
        StringBuffer buffer = new StringBuffer();
        // Reuses the short report unchanged and adds three more fields after an extra blank line.
        buffer.append(getInfoString());
        buffer.append("\n");
        buffer.append("\nBuild GUID       : ").append(filter(s_instance.getBuildGuid()));
        buffer.append("\nBuild date       : ").append(filter(s_instance.getBuildDateString()));
        buffer.append("\nConfig spec      : ").append(filter(s_instance.getSourceControlConfiguration()));
        return buffer.toString();
    }

    public static void main(String[] args) {
        // Zero stands for no argument and selects case 0, which prints the short report followed
        // by the build date.
        char option = 0;
        if (args.length > 0) {
            // Only the first character counts, so an argument such as Version acts like V.
            option = args[0].charAt(0);
        }
        switch (option) {
        case 'V':
            System.out.println(filter(s_instance.getVersion()));
            break;
        case 'P':
            System.out.println(filter(s_instance.getPatchLevel()));
            break;
        case 'B':
            System.out.println(filter(s_instance.getBuildNumber()));
            break;
        case 'g':
            System.out.println(filter(s_instance.getBuildGuid()));
            break;
        case 'd':
            System.out.println(filter(s_instance.getBuildDateString()));
            break;
        case 'c':
            System.out.println(filter(s_instance.getSourceControlConfiguration()));
            break;
        case 'A':
            System.out.println(getAllInfo());
            break;
        case 0:
            System.out.println(getInfoString());
            System.out.println("Build date       : " + filter(s_instance.getBuildDateString()));
            break;
        // Matching is case-sensitive, so h, a lower-case v or any other character not listed above
        // ends up here and prints the usage text.
        default:
            System.out.println("Syntax: " + s_instance.getClass().getName() + " [A|B|c|d|g|h|P|V]");
            System.out.println("\t(no options) - " + "User readable information");
            System.out.println("\t           A - " + "print all version information");
            System.out.println("\t           B - " + "print only the build nr");
            System.out.println("\t           c - " + "print only the source control configuration");
            System.out.println("\t           d - " + "print only the build date");
            System.out.println("\t           g - " + "print only the build GUID");
            System.out.println("\t           h - " + "print this help");
            System.out.println("\t           P - " + "print only the patch level");
            System.out.println("\t           V - " + "print only the version");
            break;
        }
    }

    @Override
    public String getVersion() {
        return nullIfNotReplaced(B3VERSIONSTRING);
    }

    @Override
    public String getPatchLevel() {
        return nullIfNotReplaced(B3PATCHLEVEL);
    }

    @Override
    public String getBuildNumber() {
        return nullIfNotReplaced(B3BUILDNUMBER);
    }

    @Override
    public String getBuildGuid() {
        return nullIfNotReplaced(BUILDGUID);
    }

    @Override
    public String getBuildDateString() {
        return nullIfNotReplaced(BUILDDATE);
    }

    @Override
    public String getSourceControlConfiguration() {
        return nullIfNotReplaced(CCCONFIGSPEC);
    }

    @Override
    public String getCopyrightMessage() {
        return nullIfNotReplaced(COPYRIGHT);
    }
}
