package jalvivex;

import intradoc.common.DateUtils;
import intradoc.common.FileMessageHeader;
import intradoc.common.FileQueue;
import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.common.Validation;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.jdbc.JdbcManager;
import intradoc.provider.Provider;
import intradoc.provider.Providers;
import intradoc.resource.ResourceUtils;
import intradoc.server.DirectoryLocator;
import intradoc.server.Service;
import intradoc.server.ServiceManager;
import intradoc.server.UserStorage;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import jalvivex.contentanalyzer.ContentCallback;
import jalvivex.contentanalyzer.ContentFilter;
import jalvivex.contentanalyzer.FilterContext;
import jalvivex.contentanalyzer.HtmlContentFilter;
import jalvivex.contentanalyzer.SiteUpgradeContentCallback;

/**
 * This class contains services for migrating legacy JalviVex sites
 * into the current format.  Includes support for upgrading
 * all existing projects, and diffing the changes made
 * by the upgrade.
 */
public class SSUpgradeServiceHandler extends SSDiffingServiceHandler
{
	Document m_projectDom = null;
	Element m_projectElement = null;
	Element m_rootSectionElement = null;
	
	/** Directory under the vault for legacy collections data */
	static final String SS_NODE_DATA_DIR = "~collections/";
	/** Result set holding the ordering of the child collections of a collection */
	static final String ORDER_INFO_RESULT_SET = "OrderInfo";
	/** Result set name for the custom properties of a collection */
	static final String CUSTOM_PROPS_RESULT_SET = "JalviVexProperties";
	static final String STANDARD_PROPS_RESULT_SET = "StandardProperties";                            
	/** Custom property name prefix, eg., ss_orderID */
	static final String CUSTOM_PROP_PREFIX = "ss_";
	/** The mark text identifying the root collection in a WebCMS database */
	static final String WEBSITES_ROOT_COLLECTION_MARK = "WEBSITES ROOT";
	
	public static final String ATTRIBUTE_ORIGINAL_COLLECTION_ID = "originalCollectionId";
	public static final String ATTRIBUTE_ORIGINAL_INSTANCE_NAME = "originalInstance";
	public static final String UPGRADE_OPTIONS_FILE_NAME = "ss_upgrade_options.hda";
						
	/** Array of upgrade options and their default values */
	public static final String [][] UPGRADE_OPTIONS = {	
		{ "ssUpgradeSites", "1" },
		{ "ssUpgradeProjects", "1" },
		{ "ssUpgradeLayouts", "1" },
		{ "ssUpgradeDataFiles", "1" },
		{ "ssPopulateWebsiteSection", "1" },
		{ "ssPopulateVia", "SQLReindex" },
		{ "ssUpdateLinks", "1" },
		{ "ssLinkType", "functions" }
	};
	
	/**
	 * Node attributes to fill from collection attributes opportunistically,
	 * when we happen to see them in the collection information returned.
	 */
	static final String [] optionalNodeFields = 
	{
		"dSecurityGroup",
		"dDocAccount",
		"xClbraUserList",
		"xClbraAliasList"
	};
	
	/**	String of invalid characters for Web URLs. */
	public final static String URL_UNSAFE_CHARS = " <>\"#%{}|\\^~[]`;/?:@=&";
	
	public String m_debugUpgradeOrigDir = null;
	public String m_debugUpgradeFixedDir = null;
	public String m_debugUpgradeDocName = null;
	
	/** Name of the queue to hold sites to upgrade */
	public static final String UPGRADE_SITES_QUEUE_NAME = "UpgradeSitesQueue";
	/** Name of the queue to hold layout files to be fixed up */
	public static final String FIXUP_LAYOUTS_QUEUE_NAME = "FixupLayoutsQueue";
	/** Name of the queue to hold data files to be fixed up */
	public static final String FIXUP_DATA_FILES_QUEUE_NAME = "FixupDataFilesQueue";
	
	/** Cached object name (Properties) for the map allowing to convert legacy site ids to new site ids */
	static final String LEGACY_SITE_ID_TO_SITE_ID_MAP = "LegacySiteIdToSiteIdMap";
	/** Cached object name (Properties) for the map allowing to convert legacy node ids (aka collection ids) to site ids */
	static final String LEGACY_NODE_ID_TO_SITE_ID_MAP = "LegacyNodeIdToSiteIdMap";
	/** Cached object name (Properties) for the map associating node ids and site-relative URL's */
	static final String NODE_ID_TO_SITE_RELATIVE_URL_MAP = "NodeIdToRelativeUrlMap";
	/** Cached object name (Properties) for the map associating node ids and UrlPageNames */
	static final String NODE_ID_TO_URL_PAGE_NAME_MAP = "NodeIdToUrlPageNameMap";
	/** Cached object name (Properties) for the map associating siteIds and site-relative root URL's */
	static final String SITE_ID_TO_SITE_RELATIVE_ROOT_MAP = "SiteIdToSiteRelativeRootMap";
	
	/** Directory for work queue files */
	protected static String m_workQueueDir = null;
	
	/** Environment value holding the current legacy upgrade state. */
	static final String SS_CONFIG_PARAM_UPGRADE_STATE = "SSLegacySiteUpgradeState";
	/**
	 * These codes are compared in checkCancel after an int round trip, so each must be a plain
	 * decimal number. Note that a successful run resets the state to NOT_STARTED, not DONE.
	 */
	static final String SS_SITE_UPGRADE_STATE_NOT_STARTED = "0";
	static final String SS_SITE_UPGRADE_STATE_STARTED = "1";
	static final String SS_SITE_UPGRADE_STATE_CANCELED = "2";
	static final String SS_SITE_UPGRADE_STATE_DONE = "3";
	static final String SS_SITE_UPGRADE_STATE_FAILED = "4";
	static final String SS_SITE_UPGRADE_STATE_PAUSED = "5";

	public static final String UPGRADE_TRACE_SECTION = "jalvivex-upgrade";
	public static final String UPGRADE_APP_NAME = "jalvivex";
	
	public static final String [] m_websitesFields = { "xWebsites", "xDontShowInListsForWebsites" };
	
	/**
	 * Adds the set of legacy sites to the local binder, under the
	 * result set name given as the first action parameter.
	 */
	public void getLegacySites() throws ServiceException, DataException
	{
		String result = m_currentAction.getParamAt(0);
		ResultSet sites = getLegacySitesEx();
		if (sites != null)
		{
			// Nothing is added when no legacy sites are found.
			m_binder.addResultSet(result, sites);
		}
	}
	
	/**
	 * Returns a set of the legacy sites found under the websites root
	 * collection, or null if there are none.
	 */
	public ResultSet getLegacySitesEx() throws ServiceException, DataException
	{
		DataResultSet sites = null;
		try
		{
			// The service exists only when the collections component is installed; without it this
			// returns null.
			if (ServiceManager.getService("COLLECTION_GET_COLLECTIONS") != null)
			{
				DataBinder collectionsBinder = new DataBinder();
				collectionsBinder.putLocal("IdcService", "COLLECTION_GET_COLLECTIONS");
				collectionsBinder.putLocal("hasCollectionMark", "true");
				collectionsBinder.putLocal("dCollectionMark", WEBSITES_ROOT_COLLECTION_MARK);
				collectionsBinder.putLocal("mark", WEBSITES_ROOT_COLLECTION_MARK);
				// This runs with the requesting user's rights, not as system admin.
				executeService(collectionsBinder, false);
				if (SSCommon.commandSucceeded(collectionsBinder))
				{
					ResultSet results = collectionsBinder.getResultSet("COLLECTIONS");
					if ((results != null) &&
						(!results.isEmpty()))
					{
						if (results.first())
						{
							DataResultSet tempResults = new DataResultSet();
							// The rows are copied so that the result outlives the temporary
							// binder.
							tempResults.copy(results);
							sites = tempResults;
						}
					}
				}
			}
		} catch (ServiceException e)
		{
			// A failure is traced and passed on; null is returned only when no legacy sites are
			// found, so callers must handle null.
			SystemUtils.traceDumpException("jalvivex", "Legacy sites could not be located.", e);
			throw e;
		}
		return sites;
	}
	
	/**
	 * This method retrieves the upgrade options stored in the site
	 * config directory and copies them into the local binder.
	 */
	public void getSiteUpgradeOptions() 
		throws ServiceException
	{
		DataBinder options = new DataBinder();
		
		String siteConfigDir = SSHierarchyServiceHandler.getSiteConfigDir();
		// When the file exists, its contents replace the defaults entirely. An option missing from
		// the file is not filled with its default.
		if (!ResourceUtils.serializeDataBinder(siteConfigDir, UPGRADE_OPTIONS_FILE_NAME, 
			options, false, false))
		{
			/*
				No upgrade options persisted, return the defaults
			*/
			getDefaultUpgradeOptions(options);
		} 
		copySiteUpgradeOptions(m_binder, options);
	}
	
	/**
	 * Store the incoming upgrade options into the upgrade options file,
	 * overriding prior upgrade options.
	 */
	public void setSiteUpgradeOptions() throws ServiceException
	{
		DataBinder options = new DataBinder();
		// Only options present in the request are kept. An option left out is missing from the
		// stored file, and it is not defaulted when the file is read back.
		copySiteUpgradeOptions(options, m_binder);
		String siteConfigDir = SSHierarchyServiceHandler.getSiteConfigDir();
		FileUtils.checkOrCreateDirectory(siteConfigDir, 1);
		ResourceUtils.serializeDataBinder(siteConfigDir, UPGRADE_OPTIONS_FILE_NAME, 
			options, true, false);
	}
	
	protected void copySiteUpgradeOptions(DataBinder target, DataBinder source)
	{
		for (int i = 0; i < UPGRADE_OPTIONS.length; i++)
		{
			String key = UPGRADE_OPTIONS[i][0];
			String value = source.getLocal(key);
			// Only the known option keys are copied, and only when present. Absent keys leave the
			// target's existing values in place.
			if (value != null)
			{
				target.putLocal(key, value);
			}
		}
	}
	
	public void getDefaultUpgradeOptions(DataBinder options)
	{
		for (int i = 0; i < UPGRADE_OPTIONS.length; i++)
		{
			String key = UPGRADE_OPTIONS[i][0];
			String value = UPGRADE_OPTIONS[i][1];
			options.putLocal(key, value);
		}
	}
	
	/**
	 * This method upgrades the legacy site specified by siteId in the local
	 * binder.  The new project DOM is saved to a temporary file whose path
	 * is returned to the caller.
	 */
	public String upgradeSite()
		throws ServiceException, DataException
	{
		String siteId = m_binder.getLocal("siteId");
		if ((siteId != null) && (siteId.length() > 0))
		{
			verifySiteId(siteId);
	
			// The DOM must be loaded before the project and root section elements are looked up,
			// and both must exist before populateRootNode fills them.
			m_projectDom = loadDefaultDom();
			m_projectElement = (Element)getFirstChildElementWithName(
					m_projectDom, "project");
			m_rootSectionElement = (Element)getFirstChildSection(m_projectElement);
	
			populateRootNode(siteId);
			
			// The file is named from the temp directory, the next file counter and ".xml". On
			// success the caller owns it; on failure it is deleted here.
			StringBuffer fileName = new StringBuffer();
			fileName.append(DataBinder.getTemporaryDirectory());
			fileName.append(DataBinder.getNextFileCounter());
			fileName.append(".xml");
			try
			{
				saveDomToFile(m_projectDom, fileName.toString());
				return fileName.toString();
			}
			catch (Exception e)
			{
				FileUtils.deleteFile(fileName.toString());
				throw new ServiceException(e);
			}
		}
		else
		{
			throw (new ServiceException("Invalid siteId"));
		}
	}
	
	/**
	 * Creates a DOM containing the default project template so
	 * that we can start filling out the properties for the
	 * upgraded site.
	 */
	Document loadDefaultDom()
		throws ServiceException
	{
		Document doc = null;
		
		String projectFile = SSCommon.getResourceInclude("ss_default_project", m_service);
		try
		{
			InputSource input =  new InputSource( new StringReader(projectFile));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			try
			{
				// Parse the project file into the DOM document object.
				DocumentBuilder builder = factory.newDocumentBuilder();
				doc = builder.parse(input);
			}
			catch (Throwable tr)
			{
				System.out.println("JalviVex problem parsing XML project file.");
				System.out.println(tr.getMessage());
				tr.printStackTrace();
				throw new ServiceException(tr); 
			}
		}
		catch (Exception e)
		{
			// This also catches the ServiceException thrown above, so a parse failure is wrapped
			// twice.
			throw new ServiceException("Unable to upgrade site", e);
		}
		return doc;
	}
	
