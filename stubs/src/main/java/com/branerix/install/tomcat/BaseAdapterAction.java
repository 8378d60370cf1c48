// Stand-in for the installer's BaseAdapterAction (the installer is served by no registry): the base of an install
// action for a Tomcat web application. Its main plays the installer's part:
// java ... com.branerix.install.tomcat.BaseAdapterAction <action class> <destination> <key> <name> <config folder>
package com.branerix.install.tomcat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

public abstract class BaseAdapterAction
{
    protected String m_DestinationDirectory;

    protected InstallUnit m_iu;

    protected String m_configDir;

    protected abstract String getXMLConfigFileContent() throws IOException;

    protected abstract void preInstall() throws Exception;

    protected abstract void postInstall() throws IOException;

    protected abstract Hashtable<String, String> getIgnoreTable() throws Exception;

    protected abstract void preUninstall() throws Exception;

    protected abstract void postUninstall() throws Exception;

    protected abstract void preRollback() throws Exception;

    protected abstract void postRollback() throws Exception;

    protected abstract String getXMLConfigFileName();

    protected abstract String getRedirection();

    public static void main(String[] args) throws Exception
    {
        BaseAdapterAction action = (BaseAdapterAction) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        action.m_DestinationDirectory = args[1];
        action.m_iu = new InstallUnit(args[2], args[3]);
        action.m_configDir = args[4];
        // the installer's file copy lays out the unit's folders
        new File(new File(args[1], args[2]), "config").mkdirs();
        action.preInstall();
        String configFile = action.getXMLConfigFileContent();
        action.postInstall();
        System.out.println("Written: " + configFile);
        System.out.println(new String(Files.readAllBytes(Paths.get(configFile)), "UTF-8"));
        System.out.println("Redirection: " + action.getRedirection());
    }
}
