/*
 * Checks the report viewer's install action through the installer's entry point. One run is
 * expected to write a Tomcat context file under <destination>/<key>/config, with docBase set to
 * the unit's web folder and configLocation set to the given config folder. When that config folder
 * is absent, the action is expected to fail with an IOException that names the file.
 */
package com.branerix.install.reportviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.branerix.install.tomcat.BaseAdapterAction;

public class InstallReportViewerActionTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void installWritesTheTomcatContext() throws Exception
    {
        String destination = m_folder.getRoot().getPath();
        File context = new File(destination, "RV/config/reportviewer.xml");
        // Two runs write into one destination, but the assertion expects only the second folder,
        // so a later install must replace the file rather than add to it.
        for (String configDir : new String[] { "/first", "/etc/reportviewer" })
        {
            BaseAdapterAction.main(new String[] { InstallReportViewerAction.class.getName(), destination, "RV", "ReportViewer", configDir });
        }
        String nl = System.lineSeparator();
        assertEquals("<Context docBase=\"" + destination + File.separator + "RV" + File.separator + "web\">" + nl
            + "\t<Parameter name =\"configLocation\" value=\"/etc/reportviewer\" override=\"false\" />" + nl
            + "</Context>", new String(Files.readAllBytes(context.toPath()), "UTF-8"));
    }

    @Test
    public void missingConfigFolderFails() throws Exception
    {
        final String destination = m_folder.getRoot().getPath();
        // The fields are set in an instance initializer because the stub's main is skipped here,
        // so no RV/config folder gets created before the call.
        InstallReportViewerAction action = new InstallReportViewerAction()
        {
            {
                m_DestinationDirectory = destination;
                m_iu = new com.branerix.install.tomcat.InstallUnit("RV", "ReportViewer");
                m_configDir = "/etc/reportviewer";
            }
        };
        try
        {
            action.getXMLConfigFileContent();
            fail();
        }
        catch (IOException e)
        {
            assertEquals(new File(destination, "RV/config/reportviewer.xml").getPath() + " (No such file or directory)", e.getMessage());
        }
    }
}
