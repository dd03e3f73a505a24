package jalvivex;
import intradoc.common.DateUtils;
import intradoc.common.DynamicHtmlMerger;
import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.Log;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.common.Validation;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.DataSerializeUtils;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.resource.ResourceUtils;
import intradoc.server.DirectoryLocator;
import intradoc.server.Service;
import intradoc.server.ServiceData;
import intradoc.server.ServiceHandler;
import intradoc.server.ServiceManager;
import intradoc.server.SubjectManager;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.PluginFilters;
import intradoc.shared.SecurityUtils;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* SSHierarchyServiceHandler is a base class for services that deal with the Site Studio project structure.
 *
 * Service handler for site hierarchies, their project DOMs and project files.
 *
 * Service methods for a site's node hierarchy. Each one reserves a SiteInfo, for writing when it
 * changes the tree and for reading otherwise, and releases it in a finally block.
 *
 * Service handler used to query the section hierarchy.
 *
 * Provides basic functionality for generating navigation scripts and data for a site
 * hierarchy, and for managing the overall structure of a site hierarchy.
 *
 * This handler serves requests on site section hierarchies. The static map of site ids to SiteInfo
 * is guarded by m_siteInfoMapLock. A reservation takes the map read lock, then the site lock, then
 * the projects directory, and releases them in reverse order.
 *
 * The SSHierarchyServiceHandler handles all business logic for querying the
 * JalviVex hierarchy.
*/
public class SSHierarchyServiceHandler extends ServiceHandler
{
	public static final String SITE_ID_PARAM_NAME           = "siteId";
	public static final String NODE_ID_PARAM_NAME           = "nodeId";
	public static final String EVALUATE_PROPS_PARAM_NAME    = "evaluateProperties";
	public static final String SS_UNIQUE_NODE_ID_COUNTER    = "SSNodeID";

	static final String SS_LOG_APP_NAME                     = "Site Studio";
	static final String SS_VERSION_NUMBER_LABEL             = "JalviVexVersion";
	static final String SS_COMPONENT_VERSION_LABEL          = "BuildVersion";



	// Trace areas
	public static final String SS_PROJECTS_TRACE            = "jalvivex-projects";

	static final String CUSTOM_PROPS_RESULT_SET         = "JalviVexProperties";
	static final String STANDARD_PROPS_RESULT_SET       = "StandardProperties";

	static final String SS_SITE_ASSETS_RESULT_SET       = "SiteAssets";
	/**
	 * These names match ATTRIBUTE_DECLARED_TYPE, ATTRIBUTE_DECLARED_SPEC and
	 * ATTRIBUTE_DECLARED_TARGET_NODE_ID.
	 */
	static final String[] SS_SITE_ASSETS_FIELD_NAMES    = {"Type", "Spec", "ssTargetNodeId"};
	static final String SS_SITE_ASSET_TYPE_DOC          = "Doc";
	static final String SS_SITE_ASSET_TYPE_DIR          = "Query";

	static final String SITE_ID_FIELD_NAME          = "siteId";
	static final String[] SITE_IDS_FIELD_NAMES          = {SITE_ID_FIELD_NAME, "label", "siteType", "rootNodeId", "external"};
	static final String SITE_CONFIG_FILE_EXT            = ".hda";

	static final Object m_siteConfigLock                = new Object();

	// Name of the change timestamp file
	protected static final String SS_CHANGE_FILENAME        = "change.dat";
	/**
	 * Static, so it is shared by every handler instance in the process.
	 */
	protected static long m_lastProjectWriteTime            = 0;

	static long m_projectCheckInTimeout                     = SharedObjects.getEnvironmentInt("SSProjectCheckinTimeout", 10*60*1000); // default: ten minutes (10 minutes * 60 seconds per minute * 1000 ms/sec)

	// Extension for project files
	public static final String SS_PROJECT_FILE_EXT = ".xml";

	public static final String SS_TEMP_PROJECT_CHECKIN_DIR_KEY = "SS_tempProjectCheckinDir";
	public static final String SS_AUTO_CHECKIN_BUSY_FILE_KEY = "SS_autoCheckinBusyFile";

	static final String CUSTOM_PROPS_DEFN_RESULT_SET = "CustomNodePropDefs";
	static final String CUSTOM_NODE_NAME_FIELD = "name";
	static final String CUSTOM_NODE_TYPE_FIELD = "type";
	static final String CUSTOM_NODE_DESCRIPTION_FIELD = "description";
	/**
	 * Column layouts of the custom property definitions, environment properties and asset
	 * categories result sets. The first column, "name", is the one validated on update.
	 */
	static final String[] CUSTOM_PROPS_DEFN_FIELD_NAMES = { CUSTOM_NODE_NAME_FIELD, CUSTOM_NODE_TYPE_FIELD, CUSTOM_NODE_DESCRIPTION_FIELD };

	static final String ENVIRONMENT_PROPS_RESULT_SET = "EnvironmentProperties";
	static final String ENVIRONMENT_PROPS_NAME_FIELD = "name";
	static final String[] ENVIRONMENT_PROPS_FIELD_NAMES = { ENVIRONMENT_PROPS_NAME_FIELD };

	public static final String SS_SITE_TYPE_ASP             = "asp";

	static final String NAV_JS_FILE_NAME                    = "sitenavigation.js";
	static final String NAV_JS_FCNS_FILE_NAME               = "sitenavigationfunctions.js";
	static final String NAV_XML_FILE_NAME                   = "sitenavigation.xml";
	static final String NAV_HDA_FILE_NAME                   = "sitenavigation.hda";
	static final String NAV_CO_HDA_FILE_NAME                = "sitenavigation_co.hda";
	static final String NAV_TEMP_FILE_PREFIX = "_temp_";

	static final String CONTRIBUTOR_JS_FILE_NAME = "contributor.js";

	static final String SS_SITE_NAV_RESULT_SET              = "JalviVexNavNodes";
	static final String[] SS_NAV_RESULT_SET_FIELDS          = {"nodeId", "parentNodeId", "label", "level", "href"};
	/**
	 * The same columns as SS_NAV_RESULT_SET_FIELDS plus isActive.
	 */
	static final String[] SS_NAV_RESULT_SET_FIELDS_WITH_ACTIVE = {"nodeId", "parentNodeId", "label", "level", "href", "isActive"};

	static final String STOPPED_SITES_RESULT_SET = "StoppedSites";
	static final String STOPPED_SITES_FILE_NAME = "stopped_sites.hda";

	static final String REMOVED_NODES_RESULT_SET            = "RemovedNodes";

	/**
	 * Bit flags that can be combined; including both internal and external sites is 1 | 2 = 3.
	 */
	public static final int SITE_FLAG_INCLUDE_INTERNAL      = 1;
	public static final int SITE_FLAG_INCLUDE_EXTERNAL      = 2;

	/**
	 * Read once when the class is initialized; changing the setting takes effect only when the
	 * class is loaded again.
	 */
	public static final boolean m_bUseFairSiteInfoMapLock   = SharedObjects.getEnvValueAsBoolean("SSUseFairSiteInfoMapLock", false);
	/**
	 * Read once when the class initializes and used by every SiteInfo lock afterwards. Defaults to
	 * non-fair locking.
	 */
	public static final boolean m_bUseFairSiteInfoLocks     = SharedObjects.getEnvValueAsBoolean("SSUseFairSiteInfoLocks", false);

	/** When set, the dID field is placed first and forced to "0" in node security checks */
	public static final boolean m_bAddSecurityIDValues      = SharedObjects.getEnvValueAsBoolean("SSAddSecurityIDValues", false);

	public static final boolean m_bPreallocateDBConnections = SharedObjects.getEnvValueAsBoolean("SSPreallocateDBConnections", false);
	public static final boolean m_bDeallocateDBConnections  = SharedObjects.getEnvValueAsBoolean("SSDeallocateDBConnections", false);

	// When both the site info map and the projects directory must be locked,
	// the site info map is locked before the projects directory.

	/** Lock on project checkin process */
	static Object m_oProjectCheckinSync                         = new Object();

	/**
	 * A hashtable of site ids to SiteInfo structures.
	 * Cache of loaded site information instances.  The hash table is keyed
	 * by the lowercase site id.
	 * Shared by all handler instances; getUniqueNodeSiteId walks it only while holding
	 * reserveSiteInfoMap(false).
	 */
	static Hashtable m_htSiteIdToSiteInfo                       = new Hashtable();

	/**
	 * Cache of stopped site information for stopped sites, keyed by the
	 * lowercase site id.
	 * Maps a site id to its StoppedSiteInfo. It is read under reserveSiteInfoMap(false).
	 * Stopped sites, keyed by lower case site id
	 */
	static Hashtable m_htStoppedSiteIdToStoppedSiteInfo         = new Hashtable();

	/**
	 * A lock to be used to obtain a read/write lock on the SiteInfo table.
	 * Fairness is fixed when the lock is created, from SSUseFairSiteInfoMapLock.
	 */
	static ReadWriteLock m_siteInfoMapLock                      = new ReentrantReadWriteLock(m_bUseFairSiteInfoMapLock);

	/**
	 * Cache of table information with all of the on demand site information.
	 * The information is keyed by lowercase dDocName.
	 */
	public static Hashtable m_htOnDemandSitesMap                = new Hashtable();

	/** A lock to be used to obtain exclusive access to the projects directory. */
	static Lock m_projectsDirectorySync                         = new ReentrantLock();

	/**
	 * One process-wide reentrant lock guards the site config directory. Every
	 * reserveSiteConfigDirectory() must be paired with releaseSiteConfigDirectory() in a finally
	 * block.
	 */
	static Lock m_siteConfigDirectorySync                       = new ReentrantLock();

	// error codes
	public static final String ERROR_UNKNOWN                    = "unknownError";
	public static final String ERROR_NO_INPUT_LINK              = "noInputLink";
	public static final String ERROR_INVALID_INPUT_SITEID       = "invalidInputSiteId";
	public static final String ERROR_INVALID_SITEID             = "invalidSiteId";
	public static final String ERROR_INVALID_NODEID             = "invalidNodeId";
	public static final String ERROR_INVALID_PATHLINK           = "invalidPathLink";
	public static final String ERROR_NO_DOC_INFO                = "noDocInfo";
	public static final String ERROR_NOT_SS_URL                 = "notJalviVexUrl";
	public static final String ERROR_URL_BAD_FORMAT             = "badUrlFormat";
	public static final String ERROR_CANT_FIND_URL_SECTION      = "cantFindUrlSection";


	public static final String ELEMENT_PROJECT                      = "project";
	public static final String ELEMENT_SECTION                      = "section";
	public static final String ELEMENT_CUSTOM_PROPERTY_DEFS         = "customPropertyDefinitions";
	public static final String ELEMENT_CUSTOM_PROPERTY              = "customProp";
	public static final String ELEMENT_DECLARED_PAGES               = "declaredPages";
	public static final String ELEMENT_DECLARED_ITEM                = "declaredItem";

	// Subnodes for declaring document asset categories
	public static final String ELEMENT_ASSET_CATEGORIES             = "assetCategories";
	public static final String ELEMENT_ASSET_CATEGORY               = "assetCategory";

	// Subnodes for declaring environment properties
	public static final String ELEMENT_ENVIRONMENT_PROPERTIES       = "environmentProperties";
	public static final String ELEMENT_ENVIRONMENT_PROPERTY         = "environmentProperty";

	public static final String ATTRIBUTE_SITE_ID                    = "siteId";
	public static final String ATTRIBUTE_SITE_LABEL                 = "siteLabel";
	public static final String ATTRIBUTE_SITE_TYPE                  = "siteType";
	public static final String ATTRIBUTE_ERROR_NODE_ID              = "errorNodeId";
	public static final String ATTRIBUTE_STOPPED_ERROR_PAGE         = "stoppedStateDocName";
	public static final String ATTRIBUTE_NEXT_NODE_COUNTER          = "nextNodeId";
	public static final String ATTRIBUTE_IS_EXTERNAL                = "external";
	public static final String ATTRIBUTE_DCCONVERSIONS_URL          = "dcConversionsUrl";
	public static final String ATTRIBUTE_DEFAULT_PLACEHOLDER_DEFINITION = "defaultPlaceholderDefinition";
	public static final String ATTRIBUTE_DEFAULT_CONVERSIONS_DEFINITION ="defaultConversionsDefinition";
	public static final String ATTRIBUTE_DEFAULT_URL_PAGE_NAME      = "defaultUrlPageName";
	public static final String ATTRIBUTE_NODE_ID                    = "nodeId";
	public static final String ATTRIBUTE_LABEL                      = "label";
	public static final String ATTRIBUTE_NAV_LABEL                  = "navLabel";
	public static final String ATTRIBUTE_ACTIVE                     = "active";
	public static final String ATTRIBUTE_PRIMARY_URL                = "primaryUrl";
	public static final String ATTRIBUTE_SECONDARY_URL              = "secondaryUrl";
	public static final String ATTRIBUTE_PRIMARY_TEMPLATE_URL       = "primaryTemplateUrl";
	public static final String ATTRIBUTE_SECONDARY_TEMPLATE_URL     = "secondaryTemplateUrl";
	public static final String ATTRIBUTE_PRIMARY_PLACEHOLDER_DEFINITION_URL = "primaryPlaceholderDefinitionUrl";
	public static final String ATTRIBUTE_SECONDARY_PLACEHOLDER_DEFINITION_URL = "secondaryPlaceholderDefinitionUrl";
	public static final String ATTRIBUTE_REPLACEABLE_REGION         = "secondaryUrlVariableField";
	public static final String ATTRIBUTE_URL_PAGE_NAME              = "urlPageName";
	public static final String ATTRIBUTE_URL_SECONDARY_PAGE_NAME    = "urlSecondaryPageName";
	public static final String ATTRIBUTE_URL_DIR_NAME               = "urlDirName";
	public static final String ATTRIBUTE_MAX_AGE                    = "maxAge";
	public static final String ATTRIBUTE_CONTRIBUTOR_ONLY           = "contributorOnly";
	public static final String ATTRIBUTE_SECURITY_GROUP             = "dSecurityGroup";
	public static final String ATTRIBUTE_DOC_ACCOUNT                = "dDocAccount";
	public static final String ATTRIBUTE_USER_LIST                  = "xClbraUserList";
	public static final String ATTRIBUTE_ALIAS_LIST                 = "xClbraAliasList";

	// Attributes associated with declared pages

	public static final String ATTRIBUTE_DECLARED_SPEC              = "Spec";
	public static final String ATTRIBUTE_DECLARED_TYPE              = "Type";
	public static final String ATTRIBUTE_DECLARED_TARGET_NODE_ID    = "ssTargetNodeId";
	public static final String VALUE_DECLARED_TYPE_QUERY            = "Query";
	public static final String VALUE_DECLARED_TYPE_DOC              = "Doc";

	// Attributes associated with declared custom properties

	public static final String ATTRIBUTE_CUSTOM_PROP_NAME           = "name";
	public static final String ATTRIBUTE_CUSTOM_PROP_TYPE           = "type";
	public static final String ATTRIBUTE_CUSTOM_PROP_DESC           = "description";

	// Attributes associated with site asset categories

	public static final String ATTRIBUTE_ASSET_CATEGORY_NAME         = "name";
	public static final String ATTRIBUTE_ASSET_CATEGORY_TYPE         = "type";
	public static final String ATTRIBUTE_ASSET_CATEGORY_QUERYTEXT    = "querytext";
	public static final String ATTRIBUTE_ASSET_CATEGORY_METADATA     = "metadata";
	public static final String ATTRIBUTE_ASSET_CATEGORY_DESCRIPTION  = "description";

	static final String SS_SITE_ASSET_CATEGORIES_RESULT_SET         = "SiteAssetCategories";
	static final String[] SS_SITE_ASSET_CATEGORIES_FIELD_NAMES      = {ATTRIBUTE_ASSET_CATEGORY_NAME, ATTRIBUTE_ASSET_CATEGORY_TYPE, ATTRIBUTE_ASSET_CATEGORY_DESCRIPTION, ATTRIBUTE_ASSET_CATEGORY_QUERYTEXT, ATTRIBUTE_ASSET_CATEGORY_METADATA};

	/**
	 * Fields describing an on-demand site.
	 * Order matters. addSiteToOnDemandSitesTable fills indices 0 to 5 by position (dDocName,
	 * siteId, label, type, url dir, external). From index 6 on, each name is read as an attribute
	 * of the project root node.
	 * These are the columns of the empty table made when no on demand file exists. The cache reads
	 * only dDocName and siteId from it.
	 */
	public static final String[] ON_DEMAND_SITE_FIELD_NAMES = {"dDocName", ATTRIBUTE_SITE_ID, ATTRIBUTE_SITE_LABEL, ATTRIBUTE_SITE_TYPE, ATTRIBUTE_URL_DIR_NAME,
		ATTRIBUTE_IS_EXTERNAL, ATTRIBUTE_SECURITY_GROUP, ATTRIBUTE_DOC_ACCOUNT, ATTRIBUTE_USER_LIST, ATTRIBUTE_ALIAS_LIST};
	static final String ON_DEMAND_SITES_RESULT_SET          = "SSOnDemandSites";
	static final String ON_DEMAND_SITES_FILE_NAME           = "on_demand_sites.hda";

	/**
	 * The set of field names that we need to get out of a node's security information
	 * Fields copied to the binder by getSecurityValues. A field missing on the node is skipped, so
	 * any existing binder value for it is kept.
	 */
	protected static final String[] securityResultSetFields = {ATTRIBUTE_SECURITY_GROUP, ATTRIBUTE_DOC_ACCOUNT, ATTRIBUTE_USER_LIST, ATTRIBUTE_ALIAS_LIST, "dID"};
	/**
	 * The same columns as securityResultSetFields, with dID moved to the front.
	 */
	protected static final String[] securityResultSetFieldsWithRMWorkaround = {"dID", ATTRIBUTE_SECURITY_GROUP, ATTRIBUTE_DOC_ACCOUNT, ATTRIBUTE_USER_LIST, ATTRIBUTE_ALIAS_LIST};

	public static final boolean m_bCheckBrowserForSiteRoot  = SharedObjects.getEnvValueAsBoolean("SSCheckBrowserForSiteRoot", true);

	public static final String PROJECTS_RESERVATION_KEY     = "JalviVexProjectsDirectoryReservations";


	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Names of the various types of locking
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static final String SITE_INFO_MAP_R_LOCK         = "R-siteInfoMapLock";
	public static final String SITE_INFO_MAP_W_LOCK         = "W-siteInfoMapLock";
	public static final String SITE_INFO_R_LOCK             = "R-siteInfoLock";
	public static final String SITE_INFO_W_LOCK             = "W-siteInfoLock";

	public static final String PROJECTS_DIR_SYNC            = "projectsDirSync";
	public static final String PROJECTS_DIR_RESERVE         = "projectsDirReserve";

	/* doStartupTasks
	*
	* Prepares the project directories, refreshes the on demand sites cache and
	* loads the projects into memory.
	*
	* Returns: boolean - always true.
	*/

	protected boolean doStartupTasks() throws ServiceException
	{
		// Never changed, so the method always returns true.
		boolean success = true;
		// reserve the map while we're working with it
		reserveSiteInfoMap(true);
		// Lock order here is the site info map first, then the projects directory. The releases
		// below run in reverse order.
		try
		{
			// Make sure the temp files folder exists for projects
			String projectDir = getTempProjectsPath();
			// The temp projects folder must exist before it is reserved and cleaned below.
			FileUtils.checkOrCreateDirectoryWithLock(projectDir, 3, true);
			// reserve the projects folder while we're working with it
			reserveProjectsDirectory();
			try
			{
				// Make sure the site config directory exists
				FileUtils.checkOrCreateDirectory(getSiteConfigDir(), 2);
				// Delete any outstanding files in the temp projects folder
				cleanupTempProjectsDir();
				// refresh the on demand sites cache
				refreshOnDemandSitesCache();
				// reload the projects into memory
				if(SharedObjects.getEnvValueAsBoolean("SSLoadProjectsAtStartup", true) == true)
				{
					// SSLoadProjectsAtStartup defaults to true; when it is false, projects are not
					// loaded here.
					reloadProjects();
				}
				// Verify the folder maps
				SSUrlMap.verifyFolderMap(m_service);
				// Start the projects monitor
				new SSProjectsMonitor();
			}
			catch (Exception e)
			{
				// Any failure in the steps above is printed and swallowed. Later steps are
				// skipped, but startup still returns true.
				e.printStackTrace();
			}
			finally
			{
			// Runs even when a step failed, so the directory is never left reserved.
			releaseProjectsDirectory();
			}
		}
		finally
		{
			releaseSiteInfoMap(true);
		}
		return success;
	}

	/*
	* loadOnDemandSitesTable
	* Adds the on demand sites table to the binder.
	*/

	public void loadOnDemandSitesTable() throws ServiceException
	{
		// reserve the site info map while we're working with it
		reserveSiteInfoMap(true);
		try
		{
			// reserve the projects directory while we're working with it
			reserveProjectsDirectory();
			try
			{
				DataResultSet prevResultSet = getOnDemandSitesTable();
				// Stored under SSOnDemandSites, the name that
				// appendOnDemandFlagToOnDemandSitesTable and addPotentialSitesToOnDemandSitesTable
				// read back.
				m_binder.addResultSet(ON_DEMAND_SITES_RESULT_SET, prevResultSet);
			}
			catch (Exception e)
			{
				// A failure is logged and the table is simply not added; the caller gets no
				// exception.
				SystemUtils.dumpException(null, e);
			}
			finally
			{
				releaseProjectsDirectory();
			}
		}
		finally
		{
			releaseSiteInfoMap(true);
		}
	}

	/*
	* appendOnDemandFlagToOnDemandSitesTable
	* Adds an isOnDemand field to the on demand sites table in the binder
	* and sets it to "1" in every row.
	*/

	public void appendOnDemandFlagToOnDemandSitesTable() throws ServiceException, DataException
	{
		// Expects the table to be in the binder already, for example from loadOnDemandSitesTable.
		DataResultSet onDemandSites = (DataResultSet)m_binder.getResultSet(ON_DEMAND_SITES_RESULT_SET);
		// Merging a one-column set adds isOnDemand to the table. The check below guards the loop
		// in case the field cannot be found.
		onDemandSites.mergeFields(new DataResultSet(new String[] {"isOnDemand"}));
		FieldInfo fi = new FieldInfo();
		boolean bHasField;
		bHasField = onDemandSites.getFieldInfo("isOnDemand", fi);
		if(bHasField == true)
		{
			for (onDemandSites.first(); onDemandSites.isRowPresent(); onDemandSites.next())
			{
				// Every row is flagged, including rows the table had before this call.
				onDemandSites.setCurrentValue(fi.m_index, "1");
			}
		}
	}

	/*
	* addPotentialSitesToOnDemandSitesTable
	* Compares the list of all known sites with the sites in the
	* on demand sites table of the binder, and adds the missing sites
	* to the table
	*/

	public void addPotentialSitesToOnDemandSitesTable() throws ServiceException
	{
		// reserve the site info hashtable while we use it.
		reserveSiteInfoMap(false);
		try
		{
			Vector vAllSiteIds = getAllSiteIds();
			Hashtable canonicalIdMap = new Hashtable();
			int iNumIds = vAllSiteIds.size();
			for (int i = 0; i < iNumIds; i++)
			{
				String siteId = (String)vAllSiteIds.elementAt(i);
				// Keys are lower-cased ids and values the ids as given. Two ids that differ only
				// in case share one key, and the later one wins.
				canonicalIdMap.put(siteId.toLowerCase(), siteId);
			}

			// canonicalIdMap is a hashtable. The keys are the canonicalized Ids in the map
			// and the values are the properly formatted Ids.

			DataResultSet ds = (DataResultSet) m_binder.getResultSet(ON_DEMAND_SITES_RESULT_SET);
			FieldInfo[] fis = ResultSetUtils.createInfoList(ds, ON_DEMAND_SITE_FIELD_NAMES, true);
			for (ds.first(); ds.isRowPresent(); ds.next())
			{
				// fis[1] is the siteId column, by the order of ON_DEMAND_SITE_FIELD_NAMES.
				String key = ds.getStringValue(fis[1].m_index).toLowerCase();
				if (canonicalIdMap.containsKey(key) == true)
				{
					// instead of deleting the key, record that the site is already in the table
					canonicalIdMap.put(key, "");
				}
			}
			fis = ResultSetUtils.createInfoList(ds, ON_DEMAND_SITE_FIELD_NAMES, true);

			for (Enumeration e = canonicalIdMap.elements(); e != null && e.hasMoreElements();)
			{
				String newSiteId = (String)e.nextElement();
				// An empty value marks a site that already has a row; only the others get a new
				// row.
				if(newSiteId.equals("") == false)
				{
					addSiteToOnDemandSitesTable(newSiteId, ds, fis);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged, not thrown, so the table may be left partly extended.
			SystemUtils.dumpException(null, e);
		}
		finally
		{
			releaseSiteInfoMap(false);
		}
	}

	protected void addSiteToOnDemandSitesTable(String newSiteId, DataResultSet ds, FieldInfo[] fis) throws ServiceException, DataException
	{
		// Callers may pass null; the field infos are then built from the table's own columns.
		if(fis == null)
		{
			fis = ResultSetUtils.createInfoList(ds, ON_DEMAND_SITE_FIELD_NAMES, true);
		}
		// reserve the SiteInfo object while it is being accessed.
		SiteInfo si = reserveSiteInfo(newSiteId, false, m_workspace, true);
		try
		{
			Vector newRow = ds.createEmptyRow();
			// The fis indices follow ON_DEMAND_SITE_FIELD_NAMES, so index 0 is dDocName and index
			// 1 is siteId.
			newRow.setElementAt(si.m_dDocName, fis[0].m_index);
			newRow.setElementAt(si.m_siteId, fis[1].m_index);

			// get site label
			String siteLabel = getSiteLabelAllowMissing(si);
			// A missing or empty label falls back to the site id, so the label column is never
			// left empty.
			if (siteLabel == null || siteLabel.length() == 0)
			{
				siteLabel = newSiteId;
			}
			newRow.setElementAt(siteLabel, fis[2].m_index);

			Node siteNode = getProjectRootNode(si);
			// get site type, if available
			String strSiteType = getNodePropertyAllowMissing(siteNode, ATTRIBUTE_SITE_TYPE);
			if (strSiteType != null)
			{
				newRow.setElementAt(strSiteType ,fis[3].m_index);
			}

			// get site url dir name, if available
			Node siteSectionNode = getFirstChildElementWithName(siteNode,ELEMENT_SECTION);
			// The url dir name comes from the first section element under the project root, not
			// from the root node itself.
			String strUrlDirName = getNodePropertyAllowMissing(siteSectionNode,ATTRIBUTE_URL_DIR_NAME);
			if (strUrlDirName != null)
			{
				newRow.setElementAt(strUrlDirName ,fis[4].m_index);
			}

			String strIsExternal = getNodePropertyAllowMissing(siteNode, ATTRIBUTE_IS_EXTERNAL);
			// Stored as "1" or "0"; a missing external attribute counts as "0".
			newRow.setElementAt(StringUtils.convertToBool(strIsExternal, false)?"1":"0", fis[5].m_index);

			// everything else is optional
			for(int i = 6; i < ON_DEMAND_SITE_FIELD_NAMES.length; ++i)
			{
				String strFieldValue = getNodePropertyAllowMissing(siteNode, ON_DEMAND_SITE_FIELD_NAMES[i]);
				if (strFieldValue != null)
				{
					newRow.setElementAt(strFieldValue, fis[i].m_index);
				}
			}
			// The row is added only after every field is set. If a lookup throws, nothing is
			// added, and the finally block still releases the SiteInfo.
			ds.addRow(newRow);
		}
		finally
		{
			releaseSiteInfo(si, false);
		}
	}

	/*
	* updateOnDemandSitesTable: compares the list of websites in siteIdList with the list of sites from the stored on demand sites table.
	* Rows of sites not in the list are removed, and a new row is added for each listed site that is not yet in the table.
	* The table is saved if it changed.
	*/

	public void updateOnDemandSitesTable() throws ServiceException
	{
		String strAction = SSCommon.getRequiredLocal(m_binder, "action");
		// Only "update" is accepted; any other action throws with csInvalidActionParam.
		if(!strAction.equals("update"))
		{
			String msg = LocaleUtils.encodeMessage("csInvalidActionParam", null, strAction);
			throw new ServiceException(msg);
		}

		// the list of sites to be kept in the table
		String sitesList = m_binder.getLocal("siteIdList");
		Vector vPopulatedSites = SSCommon.parseWebsitesFieldValue(sitesList);

		Hashtable populatedSites = new Hashtable();
		// Keys are lower-cased so matching against the table ignores case, e.g. "MySite" in the
		// list matches a stored row "mysite".
		for (int i = 0; i < vPopulatedSites.size(); ++i)
		{
			// by default, mark every listed site as not yet in the table
			populatedSites.put(((String)vPopulatedSites.elementAt(i)).toLowerCase(), SSCommon.FALSE_VALUE);
		}

		// reserve the SiteInfo map while we work with it
		reserveSiteInfoMap(true);
		try
		{
			// reserve the temp projects folder
			String projectDir = getTempProjectsPath();
			// This reserves the temp projects folder through FileUtils rather than through
			// reserveProjectsDirectory. The site info map is still taken first.
			FileUtils.reserveDirectory(projectDir);
			try
			{
				// whether the table was changed
				boolean bDidChange = false;

				DataResultSet onDemandSitesRS = getOnDemandSitesTable();
				// field infos for the on demand site fields
				FieldInfo[] fis = ResultSetUtils.createInfoList(onDemandSitesRS, ON_DEMAND_SITE_FIELD_NAMES, true);
				int siteIdIndex = ResultSetUtils.getIndexMustExist(onDemandSitesRS, SITE_ID_FIELD_NAME);
				// The cursor advances only when a row is kept; after a delete the loop reads the
				// row that follows without calling next(), so adding a next() to the delete branch
				// would skip rows.
				for (onDemandSitesRS.first(); onDemandSitesRS.isRowPresent(); )
				{
					String canonicalId = onDemandSitesRS.getStringValue(siteIdIndex).toLowerCase();
					// only keep existing rows if the site is still listed and if the isValidOnDemandSitesTableEntry hook allows it
					if((SSCommon.FALSE_VALUE == populatedSites.get(canonicalId)) && (isValidOnDemandSitesTableEntry(onDemandSitesRS) != false))
					{
						// keep the row that was checked. No further work needs to be done on website id so it is removed from further processing
						populatedSites.put(canonicalId, SSCommon.TRUE_VALUE);
						onDemandSitesRS.next();
					}
					else
					{
						// remove the row for now. It will be added back later if the site is still listed
						onDemandSitesRS.deleteCurrentRow();
						bDidChange = true;
					}
				}

				// Entries still FALSE_VALUE are listed sites with no surviving row. They are added
				// in the order of siteIdList, using the original casing of the id.
				for (int i = 0; i < vPopulatedSites.size(); ++i)
				{
					String siteId = (String)vPopulatedSites.elementAt(i);
					String canonicalId = siteId.toLowerCase();
					if(SSCommon.FALSE_VALUE == populatedSites.get(canonicalId))
					{
						// A site that fails to load is logged and skipped, so the remaining sites
						// are still added. bDidChange stays false for that site because the row is
						// only added at the end of addSiteToOnDemandSitesTable.
						try
						{
							addSiteToOnDemandSitesTable(siteId, onDemandSitesRS, fis);
							bDidChange = true;
						}
						catch (Exception e)
						{
							SystemUtils.dumpException(null, e);
						}
					}
				}

				// save the existing state of the site table to a file
				if(bDidChange == true)
				{
					saveOnDemandSitesTable(onDemandSitesRS);
				}
			}
			catch (Exception e)
			{
				SystemUtils.dumpException(null, e);
			}
			finally
			{
				FileUtils.releaseDirectory(projectDir);
			}
		}
		finally
		{
			// release any reservation on the SiteInfo map
			releaseSiteInfoMap(true);
		}
	}

	/*
	* hook method that determines whether an existing row of the on demand sites table is kept.
	* The default implementation keeps every row.
	*/

	protected boolean isValidOnDemandSitesTableEntry(DataResultSet drs)
	{
		// Subclasses can override this to drop rows while the table is updated. A false return
		// deletes the row, and the site is added back only if it is still listed.
		return true;
	}

	/**
	 * Holds the few values kept for a stopped site in place of its full site information, keyed by
	 * lowercased site id.
	 * What a stopped site leaves behind once it is unloaded, so its label and the error page doc
	 * name stay available; m_stoppedErrorPageDocName is null when the project root has no
	 * stoppedStateDocName.
	 */
	public static class StoppedSiteInfo 
	{
		String						m_siteId = null;
		String						m_siteLabel = null;
		String						m_dDocName = null;
		String						m_stoppedErrorPageDocName = null;
	}
	
	// load the on demand sites table from the projects directory
	protected DataResultSet getOnDemandSitesTable() throws ServiceException
	{
		DataResultSet drs = null;

		SystemUtils.trace("jalvivex-projects", "Loading OnDemand Sites Table");
		try
		{
			DataBinder binder = new DataBinder();
			// Passing false reads the file, where the same call with true in
			// saveOnDemandSitesTable writes it. A false return means there was nothing to read, so
			// drs stays null.
			if (ResourceUtils.serializeDataBinder(SSHierarchyServiceHandler.getTempProjectsPath(), "on_demand_sites.hda", binder, false,
					false) == true)
			{
				drs = (DataResultSet) binder.getResultSet("SSOnDemandSites");
			}
		}
		catch (ServiceException e)
		{
			SystemUtils.dumpException(null, e);
			throw e;
		}
		finally
		{
			// This runs even when the read throws, but the exception is rethrown, so the empty
			// table is only returned when the file or its SSOnDemandSites result set is absent.
			// Callers therefore never get null.
			if (drs == null) 
			{
			    drs = new DataResultSet(ON_DEMAND_SITE_FIELD_NAMES);
			}
		}

	    SystemUtils.trace("jalvivex-projects", "Finished Loading OnDemand Sites Table");
	    
		return drs;
	}

	// save the on demand sites table
	protected void saveOnDemandSitesTable(DataResultSet onDemandSites) throws ServiceException
	{
		SystemUtils.trace("jalvivex-projects", "Saving OnDemand Sites Table");
		try
		{
			// serialize the on demand site table
			DataBinder binder = new DataBinder();
			binder.addResultSet("SSOnDemandSites", onDemandSites);
			ResourceUtils.serializeDataBinder(SSHierarchyServiceHandler.getTempProjectsPath(), "on_demand_sites.hda", binder, true, false);
		}
		catch (ServiceException e)
		{
			SystemUtils.dumpException(null, e);
			throw e;
		}
		finally
		{
			if (onDemandSites == null) onDemandSites = new DataResultSet(ON_DEMAND_SITE_FIELD_NAMES);
		}
		
	    SystemUtils.trace("jalvivex-projects", "Finished Saving OnDemand Sites Table");

	}

	// add on demand site information to the cache table
	protected void cacheOnDemandSitesTable(DataResultSet onDemandSites) throws ServiceException
	{
		FieldInfo fi_dDocName = new FieldInfo();
		FieldInfo fi_siteId = new FieldInfo();
		// A table lacking either key column adds nothing to the cache, and this is not an error.
		if (!onDemandSites.getFieldInfo("dDocName", fi_dDocName) ||
				!onDemandSites.getFieldInfo("siteId", fi_siteId)) return;
		// The first() and isEmpty() checks keep the do-while from reading a row that isn't there.
		if (onDemandSites.first() && !onDemandSites.isEmpty())
		{
			do
			{
				// make sure it's a valid row containing a site id and document name
				String siteId = onDemandSites.getStringValue(fi_siteId.m_index);
				String dDocName = onDemandSites.getStringValue(fi_dDocName.m_index);
				// Rows with a blank site id or document name are skipped. When two rows share a
				// document name, ignoring case, the later row wins.
				if ((siteId != null && siteId.length() != 0) && (dDocName != null && dDocName.length() != 0))
				{
					Properties props = onDemandSites.getCurrentRowProps();
					m_htOnDemandSitesMap.put(dDocName.toLowerCase(), props);
				}
			}
			while (onDemandSites.next());
		}
	}

	/**
	 * Determines if a site should be loaded on demand instead of loaded at
	 * server startup.
	 * 
	 * @param dDocName name of the site project file
	 * @return true if the site should be loaded on demand
	 */
	public boolean isLoadOnDemandProject(String dDocName)
	{
		// we only care about the document name in this method
		return (getLoadOnDemandInfo(dDocName) != null ? true : false);
	}

	/**
	 * Returns the information for a site that should be loaded on demand instead
	 * of loaded at server startup.
	 * 
	 * @param dDocName name of the site project file
	 * @return the information for the on demand site, or null if no information exists
	 *         for the project file
	 */
	public Properties getLoadOnDemandInfo(String dDocName)
	{
		// The lookup ignores case because keys are stored lowercased. dDocName must not be null,
		// since it is lowercased before the lookup.
		return (Properties)m_htOnDemandSitesMap.get(dDocName.toLowerCase());
	}

	/**
	 * Refreshes the local cache of on demand sites.
	 */
	public void refreshOnDemandSitesCache()
	{
		// The cache is cleared first, so if the table fails to load it stays empty and every
		// project loads in full. The error is only logged.
		m_htOnDemandSitesMap.clear();
		
		try
		{
			DataResultSet drsOnDemandSites = getOnDemandSitesTable();
			cacheOnDemandSitesTable(drsOnDemandSites);
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
	}

	/**
	 * Reload all the known Site Studio projects.
	 */
	public void reloadProjects() throws ServiceException,DataException
	{
		long start = System.currentTimeMillis();
		SystemUtils.trace("jalvivex-projects", "Starting reload of projects");
		
		try
		{
			// reserve the application cached map of site information
			reserveSiteInfoMap(true);
			try
			{
				// clear the local map and force a reload of all the projects
				m_htSiteIdToSiteInfo.clear();
				m_htStoppedSiteIdToStoppedSiteInfo.clear();

				// reserve the projects directory
				reserveProjectsDirectory();
				try
				{
					// get all the projects that are checked in right now that are active
					ResultSet rs = m_service.getWorkspace().createResultSet("QssLatestAllProjects", new DataBinder());
					if (rs != null && !rs.isEmpty())
					{
						String projectDocName = null;
						String projectRevClassID = null;

						// clone the result set to create a data result set
						DataResultSet drs = new DataResultSet();
						drs.copy(rs);

						// create a result set for verifying the state of the site and section folders
						DataResultSet jrs = new DataResultSet(SSUrlMap.SS_URL_MAP_SITE_FOLDER_FIELDS);

						// verify we have the fields we need
						int iDocName = ResultSetUtils.getIndexMustExist(drs, "dDocName");
						int iRevClassID = ResultSetUtils.getIndexMustExist(drs, "dRevClassID");

						// loop through and load each project
						for (drs.first();drs.isRowPresent();drs.next())
						{
							projectDocName = drs.getStringValue(iDocName);
							projectRevClassID = drs.getStringValue(iRevClassID);
							if (projectDocName != null && projectDocName.length() != 0)
							{
								try
								{
									// loadProjectEx reserves both locks again while they are
									// already held here. The arguments mean: use the local copy
									// rather than the vault, allow on demand loading, and collect
									// folder data in jrs.
									loadProjectEx(projectDocName, projectRevClassID, false, true, jrs);
								}
								// if one project fails to load, don't stop the rest of the projects
								// from loading
								catch (Exception e)
								{
									// A failing project is printed and skipped so that the
									// remaining projects still load.
									System.out.println(e.getMessage());
									String msg = LocaleUtils.encodeMessage("csProjectFailedToLoad", null, projectDocName);
									System.out.println(msg);
								}
							}
						}

						// process the site folder information
						if (jrs.first() && !jrs.isEmpty())
						{
							SSUrlMap.checkSiteFolders(m_service, jrs);
						}
					}

					// make sure the folder map is in sync with the loaded projects
					SSUrlMap.verifyFolderMap(m_service);

					// make sure there are no bogus stopped sites
					cleanStoppedSitesList();
				}

				finally
				{
					// release the projects directory
					releaseProjectsDirectory();
				}
			}
			finally
			{
				// release the application cached map of site information
				releaseSiteInfoMap(true);
			}
		}
		catch (DataException e)
		{
			// Only DataException is swallowed here, and ServiceException propagates. The finally
			// blocks have already released both locks before either path is taken.
			SystemUtils.dumpException(null, e);
		}

		long end = System.currentTimeMillis();
		SystemUtils.trace("jalvivex-projects", "Finished reload of projects in " + (end-start) + "ms.");
	}

	/**
	 * Overridden cleanup method.  If a project name was cached for a post
	 * transaction reload, the timestamp of that project is updated here so
	 * that other servers reload it.
	 * @param redirectInProgress See ServiceHandler documentation.
	 */
	public void cleanup(boolean redirectInProgress)
	{
		super.cleanup(redirectInProgress);

		try
		{
			// get the post transaction reload object name.  if it's null,
			// or not a string, there is nothing to do here
			Object obj = m_service.getCachedObject("SSPostTransactionReloadProject");
			if (obj instanceof String && SharedObjects.getEnvValueAsBoolean("SSDoTimestampUpdateOnCleanup", true))
			{
				// clear the cached object so the reload is only initiated once
				m_service.setCachedObject("SSPostTransactionReloadProject", Boolean.FALSE);

				String dDocName = (String)obj;

				SystemUtils.trace("jalvivex-timestamps", "Setting cleanup timestamp for " + dDocName + ".");
				initiateProjectReload(dDocName);
			}
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
	}

	/**
	 * This method is called to force other application servers in the cluster
	 * to reload the specified Site Studio project.
	 * @param dDocName Document name of the checked in Site Studio project.
	 */
	protected void initiateProjectReload(String dDocName) throws ServiceException
	{
		// A null or empty name does nothing.
		if (dDocName == null || dDocName.length() == 0) return;

		if (SharedObjects.getEnvValueAsBoolean("SSDoTimestampUpdateAfterCheckin", true) == true)
		{
			// reserve the application cached map of site information
			reserveSiteInfoMap(true);
			try
			{
				// reserve the project directory name itself while we adjust files
				String projectsPath = getTempProjectsPath();
				FileUtils.reserveDirectory(projectsPath);

				SystemUtils.trace("jalvivex-projects", "Initiating cluster reload for '" + dDocName + "'.");
				try
				{
					// touch the timestamp of the temporary project file to force a cluster reload
					String tempProjectFilePath = SSHierarchyServiceHandler.getTempProjectFilePath(dDocName);
					// A result of 0 means the file check passed. When the temporary copy is
					// missing, nothing is touched and no change is announced.
					if (0 == FileUtils.checkFile(tempProjectFilePath, true, false))
					{
						// get the timestamp of the temporary project file before the update so that it
						// can be compared with the last write time of the cached site information
						long lastModifiedBefore = new File(tempProjectFilePath).lastModified();
	
						// update only the project time stamp
						SSCommon.timestampTouch(tempProjectFilePath, false);
	
						// get the file's timestamp again
						long lastModifiedAfter = new File(tempProjectFilePath).lastModified();
						SystemUtils.trace("jalvivex-timestamps", "Updated project time stamp for '" + tempProjectFilePath + "' from '" + lastModifiedBefore + " to " + lastModifiedAfter);
	
						// if the cached site information matches the old timestamp, move it to the
						// new timestamp so that this server does not reload the project
						SiteInfo siteInfo = getSiteInfoForDocName(dDocName);
						// Moving the cached write time along with the touch keeps this server from
						// reloading its own project. For example, if the file goes from 1000 to
						// 2000 and the cache holds 1000, the cache becomes 2000. A cache holding
						// 900 stays stale and the project is still reloaded.
						if (siteInfo != null && lastModifiedBefore == siteInfo.m_lastWriteTime)
						{
							SystemUtils.trace("jalvivex-timestamps", "Reset project time stamp for '" + tempProjectFilePath + "' from '" + siteInfo.m_lastWriteTime + " to " + lastModifiedAfter);
							siteInfo.m_lastWriteTime = lastModifiedAfter;
						}
	
						// reset the global change count and change flag file
						updateProjectChangeCounter(true);
	
						if (SystemUtils.isActiveTrace("jalvivex-timestamps") == true)
						{
							String changeFilePath = SSHierarchyServiceHandler.getChangeFilePath();
							SystemUtils.trace("jalvivex-timestamps", "Updated change time stamp for '" + changeFilePath + "' to " + new File(changeFilePath).lastModified());
						}
					}
					else
					{
						SystemUtils.trace("jalvivex-projects", "Temporary project '" + tempProjectFilePath + "' does not exist.");
					}
				}
				finally
				{
					// release the project directory name itself
					FileUtils.releaseDirectory(projectsPath);
				}
			}
			finally
			{
				// release the application cached map of site information
				releaseSiteInfoMap(true);
			}
		}
	}

	protected void loadProject(String dDocName) throws ServiceException,DataException
	{
		SystemUtils.trace("jalvivex-projects", "Loading project: "+dDocName);
		loadProjectEx(dDocName, null, false, false, null);
	}

	/**
	 * Loads/reloads the specified project.
	 * 
	 * @param dDocName Name of the Site Studio project file to load/reload
	 * @param dRevClassID revision class ID for the project, may be null
	 * @param bLoadFromVault force flag to re-copy the project from the vault instead of using
	 *        the temporary copy in the projects directory.
	 * @param allowOnDemand true if the project may be loaded as an on demand site
	 * @param siteFolderRs result set collecting site folder information, or null to check
	 *        the site folder right away
	 * @return the site id of the loaded project, or null
	 */
	protected String loadProjectEx(String dDocName, String dRevClassID, boolean bLoadFromVault, boolean allowOnDemand, DataResultSet siteFolderRs) throws ServiceException,DataException
	{
		String siteId = null;
		boolean bLoadOnDemand = false;

		SystemUtils.trace("jalvivex-projects", "Loading project: "+dDocName);
		if (dDocName != null && dDocName.length() > 0)
		{
			// reserve the application cached map of site information
			reserveSiteInfoMap(true);
			try
			{
				// get the existing site information.  at the end of the function, we will
				// check for a change in the site id.  if the old site id is different from
				// the loaded site id, we will unload the project.
				SiteInfo oldSiteInfo = getSiteInfoForDocName(dDocName);

				// reserve the projects directory
				reserveProjectsDirectory();
				try
				{
					try
					{
						// if we're forcing this load to refresh from the vault, remove the
						// local copies and copy the project file from the vault again.
						if (bLoadFromVault == true)
						{
							String tempProjectFilePath = SSHierarchyServiceHandler.getTempProjectFilePath(dDocName);
							String tempProjectInitialChangeTimeFilePath = SSHierarchyServiceHandler.getTempProjectInitialChangeTimeFilePath(dDocName);

							// remove the local caches, including the project file and initial change timestamp file
							SystemUtils.trace("jalvivex-projects", "Forcing load from vault for '" + dDocName + "'.");
							// Both local files are removed, but only the project file is copied
							// back. Without the initial change time file, getActiveProjectFilePath
							// falls back to the vault path.
							FileUtils.deleteFile(tempProjectFilePath);
							FileUtils.deleteFile(tempProjectInitialChangeTimeFilePath);

							// compute the path to the project as it would appear in the vault
							String vaultFilePath = null;
							vaultFilePath = computeLatestVaultFilePath(dDocName);
                            if (vaultFilePath != null)
                            {
                                // copy the vault file
                                assertLock("projectsDirReserve");
                                FileUtils.copyFile(new File(vaultFilePath), new File(tempProjectFilePath), true);
    
                                // reset the change time to force other servers to reload as well
                                updateProjectChangeCounter(true);
    
                                if (SystemUtils.isActiveTrace("jalvivex-timestamps") == true)
                                {
                                    String changeFilePath = SSHierarchyServiceHandler.getChangeFilePath();
                                    SystemUtils.trace("jalvivex-timestamps", "Updated timestamp for '" + changeFilePath + "' to " + new File(changeFilePath).lastModified());
                                }
                            }
                            else SystemUtils.trace("jalvivex-projects", "VAULT LOCATION FOR '" + dDocName + "' COULD NOT BE COMPUTED!");
						}

						// load or reload the project configuration
						SiteInfo newSiteInfo = null;
						if (allowOnDemand && isLoadOnDemandProject(dDocName))
						{
							// only create the site information from the minimal data in the
							// on demand sites table
							newSiteInfo = constructOnDemandSiteInfo(dDocName, dRevClassID);
							bLoadOnDemand = true;
						}

						// load the project from scratch
						if (newSiteInfo == null)
						{
							newSiteInfo = loadProjectToSiteInfo(dDocName, dRevClassID, false);
							bLoadOnDemand = false;
						}

						// determine if the project is in the list of stopped sites
						DataResultSet stoppedRs = loadStoppedSites();
						boolean bStopped = false;
						if (ResultSetUtils.findValueIgnoreCase(stoppedRs, "siteId", newSiteInfo.m_siteId,
							"siteId") != null)		bStopped = true;

						// finally add the new site info to the map
						if (newSiteInfo != null)
						{
							activateSiteInfo(newSiteInfo, bStopped, siteFolderRs);
							siteId = newSiteInfo.m_siteId;
						}
					}

					// check to see if the site ids match
					finally
					{
						// This also runs when the load throws, because siteId is then still null.
						// A failed reload therefore unloads the previously loaded site as well. A
						// changed site id, for example from "a" to "b", unloads "a" so that it
						// does not linger beside "b".
						if (oldSiteInfo != null && (siteId == null || !siteId.equalsIgnoreCase(oldSiteInfo.m_siteId)))
						{
							// site ids don't match, unload the old project so that two project
							// files with the same site id do not conflict.
							SystemUtils.trace("jalvivex-projects", "Unloading project due to site id mismatch: " + dDocName + ", old siteId=" + oldSiteInfo.m_siteId + ", new siteId=" + siteId);
							unloadSite(oldSiteInfo, true);
						}
					}
				}
				finally
				{
					// release the projects directory
					releaseProjectsDirectory();
				}
			}
			finally
			{
				// release the application cached map of site information
				releaseSiteInfoMap(true);
			}

			// The plugin filter runs only after both locks are released, and only for a successful
			// load.
			if (siteId != null)
			{
				callProjectLoadedFilter(siteId);
			}
		}
		SystemUtils.trace("jalvivex-projects", "Finished loading " + (bLoadOnDemand ? "on-demand" : "standard") + " project: " + dDocName + " (" + siteId + ")");
		return siteId;
	}

	/**
	 * Creates the site information for a Site Studio project file from the
	 * currently active copy of the project file.
	 * 
	 * @return the site information created from the project file
	 */
	protected SiteInfo loadProjectToSiteInfo(String dDocName, String dRevClassID, boolean bQuiet) throws ServiceException,DataException
	{
		Document doc = null;

		// get the name of the project file we should load
		String fullProjectFile = getActiveProjectFilePath(dDocName);
		if (SystemUtils.m_verbose == true)
		{
			SystemUtils.trace("jalvivex-projects", "Computed active path for '" + dDocName + "' as " + fullProjectFile);
		}

		// check to see that the project file exists
		if (fullProjectFile != null && 0 == FileUtils.checkFile(fullProjectFile, true, false))
		{
			if (SystemUtils.m_verbose == true)
			{
				SystemUtils.trace("jalvivex-projects", "Loading DOM for project '" + dDocName + "' from " + fullProjectFile);
			}

			// load the project file
			doc = loadProjectDomFromFile(dDocName, fullProjectFile);

			return createSiteInfo(doc, dDocName, fullProjectFile, dRevClassID, bQuiet);			
		}

		SystemUtils.trace("jalvivex-projects", "PROJECT '" + dDocName + "' AT " + fullProjectFile + " COULD NOT BE FOUND!");
		String msg = LocaleUtils.encodeMessage("csProjectFileMissing", null, dDocName);
		throw new ServiceException(msg);
	}

	/**
	 * If a project's information in the cache is stale, this function
	 * can be called to reload it into the current cache record.
	 * 
	 * @param siteInfo information object to refresh
	 */
	protected void reloadStaleProject(SiteInfo siteInfo) throws ServiceException
	{
		try
		{
			// re-create the site info without caching it, so that the site id of the
			// newly loaded version can be compared with the cached version.
			SiteInfo checkSite = loadProjectToSiteInfo(siteInfo.m_dDocName, null, false);
			// The comparison ignores case, matching the lowercased map keys. On a mismatch
			// siteInfo is left unchanged and the exception reports the document, the cached id and
			// the loaded id.
			if (!checkSite.m_siteId.equalsIgnoreCase(siteInfo.m_siteId))
			{
				// the newly loaded version of the site's project contains the wrong
				// site id, so the site stays stale.
				String msg = LocaleUtils.encodeMessage("csSiteIdMismatch", null, new String[] { siteInfo.m_dDocName, siteInfo.m_siteId, checkSite.m_siteId });
				throw new ServiceException(msg);
			}
			// The cached object is updated in place, so references already held to siteInfo see
			// the reloaded data.
			siteInfo.copyShallow(checkSite);
		}
		catch (DataException e)
		{
			// DataException is wrapped so callers only deal with ServiceException.
			throw new ServiceException(e);
		}
	}

	// notifies plugins that a project has been loaded, unless the site is stopped
	void callProjectLoadedFilter(String siteId)
	{
		try
		{
			// Stopped sites are not announced to plugins.
			if (null == getStoppedSiteInfo(siteId)) 
			{
				DataBinder binder = new DataBinder();

				binder.putLocal("siteId", siteId);
			
				// get the list of properties.  This list is a comma delimited string.
				String propertiesList = SharedObjects.getEnvironmentValue("SSAfterProjectLoadedProperties");
				// When unset, the defaults are siteLabel, siteType and external. Items are
				// separated by commas, and a backslash escapes a comma.
				if (propertiesList == null) propertiesList = "siteLabel,siteType,external";
				Vector vProps = StringUtils.parseArray(propertiesList, ',', '\\');
				
				// loop through this list of properties and get each property value, then put that value in the binder
				for (int iProperty = 0; iProperty < vProps.size(); iProperty++)
				{
					String dProperty = (String)vProps.elementAt(iProperty);
					String dValue = null;
	
					dValue = getSiteProperty(siteId, dProperty, false);
					// Properties with no value are left out of the binder rather than stored as
					// empty.
					if (dValue != null)		binder.putLocal(dProperty, dValue);
				}

				PluginFilters.filter("SSAfterProjectLoaded", m_service.getWorkspace(), binder, m_service);
			}
		} 
		catch (Exception e)
		{
			// just log it and move on
			SystemUtils.dumpException("jalvivex", e);
		}
	}

	/**
	 * Unloads the specified site from this application server.
	 * 
	 * @param siteInfo information describing the site to unload
	 * @param bVerifyFolderMap true if the folder map should be refreshed after the site is unloaded
	 */
	void unloadSite(SiteInfo siteInfo, boolean bVerifyFolderMap)
	{
		// unload the site from the site info map
		if (siteInfo != null)
		{
			// remove the site info from the standard site id map
			String siteId = siteInfo.m_siteId.toLowerCase();
			m_htSiteIdToSiteInfo.remove(siteId);
			
			// remove the site from the stopped sites map
			m_htStoppedSiteIdToStoppedSiteInfo.remove(siteId);
			try
			{
				// A stopped entry for the same document may sit under a different site id, so the
				// entries are scanned by document name as well.
				for (Enumeration e = m_htStoppedSiteIdToStoppedSiteInfo.keys(); e.hasMoreElements(); )
				{
					String key = (String)e.nextElement();
					StoppedSiteInfo stoppedSiteInfo = (StoppedSiteInfo)m_htStoppedSiteIdToStoppedSiteInfo.get(key); 
					if (siteInfo.m_dDocName.equalsIgnoreCase(stoppedSiteInfo.m_dDocName))
					{
						m_htStoppedSiteIdToStoppedSiteInfo.remove(key);
					}
				}
			}
			catch (Exception e)
			{
				SystemUtils.info(LocaleUtils.encodeMessage("csFailedToRefreshStoppedSites", null, e.getMessage()));
			}

			if (bVerifyFolderMap && siteInfo != null)
			{
				try
				{
					SSUrlMap.verifyFolderMap(m_service);
				}
				catch (ServiceException e)
				{
					SystemUtils.warning(e, LocaleUtils.encodeMessage("csErrorCleaningFolderMap", null, siteInfo.m_dDocName));
				}
			}
		}
	}

	/**
	 * Get the filename that should currently be used to load the specified Site
	 * Studio project file.  This is the temporary copy in the projects directory
	 * if it and its initial change time file exist, otherwise the latest vault file.
	 * 
	 * @return the path to load Site Studio project
	 */
	String getActiveProjectFilePath(String dDocName) throws ServiceException,DataException
	{
		// get the paths to the files that we need to check for this project
		String tempProjectFilePath = SSHierarchyServiceHandler.getTempProjectFilePath(dDocName);
		String tempProjectInitialChangeTimeFilePath = SSHierarchyServiceHandler.getTempProjectInitialChangeTimeFilePath(dDocName);

		String fullProjectFile = null;
		// The temporary copy is used only when its initial change time file also exists. Otherwise
		// the vault copy is used.
		if (0 == FileUtils.checkFile(tempProjectFilePath, true, false) && 0 == FileUtils.checkFile(tempProjectInitialChangeTimeFilePath, true, false))
		{
			// use the temporary copy of the project file
			fullProjectFile = tempProjectFilePath;
		}

		// otherwise fall back to the latest file in the vault
		else 
		{
			fullProjectFile = computeLatestVaultFilePath(dDocName);		
		}
		return fullProjectFile;
	}

	/**
	 * Returns null when the document has no latest revision or its dID is empty.
	 */
	protected String computeLatestVaultFilePath(String dDocName) throws DataException 
	{
		String fullProjectFile = null;
		DataBinder binder = new DataBinder();
		binder.putLocal("dDocName", dDocName);

		// compute a path directly to the vault file for this project
		Workspace workspace = m_service.getWorkspace();
		ResultSet rs = workspace.createResultSet("QlatestIDByName", binder);
		if (rs != null && rs.isRowPresent())
		{
			// get the dID of the latest revision so that we can get the doc
			// info (to compute the vault file path)
			String dID = rs.getStringValue(ResultSetUtils.getIndexMustExist(rs, "dID"));
			if (dID != null && dID.length() != 0)
			{
				binder.putLocal("dID", dID);

				// copy the result set to populate the DOC_INFO result set
				rs = workspace.createResultSet("QdocInfo", binder);
				DataResultSet drs = new DataResultSet();
				drs.copy(rs);
				binder.addResultSet("DOC_INFO", drs);

				// compute the vault path for this project
				String vaultFile = DirectoryLocator.computeVaultFileName(binder);
				String vaultPath = DirectoryLocator.computeVaultPath(vaultFile, binder);

				fullProjectFile = vaultPath;
			}
		}
		return fullProjectFile;
	}
	
	/** This method returns the URL to the project schema file. */
	public String getProjectSchemaUrl()
	{
		String fullSchemaPath = getProjectSchemaPath();
		return (SSCommon.pathToUrl(fullSchemaPath));
	}
	
	/** This method returns the path to the project schema file. */
	public String getProjectSchemaPath()
	{
		String schemaDirStr = DirectoryLocator.getIntradocDir() + "/custom/JalviVex/support/";
		// This normalizes the separators after the literal forward slashes are appended to the
		// install directory.
		schemaDirStr = FileUtils.directorySlashes(schemaDirStr);

		// build up the filename that we're looking for
		String fullSchemaPath = schemaDirStr + "ss_project_schema.xsd";
		return (fullSchemaPath);
	}
	
	/**
	 * Saves the site information to the local caches for this application
	 * server and checks or records its site folder.
	 * 
	 * @param siteInfo information about the site to load
	 * @param bStopped true if the site should appear as stopped in the cache
	 * @param siteFolderRs result set collecting site folder information, or null to check
	 *        the site folder right away
	 */
	protected void activateSiteInfo(SiteInfo siteInfo, boolean bStopped, DataResultSet siteFolderRs) throws ServiceException,DataException
	{
		String siteId = siteInfo.m_siteId;
		Node rootNode = getProjectRootNode(siteInfo);

		if (bStopped == true)
		{
			// construct a stopped site info object with the cached information
			// needed for stopped sites
			StoppedSiteInfo stoppedSite = new StoppedSiteInfo();
			stoppedSite.m_dDocName = siteInfo.m_dDocName;
			stoppedSite.m_siteId = siteId;
			// The label and error page are read here, while the project node is at hand, because
			// stopped sites are not kept in the main map.
			stoppedSite.m_siteLabel = getSiteLabelAllowMissing(siteInfo);
			stoppedSite.m_stoppedErrorPageDocName = getNodePropertyAllowMissing(rootNode, "stoppedStateDocName");			

			// replace any old object with our new object
			m_htStoppedSiteIdToStoppedSiteInfo.put(siteId.toLowerCase(), stoppedSite);
		}

		else
		{
			// remove the siteId from the stopped sites map
			m_htStoppedSiteIdToStoppedSiteInfo.remove(siteId.toLowerCase());
		}

		// warn if we are adding a duplicate site to the map, which happens when two
		// different site studio projects have the same site id.
		SiteInfo dupeSiteInfo = (SiteInfo)m_htSiteIdToSiteInfo.put(siteId.toLowerCase(), siteInfo);
		if (dupeSiteInfo != null && siteInfo.m_dDocName != null && dupeSiteInfo.m_dDocName != null &&
			!siteInfo.m_dDocName.equalsIgnoreCase(dupeSiteInfo.m_dDocName))
		{
			Log.warnEx(LocaleUtils.encodeMessage("csDuplicateSiteIds", null, new Object[] { siteId, siteInfo.m_dDocName, dupeSiteInfo.m_dDocName }), "Site Studio");
		}

		// get the urlDirName of the section that is the root page of the site
		String urlDirName = getNodePropertyAllowMissing(getFirstChildElementWithName(rootNode, "section"), "urlDirName");

		// Get the site type
		String nodeSiteType = getNodePropertyAllowMissing(rootNode, "siteType");

		// Get the external site flag
		String nodeExternal = getNodePropertyAllowMissing(rootNode, "external");

		// check the site folder now, or record it for a later check
		if (siteFolderRs == null)
			SSUrlMap.checkSiteFolder(m_service, siteId, nodeSiteType, nodeExternal, urlDirName);
		else
			SSUrlMap.addToSiteFolderInfo(siteFolderRs, siteId, nodeSiteType, nodeExternal, urlDirName);

		// stopped sites are kept out of the map of loaded sites
		if (bStopped == true)
		{
			m_htSiteIdToSiteInfo.remove(siteId.toLowerCase());
		}
	}

	/**
	 * File and project document information for a project waiting to have
	 * its .ood file checked into the site on behalf of a change in the source
	 * project file.
	 * Class describing a checked-in document for a project.
	 */
	public static class ProjectCheckinInfo
	{
		public boolean m_bCheckinOK = false;
		public String m_projectDocName;
		public String m_projectFilePath;
		public String m_oodFilePath;
		public String m_tempProjectPath;				// copy to check-in
		public long m_lProjectCurrentChecksum = 0;		// of the project file
	}

	/**
	 * Construct site in-memory handle structure and validate it.
	 * NOTE: When throwing ServiceException or DataException here, it is
	 *         expected that the caller will implement clean up logic.
	 */
	protected SiteInfo createSiteInfo(Document dom, String projectDocName,
		String projectFilePath, String projectRevClassID, boolean noLoadRegions)
			throws ServiceException, DataException
	{
		SiteInfo siteInfo = new SiteInfo();
		siteInfo.m_projectDom = dom;
		siteInfo.m_dDocName = projectDocName;
		// If no rev class ID is passed, it is looked up from the workspace by dDocName.
		if (projectRevClassID == null || projectRevClassID.length() == 0) {
			projectRevClassID = SSCommon.getRevClassForDocName(m_workspace,
					projectDocName);
		}
		siteInfo.m_dRevClassID = projectRevClassID;
		String projectTempFilePath = getTempProjectFilePath(projectDocName);
		// This timestamp is the baseline that handleProjectReloadMonitorChangeEx compares against.
		// It comes from the temp project copy, not from projectFilePath.
		siteInfo.m_lastWriteTime = new File(projectTempFilePath).lastModified();
		long lToken = computeChangeMonitorToken(projectFilePath);
		siteInfo.m_changeMonitorToken = "" + lToken;
		siteInfo.m_siteId = computeSiteId(dom, projectDocName);
		populateNodeIdMaps(siteInfo);
		populateCustomPropertyTypeMap(siteInfo);
		// When noLoadRegions is set, the region association info gets neither a site id nor a
		// load.
		if (!noLoadRegions) {
			siteInfo.m_regionAssociationInfo.setSiteId(siteInfo.m_siteId);
			siteInfo.m_regionAssociationInfo.load();
		}
		return siteInfo;
	}

	/**
	 * Construct on-demand site info struct for this project name if supported
	 * by the on-demand properties associated with this project.
	 */
	protected SiteInfo constructOnDemandSiteInfo(String onDemandSiteDocName,
			String onDemandSiteRevClassID) throws ServiceException, DataException
	{
		SiteInfo siteInfo = null;
		Properties odsProps = getLoadOnDemandInfo(onDemandSiteDocName);
		if (odsProps != null) {
			siteInfo = new SiteInfo();
			siteInfo.m_isOnDemand = true;
			siteInfo.m_projectDom = createOnDemandSiteInfoProjectDom(odsProps);
			siteInfo.m_dDocName = onDemandSiteDocName;
			if (onDemandSiteRevClassID == null||onDemandSiteRevClassID.length() == 0) {
				onDemandSiteRevClassID = SSCommon.getRevClassForDocName(m_workspace,
						onDemandSiteDocName);
			}
			siteInfo.m_dRevClassID = onDemandSiteRevClassID;
			siteInfo.m_siteId = computeSiteId(siteInfo.m_projectDom, onDemandSiteDocName);
		}
		return siteInfo;
	}

	/**
	 * Takes property mapping containing on-demand attributes and constructs a dummy
	 * project dom containing minimum site/project information to get the site loaded.
	 * The local data of m_binder is restored afterwards.
	 */
	public Document createOnDemandSiteInfoProjectDom(Properties odsProps)
			throws ServiceException
	{
		DataBinder binder = m_binder;
		// The local data is cloned so the finally block can put it back, even on the throw path.
		// Without this, siteId, siteLabel and the node id keys set below would stay in the
		// request's binder.
		Properties cachedDataBinderProps = (Properties)binder.getLocalData().clone();
		try {
			// Using the iteration below to require specific fields.
			String[] reqFields = { "siteId", "siteLabel" };
			for (int i = 0; i < reqFields.length; i++) {
				String key = reqFields[i];
				String val = odsProps.getProperty(key);
				if (val == null || val.length() == 0) {
					String msg = LocaleUtils.encodeMessage(
						"csMissingVirtualSiteProperty", null, key);
					throw new ServiceException(msg);
				}
				// The required values go into binder local data because the ss_default_project
				// include below is built from the binder. An empty value fails just like a missing
				// one.
				binder.putLocal(key, val);
			}
			// Default the initial node id used by the default project template.
			binder.putLocal("initialNodeId", "0");
			// Also set the misspelled key.
			binder.putLocal("initalNodeId", "0");
			binder.putLocal("rootSectionLabel", "Internal");
			String urlDirName = odsProps.getProperty("urlDirName");
			if (urlDirName != null && urlDirName.length() != 0) {
				binder.putLocal("rootSectionUrlDirName", urlDirName);
			}
			Document projDom = SSDomLoader.loadDomFromString(null,
				SSCommon.getResourceInclude("ss_default_project", m_service),
				"Project");

			// Finally we patch up the project in-memory dom with the
			// on-demand site properties as attributes on the Project.
			Element projElem = (Element)getFirstChildElementWithName(
				projDom, "project");
			Enumeration ksEnum = odsProps.keys();
			while (ksEnum.hasMoreElements()) {
				String propName = (String)ksEnum.nextElement();
				String propVal = odsProps.getProperty(propName);
				// Only the names accepted by isOnDemandSiteProperty become attributes on the
				// project element. dDocName is skipped, and urlDirName reaches the DOM only
				// through rootSectionUrlDirName.
				if (isOnDemandSiteProperty(propName)) {
					projElem.setAttribute(propName, propVal);
				}
			}
			return projDom;
		}
		finally {
			binder.setLocalData(cachedDataBinderProps);
		}
	}

	/**
	 * This accepts every entry of ON_DEMAND_SITE_FIELD_NAMES except index 0 (dDocName) and index 4
	 * (urlDirName). Reordering that array changes the result. A null propName throws
	 * NullPointerException.
	 */
	public static boolean isOnDemandSiteProperty(String propName)
	{
		boolean isProp = false;
		if (propName.equals(ON_DEMAND_SITE_FIELD_NAMES[1]) ||
	 		propName.equals(ON_DEMAND_SITE_FIELD_NAMES[2]) ||
	 		propName.equals(ON_DEMAND_SITE_FIELD_NAMES[3]) ||
	 		propName.equals(ON_DEMAND_SITE_FIELD_NAMES[5]) ||
	 		propName.equals(ON_DEMAND_SITE_FIELD_NAMES[6]) ||
			propName.equals(ON_DEMAND_SITE_FIELD_NAMES[7]) ||
			propName.equals(ON_DEMAND_SITE_FIELD_NAMES[8]) ||
			propName.equals(ON_DEMAND_SITE_FIELD_NAMES[9])) {
				isProp = true;
		}
		return isProp;
	}

	/**
	 * Compute the siteId from Project/@siteId, defaulting
	 * to the project dDocName.
	 */
	protected String computeSiteId(Document dom, String docName)
	{
		Node projElem = getFirstChildElementWithName(
				dom, "project");
		String siteId = getNodePropertyAllowMissing(projElem, "siteId");
		// An empty siteId attribute counts as absent, so the doc name is used.
		if (siteId == null || siteId.length() == 0) {
			siteId = docName;
		}
		return siteId;
	}

	/**
	 * Load project DOM from disk, with default parse error handling
	 * and inclusion of docName in error messages.
	 *
	 * @LOCKS projectsDirReserve
	 */
	protected Document loadProjectDomFromFile(String docName,
		String projectFilePath) throws ServiceException
	{
		if (SystemUtils.m_verbose) {
			String msg = "Loading project '" + docName + "' DOM from "
					+ projectFilePath;
			SystemUtils.trace("jalvivex-projects", msg);
		}
		// Callers must already hold the projects directory reservation.
		assertLock("projectsDirReserve");

		return SSDomLoader.loadDomFromFile(m_service, docName,
			projectFilePath, "Project");
	}

	/**
	 * Validation handler mapping the projectFile:path upload field
	 * to the website object parameters.
	 */
	public void mapProjectValidationParams() throws ServiceException
	{
		String projectPath = SSCommon.getRequiredLocal(
			m_binder, "projectFile:path");
		m_binder.putLocal("websiteObject:path", projectPath);
		// Here is where we hard-code the expected websiteObjectType
		// for any variation on Website project.
		m_binder.putLocal("websiteObjectType", "Project");
	}

	/**
	 * Validation handler parsing the website object file.
	 */
	public void validateWebsiteObject()
			throws ServiceException
	{
		String fname = SSCommon.getRequiredLocal(m_binder, "websiteObject:path");
		String type = SSCommon.getRequiredLocal(m_binder, "websiteObjectType");

		SSDomLoader.loadDomFromFile(m_service, null, fname, type);
	}

	/**
	 * Populate the sections nodeId to node map.
	 */
	void populateNodeIdMaps(SiteInfo f_siteInfo) throws ServiceException
	{
		Document dom = f_siteInfo.m_projectDom;
		NodeList nodes;
		Node nodeCur;
		String sNodeId;

		nodes = dom.getElementsByTagName("section");
		if (nodes != null) {
			for (int i = 0, len = nodes.getLength(); i < len; i++) {
				nodeCur = nodes.item(i);
				if (nodeCur == null) {
					continue;
				}
				sNodeId = getNodePropertyMustExist(nodeCur, "nodeId");

				// Every section needs a nodeId. On a duplicate the map already holds the later
				// node when the exception is thrown, and createSiteInfo leaves cleanup to its
				// caller.
				Node prev = (Node)f_siteInfo.m_htNodeIdToNode.put(sNodeId,
														nodeCur);
				if (prev != null) {
					String msg = LocaleUtils.encodeMessage(
						"csDuplicateNodeIds", null, sNodeId);
					throw new ServiceException(msg);
				}
			}
		}
	}

	/**
	 * Remove nodeId to node map entries for everything below given anchor node
	 */
	void unPopulateNodeIdMaps(final SiteInfo f_siteInfo,
		Node anchorNode, final DataResultSet f_drsetRemovedNodes)
			throws ServiceException
	{
		HierarchyWalkerCallback exec = new HierarchyWalkerCallback() {
			// New node callback.
			public int callback(Node nodeCur, String docName, int level,
					int ordinal) throws ServiceException
			{
				// Nodes without a nodeId are skipped. For the others, the removed id goes into
				// column 0 of a new row.
				String sNodeId = getNodePropertyAllowMissing(nodeCur, "nodeId");
				if (sNodeId != null) {
					f_siteInfo.m_htNodeIdToNode.remove(sNodeId);
					if (f_drsetRemovedNodes != null) {
						Vector rowVect = f_drsetRemovedNodes.createEmptyRow();
						rowVect.setElementAt(sNodeId, 0);
						f_drsetRemovedNodes.addRow(rowVect);
					}
				}
				return 0;
			}

			// Some order completion callback.
			public int finishLevel(int level) throws ServiceException
			{
				// Nothing to do here.
				return 0;
			}

			// Walk stopped callback.
			public void finish()
			{
				// Nothing to do here.
			}
		};
		new StandardHierarchyWalker(exec, false).walk(anchorNode);
	}

	/**
	 * Update the node-id keyed hash
	 */
	void refreshNodeIdMaps(SiteInfo f_siteInfo,
		String oldNodeId, String newNodeId, Node newNode)
	{
		if (oldNodeId != null) {
			f_siteInfo.m_htNodeIdToNode.remove(oldNodeId);
		}
		// A null or empty new id only removes the old entry. A null node also adds nothing.
		if (newNodeId != null && newNodeId.length() != 0) {
			if (newNode != null) {
				f_siteInfo.m_htNodeIdToNode.put(newNodeId, newNode);
			}
		}
	}

	/**
	 * Build up map of custom node property name to type from the
	 * custom node property definitions.
	 */
	protected void populateCustomPropertyTypeMap(SiteInfo siteInfo)
	{
		try {
			siteInfo.m_customPropertiesTypeMap.clear();
			ResultSet rset = getCustomNodePropertyDefs(siteInfo, false);
			FieldInfo infoName = new FieldInfo();
			FieldInfo infoType = new FieldInfo();
			// Rows missing a name or a type are skipped. On a ServiceException the map stays
			// cleared or partly filled.
			if (rset != null && !rset.isEmpty() && rset.first()) {
				boolean bSuccess = rset.getFieldInfo("name", infoName)
						&& rset.getFieldInfo("type", infoType);
				if (bSuccess) {
					rset.first();
					while (rset.isRowPresent()) {
						String name = rset.getStringValue(infoName.m_index);
						String type = rset.getStringValue(infoType.m_index);
						if (name != null && type != null) {
							siteInfo.m_customPropertiesTypeMap.setProperty(name, type);
						}
						rset.next();
					}
				}
			}
		}
		catch (ServiceException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Verify that the provided siteId is free for use.
	 */
	public void validateSiteUniqueness() throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		// A stopped site also holds its siteId, not only a site that can be reserved.
		if (siteExists(siteId) ||
				(null != getStoppedSiteInfo(siteId))) {
			String msg = LocaleUtils.encodeMessage(
					"csSiteIdAlreadyExists", null, siteId);
			throw new ServiceException(msg);
		}
	}

	/**
	 * Check whether a site with the given siteId can be reserved.
	 */
	protected boolean siteExists(String siteId)
	{
		boolean exists = false;
		try {
			// The site counts as existing only if reserving it succeeds. It is released at once.
			// Any ServiceException is taken to mean the site does not exist.
			SiteInfo siteInfo = reserveSiteInfo(siteId, false, null, true);
			exists = true;
			releaseSiteInfo(siteInfo, false, null);
		}
		catch (ServiceException e) {
			// Ignore.
		}
		return exists;
	}

	/**
	 * Write the default project to a temp file and set it as the primary file.
	 */
	public void generateDefaultProjectFile()
		throws ServiceException
	{
		String buf = SSCommon.getResourceInclude(
			"ss_default_project", m_service);

		// The file counter keeps the temp file name distinct per call. Both the bare name and the
		// full path are published for the primary file fields.
		String fileName = DataBinder.getNextFileCounter() + ".xml";
		String fpath = DataBinder.getTemporaryDirectory() + fileName;

		try {
			FileOutputStream fos = new FileOutputStream(fpath);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF8");
			osw.write(buf);
			osw.close();
		}
		catch (Exception e) {
			m_service.createServiceException(null, e.getMessage());
		}
		m_binder.addTempFile(fpath);
		m_binder.putLocal("primaryFile", fileName);
		m_binder.putLocal("primaryFile:path", fpath);
	}

	/**
	 * Reload the project with given project dDocName.
	 */
	public void reloadProject() throws ServiceException, DataException
	{
		String projectDocName = m_binder.getLocal("dDocName");
		// Without a dDocName nothing is reloaded.
		if (projectDocName != null) {
			loadProject(projectDocName);
		}
	}

	/**
	 * Handler for reloading changed projects, triggered by change.dat
	 * timestamp change.
	 */
	public void handleProjectReloadMonitorChange(String monitorDocName,
			boolean created, long oldStamp, long newStamp) throws ServiceException
	{
		if (SystemUtils.m_verbose) {
			String msg = "Detected change.dat timestamp change, checking projects.";
			SystemUtils.trace("jalvivex-projects", msg);
		}
		// The first pass holds the site info map shared and reloads stale projects in place. It
		// returns true only when some project needs loadProject, and the second pass then does
		// that under an exclusive reservation.
		if (handleProjectReloadMonitorChangeEx(false)) {
			// Projects need loading; redo the check holding the
			// site info map exclusively.
			reserveSiteInfoMap(true);
			try {
				handleProjectReloadMonitorChangeEx(true);
			}
			finally {
				releaseSiteInfoMap(true);
			}
		}
	}

	/**
	 * Check the temp project files for changes. Returns true when projects
	 * need to be loaded with the site info map reserved exclusively.
	 */
	public boolean handleProjectReloadMonitorChangeEx(boolean bSiteInfoMapReserved)
			throws ServiceException
	{
		reserveSiteInfoMap(false);
		try {
			String path = getTempProjectsPath();
			reserveProjectsDirectory();
			try {
				String[] list = FileUtils.getMatchingFileNames(path, "*.xml");
				for (int i = 0; (list != null) && (i < list.length); i++) {
					String projectDocName = SSCommon.getBaseFileName(list[i]);
					String fpath = getTempProjectFilePath(projectDocName);

					boolean bNeedsReload = false;
					SiteInfo siteInfo = getSiteInfoForDocName(projectDocName);
					if (siteInfo != null) {
						long lLatestWriteTime = new File(fpath).lastModified();
						String msg = "Comparing " + fpath + " Timestamps: " +
							siteInfo.m_lastWriteTime + " to " + lLatestWriteTime;
						SystemUtils.trace("jalvivex-timestamps", msg);
						// Any difference in the timestamp triggers a reload, whether the file is
						// newer or older. A missing file reads as 0 and also differs.
						if (lLatestWriteTime != siteInfo.m_lastWriteTime) {
							if (!bSiteInfoMapReserved) {
								try {
									msg = "Reloading stale project: " +
										siteInfo.m_dDocName + " ("
										+ siteInfo.m_siteId + ")";
									SystemUtils.trace("jalvivex-projects", msg);
									reloadStaleProject(siteInfo);
								}
								catch (Exception e) {
									SystemUtils.dumpException(null, e);
									// If a reload fails, the shared pass stops here and returns
									// true. Projects not yet checked are left to the exclusive
									// pass.
									return true;
								}
							}
							else {
								bNeedsReload = true;
							}
						}
					}
					else {
						try {
							String docId = SSCommon.getLatestDocumentID(
									m_service.getWorkspace(), projectDocName);
							// This is a temp project with no loaded SiteInfo. It needs a load only
							// if the repository has a latest revision for it.
							if (docId != null) {
								bNeedsReload = true;
							}
						}
						catch (DataException e) {
							// Project not in the repository.
						}
					}

					if (bNeedsReload) {
						if (!bSiteInfoMapReserved) {
							// The shared pass stops at the first project that needs a load. The
							// finally blocks still release the projects directory and the map.
							return true;
						}
						else {
							try {
								loadProject(projectDocName);
							}
							catch (Exception e) {
								// In the exclusive pass, one failed load is printed and the loop
								// goes on to the next project.
								System.out.println("Unable to reload project: " +
									projectDocName + ".  " + e.getMessage());
							}
						}
					}
				}
			}
			catch (Exception e) {
				// Any other failure ends the scan. The method then returns false, so no exclusive
				// pass follows.
				e.printStackTrace();
			}
			finally {
				releaseProjectsDirectory();
			}
		}
		finally {
			releaseSiteInfoMap(false);
		}
		return false;
	}

	/**
	 * Handler for AutoCheckinMonitor. Call checkin method,
	 * ignoring event metadata.
	 */
	public void handleAutoCheckinMonitorChange(String monitorDocName,
			boolean created, long oldStamp, long newStamp) throws ServiceException
	{
		handleAutoCheckinForProjects(null);
	}

	/**
	 * Check in changed projects. A busy file, when enabled, keeps this
	 * from running again until it is stale.
	 *
	 * @param docName	Null for all files, file name to check that one active
	 *			source file only.
	 */
	public void handleAutoCheckinForProjects(String docName)
			throws ServiceException
	{
		Vector vectProjToCheckin = null;
		try {
			// Don't allow multiple checkin processes.
			synchronized (m_oProjectCheckinSync) {
				reserveProjectsDirectory();
				try {
					// Create copy of project files to checkin
					// and touch the busy file.
					vectProjToCheckin =
						copyProjectFilesToTempCheckinDir(docName);
				}
				catch (Exception e) {
					SystemUtils.dumpException(null, e);
				}
				finally {
					// Checkins below run without holding the lock.
					releaseProjectsDirectory();
				}
				// Send the copied project files to repository.
				checkinProjectFiles(vectProjToCheckin);
				reserveProjectsDirectory();
				try {
					try {
						removeInitialChangeFiles(vectProjToCheckin);
						cleanupTempProjectsDir();
					}
					finally {
						// Get rid of the busy file in any
						// failure mode.
						String busyFile =
							m_binder.getLocal("SS_autoCheckinBusyFile");
						if (busyFile != null) {
							// The busy file is deleted only while the projects directory is
							// reserved, the same reservation under which it was touched.
							assertLock("projectsDirReserve");
							FileUtils.deleteFile(busyFile);
						}
					}
				}
				catch (Exception e) {
					SystemUtils.dumpException(null, e);
				}
				finally {
					releaseProjectsDirectory();
				}
			}
		}
		finally {
			// This runs on every path. The busy file key and the temp checkin directory never
			// outlive this call, even when the copy or checkin step throws.
			m_binder.removeLocal("SS_autoCheckinBusyFile");
			// Remove the temp checkin directory.
			String chinDir = m_binder.getLocal("SS_tempProjectCheckinDir");
			m_binder.removeLocal("SS_tempProjectCheckinDir");
			if (chinDir != null) {
				try {
					File chinDirFile = new File(chinDir);
					FileUtils.deleteDirectory(chinDirFile, true);
				}
				catch (Exception e) {
					SystemUtils.dumpException(null, e);
				}
			}
		}
	}

	/**
	 * Create copy of project files to checkin.
	 *
	 * @LOCK projectsDirReserve
	 * @param filterDocName	Null for all files, file name to check that one active
	 *			source file only.
	 * @return	Vector of ProjectCheckinInfo data.
	 */
	public Vector copyProjectFilesToTempCheckinDir(String filterDocName)
			throws ServiceException
	{
		assertLock("projectsDirReserve");
		Vector vectProjToCheckin = null;

		// Get list of ood files.
		String projectsPath = getTempProjectsPath();
		// With no filter every .ood file matches. A doc name narrows the pattern to that one file,
		// e.g. "proj1" gives "proj1.ood".
		String filterName = "*";
		if (filterDocName != null && filterDocName.length() > 0) {
			filterName = filterDocName;
		}
		String[] oodFiles = FileUtils.getMatchingFileNames(projectsPath,
				filterName + ".ood");
		// With no matching .ood files the method returns null. When the busy check blocks the run,
		// it returns an empty Vector.
		if (oodFiles != null && oodFiles.length > 0) {
			vectProjToCheckin = new Vector();
			// A value of -1 means the busy check is off. lastModified returns 0 for a missing
			// file. Either way the test below lets the copy proceed.
			long busyFileTime = -1;
			String busyFilePath = null;
			boolean bBusyFileCheck = SharedObjects.getEnvValueAsBoolean(
					"SSUseBusyFileCheck", true);
			if (bBusyFileCheck) {
				busyFilePath = SSHierarchyServiceHandler.getAutoCheckinBusyFilePath();
				File busyFile = new File(busyFilePath);
				busyFileTime = busyFile.lastModified();
				busyFile = null;
			}
			long curTimeMsec = System.currentTimeMillis();
			long busyTimeoutMsec = SharedObjects.getEnvironmentInt(
					"SSAutoCheckinBusyTimeout", 30);
			// The environment value is in seconds. The default 30 gives 30000 ms, so a busy file
			// touched 20 s ago (20000 <= 30000) blocks this run, and one touched 31 s ago does
			// not.
			busyTimeoutMsec *= 1000L;
			// Proceed when there is no busy file or it is stale.
			if (busyFileTime <= 0 ||
					((curTimeMsec - busyFileTime) > busyTimeoutMsec)) {
				// set busy flag file date/time. No need for content right now.
				if (busyFilePath != null) {
					// This is touched before copying. A run that starts from here on sees a fresh
					// busy file until the timeout passes.
					SSCommon.timestampTouch(busyFilePath, true);
					m_binder.putLocal("SS_autoCheckinBusyFile", busyFilePath);
				}
				// Create a temp directory as the destination of the
				// project files for checkin, and make copies in it.
				String baseCheckinDir =
					FileUtils.directorySlashes(DataBinder.getTemporaryDirectory());
				// The file counter gives each run its own subdirectory under the temp directory.
				// The finally in handleAutoCheckinForProjects deletes that subdirectory.
				baseCheckinDir = FileUtils.directorySlashes(baseCheckinDir +
					DataBinder.getNextFileCounter());
				FileUtils.checkOrCreateDirectory(baseCheckinDir, 3);
				m_binder.putLocal("SS_tempProjectCheckinDir", baseCheckinDir);
				for (int i = 0; i < oodFiles.length; i++) {
					String oodFile = oodFiles[i];
					ProjectCheckinInfo projCheckinInfo = new ProjectCheckinInfo();
					projCheckinInfo.m_oodFilePath = projectsPath + oodFile;
					String projectDocName = SSCommon.getBaseFileName(oodFile);
					String projectFilePath = getTempProjectFilePath(projectDocName);
					projCheckinInfo.m_projectDocName = projectDocName;
					projCheckinInfo.m_projectFilePath = projectFilePath;
					File fileProjCurrent = null;
					File fileProjCheckin = null;
					try {
						fileProjCurrent = new File(projCheckinInfo.m_projectFilePath);
						// The checksum is read from the live file before the copy is made.
						projCheckinInfo.m_lProjectCurrentChecksum =
							SSCommon.computeFileChecksum(
							projCheckinInfo.m_projectFilePath);
						String checkinFilePath = baseCheckinDir + projectDocName + ".xml";
						fileProjCheckin = new File(checkinFilePath);
						FileUtils.copyFile(fileProjCurrent, fileProjCheckin, true);
						fileProjCurrent = null;
						fileProjCheckin = null;
						projCheckinInfo.m_tempProjectPath = checkinFilePath;
						vectProjToCheckin.add(projCheckinInfo);
					}
					catch (Exception e) {
						// A failed copy is logged, and that project is left out of the returned
						// Vector. The remaining files are still processed.
						SystemUtils.errorEx(e,
								LocaleUtils.encodeMessage("csAutoCheckinFailed",
								null, projectDocName),
								"Site Studio");
					}
					finally {
						fileProjCurrent = null;
						fileProjCheckin = null;
					}
				}
			}
		}
		return vectProjToCheckin;
	}

	/**
	 * Check in the copied project files, marking each successful checkin.
	 */
	public void checkinProjectFiles(Vector vectProjToCheckin)
			throws ServiceException
	{
		try {
			for (int i = 0; vectProjToCheckin != null &&
					i < vectProjToCheckin.size(); i++) {
				ProjectCheckinInfo projInfo =
					(ProjectCheckinInfo)vectProjToCheckin.elementAt(i);
				// m_bCheckinOK is only ever set to true here. A DataException ends the loop, so
				// every later entry keeps false.
				if (checkinProjectFile(projInfo.m_projectDocName,
						projInfo.m_tempProjectPath)) {
					projInfo.m_bCheckinOK = true;
				}
			}
		}
		catch (DataException e) {
			throw new ServiceException(e);
		}
	}

	public boolean checkinProjectFile(String dDocName, String dFilePath) 
		throws ServiceException, DataException
	{
		boolean bCheckinOK = false;

		Workspace ws = m_service.getWorkspace();

		DataBinder binder = new DataBinder();
		binder.putLocal("dDocName", dDocName);
		ResultSet rset = ws.createResultSet("QlatestIDByName", binder);

		// If there is no latest revision row, the method throws. If the row has an empty dID, it
		// returns false.
		if (rset != null && rset.first() && rset.isRowPresent()) 
		{
			int index = ResultSetUtils.getIndexMustExist(rset, "dID");
			String dID = rset.getStringValue(index);

			if (dID == null || dID.length() == 0) 
			{
				String errorMessage = LocaleUtils.encodeMessage("csAutoCheckinUnableToObtainDocInfo", null, dDocName);
				SystemUtils.trace("jalvivex-projects", errorMessage);
				return false;
			}

			DataBinder params = new DataBinder();
			params.putLocal("dID", dID);
			rset = ws.createResultSet("QdocInfo", params);
			rset.setDateFormat(LocaleUtils.m_odbcDateFormat);

			DataResultSet drset = new DataResultSet();
			drset.copy(rset);

			// copy the latest revision's metadata into a fresh binder
			binder = new DataBinder();
			SSCommon.mapResultSet(drset, binder, true);

			boolean bOverwriteRevLabel = SharedObjects.getEnvValueAsBoolean("SSOverwriteProjectsUponCheckin", false);
			// By default, dRevLabel is dropped so the check-in carries no label of its own. When
			// SSOverwriteProjectsUponCheckin is set, the latest revision's label is reused.
			if (bOverwriteRevLabel == false) 
			{
				binder.removeLocal("dRevLabel");
			}
			else 
			{
				String dRevLabel = ResultSetUtils.getValue(drset, "dRevLabel");
				if (dRevLabel != null) 
				{
					binder.putLocal("dRevLabel", dRevLabel);
				}
			}

			binder.putLocal("IdcService", "CHECKIN_ARCHIVE");
			binder.putLocal("Action", "update");
			binder.putLocal("ssIsAutoCheckin", "1");
			binder.putLocal("primaryFile:path", dFilePath);

			Date dInDate = ResultSetUtils.getDateValue(drset, "dInDate");
			Date now = DateUtils.getDateXDaysAgo(0);	// get now

			// don't allow a check-in date earlier than the document
			// check-in date.
			if (dInDate != null && ((dInDate.getTime() + 1000L) >= now.getTime())) 
			{
				// Worked example: if the latest revision was checked in at 10:00:00.600 and now is
				// 10:00:01.200, then 600 + 1000 >= 1200, so the new date becomes 10:00:01.600. The
				// new check-in is therefore always at least one second after the latest revision.
				now = new Date(dInDate.getTime() + 1000L);
			}

			binder.putLocal("dInDate", LocaleUtils.formatODBC(now));
			binder.putLocal("doFileCopy", "0");

			String dOutDateStr = ResultSetUtils.getValue(drset, "dOutDate");
			// dOutDate is passed on only when the latest revision has a non-empty value.
			if (dOutDateStr != null && dOutDateStr.length() != 0)
			{
				binder.putLocal("dOutDate", dOutDateStr);
			}

			executeServiceAsSysadmin(binder);

			binder.getLocal("StatusMessage");
			binder.getLocal("StatusCode");
			// Results of the sub-service go back to the caller's binder. Keys the sub-service did
			// not set are left untouched.
			copyBinderValues(binder, m_binder, new String[]{"dDocName","dID","dRevLabel","StatusCode","StatusMessage"});

			bCheckinOK = true;
		}
		else 
		{
			String errorMessage = LocaleUtils.encodeMessage("csAutoCheckinUnableToObtainDocInfo", null, dDocName);
			throw new ServiceException(errorMessage);
		}
		
		return bCheckinOK;
	}

	// Delete all initial change files belonging to this site because they have
	// now been successfully checked-in.
	//
	public void removeInitialChangeFiles(Vector checkinInfoList) throws ServiceException
	{
		long lNewProjectChecksum;
		for (int i = 0; checkinInfoList != null && i < checkinInfoList.size(); i++)
		{
			ProjectCheckinInfo checkinInfo = (ProjectCheckinInfo)checkinInfoList.elementAt(i);
			if (checkinInfo.m_bCheckinOK)
			{
				// This is checked for every successfully checked-in entry before its project file
				// is read or its change file deleted.
				assertLock("projectsDirReserve");
				try {
					// now ensure the temporary project has not been modified
					// since the check-in of the initial change.
					lNewProjectChecksum = 
						SSCommon.computeFileChecksum(checkinInfo.m_projectFilePath);
					// The change file is deleted only if the project on disk still matches the
					// checksum recorded at check-in. If the project was edited after the check-in,
					// the change file is kept. A failure on one entry is logged and the loop
					// continues with the next.
					if (lNewProjectChecksum == checkinInfo.m_lProjectCurrentChecksum)
					{
						FileUtils.deleteFile(checkinInfo.m_oodFilePath);
					}
				} catch(Exception ex) {
					SystemUtils.dumpException(null, ex);
				}
			}
		}
	}

	// Delete any temporary projects without an initial change file that are
	// older than the allowed lifetime of a project.
	//
	public void cleanupTempProjectsDir() throws ServiceException
	{
		assertLock("projectsDirReserve");

		String ext = "*.xml";
		// The setting is in seconds and the default of 120 gives 120000 ms. The value is cast to
		// long before multiplying, so large settings cannot overflow int arithmetic.
		long lifetime = (long)(SharedObjects.getEnvironmentInt("SSTempProjectLifetime", 120)) * 1000L;

		String[] fileList = FileUtils.getMatchingFileNames(getTempProjectsPath(), ext);
		String fileName, tempFilePath, tempSignatureFilePath;

		for (int i = 0; fileList != null && i < fileList.length; i++)
		{
			fileName  = SSCommon.getBaseFileName(fileList[i]);
			tempFilePath = getTempProjectFilePath(fileName);
			tempSignatureFilePath = getTempProjectInitialChangeTimeFilePath(fileName);

			// only files that no longer have an initial change time file are deleted 
			File signatureFile = new File(tempSignatureFilePath);
			// A temp project that still has its initial change time file is kept, however old it
			// is.
			if (!signatureFile.exists())
			{
				File tempFile = new File(tempFilePath);
				long lastModified = tempFile.lastModified();
				tempFile = null;
				// File.lastModified() returns 0 for a file that is gone, so such an entry always
				// counts as expired and deletion is attempted.
				if (System.currentTimeMillis() - lastModified > lifetime)
				{
					FileUtils.deleteFile(tempFilePath);
				}
			}
			signatureFile = null;
		}
	}

	protected void handleStoppedProjectsChange() throws ServiceException
	{
		DataResultSet stoppedSites;

		getTempProjectsPath();

		// acquire a lock that will allow access to project files on disk
		reserveProjectsDirectory();

		try
		{
			// The stopped list is read while the projects directory is reserved. The reservation
			// is released before any site is stopped or reloaded.
			stoppedSites = loadStoppedSites();
		}
		finally
		{
			releaseProjectsDirectory();
		}

		try {
			FieldInfo fi = new FieldInfo();
			if (stoppedSites != null && stoppedSites.getFieldInfo("siteId", fi))
			{
				stoppedSites.first();
				while (stoppedSites.isRowPresent())
				{
					String siteId = stoppedSites.getStringValue(fi.m_index);
					try {
						boolean bStop = false;
						String dDocName = null;
						// If the site cannot be reserved, the exception is swallowed and that site
						// is skipped; otherwise bStop is always set.
						SiteInfo siteInfo = reserveSiteInfo(siteId, false);
						try
						{
							bStop = true;
							dDocName = siteInfo.m_dDocName; 
						}
						finally
						{
							releaseSiteInfo(siteInfo, false);
							siteInfo = null;
						}

						if (bStop)
						{
							SystemUtils.trace("jalvivex-projects", "Unloading stopped project: " + dDocName  + " (" + siteId + ")");
							stopSiteEx(siteId, false);
						}
					} catch (Exception ex) {}

					stoppedSites.next();
				}

				reserveSiteInfoMap(true);
				try {
					// now reload any projects that are no longer stopped
					Enumeration siteIds = m_htStoppedSiteIdToStoppedSiteInfo.keys();
					while (siteIds.hasMoreElements())
					{
						String siteId = (String)siteIds.nextElement();
						StoppedSiteInfo stoppedSiteInfo = 
							(StoppedSiteInfo)m_htStoppedSiteIdToStoppedSiteInfo.get(siteId);
						
						boolean bFound = false;
						stoppedSites.first();
						while (stoppedSites.isRowPresent())
						{
							if (0 == stoppedSites.getStringValue(fi.m_index).compareToIgnoreCase(siteId))
							{
								bFound = true;
								break;
							}
							stoppedSites.next();
						}

						if (!bFound && stoppedSiteInfo != null)
						{
							SystemUtils.trace("jalvivex-projects", "Reloading stopped project: " + stoppedSiteInfo.m_dDocName);
							loadProject(stoppedSiteInfo.m_dDocName);
						}
					}
				} finally {
					releaseSiteInfoMap(true);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}			
	}

	//---------------------------------------------------------------------
	// miscellaneous utilities
	//---------------------------------------------------------------------

	/**
	 * Execute an Idoc service using the current binder, but with the
	 * requesting user temporarily set to sysadmin for the scope of
	 * the service.
	 * WARNING: The caller must ensure that the user this service was called
	 * from has permission to execute the service and access all data on
	 * which the service performs an action from within this function
	 */
	public void executeServiceAsSysadmin(DataBinder binder) throws ServiceException
	{
		executeServiceAsSysadmin(binder, m_workspace);
	}

	public static void executeServiceAsSysadmin(DataBinder binder, Workspace ws) throws ServiceException
	{
		// check that sysadmin is available
		if (SharedObjects.getTable("Users") == null)
		{
			// if there is no user table, then idoc is not setup yet;
			// log this
			SystemUtils.dumpException(null, new ServiceException("Users table is not available.  Cannot execute an authenticated service."));
		}

		String idcService = binder.getLocal("IdcService");
		Properties currentEnv = binder.getEnvironment();

		// Temporarily switch user to sysadmin
		binder.setEnvironment((Properties)SharedObjects.getEnvironment().clone());

		try
		{
			binder.setEnvironmentValue("HTTP_INTERNETUSER", "sysadmin");

			// get the service definition
			ServiceData serviceData = ServiceManager.getFullService(idcService);

			// Create a service
			Service subService = ServiceManager.createService(
				serviceData.m_classID, ws, null, binder, serviceData);

			subService.setSendFlags(true, true);
			// Make sure that any delegated objects are created.
			subService.initDelegatedObjects();

			// Perform user security checking.
			// Note that this is a service created directly
			// rather than through a service manager, so the security check
			// must be performed directly.
			subService.globalSecurityCheck();
			subService.preActions();
			subService.doActions();
			subService.postActions();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Every failure, checked or not, reaches the caller as a ServiceException that carries
			// only the original message.
			throw new ServiceException(e.getMessage());
		}
		finally
		{
			// Restore old user
			binder.setEnvironment(currentEnv);
		}
	}

	protected void copyBinderValues(DataBinder binderSrc, DataBinder binderDest, String[] keys)
	{
		// If any argument is null, nothing is copied. A key whose value is null, or whose lookup
		// throws DataException, is skipped, so the destination keeps its earlier value for that
		// key.
		if (binderSrc == null || binderDest == null || keys == null)
		{
			return;
		}

		for (int i = 0; i < keys.length; i++)
		{
			try
			{
				String key = keys[i];
				String val = binderSrc.get(key);
				if (val != null)
				{
					binderDest.putLocal(key, val);
				}
			}
			catch (DataException de)
			{
			}
		}
	}

	public void commitSiteChanges() throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		commitSiteChanges(siteId);
	}

	public void commitSiteChanges(String siteId) throws ServiceException
	{
		String dDocName = null;

		SiteInfo siteInfo = reserveSiteInfo(siteId, true);
		try
		{
			dDocName = siteInfo.m_dDocName; 
		}
		finally
		{
			releaseSiteInfo(siteInfo, true);
			siteInfo = null;
		}

		// The doc name is read while the site is reserved. The auto check-in runs only after the
		// reservation is released.
		if (dDocName != null)
		{
			handleAutoCheckinForProjects(dDocName);
		}
	}

	protected void commitSiteChangesByDocName(String dDocName) throws ServiceException
	{
		SiteInfo siteInfo = getSiteInfoForDocName(dDocName);
		// A doc name with no loaded site is ignored silently.
		if (siteInfo != null)
		{
			commitSiteChanges(siteInfo.m_siteId);
		}
	}

	//---------------------------------------------------------------------
	// Site information
	//---------------------------------------------------------------------

	protected static void populateRevClassIDToDocNameMap(Hashtable htRevClassIDToDocName) 
		throws ServiceException
	{
		reserveSiteInfoMap(false);
		try 
		{
			Enumeration siteIds = m_htSiteIdToSiteInfo.elements();
			SiteInfo siteInfo = null;

			while (siteIds != null && siteIds.hasMoreElements())
			{
				siteInfo = (SiteInfo)siteIds.nextElement();
				// Entries missing a siteInfo, a revision class id or a doc name are skipped. When
				// two sites share a revision class id, the later one overwrites the earlier.
				if (siteInfo == null || siteInfo.m_dRevClassID == null || siteInfo.m_dDocName == null)
				{
					continue;
				}
				htRevClassIDToDocName.put(siteInfo.m_dRevClassID, siteInfo.m_dDocName);
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		finally
		{
			releaseSiteInfoMap(false);
		}	
	}

	// Get all project meta data associated with a site.  This service
	// works for projects that have been loaded into the on-disk project
	// repository.
	//
	public void getSiteMetaInfo() throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			Node rootNode = getProjectRootNode(siteInfo);

			verifyNodeSecurity(rootNode, 1);

			m_binder.putLocal("dDocName", siteInfo.m_dDocName);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}

	public void getAllSites() throws ServiceException, DataException
	{
		boolean newClient = false;
		int maxNumParams = m_currentAction.getNumParams();

		// The first action parameter marks a new client. Such a client is refused here because
		// this service produces the old-style prefixed keys.
		if (maxNumParams > 0)
		{
			newClient = StringUtils.convertToBool(m_currentAction.getParamAt(0), false);
		}

		if (newClient == true)
		{
			String errorMessage = LocaleUtils.encodeMessage("csFailedGetAllSitesOldClient", null);
			throw new ServiceException(errorMessage);
		}

		String prefix = m_binder.getLocal("ssSitesLocalPrefix");
		if (prefix == null || prefix.length() == 0)
		{
			prefix = "site";
		}

		getAllUserSites(prefix);
	}

	/**
	 * Gets all of the sites for the current user.
	 */
	public void getAllUserSites() throws ServiceException, DataException
	{
		getAllUserSites(null);
	}

	public void getAllUserSites(String _prefix) throws ServiceException, DataException
	{
		String resultSetName = m_binder.getLocal("ssSitesResultSet");
		if (resultSetName == null || resultSetName.length() == 0)
		{
			resultSetName = "SiteIds";
		}
		boolean bSort = StringUtils.convertToBool(m_binder.getLocal("sort"), true);;
		// bit 1: internal sites, bit 2: external sites
		int flags = SITE_FLAG_INCLUDE_INTERNAL | SITE_FLAG_INCLUDE_EXTERNAL;
		
		if (StringUtils.convertToBool(m_binder.getLocal("externalSitesOnly"), false))
		{
			flags &= ~SITE_FLAG_INCLUDE_INTERNAL;
		}
		if (StringUtils.convertToBool(m_binder.getLocal("internalSitesOnly"), false))
		{
			flags &= ~SITE_FLAG_INCLUDE_EXTERNAL;
		}

		getAllUserSitesEx(resultSetName, bSort, flags, _prefix, "numSites");
	}
	
	public void getAllUserSitesEx(String resultSetName, boolean sort, int flags, String _prefix, String keyNumSites) throws ServiceException, DataException
	{	
		DataResultSet resultSet = getAllUserSitesResultSet(flags);

		// The result set is added before sorting. It is the same object, so the sort order is what
		// the binder sees.
		m_binder.addResultSet(resultSetName, resultSet);
		if (sort)
		{
			SSCommon.sortResultSet(resultSet, new String[] { SITE_IDS_FIELD_NAMES[1] }, true);
		}
		
		String prefix = null;
		if (_prefix != null && _prefix.length() > 0)
		{
			prefix = _prefix;
		}

		// if old-style
		if (prefix != null && prefix.length() > 0)
		{
			FieldInfo fi = new FieldInfo();
			if (resultSet.getFieldInfo(SITE_IDS_FIELD_NAMES[0], fi))
			{
				int count = 0;
				resultSet.first();
				while (resultSet.isRowPresent())
				{
					String value = resultSet.getStringValue(fi.m_index);
					// Old-style clients get one key per row in sorted order, for example site0,
					// site1, site2 when the prefix is "site".
					String key = prefix + count;
					m_binder.putLocal(key, value);
					++count;
					
					// move to the next row.
					resultSet.next();
				}
				// The cursor is reset to the first row so later readers of the result set start at
				// the top.
				resultSet.first();
			}
		}

		if (keyNumSites != null && keyNumSites.length() > 0)
		{
			String key = keyNumSites;
			// The count is taken after flag filtering, so it matches the rows in the result set,
			// not the total number of sites.
			String val = "" + resultSet.getNumRows();
			m_binder.putLocal(key, val);
		}
	}
	
	protected DataResultSet getAllUserSitesResultSet(int flags) throws ServiceException
	{
		Vector userSiteIds = getAllSiteIdsForUser();
		DataResultSet resultSet = new DataResultSet(SITE_IDS_FIELD_NAMES);
		String siteId;

		for (int i = 0; i < userSiteIds.size(); i++)
		{
			siteId = (String)userSiteIds.elementAt(i);

			SiteInfo siteInfo = reserveSiteInfo(siteId, false, m_workspace, true);
			try
			{
				// Column positions follow SITE_IDS_FIELD_NAMES: 0 siteId, 1 label, 2 siteType, 3
				// rootNodeId, 4 external.
				Vector row = resultSet.createEmptyRow();
				row.setElementAt(siteId, 0);
				String siteLabel = getSiteLabelAllowMissing(siteInfo);
				if (siteLabel == null || siteLabel.length() == 0)
				{
					siteLabel = siteId;
				}
				row.setElementAt(siteLabel, 1);
	
				Node projectRootNode = getProjectRootNode(siteInfo);
				String siteType = getNodePropertyAllowMissing(projectRootNode, "siteType");
				if (siteType != null)
				{
					row.setElementAt(siteType, 2);
				}
	
				// On-demand sites get no rootNodeId, so column 3 stays empty for them.
				if (!siteInfo.m_isOnDemand)
				{
					String rootNodeId = null;
					Node rootNode = getHierarchyRootNode(siteInfo);
					rootNodeId = getNodePropertyAllowMissing(rootNode, "nodeId");
					if (rootNodeId != null)
					{
						row.setElementAt(rootNodeId, 3);
					}
				}

				// include external sites, if specified
				String sExternal = getNodePropertyAllowMissing(projectRootNode, "external");
				boolean bExternal = StringUtils.convertToBool(sExternal, false);
				
				row.setElementAt((bExternal ? "1" : "0"), 4);

				// is the site external and we want external sites?
				if (bExternal && ((flags & SITE_FLAG_INCLUDE_EXTERNAL) == SITE_FLAG_INCLUDE_EXTERNAL))
				{
					resultSet.addRow(row);
				}
				// is the site an internal site (external != 1)
				// and we want internal sites?
				else if (!bExternal && ((flags & SITE_FLAG_INCLUDE_INTERNAL) == SITE_FLAG_INCLUDE_INTERNAL))
				{
					resultSet.addRow(row);
				}
			}
			finally
			{
				releaseSiteInfo(siteInfo, false);
			}
		}

		return resultSet;
	}

	// Return all siteIds for a user.
	Vector getAllSiteIdsForUser() throws ServiceException
	{
		Vector userSiteIds = new Vector();
		reserveSiteInfoMap(false);
		try
		{
			Vector allSiteIds = getAllSiteIds();
			String siteId;
			for (int i = 0; i < allSiteIds.size(); i++)
			{
				siteId = (String)allSiteIds.elementAt(i);

				// The siteId can be verified by just attempting to get a site
				// property and catching the exception if the site property
				// can't be obtained.  All site's have a 'siteId' site property.
				try
				{
					getSiteProperty(siteId, "siteId");
					userSiteIds.addElement(siteId);
				}
				catch (ServiceException ex)
				{
					SystemUtils.trace("jalvivex", ex.getMessage());
					continue;
				}
			}
		}
		finally
		{
			releaseSiteInfoMap(false);
		}
		return userSiteIds;
	}

	// Return all siteIds.
	static public Vector getAllSiteIds() throws ServiceException
	{
		Vector v = new Vector();

		reserveSiteInfoMap(false);
		try
		{
			Enumeration en = m_htSiteIdToSiteInfo.elements();

			// The order follows Hashtable enumeration and is unspecified. If enumeration fails,
			// the ids collected so far are returned.
			while (en.hasMoreElements())
			{
				SiteInfo siteInfo = (SiteInfo)en.nextElement();
				v.addElement(siteInfo.m_siteId);
			}
		}
		catch (Exception ex)
		{
			System.out.println("Failed to enumerate siteId Hashtable.");
			ex.printStackTrace();
		}
		finally
		{
			releaseSiteInfoMap(false);
		}

		return v;
	}

	protected void filterOutExternalSites(Vector siteIds)
	{
		if (siteIds != null)
		{
			String siteId;
			// Iterating from the end keeps removeElementAt from shifting entries that have not
			// been visited yet. A site whose property lookup fails stays in the list.
			for (int i = siteIds.size()-1; i >= 0; i--)
			{
				try
				{
					siteId = (String)siteIds.elementAt(i);
					String val = getSiteProperty(siteId, "external", false);
					if (StringUtils.convertToBool(val, false))
					{
						siteIds.removeElementAt(i);
					}
				}
				catch (Exception de)
				{
					SystemUtils.dumpException("jalvivex", de);
				}
			}
		}
	}

	//---------------------------------------------------------------------
	// Node information and manipulation
	//---------------------------------------------------------------------

	// Get the first node id in the tree.
	//
	public void getFirstNodeId() throws ServiceException
	{
		String nodeId = null;
		String siteId = m_binder.getLocal("siteId");
		nodeId = getFirstNodeId(siteId, true);
		m_binder.putLocal("firstId", nodeId);
	}

	// Get the first node id in the tree.
	//
	public String getFirstNodeId(String siteId, boolean authCheck) throws ServiceException
	{
		String nodeId = null;

		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			Node rootNode = getHierarchyRootNode(siteInfo);
			if (authCheck)
			{
				verifyNodeSecurity(rootNode, 1);
			}
			nodeId = getNodePropertyMustExist(rootNode, "nodeId");
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}

		return nodeId;
	}

	// Get the relative node.
	//
	public void getRelativeNodeIdExternal() throws ServiceException
	{
		String relativeNodeId;
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");
		String relative = m_binder.getLocal("relative");
		boolean bRespectContribOnly = StringUtils.convertToBool(m_binder.getLocal("ssRespectContribOnlyFlags"), true);

		relativeNodeId = getRelativeNodeId(siteId, nodeId, relative, bRespectContribOnly, true);

		m_binder.putLocal("relativeId", relativeNodeId);
	}
	
	public String getRelativeNodeIdInternal(String siteId, String nodeId, String relative) throws ServiceException
	{
		return getRelativeNodeId(siteId, nodeId, relative, false, false);
	}

	// Get the relative node (an id)
	//
	protected String getRelativeNodeId(String siteId, String nodeId, String relative, boolean bRespectContribOnly, boolean verifyAccess) 
		throws ServiceException
	{
		String relativeNodeId = null;

		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			Node node = getNode(siteInfo, nodeId);

			if (verifyAccess)
			{
				verifyNodeSecurity(node, 1);
			}

			Node relativeNode = null;

			// Only child, parent, prior and next are accepted values.
			if (relative == null || 
				(!relative.equals("child") && !relative.equals("parent") &&
				 !relative.equals("prior") && !relative.equals("next"))) 
			{
				String errorMessage = LocaleUtils.encodeMessage("csInvalidParam", null, "relative");
				m_service.createServiceException(null, errorMessage);
			}

			if (relative.equals("child")) 
			{
				relativeNode = getFirstChildSectionEx(node, bRespectContribOnly);
				// Children the user cannot read are skipped until a readable sibling is found or
				// none remain.
				while (verifyAccess && relativeNode != null && !userHasNodeAccess(relativeNode, 1))
				{
					relativeNode = getSiblingSectionEx(relativeNode, true, bRespectContribOnly);
				}
			}
			else if (relative.equals("parent")) 
			{
				relativeNode = getParentSection(node);
				// An unreadable parent yields no result rather than a walk further up the tree.
				if (verifyAccess && relativeNode != null && !userHasNodeAccess(relativeNode, 1))
				{
					relativeNode = null;
				}
			}
			else if (relative.equals("prior")) 
			{
				relativeNode = getSiblingSectionEx(node, false, bRespectContribOnly);
				while (verifyAccess && relativeNode != null && !userHasNodeAccess(relativeNode, 1))
				{
					relativeNode = getSiblingSectionEx(relativeNode, false, bRespectContribOnly);
				}
			}
			else if (relative.equals("next")) 
			{
				relativeNode = getSiblingSectionEx(node, true, bRespectContribOnly);
				while (verifyAccess && relativeNode != null && !userHasNodeAccess(relativeNode, 1))
				{
					relativeNode = getSiblingSectionEx(relativeNode, true, bRespectContribOnly);
				}
			}

			if (relativeNode != null) 
			{
				relativeNodeId = getNodePropertyAllowMissing(relativeNode, "nodeId");
			}
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}

		// A missing relative is returned as an empty string, so callers always receive a non-null
		// id.
		if (relativeNodeId == null) 
		{
			// don't want to return null
			relativeNodeId = "";
		}

		return relativeNodeId;
	}

	public void getNodeProperty() throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");
		String propName = m_binder.getLocal("property");
		String value;

		value = getNodeProperty(siteId, nodeId, propName, true);

		// add to data binder
		if (value != null) 
		{
			m_binder.putLocal("value", value);
		}
		else 
		{
			m_binder.removeLocal("value");
		}
	}
	
	public String getNodeProperty(String siteId, String nodeId, String _propName, boolean authCheck) throws ServiceException
	{
		// Custom property evaluation is on unless the request turns it off.
		boolean bEvaluateProps = StringUtils.convertToBool(
			m_binder.getLocal("evaluateProperties"), true);

		Node node = null;
		String value = null;

		if (_propName == null || _propName.equals("")) 
		{
			String errorMessage = LocaleUtils.encodeMessage("csInvalidPropertyName", null, _propName);
			m_service.createServiceException(null, errorMessage);
		}

		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			node = getNode(siteInfo, nodeId);
			if (authCheck)
			{
				verifyNodeSecurity(node, 1);
			}

			value = getNodePropertyAllowMissing(node, _propName);
			if (bEvaluateProps)
			{
				value = evaluateCustomPropertyValue(siteInfo, _propName, value);
			}
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}

		return value;
	}

	public void setNodeProperty() throws ServiceException
	{
		setNodePropertyEx(m_binder);
	}

	void setNodePropertyEx(DataBinder binder)
		throws ServiceException
	{
		String property = binder.getLocal("property");
		if(property == null || property.equals("") ||
			property.equals("id"))
		{
			String errMessage = LocaleUtils.encodeMessage("csInvalidPropertyName", null, property);
			m_service.createServiceException(null, errMessage);
		}
		String siteId = binder.getLocal("siteId");
		// Reserved with true and released with the same flag. The two calls must match on every
		// path.
		SiteInfo siteInfo = reserveSiteInfo(siteId, true);
		try {
			String nodeId =  binder.getLocal("nodeId");
			Node node = getNode(siteInfo, nodeId);
			// Writes check level 2 on the node, and reads check level 1.
			verifyNodeSecurity(node, 2);
			String value = binder.getLocal("value");
			setNodeProperty(siteInfo, node, property, value);
			setProjectOutOfDate(siteInfo);
			if(property.equals("urlDirName"))
				SSUrlMap.checkSiteFolder(m_service, siteInfo.m_siteId);
			// Changing any URL property clears the region associations stored for this node and
			// property.
			if(property.equals("primaryUrl") || property.equals("secondaryUrl") ||
				property.equals("primaryPlaceholderDefinitionUrl") || property.equals("secondaryPlaceholderDefinitionUrl") ||
				property.equals("primaryTemplateUrl") || property.equals("secondaryTemplateUrl"))
				siteInfo.m_regionAssociationInfo.clearEntries(nodeId, property);
		} finally {
			releaseSiteInfo(siteInfo, true);
		}
		// Done after the site is released, so the JS flag is not set while the reservation is
		// held.
		if(SSCustomProperties.dirtiesNavJS(property))
			setJSOutOfDateFlag(siteId, true);
	}

	protected void setNodeProperty(SiteInfo siteInfo, Node node, String property, String value)
		throws ServiceException
	{
		if(!SSCommon.isLegalCustomPropertyName(property))
		{
			String errMessage = LocaleUtils.encodeMessage("csInvalidPropertyName", null, property);
			m_service.createServiceException(null, errMessage);
		}
		// Nodes that are not elements cannot hold attributes, so they are left unchanged without
		// an error.
		if(!(node instanceof Element))
			return;
		Element element = (Element)node;
		// A non-zero filter result means the change was handled by the filter.
		int result = preSetNodeProperty(siteInfo, node, property, value);
		if(result != 0)
			return;
		// The filter may rewrite the value, so it is read back from m_binder, not from the
		// argument. preSetNodeProperty clears JalviVex_value first, so a null value stays null
		// unless the filter sets one.
		value = m_binder.getLocal("JalviVex_value");
		validateCustomNodePropertyValue(property, value);
		// The old value and old nodeId are taken before the attribute changes, because the id-map
		// refresh and the change notifications need both old and new values.
		String oldValue = getNodePropertyAllowMissing(node, property);
		String oldNodeId = getNodePropertyAllowMissing(element, "nodeId");
		if(value == null)
		{
			element.removeAttribute(property);
		} else
		{
			// Uniqueness is checked only when nodeId itself is being set.
			if(property.equals("nodeId") && !isNodeIdUnique(value))
			{
				String msg = LocaleUtils.encodeMessage("csNodeIdIsNotUnique", null, value);
				throw new ServiceException(msg);
			}
			element.setAttribute(property, value);
		}
		// Read again after the change, so a nodeId edit reports the new id.
		String nodeId = getNodePropertyAllowMissing(node, "nodeId");
		if(siteInfo != null)
		{
			// These properties feed the nodeId maps, so the maps are rebuilt from the old and new
			// ids.
			if(property.equals("urlDirName") || property.equals("label") || property.equals("nodeId") || property.equals("siteId"))
				refreshNodeIdMaps(siteInfo, oldNodeId, nodeId, element);
			if(property.equalsIgnoreCase("primaryUrl") || property.equalsIgnoreCase("secondaryUrl") || property.equalsIgnoreCase("urlDirName") || property.equalsIgnoreCase("urlPageName") || property.equalsIgnoreCase("label") || property.equalsIgnoreCase("nodeId"))
			{
				String siteRelativeUrl = getSiteRelativeUrl(siteInfo.m_siteId, node);
				notifyUrlPropertyChange(siteInfo.m_siteId, nodeId, property, value, oldValue, siteRelativeUrl);
			}
			notifyPropertyChange(siteInfo.m_siteId, nodeId, property, value, oldValue);
		}
	}

	void validateCustomNodePropertyValue(String property, String value)
		throws ServiceException
	{
		boolean valid = true;
		if(property.equals("urlDirName"))
		{
			if(value != null && value.indexOf('/') >= 0)
			{
				// A slash in urlDirName is refused unless AllowFullUrlDirSpec is set.
				boolean allowFullUrlDirSpec = SharedObjects.getEnvValueAsBoolean("AllowFullUrlDirSpec", false);
				if(!allowFullUrlDirSpec)
					valid = false;
			}
		} else
		if(property.equals("dSecurityGroup"))
		{
			UserData userData = m_service.getUserData();
			if(userData != null)
			{
				Vector groupsToCheck = new Vector();
				Hashtable privilegedGroups = new Hashtable();
				SecurityUtils.determineGroupsAccessible(userData, 2, groupsToCheck, privilegedGroups);
				// The new group must be one the user holds at level 2. If there is no user data,
				// the check is skipped.
				if(value != null && !privilegedGroups.containsKey(value))
					valid = false;
			}
		} else
		if(property.equals("siteId"))
		{
			// A non-negative result from checkSiteIdChars rejects the value. The length limit
			// defaults to 30.
			if(value == null || value.length() == 0 || checkSiteIdChars(value) >= 0 || value.length() > SharedObjects.getEnvironmentInt("SSMaxSiteIdLength", 30))
				valid = false;
		} else
		if(property.equals("nodeId"))
		{
			// Same rule as siteId, but spaces are also refused and the limit has its own setting.
			if(value == null || value.length() == 0 || checkSiteIdChars(value) >= 0 || value.indexOf(' ') >= 0 || value.length() > SharedObjects.getEnvironmentInt("SSMaxNodeIdLength", 30))
				valid = false;
		} else
		if(property.equals("label") || property.equals("siteLabel"))
		{
			if(value == null)
				valid = false;
		} else
		if(property.equals("maxAge"))
		{
			if(value != null && !value.equals("0"))
			{
				// Only digits are allowed, and the first one may not be zero.
				String digits = "0123456789";
				for(int i = 0; valid && i < value.length(); i++)
				{
					int digit = digits.indexOf(value.charAt(i));
					// This reads as (digit and not first) or (non-zero digit and first). "120"
					// passes, while "007" and "-5" fail. "0" was accepted above. An empty string
					// also passes, because the loop never runs.
					if(digit >= 0 && i > 0 || digit > 0 && i == 0)
						continue;
					valid = false;
				}

			}
		} else
		if(property.equals("external"))
			if(value != null)
				valid = isBooleanString(value);
		if(!valid)
		{
			String errMessage = LocaleUtils.encodeMessage("csIllegalNodePropertyValue", null, value, property);
			m_service.createServiceException(null, errMessage);
		}
	}

	/**
	 * Accepts 0, 1, T, F, True and False, with letters in any case. Null is false.
	 */
	public static boolean isBooleanString(String value)
	{
		boolean flag = false;
		if(value != null && (value.equals("0") || value.equals("1") || value.equalsIgnoreCase("T") || value.equalsIgnoreCase("F") || value.equalsIgnoreCase("True") || value.equalsIgnoreCase("False")))
			flag = true;
		return flag;
	}

	protected void notifyUrlPropertyChange(String siteId, String nodeId, String property, String value, String oldValue, String siteRelativeUrl)
	{
		// Local data is copied and restored in finally, so the keys this notification sets never
		// reach the caller's binder. Filter errors are only printed, so a failing listener cannot
		// undo a property change that has already been made.
		Properties saveLocalData = (Properties)m_binder.getLocalData().clone();
		try
		{
			m_binder.putLocal("siteId", siteId);
			if(nodeId != null)
				m_binder.putLocal("nodeId", nodeId);
			m_binder.putLocal("property", property);
			if(value != null)
				m_binder.putLocal("value", value);
			if(oldValue != null)
				m_binder.putLocal("oldValue", oldValue);
			if(siteRelativeUrl != null)
				m_binder.putLocal("siteRelativeUrl", siteRelativeUrl);
			PluginFilters.filter("JalviVexPropertyChange", m_service.getWorkspace(), m_binder, m_service);
		}
		catch(ServiceException e)
		{
			e.printStackTrace();
		}
		catch(DataException e)
		{
			e.printStackTrace();
		}
		finally
		{
			m_binder.setLocalData(saveLocalData);
		}
	}

	protected int preSetNodeProperty(SiteInfo siteInfo, Node node, String property, String value)
	{
		int result = 0;
		try
		{
			// Each key is removed before it is set, so a value left by an earlier call, such as an
			// earlier row in setNodesProperties, cannot reach the filter.
			m_binder.removeLocal("JalviVex_siteId");
			if(siteInfo != null && siteInfo.m_siteId != null)
				m_binder.putLocal("JalviVex_siteId", siteInfo.m_siteId);
			String nodeId = getNodePropertyAllowMissing(node, "nodeId");
			m_binder.removeLocal("JalviVex_nodeId");
			if(nodeId != null)
				m_binder.putLocal("JalviVex_nodeId", nodeId);
			m_binder.removeLocal("JalviVex_property");
			if(property != null)
				m_binder.putLocal("JalviVex_property", property);
			m_binder.removeLocal("JalviVex_value");
			if(value != null)
				m_binder.putLocal("JalviVex_value", value);
			// If the filter throws, the error is logged and the result stays 0, so the normal set
			// path still runs.
			result = PluginFilters.filter("JalviVexPreSetNodeProperty", m_workspace, m_binder, m_service);
		}
		catch(Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
		return result;
	}

	protected void notifyPropertyChange(String siteId, String nodeId, String property, String value, String oldValue)
	{
		Properties saveLocalData = (Properties)m_binder.getLocalData().clone();
		try
		{
			if(siteId != null)
				m_binder.putLocal("siteId", siteId);
			if(nodeId != null)
				m_binder.putLocal("nodeId", nodeId);
			if(property != null)
				m_binder.putLocal("property", property);
			if(value != null)
				m_binder.putLocal("value", value);
			if(oldValue != null)
				m_binder.putLocal("oldValue", oldValue);
			PluginFilters.filter("JalviVexNodePropertyChange", m_service.getWorkspace(), m_binder, m_service);
		}
		catch(ServiceException e)
		{
			SystemUtils.dumpException(null, e);
		}
		catch(DataException e)
		{
			SystemUtils.dumpException(null, e);
		}
		finally
		{
			m_binder.setLocalData(saveLocalData);
		}
	}

	public void setNodesProperties()
		throws ServiceException
	{
		int i = 0;
		try
		{
		String siteId = m_binder.getLocal("siteId");
		String nodeId = null;
		String property = null;
		String value = null;
		DataBinder curBinder = null;
		// Rows are read as nodeId0/property0, nodeId1/property1 and so on. The loop stops at the
		// first missing nodeIdN or propertyN, and a null siteId processes nothing.
		for(; siteId != null; i++)
		{
			nodeId = m_binder.getLocal("nodeId" + i);
			if(nodeId == null)
				break;
			property = m_binder.getLocal("property" + i);
			if(property == null)
				break;
			value = m_binder.getLocal("value" + i);
			curBinder = new DataBinder();
			curBinder.putLocal("siteId", siteId);
			curBinder.putLocal("nodeId", nodeId);
			curBinder.putLocal("property", property);
			if(value != null)
				curBinder.putLocal("value", value);
			setNodePropertyEx(curBinder);
		}

		}
		finally
		{
			// Set in finally, so it counts the rows finished before a failure. If rows 0 and 1
			// succeed and row 2 throws, rowsProcessed is 2.
			m_binder.putLocal("rowsProcessed", "" + i);
		}
	}

	public void getSiteSecurityValues()
		throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			getSecurityValues(getProjectRootNode(siteInfo), m_binder);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}

	public void getNodeSecurityValues()
		throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		String nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			getSecurityValues(getNode(siteInfo, nodeId), m_binder);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}

	protected void getSecurityValues(Node node, DataBinder binder)
		throws ServiceException
	{
		verifyNodeSecurity(node, 1);
		for(int i = 0; i < securityResultSetFields.length; i++)
		{
			String fieldName = securityResultSetFields[i];
			String fieldValue = getNodePropertyAllowMissing(node, fieldName);
			if(fieldValue != null)
				binder.putLocal(fieldName, fieldValue);
		}

	}

	public void setSiteProperties()
		throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		int i = 0;
		try
		{
		String property;
		String value;
		DataBinder curBinder;
		// The loop stops at the first missing propertyN. A missing valueN is passed on as null,
		// which removes the attribute.
		for(; (property = m_binder.getLocal("property" + i)) != null; i++)
		{
			value = m_binder.getLocal("value" + i);
			curBinder = new DataBinder();
			curBinder.putLocal("siteId", siteId);
			curBinder.putLocal("property", property);
			if(value != null)
				curBinder.putLocal("value", value);
			setSitePropertyEx(curBinder);
		}

		}
		finally
		{
			m_binder.putLocal("rowsProcessed", "" + i);
		}
	}

	public void setSiteProperty()
		throws ServiceException
	{
		setSitePropertyEx(m_binder);
	}

	protected void setSitePropertyEx(DataBinder binder)
		throws ServiceException
	{
		String siteId = binder.getLocal("siteId");
		String property = binder.getLocal("property");
		String value = binder.getLocal("value");
		// siteId cannot be changed through the site-property path.
		if(property == null || property.equals("") ||
			property.equals("siteId"))
		{
			String errMessage = LocaleUtils.encodeMessage("csInvalidPropertyName", null, property);
			m_service.createServiceException(null, errMessage);
		}
		SiteInfo siteInfo = reserveSiteInfo(siteId, true);
		try
		{
			Node rootNode = getProjectRootNode(siteInfo);
			verifyNodeSecurity(rootNode, 2);
			setNodeProperty(siteInfo, rootNode, property, value);
			setProjectOutOfDate(siteInfo);
		}
		finally
		{
			releaseSiteInfo(siteInfo, true);
		}
		if(SSCustomProperties.dirtiesNavJS(property))
			setJSOutOfDateFlag(siteId, true);
		// Run after the release, because changing external affects the site folder.
		if(property.equals("external"))
			SSUrlMap.checkSiteFolder(m_service, siteId);
	}

	public void getSiteProperty()
		throws ServiceException
	{
		String property = m_binder.getLocal("property");
		String value = getSiteProperty(m_binder.getLocal("siteId"), property);
		if(value != null)
			m_binder.putLocal("value", value);
		else
			m_binder.removeLocal("value");
	}

	public String getSiteProperty(String siteId, String property)
		throws ServiceException
	{
		return getSiteProperty(siteId, property, true);
	}

	public String getSiteProperty(String siteId, String property, boolean checkSecurity)
		throws ServiceException
	{
		// Evaluation is on unless the request turns it off.
		boolean evaluateProperties = StringUtils.convertToBool(m_binder.getLocal("evaluateProperties"), true);
		return getSiteProperty(siteId, property, checkSecurity, evaluateProperties);
	}

	public String getSiteProperty(String siteId, String property, boolean checkSecurity, boolean evaluateProperties)
		throws ServiceException
	{
		if(property == null || property.equals(""))
		{
			String errMessage = LocaleUtils.encodeMessage("csInvalidPropertyName", null, property);
			m_service.createServiceException(null, errMessage);
		}
		SiteInfo siteInfo;
		boolean lock = false;
		// On-demand properties are reserved with the lock flag set.
		if(isOnDemandSiteProperty(property))
			lock = true;
		siteInfo = reserveSiteInfo(siteId, false, m_workspace, lock);
		String value;
		try
		{
			Node rootNode = getProjectRootNode(siteInfo);
			if(checkSecurity)
				verifyNodeSecurity(rootNode, 1);
			value = getNodePropertyAllowMissing(rootNode, property);
			if(evaluateProperties)
				value = evaluateCustomPropertyValue(siteInfo, property, value);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
		return value;
	}

	public String getSiteLabel(String siteId)
		throws ServiceException
	{
		SiteInfo siteInfo = null;
		siteInfo = reserveSiteInfo(siteId, false);
		String siteLabel;
		try
		{
			siteLabel = getSiteLabelAllowMissing(siteInfo);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
		return siteLabel;
	}

	public String getSiteLabelAllowMissing(SiteInfo siteInfo)
		throws ServiceException
	{
		String siteLabel = null;
		if(siteInfo != null)
			try
			{
				Node rootNode = getProjectRootNode(siteInfo);
				if(rootNode != null)
					siteLabel = getNodePropertyMustExist(rootNode, "siteLabel");
			}
			catch(ServiceException e)
			{
				// A failure is logged as a warning and the label is returned as null.
				SystemUtils.warning(e, "!csFailedToObtainSiteLabel");
			}
		return siteLabel;
	}

	public void getAllSiteProperties()
		throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			Node rootNode = getProjectRootNode(siteInfo);
			verifyNodeSecurity(rootNode, 1);
			Properties props = getNodeAttributesAsProperties(rootNode);
			boolean evaluateProperties = StringUtils.convertToBool(m_binder.getLocal("evaluateProperties"), true);
			if(evaluateProperties)
				evaluateCustomPropertyValues(siteInfo, props);
			addAllPropertiesToBinder(null, props, m_binder);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}

	public void getSiteChangeMonitorToken()
		throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			verifyNodeSecurity(getProjectRootNode(siteInfo), 1);
			addSiteChangeTokenToBinder(siteInfo);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}

	protected void addSiteChangeTokenToBinder(SiteInfo siteInfo)
	{
		if(siteInfo == null)
			return;
		if(siteInfo.m_changeMonitorToken != null)
			m_binder.putLocal("ssChangeMonitorToken", siteInfo.m_changeMonitorToken);
	}

	protected String evaluateCustomPropertyValue(SiteInfo siteInfo, String property, String value)
	{
		String evaluatedValue = value;
		if(siteInfo == null || property == null)
			return evaluatedValue;
		// Null or empty values are returned as they are.
		if(value == null || value.length() <= 0)
			return evaluatedValue;
		String propertyType = siteInfo.m_customPropertiesTypeMap.getProperty(property);
		// Only managedurl values that start with groups/ get the relative web root put in front of
		// them. All other values are returned unchanged.
		if(propertyType != null && propertyType.equals("managedurl") && value.startsWith("groups/"))
		{
			String webRoot = DocumentPathBuilder.getRelativeWebRoot();
			webRoot = FileUtils.directorySlashes(webRoot);
			evaluatedValue = webRoot + value;
		}
		return evaluatedValue;
	}

	protected void evaluateCustomPropertyValues(SiteInfo siteInfo, Properties props)
	{
		String property;
		String value;
		String evaluatedValue;
		for(Enumeration names = props.keys(); names.hasMoreElements(); props.setProperty(property, evaluatedValue))
		{
			property = (String)names.nextElement();
			value = props.getProperty(property);
			evaluatedValue = evaluateCustomPropertyValue(siteInfo, property, value);
		}

	}

	protected boolean isContributorMode()
	{
		boolean isContributor = false;
		String ssContributorValue = m_binder.getLocal("SSContributor");
		// A request value takes precedence. The SSContributor cookie is used only when that value
		// is missing or empty.
		if(ssContributorValue == null || ssContributorValue.length() == 0)
		{
			String httpCookie = m_binder.getEnvironmentValue("HTTP_COOKIE");
			if(httpCookie != null)
				ssContributorValue = DataSerializeUtils.parseCookie(httpCookie, "SSContributor");
		}
		if(ssContributorValue != null && ssContributorValue.length() > 0)
			isContributor = StringUtils.convertToBool(ssContributorValue, false);
		return isContributor;
	}

	/**
	 * Loads the site navigation HDA file of the site into the "JalviVexNavNodes" result set.
	 * The result set is cached per site (separately for contributor mode) together with the
	 * URL prefix and the timestamp of the HDA file, and reloaded when either of them changes.
	 */
	public void loadSiteNavResultSet() throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		boolean bContributorMode = isContributorMode();

		// get site-specific info using siteId
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);

		try
		{
			// Get local variables
			String urlPrefix = m_binder.getLocal("ssUrlPrefix");

			// Get appropriate cached resultSet and members
			DataResultSet drsetSiteNav;
			String cachedUrlPrefix;
			long fileTimestampCheckTime;
			long fileTimestamp;
			// Contributor mode keeps its own result set, prefix, timestamp and check time, so the
			// two navigation files never share a cache.
			if (bContributorMode)
			{
				drsetSiteNav = siteInfo.m_drsetSiteNavContribOnly;
				cachedUrlPrefix = siteInfo.m_cachedSiteNavContribOnlyUrlPrefix;
				fileTimestampCheckTime = siteInfo.m_siteNavContribOnlyTimestampCheckTime;
				fileTimestamp = siteInfo.m_siteNavContribOnlyFileTimestamp;
			}
			else
			{
				drsetSiteNav = siteInfo.m_drsetSiteNav;
				cachedUrlPrefix = siteInfo.m_cachedSiteNavUrlPrefix;
				fileTimestampCheckTime = siteInfo.m_siteNavTimestampCheckTime;
				fileTimestamp = siteInfo.m_siteNavFileTimestamp;
			}

			// If the URL prefix has changed, dump the cache
			if (cachedUrlPrefix == null ||
					urlPrefix == null ||
					(drsetSiteNav != null && !cachedUrlPrefix.equalsIgnoreCase(urlPrefix)))
			{
				drsetSiteNav = null;
			}

			// Check the file timestamp at most every 5 seconds and dump the cache if the file changed
			if (drsetSiteNav != null)
			{
				long timestampInterval = 5000;
				long nowTime = System.currentTimeMillis();

				// The check time is recorded whether or not the file changed, so the file is
				// stat'ed at most once per 5000 ms per mode. Within that window, a changed file
				// goes unnoticed.
				if (nowTime - fileTimestampCheckTime > timestampInterval)
				{
					String weblayoutDir = SSCommon.getSiteWeblayoutDir(siteInfo.m_siteId);
					String siteNavFile = bContributorMode ? "sitenavigation_co.hda" : "sitenavigation.hda";
					File hdaFile = new File(weblayoutDir + siteNavFile);
					// File.lastModified returns 0 for a missing file, which differs from any
					// stored timestamp and so drops the cache.
					long newFileTimestamp = hdaFile.lastModified();

					if (newFileTimestamp != fileTimestamp)
					{
						drsetSiteNav = null;
					}
					if (bContributorMode)
					{
						siteInfo.m_siteNavContribOnlyTimestampCheckTime = nowTime;
					}
					else
					{
						siteInfo.m_siteNavTimestampCheckTime = nowTime;
					}
				}
			}

			// Reload the cache if the new resultSet wasn't cached or the settings have changed
			if (drsetSiteNav == null)
			{
				DataBinder siteNavBinder = new DataBinder();
				String weblayoutDir = SSCommon.getSiteWeblayoutDir(siteInfo.m_siteId);
				String siteNavFile = bContributorMode ? "sitenavigation_co.hda" : "sitenavigation.hda";
				File hdaFile = new File(weblayoutDir + siteNavFile);
				// The timestamp is read before the file is parsed. If the file changes during the
				// load, the stored timestamp is the older one, so the next check sees a difference
				// and reloads.
				long newFileTimestamp = hdaFile.lastModified();

				if (ResourceUtils.serializeDataBinder(weblayoutDir, siteNavFile, siteNavBinder, false, false))
				{
					ResultSet nodesSet = siteNavBinder.getResultSet("JalviVexNavNodes");
					if (nodesSet != null)
					{
						drsetSiteNav = new DataResultSet();
						drsetSiteNav.copy(nodesSet);
						// Prefix the links with the URL prefix
						if (urlPrefix != null && urlPrefix.length() > 0)
						{
							// The prefix is applied once, when the file is loaded, and the
							// prefixed set is what gets cached. It must not be applied again to a
							// cached set. For example, prefix "/cs/" turns href "about.htm" into
							// "/cs/about.htm".
							fixupLinkPaths(drsetSiteNav, urlPrefix);
						}

						if (bContributorMode)
						{
							siteInfo.m_drsetSiteNavContribOnly = drsetSiteNav;
							siteInfo.m_cachedSiteNavContribOnlyUrlPrefix = urlPrefix;
							siteInfo.m_siteNavContribOnlyFileTimestamp = newFileTimestamp;
						}
						else
						{
							siteInfo.m_drsetSiteNav = drsetSiteNav;
							siteInfo.m_cachedSiteNavUrlPrefix = urlPrefix;
							siteInfo.m_siteNavFileTimestamp = newFileTimestamp;
						}
					}
				}
			}

			// Send the site nav tree result set
			DataResultSet drsetToPass = bContributorMode ? siteInfo.m_drsetSiteNavContribOnly : siteInfo.m_drsetSiteNav;
			if (drsetToPass != null)
			{
				// The binder gets a clone, never the cached instance held in siteInfo. The set is
				// read back from siteInfo rather than from the local, so if a reload fails,
				// whatever set was cached before is still sent.
				DataResultSet drsetSiteNavClone = drsetToPass.shallowClone();
				m_binder.addResultSet("JalviVexNavNodes", drsetSiteNavClone);
			}
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}

	/**
	 * @param resultSet the resultSet to convert
	 * @param urlPrefix the prefix prepended to each link
	 * This method takes an SiteNav resultset and prepends the given prefix to the
	 * "href" value of every row.
	 */
	protected void fixupLinkPaths(DataResultSet resultSet, String urlPrefix)
	{
		// Each href in the set is replaced in place. A null set is ignored. A row whose value
		// cannot be set is left unchanged and the remaining rows are still processed.
		if (resultSet == null)
		{
			return;
		}

		FieldInfo fi = new FieldInfo();
		resultSet.getFieldInfo("href", fi);

		for (resultSet.first(); resultSet.isRowPresent(); resultSet.next())
		{
			String linkPath = urlPrefix + resultSet.getStringValue(fi.m_index);
			try
			{
				resultSet.setCurrentValue(fi.m_index, linkPath);
			}
			catch (DataException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void getCustomNodePropertyDefs() throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		ResultSet resultSet = getCustomNodePropertyDefs(siteId);
		if (resultSet != null)
		{
			m_binder.addResultSet("CustomNodePropDefs", resultSet);
		}
	}

	/**
	 * @param siteId the site id of site whose defs are desired
	**/
	public ResultSet getCustomNodePropertyDefs(String siteId) throws ServiceException
	{
		ResultSet resultSet = null;

		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			resultSet = getCustomNodePropertyDefs(siteInfo, true);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}

		return resultSet;
	}

	/**
	 * @return the custom property definitions of the site
	**/
	protected ResultSet getCustomNodePropertyDefs(SiteInfo site, boolean checkSecurity) throws ServiceException
	{
		ResultSet resultSet = null;

		// Get all node custom properties defs
		Node siteRoot = getHierarchyRootNode(site);
		if (checkSecurity)
		{
			// The required permission level comes from the environment and defaults to 2.
			int requiredPermissions = SharedObjects.getEnvironmentInt("SSCustomNodePropertyDefsPermissions", 2);
			verifyNodeSecurity(siteRoot, requiredPermissions);
		}

		Node root = getProjectRootNode(site);
		Node customPropertiesNode = getFirstChildElementWithName(root, "customPropertyDefinitions");
		DataResultSet drsetCustomPropertyDefinitions = new DataResultSet(CUSTOM_PROPS_DEFN_FIELD_NAMES);
		// With no customPropertyDefinitions element, an empty set with the three columns is
		// returned, never null.
		if (customPropertiesNode != null)
		{
			populateResultSetFromChildElements(drsetCustomPropertyDefinitions, customPropertiesNode);
		}

		resultSet = drsetCustomPropertyDefinitions;

		return resultSet;
	}

	public void setCustomNodePropertyDefs() throws ServiceException
	{
		ResultSet customNodePropertyDefsResultSet = m_binder.getResultSet("CustomNodePropDefs");
		if (customNodePropertyDefsResultSet != null)
		{
			// Make sure we have a valid result set.
			for (int i = 0; i < CUSTOM_PROPS_DEFN_FIELD_NAMES.length; ++i)
			{
				FieldInfo fi = new FieldInfo();
				if (!customNodePropertyDefsResultSet.getFieldInfo(CUSTOM_PROPS_DEFN_FIELD_NAMES[i], fi))
				{
					String errorMessage = LocaleUtils.encodeMessage("csInvalidResultSetColumns", null);
					m_service.createServiceException(null, errorMessage);
				}
			}

			// Make sure all properties defined here are not reserved and have a valid name
			FieldInfo fiName = new FieldInfo();
			customNodePropertyDefsResultSet.getFieldInfo(CUSTOM_PROPS_DEFN_FIELD_NAMES[0], fiName);
			// Each row's name must be neither reserved nor illegal. These checks run before the
			// site info is reserved for writing.
			for (customNodePropertyDefsResultSet.first(); customNodePropertyDefsResultSet.isRowPresent(); customNodePropertyDefsResultSet.next())
			{
				String name = customNodePropertyDefsResultSet.getStringValue(fiName.m_index);
				if (SSCustomProperties.isReservedProperty(name))
				{
					String errorMessage = LocaleUtils.encodeMessage("csInvalidPropertyReserved", null, name);
					m_service.createServiceException(null, errorMessage);
				}
				if (!SSCommon.isLegalCustomPropertyName(name))
				{
					String errorMessage = LocaleUtils.encodeMessage("csInvalidPropertyName", null, name);
					m_service.createServiceException(null, errorMessage);
				}
			}

			String siteId = m_binder.getLocal("siteId");
			SiteInfo siteInfo = reserveSiteInfo(siteId, true);
			try
			{
				verifyNodeSecurity(getHierarchyRootNode(siteInfo), 2);

				Node root = getProjectRootNode(siteInfo);
				// Order: write the definitions into the project XML, mark the project out of date,
				// then rebuild the type map from the new definitions.
				setCustomNodePropertyDefs(root, customNodePropertyDefsResultSet);
				setProjectOutOfDate(siteInfo);
				populateCustomPropertyTypeMap(siteInfo);
			}
			finally
			{
				releaseSiteInfo(siteInfo, true);
			}
			// The JS flag is set after the site info has been released.
			setJSOutOfDateFlag(siteId, true);
		}
		else
		{
			String errorMessage = LocaleUtils.encodeMessage("csRequiredResultSetMissing", null, "CustomNodePropDefs");
			m_service.createServiceException(null, errorMessage);
		}
	}

	/**
	 * @param rootNode the XML document
	 * @param customNodePropertyDefs the new custom property defs table
	**/
	void setCustomNodePropertyDefs(Node rootNode, ResultSet customNodePropertyDefs)
	{
		// Replaces the customPropertyDefinitions element with one customProp child per row.
		populateElementFromResultSet(rootNode, customNodePropertyDefs, "customPropertyDefinitions", "customProp");
	}

	/*
	 *
	 * Cleaning up properties methods
	 *
	 */
	/**
	 * Removes from all nodes of the site the properties that are neither reserved
	 * nor defined as custom properties.
	 */
	public void cleanNodePropertiesInSite() throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		final SiteInfo siteInfo = reserveSiteInfo(siteId, true);
		try
		{
			// Verify access on the project root.
			verifyNodeSecurity(getProjectRootNode(siteInfo), 2);

			// First verify users privilege to perform this operation.
			Node siteRoot = getHierarchyRootNode(siteInfo);
			verifyNodeSecurity(siteRoot, 2);

			// Get all node custom properties defs keys
			final Hashtable htCustomNodePropertyDefs = new Hashtable();
			// The table is used only as a set of definition names; the shared dummy object is the
			// value for every key.
			final Object dummy = new Object();
			{
				ResultSet customNodePropertyDefs = null;
				FieldInfo keyField = new FieldInfo();
				// Security is not checked again here, because both roots were verified above.
				customNodePropertyDefs = getCustomNodePropertyDefs(siteInfo, false);
				if (customNodePropertyDefs != null && !customNodePropertyDefs.isEmpty() && customNodePropertyDefs.first())
				{
					if (customNodePropertyDefs.getFieldInfo("name", keyField))
					{
						for (customNodePropertyDefs.first(); customNodePropertyDefs.isRowPresent(); customNodePropertyDefs.next())
						{
							String key = customNodePropertyDefs.getStringValue(keyField.m_index);
							htCustomNodePropertyDefs.put(key, dummy);
						}
					}
				}
			}

			// Now do the work of cleaning up all the properties that aren't reserved or defined.
			HierarchyWalkerCallback removeUnusedPropertiesCallback = new HierarchyWalkerCallback()
			{
				public int callback(Node node, String parentUrl, int parentColor, int iChildBeginIndex) throws ServiceException
				{
					// Verify we have write access on the node
					if (userHasNodeAccess(node, 2))
					{
						Properties props = getNodeAttributesAsProperties(node);
						Enumeration keys = props.keys();
						while (keys != null && keys.hasMoreElements())
						{
							String key = (String)keys.nextElement();
							// If the key is not a custom or reserved key, remove the property from the node.
							if (!SSCustomProperties.isReservedProperty(key) && !htCustomNodePropertyDefs.containsKey(key))
							{
								setNodeProperty(siteInfo, node, key, null);
							}
						}
					}

					// always return 0
					return 0;
				}

				public int finishLevel(int parentColor) throws ServiceException
				{
					// always return 0
					return 0;
				}

				public void finish()
				{
				}
			};
			// Walks every node under the hierarchy root and applies the callback to each.
			StandardHierarchyWalker walker = new StandardHierarchyWalker(removeUnusedPropertiesCallback, true);
			walker.walk(siteRoot);
		}
		finally
		{
			releaseSiteInfo(siteInfo, true);
		}
	}

	/**
	 * From the supplied weblayout parameter, set the appropriate value for use as the web link
	 * for external content items.
	 * Set the link value as ssWeblayoutUrl in the DataBinder.
	 */
	public void getWeblayoutUrl() throws ServiceException
	{
		String weblayoutParam = SSCommon.getRequiredLocal(m_binder, "ssWeblayoutParam");
		String weblayoutUrl = SSDataFileUtils.computeWeblayoutLink(m_service, weblayoutParam);

		// When no link can be computed, the parameter itself is used as the URL.
		if (weblayoutUrl == null || weblayoutUrl.length() == 0)
		{
			weblayoutUrl = weblayoutParam; // assume actual url provided instead of param
		}

		m_binder.putLocal("ssWeblayoutUrl", weblayoutUrl);
	}

	/*
	 *
	 * Site asset categories methods
	 *
	 */
	public void getSiteAssetCategories() throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		DataResultSet resultSet = getSiteAssetCategories(siteId, true);
		m_binder.addResultSet("SiteAssetCategories", resultSet);
	}

	public DataResultSet getSiteAssetCategories(String siteId, boolean checkSecurity) throws ServiceException
	{
		DataResultSet drsetSiteAssetCategories = new DataResultSet(SS_SITE_ASSET_CATEGORIES_FIELD_NAMES);

		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			Node siteRoot = getHierarchyRootNode(siteInfo);
			if (checkSecurity)
			{
				int requiredPermissions = SharedObjects.getEnvironmentInt("SSSiteAssetCategoriesPermissions", 2);
				verifyNodeSecurity(siteRoot, requiredPermissions);
			}

			Node root = getProjectRootNode(siteInfo);
			Node assetCategoriesNode = getFirstChildElementWithName(root, "assetCategories");
			// With no assetCategories element, the result has the five columns and no rows.
			if (assetCategoriesNode != null)
			{
				populateResultSetFromChildElements(drsetSiteAssetCategories, assetCategoriesNode);
			}
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}

		return drsetSiteAssetCategories;
	}

	public void setSiteAssetCategories() throws ServiceException, DataException
	{
		ResultSet drsetAssetCategories = m_binder.getResultSet("SiteAssetCategories");
		if (drsetAssetCategories != null)
		{
			// Make sure name and type fields are present
			ResultSetUtils.getIndexMustExist(drsetAssetCategories, "name");
			ResultSetUtils.getIndexMustExist(drsetAssetCategories, "type");

			// Make sure all asset fields have a valid name
			for (int i = 0; i < drsetAssetCategories.getNumFields(); i++)
			{
				String name = drsetAssetCategories.getFieldName(i);
				if (!SSCommon.isLegalCustomPropertyName(name))
				{
					String errorMessage = LocaleUtils.encodeMessage("csInvalidAssetFieldName", null, name);
					m_service.createServiceException(null, errorMessage);
				}
			}

			SiteInfo siteInfo = reserveSiteInfo(true);
			try
			{
				verifyNodeSecurity(getHierarchyRootNode(siteInfo), 2);

				Node root = getProjectRootNode(siteInfo);
				populateElementFromResultSet(root, drsetAssetCategories, "assetCategories", "assetCategory");
				setProjectOutOfDate(siteInfo);
			}
			finally
			{
				releaseSiteInfo(siteInfo, true);
			}
		}
		else
		{
			String errorMessage = LocaleUtils.encodeMessage("csRequiredResultSetMissing", null, "SiteAssetCategories");
			m_service.createServiceException(null, errorMessage);
		}
	}

	/*
	 *
	 * Environment Properties methods
	 *
	 */
	public void getEnvironmentProperties() throws ServiceException
	{
		DataResultSet drsetEnvironmentProperties = new DataResultSet(ENVIRONMENT_PROPS_FIELD_NAMES);

		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);

		try
		{
			// Check security
			Node root = getProjectRootNode(siteInfo);
			int requiredPermissions = SharedObjects.getEnvironmentInt("SSEnvironmentPropertiesPermissions", 2);
			verifyNodeSecurity(root, requiredPermissions);

			Node envPropsNode = getFirstChildElementWithName(root, "environmentProperties");
			// With no environmentProperties element, an empty set is still added to the binder.
			if (envPropsNode != null)
			{
				populateResultSetFromChildElements(drsetEnvironmentProperties, envPropsNode);
			}
			m_binder.addResultSet("EnvironmentProperties", drsetEnvironmentProperties);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}

	public void setEnvironmentProperties() throws ServiceException, DataException
	{
		ResultSet resultSet = m_binder.getResultSet("EnvironmentProperties");
		validateEnvironmentPropsResultSet(resultSet);

		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		SiteInfo siteInfo = reserveSiteInfo(siteId, true);
		try
		{
			Node root = getProjectRootNode(siteInfo);
			verifyNodeSecurity(root, 2);

			populateElementFromResultSet(root, resultSet, "environmentProperties", "environmentProperty");

			setProjectOutOfDate(siteInfo);
		}
		finally
		{
			releaseSiteInfo(siteInfo, true);
		}
	}

	/**
	 * @param drsetEnvironmentProperties
	 * Throws an exception if the result set is not valid.
	 */
	public void validateEnvironmentPropsResultSet(ResultSet drsetEnvironmentProperties) throws ServiceException, DataException
	{
		if (drsetEnvironmentProperties != null)
		{
			// Make sure all fields are present
			for (int i = 0; i < ENVIRONMENT_PROPS_FIELD_NAMES.length; i++)
			{
				ResultSetUtils.getIndexMustExist(drsetEnvironmentProperties, ENVIRONMENT_PROPS_FIELD_NAMES[i]);
			}
			int index = ResultSetUtils.getIndexMustExist(drsetEnvironmentProperties, "name");
			for (drsetEnvironmentProperties.first(); drsetEnvironmentProperties.isRowPresent(); drsetEnvironmentProperties.next())
			{
				String name = drsetEnvironmentProperties.getStringValue(index);
				// An empty name is rejected before the legality check so that it gets its own
				// message.
				if (name.length() == 0)
				{
					String errorMessage = LocaleUtils.encodeMessage("csEnvPropNameEmpty", null);
					throw new ServiceException(errorMessage);
				}
				if (!SSCustomProperties.isLegalEnvironmentProperty(name))
				{
					String errorMessage = LocaleUtils.encodeMessage("csEnvPropNameIllegal", null, name);
					throw new ServiceException(errorMessage);
				}
			}
		}
		else
		{
			String errorMessage = LocaleUtils.encodeMessage("csMissingResultSet", null);
			throw new ServiceException(errorMessage);
		}
	}

	/*
	 *
	 * Global Regions
	 *
	 */

	public void switchRegionAssociation() throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		String nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");
		String region = SSCommon.getRequiredLocal(m_binder, "region");
		boolean recordSwitch = StringUtils.convertToBool(m_binder.getLocal("recordSwitch"), true);
		boolean clearAssociations = StringUtils.convertToBool(m_binder.getLocal("clearAssociations"), false);
		String propertyWithAssociations[] = { "primaryUrl", "secondaryUrl",
												"primaryPlaceholderDefinitionUrl", "secondaryPlaceholderDefinitionUrl",
												"primaryTemplateUrl", "secondaryTemplateUrl" };

		// validate URL values
		for (int i = 0; i < propertyWithAssociations.length; ++i)
		{
			String property = propertyWithAssociations[i];
			String url = m_binder.getLocal(property);
			if (url == null || url.length() <= 0)
			{
				continue;
			}
			if (Validation.checkUrlFileSegment(url) != 0)
			{
				String errorMsg = LocaleUtils.encodeMessage("csInvalidParam", null, "value");
				throw new ServiceException(errorMsg);
			}
		}

		SiteInfo siteInfo = reserveSiteInfo(siteId, true);
		try
		{
			// Determine what node we are inspecting
			Node node = getNode(siteInfo, nodeId);
			// Verify access on the node
			verifyNodeSecurity(node, 2);

			boolean changeMade = false;
			for (int i = 0; i < propertyWithAssociations.length; ++i)
			{
				String property = propertyWithAssociations[i];

				String url = m_binder.getLocal(property);
				// Only a null value is skipped here. An empty value passed the validation loop
				// above unchecked, and it is still written as the region's association.
				if (url == null)  // no change, so continue
				{
					continue;
				}

				// Get properties
				String oldUrlValue = getNodePropertyAllowMissing(node, property);
				// Modify form weblayout URL and put it back
				Properties props = new Properties();
				// The old URL is split into a base and per-region values, and the new URL for this
				// region replaces the old one. For example, region "r1" with url "a.htm" sets
				// r1=a.htm in the props before reassembly.
				String parsedUrl = SSCommon.parseNodeUrl(oldUrlValue, props);      // Tease apart old url
				String oldValue = (String)props.put(region, url);                  // Put in new association for the region
				String newUrlValue = SSCommon.assembleNodeUrl(parsedUrl, props,    // Build new url based on current site location
										property.equals("primaryUrl") || property.equals("secondaryUrl"));
				setNodeProperty(siteInfo, node, property, newUrlValue);

				// should we record switch
				if (recordSwitch)
				{
					// store the modifications
					siteInfo.m_regionAssociationInfo.addEntry(nodeId, property, region, url);
				}

				// erase the recorded region associations of this property on the node
				if (clearAssociations)
				{
					siteInfo.m_regionAssociationInfo.clearEntries(nodeId, property);
				}

				changeMade = true;
			}

			// The project is marked out of date only when at least one of the six properties was
			// supplied.
			if (changeMade)
			{
				setProjectOutOfDate(siteInfo);
			}
		}
		finally
		{
			releaseSiteInfo(siteInfo, true);
		}
	}

	public void clearRegionAssociations() throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		String nodeId = m_binder.getLocal("nodeId");

		SiteInfo siteInfo = reserveSiteInfo(siteId, true);
		try
		{
			Node node = getProjectRootNode(siteInfo);
			// Clear specific node's region associations will clear this property's assocs for the node
			// clear all associations (if no node id)
			String property = null;
			// Without a nodeId, security is checked on the project root and every association is
			// cleared. With a nodeId, "property" is required and the check applies to that node.
			if (nodeId != null)
			{
				// what property do we want to clear
				property = SSCommon.getRequiredLocal(m_binder, "property");
				// check node
				node = getNode(siteInfo, nodeId);
			}
			verifyNodeSecurity(node, 2);

			if (nodeId != null)
			{
				siteInfo.m_regionAssociationInfo.clearEntries(nodeId, property);
			}
			else
			{
				// clear all associations
				siteInfo.m_regionAssociationInfo.clearAll();
			}
		}
		finally
		{
			releaseSiteInfo(siteInfo, true);
		}
	}

	public void getRegionAssociationsForSite() throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);

		try
		{
			// Verify access on the project root
			verifyNodeSecurity(getProjectRootNode(siteInfo), 1);

			// get all region associations (primary/secondary) for site
			ResultSet rsetPrimary = siteInfo.m_regionAssociationInfo.getRegionAssociationsAsResultSet("primaryUrl");
			ResultSet rsetSecondary = siteInfo.m_regionAssociationInfo.getRegionAssociationsAsResultSet("secondaryUrl");
			if (rsetPrimary != null)
			{
				m_binder.addResultSet("Primary", rsetPrimary);
			}
			if (rsetSecondary != null)
			{
				m_binder.addResultSet("Secondary", rsetSecondary);
			}

			// get all placeholder definition associations (primary/secondary)
			ResultSet rsetPrimaryPlaceholderDefAssocs =
				siteInfo.m_regionAssociationInfo.getRegionAssociationsAsResultSet("primaryPlaceholderDefinitionUrl");
			ResultSet rsetSecondaryPlaceholderDefAssocs =
				siteInfo.m_regionAssociationInfo.getRegionAssociationsAsResultSet("secondaryPlaceholderDefinitionUrl");
			if (rsetPrimaryPlaceholderDefAssocs != null)
			{
				m_binder.addResultSet("PrimaryPlaceholderDefinitionAssociations", rsetPrimaryPlaceholderDefAssocs);
			}
			if (rsetSecondaryPlaceholderDefAssocs != null)
			{
				m_binder.addResultSet("SecondaryPlaceholderDefinitionAssociations", rsetSecondaryPlaceholderDefAssocs);
			}

			// get all template associations (primary/secondary)
			ResultSet rsetPrimaryTemplateAssocs =
				siteInfo.m_regionAssociationInfo.getRegionAssociationsAsResultSet("primaryTemplateUrl");
			ResultSet rsetSecondaryTemplateAssocs =
				siteInfo.m_regionAssociationInfo.getRegionAssociationsAsResultSet("secondaryTemplateUrl");
			if (rsetPrimaryTemplateAssocs != null)
			{
				m_binder.addResultSet("PrimaryTemplateAssociations", rsetPrimaryTemplateAssocs);
			}
			if (rsetSecondaryTemplateAssocs != null)
			{
				m_binder.addResultSet("SecondaryTemplateAssociations", rsetSecondaryTemplateAssocs);
			}
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}

	/**
	 * Answers "1" unless the site's config binder holds a false jsNavIsOutOfDate value. A missing
	 * or unparseable value counts as out of date.
	 */
	public void isJSOutOfDate()
		throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		validateSiteId(siteId);

		String out = "1";

		reserveSiteConfigDirectory();
		try
		{
			DataBinder dataBinder = loadSiteConfigBinder(siteId);
			if (dataBinder != null)
			{
				String flag = dataBinder.getLocal("jsNavIsOutOfDate");
				boolean bFlag = StringUtils.convertToBool(flag, true);
				out = bFlag ? "1" : "0";
			}
		}
		finally
		{
			releaseSiteConfigDirectory();
		}
		
		m_binder.putLocal("jsNavIsOutOfDate", out);
	}
	
	/**
	 * Rewrites the site config file only when the stored flag differs from bFlag. Failures,
	 * including failure to take the lock, are printed and swallowed so the caller continues.
	 */
	void setJSOutOfDateFlag(String siteId, boolean bFlag)
	{
		try
		{
			reserveSiteConfigDirectory();
			try
			{
				DataBinder dataBinder = loadSiteConfigBinder(siteId);
				if (dataBinder != null)
				{
					String flag = dataBinder.getLocal("jsNavIsOutOfDate");
					boolean bCurFlag = StringUtils.convertToBool(flag, true);
					if (bCurFlag != bFlag)
					{
						String out = bFlag ? "1" : "0";
						dataBinder.putLocal("jsNavIsOutOfDate", out);
						saveSiteConfigBinder(siteId, dataBinder);
					}
				}
			}
			finally
			{
				releaseSiteConfigDirectory();
			}
		}
		catch(ServiceException e)
		{
			e.getMessage();
			e.printStackTrace();
		}		
	}
	
	public static void reserveSiteConfigDirectory()
		throws ServiceException
	{
		try
		{
			m_siteConfigDirectorySync.lock();
		}
		// lock() is not expected to throw here
		catch(Exception e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * ReentrantLock.unlock() throws IllegalMonitorStateException if the calling thread does not
	 * hold the lock.
	 */
	public static void releaseSiteConfigDirectory()
	{
		m_siteConfigDirectorySync.unlock();
	}

	/**
	 * Never returns null. If reading fails, the exception is printed and the empty or partly
	 * filled binder is returned, so callers see a missing jsNavIsOutOfDate.
	 */
	static DataBinder loadSiteConfigBinder(String siteId)
	{
		DataBinder dataBinder = new DataBinder();
		try
		{			
			String strFileName = siteId + ".hda";
				
			String siteConfigDir = getSiteConfigDir();
			String strPath = siteConfigDir + strFileName;
				
			ResourceUtils.serializeDataBinder(siteConfigDir, strFileName, dataBinder, false, false);
		}
		catch(Exception e)
		{
			e.getMessage();
			e.printStackTrace();
		}
		return dataBinder;
	}

	/**
	 * A null binder deletes the site's ".hda" file instead of writing it. The directory is created
	 * first when absent.
	 */
	protected static void saveSiteConfigBinder(String siteId, DataBinder dataBinder)
         throws ServiceException
	{
		String strFileName = siteId + ".hda";

		String siteConfigDir = getSiteConfigDir();
		FileUtils.checkOrCreateDirectory(siteConfigDir, 2);
		String strPath = siteConfigDir + strFileName;

		if (dataBinder == null)
		{
			FileUtils.deleteFile(strPath);
		}
		else
		{
			ResourceUtils.serializeDataBinder(siteConfigDir, strFileName, dataBinder, true, true);
		}
	}

	/**
	 * Saves first, then drops the cached navigation result sets so they are rebuilt from the new
	 * DOM. If the save throws, the caches are kept.
	 */
	protected void setProjectOutOfDate(SiteInfo siteInfo)
         throws ServiceException
	{
		saveTempProjectFile(siteInfo);

		siteInfo.m_drsetSiteNav = null;
		siteInfo.m_drsetSiteNavContribOnly = null;
	}

	/**
	 * Writes the in-memory project DOM to the temp project file. The caller must already hold the
	 * "projectsDirReserve" lock. Each successful save refreshes m_lastWriteTime, the change
	 * monitor token, the initial-change file and the project change counter, then runs the
	 * JalviVexProjectChange filter.
	 */
	protected void saveTempProjectFile(SiteInfo siteInfo)
         throws ServiceException
	{
		assertLock("projectsDirReserve");
		String projectFilePath = getTempProjectFilePath(siteInfo.m_dDocName);
		File projectFile = new File(projectFilePath);
		long lastChange = projectFile.lastModified();
		//Check if file might have been altered independent of memory objects
		if (lastChange != 0 && (siteInfo.m_lastWriteTime != lastChange))
		{
			SystemUtils.trace("jalvivex", "Write Fault - Project: " + siteInfo.m_dDocName + " Current: " + siteInfo.m_lastWriteTime + " Found: " + lastChange + ".");
			generateWriteFaultInfo(siteInfo);
			SubjectManager.notifyChanged("ss_projectchange");
			String msg = LocaleUtils.encodeMessage("csProjectWriteFault", null,
				siteInfo.m_siteId, siteInfo.m_dDocName);
			m_service.createServiceException(null, msg);
		}
		
		String projectsDir = getTempProjectsPath();
		String strPathBase = projectsDir + siteInfo.m_dDocName;
		// Writing to a ".tmp" file and renaming it over the project file keeps a half-written DOM
		// from replacing the previous file.
		String tempProjectFilePath = strPathBase + ".tmp";

		int retrySaveCounter = 0;		
		
		long tsStartTime = System.currentTimeMillis();
		long tsLastTryTime = tsStartTime;
		long lastModifiedBeforeWrite = projectFile.lastModified();
		
		// The outer loop repeats the whole write if the file's modified time has not moved. This
		// makes each save show up as a timestamp change. Retries sleep one second and stop once
		// five seconds have passed since the first attempt.
		while (true)
		{
			if (retrySaveCounter > 0)
			{
				threadSleep(1000);
			}
			int retryWriteCounter = 1;
			// Up to four write attempts (cnt 0 to 3), 500 ms apart. The fourth failure is rethrown
			// as a ServiceException.
			for (int cnt = 0; retryWriteCounter != 0; cnt++)
			{
				retryWriteCounter = 0;
				try
				{
					saveDomToFile(siteInfo.m_projectDom, tempProjectFilePath);
					FileUtils.renameFileEx(new File(tempProjectFilePath), projectFile, true);	
					siteInfo.m_lastWriteTime = projectFile.lastModified();						
				}
				catch (Exception e)
				{
					if (cnt >= 3)
					{
						throw new ServiceException(e);
					}
					else
					{
						retryWriteCounter = 1;
						threadSleep(500);
					}
				}
			}

			retrySaveCounter++;
			
			// Rewrite while the file timestamp has not changed, for up to five seconds
			long tsCurTime = System.currentTimeMillis();
			// A lastModifiedBeforeWrite of 0 means the file did not exist before this save, so any
			// new timestamp counts as a change and no rewrite is done.
			if ((lastModifiedBeforeWrite > 0) &&
				(lastModifiedBeforeWrite == siteInfo.m_lastWriteTime) &&
				(tsCurTime - tsStartTime < 5000))
			{
				continue;
			}
			
			
			String oldChangeMonitorToken = siteInfo.m_changeMonitorToken;				
			
			// Within one request, the first saved token is kept as ssOldChangeMonitorToken. It is
			// replaced only when the request's ssChangeMonitorToken differs from the current one.
			if (m_binder.getLocal("ssOldChangeMonitorToken") == null)
			{
				m_binder.putLocal("ssOldChangeMonitorToken", oldChangeMonitorToken);				
			}
			else
			{
				String monitorToken = m_binder.getLocal("ssChangeMonitorToken"); 
				if (monitorToken != null &&
					!monitorToken.equals(siteInfo.m_changeMonitorToken))
				{
					m_binder.putLocal("ssOldChangeMonitorToken", oldChangeMonitorToken);
				}
			}
			
			long changeMonitorToken;
			// The token is the project file checksum, so it changes only when the content does. If
			// the checksum fails, a random value is used instead.
			changeMonitorToken = computeChangeMonitorToken(projectFilePath);
			siteInfo.m_changeMonitorToken = "" + changeMonitorToken;

			if (!oldChangeMonitorToken.equals(siteInfo.m_changeMonitorToken))
			{
			}
			
			addSiteChangeTokenToBinder(siteInfo);
			
			setInitialChangeFile(siteInfo.m_dDocName);
			updateProjectChangeCounter(true);
			if (SystemUtils.isActiveTrace("jalvivex-timestamps"))
			{
				String changeFileName = getChangeFilePath();
				File changeFile = new File(changeFileName);
				SystemUtils.trace("jalvivex-timestamps", "Updating time stamp for '" + changeFileName + "' to " + changeFile.lastModified());
			}
			// Filter failures are dumped, not propagated, because the file is already saved. Only
			// the project path is removed afterwards; the site id and doc name stay in the binder.
			try 
			{
				m_binder.putLocal("JalviVex_siteId", siteInfo.m_siteId);
				m_binder.putLocal("JalviVex_dDocName", siteInfo.m_dDocName);
				m_binder.putLocal("JalviVex_projectFilePath", projectFilePath);
				Node projectRootNode = getProjectRootNode(siteInfo);
				String external = getNodePropertyAllowMissing(projectRootNode, "external");
				if (external != null)
				{
					m_binder.putLocal("JalviVex_external", external);
				}
				PluginFilters.filter("JalviVexProjectChange", m_service.getWorkspace(), m_binder, m_service);
			}
			catch (Exception e)
			{
				SystemUtils.dumpException(null, e);
			}
			finally
			{
				m_binder.removeLocal("JalviVex_projectFilePath");
			}
			break;
		}					
	}

	public static void threadSleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
	}

	protected long computeChangeMonitorToken(String projectFilePath)
	{
		long changeMonitorToken = 0;	

		try
		{
			changeMonitorToken = SSCommon.computeFileChecksum(projectFilePath);
		}
		catch(Exception e)
		{
				e.printStackTrace();
				changeMonitorToken =  (new Random(System.currentTimeMillis())).nextLong();
		}
		
		return changeMonitorToken;		
	}
	
	/**
	 * The file is only touched when absent, so its timestamp records the first change after it was
	 * last removed. Later saves leave it alone.
	 */
	void setInitialChangeFile(String dDocName)
		throws ServiceException
	{
		String initialChangeTimestampFilePath = getTempProjectInitialChangeTimeFilePath(dDocName);
		File initialChangeFile = new File(initialChangeTimestampFilePath);
	
		if(! initialChangeFile.exists())
		{
			FileUtils.touchFile(initialChangeTimestampFilePath);
			if (SystemUtils.isActiveTrace("jalvivex-timestamps"))
			{
				SystemUtils.trace("jalvivex-timestamps", "Updated time stamp for '" + initialChangeTimestampFilePath + "' to " + initialChangeFile.lastModified());
			}
		}
	}

	/**
	 * The stream is closed in the finally block even when the transform fails. Close errors are
	 * only dumped.
	 */
	public static void saveDomToFile(Document dom, String strFilePath) throws ServiceException
	{
		FileOutputStream fileOut = null;
		try
		{
			fileOut = new FileOutputStream(strFilePath);
			saveDom(dom, new StreamResult(fileOut));
		}
		catch(Exception e)
		{
			SystemUtils.dumpException(null, e);
			throw new ServiceException(e);
		}
		finally
		{
			if (fileOut != null)
			{
				try
				{
					fileOut.close();
				}
				catch(Exception ce)
				{
					SystemUtils.dumpException(null, ce);
				}
			}
			fileOut = null;
		}
	}

	public static void saveDom(Node node, StreamResult outStream) throws ServiceException 
	{
		saveDom(node, outStream, false);
	}

	/**
	 * Omitting the declaration also turns indenting off, overriding the "indent" value set just
	 * before. The indent-amount key is processor-specific, so it is skipped where unsupported.
	 */
	public static void saveDom(Node node, StreamResult outStream, 
							   boolean bOmitXMLDeclaration) throws ServiceException 
	{
		Transformer transformer = null;
		try
		{
			transformer =
			  TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty("indent", "yes");
			if (bOmitXMLDeclaration)
			{
				transformer.setOutputProperty("omit-xml-declaration", "yes");
				transformer.setOutputProperty("method", "xml");
				transformer.setOutputProperty("indent", "no");
			}
			try
			{
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");				
			} 
			catch (IllegalArgumentException iae)
			{
				//we just don't set it if the transformer doesn't support it
			}
			transformer.transform(new DOMSource (node), outStream);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ServiceException(e);
		}
	}

	/**
	 * The first action parameter names the result set. With no parameter, nothing is added.
	 */
	public void getProjectsStatesResultSet()
		throws ServiceException, DataException
	{
		if (m_currentAction.getNumParams() > 0)
		{
			String projectsStatesResultSetName = m_currentAction.getParamAt(0);
			if (projectsStatesResultSetName != null)
			{
				ResultSet rsetProjectsStates = getProjectsStatesResultSetEx();				
				m_binder.addResultSet(projectsStatesResultSetName, rsetProjectsStates);
			}
		}
	}
	
	/**
	 * Parameter 0 names the in-memory stopped-site list. Parameter 1 names the stopped-site log,
	 * which is read under the projects directory lock and added only when it loads.
	 */
	public void getStoppedSitesResultSet()
		throws ServiceException, DataException
	{
		int paramCnt = m_currentAction.getNumParams();
		
		if (paramCnt >= 1)
		{
			String stoppedSitesResultSetName = m_currentAction.getParamAt(0);
			if (stoppedSitesResultSetName != null)
			{
				DataResultSet rsetStoppedSites = 
					new DataResultSet(new String[] 
						{ 	"siteId",
							"siteLabel",
							"projectDocName"
						});				

				reserveSiteInfoMap(false);
				try
				{
					Enumeration eStoppedSites = m_htStoppedSiteIdToStoppedSiteInfo.elements();
					while (eStoppedSites != null && eStoppedSites.hasMoreElements())
					{
						StoppedSiteInfo stoppedSiteInfo = (StoppedSiteInfo)eStoppedSites.nextElement();
						Vector row = rsetStoppedSites.createEmptyRow();
						row.setElementAt(stoppedSiteInfo.m_siteId, 0);
						row.setElementAt(stoppedSiteInfo.m_siteLabel, 1);
						row.setElementAt(stoppedSiteInfo.m_dDocName, 2);
						rsetStoppedSites.addRow(row);
					}
				}
				finally
				{
					releaseSiteInfoMap(false);
				}
				m_binder.addResultSet(stoppedSitesResultSetName, rsetStoppedSites);
			}
		}
		if (paramCnt >= 2)
		{
			String stoppedSitesLogName = m_currentAction.getParamAt(1);
			if (stoppedSitesLogName != null)
			{
				DataResultSet rsetStoppedSitesLog = null;
				reserveProjectsDirectory();			
				try
				{
					rsetStoppedSitesLog = loadStoppedSites();
				}
				finally
				{
					releaseProjectsDirectory();
				}			
				if (rsetStoppedSitesLog != null)
				{
					m_binder.addResultSet(stoppedSitesLogName, rsetStoppedSitesLog);
				}			
			}
		}
	}
	
	/**
	 * Diagnostics only; this never throws. It copies the request binder plus one project-state row
	 * into "writeFault.dat", overwriting the previous copy, unless SSSaveWriteFaultInfo (default
	 * true) is false.
	 */
	public void generateWriteFaultInfo(SiteInfo siteInfo)
	{
		try
		{
			DataResultSet drsetProjectsState = getProjectStatesResultSet();

			Vector singleProjectState = getProjectStateResultSetRow(siteInfo, drsetProjectsState);
			drsetProjectsState.addRow(singleProjectState);
			DataBinder dbWriteFaultInfo = new DataBinder();
			dbWriteFaultInfo.merge(m_binder);
			dbWriteFaultInfo.addResultSet("ProjectsState", drsetProjectsState);
			
			if (SharedObjects.getEnvValueAsBoolean("SSSaveWriteFaultInfo", true))
			{
				try
				{
					String strFileName = "writeFault.dat";
					ResourceUtils.serializeDataBinder(getSiteConfigDir(), strFileName, dbWriteFaultInfo, true, true);
				}
				catch(ServiceException e)
				{
					String msg = LocaleUtils.encodeMessage("csErrorSavingWriteFaultInfo", null);
					SystemUtils.errorEx(e, msg, "jalvivex");
				}
			}
		}
		catch(Exception e)
		{
			SystemUtils.dumpException(null, e);
		}		
	}
	
	/**
	 * One row per site. A site that cannot be reserved is logged and left out, not fatal.
	 */
	public ResultSet getProjectsStatesResultSetEx()
		throws ServiceException
	{
		DataResultSet drsetProjectsStates = getProjectStatesResultSet();
		Vector siteIds = getAllSiteIds();
		
		for (int i = 0; i < siteIds.size(); i++)
		{
			String siteId = (String)siteIds.elementAt(i);
			try
			{
				SiteInfo siteInfo = reserveSiteInfo(siteId, false, m_workspace, true);
				try
				{
					Vector singleProjectState = 
						getProjectStateResultSetRow(siteInfo, drsetProjectsStates);
					drsetProjectsStates.addRow(singleProjectState);				
				}
				finally
				{
					releaseSiteInfo(siteInfo, false);
				}
			}
			catch(ServiceException e)
			{
				String errMsg = LocaleUtils.encodeMessage("csErrorGeneratingWriteFaultInfo", null, siteId);
				SystemUtils.errorEx(e, errMsg, "jalvivex");
			}
		}
		
		return drsetProjectsStates;
	}
	
	/**
	 * Column positions must match the indexes used in getProjectStateResultSetRow.
	 */
	public DataResultSet getProjectStatesResultSet()
	{
		DataResultSet drsetProjectsState = 
			new DataResultSet(new String[] 
			{ 
				//0
				"siteId", 
				//1
				"siteLabel", 
				//2
				"dDocName",
				//3
				"dRevClassID",
				//4
				"nodeCount",
				//5
				"nextNodeId",
				//6
				"lastWriteTime",
				//7
				"lastWriteTime2",
				//8
				"xmlFileExists",
				//9
				"xmlFileTimestamp",
				//10
				"xmlFileTimestamp2",
				//11
				"oodFileExists",
				//12
				"oodFileTimestamp",
				//13
				"oodFileTimestamp2",
				//14
				"currentTime",
				//15
				"currentTime2",
				//16
				"ssChangeMonitorToken",
				//17
				"isOnDemand",
			});
		return drsetProjectsState;		
	}

	/**
	 * Missing values leave their columns empty. An exception stops filling, and the partial row is
	 * still returned. A missing file gives timestamp 0, which is formatted as the epoch.
	 */
	public Vector getProjectStateResultSetRow(SiteInfo siteInfo, DataResultSet drsetProjectsStates)
	{
		Vector singleProjectState = drsetProjectsStates.createEmptyRow();

		try
		{
			singleProjectState.setElementAt(siteInfo.m_siteId, 0);
			String siteLabel = getSiteLabelAllowMissing(siteInfo);
			if (siteLabel != null)
			{
				singleProjectState.setElementAt(siteLabel, 1);
			}
			singleProjectState.setElementAt(siteInfo.m_dDocName, 2);
			if (siteInfo.m_dRevClassID != null)
			{
				singleProjectState.setElementAt(siteInfo.m_dRevClassID, 3);
			}
			singleProjectState.setElementAt("" + siteInfo.m_htNodeIdToNode.size(), 4);
			singleProjectState.setElementAt("" + siteInfo.m_nextNodeId, 5);
			singleProjectState.setElementAt("" + siteInfo.m_lastWriteTime, 6);
			singleProjectState.setElementAt(LocaleUtils.formatODBC(new Date(siteInfo.m_lastWriteTime)), 7);
			
			boolean bFileExists = false;
			String projectFilePath = getTempProjectFilePath(siteInfo.m_dDocName);
			int result = FileUtils.checkFile(projectFilePath, true, false);				
			if (result == 0) 
			{
				bFileExists = true;
			}
			singleProjectState.setElementAt((bFileExists ? "1" : "0"), 8);
			File projectFile = new File(projectFilePath);
			long timeStamp1 = projectFile.lastModified();
			singleProjectState.setElementAt("" + timeStamp1, 9);		
			singleProjectState.setElementAt(LocaleUtils.formatODBC(new Date(timeStamp1)), 10);		

			bFileExists = false;
			String initialChangeTimestampFilePath = getTempProjectInitialChangeTimeFilePath(siteInfo.m_dDocName);
			result = FileUtils.checkFile(initialChangeTimestampFilePath, true, false);				
			if (result == 0) 
			{
				bFileExists = true;
			}			
			singleProjectState.setElementAt((bFileExists ? "1" : "0"), 11);
			File initialChangeFile = new File(initialChangeTimestampFilePath);
			long timeStamp2 = initialChangeFile.lastModified();
			singleProjectState.setElementAt("" + timeStamp2, 12);	
			singleProjectState.setElementAt(LocaleUtils.formatODBC(new Date(timeStamp2)), 13);
			// timeStamp1 is reused here for the current time.
			timeStamp1 = System.currentTimeMillis();

			singleProjectState.setElementAt("" + timeStamp1, 14);	
			singleProjectState.setElementAt(LocaleUtils.formatODBC(new Date(timeStamp1)), 15);
			singleProjectState.setElementAt(siteInfo.m_changeMonitorToken, 16);
			singleProjectState.setElementAt((siteInfo.m_isOnDemand ? "1" : "0"), 17);
		}
		catch(Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
		return singleProjectState;		
	}		


	/**
	 * Phase one, under a read reservation, checks security and decides whether to take a global
	 * id. The global id is fetched after the reservation is released. Phase two takes a write
	 * reservation and checks security again, because the site may have changed in between.
	 */
	public void addNode()
		throws ServiceException, DataException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		String nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");
		String newNodeId = m_binder.getLocal("newNodeId");
		String newNodeLabel = m_binder.getLocal("newNodeName");
		
		boolean bUseGlobalCounter = false;
		if (newNodeLabel == null || newNodeLabel.length() == 0)
		{
			newNodeLabel = LocaleResources.getString("wwSSDefaultNewSectionName", m_service);
		}
		
		if (newNodeId == null)
		{
			SiteInfo siteInfo = reserveSiteInfo(siteId, false);
			try
			{
				Node parentNode = getNode(siteInfo, nodeId);
				
				verifyNodeSecurity(parentNode, 2);

				bUseGlobalCounter = useGlobalNodeIdCounter(siteInfo);
			}
			finally
			{
				releaseSiteInfo(siteInfo, false);
			}
			if (bUseGlobalCounter)
			{
				newNodeId = getNextNodeId();
			}
		}
		
		SiteInfo siteInfo = reserveSiteInfo(siteId, true);
		try
		{
			Node parentNode = getNode(siteInfo, nodeId);
				
			verifyNodeSecurity(parentNode, 2);

			Document projectDom = getProjectDom(siteInfo);
			if (projectDom != null)
			{
				
				if (newNodeId == null)
				{
					newNodeId = generateProjectBasedNodeId(siteInfo);
				}
				validateCustomNodePropertyValue("nodeId", newNodeId);
				// A site with its own nextNodeId counter only needs ids unique within the project.
				// Otherwise isNodeIdUnique is used instead.
				if (getSiteNodeCounter(siteInfo) != null)
				{
					if (siteInfo.m_htNodeIdToNode.containsKey(newNodeId))
					{
						String msg = LocaleUtils.encodeMessage("csNodeIdIsNotUnique", null, newNodeId);
						throw new ServiceException(msg);
					}
				}
				else if (!isNodeIdUnique(newNodeId))
				{
					String msg = LocaleUtils.encodeMessage("csNodeIdIsNotUnique", null, newNodeId);
					throw new ServiceException(msg);			
				}

				Element newNodeElement = projectDom.createElement("section");
				newNodeElement.setAttribute("nodeId", newNodeId);				
				newNodeElement.setAttribute("label", newNodeLabel);
				String urlPageName;
				Node rootNode = getProjectRootNode(siteInfo);
				if (rootNode != null)
				{
					urlPageName = getNodePropertyAllowMissing(rootNode, "defaultUrlPageName");
					if (urlPageName != null && urlPageName.length() != 0)
					{
						newNodeElement.setAttribute("urlPageName", urlPageName);
						m_binder.putLocal("urlPageName", urlPageName);
					}
				}
				// The node is registered in m_htNodeIdToNode before the save, so lookups by id see
				// it at once.
				Node newNode = parentNode.appendChild(newNodeElement);
				siteInfo.m_htNodeIdToNode.put(newNodeId, newNode);
				
				setProjectOutOfDate(siteInfo);
				
				m_binder.putLocal("newNodeId", newNodeId);				
				m_binder.putLocal("newNodeName", newNodeLabel);
			}
		}
		finally
		{
			releaseSiteInfo(siteInfo, true);
		}
		
		setJSOutOfDateFlag(siteId, true);
		
		PluginFilters.filter("JalviVexAddNode", 
			m_service.getWorkspace(), m_binder, m_service);

		if (newNodeId != null)
		{
			setAddedNodeProperties(siteId, newNodeId);
		}
	}

	/**
	 * Reads property0/value0, property1/value1, and so on, stopping at the first missing property.
	 * rowsProcessed is set even on failure and counts the pairs applied before it.
	 * ssOldChangeMonitorToken is put back so the value from before these updates remains.
	 */
	protected void setAddedNodeProperties(String siteId, String nodeId)
		throws ServiceException
	{
		int paramIndex;
		String oldChangeMonitorToken = m_binder.getLocal("ssOldChangeMonitorToken");
		paramIndex = 0;
		try
		{
			DataBinder binder = null;
			String property = null;
			String value = null;
			for (; (property = m_binder.getLocal("property" + paramIndex)) != null; paramIndex++)
			{
				value = m_binder.getLocal("value" + paramIndex);				
				
				binder = new DataBinder();					
				
				binder.putLocal("siteId", siteId);
				binder.putLocal("nodeId", nodeId);
				binder.putLocal("property", property);
				// A missing value leaves "value" out of the per-property binder.
				if (value != null)
				{
					binder.putLocal("value", value);
				}
				setNodePropertyEx(binder);
			}
		}
		finally
		{
			m_binder.putLocal("rowsProcessed", "" + paramIndex);
			if (oldChangeMonitorToken != null)
			{
				m_binder.putLocal("ssOldChangeMonitorToken", oldChangeMonitorToken);
			}
		}
	}
	
	protected String getSiteNodeCounter(SiteInfo siteInfo)
		throws ServiceException
	{
		String siteNodeCounter = null;
		Node rootNode = getProjectRootNode(siteInfo);
		if (rootNode != null)
		{
			siteNodeCounter = getNodePropertyAllowMissing(rootNode, "nextNodeId");
		}
		return siteNodeCounter;
	}
	
	/**
	 * The global counter is used only when the project root has no nextNodeId and
	 * SSGenerateUniqueNodeIds (default true) is set.
	 */
	protected boolean useGlobalNodeIdCounter(SiteInfo siteInfo)
		throws ServiceException
	{
		boolean bUseGlobal = false;
		
		String strNextCounter = getSiteNodeCounter(siteInfo);
		if ((strNextCounter == null || strNextCounter.length() == 0) && SharedObjects.getEnvValueAsBoolean("SSGenerateUniqueNodeIds", true))
		{
			bUseGlobal = true;
		}
		
		return bUseGlobal;
	}

    // Callback for walking a hierarchy and doing something for each node.
    // This interface allows generic xml tree walking to be separated from the
    // actual work that SS has to do for certain operations.
    /**
     * Callback that can be passed to the generic walkHierarchy method to allow
     * client logic to handle any additional logic at each node.
     * Callback interface for use with the Hierarchy's walkHierarchy function.
     * The walkHierarchy function calls these methods for each node in the
     * hierarchy. An implementation of this interface should be passed as a
     * parameter to the walkHierarchy function.
     */
    public interface HierarchyWalkerCallback {
        /**
         * Callback that will be called for each section, page, or attachment in
         * the site.
         * 
         * @param node
         *            node associated with this item
         * @param nodeid
         *            unique id for this item
         * @param depth
         *            depth in the overall hierarchy this item resides
         * @param index
         *            which instance of this item within the parent section
         *            (each item type is separated)
         * @return non-zero if this node has been removed
         */
        public int callback(Node node, String nodeid, int depth, int index)
                throws ServiceException;

        /**
         * Callback that will be called at the end of each level of the
         * hierarchy.
         * 
         * @param depth
         *            level of sections to finish
         * @return result for this level
         */
        public int finishLevel(int depth) throws ServiceException;

        /**
         * Finish the hierarchy callback and reset any state to re-use this
         * callback a second time.
         */
        public void finish();
    }

    /**
     * This function generates a new unique (project based) node id.
     * 
     * @param siteinfo
     *            siteinfo object
     * @return nodeId
     */
    protected String generateProjectBasedNodeId(SiteInfo siteinfo)
            throws ServiceException {
        String nodeIdStr = "" + siteinfo.m_nextNodeId;

        // A stored counter, when present, overrides the in-memory m_nextNodeId.
        String nodeMaxIdStr = getSiteNodeCounter(siteinfo);

        if ((null != nodeMaxIdStr) && (0 != nodeMaxIdStr.length())) {
            // A non-numeric stored counter ends the call with NumberFormatException.
            siteinfo.m_nextNodeId = Long.parseLong(nodeMaxIdStr);
            nodeIdStr = "" + siteinfo.m_nextNodeId;

            while (siteinfo.m_htNodeIdToNode.containsKey(nodeIdStr)) {
                siteinfo.m_nextNodeId++;
                nodeIdStr = "" + siteinfo.m_nextNodeId;

            }

            // Steps past the id being returned so the next call won't hand it out again. For
            // example, a stored counter of 5, with 5 and 6 already in use, returns "7" and
            // persists 8.
            siteinfo.m_nextNodeId++;

            // persist the nextNodeId for next service request
            Node projectRootNode = getProjectRootNode(siteinfo);

            // setting target siteinfo.m_nextNodeId
            setNodeProperty(siteinfo, projectRootNode, "nextNodeId", ""
                    + siteinfo.m_nextNodeId);
        } else if (!SharedObjects.getEnvValueAsBoolean("SSGenerateUniqueNodeIds",
                true)) {
            // just increment node id counter
            while (siteinfo.m_htNodeIdToNode.containsKey(nodeIdStr)) {
                siteinfo.m_nextNodeId++;
                nodeIdStr = "" + siteinfo.m_nextNodeId;
            }
        }

        // With no stored counter and SSGenerateUniqueNodeIds on (its default), the current
        // m_nextNodeId is returned unchanged and unchecked against the map. With it off, the first
        // unused id from m_nextNodeId on is returned, but the counter is not advanced past it, so
        // the same id keeps coming back until that node is added to m_htNodeIdToNode.
        return nodeIdStr;
    }

    /**
     * Find the initial nodeId
     */
    public void setInitialNodeId() throws ServiceException {
        // "initalNodeId" is read first and is the key written back below; "initialNodeId" is only
        // a fallback.
        String initialNodeID = m_binder.getLocal("initalNodeId");
        if (initialNodeID == null) {
            initialNodeID = m_binder.getLocal("initialNodeId");
        }

        if (initialNodeID != null) {
            try {
                // A value that doesn't parse as a long, including the empty string, is dropped so
                // a default is chosen.
                Long.parseLong(initialNodeID);
            } catch (Exception e) {
                initialNodeID = null;
            }
        }

        if ((null == initialNodeID) || (0 == initialNodeID.length())) {
            initialNodeID = "1"; // set default node id

            // Take a globally unique id only when SSGenerateUniqueNodeIds is on
            if (SharedObjects
                    .getEnvValueAsBoolean("SSGenerateUniqueNodeIds", true))
            {
                // Draws from the database counter, which also advances it.
                initialNodeID = getNextNodeId();
            }

            // Written only when a default was chosen; a valid value supplied under "initialNodeId"
            // stays under that key alone.
            m_binder.putLocal("initalNodeId", initialNodeID);
        }
    }

    /**
     * Get next unique node id.
     */
    protected String getNextNodeId() throws ServiceException {
        int nextNodeID = 0;
        boolean inTransaction = false;

        String uniqueId = null;

        Workspace ws = m_service.getWorkspace();
        try {
            // The counter read, the uniqueness scan and the UPDATE share one transaction so the
            // row is read and advanced together.
            ws.beginTran();
            inTransaction = true;

            nextNodeID = 1;

            ResultSet rs = ws
                    .createResultSetSQL("SELECT dNextIndex FROM Counters WHERE dCounterName='SSNodeID'");

            if (null != rs && !rs.isEmpty()) {
                nextNodeID = NumberUtils.parseInteger(rs.getStringValue(0), 1);
            } else {
                // First use creates the counter row, starting at 1.
                ws.executeSQL("INSERT INTO Counters (dCounterName, dNextIndex) VALUES ('SSNodeID',"
                        + nextNodeID + ")");
            }

            // Ensure Universal Uniqueness
            uniqueId = "" + nextNodeID;
            // Skips ids already held by any site. For example, counter 10 with 10 and 11 taken
            // returns "12" and stores 13. Each check reserves the site map and may force on-demand
            // sites to load, all inside the open transaction.
            while (isNodeIdUnique(uniqueId) == false) {
                ++nextNodeID;
                uniqueId = "" + nextNodeID;
            }

            ++nextNodeID;
            ws.executeSQL("UPDATE Counters SET dNextIndex = " + nextNodeID
                    + " WHERE dCounterName = '" + "SSNodeID" + "'");
            // Cleared before committing, so the finally block rolls back only when something up to
            // and including the UPDATE failed.
            inTransaction = false;
            ws.commitTran();
        } catch (DataException e) {
            throw new ServiceException(e);
        } finally {
            if (inTransaction == true) {
                ws.rollbackTran();
            }
        }
        return uniqueId;
    }

    /**
     * Validate uniqueness of a nodeID.
     * 
     * @param nodeID
     *            the node ID
     * @return true if nodeID is unique
     */
    boolean isNodeIdUnique(String nodeID) throws ServiceException {
        // Null also comes back when the lookup fails, because getUniqueNodeSiteId prints and
        // swallows its exceptions, so such an id counts as unique.
        return null == getUniqueNodeSiteId(nodeID, null);
    }

    /**
     * Gets the siteId for a node that matches a given nodeId and ensures the
     * user has read access.
     */
    public void getUniqueNodeSiteId() throws ServiceException {
        String nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");
        String preferredSiteId = m_binder.getLocal("preferredSiteId");

        // The site id is returned in "siteId"; csNodeNotFoundInAnySites is thrown when neither
        // loaded nor on-demand sites hold the node.
        String siteId = getUniqueNodeSiteId(nodeId, preferredSiteId);

        if (siteId != null) {
            SiteInfo siteInfo = reserveSiteInfo(siteId, false);
            try {
                Node node = getNode(siteInfo, nodeId);
                // Level 1 is the read check; the site stays reserved for reading only while the
                // node is looked up.
                verifyNodeSecurity(node, 1);
            } finally {
                releaseSiteInfo(siteInfo, false);
            }
            m_binder.putLocal("siteId", siteId);
        } else {
            // no site holds this node
            String errorMsg = LocaleUtils.encodeMessage(
                    "csNodeNotFoundInAnySites", null, nodeId);
            throw new ServiceException(errorMsg);
        }
    }

    /**
     * Returns the first site whose node map holds nodeId, or null. A null or empty nodeId throws;
     * any other failure is printed and yields whatever was found by then, usually null.
     */
    protected String getUniqueNodeSiteId(String nodeId, String preferredSiteId)
            throws ServiceException {
        String siteId = null;

        if (nodeId == null || nodeId.length() == 0) {
            String errorMsg = LocaleUtils.encodeMessage("csNodeIdInvalid",
                    null, null, nodeId);
            throw new ServiceException(errorMsg);
        }

        // Held for the whole search and released in the finally block, even on failure.
        reserveSiteInfoMap(false);
        try {
            // first of all, try the preferred site id
            if (preferredSiteId != null && preferredSiteId.length() != 0) {
                // Failures on the preferred site are ignored so the full search still runs.
                try {
                    SiteInfo info = getSiteInfoEx(preferredSiteId);
                    forceOnDemandSiteLoad(info);
                    if (info.m_htNodeIdToNode.containsKey(nodeId)) {
                        siteId = info.m_siteId;
                    }
                } catch (Exception e) {
                    // catch any exceptions and ignore them on the site
                    // matching...
                }
            }

            // only try matching with all available node ids under a different
            // circumstance
            if (siteId == null || siteId.length() == 0) {
                // make a list of already loaded data sets and allocate an empty
                // list
                // to store deferred (on-demand) data sets...
                Vector preLoaded = new Vector();
                // Loaded sites are tried before on-demand ones, so an on-demand site is loaded
                // only when no loaded site matches. Order within each group follows Hashtable
                // enumeration and is unspecified, so if two sites hold the same id, which one wins
                // is not fixed.
                Vector onDemand = new Vector();
                Enumeration en = m_htSiteIdToSiteInfo.elements();
                while (en.hasMoreElements()) {
                    SiteInfo info = (SiteInfo) en.nextElement();
                    if (!info.m_isOnDemand) {
                        preLoaded.add(info);
                    } else {
                        onDemand.add(info);
                    }
                }
                // add all on-demand data sets to the end of the data sets to
                // test
                preLoaded.addAll(onDemand);

                en = preLoaded.elements();
                while (en.hasMoreElements()) {
                    SiteInfo info = (SiteInfo) en.nextElement();
                    forceOnDemandSiteLoad(info);
                    if (info.m_htNodeIdToNode.containsKey(nodeId)) {
                        siteId = info.m_siteId;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Failed to getUniqueNodeSiteId.");
            e.printStackTrace();
        } finally {
            releaseSiteInfoMap(false);
        }

        return siteId;
    }

    /**
     * Forces the load of an on-demand SiteInfo when the data is actually
     * needed.
     * 
     * @param siteInfo
     *            site to load; ignored if null or not on-demand
     */
    protected void forceOnDemandSiteLoad(SiteInfo siteInfo)
            throws ServiceException {
        if (siteInfo != null && siteInfo.m_isOnDemand) {
            // reserving and releasing the site forces the deferred load
            siteInfo = reserveSiteInfo(siteInfo.m_siteId, false);
            releaseSiteInfo(siteInfo, false);
        }
    }

    /**
     * Delete hierarchical node (and its descendents).
     */
    public void deleteNode() throws ServiceException, DataException {
        String siteId = m_binder.getLocal("siteId");
        SiteInfo siteinfo = reserveSiteInfo(siteId, true);
        try {
            String nodeId = m_binder.getLocal("nodeId");
            Node node = getNode(siteinfo, nodeId);

            // Deleting requires level 4 on the node.
            verifyNodeSecurity(node, 4);

            Node parent = node.getParentNode();
            // Find URL of section for logging
            String relUrl = getSiteRelativeUrl(siteinfo.m_siteId, node);
            if (relUrl != null) {
                m_binder.putLocal("siteRelativeUrl", relUrl);
            }

            Node projRoot = getProjectRootNode(siteinfo);
            Node hierRoot = getHierarchyRootNode(siteinfo);
            // The hierarchy root, and any node directly under the project root, cannot be deleted.
            if (parent != projRoot && node != hierRoot) {
                parent.removeChild(node);

                // After a delete the in-memory counter restarts at 1, so the map-scanning branch
                // of generateProjectBasedNodeId (no stored counter, SSGenerateUniqueNodeIds off)
                // can hand out the freed ids again.
                siteinfo.m_nextNodeId = 1;

                // Now remove any node id maps that go away by this section
                // removal.

                DataResultSet removeNodes = new DataResultSet(
                        new String[] { "nodeId" });
                // Registered before unPopulateNodeIdMaps fills it with the removed ids.
                m_binder.addResultSet("RemovedNodes", removeNodes);
                unPopulateNodeIdMaps(siteinfo, node, removeNodes);

                setProjectOutOfDate(siteinfo);
            } else {
                String errMsg = LocaleUtils.encodeMessage(
                        "csCantDeleteRootSection", null);
                m_service.createServiceException(null, errMsg);
            }
        } finally {
            releaseSiteInfo(siteinfo, true);
        }

        // Set after the write reservation is released; the plugin filter below also runs outside
        // it.
        setJSOutOfDateFlag(siteId, true);

        PluginFilters.filter("JalviVexDeleteNode", m_service.getWorkspace(),
                m_binder, m_service);
    }

    /**
     * Move a hierarchical node in the navigation structure.
     */
    public void moveNode() throws ServiceException, DataException {
        String siteId = m_binder.getLocal("siteId");
        SiteInfo siteinfo = reserveSiteInfo(siteId, true);
        try {
            String newParentNodeId = SSCommon.getRequiredLocal(m_binder,
                    "newParentId");

            String prevSiblingNodeId = m_binder.getLocal("insertAfterId");

            Node newParent = getNode(siteinfo, newParentNodeId);
            String nodeId = m_binder.getLocal("nodeId");
            Node node = getNode(siteinfo, nodeId);

            // Level 2 is required on both the node and its new parent.
            verifyNodeSecurity(node, 2);
            verifyNodeSecurity(newParent, 2);

            // Find URL of section for logging
            String relUrl = getSiteRelativeUrl(siteinfo.m_siteId, node);
            if (relUrl != null) {
                m_binder.putLocal("oldSiteRelativeUrl", relUrl);
            }

            Node sibling = null;
            boolean sibNodePresent = false;

            if (prevSiblingNodeId != null && !prevSiblingNodeId.equals("")) {
                sibNodePresent = true;
                Node prevSibling = getNode(siteinfo, prevSiblingNodeId);
                if (prevSibling != null) {
                    Node nodeParent = prevSibling.getParentNode();
                    if (nodeParent != newParent) {
                        // insertAfterId must name a direct child of the new parent.
                        throw new ServiceException("Invalid insertAfterId.");
                    }
                    sibling = getSiblingSection(prevSibling, true);

                    // If calculated sibling is the same as the node we
                    // are about to move, use the node after that
                    if (sibling == node) {
                        // Example: sections A, N, B under the new parent, with N being moved and
                        // insertAfterId naming A. The section after A is N itself, so B is used
                        // instead and N lands back after A.
                        sibling = getSiblingSection(sibling, true);
                    }
                }
            }

            // Detaching first also keeps getFirstChildSection below from returning the moving node
            // itself when it was already the first section under newParent, which would leave the
            // node as its own insertBefore reference.
            node.getParentNode().removeChild(node);

            if (!sibNodePresent && sibling == null) {
                sibling = getFirstChildSection(newParent);
            }

            // A null sibling appends at the end; that happens when insertAfterId is given but no
            // other section follows it. With no insertAfterId the node becomes the first section.
            newParent.insertBefore(node, sibling);

            // Now get updated URL
            String absUrl = getSiteRelativeUrl(siteinfo.m_siteId, node);
            if (absUrl != null) {
                m_binder.putLocal("siteRelativeUrl", absUrl);
            }

            setProjectOutOfDate(siteinfo);

        } finally {
            releaseSiteInfo(siteinfo, true);
        }

        setJSOutOfDateFlag(siteId, true);

        PluginFilters.filter("JalviVexMoveNode", m_service.getWorkspace(),
                m_binder, m_service);
    }

    /**
     * Get site data represented as XML.
     * 
     * @param includeProperties
     *            whether to include properties (optional, defaults to false)
     * @param evaluateProperties
     *            whether to evaluate property values (optional, defaults to
     *            true)
     * @return XML for site (in the variable siteXml)
     */
    public void getSiteAsXml() throws ServiceException {
        // includeProperties defaults to false and evaluateProperties to true; the walk starts at
        // the hierarchy root and the callback writes into the StringWriter.
        boolean includeProps = StringUtils.convertToBool(m_binder
                .getLocal("includeProperties"), false);
        boolean evaluateProps = StringUtils.convertToBool(m_binder
                .getLocal("evaluateProperties"), true);

        SiteInfo siteinfo = reserveSiteInfo(false);
        try {
            StandardHierarchyWalker walker = new StandardHierarchyWalker(null, false);

            // Get hierarchy root node
            Node project = getHierarchyRootNode(siteinfo);

            StringWriter out = new StringWriter();

            SiteXmlHierarchyCallback xmlOutputCallback = new SiteXmlHierarchyCallback(
                    siteinfo, includeProps, evaluateProps, out);

            walker.setCallback(xmlOutputCallback);
            walker.walk(project);

            String siteXML = out.toString();

            m_binder.putLocal("siteXml", siteXML);

            // handle binder token changes (siteChangeToken)
            addSiteChangeTokenToBinder(siteinfo);
        } finally {
            releaseSiteInfo(siteinfo, false);
        }
    }

    /**
     * Get the project DOM represented as raw XML. When the action parameter is
     * set, a copy is returned without the nodes the user can't read and
     * without the property definitions, asset categories and declared pages.
     */
    public void getSiteAsRawXml() throws ServiceException, DataException {
        // The first action parameter picks the mode; with none, the unfiltered path is taken.
        boolean evaluateProperties = false;
        if (m_currentAction.getNumParams() > 0) {
            evaluateProperties = StringUtils.convertToBool(m_currentAction
                    .getParamAt(0), false);
        }

        SiteInfo siteinfo = reserveSiteInfo(false);
        try {
            // Get project root node
            Node project = getProjectRootNode(siteinfo);
            Document siteDoc = siteinfo.m_projectDom;
            if (!evaluateProperties) {
                // The unfiltered path needs the "core" feature and level 2 on the project, and
                // serializes the shared DOM itself rather than a copy.
                Service.checkFeatureAllowed("core");
                // Evaluate context permissions
                verifyNodeSecurity(project, 2);
            } else {
                verifyNodeSecurity(project, 1);
                HierarchyWalkerCallback callback = new HierarchyWalkerCallback() {
                    public int callback(Node node, String nodeid, int depth,
                            int index) throws ServiceException {
                        boolean removeSection = false;
                        if (!userHasNodeAccess(node, 1)) {
                            // If user doesn't have READ rights, remove from
                            // DOM...

                            Node parentNode = node.getParentNode();
                            if (null != parentNode) {
                                parentNode.removeChild(node);
                            }

                            removeSection = true;
                        }

                        // Returning 1 tells the walker this node was detached from its parent, as
                        // the callback contract requires.
                        return (removeSection ? 1 : 0);
                    }

                    public int finishLevel(int depth) throws ServiceException {
                        return 0;
                    }

                    public void finish() {
                        // nothing to reset
                    }
                };

                // Clone DOM for adjustment, but only if security checks are
                // actually needed.
                siteDoc = (Document) siteinfo.m_projectDom.cloneNode(true);
                // Nodes are removed from the copy only, since siteinfo.m_projectDom is shared by
                // every request holding a read reservation on this site.
                Node projectNode = getFirstChildElementWithName(siteDoc,
                        "project");
                // Drop the non-hierarchy sections from the copy
                String[] skipNodes = new String[] { "customPropertyDefinitions",
                        "assetCategories", "declaredPages" };
                for (int i = 0; i < skipNodes.length; ++i) {
                    Node node = getFirstChildElementWithName(projectNode,
                            skipNodes[i]);
                    if (node != null) {
                        projectNode.removeChild(node);
                    }
                }

                StandardHierarchyWalker walker = new StandardHierarchyWalker(callback,
                        false);
                walker.walk(projectNode);
            }

            // Serialize the DOM
            StringWriter out = new StringWriter();
            StreamResult streamResult = new StreamResult(out);

            saveDom(siteDoc, streamResult);

            String siteXML = out.toString();

            m_binder.putLocal("siteXml", siteXML);

            // handle binder token changes (siteChangeToken)
            addSiteChangeTokenToBinder(siteinfo);
        } finally {
            releaseSiteInfo(siteinfo, false);
        }
    }

    /**
     * Returns a HashMap of Site Information obtained by the various service
     * calls.
     * 
     * keys: "dDocName" - "projectXml"
     * 
     * @param siteId
     *            site of interest
     * @return site information hash
     * @throws ServiceException
     */
    public static Map getProjectInfomationMap(String siteId)
            throws ServiceException {
        // create a map to hold all of the site information
        Map infoMap = new HashMap();

        // Runs with its own service rather than a request's; if no handler is registered under
        // that name the map comes back empty. The handler found must also be an
        // SSHierarchyServiceHandler for the cast below.
        try {
            Service service = SSCommon.createService();
            SSServiceHandler handler = (SSServiceHandler) service
                    .getHandler("jalvivex.SSServiceHandler");

            if (handler != null) {
                (handler).init(service);
                ((SSHierarchyServiceHandler) handler)
                        .fillProjectInformationMap(siteId, infoMap);
            }

        } catch (DataException e) {
            throw new ServiceException(e);
        }
        return infoMap;
    }

    /**
     * populates a map with site information obtained by the various service
     * calls.
     * 
     * keys: "dDocName" - "projectXml"
     * 
     * @param siteId
     *            site of interest
     * @param infoMap
     *            map to be populated
     */
    protected void fillProjectInformationMap(String siteId, Map infoMap)
            throws ServiceException {
        SiteInfo siteinfo = reserveSiteInfo(siteId, false, null, false);
        try {
            infoMap.put("dDocName", siteinfo.m_dDocName);

            Document siteDoc = siteinfo.m_projectDom;
            StringWriter out = new StringWriter();
            StreamResult streamResult = new StreamResult(out);
            // The whole project DOM is serialized, with no node filtering.
            saveDom(siteDoc, streamResult);
            String siteXML = out.toString();

            infoMap.put("projectXml", siteXML);
        } finally {
            releaseSiteInfo(siteinfo, false, null);
        }
    }

    /**
     * Get all node properties.
     * 
     * @param evaluateProperties
     *            Evaluate properties, defaults to true.
     * @return properties associated with this node
     */
    public void getAllNodeProperties() throws ServiceException {
        String siteId = m_binder.getLocal("siteId");

        SiteInfo siteInfo = reserveSiteInfo(siteId, false);
        try {
            String nodeId = m_binder.getLocal("nodeId");
            Node node = getNode(siteInfo, nodeId);

            // Level 1 is the read check.
            verifyNodeSecurity(node, 1);

            Properties props = getNodeAttributesAsProperties(node);
            // Evaluate properties
            String reqEvalStr = m_binder.getLocal("evaluateProperties");
            boolean evaluate = StringUtils.convertToBool(reqEvalStr, true);
            if (evaluate) {
                evaluateCustomPropertyValues(siteInfo, props);
            }

            // Get friendly and absolute urls
            getNodeFriendlyUrls(siteInfo.m_siteId, nodeId, props);

            // Get node hit counts if requested
            String reqShowTrackerHitCountStr = m_binder
                    .getLocal("showTrackerHitCounts");
            if (StringUtils
                    .convertToBool(reqShowTrackerHitCountStr, false)) // defaults
                                                                      // to
                                                                      // no
                                                                      // tracker
                                                                      // data
            {
                String queryName = null;
                String numDaysStr = null;
                int nDays = 0;

                numDaysStr = m_binder.getLocal("numDaysToCount");

                if (numDaysStr != null && numDaysStr.length() > 0) {
                    // A non-numeric numDaysToCount throws NumberFormatException out of the
                    // service; zero or less means all-time counts.
                    nDays = Integer.parseInt(numDaysStr);
                }

                DataBinder tBinder = new DataBinder();
                tBinder.putLocal("trackerSiteId", siteInfo.m_siteId);
                tBinder.putLocal("trackerNodeId", nodeId);
                if (nDays > 0) {
                    queryName = "QssNodeHitCountDateRange";
                    GregorianCalendar cal = new GregorianCalendar();
                    Date endDate = cal.getTime();
                    // The range runs from nDays days before now up to now; nDays 7 counts the
                    // preceding week.
                    cal.add(Calendar.DATE, -1 * nDays);
                    Date startDate = cal.getTime();
                    tBinder.putLocalDate("startDate", startDate);
                    tBinder.putLocalDate("endDate", endDate);
                } else {
                    queryName = "QssNodeHitCount";
                }

                // "0" when the query returns no row, "-1" when it fails with a DataException.
                String hits = "0";
                try {
                    ResultSet rSet = m_service.getWorkspace().createResultSet(
                            queryName, tBinder);
                    if (null != rSet && false == rSet.isEmpty()) {
                        int fieldIndex = ResultSetUtils
                                .getIndexMustExist(rSet, "hits");
                        hits = rSet.getStringValue(fieldIndex);
                    }
                } catch (DataException ddex) {
                    hits = "-1";
                }

                props.put("nodeHitCount", hits);
            }
            // Publish the node properties as result sets
            addAllPropertiesToBinder(nodeId, props, m_binder);
        } finally {
            releaseSiteInfo(siteInfo, false);
        }
    }

    /**
     * Add all properties (given Properties to add) to the binder.
     * 
     * @param nodeId
     *            node id of interest
     * @param props
     *            properties to add to binder
     * @param binder
     *            binder to be updated
     */
    protected void addAllPropertiesToBinder(String nodeId, Properties props,
            DataBinder binder) {
        DataResultSet drset = null;

        // StandardProperties gets one row holding only nodeId, and only when nodeId is non-null.
        if (nodeId != null) {
            Vector fields = new Vector();
            Vector values = new Vector();
            String oneField = "nodeId";
            fields.addElement(oneField);
            String oneValue = nodeId;
            values.addElement(oneValue);

            if (fields.size() > 0) {
                String[] field_array = new String[fields.size()];
                for (int i = 0; i < fields.size(); i++) {
                    field_array[i] = (String) fields.elementAt(i);
                }

                drset = new DataResultSet(field_array);
                drset.addRow(values);
            }

            if (drset != null) {
                binder.addResultSet("StandardProperties", drset);
            }
        }

        String label = props.getProperty("label");

        // Add all node property elements we write
        Vector fields = new Vector();
        Vector values = new Vector();
        // define string to hold the names of the fields
        String oneField;
        // define string to hold values of each field
        String oneValue;
        // This 'for' loop retrieves all of the properties and their
        // corresponding values and forms arrays of those elements
        for (Enumeration enumtr = props.keys(); enumtr.hasMoreElements();) {
            // JalviVexProperties gets one row with one column per property; column order follows
            // Hashtable key enumeration.
            oneField = (String) enumtr.nextElement();
            oneValue = (String) props.get(oneField);
            fields.addElement(oneField);
            values.addElement(oneValue);
        }

        if (fields.size() > 0) {
            String[] field_array = new String[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                field_array[i] = (String) fields.elementAt(i);
            }

            drset = new DataResultSet(field_array);
            drset.addRow(values);
        }

        if (drset != null) {
            binder.addResultSet("JalviVexProperties", drset);
        }

    }

    /**
     * Add values from the supplied binder to the binder being manipulated.
     * 
     * @param nodeBinder
     *            the supplied binder
     * @param clearOldProps
     *            whether to clear out old property sets in the service binder
     *            before doing the update
     */
    private void addPropsToServiceBinder(DataBinder nodeBinder,
            boolean clearOldProps) {
        // Each property set found in nodeBinder is merged into the service binder's set of the
        // same name, which is created empty when absent. A DataException is printed and dropped,
        // leaving any merge already done in place.
        try {
            if (clearOldProps) {
                m_binder.removeResultSet("StandardProperties");
                m_binder.removeResultSet("JalviVexProperties");
            }
            DataResultSet newPropsSet = null;
            DataResultSet oldPropsSet = null;
            ResultSet srcPropSet = null;

            // Add new property sets, merging with old ones as necessary
            srcPropSet = nodeBinder.getResultSet("StandardProperties");
            if (srcPropSet != null) {
                oldPropsSet = (DataResultSet) m_binder
                        .getResultSet("StandardProperties");
                if (oldPropsSet == null) {
                    oldPropsSet = new DataResultSet();
                }
                newPropsSet = (DataResultSet) srcPropSet;
                mergeResultSets(oldPropsSet, newPropsSet);
                m_binder.addResultSet("StandardProperties", oldPropsSet);
            }
            srcPropSet = nodeBinder.getResultSet("JalviVexProperties");
            if (srcPropSet != null) {
                oldPropsSet = (DataResultSet) m_binder
                        .getResultSet("JalviVexProperties");
                if (oldPropsSet == null) {
                    oldPropsSet = new DataResultSet();
                }
                newPropsSet = (DataResultSet) srcPropSet;
                mergeResultSets(oldPropsSet, newPropsSet);
                m_binder.addResultSet("JalviVexProperties", oldPropsSet);
            }
        } catch (DataException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param ds1
     *            the dataSet to update
     * @param ds2
     *            the dataSet to merge in with ds1
     * @throws DataException
     */
    private void mergeResultSets(DataResultSet ds1, DataResultSet ds2)
            throws DataException {
        // Either set being null makes this a no-op.
        if (ds1 == null || ds2 == null) {
            return;
        }
        // Values are matched by field name, so ds2 may order its columns differently. For example,
        // ds2 fields (c, b) with row (4, 3) add a ds1 row whose b is 3 and c is 4. Fields ds2
        // lacks keep whatever createEmptyRow put there.
        ds1.mergeFields(ds2);
        if (!ds2.isEmpty()) {
            int numColumns = ds2.getNumFields();

            // Add rows in ds2 to ds1, one row at a time
            for (ds2.first(); ds2.isRowPresent(); ds2.next()) {
                Vector newRow = ds1.createEmptyRow();
                for (int j = 0; j < numColumns; j++) {
                    String fieldName = ds2.getFieldName(j);
                    FieldInfo fi = new FieldInfo();
                    if (ds1.getFieldInfo(fieldName, fi)) {
                        newRow.setElementAt(ds2.getStringValue(j), fi.m_index);
                    }
                }
                ds1.addRow(newRow);
            }
        }
    }

	/**
	 * Verifies that the user can access the particular node.  Accepts single permission.
	 */
	protected void verifyNodeSecurity(Node node, int userRights) throws ServiceException
	{
		boolean hasAccess = false;
		boolean bAddSecurityIDValues = m_bAddSecurityIDValues;
		try 
		{
			String dSecurityGroup = getNodePropertyAllowMissing(node, "dSecurityGroup");
			Node parentNode = node.getParentNode();
			// Stops once the node directly below the document root is reached
			if (dSecurityGroup == null && parentNode != null && parentNode.getParentNode() != null) 
			{
				// search further up the tree
				if (parentNode != null)
				{
					verifyNodeSecurity(parentNode, userRights);
					// Reaching this line means the ancestor check passed, because
					// verifyNodeSecurity throws on denial instead of returning false.
					hasAccess = true;
				}
			}
			else
			{
				// The field order sets the column order of the SecurityInfo row; with the
				// workaround flag dID comes first and is later forced to "0" whatever the node
				// holds.
				String[] fieldNames = (bAddSecurityIDValues) ? securityResultSetFieldsWithRMWorkaround : securityResultSetFields;
				DataResultSet securityInfo = new DataResultSet(fieldNames);

				Vector securityRow = securityInfo.createEmptyRow();
				for (int i=0; i<fieldNames.length; ++i)
				{
					String fieldName = fieldNames[i];
					String fieldValue = getNodePropertyAllowMissing(node, fieldName);
					if (bAddSecurityIDValues && fieldName.equals("dID"))
					{
						fieldValue = "0";
					}
					// An attribute absent from the node leaves that column at the value
					// createEmptyRow gave it, so a node without dDocAccount is still checked with
					// an empty account.
					if (fieldValue != null)
					{
						securityRow.setElementAt(fieldValue, i);
					}
				}
				securityInfo.addRow(securityRow);

				DataBinder secBinder = new DataBinder();
				secBinder.addResultSet("SecurityInfo", securityInfo);

				hasAccess = m_service.checkAccess(secBinder, securityInfo, userRights);
			}
		}
		catch(ServiceException se)
		{
			// ServiceExceptions are rethrown unchanged so an ancestor's -18 denial reaches the
			// caller as is; anything else is wrapped so callers only deal with ServiceException.
			throw se;
		}
		catch (Exception e) // do not allow malformed exceptions to pass through
		{
			throw new ServiceException(e);
		}
		if (!hasAccess)
		{
			if (SystemUtils.isActiveTrace("jalvivex"))
			{
				String msg = "Node Access Denied: Desired Permissions = " + userRights;
				String nodeId = getNodePropertyAllowMissing(node, "nodeId");
				if (nodeId != null)
				{
					msg += ", nodeId = " + nodeId;
				}
				if (SystemUtils.m_verbose)
				{
					StringWriter strw = new StringWriter();
					PrintWriter prntw = new PrintWriter(strw);
					new SecurityException(msg).printStackTrace(prntw);
					msg = strw.toString();
				}
				SystemUtils.trace("jalvivex", msg);
			}
			// Don't log an error because the error is sent to the client.
			String message = LocaleUtils.encodeMessage("csNodeNoAccess", null);
			// Code -18 marks a denial; callers that turn the check into a boolean catch every
			// ServiceException, not only this one.
			throw new ServiceException(-18, message);
		}
	}

	/**
	 * Reports whether the user can access the particular node.  Accepts single permission.
	 */
	boolean userHasNodeAccess(String siteId, String nodeId, int userRights) throws ServiceException
	{
		boolean bHasNodeAccess = false;
		// Local data is snapshotted and restored in the outer finally, so values written to the
		// binder during the check do not leak into the request even when reservation or lookup
		// throws.
		Properties savedProps = (Properties)m_binder.getLocalData().clone();
		try
		{
			SiteInfo si = reserveSiteInfo(siteId, /*bWrite*/false);
			try
			{
				Node node = getNode(si, nodeId);
				try
				{
					verifyNodeSecurity(node, userRights);
					bHasNodeAccess = true;
				}
				catch(ServiceException e)
				{
					// Only a denial becomes false; a failure to reserve the site or find the node
					// still propagates as an exception.
					bHasNodeAccess = false;
				}
			}
			finally
			{
				releaseSiteInfo(si, /*bSave*/false);
			}
		}
		finally
		{
			m_binder.setLocalData(savedProps);
		}
		return bHasNodeAccess;
	}

	/**
	 * Reports whether the user can access (read permission) the particular node
	 */
	protected boolean userHasNodeReadAccess(Node node)
	{
		return userHasNodeAccess(node, 1);
	}

	/**
	 * Reports whether the user can access the particular node
	 */
	protected boolean userHasNodeAccess(Node node, int userRights)
	{
		boolean bHasNodeAccess = false;
		Properties savedProps = (Properties)m_binder.getLocalData().clone();
		try 
		{
			// A null node yields false rather than an exception.
			if (node != null)
			{
				verifyNodeSecurity(node, userRights);
				bHasNodeAccess = true;
			}
		}
		catch(ServiceException se)
		{
			bHasNodeAccess = false;
		}
		finally
		{		
			m_binder.setLocalData(savedProps);
		}
		return bHasNodeAccess;
	}

	static public String getNodePropertyAllowMissing(Node node, String propName)
	{
		String propVal = null;
		try
		{
			if (node instanceof Element)
			{
				Element element = (Element)node;
				// The attribute node is tested first because getAttribute returns "" for an absent
				// attribute, and callers need null for "missing" and "" for "present but empty".
				if (element.getAttributeNode(propName) != null) {
					propVal = element.getAttribute(propName);
				}
			}
		}
		catch(Exception e)
		{	
			e.printStackTrace();
			propVal = null;
		}
		return propVal;
	}

	public String getNodePropertyMustExist(Node node, String propName)
		throws ServiceException
	{
		String propVal = getNodePropertyAllowMissing(node, propName);
		if (propVal == null)
		{
			String msg = LocaleUtils.encodeMessage("csRequiredPropertyMissing", null, propName);
			m_service.createServiceException(null /*baseException*/, msg);
		}
		return propVal;
	}

	public void getSiteRelativeUrl() throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");
		String relUrl = getSiteRelativeUrl(siteId, nodeId, /*bVerifyAccess*/true);
		m_binder.putLocal("siteRelativeUrl", relUrl);
	}

	/**
	 * Report the site relative url, ie, First/Second/ , for a given site for the
	 * particular nodeId.
	 */
	public String getSiteRelativeUrl(String siteId, String nodeId, boolean bVerifyAccess) throws ServiceException
	{
		String relUrl = null;
		SiteInfo si = reserveSiteInfo(siteId, /*bWrite*/false);
		try
		{
			Node node = getNode(si, nodeId);
			if (bVerifyAccess)
			{
				verifyNodeSecurity(node, 1);
			}
			relUrl = getSiteRelativeUrl(siteId, node);
		}
		finally
		{
			releaseSiteInfo(si, /*bSave*/false);
		}
		// Callers always get a string, "" for the site root.
		if (relUrl == null)
		{
			relUrl = "";
		}
		return relUrl;
	}

	protected String getSiteRelativeUrl(String siteId, Node node)
	{
		String siteRelativeUrlPiece;
		String siteRelativeUrl = "";
		while(node != null)
		{
			// Walks from the node up to the site; the site node itself has no parent section and
			// adds nothing, so the site root gives "". Example: Second under First under the site
			// gives "First/Second/", always ending in "/" when not empty.
			Node parentSection = getParentSection(node);
			if (parentSection != null) // we are not the site itself
			{
				siteRelativeUrlPiece = getNodePropertyAllowMissing(node, "urlDirName");
				// urlDirName wins; label is the fallback, and a section with neither is left out
				// of the path.
				if (siteRelativeUrlPiece == null || siteRelativeUrlPiece.equals(""))
					siteRelativeUrlPiece = getNodePropertyAllowMissing(node, "label");
				if (siteRelativeUrlPiece != null && !siteRelativeUrlPiece.equals("")) 
					siteRelativeUrl = siteRelativeUrlPiece + "/" + siteRelativeUrl;
			}
			node = parentSection;
		}
		return siteRelativeUrl;
	}	

	public void getServerRelativeUrl() throws ServiceException
	{
		String targetSiteId = m_binder.getLocal("targetSiteId");
		String targetNodeId = m_binder.getLocal("targetNodeId");
		String relUrl = getServerRelativeUrl(targetSiteId, targetNodeId, /*bVerifyAccess*/true);
		m_binder.putLocal("serverRelativeUrl", relUrl);
	}

	/**
	 * Report the server relative url, ie, /site/First/Second/ , for a given site for the
	 * particular nodeId.
	 */
	public String getServerRelativeUrl(String siteId, String nodeId, boolean bVerifyAccess) throws ServiceException
	{
		String relUrl = null;
		SiteInfo si = reserveSiteInfo(siteId, /*bWrite*/false);
		try
		{
			Node node = getNode(si, nodeId);
			if (bVerifyAccess)
			{
				verifyNodeSecurity(node, 1);
			}
			relUrl = getServerRelativeUrl(siteId, node);
		}
		finally
		{
			releaseSiteInfo(si, /*bSave*/false);
		}
		if (relUrl == null)
		{
			relUrl = "";
		}
		return relUrl;
	}

	protected String getServerRelativeUrl(String siteName, Node node)
	{
		String siteRelUrl = getSiteRelativeUrl(siteName, node);
		String serverRelSiteRoot;
		try {
			// Any failure to work out the site root falls back to "/", so the result is still
			// server relative. Example: "/site/" + "First/Second/" = "/site/First/Second/".
			serverRelSiteRoot = getServerRelativeSiteRoot(siteName);
		} catch (ServiceException e) {
			// Fall back to the server root
			serverRelSiteRoot = "/";
		}
		String serverRelUrl = serverRelSiteRoot + siteRelUrl;
		return serverRelUrl;
	}

	public void getSiteRelativePublishUrl() throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");
		String relUrl = getSiteRelativePublishUrl(siteId, nodeId, /*bModify*/false, /*bVerifyAccess*/true);
		m_binder.putLocal("siteRelativePublishUrl", relUrl);
	}

	public String getSiteRelativePublishUrl(String siteId, String nodeId) throws ServiceException
    {
		return getSiteRelativePublishUrl(siteId, nodeId, /*bModify*/false, /*bVerifyAccess*/false);
    }

	/**
	 * Report the site relative url, ie, First/Second/Third.htm , for a given site for the
	 * particular nodeId. bVerifyAccess must be true if binder's user is not the site root user.
	 */
	public String getSiteRelativePublishUrl(String siteId, String nodeId, boolean bModify, boolean bVerifyAccess) throws ServiceException
	{
		// The page name and the folder are looked up separately, each reserving the site and
		// checking access on its own.
		String nodeUrlFileName = getUrlPageName(siteId, nodeId, bModify, bVerifyAccess);
		String siteRelUrl = getSiteRelativeUrl(siteId, nodeId, bVerifyAccess);
		// The slash is added only to a non-empty folder, so a page at the site root is just its
		// file name, not "/Third.htm".
		if (siteRelUrl.length() > 0  && siteRelUrl.charAt(siteRelUrl.length()-1) != '/')
		{
			siteRelUrl += "/";
		}
		String siteRelPubUrl = siteRelUrl + nodeUrlFileName;
		return siteRelPubUrl;
	}
	
	public String getSiteRelativePublishUrl(String siteId, Node node)
	{
		String nodeUrlFileName = getUrlPageName(node);
		String siteRelUrl = getSiteRelativeUrl(siteId, node);
		if (siteRelUrl.length() > 0  && siteRelUrl.charAt(siteRelUrl.length()-1) != '/')
		{
			siteRelUrl += "/";
		}
		String siteRelPubUrl = siteRelUrl + nodeUrlFileName;
		return siteRelPubUrl;
	}	

	public void getServerRelativePublishUrl() throws ServiceException
	{
		String targetSiteId = m_binder.getLocal("targetSiteId");
		String targetNodeId = m_binder.getLocal("targetNodeId");
		String relUrl = getServerRelativePublishUrl(targetSiteId, targetNodeId, /*bModify*/false, /*bVerifyAccess*/true);
		m_binder.putLocal("serverRelativePublishUrl", relUrl);
	}

	public String getServerRelativePublishUrl(String siteId, String nodeId) throws ServiceException
    {
		return getServerRelativePublishUrl(siteId, nodeId, /*bModify*/false, /*bVerifyAccess*/false);
    }

	/**
	 * Report the server relative url, ie, /site/First/Second/Third.htm , for a given site for the
	 * particular nodeId. bVerifyAccess must be true if binder's user is not the site root user.
	 */
	public String getServerRelativePublishUrl(String siteId, String nodeId
		, boolean bModify, boolean bVerifyAccess) throws ServiceException
	{
		String nodeUrlFileName = getUrlPageName(siteId, nodeId, bModify, bVerifyAccess);
		String serverRelUrl = getServerRelativeUrl(siteId, nodeId, bVerifyAccess);
		// Example: "/site/First/Second/" + "Third.htm" = "/site/First/Second/Third.htm".
		if (serverRelUrl != null && serverRelUrl.length() > 0 && serverRelUrl.charAt(serverRelUrl.length()-1) != '/')
		{
			serverRelUrl += "/";
		}
		String serverRelPubUrl = serverRelUrl + nodeUrlFileName;
		return serverRelPubUrl;
	}

	public String getServerRelativePublishUrl(String siteId, Node node)
	{
		String nodeUrlFileName = getUrlPageName(node);
		String serverRelUrl = getServerRelativeUrl(siteId, node);
		if (serverRelUrl != null && serverRelUrl.length() > 0 && serverRelUrl.charAt(serverRelUrl.length()-1) != '/')
		{
			serverRelUrl += "/";
		}
		String serverRelPubUrl = serverRelUrl + nodeUrlFileName;
		return serverRelPubUrl;
	}	

	public void getServerRelativeSiteRoot() throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		String serverRelativeSiteRoot = getServerRelativeSiteRoot(siteId);
		m_binder.putLocal("serverRelativeSiteRoot", serverRelativeSiteRoot);
	}
	public String getServerRelativeSiteRoot(String siteId) throws ServiceException
	{
		boolean bIsPreviewingSite = false;
		// A different site id in the request (compared without case) means the link points at
		// another site than the one being served; such links skip the prefix, folder, browser host
		// and domain rules below and use the default address.
		String binderSiteId = m_binder.getLocal("siteId");
		// If we are redirecting the old URL, then use the source site id
		if ("1".equals(m_binder.getLocal("redirectOldUrl")))
		{
			binderSiteId = m_binder.getLocal("ssSourceSiteId");
		}
		if (binderSiteId != null && binderSiteId.length() > 0)
		{
			if (!binderSiteId.equalsIgnoreCase(siteId))
				bIsPreviewingSite = true;
		}

		if (!bIsPreviewingSite)
		{		
			// Order of precedence: ssUrlPrefix, folder when ssUrlType is "2", browser host alias,
			// site domain when ssUrlType is "1", folder when a browser host is known, then the
			// default site address.
			String urlPrefix = m_binder.getLocal("ssUrlPrefix");
			if (urlPrefix != null && urlPrefix.length() > 0)
			{
				SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned " +
					"ssUrlPrefix '" + urlPrefix + "' for site '" + siteId + "'.");
				return urlPrefix;
			}
		}

		String urlType = m_binder.getLocal("ssUrlType");
		if (!bIsPreviewingSite)
		{
			SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: generating link" + 
				" to site '" + siteId + "' with url type '" + urlType + "'.");
		}

		if (!bIsPreviewingSite && urlType != null && urlType.equals("2"))
		{
			String sitePart = "/" + SSUrlMap.getSiteFolderName(siteId) + "/";
			
			SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned folder " + 
				"prefix '" + sitePart + "' for site '" + siteId + "'."); 
			
			return sitePart;
		}

		String browserServerPort = null;
		if (!bIsPreviewingSite)
		{
			if (m_bCheckBrowserForSiteRoot)
			{
				browserServerPort = SSCommon.getBrowserProtocolDomainPort(m_service, null);
				
				SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: generating link" + 
					" to site '" + siteId + "' from browser host '" + browserServerPort + "'.");
			}
			if (browserServerPort != null && browserServerPort.length() != 0)
			{
				int iProtocol = browserServerPort.indexOf("://");
				if (iProtocol != -1)
				{
					browserServerPort = browserServerPort.substring(iProtocol + "://".length());
				}

				// See if there is an alias redirect for the browser (especially needed for host headers)
				String rootSlashSite = SSUrlMap.getDomainWithHostPrefix(siteId, browserServerPort);
				if (rootSlashSite != null && rootSlashSite.length() != 0)
				{
					rootSlashSite = getServerRelativeRootFromDomain(rootSlashSite);
					
					SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned" + 
						" domain suffix '" + rootSlashSite + "' for site '" + siteId + "'."); 

					return rootSlashSite;
				}
			}
		}

		String rootSlashSite = null;
		String[] siteName = new String[1];
		if (!bIsPreviewingSite)
		{
			SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: checking for domains for '" +
				siteId + "'."); 
		}
		if (!bIsPreviewingSite && urlType != null && urlType.equals("1"))
		{
			String siteDomain = SSUrlMap.getSiteDomain(siteId);
			if (siteDomain != null)
			{
				rootSlashSite = getServerRelativeRootFromDomain(siteDomain);

				SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned domain " + 
					"root '" + rootSlashSite + "'.");
				return rootSlashSite;
			}
		}
		else if (!bIsPreviewingSite && browserServerPort != null && browserServerPort.length() != 0)
		{
			// Use the url folder as site root
			rootSlashSite = "/" + SSUrlMap.getSiteFolderName(siteId) + "/"; 
			SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned folder " +
				"suffix '" + rootSlashSite + "' for site '" + siteId + "'."); 
			return rootSlashSite;
		}
		String defaultSiteRoot = null;
		// The default address fills siteName[0]; true means it is a domain whose path part is
		// used, false means it is a bare folder name to wrap in slashes.
		if (SSUrlMap.getDefaultSiteAddress(siteId, siteName))
		{
			defaultSiteRoot = getServerRelativeRootFromDomain(siteName[0]);
		}
		else
		{
			defaultSiteRoot = "/" + siteName[0] + "/";
		}

		SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned default suffix '" + 
			defaultSiteRoot + "' for site '" + siteId + "'.");

		return defaultSiteRoot;
	}

	public static String getServerRelativeRootFromDomain(String domain)
	{
		// Only the part from the first '/' on is kept, with a trailing '/'. Example:
		// "host:80/site" gives "/site/", "host" gives "/".
		String rootSlashSite = "/";
		if (domain != null)
		{
			int iRootSlashSite = domain.indexOf('/');
			if (iRootSlashSite != -1)
			{
				rootSlashSite = domain.substring(iRootSlashSite);
				if (!rootSlashSite.endsWith("/"))
				{
					rootSlashSite += '/';
				}
			}
		}
		return rootSlashSite;
	}

    /**
     * reports the Node Path To Site as a 'vector' of nodeIds.
     * The first entry in the vector is the site root node and the last entry is
     * the specified node.
     */
	public Vector getNodePathToSite(String siteId, String nodeId)
	{
		Vector nodePath = null;
		SiteInfo si = null;
		try
		{
			si = reserveSiteInfo(siteId, /*bWrite*/ false);
			try
			{
				nodePath = getNodePathToSite(si, nodeId);
			}
			finally
			{
				releaseSiteInfo(si, /*bSave*/ false);
			}
		}
		catch(ServiceException se)
		{
			nodePath = null;
		}
		return nodePath;
	}

    /**
     * reports the Node Path To Site as a 'vector' of nodeIds.
     * The first entry in the vector is the site root node and the last entry is
     * the specified node.
     */
	public Vector getNodePathToSite(SiteInfo si, String nodeId)
	{
		Vector nodePath = null;
		try
		{
			Node siteRootNode = getHierarchyRootNode(si);
			Node node = getNode(si, nodeId);
			// A missing root or node gives null, not an empty path.
			if (siteRootNode != null && node != null)
			{
				nodePath = new Vector();
				// The requested node is the last entry; when it is the root the path has this one
				// entry.
				nodePath.insertElementAt(nodeId, 0);
				if (node != siteRootNode)
				{
					do
					{
						node = getParentSection(node);
						if (node != null)
						{
							String nodeIdPiece = getNodePropertyAllowMissing(node, "nodeId");
							if (nodeIdPiece != null)
							{
								// Ancestors are inserted at the front so the site root ends up
								// first; a section without nodeId is left out. The loop ends on
								// identity with the root node.
								nodePath.insertElementAt(nodeIdPiece, 0);
							}
						}
					}
					while(node != siteRootNode);
				}
			}
		}
		catch(ServiceException se)
		{
			nodePath = null;
		}
		return nodePath;
	}

	/**
	 * <p>This service marks a site as being stopped.  The site is unloaded from 
	 * memory.  When producing a site, if the site is stopped, an error file is displayed.  
	 * Once the site is restarted, the original files are served out.</p>
	 */
	public void stopSite() throws ServiceException, DataException 
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		SystemUtils.trace("jalvivex-projects", "Stopping site: " + siteId);
		stopSiteEx(siteId, true);
	}

	
	/**
	 * Stops a running site.  
	 */
	public void stopSiteEx(String siteId, boolean bMarkSiteAsStopped) throws ServiceException
	{
		SiteInfo siteInfo = null;
		// The site map is reserved for writing before the site itself and released after it, so
		// the stop cannot interleave with other changes to the map.
		reserveSiteInfoMap(true);
		try
		{
			siteInfo = reserveSiteInfo(siteId, /*bWrite*/ true);
			try
			{
				// The label, doc name and error page are captured before unloadSite drops the
				// site's data from memory.
				StoppedSiteInfo stoppedSiteInfo = new StoppedSiteInfo();
				stoppedSiteInfo.m_siteId = siteInfo.m_siteId;
				stoppedSiteInfo.m_dDocName = siteInfo.m_dDocName;
				stoppedSiteInfo.m_siteLabel = getSiteLabelAllowMissing(siteInfo);

				Node projectRootNode = getProjectRootNode(siteInfo);
				if (projectRootNode != null)
				{
					stoppedSiteInfo.m_stoppedErrorPageDocName = 
						getNodePropertyAllowMissing(projectRootNode, "stoppedStateDocName");
				}
				if (bMarkSiteAsStopped)
				{
					try
					{
						FieldInfo fi = new FieldInfo();
						DataResultSet drset = loadStoppedSites();
						if (drset != null && drset.getFieldInfo("siteId", fi))
						{
							String sSiteIdLower = siteId.toLowerCase();
							Vector siteIdInList = drset.findRow(fi.m_index, sSiteIdLower);
							if (siteIdInList != null) 
							{
								// An existing row for the site is removed first so re-stopping
								// replaces the entry instead of duplicating it.
								drset.deleteCurrentRow();
							}
							Vector v = drset.createEmptyRow();
							// Column 0 holds the site id and column 1 the label, following the
							// stopped sites list layout.
							v.setElementAt(siteId, 0);
							if (stoppedSiteInfo.m_siteLabel != null && v.size() >= 1)
							{
								v.setElementAt(stoppedSiteInfo.m_siteLabel, 1);
							}
							drset.addRow(v);
							saveStoppedSites(drset);
						}
					}
					catch (Exception excText)
					{
						excText.printStackTrace();
					}
				}

				unloadSite(siteInfo, /*bSaveSiteLabelMap*/false);
	
				// always add the siteId to the stopped sites list
				String sSiteIdLower = siteId.toLowerCase();
				// The in-memory entry is keyed by lower case id and is added even when
				// bMarkSiteAsStopped is false.
				m_htStoppedSiteIdToStoppedSiteInfo.put(sSiteIdLower, stoppedSiteInfo);
			}
			finally
			{
				releaseSiteInfo(siteInfo, /*bSave*/ true);
			}
		}
		finally
		{
			releaseSiteInfoMap(true);
		}
	}

	/**
	 * Restarts (starts) a stopped site: removes it from the stopped sites list
	 * and loads its project again.
	 */ 
	public void restartSite() throws ServiceException, DataException 
	{
		String sSiteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		SystemUtils.trace("jalvivex-projects", "Starting site: " + sSiteId);

		// Check site stopped site list to see if this site is stopped.
		String sBaseProject = null;
		StoppedSiteInfo ssi = getStoppedSiteInfo(sSiteId);
		// Nothing happens unless this site has an in-memory stopped entry with a doc name, which
		// is needed to load the project again.
		if (ssi != null)
		{
			if (ssi.m_dDocName != null)
			{
				sBaseProject = ssi.m_dDocName;
			}
		}
		if (sBaseProject != null)
		{
			// remove site from stopped site list
			reserveProjectsDirectory();
			try
			{
				DataResultSet drset = loadStoppedSites();
				FieldInfo fi = new FieldInfo();
				if (drset != null && drset.getFieldInfo("siteId", fi))
				{
					boolean bModified = false;
					// next() is called only when a row is kept, so after a delete the row now at
					// the cursor is examined; every row matching without case is removed.
					for (drset.first(); drset.isRowPresent(); /* calling drset.next() in loop */)
					{
						String sRowSiteId = drset.getStringValue(fi.m_index);
						if (sRowSiteId.compareToIgnoreCase(sSiteId) == 0)
						{
							drset.deleteCurrentRow();
							bModified = true;
						}
						else
						{
							drset.next();
						}
					}
					if (bModified)
					{
						saveStoppedSites(drset);
					}
				}
			}
			catch (Exception excText)
			{
				excText.printStackTrace();
			}
			finally
			{
				releaseProjectsDirectory();
			}

			// Go ahead and start project that was stopped.
			loadProject(sBaseProject);
		}
	}

	/**
	 * Removes entries from the stopped sites list for sites that are neither
	 * loaded nor explicitly stopped.
	 */
	public void cleanStoppedSitesList()
	{
		try 
		{	
			DataResultSet drset = loadStoppedSites();
			FieldInfo fi = new FieldInfo();		
			if (drset != null && drset.getFieldInfo("siteId", fi))
			{
				boolean bStoppedSiteListDirty = false;
				for (drset.first(); drset.isRowPresent(); /* calling drset.next() in loop */)
				{
					String sSiteId = drset.getStringValue(fi.m_index);
					boolean bIsSiteLoaded = siteExists(sSiteId);
					boolean bIsSiteStoppedExplicitly = (getStoppedSiteInfo(sSiteId) != null);

					// A row is kept while its site is loaded or still has an in-memory stopped
					// entry; the list is saved only if a row was removed.
					if (bIsSiteLoaded || bIsSiteStoppedExplicitly)
					{
						drset.next();
					}
					else
					{
						drset.deleteCurrentRow();
						bStoppedSiteListDirty = true;
					}
				}
				if (bStoppedSiteListDirty)
				{
					saveStoppedSites(drset);
				}
			}
		}
		catch (Exception excText)
		{
			excText.printStackTrace();
		}
	}

    //support for "stopped sites".
    //***********************************************************************************

    protected DataResultSet loadStoppedSites()
    throws ServiceException
    {
        Object oLock = null;
        try
        {
            assertLock ("projectsDirReserve");

            DataBinder binder = new DataBinder();
            DataResultSet drsetStoppedSites = null;
            if (ResourceUtils.serializeDataBinder (  getTempProjectsPath(), 
                                                        "stopped_sites.hda", 
                                                        binder, 
                                                        false, 
                                                        false))
            {
				drsetStoppedSites = (DataResultSet)binder.getResultSet ("StoppedSites");
            }
            else
            {
                drsetStoppedSites = new DataResultSet (new String[] { "siteId", "siteLabel" });
            }
    
            return drsetStoppedSites;
        }
        catch (ServiceException ex)
        {
            ex.printStackTrace();
			SystemUtils.error (ex, LocaleUtils.encodeMessage ("csFailedToLoadStoppedSites", null, ex.getMessage()));
            throw ex;
        }
    }   
    protected void saveStoppedSites (DataResultSet drsetStoppedSites)
    throws ServiceException
    {
        try
        {
            assertLock ("projectsDirReserve");

            DataBinder binder = new DataBinder();
            binder.addResultSet ("StoppedSites", drsetStoppedSites);
    
            ResourceUtils.serializeDataBinder ( getTempProjectsPath(), 
                                                "stopped_sites.hda", 
                                                binder, 
                                                true, 
                                                false);
        }
        catch (ServiceException ex)
        {
            ex.printStackTrace();
			SystemUtils.error (ex, LocaleUtils.encodeMessage ("csFailedToSaveStoppedSites", null, ex.getMessage()));
            throw ex;
        }
    }   
    public static StoppedSiteInfo getStoppedSiteInfo (String sSiteId)
    {
        StoppedSiteInfo ssinfo = null;

        if (    (sSiteId != null)
        &&      (sSiteId.length() > 0))
        {
            String sLowercaseSiteId = sSiteId.toLowerCase();
            ssinfo = (StoppedSiteInfo)m_htStoppedSiteIdToStoppedSiteInfo.get (sLowercaseSiteId);
        }

        return ssinfo;
    }



    //navigation script generation methods
    //*********************************************************************

    public void autoGenerateNavJS()
    throws ServiceException
    {   
        if (StringUtils.convertToBool (m_binder.getLocal ("autoGenerateNav"), false) == false)
        {
            return;
        }
        String sSiteId = m_binder.getLocal ("siteId");
        generateNavJS (sSiteId, false);    //do not verify security - autogeneration process, no user
    }

    public void generateNavJS()
    throws ServiceException
    {        
        String sSiteId = m_binder.getLocal ("siteId");
        generateNavJS (sSiteId, true);   //verify security - invoked explicitly by UI
    }

    public void generateNavJS (String sSiteId, boolean bVerifySecurity)
    throws ServiceException
    {
        SiteInfo siteInfo = null;
        boolean bReadOnlyLockReserved = false;
        try
        {
            siteInfo = reserveSiteInfo (sSiteId, false);  //read-only
            bReadOnlyLockReserved = true;

            if (bVerifySecurity)
            {
                Node theRootNode = getHierarchyRootNode (siteInfo);
                verifyNodeSecurity (theRootNode, 2);
            }

            //generate the navigation JS functions that are used by the node-specific data scripts
            generateNavJSFunctions (siteInfo);

            //generate a "sitenavigation.js" script, and store it in its well-defined place
            generateNavJS (siteInfo, null);

            //in addition to the script, generate the equivalent XML and HDA data for the site.
            generateNavXml (siteInfo, null);
            generateNavHda (siteInfo, null, true);    //contributor-only node-set
            generateNavHda (siteInfo, null, false);   //non-contributor-only node-set
        }
        finally
        {
            if (bReadOnlyLockReserved)
            {
                releaseSiteInfo (siteInfo, false);

                siteInfo = null;
                bReadOnlyLockReserved = false;
            }
        }

        //now that the navigation data has been regenerated, discard the cached
        //navigation result sets.
        //Do this using a write-lock.
        boolean bWriteLockReserved = false;
        try
        {
            siteInfo = reserveSiteInfo (sSiteId, true);  //write
            bWriteLockReserved = true;

            siteInfo.m_drsetSiteNav = null;
            siteInfo.m_drsetSiteNavContribOnly = null;
        }
        finally
        {
            if (bWriteLockReserved)
            {
                releaseSiteInfo (siteInfo, true); //write
                siteInfo = null;
                bWriteLockReserved = false;
            }
        }
    }   

    /**
     * The "sitenavigationfunctions.js" script file contains the JavaScript functions
     * that are used by the generated node data script.
     */
    protected void generateNavJSFunctions (SiteInfo siteInfo)
    throws ServiceException
    {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try
        {
            String sSiteDataDirPath = SSCommon.getSiteWeblayoutDir (siteInfo.m_siteId);
            FileUtils.checkOrCreateDirectory (sSiteDataDirPath, 2);

            //generate the function-based definitions script
            String sTempFunctionsFilePath = sSiteDataDirPath + "_temp_" + "sitenavigationfunctions.js";
            String sPermanentFunctionsFilePath = sSiteDataDirPath + "sitenavigationfunctions.js";

            Node projectRootNode = getProjectRootNode (siteInfo);
            String sSiteType = getNodePropertyAllowMissing (projectRootNode, "siteType");
            if (    (sSiteType != null)
            &&      (sSiteType.length() > 0))
            {
                m_binder.putLocal ("siteType", sSiteType);
            }

            fos = new FileOutputStream (sTempFunctionsFilePath);
            osw = new OutputStreamWriter (fos);
  
            Object oLock = null;
            try
            {
                DynamicHtmlMerger merger = (DynamicHtmlMerger)m_service.getPageMerger();
                String sFunctionsScriptResourceValue = merger.evaluateResourceInclude ("ss_sitenavigation_functions");
                if (sFunctionsScriptResourceValue != null)
                {
                    osw.write (sFunctionsScriptResourceValue);
                }
            }
            catch (IOException ioEx)
            {
                ioEx.printStackTrace();
                throw new ServiceException (ioEx);
            }
            catch (IllegalArgumentException ex)
            {
                throw new ServiceException (ex);
            }

            //close the stream now to flush and free resource.
            osw.close(); osw = null;
  
            FileUtils.renameFileEx (new File (sTempFunctionsFilePath), 
                new File (sPermanentFunctionsFilePath), true);
        }
        catch (IOException ioEx)
        {
            throw new ServiceException (ioEx);
        }
        finally
        {
            try
            {
                if (osw != null)
                {
                    osw.close(); osw = null;
                }
                if (fos != null)
                {
                    fos.close(); fos = null;
                }
            }
            catch (IOException ioEx)
            {
                throw new ServiceException (ioEx);
            }
        }   
    }   

    /**
     * The "sitenavigation.js" script file contains the literal definitions of all nodes in the site;
     * once generated, a site's hierarchy will be available to a client browser.
     */
    protected void generateNavJS (SiteInfo siteInfo, HierarchyWalker walker) 
    throws ServiceException
    {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
  
        try
        {
    	    String sSiteDataDirPath = SSCommon.getSiteWeblayoutDir (  siteInfo.m_siteId );
            FileUtils.checkOrCreateDirectory (sSiteDataDirPath, 2);

            //generate the navigation root script
            String sTempNavFilePath = sSiteDataDirPath + "_temp_" + "sitenavigation.js";
            String sPermanentNavFilePath = sSiteDataDirPath + "sitenavigation.js";
			
      	    //this is the URL by which the site navigation script will load - stick it into binder
      	    String sBaseWebRelativePath = SSCommon.getSiteWeblayoutUrl (siteInfo.m_siteId);
            String sSiteNavigationFilePath = sBaseWebRelativePath + "sitenavigation.js";
            m_binder.putLocal ("siteNavUrl", sSiteNavigationFilePath);
         
		    //the root section of the hierarchy.
        	Node theNodeRoot = getHierarchyRootNode (siteInfo);
            
            //the root node must be active.
            boolean bRootNodeActive = StringUtils.convertToBool (getNodePropertyAllowMissing (theNodeRoot, "active"), false);
            if (bRootNodeActive == false)
            {
                String sErrorMsg = LocaleUtils.encodeMessage ("csRootNodeNotActive", null);
                throw new ServiceException (sErrorMsg);
            }
            
      	    fos = new FileOutputStream (sTempNavFilePath);
      	    osw = new OutputStreamWriter (fos);
      	    bw = new BufferedWriter (osw);

            Object oLock = null;
            try
            {
                DynamicHtmlMerger merger = (DynamicHtmlMerger)m_service.getPageMerger();
                String sJSHeaderResourceValue = merger.evaluateResourceInclude ("ss_sitenavigation_js_header");
                if (sJSHeaderResourceValue != null)
                {
                    bw.write (sJSHeaderResourceValue);
                }
            }
            catch (IOException ioEx)
            {
                ioEx.printStackTrace();
                throw new ServiceException (ioEx);
            }
            catch (IllegalArgumentException ex)
            {
                throw new ServiceException (ex);
            }

            //by default, use the standard hierarchy walker.
            if (walker == null)
            {
                walker = new StandardHierarchyWalker (null, false);
            }
    
            walker.setCallback (new NavScriptJSGeneratorHierarchyCallback (   siteInfo,  bw,
																			    "g_navNode_Root",	//root node object var name
																				"g_navNode"));	//all other nodes object var name
        
            walker.walk (theNodeRoot);

      	    //flush output stream, close it.
            bw.close(); bw = null;

            //pass the temp file path so that filters can read the data, if desired.
            m_service.setCachedObject ("navJSTempFilePath", sTempNavFilePath);
            
            //make the site id available to filters.
            m_binder.putLocal ("siteId", siteInfo.m_siteId );
            PluginFilters.filter ("SSAfterGenerateSiteNavJS", m_service.getWorkspace(), m_binder, m_service);

            FileUtils.renameFileEx (new File (sTempNavFilePath), new File (sPermanentNavFilePath), true);  //replace

        }
        catch (DataException dex)
        {
            throw new ServiceException (dex);
        }
        catch (IOException ioEx)
        {
            throw new ServiceException (ioEx);
        }
        finally
        {
            try
            {
                if (bw != null)
                {
                    bw.close(); bw = null;
                }
                if (osw != null)
                {
                    osw.close(); osw = null;
                }
                if (fos != null)
                {
                    fos.close(); fos = null;
                }
            }
            catch (IOException ioEx)
            {
                throw new ServiceException (ioEx);
            }
        }   
        
        //mark the navigation script as up to date.
        setJSOutOfDateFlag (siteInfo.m_siteId, false);
    }
  
    protected void generateNavXml (SiteInfo siteInfo, HierarchyWalker walker) 
    throws ServiceException
    {
        try
        {
    	    String sSiteDataDirPath = SSCommon.getSiteWeblayoutDir (  siteInfo.m_siteId );
            FileUtils.checkOrCreateDirectory (sSiteDataDirPath, 2);

            String sPermanentNavFilePath = sSiteDataDirPath + "sitenavigation.xml";
			
		    //the root section of the hierarchy.
        	Node theNodeRoot = getHierarchyRootNode (siteInfo);
            
            //the root node must be active.
            boolean bRootNodeActive = StringUtils.convertToBool (getNodePropertyAllowMissing (theNodeRoot, "active"), false);
            if (bRootNodeActive == false)
            {
                String sErrorMsg = LocaleUtils.encodeMessage ("csRootNodeNotActive", null);
                throw new ServiceException (sErrorMsg);
            }

            //by default, use the standard hierarchy walker.
            if (walker == null)
            {
                walker = new StandardHierarchyWalker (null, false);
            }
    
            PluginFilters.filter ("SSBeforeGenerateSiteNavXml", m_service.getWorkspace(), m_binder, m_service);

            boolean bIncludeInactiveNodes =  SharedObjects.getEnvValueAsBoolean ("SSIncludeInactiveNodesInNavXML", false);
            bIncludeInactiveNodes = StringUtils.convertToBool (m_binder.getLocal ("IncludeInactiveNodes"), bIncludeInactiveNodes);

            NavScriptXmlDomGeneratorCallback callback = new NavScriptXmlDomGeneratorCallback (  siteInfo,
                                                                                               bIncludeInactiveNodes);            
            
            walker.setCallback (callback);            
            walker.walk (theNodeRoot);

            m_service.setCachedObject ("SSNavXmlDom", callback.m_domDoc);
           
            PluginFilters.filter ("SSAfterGenerateSiteNavXml", m_service.getWorkspace(), m_binder, m_service);

            String sNavXmlTempFileName = (DataBinder.getNextFileCounter()) + ".xml";
            String sNavXmlTempFilePath = SSCommon.getSiteWeblayoutDir (siteInfo.m_siteId) + sNavXmlTempFileName;
            m_binder.addTempFile (sNavXmlTempFilePath);

            saveDomToFile (   callback.m_domDoc,
                              sNavXmlTempFilePath);

            FileUtils.renameFileEx (  new File (sNavXmlTempFilePath), 
                                      new File (sPermanentNavFilePath), 
                                      true);  //replace
        }
        catch (DataException dex)
        {
            throw new ServiceException (dex);
        }
    }  
    protected void generateNavHda (   SiteInfo siteInfo, 
                                      HierarchyWalker walker, 
                                      boolean bContributorOnlyNodeSet) 
    throws ServiceException
    {
        try
        {
    	    String sSiteDataDirPath = SSCommon.getSiteWeblayoutDir (  siteInfo.m_siteId );
            FileUtils.checkOrCreateDirectory (sSiteDataDirPath, 2);

            String sSiteNavHdaFileName = bContributorOnlyNodeSet ?
                                            "sitenavigation_co.hda" :
                                            "sitenavigation.hda";
            
            String sSiteNavHdaTempFileName = "_temp_" + sSiteNavHdaFileName;
			
		    //the root section of the hierarchy.
        	Node theNodeRoot = getHierarchyRootNode (siteInfo);
            
            //the root node must be active.
            boolean bRootNodeActive = StringUtils.convertToBool (getNodePropertyAllowMissing (theNodeRoot, "active"), false);
            if (bRootNodeActive == false)
            {
                String sErrorMsg = LocaleUtils.encodeMessage ("csRootNodeNotActive", null);
                throw new ServiceException (sErrorMsg);
            }

            //by default, use the standard hierarchy walker.
            if (walker == null)
            {
                walker = new StandardHierarchyWalker (null, false);
            }
    
            PluginFilters.filter ("SSBeforeGenerateSiteNavResultSet", m_service.getWorkspace(), m_binder, m_service);
            
            //the global env value is the default; the request may override it.
            boolean bIncludeInactiveNodes =  SharedObjects.getEnvValueAsBoolean ("SSIncludeInactiveNodesInNavResultSet", false);
            bIncludeInactiveNodes = StringUtils.convertToBool (m_binder.getLocal ("IncludeInactiveNodes"), bIncludeInactiveNodes);
            
            NavScriptResultSetGeneratorHierarchyCallback callback = new NavScriptResultSetGeneratorHierarchyCallback (  siteInfo,
                                                                                                bContributorOnlyNodeSet,
                                                                                                bIncludeInactiveNodes);     

            walker.setCallback (callback);            
            walker.walk (theNodeRoot);

            m_service.setCachedObject ("SSNavResultSet", callback.m_navResultSet);
            
            PluginFilters.filter ( "SSAfterGenerateSiteNavResultSet", 
                                    m_service.getWorkspace(), 
                                    m_binder, 
                                    m_service);

            DataBinder binder = new DataBinder();
            binder.addResultSet (   "JalviVexNavNodes", 
                                    callback.m_navResultSet);

            ResourceUtils.serializeDataBinder ( sSiteDataDirPath,
                                                sSiteNavHdaTempFileName,
                                                binder, 
                                                true, 
                                                false);

            FileUtils.renameFileEx (  new File (sSiteDataDirPath + sSiteNavHdaTempFileName), 
                                      new File (sSiteDataDirPath + sSiteNavHdaFileName), 
                                      true);  //replace
        }
        catch (DataException dex)
        {
            throw new ServiceException (dex);
        }
    }

    /**
     * Writes the node's custom properties that are exposed in the navigation data, either as
     * attributes of an element, or as name-value pairs to a writer.
     */
	protected void writeCustomNodeProperties (  Object oOutput,
                                                SiteInfo siteInfo,
								                Node theNode,
                                                boolean bUseXmlEncoding)
    throws IOException
    {
		Writer bw = null;
		Element elNode = null;
		if (oOutput instanceof BufferedWriter)
		{
			bw = (BufferedWriter)oOutput;
		}
		else if (oOutput instanceof Element)
		{
			elNode = (Element)oOutput;
		}

        //for each exposed custom property, we generate one (1) name-value pair.
        NamedNodeMap mapPropertyNodes = theNode.getAttributes();
          
        int iPropertyCount = mapPropertyNodes.getLength();
        for (int iProperty = 0; iProperty < iPropertyCount; ++iProperty)
        {
          Node nodeProperty = mapPropertyNodes.item (iProperty);
          String sPropertyName = nodeProperty.getNodeName();

          if (SSCustomProperties.exposeInNavJS (sPropertyName))
		  {
			  String sPropertyValue = nodeProperty.getNodeValue();
			  sPropertyValue = evaluateCustomPropertyValue (  siteInfo, 
													          sPropertyName,	
													          sPropertyValue);

			  if (elNode != null)
			  {
				  elNode.setAttribute (sPropertyName, sPropertyValue);	 
			  }
			  else if (bUseXmlEncoding)
			  {
				  bw.write (" " + SSCommon.encodeXmlEscapeSequence (sPropertyName) + "=\"" + SSCommon.encodeXmlEscapeSequence (sPropertyValue) + "\"");	
			  }
			  else
			  {
                  //write out the name-value pair in the format - Name==Value
				  bw.write ( ",'" + SSCommon.encodeStringAsJavaScript (sPropertyName, true) + "==" 
                      + SSCommon.encodeStringAsJavaScript (sPropertyValue, true) + "'");
			  }
		  }
        }
    }

    //node-related content declaration.
    //*********************************************************************

    /**
     * Returns all "declared pages" (ie. "site assets") declared in a given node.
     */ 
    public void getNodeDeclaredPages() throws ServiceException
    {
        SiteInfo siteInfo = null;
        boolean bReadOnlyLockReserved = false;
        try
        {
            siteInfo = reserveSiteInfo (m_binder.getLocal ("siteId"), false);  //read-only
            bReadOnlyLockReserved = true;

            Node theNode = getNode (   siteInfo, 
                                       m_binder.getLocal ("nodeId"));
            verifyNodeSecurity (theNode, 1);
    
            ResultSet rsetDeclaredPages = getNodeDeclaredPages (theNode);
            if (rsetDeclaredPages == null)
            {
                rsetDeclaredPages = new DataResultSet (SS_SITE_ASSETS_FIELD_NAMES);
            }
    
            m_binder.addResultSet ("SiteAssets", rsetDeclaredPages);
        }
        finally
        {
            if (bReadOnlyLockReserved)
            {
                releaseSiteInfo (siteInfo, false);   //read-only lock
                siteInfo = null;
                bReadOnlyLockReserved = false;
            }
        }

        return;
    }

    protected ResultSet getNodeDeclaredPages (Node theNodeParent)
    throws ServiceException
    {
        DataResultSet drsetDeclaredPages = null;

        Node nodeDeclaredPages = getFirstChildElementWithName (   
                                                               theNodeParent, 
                                                               "declaredPages");
        if (nodeDeclaredPages != null)
        {
            drsetDeclaredPages = new DataResultSet (SS_SITE_ASSETS_FIELD_NAMES);
            populateResultSetFromChildElements (  drsetDeclaredPages,
                                                  nodeDeclaredPages);
            return drsetDeclaredPages;
        }

        return drsetDeclaredPages;
    }
   
    /**
     * Replaces all "declared pages" (ie. "site assets") in the given node.
     */ 
    public void setNodeDeclaredPages() throws ServiceException
    {
        SiteInfo siteInfo = null;
        boolean bWriteLockReserved = false;

        try
        {
            siteInfo = reserveSiteInfo (m_binder.getLocal ("siteId"), true);  //write
            bWriteLockReserved = true;

            Node theNode = getNode (   siteInfo, 
                                       m_binder.getLocal ("nodeId"));
            verifyNodeSecurity (theNode, 2);
    
            ResultSet rsetDeclaredPages = m_binder.getResultSet ("SiteAssets");
            if (rsetDeclaredPages == null)
            {
                String sErrorMessage = LocaleUtils.encodeMessage ("csInvalidSiteAssetsFormat", null);
                throw new ServiceException (sErrorMessage);
            }
        
            FieldInfo fi = new FieldInfo();
            if (rsetDeclaredPages.getFieldInfo (SS_SITE_ASSETS_FIELD_NAMES[0], fi) == false
            ||  rsetDeclaredPages.getFieldInfo (SS_SITE_ASSETS_FIELD_NAMES[1], fi) == false
            ||  rsetDeclaredPages.getFieldInfo (SS_SITE_ASSETS_FIELD_NAMES[2], fi) == false)
            {
                String sErrorMessage = LocaleUtils.encodeMessage ("csInvalidSiteAssetsFormat", null);
                throw new ServiceException (sErrorMessage);
            }
                  
            setDeclaredPages (   theNode, 
                                 rsetDeclaredPages);
        
            setProjectOutOfDate (siteInfo);
        }
        finally
        {
            if (bWriteLockReserved)
            {
                releaseSiteInfo (siteInfo, true);  //write
                siteInfo = null;
                bWriteLockReserved = false;
            }   
        }
        
        return;
    }
   
  
    void setDeclaredPages (   org.w3c.dom.Node theNodeParent, 
                              ResultSet rsetDeclaredPages)
    {
        populateElementFromResultSet (   theNodeParent,
                                         rsetDeclaredPages,
                                         "declaredPages",
                                         "declaredItem",
                                         "section",
                                         false);
    }
   
	
    //project/control file i/o methods, utility methods.
    //*********************************************************************
    
    static String getTempProjectFilePath (String sProjectName)
    throws ServiceException
    {
        String sTempProjectsPath = getTempProjectsPath();
        FileUtils.checkOrCreateDirectory (sTempProjectsPath, 3);
      
        String sTempProjectFilePath = sTempProjectsPath + sProjectName;
        return sTempProjectFilePath + ".xml";
    }
    static String getTempProjectInitialChangeTimeFilePath (String sProjectName)
    throws ServiceException
    {
        String sTempProjectsPath = getTempProjectsPath();
        FileUtils.checkOrCreateDirectory (sTempProjectsPath, 3);
      
        String sTempProjectFilePath = sTempProjectsPath + sProjectName;
        return sTempProjectFilePath + ".ood";
    }
    public static String getAutoCheckinBusyFilePath() throws ServiceException
    {
        String sTempProjectsPath = getTempProjectsPath();
        return sTempProjectsPath + "AutoCheckinBusy.dat";
    }
    
    public static String getTempProjectsPath()
    {
        String sVaultRoot = FileUtils.directorySlashes (DirectoryLocator.getVaultDirectory());
        return sVaultRoot + "~ssprojects/";
    }
    public static String getChangeFilePath()
    throws ServiceException
    {
        String sTempProjectsPath = getTempProjectsPath();
        FileUtils.checkOrCreateDirectory (sTempProjectsPath, 3);
      
        return sTempProjectsPath + "change.dat";
    }
 
    public static String getSiteConfigDir()
    {
        return SSCommon.getComponentDataDir();
    }

    protected void getNodeFriendlyUrls (String sSiteId, String sNodeId, Properties props)
    throws ServiceException
    {
        String sFriendlyUrl = getFriendlyUrl (sSiteId, sNodeId, false);
        String sFriendlySecondaryUrl = getFriendlyUrl (sSiteId, sNodeId, true);

        props.put ("ssFriendlyPrimaryUrl", sFriendlyUrl);
        props.put ("ssFriendlySecondaryUrl", sFriendlySecondaryUrl);
    }

    protected static Properties getNodeAttributesAsProperties (Node theNode)
    {
        //copy all attributes of the node itself
        Properties props = new Properties();
        NamedNodeMap mapAttrs = theNode.getAttributes();
        int iAttrCount = mapAttrs.getLength();
        for (int i = 0; i < iAttrCount; ++i)
        {
            Node attrNode = mapAttrs.item (i);
            props.put (attrNode.getNodeName(), attrNode.getNodeValue());
        }

        return props;
    }

    protected Node getHierarchyRootNode (SiteInfo siteInfo) throws ServiceException
    {
        Node theNodeRoot = null;
            
        //be robust with the definition - only return a section node.
        Node theNodeProjectRoot = getProjectRootNode (siteInfo);
        if (theNodeProjectRoot != null)
        {
            theNodeRoot = getFirstChildSection (theNodeProjectRoot);
        }
        if (theNodeRoot == null)
        {
            String sErrorMsg = LocaleUtils.encodeMessage ("csRootSectionNotFound", null, siteInfo.m_siteId);
            throw new ServiceException (sErrorMsg);
        }   
        return theNodeRoot;
    }
    protected void getAllNodeIdsInSite (  String sSiteId, 
                                          Vector vNodeIds,
                                          boolean bVerifySecurity)
    throws ServiceException
    {
        SiteInfo siteInfo = null;
        boolean bReadOnlyLockReserved = false;
        try
        {
            siteInfo = reserveSiteInfo (sSiteId, false);  //read lock
            bReadOnlyLockReserved = true;

            Node theNodeRoot = getHierarchyRootNode (siteInfo);
            if (bVerifySecurity)
            {
                verifyNodeSecurity (theNodeRoot, 1);
            }
            
            HierarchyWalker walker = new StandardHierarchyWalker (null, false);
            NodeIdCollectorHierarchyCallback callback = new NodeIdCollectorHierarchyCallback (vNodeIds);
            walker.setCallback (callback);
            walker.walk (theNodeRoot);
        }
        finally
        {
            if (bReadOnlyLockReserved)
            {
                releaseSiteInfo (siteInfo, false);

                siteInfo = null;
                bReadOnlyLockReserved = false;
            }
        }
    }

    protected Node getProjectRootNode (SiteInfo siteInfo) 
    throws ServiceException
    {
    	Node theDom = siteInfo.m_projectDom;
        Object oLock = null;
      	return getFirstChildElementWithName (     theDom, 
                                                  "project");
    }
    protected Node getFirstChildElementWithName (   org.w3c.dom.Node theNodeParent, 
                                                    String sChildElementName)
    {
        return getFirstChildElementWithNameEx (theNodeParent, sChildElementName, false);
    }

    Node getFirstChildElementWithNameEx (   org.w3c.dom.Node theNodeParent, 
                                            String sChildElementName,
                                            boolean bCheckNodeContribOnlyWhenSection)
    {
        Element elmntResult = null;
        NodeList listNodes = theNodeParent.getChildNodes();
        int iNodeCount = listNodes.getLength();
        for (int iNode = 0; iNode < iNodeCount; ++iNode)
        {
            Node theNode = listNodes.item (iNode);
            if (theNode instanceof Element)
            {
                if (    bCheckNodeContribOnlyWhenSection == false
                ||      sChildElementName.equals ("section") == false
                ||      okAccessContribOnlyNode (theNode))
                {
                    String sNodeName = theNode.getNodeName();
                    if (    sNodeName != null
                    &&      sNodeName.equals (sChildElementName))
                    {
                        return ((Element)theNode);
                    }
                }
            }
        }

        return elmntResult;
    }
    protected boolean okAccessContribOnlyNode (Node theNodeSection)
    {   
        //only access contribute-only nodes if the local SSContributor variable has been set to true.
        boolean bAllowAccess = true;
        boolean bNodeIsContribOnly = StringUtils.convertToBool (getNodePropertyAllowMissing (theNodeSection, "contributorOnly"), false);

        boolean bContributor = StringUtils.convertToBool (m_binder.getLocal ("SSContributor"), false);

        if (    bNodeIsContribOnly
        &&      bContributor == false)
        {
            bAllowAccess = false;
        }

        return bAllowAccess;
    }

  /**
   * Returns the DOM node for the requested node id in the requested site.
   * It performs all the error handling for improperly requested node ids.
   *
   * @param cSiteInfo The SiteInfo structure to find the node within.
   * @param strNodeId The node id to find.
   * @return The DOM node for the requested id within the specified site info.
   */
  static Node getNode(SiteInfo cSiteInfo, String strNodeId) throws ServiceException
  {
    String strMessage = null;
    Node cNode = null;

    if ((strNodeId == null) || (strNodeId.length() == 0))
    {
      strMessage = LocaleUtils.encodeMessage("csNodeIdInvalid", null,
          (cSiteInfo != null) ? cSiteInfo.m_siteId : null, strNodeId);
      throw new ServiceException(strMessage);
    }

    // Node id "0" is still looked up normally. When tracing is active, a stack trace is dumped
    // only to show who asked for it.
    if (strNodeId.equals("0") &&
        SystemUtils.isActiveTrace("jalvivex-ondemand"))
    {
      strMessage = LocaleUtils.encodeMessage("csRequestForNodeId0", null);
      SystemUtils.dumpException("jalvivex-ondemand",
                                new ServiceException(strMessage));
    }

    if (cSiteInfo != null)
    {
      // A null site info leaves cNode null, so the request fails as not found.
      cNode = (Node)cSiteInfo.m_htNodeIdToNode.get(strNodeId);
    }
    if (cNode == null)
    {
      strMessage = LocaleUtils.encodeMessage("csNodeNotFound", null,
          cSiteInfo.m_siteId, strNodeId);
      throw new ServiceException(strMessage);
    }

    return(cNode);
  }

  /**
   * Populates the result set cResultSet with rows of data from the attributes
   * of the XML nodes that are children of cParentNode. One row is returned for
   * each child Element node.
   *
   * @param cResultSet A DataResultSet whose fieldinfo structs are already
   *        populated with the field names to be extracted from the children of
   *        cParentNode.
   * @param cParentNode Any XML Node whose children contain the appropriate
   *        fields (as attributes). For example, A "customPropertyDefinitions"
   *        node who contains a list of "customProperty" XML nodes that list
   *        their fields as modeled into cResultSet.
   */
  void populateResultSetFromChildElements(DataResultSet cResultSet,
      Node cParentNode)
  {
    NodeList cChildNodes = cParentNode.getChildNodes();

    // For each child node, create a row from its attributes and add it to the
    // resultset (if it is an element)
    int nNumChildren = cChildNodes.getLength();
    for(int i = 0 ; i < nNumChildren ; i++)
    {
      Node cChildNode = cChildNodes.item(i);
      // Only Element children yield rows. Text and comment nodes between them are ignored.
      if (cChildNode instanceof Element)
      {
        addRowFromElement(cResultSet, cChildNode);
      }
    }
  }

  /**
   * Creates a new row in cResultSet using the attributes of node cNode post
   * the fields in cResultSet.
   *
   * @param cResultSet The DataResultSet to receive the new row of data. Its
   *        FieldInfo structs indicate the fields to extract from the DOM Node.
   * @param cNode The DOM Node from which to extract the attributes.
   */
  void addRowFromElement(DataResultSet cResultSet, Node cNode)
  {
    // Create an empty row.
    Vector vRow = cResultSet.createEmptyRow();

    // For each field in the result set, extract a value from the attributes of
    // cNode.
    int nNumFields = cResultSet.getNumFields();
    for(int i = 0 ; i < nNumFields ; i++)
    {
      String strFieldValue = getNodePropertyAllowMissing(cNode,
          cResultSet.getFieldName(i));
      // Attributes missing from the node leave the default value of the empty row for that field.
      if (strFieldValue != null)
      {
        vRow.setElementAt(strFieldValue, i);
      }
    }

    // Add the new row to the result set.
    cResultSet.addRow(vRow);
  }

  /**
   * Returns the name of the XML element before which the elements of the given
   * name must be inserted.
   *
   * @param cParentNode The XML Node to check the elements within.
   * @param strElementName The XML Element name to insert before.
   * @return A string containing the element that must come after the given
   *         element in the desired insertion ordering.
   */
  protected String getDomInsertBeforeElementName(Node cParentNode,
      String strElementName)
  {
    // This is the required order of these child elements under a parent. An element is inserted
    // before the first element that follows it in this list and already exists. For example,
    // inserting "customPropertyDefinitions" into a parent that has "environmentProperties" but no
    // "assetCategories" gives "environmentProperties". A name that is not in the list, or that has
    // no later sibling present, gives null.
    String astrOrderedElements[] =
    {
      "section",
      "customPropertyDefinitions",
      "assetCategories",
      "environmentProperties"
    };

    String strInsertBeforeElementName = null;
    boolean bElemFound = false;

    int nNumOrderedElements = astrOrderedElements.length;

    // Scan through the elements array.
    for(int i = 0 ; i < nNumOrderedElements ; i++)
    {
      String strCurElem = astrOrderedElements[i];
      if (bElemFound)
      {
        // We've found the desired elem itself. Now check for the following
        // elements in the order they must come.
        Node cElem = getFirstChildElementWithName(cParentNode, strCurElem);
        if (cElem != null)
        {
          // Found an element of this name.
          strInsertBeforeElementName = strCurElem;
          break;
        }
      }
      else
      {
        if (strCurElem.equals(strElementName))
        {
          bElemFound = true;
        }
      }
    }

    return strInsertBeforeElementName;
  }

  /**
   * Inserts the fields from cResultSet as attributes into DOM Elements as
   * children of the DOM Node cParentNode in the order they were in the
   * ResultSet. The specific node ordering will be based on cElementName.
   */
  void populateElementFromResultSet(Node cParentNode, ResultSet cResultSet,
                                    String strElementName,
                                    String strChildElementName)
  {
    populateElementFromResultSet(cParentNode, cResultSet, strElementName,
                                 strChildElementName, false);
  }

  /**
   * Inserts the fields from cResultSet as attributes into DOM Elements as
   * children of the DOM Node cParentNode in the order they were in the
   * ResultSet. The specific node ordering will be based on cElementName.
   * If bRemoveStrayAttributes is true, an attribute value of the empty string
   * will be ignored.
   */
  void populateElementFromResultSet(Node cParentNode, ResultSet cResultSet,
                                    String strElementName,
                                    String strChildElementName,
                                    boolean bRemoveStrayAttributes)
  {
    String strInsertBeforeElementName = getDomInsertBeforeElementName(
                                                                cParentNode,
                                                                strElementName);
    populateElementFromResultSet(cParentNode, cResultSet, strElementName,
                                 strChildElementName, strInsertBeforeElementName,
                                 bRemoveStrayAttributes);
  }

  /**
   * Removes any child element from cParentNode with the name strElementName and
   * then inserts the fields from cResultSet as attributes into DOM Elements as
   * children of the DOM Node cParentNode in the order they were in the ResultSet.
   * If bRemoveStrayAttributes is true, an attribute value of the empty string
   * will be ignored.
   */
  void populateElementFromResultSet(Node cParentNode, ResultSet cResultSet,
                                    String strElementName,
                                    String strChildElementName,
                                    String strInsertBeforeElementName,
                                    boolean bRemoveStrayAttributes)
  {
    Document cParentDom = cParentNode.getOwnerDocument();

    // Remove any current element.
    Node cElement = getFirstChildElementWithName(cParentNode,
                                                 strElementName);
    // Only the first child with this name is removed, so the new element replaces it rather than
    // adding to it.
    if (cElement != null)
    {
      cParentNode.removeChild(cElement);
    }

    // If ResultSet empty, we're done.
    if (!cResultSet.first() || cResultSet.isEmpty())
    {
      return;
    }

    // Add an element to the parent node with the given element name.
    // Insert it at the appropriate spot according to the determined ordering above.
    Node cNewElement = cParentDom.createElement(strElementName);
    Node cInsertBefore = null;
    if (strInsertBeforeElementName != null)
    {
      cInsertBefore = getFirstChildElementWithName(cParentNode,
                                                   strInsertBeforeElementName);
    }
    // If cInsertBefore is null, DOM insertBefore appends the new element as the last child.
    cParentNode.insertBefore(cNewElement, cInsertBefore);

    // Add attributes to the new node for each field the result set. Loop through
    // each row and add a new child element containing each row's attributes.
    int nNumFields = cResultSet.getNumFields();

    cResultSet.first();
    while(cResultSet.isRowPresent())
    {
      // Create the child element's node for this row
      Node cNewChildElement = cParentDom.createElement(strChildElementName);

      for(int i = 0 ; i < nNumFields ; i++)
      {
        // Populate a new attribute for this row.
        String strFieldName = cResultSet.getFieldName(i);
        String strFieldValue = cResultSet.getStringValue(i);

        // Attributes with empty values should be ignored in the output
        if (!bRemoveStrayAttributes || (strFieldValue.length() != 0))
        {
          ((Element)cNewChildElement).setAttribute(strFieldName, strFieldValue);
        }
      }

      // Add the newly assembled child element node to the parent element of this
      // parent node.
      cNewElement.appendChild(cNewChildElement);

      cResultSet.next();
    }
  }

  /**
   * Returns the DOM document for the given site's section hierarchy.
   *
   * @param cSiteInfo The SiteInfo structure for the desired site.
   * @return The site's DOM Document.
   */
  static Document getProjectDom(SiteInfo cSiteInfo) throws ServiceException
  {
    // The project DOM is returned as stored in the SiteInfo. Callers should hold a site
    // reservation while using it.
    return cSiteInfo.m_projectDom;
  }

  /**
   * Returns the parent section of the given nodeId.
   *
   * @return The parent section of the given section, if it has one.
   */
  static Node getParentSection(Node nodeSec)
  {
    Node nodeParentSection = null;

    Node nodeParent = nodeSec.getParentNode();
    // The parent of a top-level section is not a section Element, so the walk up the tree stops
    // there with null.
    if ( (nodeParent == null) ||
         !(nodeParent instanceof Element) ||
         !nodeParent.getNodeName().equals("section"))
    {
      nodeParentSection = null;
    }
    else
    {
      nodeParentSection = nodeParent;
    }

    return nodeParentSection;
  }

  /**
   * Returns the first child section of the given section.
   *
   * @param cParentNode The parent section node to check for a child of
   *        its own.
   * @return The first child section under cParentNode (if one exists).
   */
  Node getFirstChildSection(Node cParentNode)
  {
    return getFirstChildSectionEx(cParentNode, false /* any section */);
  }

  /**
   * Returns the first child section of the given section.
   *
   * @param cParentNode The parent section node to check for a child of
   *        its own.
   * @param bContribOnly If set to true, only a child that is contrib
   *        accessible will be returned.
   * @return The first child section under cParentNode (if one exists).
   */
  Node getFirstChildSectionEx(Node cParentNode, boolean bContribOnly)
  {
    return getFirstChildElementWithNameEx(cParentNode, "section", bContribOnly);
  }

   /**
    * Returns the next/previous sibling section node to cInputNode (if one
    * exists) based on the value nSearchForward.
    *
    * @param cInputNode The input section node to use an an anchor.
    * @param bSearchForward true - Find the next section node to cInputNode.
    *        false - Find the previous section node to cInputNode.
    * @return The next/previous sibling section to cInputNode (if one exists),
    *         based on the value of nSearchForward. null indicates that
    *         cInputNode had no acceptable sibling section (or any
    *         section sibling nodes).
    */
  Node getSiblingSection(Node cInputNode, boolean bSearchForward)
  {
    return getSiblingSectionEx(cInputNode, bSearchForward, false /* any section */);
  }

   /**
    * Returns the next/previous sibling section node to cInputNode (if one
    * exists) based on the value nSearchForward.
    *
    * @param cInputNode The input section node to use an an anchor.
    * @param bSearchForward true - Find the next section node to cInputNode.
    *        false - Find the previous section node to cInputNode.
    * @param bContribOnly If set to true, only a sibling that is contrib
    *        accessible will be returned. null indicates
    *        that cInputNode had no acceptable sibling section (or any
    *        section sibling nodes).
    */
  Node getSiblingSectionEx(Node cInputNode, boolean bSearchForward,
                           boolean bContribOnly)
  {
    Node cFoundNode = null;

    // For each sibling node in the given direction, return the first section
    // node encountered.
    Node cSiblingNode = cInputNode;
    // Text, comment and other non-element siblings are skipped. With bContribOnly set,
    // inaccessible sections are skipped and the search goes on past them.
    while((cSiblingNode = (bSearchForward ? cSiblingNode.getNextSibling() :
                           cSiblingNode.getPreviousSibling())) != null)
    {
      if (cSiblingNode instanceof Element)
      {
        if (cSiblingNode.getNodeName().equals("section"))
        {
          if (bContribOnly && !okAccessContribOnlyNode(cSiblingNode))
          {
           continue;
          }
          cFoundNode = cSiblingNode;
          break;
        }
      }
    }

    return cFoundNode;
  }

  /**
   * Validates that strSiteId refers to an actual managed site. A return
   * indicates success, a thrown ServiceException indicates failure.
   *
   * @param strSiteId The site id to validate.
   */
  public static void validateSiteId(String strSiteId) throws ServiceException
  {
    // The flag makes sure the read lock is released only if it was actually taken.
    boolean bSiteInfoObtained = false;

    try
    {
      // Obtain the site map. This will prevent a site reload while validating the site id.
      reserveSiteInfoMap(false);
      bSiteInfoObtained = true;

      // Get a SiteInfo structure for the given site id. This will throw a ServiceException
      // if the strSiteId is invalid.
      getSiteInfoEx(strSiteId);
    }
    finally
    {
      // The site map lock will be held if we reach this point.
      if (bSiteInfoObtained)
      {
        releaseSiteInfoMap(false);
      }
    }
  }

  /**
   * Returns a reference to the site info block for strSiteId.
   * @param strSiteId The site id to find the site info block for.
   * @return The site info block for strSiteId.
   */
  static SiteInfo getSiteInfoEx(String strSiteId) throws ServiceException
  {
    String strMessage = null;
    SiteInfo cSiteInfo = null;

    // Validate the site id argument
    if (strSiteId != null)
    {
      // Look up the given site id. Make sure ids are not case sensitive.
      String strSiteIdLower = strSiteId.toLowerCase();
      // Site ids are looked up in lower case, so the map must be keyed by lower-case ids. A null
      // id falls through to csInvalidSiteId.
      cSiteInfo = (SiteInfo)m_htSiteIdToSiteInfo.get(strSiteIdLower);
    }
    if (cSiteInfo == null)
    {
      strMessage = LocaleUtils.encodeMessage("csInvalidSiteId", null, strSiteId);
      throw new ServiceException(strMessage);
    }

    return cSiteInfo;
  }

  /**
   * Reserves the projects directory to prevent concurrent site reloads and
   * renames while development is performed on the site. Also causes the site
   * to be unavailable to the production thread.
   */
  public void reserveProjectsDirectory() throws ServiceException
  {
    boolean bSyncLocked = false;
    try
    {
      // Reservations are counted on the service's evaluation data stack. Only the first
      // reservation per service takes the lock and reserves the directory; nested calls only push
      // another marker.
      boolean bReserveRequired = (SSCommon.getEvaluationDataStackSize(m_service,
          "JalviVexProjectsDirectoryReservations") == 0);

      if (bReserveRequired)
      {
        pushLockAccess("projectsDirSync");
        m_projectsDirectorySync.lock();
        bSyncLocked = true;
        pushLockAccess("projectsDirReserve");
        FileUtils.reserveDirectory(getTempProjectsPath());
      }
      // The marker is pushed only after the reservation has succeeded, so a failure leaves the
      // count as it was and the next call tries to reserve again.
      SSCommon.pushEvaluationData(m_service,
                    "JalviVexProjectsDirectoryReservations", Boolean.TRUE);
    }
    catch(Exception e)
    {
      // Failed to obtain the lock.
      if (bSyncLocked)
      {
        popLockAccess("projectsDirSync");
        m_projectsDirectorySync.unlock();
      }
      throw new ServiceException(e);
    }
  }

  /**
   * Releases the projects directory after a reservation is no longer required.
   */
  public void releaseProjectsDirectory()
  {
    // The marker is popped before the count is read, so the directory and lock are released only
    // when the outermost reservation ends.
    SSCommon.popEvaluationData(m_service,
        "JalviVexProjectsDirectoryReservations");
    int nStackSize = SSCommon.getEvaluationDataStackSize(m_service,
        "JalviVexProjectsDirectoryReservations");

    boolean bReleaseRequired = (nStackSize == 0);

    if (bReleaseRequired)
    {
      popLockAccess("projectsDirReserve");
      FileUtils.releaseDirectory(getTempProjectsPath());

      popLockAccess("projectsDirSync");
      m_projectsDirectorySync.unlock();
    }
  }

  /**
   * Each call must be paired with releaseSiteInfoMap using the same flag. The lock-access names
   * pushed here are popped there.
   */
  public static void reserveSiteInfoMap(boolean bWriteAccess) throws SSSiteLockServiceException
  {
    try
    {
      if (bWriteAccess)
      {
        pushLockAccess("W-siteInfoMapLock");
        m_siteInfoMapLock.writeLock().lock();
      }
      else
      {
        pushLockAccess("R-siteInfoMapLock");
        m_siteInfoMapLock.readLock().lock();
      }

    }
    catch(Exception e)
    {
      String strMessage = LocaleUtils.encodeMessage(bWriteAccess ?
          "csFailedToObtainWriteLock" : "csFailedToObtainReadLock", null);
      throw new SSSiteLockServiceException(strMessage, e);
    }
  }

  protected void reserveSiteInfoLock(SiteInfo cSiteInfo, boolean bWriteAccess)
      throws SSSiteLockServiceException
  {
    try
    {
      cSiteInfo.lock(bWriteAccess);
    }
    catch(Exception e)
    {
      String strMessage = LocaleUtils.encodeMessage(bWriteAccess ?
          "csFailedToObtainWriteLock" : "csFailedToObtainReadLock", null);
      throw new SSSiteLockServiceException(strMessage, e);
    }
  }

  protected void releaseSiteInfoLock(SiteInfo cSiteInfo, boolean bWriteAccess)
  {
    cSiteInfo.unlock(bWriteAccess);
  }

  /**
   * Releases site info lock and the site info map lock.
   *
   * @param cSiteInfo The site info to release.
   * @param bWriteAccess true: Read/write site reservation.
   *                     false: Read-only site reservation.
   */
  protected void releaseSiteInfo(SiteInfo cSiteInfo, boolean bWriteAccess, Workspace cWorkspace)
  {
    // Locks are released in the reverse order reserveSiteInfoInner takes them. bWriteAccess must
    // match the reservation, because only write reservations keep the projects directory. The map
    // lock is always the read lock, since reservations never take the write lock on the map.
    if (bWriteAccess)
    {
      releaseProjectsDirectory();
    }
    releaseSiteInfoLock(cSiteInfo, bWriteAccess);
    releaseSiteInfoMap(false);
    deAllocateDatabaseConnection(cWorkspace);
  }

  /**
   * Releases site info lock and the site info map lock.
   *
   * @param cSiteInfo The site info to release.
   * @param bWriteAccess true: Read/write site reservation.
   *                     false: Read-only site reservation.
   */
  protected void releaseSiteInfo(SiteInfo cSiteInfo, boolean bWriteAccess)
  {
    releaseSiteInfo(cSiteInfo, bWriteAccess, m_workspace);
  }

  /**
   * Releases the Site Info map. No sites should be operated on via the site
   * info map after this release call.
   */
  public static void releaseSiteInfoMap(boolean bWriteAccess)
  {
    if (bWriteAccess)
    {
      popLockAccess("W-siteInfoMapLock");
      m_siteInfoMapLock.writeLock().unlock();
    }
    else
    {
      popLockAccess("R-siteInfoMapLock");
      m_siteInfoMapLock.readLock().unlock();
    }
  }

  /**
   * Obtains a reservation to a site based on the strSiteId parameter. This
   * site id is validated to be an actual managed site. A return indicates
   * success, a throw ServiceException indicates failure. NOTE: Performing
   * a reservation will cause a resynchronization with the filesystem if
   * the projetc file has changed!
   *
   * @param strSiteId The site id to obtain a reservation to. Validate that
   *        it's attached to a managed site.
   * @param cWorkspace The workspace to associate the site reservation to.
   *        This allows heirarchy data caching during the life of the site
   *        reservation series.
   * @param bWriteAccess If true, this implies write access to the given site.
   * @return SiteInfo The reserved SiteInfo object.
   */
  protected SiteInfo reserveSiteInfo(String strSiteId, boolean bWriteAccess,
      Workspace cWorkspace, boolean bOnDemandLoad) throws ServiceException
  {
    SiteInfo cSiteInfo = null;

    // Obtain a database connection. This allows the JalviVex code to control
    // site information caching and allocation of a new Workspace object if the
    // current thread doesn't already possess a database connection.
    allocateDatabaseConnection(cWorkspace);

    // The database connection is allocated before the reservation and released again on any
    // failure. On success it stays allocated until releaseSiteInfo deallocates it.
    try
    {
      // Try to reserve the site info using a workspace that already had
      // a connection if possible.
      cSiteInfo = reserveSiteInfoInner(strSiteId, bWriteAccess, bOnDemandLoad);
    }
    catch(ServiceException e)
    {
      // Caught an error while obtaining the site info reservation. Release
      // the workspace connection and report the error.
      deAllocateDatabaseConnection(cWorkspace);
      throw e;
    }
    catch(Exception e)
    {
      deAllocateDatabaseConnection(cWorkspace);
      throw new ServiceException(e);
    }

    return cSiteInfo;
  }

  /**
   * Obtains a reservation to a site based on the strSiteId parameter. This
   * site id is validated to be an actual managed site. A return indicates
   * success, a throw ServiceException indicates failure. NOTE: Performing
   * a reservation will cause a resynchronization with the filesystem if
   * the projetc file has changed!
   *
   * @param strSiteId The site id to obtain a reservation to. Validate that
   *        it's attached to a managed site.
   * @param bWriteAccess If true, this implies write access to the given site.
   * @return SiteInfo The reserved SiteInfo object.
   */
  protected SiteInfo reserveSiteInfo(String strSiteId, boolean bWriteAccess)
                                     throws ServiceException
  {
    return reserveSiteInfo(strSiteId, bWriteAccess, m_workspace);
  }

  /**
   * Obtains a reservation to a site based on the "siteId" local binder value.
   * This site id is validated to be an actual managed site. A return indicates
   * success, a throw ServiceException indicates failure. NOTE: Performing
   * a reservation will cause a resynchronization with the filesystem if
   * the projetc file has changed!
   *
   * @param bWriteAccess If true, this implies write access to the given site.
   * @return SiteInfo The reserved SiteInfo object.
   */
  protected SiteInfo reserveSiteInfo(boolean bWriteAccess) throws ServiceException
  {
    // Store the site id as known to the site info back into the local data.
    String strSiteId = SSCommon.getRequiredLocal(m_binder, "siteId");
    // The local "siteId" is rewritten with the id stored in the SiteInfo. This replaces the
    // requested spelling, which may differ in case.
    SiteInfo cSiteInfo = reserveSiteInfo(strSiteId, bWriteAccess);
    if (cSiteInfo != null)
    {
      m_binder.putLocal("siteId", cSiteInfo.m_siteId);
    }
    return cSiteInfo;
  }

  /**
   * Obtains a reservation to a site based on the strSiteId parameter. This
   * site id is validated to be an actual managed site. A return indicates
   * success, a throw ServiceException indicates failure. NOTE: Performing
   * a reservation will cause a resynchronization with the filesystem if
   * the projetc file has changed!
   *
   * @param strSiteId The site id to obtain a reservation to. Validate that
   *        it's attached to a managed site.
   * @param cWorkspace The workspace to associate the site reservation to.
   *        This allows heirarchy data caching during the life of the site
   *        reservation series.
   * @param bWriteAccess If true, this implies write access to the given site.
   * @return SiteInfo The reserved SiteInfo object.
   */
  protected SiteInfo reserveSiteInfo(String strSiteId, boolean bWriteAccess,
      Workspace cWorkspace) throws ServiceException
  {
    return reserveSiteInfo(strSiteId, bWriteAccess, cWorkspace, false);
  }

  /**
   * Obtains the requested site reservation. A return indicates success.
   * A throw ServiceException indicates failure. No checks are made
   * pertaining to whether there is a database connection, etc.
   */
  protected SiteInfo reserveSiteInfoInner(String strSiteId, boolean bWriteAccess, boolean bOnDemandLoad)
      throws ServiceException
  {
    // Obtain a shared read lock on the SiteInfo map. This is necessary as
    // other threads are managing their active site while this thread is trying
    // to change the map contents (via createSite for example).
    reserveSiteInfoMap(false);

    try
    {
      // Obtain access to the site. This is necessary for modifying
      // site data. It's also necessary for production code, as locking a site
      // also tells the JalviVex production logic that it cannot access this
      // site while the lock is held.
      SiteInfo cSiteInfo = getSiteInfoEx(strSiteId);

      reserveSiteInfoLock(cSiteInfo, bWriteAccess);

      boolean bLoadOnDemand = false;

      // Are we waiting on-demand to load this site? If not, then all is good
      // as we now have the site reservation. If so, drop the site lock and
      // obtain another read-write site lock.
      if (!bOnDemandLoad && cSiteInfo.m_isOnDemand)
      {
        releaseSiteInfoLock(cSiteInfo, bWriteAccess);
        reserveSiteInfoLock(cSiteInfo, true);
        // The requested lock is taken again on top of the write lock. This way the caller still
        // holds exactly the reservation it asked for once the extra write lock is released, at
        // line 782 or in the finally at line 834.
        reserveSiteInfoLock(cSiteInfo, bWriteAccess);

        // We've got an exclusive write lock at the site level. If another
        // thread already reloaded this project then just drop through below,
        // otherwise force the reload.
        if (!bOnDemandLoad && cSiteInfo.m_isOnDemand)
        {
          bLoadOnDemand = true;
        }
        else
        {
          // No reload needed; drop the extra write lock.
          releaseSiteInfoLock(cSiteInfo, true);
        }
      }

      // The projects directory is needed for write access and for an on-demand load. A read
      // reservation gives it back at line 814 once the project is current.
      if (bWriteAccess || bLoadOnDemand)
      {
        try
        {
          // We've got access to the site. Lock the temp_projects directory.
          reserveProjectsDirectory();

          try
          {
            // We've reserved access to the site. Make sure our SiteInfo
            // structure is up to date.
            if (bLoadOnDemand)
            {
              // Load the site project from the filesystem.
              SystemUtils.trace("jalvivex-projects",
                  "Loading On-Demand project: " + cSiteInfo.m_dDocName
                  + " (" + cSiteInfo.m_siteId + ")");
              reloadStaleProject(cSiteInfo);
            }
            else
            {
              // See if the SiteInfo block is out of date and needs to be reloaded.
              checkForStaleSiteInfo(cSiteInfo);
            }

            // Only write reservations keep the projects directory reserved.
            if (!bWriteAccess)
            {
              releaseProjectsDirectory();
            }
          }
          catch(Exception e)
          {
            releaseProjectsDirectory();
            SystemUtils.dumpException(null, e);
            throw e;
          }
        }
        catch(Exception e)
        {
          // On failure only the requested site lock is released here. The finally below drops any
          // extra write lock, and the outer catch releases the map read lock, so nothing taken in
          // this method stays held.
          releaseSiteInfoLock(cSiteInfo, bWriteAccess);
          throw e;
        }
        finally
        {
          // The extra write lock was only needed for the on-demand load.
          if (bLoadOnDemand)
          {
            releaseSiteInfoLock(cSiteInfo, true);
          }
        }
      }

      // On success the caller holds the map read lock and the site lock. Write reservations also
      // hold the projects directory. All of these must be given back through releaseSiteInfo with
      // the same bWriteAccess.
      return cSiteInfo;
    }
    catch(SSSiteLockServiceException e)
    {
      releaseSiteInfoMap(false);
      String strMessage = LocaleUtils.encodeMessage(bWriteAccess ?
          "csFailedToObtainWriteLock" : "csFailedToObtainReadLock", null);
      throw new ServiceException(strMessage, e);
    }
    catch(ServiceException e)
    {
      releaseSiteInfoMap(false);
      throw e;
    }
    catch(Exception e)
    {
      releaseSiteInfoMap(false);
      throw new ServiceException(e);
    }
  }

  /**
   * Checks for staleness in the SiteInfo structure and resynchs with the
   * file if needs be. Note that this method can only be invoked if the
   * site info block has been reserved.
   *
   * @param cSiteInfo A reserved SiteInfo block.
   */
  protected void checkForStaleSiteInfo(SiteInfo cSiteInfo) throws ServiceException
  {
    // snags the filename
    String strFullPath = getTempProjectFilePath(cSiteInfo.m_dDocName);
    File cFile = new File(strFullPath);

    // snags the modified date
    long lTime = cFile.lastModified();

    // compares the modified date to the one we have
    // if it has changed we reload.
    if (lTime > 0 && cSiteInfo.m_lastWriteTime != lTime)
    {
      SystemUtils.trace("jalvivex",
          "Write Fault - Project: " + cSiteInfo.m_dDocName
          + " Current: " + cSiteInfo.m_lastWriteTime + " Found: " + lTime + ".");
      generateWriteFaultInfo(cSiteInfo);

      try
      {
        if (SystemUtils.m_verbose)
        {
          SystemUtils.trace("jalvivex-projects", "Starting stale site reload: ("
              + Thread.currentThread().getName() + "): " + cSiteInfo.m_lastWriteTime + " : "
              + lTime);
        }

        SystemUtils.trace("jalvivex-projects", "Reloading stale project during write: "
            + cSiteInfo.m_dDocName + " (" + cSiteInfo.m_siteId + ")");
        reloadStaleProject(cSiteInfo);

        if (SystemUtils.m_verbose)
        {
          SystemUtils.trace("jalvivex-projects", "Finished stale site reload ("
              + Thread.currentThread().getName() + "): " + cSiteInfo.m_lastWriteTime + " : "
              + lTime);
        }
      }
      catch(ServiceException e)
      {
        SystemUtils.dumpException(null, e);
        String strMessage = LocaleUtils.encodeMessage("csProjectReloadFailure",
            null, cSiteInfo.m_siteId, cSiteInfo.m_dDocName);
        SystemUtils.error(e, strMessage);
        throw e;
      }
    }
  }

  /**
   * Returns the sitedata structure associated with the given parameter
   * strDocName. If there is no matching site for strDocName, null is returned.
   *
   * @param strDocName The project dDocName to look for (case insensitive).
   * @return The matching SiteInfo block, or null.
   */
  SiteInfo getSiteInfoForDocName(String strDocName)
  {
    SiteInfo cSiteInfo = null;

    try
    {
      // Obtain the site map read lock. This prevents sites from being re-enabled
      // or disabled while scanning for the desired docname.
      reserveSiteInfoMap(false);
      try
      {
        // Search all of the site info blocks
        Enumeration eSiteInfoElems = m_htSiteIdToSiteInfo.elements();
        while((eSiteInfoElems != null) && eSiteInfoElems.hasMoreElements())
        {
          SiteInfo cNextSiteInfo = (SiteInfo)eSiteInfoElems.nextElement();

          // The match ignores case, and the first match is returned. Hashtable enumeration order
          // is unspecified, so if two sites shared a docname, either could be returned.
          if (cNextSiteInfo.m_dDocName.equalsIgnoreCase(strDocName))
          {
            cSiteInfo = cNextSiteInfo;
            break;
          }
        }  // while everything in table
      }
      finally
      {
        releaseSiteInfoMap(false);
      }
    }
    catch( ServiceException e ) { }

    return cSiteInfo;
  }

  /**
   * Determines if strSiteId is a valid site id (as far as characters are
   * concerned. Tests the syntax of strSiteId. If it contains a control
   * character or an excluded character (see comments below), then
   * return the offset of the first offending character. If the ID is
   * valid, then returns -1.
   *
   * @param strSiteId The site id to test.
   * @return The offset of first offending character. -1 indicates a valid
   *         site id; 0 is returned for a null or empty site id.
   */
  public static int checkSiteIdChars(String strSiteId)
  {
    // A null or empty id returns 0, which is the same as an error at offset 0. Callers treat any
    // value of -1 as valid and anything else as invalid.
    int nErrorOffset = 0;

    if ((strSiteId != null) && (strSiteId.length() != 0))
    {
      nErrorOffset = -1;
      // Excluded characters are:
      // ; / \ ? : @ & = + " # % < > * ~ | [ ] ' ,
      String strExcludedChars = ";/\\?:@&=+\"#%<>*~|[]'" +
                                ',';
      int nSiteIdLen = strSiteId.length();
      for (int i = 0 ; i < nSiteIdLen ; i++)
      {
        char cTestChar = strSiteId.charAt(i);
        // Screen for alphanumerics. Those are allowed.
        if (Validation.isAlphaNum(cTestChar))
        {
          continue;
        }

        // Screen for control characters. Those are not allowed.
        if ((cTestChar >= 0) && (cTestChar < ' ') || (cTestChar == 127))
        {
          nErrorOffset = i;
          break;
        }
        // Screen for excluded characters. Excluded chars are not allowed.
        else if (strExcludedChars.indexOf(cTestChar) >= 0)
        {
          nErrorOffset = i;
          break;
        }
      }
    }

    return nErrorOffset;
  }

  /**
   * Returns the default end page of the given node in the site identified by
   * strSiteId. If it is not available, "index.htm" is returned.
   * @param strSiteId the site id of the site.
   * @return The node's default page.
   */
  public String getUrlPageName(String strSiteId, String strNodeId)
      throws ServiceException
  {
    // This uses the primary URL and bubbles to parent nodes when the node has no value.
    return getUrlPageName(strSiteId, strNodeId, false);
  }

  /**
   * Returns the default end page of the given node in the site identified by
   * strSiteId. If it is not available, "index.htm" is returned.
   * @param strSiteId the site id of the site.
   * @return The node's default page.
   */
  public String getUrlPageName(String strSiteId, String strNodeId,
                               boolean bUseSecondary)
      throws ServiceException
  {
    return getUrlPageName(strSiteId, strNodeId, bUseSecondary, true);
  }

  /**
   * Returns the default end page of the given node in the site identified by
   * strSiteId. If it is not available, "index.htm" is returned.
   * @param strSiteId the site id of the site.
   * @return The node's default page.
   */
  public String getUrlPageName(String strSiteId, String strNodeId,
                               boolean bUseSecondary, boolean bBubble)
                               throws ServiceException
  {
    String strDefaultUrlPage = null;

    if (bUseSecondary)
    {
      strDefaultUrlPage = getNodeProperty(strSiteId, strNodeId, "secondaryUrl", bBubble);
      if (strDefaultUrlPage != null && strDefaultUrlPage.length() != 0)
      {
        // If secondary URL is of the form "dDocName?query", only use "dDocName"
        int nQuestion = strDefaultUrlPage.indexOf("?");
        // Only the part before the first "?" is kept. For example, "DOC1?x=1" becomes "DOC1". A
        // value with no "?" is returned whole, and a leading "?" is an error.
        if (nQuestion > 0)
        {
          strDefaultUrlPage = strDefaultUrlPage.substring(0, nQuestion);
        }
        // If no dDocName, that's an error
        else if (nQuestion == 0)
        {
          String strMessage = "No dDocName in secondary URL for nodeId '" +
              strNodeId + "' on site '" + strSiteId + "'";
          throw new ServiceException(-1, strMessage);
        }
      }
      else
      {
        String strMessage = "No secondary URL for nodeId '" +
            strNodeId + "' on site '" + strSiteId + "'";
        throw new ServiceException(-1, strMessage);
      }
    }
    else
    {
      String strUrl = getNodeProperty(strSiteId, strNodeId, "primaryUrl",
                                      bBubble);
      // A primary URL must be set even though it is not returned. Its absence means the node has
      // no page.
      if (strUrl == null || strUrl.length() == 0)
      {
        String strMessage = "No primary URL for nodeId '" +
            strNodeId + "' on site '" + strSiteId + "'";
        throw new ServiceException(-1, strMessage);
      }
      strDefaultUrlPage = getNodeProperty(strSiteId, strNodeId, "urlPageName",
                                          bBubble);
      if (strDefaultUrlPage == null || strDefaultUrlPage.length() == 0)
      {
        strDefaultUrlPage = "index.htm";
      }
    }
    return (strDefaultUrlPage);
  }

  /**
   * Returns the default end URL page of the node identified by cNode.
   * If it is not available, "index.htm" is returned. This method does
   * not bubble.
   * @param cNode the node to check.
   * @return The node's default page.
   */
  public String getUrlPageName(Node cNode)
  {
    // This overload does not bubble to parent nodes. An empty or missing value gives "index.htm".
    String strDefaultUrlPage;
    strDefaultUrlPage = getNodePropertyAllowMissing(cNode, "urlPageName");
    if (strDefaultUrlPage == null || strDefaultUrlPage.length() == 0)
    {
        strDefaultUrlPage = "index.htm";
    }
    return (strDefaultUrlPage);
  }

  /**
   * Stores the default URL page name for the "siteId"/"nodeId" local values
   * in the "urlPageName" local value.
   */
  public void getUrlPageName() throws ServiceException
  {
    String strSiteId = m_binder.getLocal("siteId");
    String strNodeId = m_binder.getLocal("nodeId");
    // The primary URL page is used, with bubbling to parent nodes.
    String strUrlPageName = getUrlPageName(strSiteId, strNodeId);
    m_binder.putLocal("urlPageName", strUrlPageName);
  }

  /**
   * Returns the "urlDirName" property of the given node. If that is not set
   * the "label" property from the same node is returned. If either is missing
   * bubbles up the inheritance tree.
   *
   * @param strSiteId The site id to obtain the url directory for.
   * @param strNodeId The node id to obtain the url directory for.
   * @param bBubble If true, then if that value is not found at the given
   *        node, the parent nodes are searched accordingly.
   * @return The Url for the given node, or an empty string if no url directory
   *         name has been given up the inheritance of the given site and node.
   */
  public String getUrlDirName(String strSiteId, String strNodeId,
      boolean bBubble) throws ServiceException
  {
    String strUrlDirName = getNodeProperty(strSiteId, strNodeId,
                                           "urlDirName", bBubble);
    // An empty urlDirName falls back to the label, and a missing label gives "". So the result is
    // never null.
    if ((strUrlDirName == null) || (strUrlDirName.length() == 0))
    {
      strUrlDirName = getNodeProperty(strSiteId, strNodeId,
                                      "label", bBubble);
    }

    if (strUrlDirName == null)
    {
      strUrlDirName = "";
    }
    return strUrlDirName;
  }

  /**
   * Returns the base site URL for the strSiteId argument. The protocol is
   * https when the request came in on the secure port (or, without a port,
   * when UseSSL is set). A configured default site address is used if there
   * is one; otherwise the server address is followed by the site name as
   * the first path component.
   *
   * @param strSiteId The strSiteId to use in forming the URL (as the site
   *        segment).
   * @return A complete URL to the site ending in '/'.
   */
  public String getDefaultHttpSiteAddress(String strSiteId)
      throws ServiceException
  {
    String strDefaultHttpAddress = "http";

    String strServerPort =
        m_binder.getEnvironmentValue("SERVER_PORT");

    // The port is compared as a string against SSSecurePort, which defaults to "443". For example,
    // SERVER_PORT "443" with no SSSecurePort set gives https. UseSSL is consulted only when the
    // request carries no port.
    if (strServerPort != null && strServerPort.length() != 0)
    {
      String strSSSecurePort = SharedObjects.getEnvironmentValue("SSSecurePort");
      if (strSSSecurePort == null || strSSSecurePort.length() == 0)
      {
        strSSSecurePort = "443";
      }
      if (strSSSecurePort.equals(strServerPort))
      {
        strDefaultHttpAddress = "https";
      }
    }
    else
    {
      if (StringUtils.convertToBool(
            SharedObjects.getEnvironmentValue("UseSSL"), false))
      {
        strDefaultHttpAddress = "https";
      }
     }

    strDefaultHttpAddress += "://";
    // The lower-casing applies only to the scheme, because everything else is appended afterwards.
    strDefaultHttpAddress = strDefaultHttpAddress.toLowerCase();

    String[] ppszSiteNameOut = new String[1];
    // The one-element array is an output parameter. Its site name is used at line 1229 even when
    // this call returns false.
    if (SSUrlMap.getDefaultSiteAddress(strSiteId, ppszSiteNameOut))
    {
      strDefaultHttpAddress += ppszSiteNameOut[0];
      if (!strDefaultHttpAddress.endsWith("/"))
      {
        strDefaultHttpAddress += '/';
      }
    }
    else
    {
      String strBaseServerAddress =
        m_binder.getEnvironmentValue("SSBaseServerAddress");

      // For IS_SSPU requests a non-empty SSBaseServerAddressForSSPU takes precedence over
      // SSBaseServerAddress.
      boolean bIsSSPU = StringUtils.convertToBool(m_binder.getLocal("IS_SSPU"), false);

      if (bIsSSPU)
      {
        String strBaseServerAddressForSSPU =
          m_binder.getEnvironmentValue("SSBaseServerAddressForSSPU");
        if (strBaseServerAddressForSSPU != null &&
            strBaseServerAddressForSSPU.length() > 0)
        {
          strBaseServerAddress = strBaseServerAddressForSSPU;
        }
      }

      if (strBaseServerAddress != null && strBaseServerAddress.length() > 0)
      {
        strDefaultHttpAddress += strBaseServerAddress;
      }
      else
      {
        strDefaultHttpAddress += SharedObjects.getEnvironmentValue("HttpServerAddress");
      }

      String str = "/" + ppszSiteNameOut[0] + "/";

      strDefaultHttpAddress  += str;
    }
    return strDefaultHttpAddress;
  }

  /**
   * Returns the friendly path portion of a URL pointing to strNodeId.
   *
   * @param strSiteId The site used to define the base server address
   *        for the URL.
   * @param bUseSecondary whether to use the secondary location
   * @param strNodeId The node used to determine the server path for
   *        the URL to be created.
   * @return The friendly (full) URL to the given strNodeId within the
   *         context of the server's base address and the strSiteId
   *         defined by the strSiteId parameter. An empty string indicates
   *         an error.
   */
  public String getFriendlyUrl(String strSiteId, String strNodeId,
                               boolean bUseSecondary)
  {
    String strFriendlyUrl = null;

    // Save a copy of the incoming local data.
    Properties  cInputLocalData = (Properties)m_binder.getLocalData().clone();
    try
    {
      // The local data is saved above. The input parameters are going
      // to be used here to obtain the friendly URL.
      m_binder.putLocal("siteId", strSiteId);
      m_binder.putLocal("ssTargetSiteId", strSiteId);
      m_binder.putLocal("ssTargetNodeId", strNodeId);
      m_binder.putLocal("useSecondary", Boolean.toString(bUseSecondary));

      // Issue the request and read the result from the local data.
      getFriendlyUrl();
      strFriendlyUrl = m_binder.getLocal("ssFriendlyUrl");
    }
    catch(ServiceException e)
    {
      // leave the destination string null
    }
    finally
    {
      // Restore the original local data.
      m_binder.setLocalData(cInputLocalData);
    }

    if (strFriendlyUrl == null)
    {
      strFriendlyUrl = "";
    }
    return strFriendlyUrl;
  }

  public void mapFriendlyName() throws ServiceException
  {
    String strInputName = m_binder.getLocal("inputName");
    String strDirection = m_binder.getLocal("direction");
    String strOutputName = "";

    // Validate params
    if (strInputName == null || strInputName.length() == 0)
    {
      throw new ServiceException(-1, "No input name specified in mapFriendlyName");
    }
    if (strDirection == null || strDirection.length() == 0)
    {
      throw new ServiceException(-1, "No direction parameter specified in mapFriendlyName");
    }
    // Both direction values are matched without regard to case. Anything else is rejected before
    // any mapping is done.
    if (!strDirection.equalsIgnoreCase("fromDocName") &&
       !strDirection.equalsIgnoreCase("toDocName"))
    {
      String strMessage =
          "mapFriendlyName direction parameter must be fromDocName or " +
          "toDocName. Value given was '" + strDirection + "'";
      throw new ServiceException(-1, strMessage);
    }

    if (strDirection.equalsIgnoreCase("fromDocName"))
    {
      strOutputName = SSCommon.getFriendlyNameFromDocName(m_service, m_binder, strInputName);
    }
    else if (strDirection.equalsIgnoreCase("toDocName"))
    {
      // If the friendly name cannot be mapped to a docname, the input name is returned unchanged
      // instead of failing the request.
      try
      {
        strOutputName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, strInputName);
      }
      catch (DataException e)
      {
        e.printStackTrace();
        strOutputName = strInputName;
      }
    }

    m_binder.putLocal("outputName", strOutputName);
  }

	/**
	 * Puts the friendly URL and the HTTP site address for a document or a node into the binder.
	 */
	public void getFriendlyUrl() throws ServiceException
	{
		String httpServerAddress = ""; //Not used currently.
		String siteId = m_binder.getLocal("siteId");
		String targetNodeId = m_binder.getLocal("ssTargetNodeId");
		String targetSiteId = m_binder.getLocal("ssTargetSiteId");
		String docName = m_binder.getLocal("ssDocName");
		String friendlyUrl = "";
		String httpSiteAddress = "";

		//Site id must be valid.
		validateSiteId(siteId);
		if (targetSiteId != null && targetSiteId.length() > 0)
		{
			validateSiteId(targetSiteId);
		}

		//A document or a node id must be supplied.
		if ((docName == null || docName.length() == 0) &&
			(targetNodeId == null || targetNodeId.length() == 0))
		{
			throw new ServiceException(-1, "getFriendlyUrl requires a dDocName or a targetNodeId");
		}

		SSServiceHandler serviceHandler = (SSServiceHandler) m_service.getHandler("jalvivex.SSServiceHandler");
		if (serviceHandler == null)
		{
			throw new ServiceException(-1, "Failed to get SSServiceHandler(getFriendlyUrl)");
		}

		if (targetNodeId != null && targetNodeId.length() > 0 &&
			(targetSiteId == null || targetSiteId.length() == 0))
		{
			// Only a node was given, so its site is looked up from the node and echoed back to the
			// caller in ssTargetSiteId.
			targetSiteId = serviceHandler.getUniqueNodeSiteId(targetNodeId, siteId);
			m_binder.putLocal("ssTargetSiteId", targetSiteId);
		}

		if (docName != null && docName.length() > 0)
		{
			String friendlyDocName = SSCommon.getFriendlyNameFromDocName(m_service, m_binder, docName);

			//If the doc specified is a page, return the page URL. Otherwise, assume that the
			//supplied dDocName is a file and create a URL from its section URL and friendly name.
			if (new SSPageLocator(m_binder, m_service).getPageByDocName(docName, false))
			{
				// For a page, HttpSiteAddress is returned empty.
				friendlyUrl = m_binder.getLocal("targetPage");
			} else
			{
				// These are the targetSiteId and targetNodeId binder keys, not the ssTarget values
				// from the request.
				targetSiteId = m_binder.getLocal("targetSiteId");
				targetNodeId = m_binder.getLocal("targetNodeId");

				String siteRelativeUrl = getSiteRelativeUrl(
					targetSiteId, targetNodeId, false);
				// Adds a trailing slash so "a/b" plus "doc" gives "a/b/doc". An empty section URL
				// stays empty, leaving just the friendly name.
				if (siteRelativeUrl.length() > 0 &&
					siteRelativeUrl.charAt(siteRelativeUrl.length() - 1) != '/')
				{
					siteRelativeUrl += "/";
				}

				friendlyUrl = siteRelativeUrl + friendlyDocName;

				//Determine httpSiteAddress from the targetSiteId.
				httpSiteAddress = serviceHandler.getDefaultHttpSiteAddress(targetSiteId);
			}
		}
		else
		{
			//A node was given, so use its publish URL.
			boolean useSecondary = StringUtils.convertToBool(m_binder.getLocal("useSecondary"), false);
			friendlyUrl = getSiteRelativePublishUrl(targetSiteId, targetNodeId, useSecondary, false);

			httpSiteAddress = serviceHandler.getDefaultHttpSiteAddress(targetSiteId);
		}

		m_binder.putLocal("ssFriendlyUrl", friendlyUrl);
		m_binder.putLocal("HttpSiteAddress", httpSiteAddress);
	}

	/**
	 * Decodes the full URL in ssFriendlyUrl into a site id and a site relative URL,
	 * resolves it with SSPageLocator and leaves the results in the binder.
	 */
	public void parseFriendlyUrl() throws ServiceException
	{
		String friendlyUrl = m_binder.getLocal("ssFriendlyUrl");

		if (friendlyUrl == null || friendlyUrl.length() == 0)
		{
			throw new ServiceException(-1, "Missing ssFriendlyUrl parameter.");
		}

		//Find the protocol separator.
		int AdditionalProtocolChars = "://".length();
		int protocolEndPosition = friendlyUrl.indexOf("://");
		if (protocolEndPosition < 0)
		{
			throw new ServiceException(-1, "URL has no protocol.");
		}

		if (protocolEndPosition+AdditionalProtocolChars == friendlyUrl.length())
		{
			throw new ServiceException(-1, "URL has no path after protocol.");
		}

		//Find host field that follows protocol and the site relative URL field
		//that follows that.
		String afterProtocol = friendlyUrl.substring(protocolEndPosition+AdditionalProtocolChars);
		String jalviVexUrlWithoutHostIfExists = "";
		String host = "";
		String afterHost = "";
		// For "host/a/b" the slash is at 4, so host is "host" and afterHost is "a/b". A leading
		// slash means an empty host and is rejected.
		int hostSlashPostion = afterProtocol.indexOf("/");
		if (hostSlashPostion == 0)
		{
			throw new ServiceException(-1, "URL has a badly formed path after the protocol.");
		}

		if (hostSlashPostion < 0)
		{
			//The URL has a host but nothing more.
			host = afterProtocol;
			afterHost = "";
			// With no slash, the fallback site relative URL is the whole text after the protocol,
			// host included.
			jalviVexUrlWithoutHostIfExists = afterProtocol;
		} else
		if (hostSlashPostion == afterProtocol.length()-1)
		{
			//The URL has a host followed only by a slash.
			host = afterProtocol.substring(0, hostSlashPostion);
			afterHost = "";
			jalviVexUrlWithoutHostIfExists = afterHost;
		} else
		{
			//The URL is probably fully formed (but the site relative path might not exist).
			host =  afterProtocol.substring(0, hostSlashPostion);
			afterHost = afterProtocol.substring(hostSlashPostion+1);
			jalviVexUrlWithoutHostIfExists = afterHost;
		}

		//Look the host and path up in the URL maps.
		String[] mappedSiteId = new String[1];
		String[] mappedPath = new String[1];
		String siteId = null;
		String siteRelativeUrl;
		// matchDomain returns the site id and mapped path through the one-element arrays.
		if (SSUrlMap.matchDomain(host, afterHost, mappedSiteId, mappedPath))
		{
			siteId = mappedSiteId[0];
			siteRelativeUrl = mappedPath[0];
		} else
		{
			siteRelativeUrl = jalviVexUrlWithoutHostIfExists;
		}

		//Decode friendly URLs even without a URL map: on the server's own address the
		//first folder of the path names the site.
		if (siteId == null)
		{
			String nonMappedHost = SharedObjects.getEnvironmentValue("HttpServerAddress");
			if (nonMappedHost.equalsIgnoreCase(host) == true)
			{
				// On the server's own address the first folder names the site, e.g.
				// "mysite/index.htm" gives folder "mysite" and site relative URL "index.htm". Both
				// "index.htm" and "mysite/" are rejected.
				int HostWithoutPathSlash = siteRelativeUrl.indexOf("/");
				if (HostWithoutPathSlash < 0)
				{
					throw new ServiceException(-1, "URL has no path after domain.");
				} else
				if (HostWithoutPathSlash == 0)
				{
					throw new ServiceException(-1, "URL has a badly formed path after domain.");
				}

				if (HostWithoutPathSlash == siteRelativeUrl.length() -1)
				{
					throw new ServiceException(-1, "URL has no path after friendly folder.");
				}

				String friendlyfolder = siteRelativeUrl.substring(0, HostWithoutPathSlash);
				siteRelativeUrl = siteRelativeUrl.substring(HostWithoutPathSlash+1);
				siteId = SSUrlMap.getSiteIdFromFolder(friendlyfolder);
			}
		}

		if (siteId == null || siteId.length() == 0)
		{
			// decodeLink maps this error code to "notJalviVexUrl", so keep the two in step.
			throw new ServiceException(SSFileServiceHandler.ERROR_NOT_A_SITE_STUDIO_URL, "Not a Site Studio URL");
		}

		m_binder.putLocal("siteId", siteId);
		m_binder.putLocal("siteRelativeUrl", siteRelativeUrl);

		//Decode the friendly url and return the results in the binder.
		SSPageLocator pageLocator = new SSPageLocator(m_binder, m_service, true);

		//On a redirect, decode the redirect URL once more relative to the root of the
		//site it points to.
		if (pageLocator.decodeFriendlyUrl(false))
		{
			String possibleTargetSiteId = m_binder.getLocal("targetSiteId");
			if (possibleTargetSiteId != null && possibleTargetSiteId.length() > 0 &&
				possibleTargetSiteId.compareToIgnoreCase(siteId) != 0)
			{
				siteId = possibleTargetSiteId;
			}

			String targetSiteRelativeUrl = m_binder.getLocal("RedirectUrl");
			String serverRelativeSiteRoot = getServerRelativeSiteRoot(siteId);

			if (serverRelativeSiteRoot.length() > 0)
			{
				// Strips the site root only when it is a prefix, e.g. root "/site1/" and
				// "/site1/a/b.htm" give "a/b.htm".
				if (targetSiteRelativeUrl.indexOf(serverRelativeSiteRoot) == 0)
				{
					targetSiteRelativeUrl = targetSiteRelativeUrl.substring(serverRelativeSiteRoot.length());
				}

				//Set up for regeneration of desired site relative url.
				m_binder.putLocal("siteId", siteId);
				m_binder.putLocal("siteRelativeUrl", targetSiteRelativeUrl);

				if (pageLocator.decodeFriendlyUrl(false))
				{
					throw new ServiceException(-1, "Unexpected redirect in parseFriendlyUrl!");
				}
			}
		}
	}

	/**
	 * This function takes an link stored in "LINKS" of the binder, parses it using
	 * SSLink, and returns the parsed components as additional columns in the "LINKS"
	 * result set.  This is suitable for batch parsing of multiple LINKS.
	 * The additional columns are: targetDocName, targetNodeId, targetSiteId, targetIsSecondary, linkType, nodeLabel, and errors.
	 * If there is a siteId column, it is used to define the site id -- otherwise, the localTable binder params is used.
	 */
	public void batchDecodeLink() throws ServiceException, DataException
	{
		ResultSet rset = m_binder.getResultSet("LINKS");
		if (!(rset instanceof DataResultSet))
		{
			throw new ServiceException(-1, "ResultSet was not an instance of DataResultSet.");
		}

		DataResultSet linksRset = (DataResultSet)rset;
		// The output columns follow link and siteId in requiredColStrings in the same order, and
		// errors must stay last: the copy loop below takes indexes 2 up to length-2 and errors is
		// addressed as length-1.
		String[] newColStrings = {"targetDocName", "targetNodeId", "targetSiteId", "targetIsSecondary", "linkType", "nodeLabel", "errors"};
		String[] requiredColStrings =   {"link",              "siteId",       "targetDocName", "targetNodeId", "targetSiteId", "targetIsSecondary", "linkType", "nodeLabel", "errors"};

		Vector extraFields = new Vector(newColStrings.length);
		FieldInfo[] newCols = new FieldInfo[newColStrings.length];

		for (int c = 0; c < newColStrings.length; c++)
		{
			FieldInfo colFi = new FieldInfo();
			colFi.m_name = newColStrings[c];
			extraFields.addElement(colFi);
			newCols[c] = colFi;
		}

		linksRset.appendFields(extraFields);
		FieldInfo[] colNames = ResultSetUtils.createInfoList(linksRset, requiredColStrings, true);

		int errorCount = 0;
		for (linksRset.first(); linksRset.isRowPresent(); linksRset.next())
		{
			String link = linksRset.getStringValue(colNames[0].m_index);
			String siteId = linksRset.getStringValue(colNames[1].m_index);
			if (link == null || link.length() == 0)
			{
				addErrMsg(linksRset, colNames[requiredColStrings.length-1].m_index, "noInputLink");
				++errorCount;
			} else
			{
				boolean isSiteError = false;
				// Snapshot of the local data before this row writes link and siteId; the finally
				// block restores it, so one row's input or decodeLink's outputs never carry into
				// the next row.
				Properties copiedBinderLocalData = (Properties) m_binder.getLocalData().clone();

				m_binder.putLocal("link", link);
				if ((siteId != null && siteId.length() > 0))
				{
					try
					{
						validateSiteId(siteId);
						m_binder.putLocal("siteId", siteId);
					}
					catch (ServiceException e)
					{
						addErrMsg(linksRset, colNames[requiredColStrings.length-1].m_index, "invalidInputSiteId");
						isSiteError = true;
					}
				}

				try
				{
					decodeLink();

					// Copies targetDocName through nodeLabel from the binder locals of the same
					// names that decodeLink just wrote.
					for	(int c = 2; c < requiredColStrings.length-1; ++c)
					{
						linksRset.setCurrentValue(colNames[c].m_index, m_binder.getLocal(requiredColStrings[c]));
					}

					String errors = m_binder.getLocal(requiredColStrings[requiredColStrings.length-1]);
					// decodeLink always writes errors, turning null into "", so this is non-null.
					if (errors.length() > 0)
					{
						addErrMsg(linksRset, colNames[requiredColStrings.length-1].m_index, errors);
						isSiteError = true;
					}
				}
				catch (ServiceException e)
				{
					addErrMsg(linksRset, colNames[requiredColStrings.length-1].m_index, "unknownError");
					++errorCount;
				}
				finally
				{
					m_binder.setLocalData(copiedBinderLocalData);
				}

				if (isSiteError)
				{
					++errorCount;
				}
			}
		}

		// Names are collected first and removed afterwards so the binder's list is not changed
		// while it is being enumerated; the response then carries only LINKS, matched
		// case-insensitively.
		Vector resultSetsToRemove = new Vector();

		Enumeration rsetNames = m_binder.getResultSetList();
		while (rsetNames.hasMoreElements())
		{
			String rsetNm = (String)rsetNames.nextElement();
			if (rsetNm != null && rsetNm.equalsIgnoreCase("LINKS") == false)
			{
				resultSetsToRemove.add(rsetNm);
			}
		}

		for (int r = 0; r < resultSetsToRemove.size(); ++r)
		{
			String rsetName = (String)resultSetsToRemove.elementAt(r);
			if (rsetName != null)
			{
				m_binder.removeResultSet(rsetName);
			}
		}
		m_binder.putLocal("decodeLinkErrorCount", errorCount + "");
	}

	//Append error message to specified column of result set.
	protected void addErrMsg(DataResultSet rset, int colIdx, String errMsg) throws DataException
	{
		// Keeps a comma-separated list in the cell, e.g. "invalidInputSiteId" then "unknownError"
		// gives "invalidInputSiteId,unknownError".
		String existingErrors = rset.getStringValue(colIdx);
		if (existingErrors != null && existingErrors.length() > 0)
		{
			existingErrors += ",";
		}

		rset.setCurrentValue(colIdx, existingErrors + errMsg);
	}

	/**
	 * Reads a link from the "link" binder field, parses it for its base component parts
	 * and puts those parts and any errors found into the binder.
	 */
	 public void decodeLink() throws ServiceException
	{
		String linkElementValue = m_binder.getLocal("link");
		String siteId = m_binder.getLocal("siteId");
		String targetDocName = "";
		String targetNodeId = "";
		String targetSiteId = "";
		String targetIsSecondary = "";
		String linkType = "";
		String errors = "";
		boolean targetIsSection = false;
		boolean isLinkWizard = StringUtils.convertToBool(m_binder.getLocal("isLinkWizard"), false);

		// If the link does not parse as a known link type, it is tried as a full URL, but only
		// when "://" appears after the first character.
		SSLink link = new SSLink(linkElementValue, siteId);
		if (link.parseLink())
		{
			linkType = link.getLinkTypeAsString();
			if (link.m_valid == false)
			{
				errors = link.m_invalidReason;
			}	else
			{
				// Link types share handling by group: 1, 3, 5 and 8 resolve a document id, 2, 4, 6
				// and 9 resolve a section's primary URL, 7 resolves a node path, and 10 takes the
				// id as the document name.
				switch (link.m_linkType)
				{
				case 1:
				case 3:
				case 5:
				case 8:
				{
					if (link.m_siteId != null && link.m_siteId.length() > 0)
					{
						try
						{
							validateSiteId(link.m_siteId);
						}
						catch (ServiceException e)
						{
							errors = "invalidSiteId";
						}

						if (link.m_nodeId != null && link.m_nodeId.length() > 0)
						{
							SiteInfo i = null;
							try
							{
								// The site info is released in finally only if the reserve
								// succeeded. getNode is used only to check that the node exists.
								i = reserveSiteInfo(link.m_siteId, false);
								getNode(i, link.m_nodeId);
							}
							catch (ServiceException e)
							{
								if (errors.length() > 0)
								{
									errors += ",";
								}
								errors += "invalidNodeId";
							}
							finally
							{
								if (i != null)
								{
									releaseSiteInfo(i, false);
								}
							}
						}
					} else
					{
						if (link.m_nodeId != null && link.m_nodeId.length() > 0)
						{
							// A node id without a site id cannot be checked, so it is reported as
							// invalid.
							errors = "invalidNodeId";
						}
					}

					try
					{
						targetDocName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, link.m_docId);
					}
					catch (DataException e)
					{
						//Fall back to the id given in the link.
						targetDocName = link.m_docId;
					}

					// A different name from the lookup means the link held a friendly name, so
					// both forms are kept on the link.
					if (! targetDocName.equalsIgnoreCase(link.m_docId))
					{
						link.m_friendlyDocName = link.m_docId;
						link.m_dDocName = targetDocName;
					}

					String docType = null;
					ResultSet docInfoRset = null;
					try
					{
						boolean isPushGoodDocInfo = false;
						// getDocInfo leaves DOC_INFO in the binder. docType stays null, which is
						// reported as "noDocInfo", when the lookup fails, the set is missing or it
						// has no rows.
						isPushGoodDocInfo = SSCommon.getDocInfo(targetDocName, m_service, m_binder, isPushGoodDocInfo, null);
						if (isPushGoodDocInfo == true)
						{
							docInfoRset = m_binder.getResultSet("DOC_INFO");
							if (docInfoRset != null && docInfoRset.first() == true)
							{
								docType = ResultSetUtils.getValue(docInfoRset, SSCommon.getWebsiteObjectTypeName());
							}
						}
					}
					catch (DataException e)
					{
					}

					//The link wizard keeps the node and site given in the link.
					if (isLinkWizard == true)
					{
						targetNodeId = link.m_nodeId;
						targetSiteId = link.m_siteId;
					}

					if (docType == null)
					{
						if (errors.length() > 0)
						{
							errors += ",";
						}
						errors += "noDocInfo";
					} else
					if (docType.equalsIgnoreCase("Layout File") ||
						docType.equalsIgnoreCase("Page Template"))
					{
						if (link.m_siteId != null && link.m_siteId.length() > 0)
						{
							targetNodeId = link.m_nodeId;
							targetSiteId = link.m_siteId;
						} else
						{
							//Page links can be resolved as to which node *and whether primary* by ID.
							SSPageLocator pageLocator = new SSPageLocator(m_binder, m_service, true);
							boolean isSuccessfulPageGet = false;
							// docInfoRset is non-null here because docType was read from it.
							String siteSectionId = ResultSetUtils.getValue(docInfoRset, SSCommon.getWebsiteSectionName());
							String docSiteSectionSiteId = SSFileServiceHandler.getSiteIdFromCompositeNodeId(siteSectionId);
							String docSiteSectionNodeId = SSFileServiceHandler.getNodeIdFromCompositeNodeId(siteSectionId);

							if (docSiteSectionSiteId != null && docSiteSectionSiteId.length() > 0 &&
								docSiteSectionNodeId != null && docSiteSectionNodeId.length() > 0)
							{
								// Search order: the site and node of the document's own section,
								// then the link's site, then every other site the document lists,
								// skipping sites already tried.
								isSuccessfulPageGet = pageLocator.getPageByLayoutFile(targetDocName, docSiteSectionSiteId, docSiteSectionNodeId);
							}

							if (!isSuccessfulPageGet)
							{
								String websitesFieldValue = ResultSetUtils.getValue(docInfoRset, SSCommon.getWebsitesName());
								Vector websites = SSCommon.parseWebsitesFieldValue(websitesFieldValue);

								if (link.m_siteId != null && link.m_siteId.length() > 0)
								{
									int idx = SSCommon.findWebsitesFieldValue(websites, link.m_siteId);
									if (idx >= 0)
									{
										//We have a valid site, let's try it
										isSuccessfulPageGet = pageLocator.getPageByLayoutFile(targetDocName, link.m_siteId, "");
									}
								}

								if (!isSuccessfulPageGet)
								{
									//Try the various sites where the page's layout file is allowed.
									for (int s = 0; s < websites.size(); ++s)
									{
										String website = (String)websites.get(s);
										if (docSiteSectionSiteId != null && website.equalsIgnoreCase(docSiteSectionSiteId))
										{
											continue;
										}

										if (link.m_siteId != null && website.equalsIgnoreCase(link.m_siteId))
										{
											continue;
										}

										isSuccessfulPageGet = pageLocator.getPageByLayoutFile(targetDocName, website, "");
										if (isSuccessfulPageGet)
										{
											break;
										}
									}
								}
							}

							if (isSuccessfulPageGet)
							{
								// On success the page locator has left the resolved target in the
								// binder.
								targetNodeId = m_binder.getLocal("targetNodeId");
								targetSiteId = m_binder.getLocal("targetSiteId");
								targetIsSecondary = m_binder.getLocal("targetIsSecondary");
							}
						}
					}
					break;
				}
				case 2:
				case 4:
				case 6:
				case 9:
					if (link.m_siteId != null && link.m_siteId.length() > 0)
					{
						try
						{
							validateSiteId(link.m_siteId);
						}
						catch (ServiceException e)
						{
							errors = "invalidSiteId";
						}

						if (link.m_nodeId != null && link.m_nodeId.length() > 0)
						{
							try
							{
								targetDocName = getDocNameFromSectionUrl(link, "primaryUrl");
							}
							catch (ServiceException e)
							{
								if (errors.length() > 0)
								{
									errors += ",";
								}
								errors += "invalidNodeId";
							}
						}

						targetNodeId = link.m_nodeId;
						targetSiteId = link.m_siteId;
					}	else
					{
						// A section link without a site id cannot be resolved.
						errors = "invalidNodeId";
					}
					break;
				case 7:
					try
					{
						validateSiteId(link.m_siteId);
					}
					catch (ServiceException e)
					{
						errors = "invalidSiteId";
					}

					if (link.m_nodePath.length() == 0)
					{
						if (errors.length() > 0)
						{
							errors += ",";
						}
						errors += "invalidPathLink";
					}

					// The node path is resolved only when the site id and path passed their
					// checks.
					if (errors.length() == 0)
					{
						SSPageLocator pageLocator = new SSPageLocator(m_binder, m_service, true);

						try
						{
							link.m_nodeId = pageLocator.nodeIdFromPath(link.m_nodePath, link.m_siteId);
						}
						catch (ServiceException e)
						{
							errors = "cantFindUrlSection";
						}

						if (errors.length() == 0 && link.m_nodeId.length() > 0)
						{
							String nodeSectionPrimaryPageName = getUrlPageName(link.m_siteId, link.m_nodeId, false, false);
							String friendlyDocName = null;
							try
							{
								friendlyDocName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, link.m_docId);
							}
							catch (DataException e)
							{
								//Fall back to the id given in the link.
								friendlyDocName = link.m_docId;
							}

							if (friendlyDocName != null && ! friendlyDocName.equalsIgnoreCase(link.m_docId))
							{
								link.m_friendlyDocName = link.m_docId;
								link.m_dDocName = friendlyDocName;
							} else
							{
								link.m_dDocName = link.m_docId;
							}

							String primaryPresumptiveDocName = getDocNameFromSectionUrl(link, "primaryUrl");
							// A match on the section's primary URL makes this a primary target,
							// and a match on the section's primary page name also marks it as a
							// section link.
							if ((nodeSectionPrimaryPageName != null && nodeSectionPrimaryPageName.equalsIgnoreCase(link.m_docId)) ||
								(primaryPresumptiveDocName != null && primaryPresumptiveDocName.equalsIgnoreCase(link.m_dDocName)))
							{
								if (nodeSectionPrimaryPageName != null && nodeSectionPrimaryPageName.equalsIgnoreCase(link.m_docId))
								{
									targetIsSection =  true;
								}

								targetDocName = primaryPresumptiveDocName;
								targetNodeId = link.m_nodeId;
								targetSiteId = link.m_siteId;
							} else
							{
								// Otherwise the secondary URL is tried. If that also fails, the
								// link is a plain document, which must have a DOC_INFO row.
								String nodeSectionSecondaryPageName = getUrlPageName(link.m_siteId, link.m_nodeId, true, false);
								if (nodeSectionSecondaryPageName != null && nodeSectionSecondaryPageName.equalsIgnoreCase(link.m_dDocName))
								{
									targetDocName = nodeSectionSecondaryPageName;
									targetNodeId = link.m_nodeId;
									targetSiteId = link.m_siteId;
									targetIsSecondary = "1";
								} else
								{
									targetDocName = link.m_dDocName;

									//The link wizard keeps the node and site given in the link.
									if (isLinkWizard == true)
									{
										targetNodeId = link.m_nodeId;
										targetSiteId = link.m_siteId;
									}

									boolean isPushGoodDocInfo = false;

									try
									{
										if (SSCommon.getDocInfo(targetDocName, m_service, m_binder, false, null))
										{
											//docinfo fetched in DOC_INFO rset.
											ResultSet docInfoRset = m_binder.getResultSet("DOC_INFO");
											if (docInfoRset != null && docInfoRset.first() == true)
											{
												isPushGoodDocInfo = true;
											}
										}
									}
									catch (DataException e)
									{
									}

									if (isPushGoodDocInfo == false)
									{
										errors = "noDocInfo";
									}
								}
							}
						}
					}
					break;
				case 10:
					link.m_dDocName = link.m_docId;
					targetDocName = link.m_docId;
					targetIsSection =  false;
					break;
				default:
					break;
				}
			}
		} else
			if (linkElementValue.indexOf("://") > 0)
		{
			//Not a known type, but looks like a URL, so let's try to decode the full friendly URL.
			linkType = "fullUrl";
			m_binder.putLocal("ssFriendlyUrl", linkElementValue);
			try
			{
				// parseFriendlyUrl overwrites siteId, siteRelativeUrl and other locals.
				// batchDecodeLink restores the binder afterwards, but a direct caller sees the
				// changes.
				parseFriendlyUrl();
				targetDocName = m_binder.getLocal("ssDocName");
				if (targetDocName == null)
				{
					targetDocName = "";
				}
				//The link wizard keeps the node and site given in the link.
				if (isLinkWizard == true)
				{
					if (targetNodeId == null || targetNodeId.length() == 0)
					{
						targetNodeId = m_binder.getLocal("ssTargetNodeId");
					}

					if (targetSiteId == null || targetSiteId.length() == 0)
					{
						targetSiteId = m_binder.getLocal("ssTargetSiteId");
					}
				}

				targetIsSection = StringUtils.convertToBool(m_binder.getLocal("targetIsSection"), false);

				// The URL resolved to a node but not to a document, so the page at the node's
				// primary or secondary URL is used, chosen by useSecondary.
				if (targetDocName.length() == 0)
				{
					link.m_nodeId = m_binder.getLocal("ssTargetNodeId");
					link.m_siteId = m_binder.getLocal("ssTargetSiteId");

					if (link.m_nodeId != null && link.m_nodeId.length() > 0 &&
						link.m_siteId != null && link.m_siteId.length() > 0)
					{
						boolean useSecondary = StringUtils.convertToBool(m_binder.getLocal("useSecondary"), false);
						String sectionUrlPathName = "primaryUrl";
						if (useSecondary == true)
						{
							sectionUrlPathName = "secondaryUrl";
						}

						targetDocName = getDocNameFromSectionUrl(link, sectionUrlPathName);
						targetNodeId = link.m_nodeId;
						targetSiteId = link.m_siteId;
						targetIsSecondary = useSecondary ? "1" : "0";
					}
				}
			}
			catch (ServiceException e)
			{
				// ERROR_NOT_A_SITE_STUDIO_URL is thrown by parseFriendlyUrl for a URL that has no site
				// id. Any code not mapped here is reported as "badUrlFormat".
				if (e.m_errorCode == SSFileServiceHandler.ERROR_NOT_A_SITE_STUDIO_URL)
				{
					errors = "notJalviVexUrl";
				} else
				if (e.m_errorCode == SSFileServiceHandler.ERROR_PATH_NOT_FOUND)
				{
					errors = "cantFindUrlSection";
				} else
				{
					errors = "badUrlFormat";
				}
			}

			//If decoding the friendly url was able to derive the actual site id, use it
			//in preference to any site id given with the link.
			String decodedSiteId = m_binder.getLocal("decodedSiteId");
			// A site id found while decoding replaces any site id taken from the link, even
			// outside the link wizard.
			if (decodedSiteId != null && decodedSiteId.length() > 0)
			{
				targetSiteId = decodedSiteId;
			}
		}

		//Return empty strings rather than null.
		if (targetDocName == null)
		{
			targetDocName = "";
		}

		if (targetNodeId == null)
		{
			targetNodeId = "";
		}

		if (targetSiteId == null)
		{
			targetSiteId = "";
		}

		if (targetIsSecondary == null)
		{
			targetIsSecondary = "";
		}

		if (linkType == null)
		{
			linkType = "";
		}

		if (errors == null)
		{
			errors = "";
		}

		String nodeLabel = null;
		// The node label is looked up only when both the node id and the site id are known.
		if (targetNodeId.length() > 0 && targetSiteId.length() > 0)
		{
			nodeLabel = getNodeProperty(targetSiteId, targetNodeId, "label", false);
		}

		if (nodeLabel == null)
		{
			nodeLabel = "";
		}

		m_binder.putLocal("targetIsSection", targetIsSection ? "1" : "0");
		m_binder.putLocal("nodeLabel", nodeLabel);
		m_binder.putLocal("targetDocName", targetDocName);
		m_binder.putLocal("targetNodeId", targetNodeId);
		m_binder.putLocal("targetSiteId", targetSiteId);
		m_binder.putLocal("targetIsSecondary", targetIsSecondary);
		m_binder.putLocal("linkType", linkType);
		m_binder.putLocal("errors", errors);
	}

	/**
	 * Retrieves the redirect prefix.
	 * <p>
	 * A redirect prefix is either empty (in which case only a relative
	 * redirect is generated) or the protocol, domain and port necessary to
	 * generate an absolute redirect.
	 * <p>
	 * The prefix is only computed from the request when absolute redirects
	 * are enabled and computeValue is false; otherwise it is empty.
	 * @return an empty string or the protocol, domain and port for the
	 *         request.
	 */
	public String getRedirectPrefix(boolean computeValue) 
		throws ServiceException {
		String siteRedirectPrefix = "";
		if (SSCommon.m_bUseAbsoluteRedirects && !computeValue) {
			String contextURL = SSCommon.getBrowserProtocolDomainPort(m_service,
					null);
			if (contextURL != null) {
				siteRedirectPrefix = contextURL;
			}
		}
		return siteRedirectPrefix;
	}
	
	/**
	 * Retrieves the "ssDocName" property for a given section.
	 * @param section the section whose property is requested
	 * @param propertyName the "name" of the property whose value is requested
	 * @return the "ssDocName" property for a given section
	 */
	private String getDocNameFromSectionUrl(SSLink section, String propertyName) 
		throws ServiceException {
		String ssDocName = "";
		String sectionUrl = getNodeProperty(section.m_siteId, section.m_nodeId, 
				propertyName, false);
		if (sectionUrl != null && sectionUrl.length() > 0) {
			int n = sectionUrl.indexOf("?");
			if (n == 0) {
				ssDocName = "";
			} else if (n > 0) {
				ssDocName = sectionUrl.substring(0, n);
			} else {
				ssDocName = sectionUrl;
			}
		}
		return ssDocName;
	}
	
	/**
	 * Utility class used to generate a DataResultSet suitable for
	 * constructing a navigation script or JS function. When added to
	 * a binder, the result set contains one row per node that should be
	 * displayed.
	 */
	public class NavScriptResultSetGeneratorHierarchyCallback
		implements HierarchyWalkerCallback {
		
		public DataResultSet m_navResultSet = null;

		protected SiteInfo m_siteInfo = null;
		protected String m_siteId = null;
		protected boolean m_incContribOnlySections = false;
		protected boolean m_bEmitInactiveNodes = false;
		protected Vector m_vAdditionalFields = null; 

		NavScriptResultSetGeneratorHierarchyCallback(SiteInfo siteInfo,
			boolean incContribOnlySections, boolean bEmitInactiveNodes) {
			m_siteInfo = siteInfo;
			m_siteId = m_siteInfo.m_siteId;
			m_incContribOnlySections = incContribOnlySections;
			m_bEmitInactiveNodes = bEmitInactiveNodes;
			if (m_bEmitInactiveNodes) {
				m_navResultSet = new DataResultSet(SS_NAV_RESULT_SET_FIELDS_WITH_ACTIVE);				
			} else {
				m_navResultSet = new DataResultSet(SS_NAV_RESULT_SET_FIELDS);				
			}
			
			// Add additional fields.
			String siteNodePropertyNames = SharedObjects.getEnvironmentValue("SSAdditionalNavResultSetFields");
			if (siteNodePropertyNames != null && siteNodePropertyNames.length() != 0) {
				Vector siteNodePropertyNamesVec = 
						StringUtils.parseArrayEx(siteNodePropertyNames, ',', '^', true);
			
				if (siteNodePropertyNamesVec != null && siteNodePropertyNamesVec.size() > 0) {
					m_vAdditionalFields = siteNodePropertyNamesVec;
					String[] additionalFieldNames = StringUtils.convertToArray(m_vAdditionalFields);
					DataResultSet additionalFieldsResultSet = new DataResultSet(additionalFieldNames);
					m_navResultSet.mergeFields(additionalFieldsResultSet);
				}
			}
		}
		public int callback(Node node, String nodeName, int level, int index)
			throws ServiceException {

			// Non-zero is returned for nodes that are not added.
			boolean stopWalking = true;
			boolean isActive = true;
			
			// Get contribOnly status.
			String nodePropContribOnly = getNodePropertyAllowMissing(node, 
				"contributorOnly");
			boolean contribOnly = StringUtils.convertToBool(nodePropContribOnly, 
				false);
			boolean skip = 
				(!m_incContribOnlySections && contribOnly) ? true : false;

			// Get active status.
			String nodePropActive = getNodePropertyAllowMissing(node, "active");
			isActive = StringUtils.convertToBool(nodePropActive, false);
			
			if ((isActive || m_bEmitInactiveNodes) && (skip == false)) {
				// Only include active nodes and/or contributor-only nodes, if appropriate.
				stopWalking = false;
			
				// Add this node to the result set.
				String label = null;
				boolean rootNode = (level == 0) ? true : false;
				if (rootNode == true) {
					// label
					label = getNodePropertyAllowMissing(node, "navLabel");
				}
				if (label == null) {
					label = getNodePropertyAllowMissing(node, "label");
				}
				if (label == null) {
					label = "";
				}

				// nodeId
				String nodeId = getNodePropertyAllowMissing(node, "nodeId");
				if (nodeId == null) {
					nodeId = "";
				}

				// href
				String href = getSiteRelativePublishUrl(m_siteId, node);
				if (href == null) {
					href = "";
				}
				
				// parentNodeId
				Node parent = getParentSection(node);
				String parentNodeId = null;
				if (parent != null)
					parentNodeId = getNodePropertyAllowMissing(parent, "nodeId");
				if (parentNodeId == null)
					parentNodeId = "";
				
				// Add all fields to row.
				int fieldNum = 0;
				Vector row = m_navResultSet.createEmptyRow();
				row.setElementAt(nodeId, fieldNum++);
				row.setElementAt(parentNodeId, fieldNum++);
				row.setElementAt(label, fieldNum++);
				row.setElementAt(level + "", fieldNum++);
				row.setElementAt(href, fieldNum++);
				if (m_bEmitInactiveNodes == true) {
					// Only add the active field if all inactive nodes will be emitted.
					if (isActive == true) {
						row.setElementAt("1", fieldNum++);
					} else {
						row.setElementAt("0", fieldNum++);							
					}
				}
				if (m_vAdditionalFields != null) {
					// Add any additional columns.
					for (int i = 0; i < m_vAdditionalFields.size(); i++) {
						String propertyValue = getNodePropertyAllowMissing(
							node, (String)m_vAdditionalFields.elementAt(i));
						if (propertyValue != null) {
							row.setElementAt(propertyValue, fieldNum + i);
						}						
					}
				}
				m_navResultSet.addRow(row);

			}

			return (stopWalking == false) ? 0 : 1;
		}
		
		public int finishLevel(int level) throws ServiceException {
			return 0;
		}

		public void finish() {
		}
	}
	
	/**
	 * Utility class for use with the Hierarchy's walkHierarchy function
	 * to generate an XML section enumeration.
	 * 
	 * After walkHierarchy is done running, the m_domDoc member of this object
	 * will contain the generated XML document.
	 *
	 */
	public class NavScriptXmlDomGeneratorCallback
		implements HierarchyWalkerCallback {
		Document m_domDoc = null;
		SiteInfo m_siteInfo = null;
		Vector /* of org.w3c.dom.Node */ m_parentNodes = new Vector();
		Vector /* of org.w3c.dom.Element */ m_inactiveNodes = new Vector();
		boolean m_bEmitInactiveNodes = false;

		NavScriptXmlDomGeneratorCallback(SiteInfo siteInfo,
			boolean bEmitInactiveNodes)
			throws ServiceException {
			m_siteInfo = siteInfo;
			m_bEmitInactiveNodes = bEmitInactiveNodes;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				DocumentBuilder builder = null;
				try {
					builder = factory.newDocumentBuilder();
					m_domDoc = builder.newDocument();
					m_parentNodes.addElement(m_domDoc);
				} catch (Throwable e) {
					System.out.println("JalviVex problem creating XML DOM.");
					System.out.println(e.getMessage());
					e.printStackTrace();
					throw new ServiceException(e);
				}
			} catch (Exception e) {
				String errorMessage =
					"Unable to generate site navigation XML";
				throw new ServiceException(errorMessage, e);
			}
		}
		public int callback(Node node, String nodeName, int level, int index)
			throws ServiceException {

			boolean stopWalking = false;
			boolean rootNode = (level == 0) ? true : false;

			Element element =
				m_domDoc.createElement(rootNode? "site" : "section");

			// Check if active.
			boolean active = StringUtils.convertToBool(getNodePropertyAllowMissing(node, "active"), false);

			if ((active != true) && (m_bEmitInactiveNodes == false)) {
				// Fail if root site node, else just mark so we can remove
				// it at end.
				if (rootNode == true) {
					throw new ServiceException(
						LocaleUtils.encodeMessage("csRootNodeNotActive", null));
				}
				m_inactiveNodes.addElement(element);

			} else {

				String label = nodeName;
				if (rootNode == true) {
					label = getNodePropertyAllowMissing(node, "navLabel");
				}
				if (label == null) {
					label = getNodePropertyAllowMissing(node, "label");
				}
				String nodeId = getNodePropertyAllowMissing(node, "nodeId");

				String ssLink = getSiteRelativePublishUrl(m_siteInfo.m_siteId, node);
				if (label != null && ssLink != null) {
					try {
						// parent is only set on the site element
						if (rootNode == true)
							element.setAttribute("parent", "");

						// active
						if (m_bEmitInactiveNodes == true) {
							element.setAttribute(
								"active",(active == true)? "TRUE" : "FALSE" );
						}
						
						element.setAttribute("id", nodeId);
						element.setAttribute("level", level + "");
						element.setAttribute("label", label);
						element.setAttribute("href", ssLink);
						writeCustomNodeProperties(element, m_siteInfo, node, true);
					} catch (Exception e) {
						throw new ServiceException(e);
					}
				}
			}

			// Append current element under the current parent in the DOM, and
			// mark current element as new parent.
			Node parent = (org.w3c.dom.Node) 
				m_parentNodes.elementAt(m_parentNodes.size()-1);
			Node newParent = parent.appendChild(element);
			m_parentNodes.addElement(newParent);

			return (stopWalking == false) ? 0 : 1;
		}

		public int finishLevel(int level) throws ServiceException {

			if (m_parentNodes.size() != 0)
				m_parentNodes.removeElementAt(m_parentNodes.size()-1); // Pop new parent.

			return 0;
		}

		public void finish() {
			// Remove inactive nodes from DOM.
			for (int i = 0; i < m_inactiveNodes.size(); ++i) {
				try {
					Node n = (Node)m_inactiveNodes.elementAt(i);
					Node parent = n.getParentNode();
					parent.removeChild(n);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}
	}

	/**
	 * Utility class for use with the Hierarchy's walkHierarchy function
	 * to generate a list of node IDs.
	 */
	public class NodeIdCollectorHierarchyCallback
		implements HierarchyWalkerCallback {

		Vector m_vNodeIds = null;

		NodeIdCollectorHierarchyCallback(Vector vAllNodeIds) {
			m_vNodeIds = vAllNodeIds;
		}
		
		public int callback(Node node, String nodeName, int level, int index)
			throws ServiceException {
			if (node != null) {
				String nodeId = getNodePropertyAllowMissing(node, "nodeId");
				if (nodeId != null) {
					m_vNodeIds.add(nodeId);
				}
			}
			return 0;
		}
		
		public int finishLevel(int level) throws ServiceException {
			return 0;
		}

		public void finish() {
		}
	}

	/**
	 * Builds the full set of labels for a given nodeId, for example
	 * "/tlt/proj/quality".
	 * <p>
	 * The local data variable "nodeLabelPath" is set to the value.
	 */
	public void getNodeLabelPath() throws ServiceException {
		// Verify parameters.
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		String nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");
		
		String sCurrentPath = "";

		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try {
			// Verify the user has access to retrieve this node.
			verifyNodeSecurity(getNode(siteInfo, nodeId), 1);

			// Build array of nodeId values up to root node.
			Vector path = getNodePathToSite(siteInfo, nodeId);
			if (path != null && path.size() >= 1) {
				// Always start with '/'.
				sCurrentPath = "/";
			}
			for (int i = 1; path != null && i < path.size(); i++) {
				Node sect = getNode(siteInfo, (String)path.elementAt(i));
				String label = getNodePropertyAllowMissing(sect, "label");
				if (label != null) {
					if ((sCurrentPath.length() != 0) &&
						(sCurrentPath.charAt(sCurrentPath.length() - 1) != '/') ) {
						sCurrentPath += "/";
					}
					sCurrentPath += label;
				}				
			}				
		} finally {
			releaseSiteInfo(siteInfo, false);			
		}
		
		// Add the label path to the binder.
		m_binder.putLocal("nodeLabelPath", sCurrentPath);
	}

	/**
	 * Constructs the NodeLabelPath result set by collecting the
	 * navigation path for a node and adding it to the binder.
	 */
	public void addNodeLabelPathResultSetToBinder() throws ServiceException, DataException {
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");
		if (siteId != null && siteId.length() != 0 && 
			nodeId != null && nodeId.length() != 0) {
			ResultSet nodeLabelPath = getNodeLabelPathResultSet(siteId, nodeId);
			if (nodeLabelPath != null) {
				m_binder.addResultSet("NodeLabelPath", nodeLabelPath);
			} 
		}
		// Let plugins post-process the result.
		PluginFilters.filter("SSPostAddNodeLabelPathResultSet", m_service.getWorkspace(), 
			m_binder, m_service);
	}

	/**
	 * Builds the result set from a node name.
	 * <p>
	 * The result set contains one row per node to display (including the root).
	 * @param siteId
	 * @param nodeId
	 * @return result set of (nodeId, label) pairs. 
	 */
	public ResultSet getNodeLabelPathResultSet(String siteId, String nodeId)
		throws ServiceException {
		
		DataResultSet rs = new DataResultSet(new String[] {"nodeId", "label"});
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try {
			// Verify the user has access to retrieve this node.
			verifyNodeSecurity(getNode(siteInfo, nodeId), 1);

			// Build array of nodeId values up to root node.
			Vector path = getNodePathToSite(siteInfo, nodeId);
			for (int i = 0; path != null && i < path.size(); i++) {
				Vector row = rs.createEmptyRow();
				String pathNodeId = (String)path.elementAt(i);
				row.setElementAt(pathNodeId, 0);
				
				Node sect = getNode(siteInfo, pathNodeId);
				String label = getNodePropertyAllowMissing(sect, "label");
				if (label != null) {
					row.setElementAt(label, 1);
				}
				rs.addRow(row);
			}
		} finally {
			releaseSiteInfo(siteInfo, false);			
		}
	
		return rs;
	}
	
	/**
	 * Gets an SSLink to a document using the binder parameters "ssDocName",
	 * "targetNodeId" and "targetSiteId" to generate the link.
	 */
	public void getLink() throws ServiceException {

		// required parameters
		String ssDocName = m_binder.getLocal("ssDocName");
		String targetNodeId = m_binder.getLocal("targetNodeId");
		String targetSiteId = m_binder.getLocal("targetSiteId");
		if (ssDocName == null || ssDocName.length() == 0) {
			throw new ServiceException(-1, "No content ID specified in getLink");
		}

		// optional parameters (default is the current node)
		String sourceNodeId = m_binder.getLocal("sourceNodeId");
		String sourceSiteId = m_binder.getLocal("sourceSiteId");
		if (sourceNodeId != null && sourceNodeId.length() > 0) {
			m_binder.putLocal("nodeId", sourceNodeId);
		}
		if (sourceSiteId != null && sourceSiteId.length() > 0) {
			m_binder.putLocal("siteId", sourceSiteId);
		}

		// Compute the link URL.
		String ssLink = 
			SSLinkFunctions.computeLinkUrl(m_service, ssDocName, 
				targetNodeId, targetSiteId);	
		if (ssLink != null && ssLink.length() > 0) {
			m_binder.putLocal("ssLink", ssLink);
		} else {
			m_binder.removeLocal("ssLink");
		}
	}

	/**
	 * Generates a URL linking to a given node.
	 */
	public void getNodeLink() throws ServiceException {

		// required parameters
		String targetNodeId = m_binder.getLocal("targetNodeId");
		String targetSiteId = m_binder.getLocal("targetSiteId");
		if (targetNodeId == null || targetNodeId.length() == 0) {
			throw new ServiceException(-1, "No node ID specified in getNodeLink");
		}

		// optional parameters (default is the current node)
		String sourceNodeId = m_binder.getLocal("sourceNodeId");
		String sourceSiteId = m_binder.getLocal("sourceSiteId");
		if (sourceNodeId != null && sourceNodeId.length() > 0) {
			m_binder.putLocal("nodeId", sourceNodeId);
		}
		if (sourceSiteId != null && sourceSiteId.length() > 0) {
			m_binder.putLocal("siteId", sourceSiteId);
		}

		// Compute the link URL.
		String ssLink = 
			SSLinkFunctions.computeNodeLinkUrl(m_service, targetNodeId, targetSiteId);	
		if (ssLink != null && ssLink.length() > 0) {
			m_binder.putLocal("ssNodeLink", ssLink);
		} else {
			m_binder.removeLocal("ssNodeLink");
		}
	}

	/**
	 * Retrieves CT tracker data of all nodes for the given siteId into
	 * the trackerData binder result set.
	 */
	public void getCtHitData() throws ServiceException {
		String siteId = m_binder.getLocal("siteId");
		boolean fetchSections = StringUtils.convertToBool(
			m_binder.getLocal("primary"), false);
		boolean fetchRenditions = StringUtils.convertToBool(
			m_binder.getLocal("secondary"), false);
		boolean contributorMode = StringUtils.convertToBool(
			m_binder.getLocal("contributorMode"), false);
		String startDate = m_binder.getLocal("startDate");
		String endDate = m_binder.getLocal("endDate");
		long itemCount = 0;
		
		// Convert to ODBC format.
		Calendar globalDate = Calendar.getInstance();
		if (startDate != null && startDate.length() > 0) {
			// Convert the DateTime string to ODBC format.
			globalDate.setTimeInMillis(Date.parse(startDate));	
			startDate = LocaleUtils.formatODBC(globalDate.getTime());
		}
		if (endDate != null && endDate.length() > 0) {
			// Convert the DateTime string to ODBC format.
			globalDate.setTimeInMillis(Date.parse(endDate));	
			endDate = LocaleUtils.formatODBC(globalDate.getTime());
		}
		
		// Fragment hits are always excluded.
		boolean excludeFragments = true;
		
		// constructing the trackerData DRS    
		String[] columnNames = {"nodeId", "hitCount"};
		DataResultSet drsTrackerData = new DataResultSet(columnNames);
		
		if (fetchSections || fetchRenditions) {
			if (siteId != null) {
				validateSiteId(siteId);
			}
			// Get all the nodeIds in siteId.
			Vector nodeIds = new Vector();
			getAllNodeIdsInSite(siteId, nodeIds, false);
			// For each nodeId, query the db, and add a row to the DRS for the nodeId.
			for (int w = 0, n = nodeIds.size(); w < n; w++) {
				String nodeId = (String)nodeIds.elementAt(w);
				String query = null;
				// WHERE clause that is common to all queries, all of the other tuning is
				// done with AND's afterwards.
				query = "SELECT COUNT(sc_scs_dID) as hits FROM SctAccessLog s WHERE (s.comp_validRef IS NOT NULL)";
				if (fetchSections && fetchRenditions == false) {
					query += " AND (s.sc_scs_eventType LIKE 'Web Hierarchy Access')";
					query += " AND (s.extField_1 LIKE '" + siteId + "')";
					query += " AND (s.extField_2 LIKE '" + nodeId + "')";
				} else if (fetchSections && fetchRenditions) {
					query += " AND (s.extField_1 LIKE '" + siteId + "')";
					query += " AND (s.extField_2 LIKE '" + nodeId + "')";
				} else if (fetchSections == false && fetchRenditions) {
					query += " AND (s.sc_scs_eventType LIKE 'Web Content Access')";
					query += " AND (s.extField_1 LIKE '" + siteId + "')";
					query += " AND (s.extField_2 LIKE '" + nodeId + "')";
				}
				
				if (contributorMode) {
					query += " AND (s.extField_5 LIKE 'true')";
				}
				
				if (excludeFragments) {
					query += " AND NOT (s.extField_4 LIKE 'Fragment')";
				}
				if (startDate != null && startDate.length() > 0) {
					query += " AND (s.SctDateStamp >= "+startDate+")";
				}
				if (endDate != null && endDate.length() > 0) {
					query += " AND (s.SctDateStamp <= "+endDate+")";
				}
				
				// execute query and parse the results
				ResultSet calendarRs = null;
				String countString = "-1";
				try {
					Workspace ws = m_service.getWorkspace();
					calendarRs = ws.createResultSetSQL(query);

					if (calendarRs != null && !calendarRs.isEmpty()) {
						int hitsIndex = ResultSetUtils.getIndexMustExist(calendarRs, "hits");
						countString = calendarRs.getStringValue(hitsIndex);
					} else {
						countString = "-1";
					}
				} catch (DataException ex) {
				}

				// construct row for trackerData: (nodeId, hits)
				Vector row = new Vector(2);
				int colIndex = 0;
				row.add(colIndex++, nodeId);
				row.add(colIndex++, countString);
				drsTrackerData.addRow(row);
			}
		}
		m_binder.addResultSet("trackerData", drsTrackerData);
	}
	
	/**
	 * Retrieves hit data for the given siteId and siteRelativeUrl
	 */
	public void getCtHitCount() throws ServiceException {
		String hitCount;
		String countString = "-1";

		try {
			// retrieve the parameters to query for
			String siteRelativeUrl = m_binder.getLocal("siteRelativeUrl");
			String siteId = m_binder.getLocal("siteId");
			if(siteId != null && siteRelativeUrl != null) {
				// Validate parameters to prevent SQL Injection attacks.
				validateSiteId(siteId);
				if(siteRelativeUrl.indexOf("'") >= 0
						|| siteRelativeUrl.indexOf("`") >= 0
						|| siteRelativeUrl.indexOf(" ") >= 0
						|| siteRelativeUrl.indexOf("\n") >= 0) {
					throw new ServiceException("JalviVex.getCtHitCount: Bad parameter for siteRelativeUrl='" 
							+ siteRelativeUrl 
							+ "'");
				}
				String query = "";

				// WHERE clause that is common to all queries, all of the other tuning is
				// done with AND's afterwards.
				query += "SELECT COUNT(sc_scs_dID) as hits FROM SctAccessLog s WHERE (s.comp_validRef IS NOT NULL)";

				query += " AND (s.sc_scs_eventType LIKE 'Web Hierarchy Access')";

				query += " AND (s.extField_7 LIKE '" + siteRelativeUrl + "')";

				query += " AND (s.extField_1 LIKE '" + siteId + "')";

				// query the database and get the count result
				ResultSet calendarRs;
				Workspace ws = m_service.getWorkspace();
				calendarRs = ws.createResultSetSQL(query);
				if (calendarRs != null && !calendarRs.isEmpty()) {
					int hitsIndex = ResultSetUtils.getIndexMustExist(calendarRs, "hits");
					countString = calendarRs.getStringValue(hitsIndex);
				}
			}
		} catch (DataException ex) {
			ex.printStackTrace();
		}

		hitCount = countString;
		//build the binder values
		m_binder.putLocal("hitCount", hitCount);
	}
	
	/**
	 * Attempts to ask DB for any connection so that connects will be maintained for future use.
	 */
	protected static void allocateDatabaseConnection(Workspace ws) {
		if (ws != null && m_bPreallocateDBConnections == true) {
			try {
				// Query for a resource to execute query.
				String resourceName = "QssLatestAllProjects";
				ws.getQueryParameters(resourceName); 
			} catch (DataException e) {
				SystemUtils.dumpException(null, e);
			}
		}		
	}
	
	/**
	 * Releases the workspace connection so that connects will be dropped when not needed.
	 */
	protected static void deAllocateDatabaseConnection(Workspace ws) {
		if (ws != null && m_bDeallocateDBConnections == true) {
			ws.releaseConnection();
		}
	}
	
	/**
	 * Touches the file that is used as a project change counter.
	 * The argument is not used; the file is always touched.
	 */
	public static void updateProjectChangeCounter(boolean touch) {
		try {
			 SSCommon.timestampTouch(getChangeFilePath(), true);
		} catch (ServiceException e) {
			SystemUtils.dumpException(null, e);
		}
	}
	
	/*
	 * The next three methods, pushLockAccess(), assertLock() and popLockAccess(),
	 * are lock debugging hooks and currently do nothing.
	 */
	public static void pushLockAccess(String context) {
	}

	public static void assertLock(String context) {
	}
	
	public static void popLockAccess(String context) {
	}

    public static class SiteInfo
    {
        public String m_siteId = null;
        public String m_dDocName = null;
        public String m_dRevClassID = null;
        public Document m_projectDom = null;
        public Hashtable m_htNodeIdToNode = new Hashtable();
        public long m_lastWriteTime = 0;
        /**
         * Node ids are handed out starting from 1.
         */
        public long m_nextNodeId = 1;
        public String m_changeMonitorToken = "";
        public DataResultSet m_drsetSiteNav = null;
        public String m_cachedSiteNavUrlPrefix = null;
        public long m_siteNavTimestampCheckTime;
        public long m_siteNavFileTimestamp;
        public DataResultSet m_drsetSiteNavContribOnly = null;
        public String m_cachedSiteNavContribOnlyUrlPrefix = null;
        public long m_siteNavContribOnlyTimestampCheckTime;
        public long m_siteNavContribOnlyFileTimestamp;
        public SSRegionAssociationInfo m_regionAssociationInfo = new SSRegionAssociationInfo();
        public Properties m_customPropertiesTypeMap = new Properties();
        public boolean m_isOnDemand = false;
        Lock m_siteInfoLock = new ReentrantLock(m_bUseFairSiteInfoLocks);
        /**
         * bWriteLock only labels the trace entry. Readers and writers take the same exclusive
         * ReentrantLock, so readers also exclude each other. The trace entry is pushed before the
         * lock is acquired.
         */
        public void lock(boolean bWriteLock) throws InterruptedException
        {
            pushLockAccess((bWriteLock ? "W" : "R") + "-siteInfoLock");
            m_siteInfoLock.lock();
        }
        /**
         * The trace entry is popped before the lock is released. Each unlock must pair with a lock
         * on the same thread, or ReentrantLock throws IllegalMonitorStateException.
         */
        public void unlock(boolean bWriteLock)
        {
            popLockAccess((bWriteLock ? "W" : "R") + "-siteInfoLock");
            m_siteInfoLock.unlock();
        }
        /**
         * Object fields are shared, not cloned, so the DOM, node table, result sets, region info
         * and type map are the same instances in both objects. The lock is not copied, so each
         * SiteInfo keeps its own.
         */
        public void copyShallow(SiteInfo from)
        {
            m_siteId = from.m_siteId;
            m_dDocName = from.m_dDocName;
            m_dRevClassID = from.m_dRevClassID;
            m_projectDom = from.m_projectDom;
            m_htNodeIdToNode = from.m_htNodeIdToNode;
            m_lastWriteTime = from.m_lastWriteTime;
            m_nextNodeId = from.m_nextNodeId;
            m_changeMonitorToken = from.m_changeMonitorToken;

            m_drsetSiteNav = from.m_drsetSiteNav;
            m_cachedSiteNavUrlPrefix = from.m_cachedSiteNavUrlPrefix;
            m_siteNavTimestampCheckTime = from.m_siteNavTimestampCheckTime;
            m_siteNavFileTimestamp = from.m_siteNavFileTimestamp;

            m_drsetSiteNavContribOnly = from.m_drsetSiteNavContribOnly;
            m_cachedSiteNavContribOnlyUrlPrefix = from.m_cachedSiteNavContribOnlyUrlPrefix;
            m_siteNavContribOnlyTimestampCheckTime = from.m_siteNavContribOnlyTimestampCheckTime;
            m_siteNavContribOnlyFileTimestamp = from.m_siteNavContribOnlyFileTimestamp;

            m_regionAssociationInfo = from.m_regionAssociationInfo;
            m_customPropertiesTypeMap = from.m_customPropertiesTypeMap;            
            m_isOnDemand = from.m_isOnDemand;
        }
    }

    public interface HierarchyWalker
    {
        public void setCallback(HierarchyWalkerCallback callback);
        public int walk(Node node)
            throws ServiceException;
    }

    public class StandardHierarchyWalker implements HierarchyWalker
    {
        HierarchyWalkerCallback m_callback = null;
        boolean m_bRespectSecurity = true;

        public StandardHierarchyWalker(HierarchyWalkerCallback callback, boolean bRespectSecurity)
        {
            setCallback(callback);
            m_bRespectSecurity = bRespectSecurity;
        }

        public void setCallback(HierarchyWalkerCallback callback)
        {
            m_callback = callback;
        }

        /**
         * finish is called once, after the whole tree including the root's finishLevel. The
         * callback may be null, in which case nothing is reported.
         */
        public int walk(Node node)
            throws ServiceException
        {
            int retVal = walk(node, 0, 0);
            if(m_callback != null)
                m_callback.finish();
            return retVal;
        }

        /**
         * finishLevel runs for every node whose callback ran, even when the callback returned
         * non-zero and the children were skipped. Callbacks that push state in callback can rely
         * on one pop per push. Its return value replaces retVal and is what the parent loop sees.
         */
        private int walk(Node node, int depth, int siblingIndex)
            throws ServiceException
        {
            int retVal = 0;
            
            if(m_callback != null)
                retVal = m_callback.callback(node, null, depth, siblingIndex);

            if(retVal == 0)
            {
                int childIndex = 0;
                
                // walk children
                Node curChild = getFirstChildSection(node);
                while(curChild != null && retVal == 0)
                {
                    // The next sibling is taken before recursing. childIndex advances for every
                    // section, including those the user cannot read.
                    Node nextChild = getSiblingSection(curChild, true);
                    if(!m_bRespectSecurity || userHasNodeReadAccess(curChild))
                        retVal = walk(curChild, depth+1, childIndex);
                    
                    curChild = nextChild;
                    childIndex++;
                }
            }


            if(m_callback != null)
                retVal = m_callback.finishLevel(depth);
            
            return retVal;
        }
    }

    public class SiteXmlHierarchyCallback implements HierarchyWalkerCallback
    {
        SiteInfo m_siteInfo = null;
        Writer m_writer = null;
        String m_siteId = null;
        boolean m_incProps = false;
        boolean m_evaluateProps = true;

        SiteXmlHierarchyCallback(SiteInfo siteInfo, boolean incProps, boolean evaluateProps, Writer writer)
        {
            m_siteInfo = siteInfo;
            m_siteId = siteInfo.m_siteId;
            m_incProps = incProps;
            m_evaluateProps = evaluateProps;
            m_writer  = writer;
        }

        public int callback(Node node, String nodeLabel, int depth, int siblingIndex)
            throws ServiceException
        {
            boolean isRootSection = (depth == 0);

            // verify user security, throw exception on any failure
            verifyNodeSecurity(node, 1);

            String nodeId = getNodePropertyAllowMissing(node, "nodeId");
            try
            {
                // The element opened here is closed in finishLevel, which picks the root or node
                // tag by the same depth test.
                if(isRootSection)
                    m_writer.write("<rootSiteNode id=\"" + SSCommon.encodeXmlEscapeSequence(nodeId) + "\">");
                else
                    m_writer.write("<siteNode id=\"" + SSCommon.encodeXmlEscapeSequence(nodeId) + "\">");

                if(m_incProps)
                {
                    // create data binder from all properties of given node, adding on additional properties
                    DataBinder data = new DataBinder();
                    Properties values = getNodeAttributesAsProperties(node);
                    if(m_evaluateProps)
                        evaluateCustomPropertyValues(m_siteInfo, values);
                    getNodeFriendlyUrls(m_siteInfo.m_siteId, nodeId, values);
                    addAllPropertiesToBinder(nodeId, values, data);
                    // The node properties go to the service binder, not into the XML written here.
                    addPropsToServiceBinder(data, isRootSection);
                }
            }
            catch(IOException e)
            {
                throw new ServiceException(e);
            }

            return 0;
        }

        public int finishLevel(int depth)
            throws ServiceException
        {
            try
            {
                if(depth > 0)
                    m_writer.write("</siteNode>");
                else
                    m_writer.write("</rootSiteNode>"); 
            }
            catch(IOException e)
            {
                throw new ServiceException(e);
            }

            return 0;
        }
        
        public void finish()
        {
            
        }
    }

    public class NavScriptJSGeneratorHierarchyCallback implements HierarchyWalkerCallback
    {
        BufferedWriter m_bufferedWriter = null;
        SiteInfo m_siteInfo = null;
        String m_siteId = null;
        Vector m_parentVariablePrefixes = new Vector();
        Vector m_parentVariableNames = new Vector();
        Vector m_parentActiveFlags = new Vector();

        String m_rootVariableName = null;
        String m_rootVariablePrefix = null;
        
        Vector m_contribOnlyFlags = new Vector();

        NavScriptJSGeneratorHierarchyCallback(SiteInfo siteInfo, BufferedWriter bufferedWriter, String rootVariableName, String rootVariablePrefix)
        {
            m_siteInfo = siteInfo;
            m_siteId = m_siteInfo.m_siteId;
            m_bufferedWriter = bufferedWriter;
            m_rootVariableName  = rootVariableName;
            m_rootVariablePrefix  = rootVariablePrefix;
            m_parentVariableNames.add(m_rootVariableName);
            m_parentVariablePrefixes.add(m_rootVariablePrefix);
        }

        public int callback(Node node, String nodeLabel, int depth, int siblingIndex)
            throws ServiceException
        {
            // non-zero keeps the walker out of the children of inactive nodes
            int retVal = 1;
            boolean isRootSection = (depth == 0);
            boolean bIsActive = false;
            String nodeId;

            boolean bIsForContributorOnly = StringUtils.convertToBool(getNodePropertyAllowMissing(node, "contributorOnly"), false);
            bIsActive = StringUtils.convertToBool(getNodePropertyAllowMissing(node, "active"), false);

                
            // only active nodes are written
            if(bIsActive)
            {
              retVal = 0;
              String nodeVariableName = null;

              String parentNodeVariable = null;
              String nodeVariablePrefix = null;
              String nodeLabelNotNull = null;
              
              nodeLabelNotNull = nodeLabel;
              
              if(isRootSection)
              {
                nodeLabelNotNull = getNodePropertyAllowMissing(node, "navLabel");
                nodeVariableName = m_rootVariableName;
                nodeVariablePrefix = m_rootVariablePrefix;
              }
              else
              {
                // Only active nodes push onto the name and prefix stacks, and an inactive node's
                // children are never visited. So the top entry is always the nearest active
                // ancestor. The constructor pre-seeds the root entries, so after the root also
                // pushes, its own finishLevel pops back to that seed.
                parentNodeVariable = (String)m_parentVariableNames.elementAt(m_parentVariableNames.size() - 1);
                String parentNodePrefix = (String)m_parentVariablePrefixes.elementAt(m_parentVariablePrefixes.size() - 1);
                // Sibling indexes count every child section, including ones skipped for security
                // or inactivity, so a name depends only on tree position. For example, prefix
                // "nav" and index 2 give "nav_2", and that node's first child becomes "nav_2_0".
                nodeVariableName = parentNodePrefix + "_" + siblingIndex;
                nodeVariablePrefix = nodeVariableName;
              }

              m_parentVariableNames.add(nodeVariableName);
              m_parentVariablePrefixes.add(nodeVariablePrefix);
              
              if(nodeLabelNotNull == null)
                nodeLabelNotNull = getNodePropertyAllowMissing(node, "label");
              nodeId = getNodePropertyAllowMissing(node, "nodeId");  

              String nodeUrl = getSiteRelativePublishUrl(m_siteId, node);
              // absolute urls get no prefix
              String urlPrefix = "ssUrlPrefix + ";
              if (nodeUrl.indexOf("://") > 0) urlPrefix = "";
              

              if((nodeLabelNotNull != null) && (nodeUrl != null))
              {
                try
                {
                  if(bIsForContributorOnly)
                  {
                    m_bufferedWriter.write("if (SSContributor)");
                    m_bufferedWriter.newLine();
                    m_bufferedWriter.write("{");
                    m_bufferedWriter.newLine();
                  }
                  
                  // Only the root is declared with var and given a null parent. Every other node
                  // is assigned from its parent's addNode call.
                  if(isRootSection)
                    m_bufferedWriter.write("var " + nodeVariableName + " = new NavNode('" + nodeId +"','" + SSCommon.encodeStringAsJavaScript(nodeLabelNotNull, false) + "'," + urlPrefix +"'"+ SSCommon.encodeUrlAsJavaScript(nodeUrl) + "',null");
                  else
                    m_bufferedWriter.write(nodeVariableName + "=" + parentNodeVariable + ".addNode('" + nodeId + "','" + SSCommon.encodeStringAsJavaScript(nodeLabelNotNull, false) + "'," + urlPrefix +"'"+ SSCommon.encodeUrlAsJavaScript(nodeUrl) + "'");
  
                  // Write custom properties into nav
                  writeCustomNodeProperties(m_bufferedWriter, m_siteInfo, node, false);
                    
                  m_bufferedWriter.write(");");
                  m_bufferedWriter.newLine();
                }
                catch(IOException e)
                {
                  throw new ServiceException(e);
                }
              }
            }
            else // node is not active, return error if root
            {
              if(isRootSection)
              {
                // An inactive root is an error, because no variable would exist for the children
                // to attach to.
                throw new ServiceException(LocaleUtils.encodeMessage("csRootNodeNotActive", null));
              }
            }
            
            // These two flags are pushed for every visited node, active or not, so they stay
            // aligned with the one finishLevel call the walker makes per node.
            m_parentActiveFlags.add(new Boolean(bIsActive));
            m_contribOnlyFlags.add(new Boolean(bIsForContributorOnly));
            
            return retVal;
        }

        public int finishLevel(int depth)
            throws ServiceException
        {
            boolean bIsActive = false;

            if(m_parentActiveFlags.size() > 0)
            {
                // The active flag decides whether this level pushed variable entries, so only
                // those levels pop them. That keeps inactive levels from unbalancing the stacks.
                bIsActive = ((Boolean)m_parentActiveFlags.remove(m_parentActiveFlags.size()-1)).booleanValue();
                if(bIsActive == true)
                {
                  if(m_parentVariablePrefixes.size() > 0)
                    m_parentVariablePrefixes.remove(m_parentVariablePrefixes.size() - 1);
                  
                  if(m_parentVariableNames.size() > 0)
                    m_parentVariableNames.remove(m_parentVariableNames.size() - 1);
                }
            }
              
              
            if(m_contribOnlyFlags.size() > 0)
            {
              boolean bIsForContributorOnly = ((Boolean)m_contribOnlyFlags.remove(m_contribOnlyFlags.size()-1)).booleanValue();
              // The closing brace is written only after the node's children have finished, so
              // every descendant of a contributor-only node is also inside the SSContributor
              // block.
              if(bIsForContributorOnly && bIsActive == true)
              { 
                // add close bracket on the way out
                try
                {
                  m_bufferedWriter.write("}");
                  m_bufferedWriter.newLine();
                }
                catch(IOException e)
                {
                  throw new ServiceException(e);
                }
                
            }
          }
            return 0;
        }

        public void finish()
        {
            
        }
    }

}