	/**
	 * Applies the nodePropertyDefs and custom property definitions
	 * for this site to that of the root section element.
	 */
	void populateRootNode(String siteId) 
		throws ServiceException, DataException
	{
		// This runs first, because the security attributes copied to the project element below are
		// read from the filled root section.
		fillNodeWithCollectionInfo(siteId, m_rootSectionElement);
		
		DataBinder jalviVexProps = loadJalviVexProperties(siteId);
		if (jalviVexProps != null)
		{
			String siteType = jalviVexProps.getLocal("ss_siteType");
			// A missing or empty site type defaults to "idoc". An empty errorNodeId is still
			// copied.
			if (null == siteType || 0 == siteType.length())
				siteType = "idoc";
			m_projectElement.setAttribute("siteType", siteType);

			String errorPage = jalviVexProps.getLocal("ss_errorNodeId");
			if (errorPage != null)
			{
				m_projectElement.setAttribute("errorNodeId", errorPage);
			}
		}
		
		// Copy the security-related attributes from the root section element
		// to the project element.
		copySecurityAttributes(m_rootSectionElement, m_projectElement);
		
		// Get custom node property definitions from the site config file and make them
		// active for this project.
		DataBinder siteConfigData = loadSiteConfigBinder(siteId);
		if (siteConfigData != null)
		{
			ResultSet customNodePropDefs = siteConfigData.getResultSet("CustomNodePropDefs");
			if ((customNodePropDefs != null) &&
				(!customNodePropDefs.isEmpty()))
			{
				if (customNodePropDefs.first())
				{
					setCustomNodePropertyDefs(m_projectElement, customNodePropDefs);
				}
			}
		}
		
		String siteLabel = SSHierarchyServiceHandler.getNodePropertyAllowMissing(
			m_rootSectionElement, "label" );
		if (siteLabel == null)
		{
			siteLabel = "";
		}
		
		/*
			Populate default values for site id, site label, and related information in
			the project element.  
		*/
		m_projectElement.setAttribute("siteId", siteId);
		m_projectElement.setAttribute("siteLabel", siteLabel);
		
		// Populate attributes for where this site came from
		m_projectElement.setAttribute(ATTRIBUTE_ORIGINAL_COLLECTION_ID, siteId);

		String myName = SharedObjects.getEnvironmentValue("IDC_Name");
		if (myName != null)
		{
			m_projectElement.setAttribute(ATTRIBUTE_ORIGINAL_INSTANCE_NAME, myName);
		}
		
		// These are outputs for the caller. processUpgradeSitesWorkQueue reads newSiteId back, and
		// it always equals the legacy id.
		m_binder.putLocal("newSiteId", siteId);
		m_binder.putLocal("newSiteLabel", siteLabel);
	}
	
	/**
	 * Copies the user security atttributes from one node
	 * to another.
	 */
	protected static void copySecurityAttributes(Node source, Node target)
	{
		if (target instanceof Element)
		{
			Element targetElement = (Element)target;
			
			for (int i = 0; i < SSHierarchyServiceHandler.securityResultSetFields.length; i++)
			{
				String fieldName = SSHierarchyServiceHandler.securityResultSetFields[i];
				String value = SSHierarchyServiceHandler.getNodePropertyAllowMissing(source, fieldName);
				if (value != null)
				{
					targetElement.setAttribute(fieldName, value);
				} else
				{
					// Fields missing from the source are removed from the target, so for these
					// fields the target ends up mirroring the source exactly. A target that is not
					// an Element is ignored.
					targetElement.removeAttribute(fieldName);
				}
			}
		}
	}
	
	/**
	 * Loads the site configuration settings file for the given
	 * site, and returns a binder holding the data.
	 */
	protected static DataBinder loadSiteConfigBinder(String siteId)
	{
		DataBinder binder = new DataBinder();
		
		try
		{
			String configFileName = siteId + ".hda";
			String siteConfigDir = SSHierarchyServiceHandler.getSiteConfigDir();
			ResourceUtils.serializeDataBinder(siteConfigDir, configFileName, binder, false, false);
		}
		catch (Exception e)
		{
		}
		
		// This never returns null; a missing or unreadable file gives an empty binder.
		return binder;
	}
	
	/**
	 * Fills out an XML node definition for the specified legacy
	 * collection, including filling out all attributes and any
	 * child nodes of the specified collection.
	 */
	void fillNodeWithCollectionInfo(String collectionId, Element node)
		throws ServiceException, DataException
	{
		DataBinder collectionData = new DataBinder();
		getCollectionInfo(collectionId, collectionData);
		
		/*
			Copy the collection security field values that are present, since
			some collections may come from older versions of the collections
			component that do not provide all of these fields.
		*/
		for (int i = 0; i < optionalNodeFields.length; i++)
		{
			String fieldName = optionalNodeFields[i];
			String value = collectionData.getLocal(fieldName);
			if (value != null)
			{
				node.setAttribute(fieldName, value);
			}
		}
		
		ResultSet orderInfo = null;
		
		// Load the JalviVex-specific properties stored for this collection.
		DataBinder jalviVexCollectionData = loadJalviVexProperties(
			collectionId);
		if (jalviVexCollectionData != null)
		{
			// Merge JalviVex-specific collection data in as node attributes
			Hashtable dataHash = jalviVexCollectionData.getLocalData();
			Enumeration properties = dataHash.keys();
			while (properties.hasMoreElements())
			{
				String key = (String)properties.nextElement();
				String value = (String)dataHash.get(key);
				// The key must be longer than "ss_", so a bare "ss_" key is skipped. The prefix is
				// removed to form the attribute name; for example, ss_orderID becomes orderID.
				if ((key != null) && (key.length() > CUSTOM_PROP_PREFIX.length()) &&
					(value != null))
				{
					String prefix = key.substring(0, CUSTOM_PROP_PREFIX.length());
					if (prefix.equals(CUSTOM_PROP_PREFIX))
					{
						String attrName = key.substring(CUSTOM_PROP_PREFIX.length());
						/*
							Watch for specific naming changes that occured between the collections
							component and the original JalviVex XML tags for these facets. These names
							have changed between versions.
						*/
						if (0 == attrName.compareTo("publishPageName"))
						{
							attrName = "urlPageName";
						} else if (0 == attrName.compareTo("publishSecondaryPageName"))
						{
							attrName = "urlSecondaryPageName";
						} else if (0 == attrName.compareTo("publishDirName"))
						{
							attrName = "urlDirName";
						}
						node.setAttribute(attrName, value);
					}							
				}
			}
			
			ResultSet pageIndexes = jalviVexCollectionData.getResultSet("SiteAssets");
			if ((pageIndexes != null) &&
				(!pageIndexes.isEmpty()))
			{
				if (pageIndexes.first())
				{
					setDeclaredPages(node, pageIndexes);
				}
			}
	
			// When a collection has no properties file, orderInfo stays null, and its children are
			// ordered by numeric id only.
			orderInfo = jalviVexCollectionData.getResultSet(ORDER_INFO_RESULT_SET);
		}
		
		/*
			Populate the node id and "label" field from the legacy collection
			id and name fields.
		*/
		String collectionId_ = collectionData.getLocal("dCollectionID");
		String collectionName = collectionData.getLocal("dCollectionName");
		
		// These are set after the custom properties, so they override any ss_nodeId or ss_label
		// attribute copied above.
		node.setAttribute("nodeId", collectionId_);
		node.setAttribute("label", collectionName);

		// A urlDirName from the JalviVex properties takes precedence; a value is computed only
		// when it is missing or empty.
		String urlDirName = SSHierarchyServiceHandler.getNodePropertyAllowMissing(node, "urlDirName");
		if ((urlDirName == null) || (urlDirName.length() == 0))
		{
			urlDirName = makeUrlDirNameFromCollectionInfo(collectionData);
			if ((urlDirName != null) &&
				(urlDirName.length() != 0))
			{
				node.setAttribute("urlDirName", urlDirName);
			}
		}
		
		// Copy in information about all child collections.
		Vector childCollectionIds = getChildCollections(collectionId);
		if ((childCollectionIds != null) && 
			(childCollectionIds.size() > 0))
		{
			Vector orderedChildIds = orderChildCollectionIds(childCollectionIds, orderInfo);
			
			int numChildCollections = orderedChildIds.size(); 
			for (int i = 0; i < numChildCollections; i++)
			{
				String childId = (String)orderedChildIds.elementAt(i);
				// The recursion goes one level per collection depth. Each child section is
				// attached before it is filled.
				Element childSection = m_projectDom.createElement("section");
				node.appendChild(childSection);
				fillNodeWithCollectionInfo(childId, childSection);
			}
		}
	}
	
	/**
	 * Takes an unordered list of child collection identifiers, reorders them
	 * using the given order information result set, appends any childIds not
	 * in the order result set to the end of the newly ordered list according to
	 * their numeric childId order.
	 */
	protected Vector orderChildCollectionIds(Vector childIds, ResultSet orderings)
		throws ServiceException
	{
		Vector result = null;
		
		try
		{
			if (childIds != null)
			{
				Object marker = new Object();
				Hashtable childIdsHash = new Hashtable();
				int numIds = childIds.size();
				for (int i = 0; i < numIds; i++)
				{
					childIdsHash.put(childIds.elementAt(i), marker);
				}
				
				Vector orderedIds = new Vector();
				
				// pass one: order all order id value ordered collections
				// before any unordered ones.  Remove them from the incoming
				// set as they get added to the result.
				if (orderings != null)
				{
					// Rows in OrderInfo that name a non-child are skipped. A child listed twice is
					// placed only at its first position, because it is removed from the hash once
					// used. Example: children {7, 3, 12} with OrderInfo listing 12 gives 12, then
					// 3, 7 from pass two.
					int idIndex = ResultSetUtils.getIndexMustExist(orderings, "dCollectionID");
					orderings.first();
					while (orderings.isRowPresent())
					{
						String childId = orderings.getStringValue(idIndex);
						if (childIdsHash.get(childId) != null)
						{
							orderedIds.addElement(childId);
							childIdsHash.remove(childId);
						}
						orderings.next();
					}
				}
				
				// pass two: add all remaining childIds to the end of the 
				// result set, in order from smallest value to greatest value.
				Enumeration ids = childIdsHash.keys();
				while (	(ids != null) && 
						ids.hasMoreElements())
				{
					String currentSmallest = (String)ids.nextElement();
					while (ids.hasMoreElements())
					{
						String nextId = (String)ids.nextElement();
						// Ids are compared as numbers, not as text. For children {"7","3","12"},
						// text order would be 12, 3, 7, but this gives 3, 7, 12. Any id that is
						// not numeric makes parseInt throw a NumberFormatException, which is not
						// caught here. Each pick rescans what remains, so this pass is quadratic
						// in the number of unordered children.
						if (Integer.parseInt(nextId) < Integer.parseInt(currentSmallest))
						{
							currentSmallest = nextId;
						}
					}
					
					orderedIds.addElement(currentSmallest);
					childIdsHash.remove(currentSmallest);
									
					ids = childIdsHash.keys();
				}
				
				result = orderedIds;
			}
		}
		catch (DataException e)
		{
			throw new ServiceException(e);
		}
		
		// When childIds is null it is returned unchanged, so callers must still check for null.
		return (result != null) ? result : childIds;
	}
	
	/**
	 * Generate and return a viable value for the urlDirName from identifying
	 * information returned from COLLECTION_INFO.
	 */
	protected String makeUrlDirNameFromCollectionInfo(DataBinder collectionData)
	{
		String urlDirName = null;
		
		// Check whether we are even allowed to compute this value from the
		// collection metadata.
		if (SharedObjects.getEnvValueAsBoolean("SSPrefillUrlDirNamesDuringUpgrade", true))
		{
			// Give customer filters a chance to supply the urlDirName from
			// the collection metadata.
			try
			{
				int result = PluginFilters.filter("ssPreWebContentFixup", m_service.getWorkspace(),
					collectionData, m_service);
				// Only a zero filter result lets this method compute the value. A filter may also
				// supply urlDirName directly in collectionData, and that value is used as given.
				if (result == 0)
				{
					urlDirName = collectionData.getLocal("urlDirName");
					if ((urlDirName == null) ||
						(urlDirName.length() == 0))
					{
						// Construct a urlDirName value from the collection name.
						// At this point, we expect a valid string.
						String collectionName = collectionData.getLocal("dCollectionName");
						
						// Make it url-safe		
						int badCharIndex = -1;
						// Each pass replaces one flagged character with '_' and scans again from
						// the start. For example, the space and the '/' in "My Site/2" are each
						// replaced. A null collection name throws here; the exception is logged
						// below and the method returns what it has so far.
						while (	((badCharIndex = SSHierarchyServiceHandler.checkSiteIdChars( collectionName ) ) >= 0) ||
								((badCharIndex = collectionName.indexOf( ' ' )) >= 0) ||
								((badCharIndex = checkForUnsafeUrlChars( collectionName )) >= 0) )
						{
							StringBuffer sb = new StringBuffer(collectionName);
							sb.replace(badCharIndex, badCharIndex+1, "_");
							collectionName = sb.toString();
						}
						
						urlDirName = collectionName;
						if (urlDirName.length() == 0)
						{
							// If every character is replaced, the name is still non-empty; this
							// fallback covers only an empty collection name.
							urlDirName = collectionData.getLocal("dCollectionID");
						}
					}
				}
			} catch (Exception e)
			{
				SystemUtils.error(e, "Handled exception computing urlDirName during upgrade.");
			}
		}
		return urlDirName;
	}
	
	
	/**
	 * Returns the index of the first character that is not safe to use
	 * in a URL directory name, or -1 if there is none.
	 */
	protected static int checkForUnsafeUrlChars(String dirName)
	{
		int result = -1;
		
		if (dirName != null)
		{
			// Characters are checked as UTF-16 units, so every non-ASCII character counts as
			// unsafe, as do control characters and DEL. URL_UNSAFE_CHARS includes '/', so a
			// directory name can never contain a path separator.
			for (int i = 0; ((result == -1) && (i < dirName.length())); i++)
			{
				char c = dirName.charAt(i);
		
				// Use straight-up ascii codes to check for 
				// unsafe characters and for 8-bit characters.
				if ((c < 0x20) ||		// CTL
					(c >= 0x7f))			// DEL and 8-bit
				{
					result = i;
				}
				else if (	(URL_UNSAFE_CHARS.indexOf( c ) >= 0)  )
				{
					result = i;
				}
			}
		}
			
		return result;
	}
	
	
	/**
	 * Loads the JalviVex-specific collection metadata stored with
	 * the legacy collections data, or returns null if there is none.
	 */
	protected static DataBinder loadJalviVexProperties(String collectionId)
	{
		DataBinder binder = null;
		try
		{
			DataBinder tmpBinder = new DataBinder();
			
			// Load the metadata from the old file.
			StringBuffer path = new StringBuffer();
			path.append(DirectoryLocator.getVaultDirectory());
			path.append(SS_NODE_DATA_DIR);
			String dir = path.toString();
			
			String fileName = collectionId + ".hda";
			
			if (ResourceUtils.serializeDataBinder(dir, fileName, tmpBinder, false, false))
			{
				binder = tmpBinder;
			}
		}
		catch (Exception e)
		{
		}
		// Returns null when the vault file ~collections/<id>.hda is missing or cannot be read.
		return binder;
	}
	
