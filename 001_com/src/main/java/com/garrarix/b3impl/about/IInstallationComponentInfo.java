package com.garrarix.b3impl.about;

/**
 * The build information of an installed component.
 * A getter returns null when the build did not fill in its value.
 */
public interface IInstallationComponentInfo
{
    String getComponentName();

    String getVersion();

    String getPatchLevel();

    String getBuildNumber();

    String getBuildGuid();

    String getBuildDateString();

    String getSourceControlConfiguration();

    String getCopyrightMessage();
}
