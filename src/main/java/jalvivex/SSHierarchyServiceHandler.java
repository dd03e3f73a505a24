package jalvivex;
import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSetUtils;
import intradoc.server.ServiceHandler;
import intradoc.shared.SharedObjects;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.w3c.dom.Node;

/**
* SSHierarchyServiceHandler is a base class for services that deal with the Site Studio project structure.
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
	public static final boolean m_bUseFairSiteInfoLocks     = SharedObjects.getEnvValueAsBoolean("SSUseFairSiteInfoLocks", false);

	public static final boolean m_bAddSecurityIDValues      = SharedObjects.getEnvValueAsBoolean("SSAddSecurityIDValues", false);

	public static final boolean m_bPreallocateDBConnections = SharedObjects.getEnvValueAsBoolean("SSPreallocateDBConnections", false);
	public static final boolean m_bDeallocateDBConnections  = SharedObjects.getEnvValueAsBoolean("SSDeallocateDBConnections", false);

	// When both the site info map and the projects directory must be locked,
	// the site info map is locked before the projects directory.

	static Object m_oProjectCheckinSync                         = new Object();

	static Hashtable m_htSiteIdToSiteInfo                       = new Hashtable();

	static Hashtable m_htStoppedSiteIdToStoppedSiteInfo         = new Hashtable();

	/**
	 * Fairness is fixed when the lock is created, from SSUseFairSiteInfoMapLock.
	 */
	static ReadWriteLock m_siteInfoMapLock                      = new ReentrantReadWriteLock(m_bUseFairSiteInfoMapLock);

	public static Hashtable m_htOnDemandSitesMap                = new Hashtable();

	static Lock m_projectsDirectorySync                         = new ReentrantLock();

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
	 * Order matters. addSiteToOnDemandSitesTable fills indices 0 to 5 by position (dDocName,
	 * siteId, label, type, url dir, external). From index 6 on, each name is read as an attribute
	 * of the project root node.
	 */
	public static final String[] ON_DEMAND_SITE_FIELD_NAMES = {"dDocName", ATTRIBUTE_SITE_ID, ATTRIBUTE_SITE_LABEL, ATTRIBUTE_SITE_TYPE, ATTRIBUTE_URL_DIR_NAME,
		ATTRIBUTE_IS_EXTERNAL, ATTRIBUTE_SECURITY_GROUP, ATTRIBUTE_DOC_ACCOUNT, ATTRIBUTE_USER_LIST, ATTRIBUTE_ALIAS_LIST};
	static final String ON_DEMAND_SITES_RESULT_SET          = "SSOnDemandSites";
	static final String ON_DEMAND_SITES_FILE_NAME           = "on_demand_sites.hda";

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

}