	/**
	 * Extracts collection information in a DataBinder using the
	 * COLLECTION_INFO service.
	 */
	protected void getCollectionInfo(String collectionId, DataBinder results)
		throws ServiceException
	{
		// Generate new call to COLLECTION_INFO service
		results.putLocal("IdcService", "COLLECTION_INFO");
		results.putLocal("hasCollectionID", "true");
		results.putLocal("dCollectionID", collectionId);
		// The call runs with system admin rights. The request fields and the response share the
		// results binder, so callers must pass a fresh binder.
		executeService(results, true);
		if (!SSCommon.commandSucceeded(results))
		{
			String error = LocaleUtils.encodeMessage(
				"csFailedAccessCollectionInfo", null, collectionId);
			throw new ServiceException(error);
		}
	}

	/**
	 * Extracts collection information for the Websites Root Collection in a DataBinder using the
	 * COLLECTION_INFO service.
	 */
	protected void getWebsitesRootCollectionInfo(DataBinder results)
		throws ServiceException
	{
		// Generate new call to COLLECTION_INFO service
		results.putLocal("IdcService", "COLLECTION_INFO");
		results.putLocal("hasCollectionMark", "true");
		results.putLocal("dCollectionMark", WEBSITES_ROOT_COLLECTION_MARK);
		results.putLocal("mark", WEBSITES_ROOT_COLLECTION_MARK);
		executeService(results, true);
		if (!SSCommon.commandSucceeded(results))
		{
			String error = LocaleUtils.encodeMessage(
				"csFailedAccessCollectionInfo", null);
			throw new ServiceException(error);
		}
	}

	/**
	 * Returns a Vector of string-based collection identifiers representing
	 * all of the child collections of the given collection.
	 */
	Vector getChildCollections(String collectionId)
		throws ServiceException, DataException
	{
		Vector childIds = null;
		
		// Generate new call to COLLECTION_GET_COLLECTIONS service
		DataBinder data = new DataBinder();
		data.putLocal("IdcService", "COLLECTION_GET_COLLECTIONS");
		data.putLocal("hasCollectionID", "true");
		data.putLocal("dCollectionID", collectionId);
		executeService(data, true);
		if (SSCommon.commandSucceeded(data))
		{
			ResultSet childrenInfo = data.getResultSet("COLLECTIONS");
			if ((childrenInfo != null) &&
				(!childrenInfo.isEmpty()))
			{
				if (childrenInfo.first())
				{
					int idIndex = ResultSetUtils.getIndexMustExist(childrenInfo, "dCollectionID");
					childIds = new Vector();
					childrenInfo.first();
					while (childrenInfo.isRowPresent())
					{
						childIds.add(childrenInfo.getStringValue(idIndex));
						childrenInfo.next();
					}
				}
			}
		}
		else
		{
			String error = LocaleUtils.encodeMessage(
				"csFailedAccessCollectionInfo", null, collectionId);
			throw new ServiceException(error);
		}
		
		// Returns null, not an empty Vector, when the collection has no children. A failed call
		// throws instead.
		return childIds;
	}
	
	protected void executeService(DataBinder binder, boolean isSysAdmin)
		throws ServiceException
	{
		SSCommon.executeService(binder, m_workspace, m_service.getUserData(), null, isSysAdmin);
	}

	/**
	 * Verifies that the site ID is a valid legacy site ID.
	 */
	void verifySiteId(String siteId)
		throws ServiceException
	{
		boolean checksOut = false;
		DataBinder collectionInfo = new DataBinder();
		getCollectionInfo(siteId, collectionInfo);
		
		/*
		 *		See if site ID exists: 
		 *		1. Child of WEBSITES ROOT Collection?
		 */
		String parentCollectionId = collectionInfo.getLocal("dParentCollectionID");
		// A legacy site must be a direct child of the collection marked WEBSITES ROOT. A
		// collection with no parent is rejected, and the check costs two COLLECTION_INFO calls.
		if (parentCollectionId != null)
		{
			DataBinder parentCollectionInfo = new DataBinder();
			getCollectionInfo(parentCollectionId, parentCollectionInfo);
			String collectionMark = parentCollectionInfo.getLocal("dCollectionMark");
			if ((collectionMark != null) &&
				(collectionMark.equals(WEBSITES_ROOT_COLLECTION_MARK)))
			{
				checksOut = true;
			}
		}
		
		if (!checksOut)
		{
			String error = LocaleUtils.encodeMessage(
				"csInvalidLegacySiteId", null, siteId);
			throw new ServiceException(error);
		}
	}
	
	/**
	 * Main entry for processing upgrade requests. The "Action" parameter
	 * passed in with the service parameters determines the type of upgrade
	 * activity which this service should take.  Current action choices
	 * include "start", "continue", "pause" and "cancel".  If the "Action"
	 * is not specified or specifies anything else, an exception is thrown.
	 */
	public void upgradeWebContent() throws ServiceException, DataException, IOException
	{
		int lastUpgradeState = SharedObjects.getEnvironmentInt(SS_CONFIG_PARAM_UPGRADE_STATE, 0);
		
		// See whether an upgrade thread is already running or not.
		boolean hasUpgradeThreadRunning = SharedObjects.getEnvValueAsBoolean("SSUpgradeThreadRunning", false);
		
		// Validate the specified upgrade action state and launch a new thread as appropriate.
		String action = m_binder.getLocal("Action");
		if ((action != null) &&
			(action.equals("start")))
		{
			// Start and continue are refused while a thread runs. The state is set to started
			// before the thread launches, so a paused or canceled state left from an earlier run
			// does not stop the new thread at its first checkCancel.
			if (hasUpgradeThreadRunning)
			{
				// To start processing, there should *not* be another thread already running.
				String error = LocaleUtils.encodeMessage("csInvalidUpgradeCall", null, action);
				throw (new ServiceException(error));
			}
			
			/*
			 *	Set state to "started"
			 */			
			SSCommon.setComponentConfigValueEx(SS_CONFIG_PARAM_UPGRADE_STATE, SS_SITE_UPGRADE_STATE_STARTED);
			
			// External call to start or restart processing.  Will launch
			// a thread to do the real work.
			reserveUpgradeThread(action);
			startUpgradeProcessing(true);
		}
		else if ((action != null) &&
				 (action.equals("continue")))
		{
			if (hasUpgradeThreadRunning)
			{
				// To continue processing, there should *not* be another thread already running.
				String error = LocaleUtils.encodeMessage("csInvalidUpgradeCall", null, action);
				throw (new ServiceException(error));
			}

			/*
			 *	Set state to "started"
			 */			
			SSCommon.setComponentConfigValueEx(SS_CONFIG_PARAM_UPGRADE_STATE, SS_SITE_UPGRADE_STATE_STARTED);
			
			// External call to continue processing.  Will launch
			// a thread to do the real work without rebuilding
			// the work queues from scratch.
			reserveUpgradeThread(action);
			startUpgradeProcessing(false);
		}
		else if ((action != null) &&
				 (action.equals("pause")))
		{
			// Pause needs a live thread to notice it. Cancel has no such check: with no thread
			// running it only records the state, and the next start or continue overwrites it.
			if (!hasUpgradeThreadRunning)
			{
				// To pause processing, we must have a thread to pause.
				String error = LocaleUtils.encodeMessage("csInvalidUpgradeCall", null, action);
				throw (new ServiceException(error));
			}
			
			/*
			 *	Set state to "paused"
			 */			
			SSCommon.setComponentConfigValueEx(SS_CONFIG_PARAM_UPGRADE_STATE, SS_SITE_UPGRADE_STATE_PAUSED);

			// External call to instruct a currently running thread to
			// pause at an opportune moment.
		}
		else if ((action != null) &&
				 (action.equals("cancel")))
		{
			/*
			 *	Set state to "canceled"
			 */
			SSCommon.setComponentConfigValueEx(SS_CONFIG_PARAM_UPGRADE_STATE, SS_SITE_UPGRADE_STATE_CANCELED);

			// If a thread is already running, it will need to notice this state
			// change and then stop.
		}
		else
		{
			String error = LocaleUtils.encodeMessage("csInvalidActionParameter", null);
			throw (new ServiceException(error));
		}
	}
	
	/**
	 * Launches a worker thread that beings the rest of the processing
	 * involved in upgrading old style sites.
	 */
	void startUpgradeProcessing(boolean isRebuildWorkQueues) throws ServiceException, DataException
	{
		// A daemon thread does not keep the JVM alive. The thread builds its own Service as system
		// admin, so the handler and user data passed in are only stored.
		Thread upgradeThread = new SiteUpgradeThread(this, isRebuildWorkQueues, m_service.getUserData());
		upgradeThread.setDaemon(true);
		upgradeThread.setName("JalviVexUpgradeThread");
		upgradeThread.start();
	}
	
	/**
	 * Marks an upgrade thread as running, and refuses the action when one already is.
	 */
	private static synchronized void reserveUpgradeThread(String action) throws ServiceException
	{
		if (SharedObjects.getEnvValueAsBoolean("SSUpgradeThreadRunning", false))
		{
			String error = LocaleUtils.encodeMessage("csInvalidUpgradeCall", null, action);
			throw (new ServiceException(error));
		}
		SharedObjects.putEnvironmentValue("SSUpgradeThreadRunning", "1");
	}
	
	/**
	 * Checks the current state for whether there is an outstanding cancel or
	 * pause request for this long-running process, and if there is throws an
	 * exception for this.
	 */
	void checkCancel() throws ServiceException
	{
		// Read on every call, so a pause or cancel takes effect at the next check.
		int currentUpgradeState = SharedObjects.getEnvironmentInt(SS_CONFIG_PARAM_UPGRADE_STATE, 0);
		// The state is stored as text but read back as an int, then turned into text again for
		// this comparison. The state codes must therefore stay plain decimal digits with no
		// leading zeros. A missing value reads as 0, which is neither canceled nor paused, so work
		// continues.
		if (SS_SITE_UPGRADE_STATE_CANCELED.equals((""+currentUpgradeState)))
		{
			throw new UpgradeCancelException(this, "Action Cancelled");
		}
		else if (SS_SITE_UPGRADE_STATE_PAUSED.equals((""+currentUpgradeState)))
		{
			throw new ServiceException("Upgrade Paused");
		}
	}
	
