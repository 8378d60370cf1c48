/*
 * Fetches a report design with its libraries, resources and images from the ERP LN system into a
 * local cache, and returns the local path of the design. getReportDesignPath first calls
 * initDesign, which runs an ERP DLL function and parses its XML answer into m_designInfo and the
 * m_infos list. getFilesToFetch then reads those fields and keeps each entry whose local copy is
 * missing or older than the remote timestamp. Each kept file is copied and stamped with the remote
 * time, and design and library files have their image references rewritten to absolute file URIs
 * before being saved again.
 */
package com.branerix.birt.server.qbr;

import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.filter.Filter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ReportDesignWithLibraries extends AbstractReportDesign implements IReportDesign{
    /**
     * getChild matches on namespace as well as name, so treatImagesSpecial passes this URI when it
     * looks up the property and expression children of an image element.
     */
    private static final String NAMESPACE_URI = "http://www.eclipse.org/birt/2005/design";

	private static final Category LOG = Logger.getLogger(ReportDesignWithLibraries.class);
    
	/**
	 * Tag names of the child elements under reportDesign in the XML answer of the DLL call.
	 */
	private static final String TAG_IMAGES = "images";
	private static final String TAG_RESOURCES = "resources";
	private static final String TAG_LIBRARIES = "libraries";
	private static final String TAG_REPORT_DESIGN = "reportDesign";
	
	/**
	 * DLL and function called by initDesign; its integer return value is checked against
	 * STATUS_OK.
	 */
	private static final String REPORT_DLL = "ottdllrpt.com";

	private static final String GET_DESIGN_DATA_FUNCTION = "ttdllrpt.com.get.report.data.full";
	
	/**
	 * Parameter names of the DLL function; the order they are passed in is set in initDesign.
	 */
	private static final String DESIGN_IPARAM = "i.rpt.design";
	private static final String PACC_IPARAM = "i.pacc";
	private static final String LOCALE_IPARAM = "i.loca";
	private static final String MULTILEVEL_IPARAM = "multi.level";

	private static final String REPORTDATA_OPARAM = "o.rpt.data";

	/**
	 * Sent to the ERP function as 1 or 0, and also turns on the image rewrite of fetched
	 * .rptdesign and .rptlibrary files.
	 */
	private static final boolean MULTILEVEL_LIBS = true;

	/**
	 * Parses the ERP answer in initDesign, while local files go through the lazily created
	 * m_saxBuilder; both come from createSAXBuilder.
	 */
	private SAXBuilder m_builder = createSAXBuilder();
	/**
	 * Libraries, then resources, then images, each in the order of the answer. m_designInfo stays
	 * null until initDesign finds a reportDesign element.
	 */
	private final List<Info> m_infos = new ArrayList<Info>();
	private Info m_designInfo;
	
	private final String m_locale;

	/**
	 * getName gives the local name, so image elements match at any depth whatever their namespace
	 * prefix.
	 */
	private Filter m_imageFilter = new Filter(){
		public boolean matches(Object obj){
			if (obj instanceof Element){
				return "image".equals(((Element)obj).getName());
			}
			return false;
		}
	};
	/**
	 * Matches the list-property element named libraries; the next filter picks its fileName
	 * properties.
	 */
	private Filter m_librariesFilter = new Filter(){
		public boolean matches(Object obj){
			if (obj instanceof Element){
				return "list-property".equals(((Element)obj).getName()) && 
					   "libraries".equals(((Element)obj).getAttributeValue("name"));
			}
			return false;
		}
	};
	private Filter m_libraryFileNameFilter = new Filter(){
		public boolean matches(Object obj){
			if (obj instanceof Element){
				return "property".equals(((Element)obj).getName()) && 
					   "fileName".equals(((Element)obj).getAttributeValue("name"));
			}
			return false;
		}
	};
	private XMLOutputter m_outputter;
	private SAXBuilder m_saxBuilder;
	/**
	 * The cache base is the web application's root folder as given by the servlet context.
	 */
	public ReportDesignWithLibraries(final String designName, final String locale, final ConnectionImpl connection, final ConnectionData data){
		this(designName, locale, connection, data, ServerUtil.getFullHTMLDirectory());
	}
	private ReportDesignWithLibraries(final String designName, final String locale, final ConnectionImpl connection, final ConnectionData data, final String a_fullHTMLDir){
		// An empty directory string gives the superclass a null cache directory.
		super(designName, connection, data, StringUtil.notEmpty(a_fullHTMLDir)? new File(a_fullHTMLDir)
                                                                             : null);
		m_locale = locale;
	}
	/* (non-Javadoc)
	 * @see com.branerix.birt.server.qbr.IReportDesign#getReportDesignPath()
	 */
    public String getReportDesignPath() throws ReportStatusException{
    	// Must run first, since the loop and the null check below depend on the fields it fills.
    	initDesign();
    	for (Info info: getFilesToFetch()){
    		File localFile = getLocalFile(info);
    		File parentDir = localFile.getParentFile();
    		if (!parentDir.exists()){
    			parentDir.mkdirs();
    		}
    		copyFile(info.getRemotePath(), localFile);
    		// The stored time is what infoNeedsFetch compares later. An entry without a timestamp
    		// keeps the copy time, so it is fetched again only when its local file is gone.
    		if (info.getLastModified() != null){
    			localFile.setLastModified(info.getLastModified().getTime());
    		}
    		if (MULTILEVEL_LIBS){
    			// Only design and library files are XML to be parsed; resources and images are
    			// copied unchanged.
    			if (localFile.getName().endsWith(".rptdesign") || localFile.getName().endsWith(".rptlibrary")){
    				treatImagesSpecial(localFile);
    			}
    		}
    	}    	
        // Null when the answer was empty or had no reportDesign element. m_infos is filled only
        // inside that element, so in those cases nothing was copied.
        if (m_designInfo ==null){
        	ReportStatusException ex = new ReportStatusException(ReportStatusException.STATUS_DESIGN_NOT_PRESENT); 
        	LOG.error(ex.getMessage());
        	throw ex;
        }
    	return getLocalFile(m_designInfo).getPath();
    }
	
	/**
	 * Works in two passes: first every fileName property inside the libraries list-property is
	 * collected, then each is replaced by an absolute path in the file's own folder. For example,
	 * common.rptlibrary next to a file in /cache/x becomes /cache/x/common.rptlibrary.
	 */
	private void treatLibrariesSpecial(File file) throws ReportStatusException {
		try {
			// Stays the shared empty map until the first match, so the update loop runs zero times
			// when there are no libraries.
			Map<Element, String> libElemToFileName = Collections.emptyMap();
			Document document = getSAXBuilder().build(file);
			for (Iterator<?> it1= document.getDescendants(m_librariesFilter); it1.hasNext();){
				Object object1 = it1.next();
				for (Iterator<?> it2 = ((Element)object1).getDescendants(m_libraryFileNameFilter); it2.hasNext();){
					Element libFileNameElem = (Element) it2.next();
					String fileName = libFileNameElem.getTextTrim();
					if (libElemToFileName.isEmpty()){
						libElemToFileName = new HashMap<Element, String>();
					}
					libElemToFileName.put(libFileNameElem, fileName);
				}
			}

			// Update references
			File directory = file.getParentFile();
			for (Map.Entry<Element, String> entry: libElemToFileName.entrySet()){
				Element clientElem = entry.getKey();
				String handle = entry.getValue();
				// toURI().getPath() gives forward slashes, and a leading slash before a drive
				// letter on Windows.
				clientElem.setText(new File(directory, handle).toURI().getPath());
			}
			saveXMLToLocalFile(file, document);
		} catch (JDOMException jex) {
			ReportStatusException ex = new ReportStatusException(jex, ReportStatusException.STATUS_PARSE_ERROR); 
        	LOG.error(ex.getMessage(), jex);
        	throw ex;
		} catch (IOException ioex) {
			ReportStatusException ex = new ReportStatusException(ioex, ReportStatusException.STATUS_IO_ERROR); 
        	LOG.error(ex.getMessage(), ioex);
        	throw ex;
		}
	}
	/**
	 * Only image elements whose first property child is source with text file, and whose first
	 * expression child is named uri, are rewritten. For example, "logo.png" beside
	 * /cache/x/a.rptdesign becomes "file:/cache/x/logo.png", quotes kept.
	 */
	private void treatImagesSpecial(File file) throws ReportStatusException{
		try {
			Document document = getSAXBuilder().build(file);
			Namespace nameSpace = Namespace.getNamespace(NAMESPACE_URI);
			for (Iterator<?> it = document.getDescendants(m_imageFilter); it.hasNext();){
				Element imageElem = (Element) it.next();
				Element propertyElem = imageElem.getChild("property", nameSpace);
				if (propertyElem != null){
					if ("source".equals(propertyElem.getAttributeValue("name")) 
					 && "file".equals(propertyElem.getTextTrim())){
						Element exprElem = imageElem.getChild("expression", nameSpace);
						if (exprElem != null){
							if ("uri".equals(exprElem.getAttributeValue("name"))){
								String fileName = trimDoubleQuotes(exprElem.getTextTrim());
								File physicalFile = new File(file.getParentFile(), fileName); 
								exprElem.setText("\"" + physicalFile.toURI() + "\"");
							}
						}
					}
				}
			}
			
			// The file is written back even when no image was changed, which reformats it.
			saveXMLToLocalFile(file, document);			
		} catch (JDOMException jex) {
			ReportStatusException ex = new ReportStatusException(jex, ReportStatusException.STATUS_PARSE_ERROR); 
        	LOG.error(ex.getMessage(), jex);
        	throw ex;
		} catch (IOException ioex) {
			ReportStatusException ex = new ReportStatusException(ioex, ReportStatusException.STATUS_IO_ERROR); 
        	LOG.error(ex.getMessage(), ioex);
        	throw ex;
		}
	}
	
	/**
	 * Restores the modification time after writing, so the rewrite does not replace the remote
	 * timestamp that infoNeedsFetch compares on later calls.
	 */
	private void saveXMLToLocalFile(File file, Document document) throws IOException {
		long lastModified = file.lastModified();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		getXMLOutputter().output(document, writer);
		writer.close();
		file.setLastModified(lastModified);
	}
	/* ------------ private methods ----------------- */
	
	private List<Info> getFilesToFetch(){
		// The design comes first, then m_infos in order. When nothing needs fetching, the shared
		// empty list is returned, which cannot be modified.
		List<Info> ret = Collections.emptyList();
    	if (infoNeedsFetch(m_designInfo)){
    		ret = new ArrayList<Info>();
    		ret.add(m_designInfo);
    	}
    	for (Info info: m_infos){
    		if (infoNeedsFetch(info)){
        		if (ret.isEmpty()){
        			ret = new ArrayList<Info>();
        		}
        		ret.add(info);
    		}
    	}
		return ret;
	}
	/**
	 * False for a null entry or an empty remote path. True when the local file is missing, or when
	 * the remote time is strictly later than the local time; equal times, such as 86,400,000 ms on
	 * both sides, need no fetch.
	 */
	private boolean infoNeedsFetch(Info info) {
		if (info != null && StringUtil.notEmpty(info.getRemotePath())){
        	File file = getLocalFile(info);
        	if (!file.exists()){
				return true;
			}
			Date date = info.getLastModified();
			if (date != null && date.after(new Date(file.lastModified()))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs the ERP function, then fills m_designInfo and m_infos from its XML output and moves the
	 * cache to the design's folder.
	 */
	private void initDesign() throws ReportStatusException{
    	ConnectionImpl erpConnection = getConnection();
    	Parameter pacc = new Parameter(PACC_IPARAM, "in");
    	pacc.setType("string");
    	pacc.setValue(getConnectionData().getPackageCombination());

    	Parameter designName = new Parameter(DESIGN_IPARAM, "in");
    	designName.setType("string");
    	designName.setValue(getDesignName());

    	Parameter locale = new Parameter(LOCALE_IPARAM, "in");
    	locale.setType("string");
    	locale.setValue(m_locale);

    	Parameter multiLevel = new Parameter(MULTILEVEL_IPARAM, "in");
    	multiLevel.setType("i8");
    	multiLevel.setValue(MULTILEVEL_LIBS? 1 :0);

    	Parameter outParameter = new Parameter(REPORTDATA_OPARAM, "out");
    	outParameter.setType("node");

		BaanDLLCall call = new BaanDLLCall();
        call.attachConnection(erpConnection);
        call.setDLL(REPORT_DLL);
        call.setFunction(GET_DESIGN_DATA_FUNCTION);
        call.setReturnType("i8");
        call.setParameters(new Parameter[] {pacc, designName, locale, multiLevel, outParameter});
        try {
			call.execute();
		} catch (BaanDLLCallException bex) {
        	ReportStatusException ex = wrapBaanDllException(call, bex); 
        	LOG.error(ex.getMessage(), bex);
        	throw ex;
		}
        long res = call.getReturnLongValue();
		// Any return other than 1 becomes the exception status, so -1 gives the design-not-present
		// message.
		if (res != ReportStatusException.STATUS_OK){
        	ReportStatusException ex = new ReportStatusException((int)res); 
        	LOG.error(ex.getMessage());
        	throw ex;
		}
		String xml = outParameter.getXMLValueAsString(); 
		// An empty answer leaves m_designInfo null, which getReportDesignPath reports as design
		// not present.
		if (StringUtil.notEmpty(xml)){
			try {
				Document document = m_builder.build(new StringReader(xml));
				Element rootElement = document.getRootElement();
				Element designElem = rootElement.getChild(TAG_REPORT_DESIGN);
				if (designElem != null){
					m_designInfo = new Info(getName(designElem), getRemotePath(designElem), getLastModified(designElem));
					File dir = new File(removePhysicalPartFromPath(m_designInfo.getRemotePath())); 
					// The new cache is a subfolder of the current one, named by the parent part of
					// the path returned by removePhysicalPartFromPath.
					setCache(new File(getCache(), dir.getParent()));
					
					Element librariesElem = designElem.getChild(TAG_LIBRARIES);
					if (librariesElem != null){
						@SuppressWarnings("unchecked")
						List<Element> children = (List<Element>)librariesElem.getChildren();
						for (Element library: children){
							if (library != null){
								m_infos.add(new Info(getName(library), getRemotePath(library), getLastModified(library)));
							}
						}
					}
					
					Element resourcesElem = designElem.getChild(TAG_RESOURCES);
					if (resourcesElem != null){
						@SuppressWarnings("unchecked")
						List<Element> children = (List<Element>)resourcesElem.getChildren();
						for (Element resource: children){
							if (resource != null){
								m_infos.add(new Info(getName(resource), getRemotePath(resource), getLastModified(resource)));
							}
						}
					}
					Element imagesElem = designElem.getChild(TAG_IMAGES);
					if (imagesElem != null){
						@SuppressWarnings("unchecked")
						List<Element> children = (List<Element>)imagesElem.getChildren();
						for (Element image: children){
							if (image != null){
								m_infos.add(new Info(getName(image), getRemotePath(image), getLastModified(image)));
							}
						}
					}
				}
			} catch (JDOMException jex) {
				ReportStatusException ex = new ReportStatusException(jex, ReportStatusException.STATUS_PARSE_ERROR); 
	        	LOG.error(ex.getMessage(), jex);
	        	throw ex;			
			} catch (IOException ioex) {
				ReportStatusException ex = new ReportStatusException(ioex, ReportStatusException.STATUS_IO_ERROR); 
	        	LOG.error(ex.getMessage(), ioex);
	        	throw ex;			
			}
		}
	}
	
	private String getName(Element reportDesignElem) {
		return reportDesignElem.getChildText("name");
	}
	
	/**
	 * Null for a missing or empty path, which makes infoNeedsFetch skip the entry.
	 */
	private String getRemotePath(Element reportDesignElem) {
		String path = reportDesignElem.getChildText("path");
		if (StringUtil.notEmpty(path)){
			return getActualPath(path); 
		}
		return null;
	}
	
	/* lastUpdate is given in seconds; "0" means no timestamp */
	private Date getLastModified(Element reportDesignElem) {
		String lastUpdate = reportDesignElem.getChildText("lastUpdate");
		if (StringUtil.notEmpty(lastUpdate)){
			if (!"0".equals(lastUpdate)){
				// For example, 86400 becomes 86,400,000 ms. A non-numeric value throws
				// NumberFormatException, which is not caught here.
				return new Date(Long.valueOf(lastUpdate).longValue() * 1000);
			}
		}
		return null;
	}
	
	/**
	 * Each double quote becomes a space and the ends are trimmed, so "img/logo.png" in quotes
	 * gives img/logo.png; a null or empty name is returned as it is.
	 */
	private String trimDoubleQuotes(String filename){
		if (StringUtil.isEmpty(filename)){
			return filename;
		}
		return filename.replace("\"", " ").trim();
	}
	private XMLOutputter getXMLOutputter() {
		if (m_outputter == null) {
			// Pretty format re-indents every file that is saved.
			m_outputter = new XMLOutputter(Format.getPrettyFormat());
		}
		return m_outputter;
	}
	
	private SAXBuilder getSAXBuilder(){
    	if (m_saxBuilder == null){
    		m_saxBuilder = createSAXBuilder();
    	}
		return m_saxBuilder;
	}
	
	/* Builder that does not resolve external entities or DTDs */
	private static SAXBuilder createSAXBuilder(){
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}
	
}
