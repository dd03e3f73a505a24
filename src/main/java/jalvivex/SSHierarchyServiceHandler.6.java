package jalvivex;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.Validation;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.resource.ResourceUtils;
import intradoc.server.ServiceHandler;
import intradoc.shared.SharedObjects;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import org.w3c.dom.Node;

public class SSHierarchyServiceHandler extends ServiceHandler
{
	// Callback for walking a hierarchy and doing something for each node.
	// This interface allows generic xml tree walking to be separated from the
	// actual work that SS has to do for certain operations.
	public interface HierarchyWalkerCallback
	{
		int callback(Node node, String parentUrl, int parentColor, int iChildBeginIndex) throws ServiceException;
		int finishLevel(int inheritedColor) throws ServiceException;
		void finish();
	}

	/**
	 * Column layouts of the custom property definitions, environment properties and asset
	 * categories result sets. The first column, "name", is the one validated on update.
	 */
	static final String[] CUSTOM_PROPS_DEFN_FIELD_NAMES = { "name", "type", "description" };
	static final String[] ENVIRONMENT_PROPS_FIELD_NAMES = { "name" };
	static final String[] SS_SITE_ASSET_CATEGORIES_FIELD_NAMES = { "name", "type", "description", "querytext", "metadata" };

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
				DataResultSet drsetSiteNavClone = (DataResultSet)drsetToPass.shallowClone();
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
}