	/**
	 * Walks through all of the work that must be done in order to perform
	 * the upgrade process, including traversing collections, reconstructing
	 * sites, custom collection fields, fragmenting support, and other items.
	 */
	void doUpgradeActivity(boolean isRebuildWorkQueues) 
		throws ServiceException, DataException, IOException
	{
		try
		{
			// Record activity.
			SharedObjects.putEnvironmentValue("SSUpgradeThreadRunning", "1");

			if (isRebuildWorkQueues)
			{
				// This is read before buildWorkQueues, which uses it to limit the layout and data
				// file queues to one document. On a "continue" run it stays null, so the filter
				// applies only when the queues were rebuilt.
				m_debugUpgradeDocName = SharedObjects.getEnvironmentValue("SSUpgradeDocName");
				// We are just reprocessing everything, clear queues and build new lists.
				buildWorkQueues();

				// The debug directories are read only when the queues are rebuilt. This handler is
				// new in each upgrade thread, so a "continue" run makes no debug copies.
				m_debugUpgradeOrigDir = SharedObjects.getEnvironmentValue("SSUpgradeOrigDir");
				if (m_debugUpgradeOrigDir != null)
				{
					FileUtils.checkOrCreateDirectory(
						m_debugUpgradeOrigDir, 5);
					FileUtils.deleteDirectory(new File(m_debugUpgradeOrigDir), false);
				}
				m_debugUpgradeFixedDir = SharedObjects.getEnvironmentValue("SSUpgradeFixedDir");
				if (m_debugUpgradeFixedDir != null)
				{
					FileUtils.checkOrCreateDirectory(
						m_debugUpgradeFixedDir, 5);
					FileUtils.deleteDirectory(new File(m_debugUpgradeFixedDir), false);
				}
			}

			processWorkQueues();
		}
		finally
		{
			// The flag is removed even when a cancel, a pause or a failure ends the run. This lets
			// a later start or continue get past the running-thread check.
			SharedObjects.getEnvironment().remove("SSUpgradeThreadRunning");
		}
	}

	void buildFragmentParameterFixupList(boolean doCancelCheck) throws ServiceException, DataException
	{
		// Retrieve the list of fragment libraries into the local binder.
		// This result set includes the IDC doc name of each library.
		((SSServiceHandler)this).getExistingFragmentLibraries();
		ResultSet locations = m_binder.getResultSet("FragmentLibraries");
		
		// Create a new API data structure to store results of parsing
		// fragment library definitions.  This data structure will be persisted
		// through the upgrade process and then used for content fixups.
		DataResultSet params = new DataResultSet(FilterContext.FRAGMENT_FIXUP_PARAMS);

		/* Traverse the set of fragment libraries */
		if ((locations != null) &&
			(!locations.isEmpty()))
		{
			locations.first();
			while (locations.isRowPresent())
			{
				/*
					Retrieve the fragment library DocInfo
				*/
				String library = ResultSetUtils.getValue(locations, "dDocName");
				if (library != null)
				{
					processFragmentLibraryDefinitionForFixupParameters(library, params);
				
					if (doCancelCheck)
					{
						checkCancel();
					}
				}
				locations.next();
			}
		}
	
		// The parameters reach the content filter only through the context cached by
		// setupFixupCallback.
		FilterContext context = (FilterContext)m_service.getCachedObject("UpgradeFilterContext");
		if (context != null)
		{
			context.setFragmentParams(params);
		}
	}
	
	void processFragmentLibraryDefinitionForFixupParameters(String libraryName, DataResultSet params) 
		throws DataException, ServiceException
	{
		// A library whose definition cannot be located is skipped without error.
		if (SSCommon.getDocInfo(libraryName, m_service, m_binder, false, 
			"webPathKey"))
		{
			/*
				Parse fragment library definition to retrieve all parameters associated with it.
			*/
			Document fragmentLibrary = loadXmlIntoDOM(
				m_binder.getLocal("webPathKey"));
			Element root = fragmentLibrary.getDocumentElement();
				
			Object           o     = new Object();
			Hashtable		 needFixupParamTypes = new Hashtable();
			// Types are matched exactly and case-sensitively. A missing type attribute reads as
			// "", which never matches.
			needFixupParamTypes.put("siteid", o);
			needFixupParamTypes.put("managedurl", o);
			needFixupParamTypes.put("managedquery", o);
			needFixupParamTypes.put("url", o);
				
			// getElementsByTagName also finds nested elements, while only a direct "parameters"
			// child of each fragment is used.
			NodeList fragments = root.getElementsByTagName("fragment");
			for (int i = 0; (fragments != null) && (i < fragments.getLength()); i++)
			{
				Element fragment = (Element)fragments.item(i);
				String fragmentId = fragment.getAttribute("id");
				Element parameters = (Element)getFirstChildElementWithName(
					fragment, "parameters");
				if (parameters != null)
				{
					NodeList parameter = parameters.getElementsByTagName("parameter");
					for (int j = 0; (parameter != null) && (j < parameter.getLength()); j++)
					{
						Element p = (Element)parameter.item(j);
							
						/* Retrieve name and type */
						String paramName = p.getAttribute("name");
						String paramType = p.getAttribute("type");
							
						if ((paramType != null) &&
							(needFixupParamTypes.containsKey(paramType)))
						{
								addFragmentParamToFixupList(
									params, libraryName, fragmentId, paramName, paramType);

						} /* if fragment parameter needs fixing up */
					} /* for each parameter */
				} /* if fragment has parameters */
			} /* for each fragment */
		} /* if know fragment definition location */
	}

	public Document loadXmlIntoDOM(String filePath) 
		throws ServiceException
	{
		Document doc = null;
		
		try
		{
			// Parse the fragment library file into the DOM document object.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Do not resolve external entities from checked in content.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse( SSCommon.pathToUrl(filePath));
		}
		catch (Throwable tr)
		{
			String error = LocaleUtils.encodeMessage("csFailedToLoadFragmentLibIntoDOM", null, filePath);
			System.out.println(tr.getMessage());
			throw new ServiceException(error, tr);
		}
		
		return doc;	
	}
	
	/**
	 * Adds an entry to the list of fragment parameters that need
	 * fix ups during the upgrade process.
	 */
	protected void addFragmentParamToFixupList(
		DataResultSet results, 
	 	String library,
	 	String fragmentId,
		String paramName,
	 	String paramType)
	{
		int columnCount = 0;
			
		/*
			Create a new blank row for this result set.
		*/
		Vector row = results.createEmptyRow();
			
		/*
			Fill in data for each column of this row.
		*/
		if (library != null)
		{
			// The column order must match FilterContext.FRAGMENT_FIXUP_PARAMS: library, fragment
			// id, parameter name, type. A null argument leaves that column's empty default.
			row.setElementAt(library, columnCount);
		}
		columnCount++;
			
		if (fragmentId != null)
		{
			row.setElementAt(fragmentId, columnCount);
		}
		columnCount++;
			
		if (paramName != null)
		{
			row.setElementAt(paramName, columnCount);
		}
		columnCount++;
				
		if (paramType != null)
		{
			row.setElementAt(paramType, columnCount);
		}
		columnCount++;

		/*
			Add new row into the result set
		*/
		results.addRow(row);
	}
	

	/**
	 * Fills out and caches a mapping of legacy site ids to 
	 * new site ids for use in quickly converting IDC HREF's
	 * to internal site-based HREF's.
	 */
	protected void buildLegacySiteIdToSiteIdMap() throws ServiceException
	{
		Properties legacyIdMap = new Properties();
		// The map is cached before it is filled, so later steps find a map even when no site
		// qualifies.
		m_service.setCachedObject(LEGACY_SITE_ID_TO_SITE_ID_MAP, legacyIdMap);
		
		Vector siteIds = SSHierarchyServiceHandler.getAllSiteIds();
		if (siteIds != null)
		{
			for (int i = 0; i < siteIds.size(); i++)
			{
				String siteId = (String)siteIds.get(i);
				
				String legacyId = getSiteProperty(siteId, ATTRIBUTE_ORIGINAL_COLLECTION_ID);
				String legacyServer = getSiteProperty(siteId, ATTRIBUTE_ORIGINAL_INSTANCE_NAME);
				String mySelf = SharedObjects.getEnvironmentValue("IDC_Name");
				// Only sites upgraded on this same server instance are mapped, matched ignoring
				// case. If IDC_Name is unset, the map stays empty.
				if ((mySelf != null) &&
					(legacyId != null) &&
					(legacyId.length() > 0) &&
					(legacyServer != null) &&
					(legacyServer.equalsIgnoreCase(mySelf)))
				{
					legacyIdMap.setProperty(legacyId, siteId);
				}
			}
		}
	}
	
	/**
	 * Builds lookup tables for mapping legacy and new-style node ids to new site ids.
	 * Assumes that a map of legacy site ids to new site ids has already been
	 * built and cached.
	 */
	protected void buildLegacyNodeIdToSiteIdMap() throws ServiceException
	{
		Properties legacySiteIdMap = (Properties)m_service.getCachedObject(LEGACY_SITE_ID_TO_SITE_ID_MAP);
		
		Properties collectionIdToSiteIdMap = new Properties();
		m_service.setCachedObject(LEGACY_NODE_ID_TO_SITE_ID_MAP, collectionIdToSiteIdMap);
		
		Vector siteIds = new Vector();
		Enumeration legacySiteIds = legacySiteIdMap.elements();
		
		// Populate mapping with all legacy node ids
		while (	(legacySiteIds != null) &&
				legacySiteIds.hasMoreElements())
		{
			String siteId = (String)legacySiteIds.nextElement();
			siteIds.clear();

			// Grab all collection ids from this site.
			getAllNodeIdsInSite(siteId, siteIds, false);
			for (int i = 0; i < siteIds.size(); i++)
			{
				// A node id found in more than one site maps to whichever site comes last in
				// enumeration order.
				collectionIdToSiteIdMap.setProperty((String)siteIds.get(i), siteId);
			}
		}
	}
	
	/**
	 * Gathers information about all nodes in all sites and
	 * uses this information to build lookup tables for helping 
	 * to convert legacy idoc ids to new style siteId-based ids.
	 */
	void buildNodeIdToServerRelativeSiteUrlsMap() throws ServiceException
	{
		Properties legacySiteIdMap = (Properties)m_service.getCachedObject(LEGACY_SITE_ID_TO_SITE_ID_MAP);
		
		Properties pageIdToUrlMap = new Properties();
		// All three maps are cached before filling, so setupFixupCallback finds them even when
		// there are no legacy sites.
		m_service.setCachedObject(NODE_ID_TO_SITE_RELATIVE_URL_MAP, pageIdToUrlMap);

		Properties siteIdToRelativeSiteRootMap = new Properties();
		m_service.setCachedObject(SITE_ID_TO_SITE_RELATIVE_ROOT_MAP, siteIdToRelativeSiteRootMap);
		
		Properties pageIdToUrlPageNameMap = new Properties();
		m_service.setCachedObject(NODE_ID_TO_URL_PAGE_NAME_MAP, pageIdToUrlPageNameMap);
		
		Enumeration siteIds = legacySiteIdMap.elements();
		// Traverse the nodes in each site
		while (	(siteIds != null) &&
				siteIds.hasMoreElements())
		{
			String siteId = (String)siteIds.nextElement();

			addServerRelativeSiteRootToMap(siteId, siteIdToRelativeSiteRootMap);
			collectNodeUrlInfo(siteId, pageIdToUrlMap, pageIdToUrlPageNameMap);
		}
	}
	
	/**
	 * Adds a mapping of siteId to root-site-relative URL's into
	 * the given Properties object.
	 */
	protected void addServerRelativeSiteRootToMap(String siteId, Properties siteIdToRelativeSiteRootMap)
		throws ServiceException
	{
		if (siteId != null)
		{
			String siteUrl = getServerRelativeSiteRoot(siteId);			
			if (siteUrl != null)
			{
				siteIdToRelativeSiteRootMap.setProperty(siteId, siteUrl);
			}
		}
	}
	
	/**
	 * Collect node url information from one site and add it to the given properties map.
	 */
	protected void collectNodeUrlInfo(final String m_siteId, final Properties m_nodeIdToServerRelativeSiteUrlMap,
		final Properties m_nodeIdToUrlPageNameMap)
		throws ServiceException
	{
		// The site root is computed before the site info is reserved, and the anonymous callback
		// captures it as a final local.
		final String m_serverRelativeSiteRoot = getServerRelativeSiteRoot(m_siteId);			

		// Reserve the site info; it is released in the finally block below.
		SiteInfo info = reserveSiteInfo( m_siteId, false );
		// Every reserveSiteInfo must be matched by releaseSiteInfo in a finally block, even when
		// the security check or the walk throws.
		try
		{
			Node hierarchyRootNode = getHierarchyRootNode( info );

			// Verify that we have read security rights to the root node of this hierarchy and above.
			verifyNodeSecurity(hierarchyRootNode, 1);
		
			// Create callback for walking hierarchy
			HierarchyWalkerCallback callback = new HierarchyWalkerCallback()
			{	
				public int callback( Node node, String pathString, int level, int elementNumberAtLevel )
					throws ServiceException
				{
					if (node != null)
					{
						String nodeId = getNodePropertyAllowMissing(node, "nodeId");
						if (nodeId != null)
						{
							String nodeUrl = getServerRelativeUrl(m_siteId, node);
							if (nodeUrl != null)
							{
								if ((m_serverRelativeSiteRoot != null) &&
									(nodeUrl.startsWith(m_serverRelativeSiteRoot)))
								{
									// Node URLs are stored relative to the site root. For example,
									// with the root "/mysite/", the URL "/mysite/about/index.htm"
									// is stored as "about/index.htm". A URL outside the root is
									// kept whole.
									nodeUrl = nodeUrl.substring(m_serverRelativeSiteRoot.length());
								}

								m_nodeIdToServerRelativeSiteUrlMap.setProperty(nodeId, nodeUrl);
							}
							
							String urlPageName = getUrlPageName(node);
							// Only page names other than "index.htm" are stored, so a node missing
							// from this map has that default page name.
							if (!urlPageName.equals("index.htm"))
							{
								m_nodeIdToUrlPageNameMap.setProperty(nodeId, urlPageName);						
							}
						}
					}
					return 0;
				}

				public int finishLevel( int level )
					throws ServiceException
				{
					return 0;
				}
				
				public void finish()
				{
				}
			};

			// Create walker for traversing hierarchy
			HierarchyWalker walker = new StandardHierarchyWalker( null, false );

			// Traverse all of the nodes in the given site, gathering node info.
			walker.setCallback( callback );
			walker.walk( hierarchyRootNode );
		}
		finally
		{
			releaseSiteInfo( info, false );
		}
	}

