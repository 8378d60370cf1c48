/*
 * Installs a report viewer web application through the BaseAdapterAction hooks. It supplies only
 * the context XML file, that file's name and a redirection path; the pre and post hooks for
 * install, uninstall and rollback do nothing.
 */
package com.branerix.install.reportviewer;

import com.branerix.install.tomcat.BaseAdapterAction;
import com.branerix.install.utils.GeneralUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

public class InstallReportViewerAction extends BaseAdapterAction
{
	@Override
	protected String getXMLConfigFileContent() throws IOException
	{
		// Built with the platform separator, so a key "rv" gives a docBase ending in rv/web.
		String DocBaseDir = m_DestinationDirectory + File.separator + m_iu.getKey() + File.separator + "web";

		// Create contents of xml config file
		String content = "<Context docBase=\"" + DocBaseDir + "\">" + GeneralUtils.endLine();
		// Passes the config directory to the web application; override="false" means the
		// application's own deployment descriptor cannot replace this value.
		content += "\t<Parameter name =\"configLocation\" value=\"" + m_configDir + "\" override=\"false\" />" + GeneralUtils.endLine();
		content += "</Context>";
		
		// Folder for new configuration file
		String configFolder = GeneralUtils.fixFileName(m_DestinationDirectory + "/" + m_iu.getKey());
		// The file goes into destination/key/config and takes the lowercased unit name, so a name
		// "Viewer" yields config/viewer.xml.
		configFolder = GeneralUtils.fixFileName(configFolder + "/config");

		// Configuration file path and name
		String configFile = GeneralUtils.fixFileName(configFolder + "/"+ getXMLConfigFileName().toLowerCase() + ".xml");

		// Create (or overwrite existing) file
		FileWriter fstream = new FileWriter(configFile);
		// FileWriter opens without append, so an existing file is replaced.
		fstream.write(content);
		fstream.close();

		return configFile;
	}

	@Override
	protected void preInstall() throws Exception
	{
	}

	@Override
	protected void postInstall() throws IOException
	{
	}

	@Override
	protected Hashtable<String, String> getIgnoreTable() throws Exception
	{
		return null;
	}

	@Override
	protected void preUninstall() throws Exception
	{
	}

	@Override
	protected void postUninstall() throws Exception
	{
	}

	@Override
	protected void preRollback() throws Exception
	{
	}

	@Override
	protected void postRollback() throws Exception
	{
	}

	@Override
	protected String getXMLConfigFileName()
	{
		return m_iu.getName();
	}
	
	@Override
	protected String getRedirection()
	{
		// Lowercases the key, so "RV" redirects to "rv".
		return m_iu.getKey().toLowerCase();
	}
}