	/**
	 * Creates a scratch dir for keeping upgrade work queues around.
	 */
	public static FileQueue createWorkQueue() throws ServiceException
	{
		// The directory is fixed on first use: the site config directory plus "upgrade/". All
		// queues share it and are told apart by name.
		if (m_workQueueDir == null)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(SSHierarchyServiceHandler.getSiteConfigDir());
			sb.append("upgrade/");
			m_workQueueDir = sb.toString();
			FileUtils.checkOrCreateDirectory(m_workQueueDir, 3);
		}
		return new FileQueue(m_workQueueDir);
	}

	/**
	 * Clears the work queue identified by the given queue name.  
	 * Effectively deletes all items in the queue one by one.
	 */
	void clearWorkQueue(String queueName) throws ServiceException, IOException
	{
		SystemUtils.trace(UPGRADE_TRACE_SECTION, "Clearing work queue: " + queueName);
		
		FileQueue q = createWorkQueue();
		if (q.getCount(queueName) > 0)
		{
			q.reserve();
			try
			{
				FileMessageHeader messageInfo = new FileMessageHeader();
				String lastMessageId = null;
				String message = null;
				// Each pass reads and deletes the head message. The loop stops when the queue is
				// empty, or when the same message id comes back twice, which means a delete did
				// not take effect; without that check the loop would never end.
				while (	((message = q.getMessageByIndex(0, queueName, messageInfo, false)) != null) &&
						((lastMessageId == null) ||
						 (!lastMessageId.equals(messageInfo.m_id))))
				{
					q.deleteMessage(queueName, messageInfo.m_id);
					lastMessageId = messageInfo.m_id;
				}
			} finally
			{
				q.release();
			}
		}
	}

	/**
	 * Clears and refills the work queues used for driving the upgrade
	 * process, according to the stored upgrade options.
	 */
	void buildWorkQueues() throws ServiceException, DataException, IOException
	{
		// Clear out any prior work queues
		clearWorkQueue(UPGRADE_SITES_QUEUE_NAME);
		// All three queues are cleared whatever the options say, so a disabled step leaves its
		// queue empty.
		clearWorkQueue(FIXUP_LAYOUTS_QUEUE_NAME);
		clearWorkQueue(FIXUP_DATA_FILES_QUEUE_NAME);
		
		try
		{
			// If the options cannot be read, the failure is only printed, and the values already
			// in m_binder decide which queues are built.
			getSiteUpgradeOptions();
		}
		catch (ServiceException e)
		{
			e.printStackTrace();
		}
		// The options are looked up by position in UPGRADE_OPTIONS: 0 is ssUpgradeSites, 2 is
		// ssUpgradeLayouts, 3 is ssUpgradeDataFiles, 4 is ssPopulateWebsiteSection, 6 is
		// ssUpdateLinks and 7 is ssLinkType. Reordering that array changes which option drives
		// which step. A key missing from the binder counts as false, even though its listed
		// default is "1".
		boolean fixupSites = StringUtils.convertToBool(m_binder.getLocal(UPGRADE_OPTIONS[0][0]), false);
		boolean fixupLayout = StringUtils.convertToBool(m_binder.getLocal(UPGRADE_OPTIONS[2][0]), false);
		boolean fixupDataFile = StringUtils.convertToBool(m_binder.getLocal(UPGRADE_OPTIONS[3][0]), false);
		
		if (fixupSites)
		{
							
			// Generate set of upgrade sites.
			buildSiteWorkQueues();
		}

		// Generate set of layout files needing fixups
		if (!fixupLayout)
		{
			SystemUtils.infoEx(LocaleUtils.encodeMessage("csLayoutUpgradeSkipped", null), UPGRADE_APP_NAME);
		}
		else
		{
			FileQueue queue = createWorkQueue();
			
			DataBinder binder = new DataBinder();
			binder.putLocal(SSCommon.getWebsiteObjectTypeName(), "Layout File");
			ResultSet rset = m_workspace.createResultSet("QssLatestWebContent", binder);
			if ((rset != null) &&
				(!rset.isEmpty()))
			{
				queue.reserve();
				try
				{
					int docNameIndex = ResultSetUtils.getIndexMustExist(rset, "dDocName");
					int dIDIndex = ResultSetUtils.getIndexMustExist(rset, "dID");
					rset.first();
					while (rset.isRowPresent())
					{
						String docName = rset.getStringValue(docNameIndex);
						String docId = rset.getStringValue(dIDIndex);
						if ((m_debugUpgradeDocName == null) ||
							(docName.equalsIgnoreCase(m_debugUpgradeDocName)))
						{
							// Each message uses the dID as its id and the dDocName as its body;
							// processContentWorkQueue reads them back the same way.
							queue.appendMessage(FIXUP_LAYOUTS_QUEUE_NAME, docId, docName);
						}
						rset.next();
					}
				} finally
				{
					queue.release();
				}
			}
		}

		// Generate set of data files needing fixups
		if (!fixupDataFile)
		{			
			SystemUtils.infoEx(LocaleUtils.encodeMessage("csDataFileUpgradeSkipped", null), UPGRADE_APP_NAME);
		}
		else
		{
			DataBinder binder = new DataBinder();

			FileQueue queue = createWorkQueue();
			
			binder.putLocal(SSCommon.getWebsiteObjectTypeName(), "Data File");
			ResultSet rset = m_workspace.createResultSet("QssLatestWebContent", binder);
			if ((rset != null) &&
				(!rset.isEmpty()))
			{
				queue.reserve();
				try
				{
					int docNameIndex = ResultSetUtils.getIndexMustExist(rset, "dDocName");
					int dIDIndex = ResultSetUtils.getIndexMustExist(rset, "dID");
					rset.first();
					while (rset.isRowPresent())
					{
						String docName = rset.getStringValue(docNameIndex);
						String docId = rset.getStringValue(dIDIndex);

						if ((m_debugUpgradeDocName == null) ||
							(docName.equalsIgnoreCase(m_debugUpgradeDocName)))
						{
							queue.appendMessage(FIXUP_DATA_FILES_QUEUE_NAME, docId, docName);
						}
						rset.next();
					}
				} finally
				{
					queue.release();
				}
			}
		}
	}

	/**
	 * Requests all legacy sites that have not been upgraded yet and
	 * puts them in a queue for later processing.
	 */
	void buildSiteWorkQueues() throws ServiceException, DataException, IOException
	{
		FileQueue queue = createWorkQueue();
		
		ResultSet legacySites = getLegacySitesEx();
		if ((legacySites != null) &&
				!legacySites.isEmpty())
		{
			Hashtable legacySitesHash = new Hashtable();
			legacySites.first();
			// Add legacy idoc sites to our work list, 
			while (legacySites.isRowPresent())
			{
				String currentId = ResultSetUtils.getValue(legacySites, "dCollectionID");
				String currentName = ResultSetUtils.getValue(legacySites, "dCollectionName");
				// The hash is keyed by collection id, so duplicate rows collapse to one queue
				// entry.
				legacySitesHash.put(currentId, currentName);
				legacySites.next();
			}
			
			// Take out the sites that have already been upgraded.
			Vector siteIds = SSHierarchyServiceHandler.getAllSiteIds();
			for (int i = 0; ((siteIds != null) && (i < siteIds.size())); i++)
			{
				String siteId = (String)siteIds.elementAt(i);
				String legacyId = getSiteProperty(siteId, ATTRIBUTE_ORIGINAL_COLLECTION_ID);
				if ((legacyId != null) &&
					(legacySitesHash.containsKey(legacyId)))
				{
					String thisServer = SharedObjects.getEnvironmentValue("IDC_Name");
					if (thisServer != null)
					{
						String originServer = getSiteProperty(siteId, ATTRIBUTE_ORIGINAL_INSTANCE_NAME);
						// A legacy site is treated as already upgraded only when its upgraded copy
						// came from this same server. Copies imported from another instance do not
						// remove it, and if IDC_Name is unset nothing is removed.
						if ((originServer != null) &&
							(thisServer.equalsIgnoreCase(originServer)))
						{
							legacySitesHash.remove(legacyId);
						}
					}
				}
			}
			
			// Queue the remaining legacy sites for upgrade.
			queue.reserve();
			try
			{
				// Sites are queued in Hashtable enumeration order, not in the order of the result
				// set.
				Enumeration legacyIds = legacySitesHash.keys();
				while (legacyIds.hasMoreElements())
				{
					String siteId = (String)legacyIds.nextElement();
					String siteName = (String)legacySitesHash.get(siteId);
					queue.appendMessage(UPGRADE_SITES_QUEUE_NAME, siteId, siteName);
				}
			} finally
			{
				queue.release();
			}
		}
	}
	
	public void getUpgradeItemCount() throws ServiceException, IOException
	{
		int itemCount = getUpgradeItemCountEx();
		m_binder.putLocal("upgradeItemCount", ""+itemCount);
	}
	
	/**
	 * Gets the number of items to upgrade and fills out
	 * the binder with count information.
	 */
	public int getUpgradeItemCountEx() throws ServiceException, IOException
	{
		FileQueue queue = createWorkQueue();

		// These counts show remaining work, because processed items are deleted from their queues.
		int total = 0;
		int count = 0;

		count = queue.getCount(UPGRADE_SITES_QUEUE_NAME);
		m_binder.putLocal("ssSiteUpgradesCount", ""+count);
		total += count;
	
		count = queue.getCount(FIXUP_LAYOUTS_QUEUE_NAME);
		m_binder.putLocal("ssLayoutFixupsCount", ""+count);
		total += count;

		count = queue.getCount(FIXUP_DATA_FILES_QUEUE_NAME);
		m_binder.putLocal("ssDataFileFixupsCount", ""+count);
		total += count;
		
		return total;
	}

	/**
	 * Runs through the upgrade work queues, migrating all legacy sites and
	 * then performing fix-up on all web content files based on other sites
	 * moving around in the system, changes in metadata, and changes in runtime
	 * support.
	 */
	void processWorkQueues() throws ServiceException, DataException, IOException
	{
		// Failures building this message are ignored, so they never stop the upgrade.
		issueUpgradeStartingMessage();

		processUpgradeSitesWorkQueue();
		
		// Build mapping tables for use in content fixups.
		buildLegacySiteIdToSiteIdMap();		// Legacy
		// This order matters. The site id map must be built after the site queue is processed, so
		// that newly checked-in sites appear in it. buildLegacyNodeIdToSiteIdMap and
		// buildNodeIdToServerRelativeSiteUrlsMap read that cached map and fail if it is absent.
		// setupFixupCallback copies all of these maps into the context when it runs, so they must
		// exist before it.
		buildLegacyNodeIdToSiteIdMap();		// Legacy
		buildNodeIdToServerRelativeSiteUrlsMap();
	
		// Set up the fixup context and build the fragment parameter
		// fixup list, checking for cancellation along the way.
		setupFixupCallback();
		// This must run after setupFixupCallback, which creates the cached FilterContext. Without
		// that context, the parameter list is built and then dropped.
		buildFragmentParameterFixupList(true);

		// Get upgrade options
		getSiteUpgradeOptions();
		// Populate website section if enabled
		if (StringUtils.convertToBool(m_binder.getLocal(UPGRADE_OPTIONS[4][0]), false))
		{
			// This step needs the legacy site map cached above.
			populateWebsiteSectionFromCollectionID();
		}
		
		// Make sure that all legacy pages and data files that will be available afterwards
		// have fixes made to the link fields.
		processContentWorkQueues();
				
		SystemUtils.infoEx(LocaleUtils.encodeMessage("csFinishedUpgradeProcessing", null), UPGRADE_APP_NAME);
	}
	
	/**
	 * Issues a message that describes the amount of pending items that
	 * have to be upgraded.
	 */
	void issueUpgradeStartingMessage()
	{
		try
		{
			FileQueue queue = createWorkQueue();
			int siteCount = queue.getCount(UPGRADE_SITES_QUEUE_NAME);
			int layoutCount = queue.getCount(FIXUP_LAYOUTS_QUEUE_NAME);
			int fileCount = queue.getCount(FIXUP_DATA_FILES_QUEUE_NAME);
			SystemUtils.infoEx(LocaleUtils.encodeMessage("csStartingUpgradeCount", null, 
				new String[] { ""+siteCount, ""+layoutCount, ""+fileCount }), UPGRADE_APP_NAME);
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	
	/**
	 * Attempts to make sure that all legacy sites are converted to the latest
	 * site upgrade in an active state.
	 */
	void processUpgradeSitesWorkQueue() throws ServiceException
	{
		try
		{
			// Before starting upgrade, make sure the system is configured completely
			SSServiceHandler.verifyProjectDefaultMetadataIsConfigured();
			
			// Check for user cancellation.
			checkCancel();
			
			FileQueue queue = createWorkQueue();
			
			FileMessageHeader messageInfo = new FileMessageHeader();
			String siteMetadata = null;
			// The site check is done before the loop, and the cancel check runs again after each
			// site.
			while ((siteMetadata = queue.getFirstAvailableMessage(UPGRADE_SITES_QUEUE_NAME, true, messageInfo)) != null)
			{
				// Get site id
				String siteId = messageInfo.m_id;
				
				SystemUtils.infoEx(LocaleUtils.encodeMessage("csUpgradingLegacySite", 
					null, siteId), UPGRADE_APP_NAME);
				
				m_binder.putLocal("siteId", siteId);
				// The site's queue message is deleted only after upgradeSite and checkinNewSite
				// both succeed. A site that fails stays queued, and "continue" retries it first.
				String siteDom = upgradeSite();
				siteId = m_binder.getLocal("newSiteId");
			
				// checkin the site to the system
				checkinNewSite(siteId, m_binder.getLocal("newSiteLabel"), siteDom);

				// Item has been processsed, remove it from pending work.
				queue.deleteMessage(UPGRADE_SITES_QUEUE_NAME, messageInfo.m_id);
				
				// Check for user cancellation.
				checkCancel();
			}
		}
		catch (Exception e)
		{
			// A pending cancel or pause is reported as such. Any other exception from the site
			// phase is wrapped here, so the upgrade thread handles it through its
			// ProjectUpgradeException branch.
			checkCancel();
			throw new ProjectUpgradeException(this, e);
		}
	}
	
	public void generateSiteDocName() throws ServiceException
	{
		String docName = m_binder.getLocal("dDocName");
		if ((docName == null) ||
			(docName.length() == 0))
		{
			/*
				Attempt to generate an appropriate doc name from the site ID 
			*/
			boolean succeeded = false;
			String siteId = m_binder.getLocal("siteId");
			if (siteId != null)
			{
				String [] prefixes = new String[] { "SS_PROJECT_", "" };
				for (int i = 0; !succeeded && (i < prefixes.length); i++)
				{
					docName = prefixes[i] + siteId;
					
					// ensure docName is valid
					if (Validation.checkUrlFileSegment( docName ) == 0)
					{			
						// ensure docName is short enough
						int maxDocNameLength = SharedObjects.getEnvironmentInt("dDocName:maxLength", 30);
						// The length check uses the configured limit, which defaults to 30. For
						// example, site id "12345" gives "SS_PROJECT_12345" (16 characters), which
						// fits. A 25-character id gives 36 characters with the prefix, so only the
						// bare id is tried.
						if (docName.length() <= maxDocNameLength)
						{
							// ensure doc name is not already in use
							DataBinder params = new DataBinder();
							params.putLocal("dDocName", docName);
							try
							{
								// A query error is treated like a name already in use, and the
								// next candidate is tried.
								ResultSet docExistsResult =  m_workspace.createResultSet("QdocName", params);
								if ( (docExistsResult == null) ||
									 (docExistsResult.isRowPresent() == false) )
								{
									m_binder.putLocal("dDocName", docName);
									succeeded = true;
								}
							} catch (DataException e)
							{
							}
						}
					}
				}
			}
			
			// If a docName cannot be generated from the site id,
			// let it be automatically generated dynamically through
			// content server based on the content document type.
			if (!succeeded)
			{
				// This is reached only when no candidate passes the validity, length and
				// uniqueness checks. It runs only when the request carried no dDocName.
				m_binder.putLocal("IsAutoNumber", "1");
			}
		}
	}
	
	/**
	 * Checks in a new site document.
	 */
	void checkinNewSite(String siteId, String siteName, String filePath)
		throws ServiceException
	{
		DataBinder binder = new DataBinder();
		
		// Post IDC service call with info about site.
		binder.putLocal("IdcService", "SS_CHECKIN_UPGRADED_SITE");
		
		// Add site fields
		binder.putLocal("siteId", siteId);
		// siteName is always the site id; the label is sent separately, and only when known.
		binder.putLocal("siteName", siteId);
		if (siteName != null)
		{
			binder.putLocal("siteLabel", siteName);
		}
		
		// Set primary file of project file for checkin
		binder.putLocal("primaryFile", FileUtils.getName(filePath));
		binder.putLocal("primaryFile:path", filePath);
		
		// Set identifying information about who performaed the checkin.
		binder.putLocal("dDocAuthor", "sysadmin" );
		
		// Call it as sysadmin, so that we have full access to do what we need.
		executeServiceAsSysadmin(binder);
		
		if ( !SSCommon.commandSucceeded(binder) )
		{
			String error = LocaleUtils.encodeMessage( "csUpgradeCheckinFailed", null, siteId );
			throw new ServiceException(error);
		}
	}
	
	/**
	 * Traverses through all of the layout files and data files that
	 * are in the fixup work queues, interpreting each file as an 
	 * HTML file and fixing up all other ids contained.  At the same
	 * time this also allows updating of other changes to these document's
	 * metadata. 
	 */
	void processContentWorkQueues()
		throws ServiceException, DataException, IOException
	{
		FileQueue queue = createWorkQueue();
		processContentWorkQueue(queue, FIXUP_LAYOUTS_QUEUE_NAME);
		processContentWorkQueue(queue, FIXUP_DATA_FILES_QUEUE_NAME);
	}
	
	/**
	 * Registers callback and context for doing fix-up
	 * work by the SiteUpgradeContentCallback while 
	 * processing the site upgrade process.
	 */
	protected void setupFixupCallback()
	{
		/*
			Setup upgrade cache for mapping site ids and nodes for 
			finding link fixup information based on other site ids,
			collection ids and node ids.
		*/
		FilterContext context = new FilterContext();
		m_service.setCachedObject("UpgradeFilterContext", context);
				
		Properties legacySiteIdMap = (Properties)m_service.getCachedObject(LEGACY_SITE_ID_TO_SITE_ID_MAP);
		Properties legacyNodeIdMap = (Properties)m_service.getCachedObject(LEGACY_NODE_ID_TO_SITE_ID_MAP);
		Properties nodeIdToRelativeUrlMap = (Properties)m_service.getCachedObject(NODE_ID_TO_SITE_RELATIVE_URL_MAP);
		Properties nodeIdToUrlPageNameMap = (Properties)m_service.getCachedObject(NODE_ID_TO_URL_PAGE_NAME_MAP);
		Properties siteIdToRelativeSiteRootMap = (Properties)m_service.getCachedObject(SITE_ID_TO_SITE_RELATIVE_ROOT_MAP);
		
		context.setLegacySiteIdMap(legacySiteIdMap);
		context.setLegacyNodeIdMap(legacyNodeIdMap);
		context.setNodeIdToSiteRelativeUrlMap(nodeIdToRelativeUrlMap);
		context.setSiteIdToSiteRelativeRootMap(siteIdToRelativeSiteRootMap);
		context.setNodeIdToUrlPageNameMap(nodeIdToUrlPageNameMap);
		
		context.setWorkspace(m_service.getWorkspace());
	
		try
		{
			// Check option for whether we should attempt
			// to fix up and update all internal link
			// references.
			getSiteUpgradeOptions();
			// A failure reading the options is only printed, so these settings keep the context
			// defaults.
			boolean fixupLinks = StringUtils.convertToBool(m_binder.getLocal(UPGRADE_OPTIONS[6][0]), false);
			context.setFixupLinks(fixupLinks);
		
			// Record the style of JalviVex link update that should be required
			// given the upgrade options retrieved.
			String linkType = m_binder.getLocal(UPGRADE_OPTIONS[7][0]);
			if (linkType != null)
			{
				// Unrecognized link types leave the context's default format unchanged.
				if (linkType.equalsIgnoreCase("functions"))
				{
					context.setLinkFormat(FilterContext.LINK_FORMAT_FUNCTIONS);
				}
				else if (linkType.equalsIgnoreCase("tokens"))
				{
					context.setLinkFormat(FilterContext.LINK_FORMAT_TOKENS);
				}
				else if (linkType.equalsIgnoreCase("paths"))
				{
					context.setLinkFormat(FilterContext.LINK_FORMAT_PATHS);
				}
			}
		}
		catch (ServiceException e)
		{
			e.printStackTrace();
		}
	
		// Get reference to site upgrade content filter callback.
		ContentCallback callback = new SiteUpgradeContentCallback();
		m_service.setCachedObject("UpgradeContentCallback", callback);
		callback.setFilterContext(context);
	}

	/**
	 * Processes each file in the given upgrade content queue.
	 */
	void processContentWorkQueue(FileQueue queue, String queueName)
		throws ServiceException, DataException, IOException
	{
		// Check for user cancellation.
		checkCancel();

		// Get the context and callback registered for doing fix-up
		// work by the SiteUpgradeContentCallback.
		FilterContext context = (FilterContext)m_service.getCachedObject("UpgradeFilterContext");
		// Both objects are cached by setupFixupCallback, which must have run before this queue is
		// processed.
		ContentCallback callback = (ContentCallback)m_service.getCachedObject("UpgradeContentCallback");

		FileMessageHeader messageInfo = new FileMessageHeader();
		try
		{
			String docNameData = null;
			while ( (docNameData = queue.getFirstAvailableMessage(queueName, true, messageInfo)) != null)
			{
				String docName = docNameData;
				String docId = messageInfo.m_id;

				// A failing document is logged and then still removed from the queue. It is not
				// retried on "continue"; only "start", which rebuilds the queues, picks it up
				// again.
				try
				{
					// Attempt to do fixups and process this file.
					SystemUtils.trace(UPGRADE_TRACE_SECTION, "Processing " + queueName + " work queue item: " + docName);
					processContentWorkQueueItem(docName, docId, context, callback);
				} 
				catch (Exception e)
				{
					// If we run into an exception here, capture the data file name
					// and then continue processing the other items in this queue.
					SystemUtils.warningEx(e, LocaleUtils.encodeMessage("csUpgradeContentItem", null, docName, docId), UPGRADE_APP_NAME);
				}
				// Item has been processsed, remove it from pending work.
				queue.deleteMessage(queueName, messageInfo.m_id);
				
				// Check for user cancellation.
				checkCancel();
			
			} // end while items in queue

		} // end try to process files in queue
		
		finally
		{
			/*
			 *	Since we have potentially processed many item while processing
			 * this work queue, make sure that the indexer is aware of all
			 * changes we've made.
			 */
			notifyIndexer();
 		}
	}

	/**
	 * Attempts to launch one instance of legacy fixup of a file.  If the file
	 * has no fixups to be made, then no new revision of it will be checked in.
	 */
	void processContentWorkQueueItem(String docName, String docId, FilterContext context,
		ContentCallback callback)
		throws ServiceException, DataException
	{
		ResultSet docInfo = null;
		
		DataBinder binder = new DataBinder();
		binder.putLocal("dDocName", docName);
		binder.putLocal("dID", docId);
		docInfo = m_workspace.createResultSet("QdocInfo", binder);
		if ((docInfo != null) &&
			(!docInfo.isEmpty()))
		{
			// The rows are copied into a DataResultSet so that fixupJalviVexFields can change
			// the current row in place.
			DataResultSet drset = new DataResultSet();
			drset.copy(docInfo);
			// DOC_INFO must be in the binder before the vault path is computed from it.
			binder.addResultSet("DOC_INFO", drset);

			// Construct path to file to be filtered and store
			// it in local data as originalPath.
			String filePath = DirectoryLocator.computeVaultFileName(binder);
			filePath = DirectoryLocator.computeVaultPath(filePath, binder);
			binder.putLocal("originalPath", filePath);
			
			// Verify that we find this file in the web site and that it's in
			// a state where we can safely check in a new revision.
			ensureItemIsReadyForCheckIn(docName, docId, drset);
			
			// Fill in the JalviVex-specific metadata fields
			// if they are not set yet.
			boolean fieldsChanged = fixupJalviVexFields(docName, drset);

			if (m_debugUpgradeOrigDir != null)
			{
				File origCopy = new File(m_debugUpgradeOrigDir + FileUtils.getName(filePath));
				FileUtils.copyFile(new File(filePath), origCopy, true);
			}

			try
			{
				// Changes made by fixupJalviVexFields live in drset, the DOC_INFO that
				// checkinDocument maps into the check-in. A content check-in therefore also
				// carries them, and UPDATE_DOCINFO is used only when the content is unchanged.
				boolean contentChanged = fixupWebContentFile(docName, filePath, binder, context, callback);
				String fixedPath = binder.getLocal("fixedPath");
				
				if ((m_debugUpgradeFixedDir != null) && (fixedPath != null))
				{
					File fixedCopy = new File(m_debugUpgradeFixedDir + FileUtils.getName(filePath));
					FileUtils.copyFile(new File(fixedPath), fixedCopy, true);
				}
				
				String activityInfo = null;
				// Call checkin service with path set as the Content Server path
				// to the file.
				if ((contentChanged) && 
					(fixedPath != null))
				{
					activityInfo = LocaleUtils.encodeMessage( "csUpgradeCheckin", null, docName, docId );
					checkinDocument(docName, binder, fixedPath);
				}
				else
				{
					// check to see if the ss custom metadata was changed.
					if (fieldsChanged)
					{
						activityInfo = LocaleUtils.encodeMessage( "csUpgradeUpdateMetadata", null, docName, docId );
						updateMetadata(docName, binder);
					}
					else
					{
						activityInfo = LocaleUtils.encodeMessage( "csUpgradeNoChange", null, docName, docId );
					}
				}

				// Record information on the activity that took place.
				if (activityInfo != null)
				{
					SystemUtils.infoEx(activityInfo, UPGRADE_APP_NAME);
				}
			}
			finally
			{
				binder.cleanUpTempFiles();
			}
		}
	}
	
	/**
	 * Does any additional filtering or fixing up associated with this
	 * web page or data file that is performed outside the scope of JalviVex
	 * during normal runtime or design time updates.
	 */
	boolean fixupWebContentFile(String docName, String filePath, DataBinder binder,
		FilterContext context, ContentCallback callback) 
		throws ServiceException, DataException
	{
		boolean didWork = false;
		SystemUtils.trace(UPGRADE_TRACE_SECTION, "Processing file: " + docName + " (" + filePath + ")");
		int result = PluginFilters.filter("ssPreWebContentFixup", m_service.getWorkspace(), binder, m_service);
		// A non-zero pre-filter result skips the fixup and the post-filter, and the method returns
		// false. Note that ssPreWebContentFixup is the same filter that
		// makeUrlDirNameFromCollectionInfo calls, with collection data in its binder.
		if (result == 0)
		{
			/*
				Create a temporary file for the content 
			*/
			String tempDir = FileUtils.directorySlashes(DataBinder.getTemporaryDirectory());
			// The temp file is registered with the binder before it is written, so
			// binder.cleanUpTempFiles removes it even if the filtering fails.
			String newFilePath = tempDir + DataBinder.getNextFileCounter();
			binder.addTempFile(newFilePath);
			
			InputStream fromStream = null;
			OutputStream toStream = null;
			
			try
			{
				fromStream = new FileInputStream(filePath);
				toStream = new FileOutputStream(newFilePath);
				
				/*
					Prepare utility PluginFilter structures 
					for mapping the web content and possibly 
					doing fragmentation support.
				*/
				context.setFileInfo(docName, filePath, binder);
				
				/*
					Fix up the HTML and return result
				*/
				ContentFilter filter = new HtmlContentFilter();
				filter.setContentCallback(callback);
				filter.setFilterContext(context);
				didWork = filter.filterContent(fromStream, toStream);

				/*
					Point binder acccess to the file that we created.
				*/
				binder.putLocal("fixedPath", newFilePath);
				
			} catch (Exception e)
			{
				// On failure, fixedPath is not set and false is returned. The post-filter below
				// still runs.
				SystemUtils.errorEx(e, LocaleUtils.encodeMessage("csUpgradeFileError", null, docName), UPGRADE_APP_NAME);
				e.printStackTrace();
				didWork = false;
			} finally
			{
				if (fromStream != null)
				{
					try 
					{
						fromStream.close();
					}
					catch (Exception e)
					{
						SystemUtils.errorEx(e, "!csErrorClosingInputStream", UPGRADE_APP_NAME);
					}
				}
				if (toStream != null)
				{
					try
					{
						toStream.close();
					}
					catch (Exception e)
					{
						SystemUtils.errorEx(e, "!csErrorClosingOutputStream", UPGRADE_APP_NAME);
					}
				}
			}

			PluginFilters.filter("ssPostWebContentFixup", m_service.getWorkspace(), 
				binder, m_service);
		}
		String message = "\tFinished file: " + docName + ((didWork) ? " - made fixup changes" : " - no changes");
		SystemUtils.trace(UPGRADE_TRACE_SECTION, message);
							
		return didWork;
	}
	
	/**
	 * Makes sure that the doc in question is checked in and in a released state.
	 * If either of these conditions are not met, this code does not know how
	 * to automatically resolve the issue so it instead throws an exception.  This
	 * particular model has the consequence that the customer needs to ensure that
	 * the file is ready to be checked in before trying this upgrade process again.
	 */
	void ensureItemIsReadyForCheckIn(String docName, String docId, ResultSet docInfo)
		throws ServiceException
	{
		// A rejection here is caught by processContentWorkQueue, and the item is dropped from the
		// queue.
		String isCheckedOut = ResultSetUtils.getValue(docInfo, "dIsCheckedOut");
		if (StringUtils.convertToBool(isCheckedOut, false))
		{
			String error = LocaleUtils.encodeMessage( "csUpgradeAlreadyCheckedOut", null, docName );
			SystemUtils.errorEx( null, error, UPGRADE_APP_NAME );
			throw new ServiceException(error);
		}

		// Make sure the file is in a Released state.
		String releaseState = ResultSetUtils.getValue(docInfo, "dReleaseState");
		String status = ResultSetUtils.getValue(docInfo, "dStatus");
		// The item is rejected only when both values are present, the status is not RELEASED, and
		// the release state is neither "U" nor "I". If either value is missing, the check passes.
		if ( ((releaseState != null) &&
			  (status != null)) &&
			 (!status.equals("RELEASED")) &&
			 (!releaseState.equals("U")) &&
			 (!releaseState.equals("I")) )
		{
			String error = LocaleUtils.encodeMessage( "csUpgradeNotReleasedState", null, docName );
			throw new ServiceException(error);
		}
	}
	
	/**
	 * Prepares for and executes the necessary service call to
	 * check in the data from the local binder, and performs
	 * service call as sysadmin so that all security considerations
	 * are completely filtered out.
	 */
	public void checkinDocument(String docName, DataBinder binder, String path)
		throws ServiceException, DataException
	{
		// Get handle to DOC_INFO element for remainder
		// of data.
		ResultSet rset = binder.getResultSet("DOC_INFO");
		if ( (rset != null) && 
			 (!rset.isEmpty()) &&
			 (rset.first()))
		{
			// Move DOC_INFO data into top-level of binder
			DataBinder checkinBinder = new DataBinder();
			SSCommon.mapResultSet(rset, checkinBinder, true);
	
			// dRevLabel comes from the current revision's DOC_INFO and is not carried into the new
			// check-in.
			checkinBinder.removeLocal("dRevLabel");
			
			checkinBinder.putLocal("IdcService", "CHECKIN_ARCHIVE_NO_NOTIFY");
			checkinBinder.putLocal("Action", "update");
			checkinBinder.putLocal("primaryFile:path", path);
			// The check-in date is set to the current time, that is, zero days ago.
			checkinBinder.putLocal("dInDate", LocaleUtils.formatODBC(DateUtils.getDateXDaysAgo(0)));
			
			// Create file copy
			checkinBinder.putLocal("doFileCopy", "1");
				
			executeServiceAsSysadmin(checkinBinder);
				
			String statusMessage = checkinBinder.getLocal("StatusMessage");
			if ( !SSCommon.commandSucceeded(checkinBinder) )
			{
				String error = LocaleUtils.encodeMessage( "csUpgradeCheckinFailed", statusMessage, docName );
				throw new ServiceException(error);
			}
		} else
		{
			String error = LocaleUtils.encodeMessage( "csUpgradeMissingDocInfo", null, docName );
			throw new ServiceException(error);
		}
	}
	
	/**
	 * Prepares for and executes a service call to update
	 * metadata for the document referenced in the local data
	 * binder.  The service is performed as sysadmin so that all
	 * security considerations are completely filtered out.
	 */
	public void updateMetadata(String docName, DataBinder binder)
		throws ServiceException, DataException
	{
		// Get handle to DOC_INFO element for remainder
		// of data.
		ResultSet rset = binder.getResultSet("DOC_INFO");
		if ( (rset != null) && 
			 (!rset.isEmpty()) &&
			 (rset.first()))
		{
			// Move dID and dRevLabel data into top-level of binder
			DataBinder checkinData = new DataBinder();
			final String [] keepLocalFields = new String [] { "dID", "dRevLabel" };
			for (int i = 0; i < keepLocalFields.length; i++)
			{
				String name = keepLocalFields[i];
				// dID and dRevLabel are copied first; mapResultSet then adds the rest of the row,
				// so the update targets the existing revision.
				String val = ResultSetUtils.getValue(rset, name);
				if (val != null)
				{
					checkinData.putLocal(name, val);
				}
			}
			
			// Move the rest of the DOC_INFO data into top-level
			SSCommon.mapResultSet(rset, checkinData, true);
		
			checkinData.putLocal("IdcService", "UPDATE_DOCINFO");
			
			executeServiceAsSysadmin(checkinData);
			
			String statusMessage = checkinData.getLocal("StatusMessage");
			if ( !SSCommon.commandSucceeded(checkinData) )
			{
				String error = LocaleUtils.encodeMessage( "csUpgradeMetadataFailed", statusMessage, docName);
				throw new ServiceException(error);
			}
		} else
		{
			String error = LocaleUtils.encodeMessage( "csUpgradeMissingDocInfo", null, docName);
			throw new ServiceException(error);
		}
	}
	
	/**
	 * Posts a call to the indexer after upgrading files in order
	 * to provide indexing support for the just-fixed content.
	 */
	protected void notifyIndexer()
	{
		// Notify the indexer about all of these new changes.
		try	
		{
			// Failures are ignored because this runs in a finally block, and throwing here would
			// hide the exception that ended the queue.
			DataBinder binder = new DataBinder();
			binder.putLocal("IdcService", "NOTIFY_INDEXER");
			executeServiceAsSysadmin(binder);
		} catch (Exception e)
		{	
		}
	}

	/**
	 * Determines if a DBMS is being used by the system.
	 */
	public static boolean isJDBC()
	{
		return SharedObjects.getEnvValueAsBoolean("IsJdbc", false);
	}
	
	/**
	 * This object is used for JDBC synchronization.
	 */
	protected static int [] m_jdbcSync = new int[1];
	/**
	 * Handle to JdbcManager instance.
	 */
	static JdbcManager jdbcmanager = null;

	/**
	 * Retrieves a reference to the JdbcManager, creating and
	 * initializing it from the system database provider on first use.
	 * This method is thread safe, and can be called by multiple threads.
	 */
	public static JdbcManager getJdbcManager()
		throws DataException
	{
		synchronized(m_jdbcSync)
		{
			// The manager is created once, under the lock. If init throws, jdbcmanager stays null
			// and the next call tries again.
			if (jdbcmanager != null)
			{
				return jdbcmanager;
			}
			Provider prov = Providers.getProvider("SystemDatabase");
			JdbcManager nmanager = new JdbcManager();
			nmanager.init(prov);
			jdbcmanager = nmanager;
			return nmanager;
		}
	}
	
	/**
	 * Fills in the website section field of the document info from the
	 * legacy collection id, if the field is present and not already set.
	 * Returns true if the field was changed.
	 */
	protected boolean fixupJalviVexFields(String docName, DataResultSet drset)
	{
		boolean wasChanged = false;
		
		try
		{
			if ((drset != null) &&
				(!drset.isEmpty()) &&
				(drset.first()))
			{
				String fieldName = SSCommon.getWebsiteSectionName();
				FieldInfo sectionFieldInfo = new FieldInfo();
				boolean found = drset.getFieldInfo(fieldName, sectionFieldInfo);
				if (found)
				{
					String value = drset.getStringValue(sectionFieldInfo.m_index);
					// Only an empty value is filled in, so an existing website section is never
					// overwritten. The field must exist in DOC_INFO for anything to happen.
					if ((value != null) &&
						(value.length() == 0))
					{
						// Compute a guess at an appropriate composite id based on the 
						// old collection id field and website cache map.
						String collectionId = ResultSetUtils.getValue(drset, SSCommon.getCustomCollectionIDName());
						if ((collectionId != null) &&
							(collectionId.length() > 0))
						{
							Properties collectionIdToSiteIdMap = 
								(Properties)m_service.getCachedObject(LEGACY_NODE_ID_TO_SITE_ID_MAP);
							// This map is filled by buildLegacyNodeIdToSiteIdMap. Without it no
							// field is changed.
							if (collectionIdToSiteIdMap != null)
							{
								String siteId = collectionIdToSiteIdMap.getProperty(collectionId);
								if ((siteId != null) &&
									(siteId.length() > 0))
								{
									String compositeId = SSCommon.createCompositeId(siteId, collectionId);
									if (compositeId != null)
									{
										// The value is changed in drset itself. That is how it
										// reaches the later check-in or metadata update.
										drset.setCurrentValue(sectionFieldInfo.m_index, compositeId);
										wasChanged = true;
									}
								}
							}
						}
					}
				}
			}
		} catch (DataException e)
		{
		}
		
		return wasChanged;
	}
	
	/**
	 * Populates the website section field of legacy documents from their
	 * collection ids, using the node hierarchies of the upgraded sites.
	 */
	protected void populateWebsiteSectionFromCollectionID() throws ServiceException
	{
		// Compute mapping between legacy node ids and site ids.
		// Retrieve all site ids from existing site hda files
		Properties collectionIdToSiteIdMap = new Properties();
		
		Properties legacySiteIdToSiteIdMap = (Properties)m_service.getCachedObject(LEGACY_SITE_ID_TO_SITE_ID_MAP);
		
		Vector siteIds = SSHierarchyServiceHandler.getAllSiteIds();
		// Iterate site ids
		for (int i = 0; (siteIds != null) && (i < siteIds.size()); i++)
		{
			final String siteId = (String)siteIds.elementAt(i);
			
			// Check for user cancellation.
			checkCancel();
			
			SiteInfo info = reserveSiteInfo( siteId, false );
			try
			{
				Node hierarchyRootNode = getHierarchyRootNode( info );
				
				// Create callback for walking hierarchy
				HierarchyWalkerCallback callback = new HierarchyWalkerCallback()
				{			
						public int callback( Node node, String pathString, int level, int elementNumberAtLevel )
							throws ServiceException
						{
							if (node != null)
							{
								String nodeId = getNodePropertyAllowMissing(node, "nodeId");
								// Only all-digit node ids, which are legacy collection ids, are
								// mapped. Every site is walked, not just those from this server.
								// When an id appears in more than one site, the site walked last
								// wins.
								if ((nodeId != null) &&
									(isValidLegacyNodeId(nodeId)))
								{
									collectionIdToSiteIdMap.setProperty(nodeId, siteId);
								}
							}
													
							return 0;
						}
						public int finishLevel( int level )
							throws ServiceException
						{
							return 0;
						}
						public void finish()
						{
						}
					};
		
					// Create walker for traversing hierarchy
					HierarchyWalker walker = new StandardHierarchyWalker(null, false);
		
					walker.setCallback(callback);
			
					// walk this node hierarchy populating the collection id to site id map 
					// for this site.
					walker.walk(hierarchyRootNode);
				}
				finally
				{
					releaseSiteInfo(info, false);
				}
			} // End iterate site ids
		
		// Now, traverse all of the collection ids and update the website section
		// of the documents in them.
		Workspace workspace = m_service.getWorkspace();
		long count = 0;

		// These DB calls may affect the primary DataBinder.  Protect that from happening
		// by cloning the primary local data for the duration of the calls.
		Properties savedLocalData = (Properties)m_binder.getLocalData().clone();
		try
		{
			Enumeration collectionIds = collectionIdToSiteIdMap.keys();
			while (collectionIds.hasMoreElements())
			{
				// Check for user cancellation.
				checkCancel();
				
				String collectionId = (String)collectionIds.nextElement();
				String pageSiteId = collectionIdToSiteIdMap.getProperty(collectionId);
				// A failed update for one collection is printed, and the other collections are
				// still processed.
				try
				{
					// The SQL include reads siteId and nodeId from m_binder. The local data is
					// restored in the finally block below.
					m_binder.putLocal("siteId", pageSiteId);
					m_binder.putLocal("nodeId", collectionId);
					
					String sql = SSCommon.getResourceInclude("ss_update_website_section_sql", m_service);
					count += workspace.executeSQL(sql);
				}
				catch (DataException e)
				{
					e.printStackTrace();
				}
			}
		}
		finally
		{
			// restore the primary local data
			m_binder.setLocalData(savedLocalData);
		}
	}
	
	/**
	 * Helper method for determining whether or not the 
	 * given nodeId is a legacy collection id, which
	 * consists of digits only.
	 */
	protected boolean isValidLegacyNodeId(String nodeId)
	{
		boolean result = false;
		if ((nodeId != null) &&
			(nodeId.length() != 0))
		{
			result = true;
			for (int i = 0; i < nodeId.length(); i++)
			{
				// Only ASCII digits count; values with leading zeros, such as "0012", are
				// accepted.
				if ("0123456789".indexOf(nodeId.charAt(i)) < 0)
				{
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	public void getUpgradeDiff() throws ServiceException, DataException, IOException
	{
		String fileName = SSCommon.getRequiredLocal(m_binder, "dDocName");
		// The caller must have loaded DOC_INFO for this document into m_binder; without it nothing
		// is done.
		ResultSet docInfo = m_binder.getResultSet("DOC_INFO");
		if ((docInfo != null) &&
			(docInfo.first()))
		{
			String filePath = DirectoryLocator.computeVaultFileName(m_binder); 
			filePath = DirectoryLocator.computeVaultPath(filePath, m_binder);

			DataBinder binder = new DataBinder();
			binder.putLocal("dDocName", fileName);
			binder.addResultSet("DOC_INFO", docInfo);
			
			// Build link fixup lookup data tables
			buildLegacySiteIdToSiteIdMap();
			buildLegacyNodeIdToSiteIdMap();
			buildNodeIdToServerRelativeSiteUrlsMap();

			// Build fragment parameter fixups table
			setupFixupCallback();
			// No cancel check is done here, because this runs in a request rather than the upgrade
			// thread. A canceled or paused state left from an upgrade would otherwise make this
			// diff throw.
			buildFragmentParameterFixupList(false);

			// Get link fixup context and make sure links get fixed up.
			FilterContext context = (FilterContext)m_service.getCachedObject("UpgradeFilterContext");
			// Links are always fixed for the diff, whatever the stored ssUpdateLinks option says.
			context.setFixupLinks(true);
	
			// Setup callback and perform actual fix ups.
			ContentCallback callback = (ContentCallback)m_service.getCachedObject("UpgradeContentCallback");	
			try
			{
				boolean didWork = fixupWebContentFile(
					fileName,                 
					filePath,
					binder,
					context,
					callback);
				if (didWork)
				{
					String fixedPath = binder.getLocal("fixedPath");
					// Both copies are named after the source file, so the original and the fixed
					// copy pair up by name in the two debug directories.
					saveDebugFiles(filePath, fixedPath, true, true);
					getUpgradeDiff(filePath, fixedPath);
				}
			} finally
			{
				binder.cleanUpTempFiles();
			}
		}
	}
	protected void saveDebugFiles(String source, String target,
			boolean newExtractDir, boolean addNewlines)
	{
		try
		{
			m_debugUpgradeOrigDir = SharedObjects.getEnvironmentValue("SSUpgradeOrigDir");
			if (m_debugUpgradeOrigDir != null)
			{
				FileUtils.checkOrCreateDirectory(
					m_debugUpgradeOrigDir, 5);
				if (newExtractDir)
				{
					FileUtils.deleteDirectory(new File(m_debugUpgradeOrigDir), false);
				}

				File origFile = new File(m_debugUpgradeOrigDir + FileUtils.getName(source));
				FileUtils.copyFile(new File(source), origFile, true);
				if (addNewlines)
				{
					// break lines between tags to make the files easier to diff.
					addNewlinesToFile(origFile.getPath());
				}
			}

			m_debugUpgradeFixedDir = SharedObjects.getEnvironmentValue("SSUpgradeFixedDir");
			if (m_debugUpgradeFixedDir != null)
			{
				FileUtils.checkOrCreateDirectory(
					m_debugUpgradeFixedDir, 5);
				if (newExtractDir)
				{
					FileUtils.deleteDirectory(new File(m_debugUpgradeFixedDir), false);
				}

				File fixedFile = new File(m_debugUpgradeFixedDir + FileUtils.getName(source));
				FileUtils.copyFile(new File(target), fixedFile, true);
				if (addNewlines)
				{
					// break lines between tags to make the files easier to diff.
					addNewlinesToFile(fixedFile.getPath());		
				}
			}					
		}
		catch (Exception e)
		{
			SystemUtils.warning(e, "Failed to save debug upgrade files.");
		}		
	}
	
	void addNewlinesToFile(String path)
	{
		InputStream fileIn = null;
		OutputStream fileOut = null;
		try
		{
			fileIn = new FileInputStream(path);
			// The result goes to a separate ".nl" file next to the input, and the input is left
			// unchanged.
			fileOut = new FileOutputStream(path + ".nl");
			byte[] buffer = new byte[500];
			// lastChar carries over between reads, so a "><" pair split across two buffers still
			// gets its newline.
			int lastChar = 0;
			int length = 0;
			while ((length = fileIn.read(buffer)) > 0)
			{
				for (int i = 0; i < length; ++i)
				{
					// A newline goes between every adjacent '>' and '<'. For example,
					// "<a></a><b/>" becomes "<a>\n</a>\n<b/>". The work is done on bytes, so it is
					// meant for ASCII-compatible encodings.
					byte c = buffer[i];
					// Only line by html markup.
					if (lastChar == '>' && c == '<')
					{
						fileOut.write('\n');
					}

					fileOut.write(c);
					lastChar = c;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeIO(fileIn);
			closeIO(fileOut);
		}
	}


	static class SiteUpgradeThread extends Thread
	{
		boolean m_bRebuildWorkQueues = false;
		UserData m_userData = null;

		private final SSUpgradeServiceHandler owner;
		SiteUpgradeThread(SSUpgradeServiceHandler owner, boolean isRebuild, UserData userData) 
		{
			this.owner = owner;
			m_bRebuildWorkQueues = isRebuild;
			m_userData = userData;		
		}
		public void run()
		{
			boolean isUpgradeEntered = false;
			try
			{
				Service svc = SSCommon.createService();
				svc.setUserData(UserStorage.getUserData("sysadmin"));				
				// The handler registered under this name must be an instance of this class for the
				// cast below.
				SSServiceHandler ssdm = (SSServiceHandler)svc.getHandler("jalvivex.SSServiceHandler");
				if (ssdm != null)
				{
					SystemUtils.infoEx(LocaleUtils.encodeMessage("csStartingUpgradeProcessing", 
						null), UPGRADE_APP_NAME);
					
					// After a successful run, the state goes back to "not started".
					ssdm.init(svc);					
					isUpgradeEntered = true;
					ssdm.doUpgradeActivity(m_bRebuildWorkQueues);
					
					// Done with Upgrade, reset state to "not started".
					SSCommon.setComponentConfigValue(SS_CONFIG_PARAM_UPGRADE_STATE, SS_SITE_UPGRADE_STATE_NOT_STARTED);
				}
			}
			catch (ProjectUpgradeException e)
			{
				// The order of these catches matters. Both exception subclasses extend
				// ServiceException, and the final catch takes everything else. That includes the
				// plain "Upgrade Paused" ServiceException from checkCancel, which leads to the
				// paused state.
				SystemUtils.errorEx(e, "!csProjectUpgradeFailed", UPGRADE_APP_NAME);
				SSCommon.setComponentConfigValue(SS_CONFIG_PARAM_UPGRADE_STATE, SS_SITE_UPGRADE_STATE_FAILED);
			}
			catch (UpgradeCancelException e)
			{
				SystemUtils.errorEx(e, "!csSiteUpgradeCancel", UPGRADE_APP_NAME);
				SSCommon.setComponentConfigValue(SS_CONFIG_PARAM_UPGRADE_STATE, SS_SITE_UPGRADE_STATE_CANCELED);
			}
			catch (Exception e)	
			{
				// A "continue" request resumes from whatever is left in the queues, without
				// rebuilding them.
				SystemUtils.errorEx(e, "!csSiteUpgradePaused", UPGRADE_APP_NAME);
				SSCommon.setComponentConfigValue(SS_CONFIG_PARAM_UPGRADE_STATE, SS_SITE_UPGRADE_STATE_PAUSED);
			}
			finally
			{
				if (!isUpgradeEntered)
				{
					SharedObjects.getEnvironment().remove("SSUpgradeThreadRunning");
				}
			}
		}
	}

	/**
	 * Subclass of ServiceException representing the fact that
	 * the upgrade process has already been cancelled by a user.
	 */
	static class UpgradeCancelException extends ServiceException
	{
		private final SSUpgradeServiceHandler owner;
		public UpgradeCancelException(SSUpgradeServiceHandler owner, String message)
		{
			super(message);
			this.owner = owner;
		}
	}

	static class ProjectUpgradeException extends ServiceException
	{
		private final SSUpgradeServiceHandler owner;
		public ProjectUpgradeException(SSUpgradeServiceHandler owner, Throwable throwable)
		{
			super(throwable);
			this.owner = owner;
		}
	}
}
