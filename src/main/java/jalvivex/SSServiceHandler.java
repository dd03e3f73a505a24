/*
 * Exposes request actions that read inputs from the request binder and write results back as local
 * values or result sets, plus static helpers for startup and checkin that take a binder or path
 * instead. At startup, handleStartup builds a throwaway service, runs doStartupTasks to compute
 * site-membership query and search clauses into the shared environment, and then checks that the
 * project default metadata file can be read. Project default metadata lives in an hda file under
 * the site config directory, and every read or write holds the site config lock. Other groups of
 * actions maintain the comma-list website fields at checkin, deploy fragment library zips into the
 * weblayout and JSP web roots, and generate content ids. The rest delegate domain mapping, look up
 * latest doc info in batches, and serve the default document and asset tables filtered by consumer
 * and website object type.
 */
package jalvivex;

import intradoc.common.DateUtils;
import intradoc.common.DynamicHtmlMerger;
import intradoc.common.ExecutionContext;
import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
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
import intradoc.data.ResultSetFilter;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.resource.ResourceUtils;
import intradoc.server.DirectoryLocator;
import intradoc.server.DocProfileManager;
import intradoc.server.Service;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;
import intradoc.zip.ZipFunctions;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;

/**
 * Action methods depend on m_binder, m_currentAction, m_service and m_workspace being set by init,
 * while the static methods take their binder, workspace or path as arguments so they can run
 * outside a normal request, as handleStartup and the fragment unzip helpers do.
 */
public class SSServiceHandler extends SSPublishServiceHandler
{
	/**
	 * Binder keys under which getVersionNumber publishes the hard-coded version and the optional
	 * build number.
	 */
	static final String SS_VERSION_NUMBER_LABEL = "JalviVexVersion";
	static final String SS_COMPONENT_VERSION_LABEL = "BuildVersion";

	/**
	 * Binder keys filled by getConfigInfo from the SSCommon URL helpers.
	 */
	static final String SS_HTTP_ASP_URL = "HttpAspUrl";
	static final String SS_HTTP_WEBSITES_ROOT = "HttpWebsitesRoot";
	static final String SS_HTTP_RELATIVE_WEBSITES_ROOT = "HttpRelativeWebsitesRoot";

	/**
	 * Column names looked up in the SSDefaultDocuments table by populateDefaultDocument and by the
	 * asset filter.
	 */
	static final String SS_DEFAULT_DOCS_FIELD_TOKEN			= "token";
	static final String SS_DEFAULT_DOCS_FIELD_DESCRIPTION	= "description";
	static final String SS_DEFAULT_DOCS_FIELD_PRIMARY_FILE  = "primaryFile";
	static final String SS_DEFAULT_DOCS_FIELD_PATH			= "path";

	static final String SS_DEFAULT_DOCS_FIELD_COMPONENT_NAME		= "componentName";
	static final String SS_DEFAULT_DOCS_FIELD_WEBSITE_OBJECT_TYPE	= "xWebsiteObjectType";

	static final String SS_DEFAULT_DOCS_FIELD_SUB_TYPE				= "subType";
	static final String SS_DEFAULT_DOCS_FIELD_CONSUMER				= "consumer";
	static final String SS_DEFAULT_DOCS_FIELD_EVALUATE_FILE			= "evaluateFile";

	static final String SS_DEFAULT_DOCS_TABLE_NAME		= "SSDefaultDocuments";
	static final String SS_DEFAULT_DOCS_FILTER_KEY		= "xWebsiteObjectType";
	/**
	 * Columns kept by ssGetDefaultAssets when the SSDefaultDocumentsFields environment value is
	 * missing or empty; every other column is stripped from the returned set.
	 */
	static final String SS_DEFAULT_DOCS_COLUMNS			= "token,description,primaryFile,xWebsiteObjectType,subType";

	static final String SS_DEFAULT_ASSETS_TABLE_NAME			= "SSDefaultAssets";

	static final String SS_DEFAULT_ASSET_CATEGORIES_TABLE_NAME	= "SSDefaultAssetCategories";

	/**
	 * Trace section names passed to SystemUtils.trace.
	 */
	static final String SS_TRACE_SECTION_NAME = "jalvivex";
	static final String SS_URL_TRACE_SECTION_NAME = "jalvivex-urls";
	static final String SS_CT_TRACE_SECTION_NAME = "jalvivex-tracker";


	public SSServiceHandler()
	{
	}

	/**
	 * Returns the Site Studio Version Number
	 */
	public void getVersionNumber()
		throws ServiceException
	{
		m_binder.putLocal(SS_VERSION_NUMBER_LABEL, "7.7.0.1");
		// The build version key is set only when a build number is available, so pages reading it
		// must treat it as optional.
		String compVersion = SSVersionInfo.getBuildNumber();
		if (compVersion != null)
		{
			m_binder.putLocal(SS_COMPONENT_VERSION_LABEL, compVersion);
		}
		String cvProdVer = SystemUtils.getProductVersion();
		String cvBuildVer = SystemUtils.getProductVersionInfo();
		m_binder.putLocal("CSProductVersion", cvProdVer);
		m_binder.putLocal("CSVersionInfo", cvBuildVer);
	}

	public void getConfigInfo()
		throws ServiceException
	{
		// Absolute and relative URL roots are published first so the resource include near the end
		// of this method can read them.
		m_binder.putLocal(SS_HTTP_ASP_URL,SSCommon.getHttpAbsoluteAspPath());
		m_binder.putLocal(SS_HTTP_WEBSITES_ROOT,SSCommon.getHttpWebsitesRoot());
		m_binder.putLocal(SS_HTTP_RELATIVE_WEBSITES_ROOT,SSCommon.getHttpRelativeWebsitesRoot());

		// Each name is copied only when the environment has a value, so a missing setting leaves
		// any value already in the binder in place instead of clearing it.
		String[] toCopy =
		{
			"webdavbaseurl",
			"SSUrlFieldName",
			"DCTemplateTypeFieldName",
			"SSDefaultEditor"
		};

		for( int i=0; i < toCopy.length; ++i )
		{
			String name = toCopy[i];
			String val = SharedObjects.getEnvironmentValue(name);
			if( val != null )
			{
				 m_binder.putLocal(name,val);
			}
		}

		String customFriendlyNameFieldName = SSCommon.getFriendlyNameFieldName();
		// An empty friendly-name field name is treated the same as none, so SSFullUrlFieldName is
		// never published as an empty string.
		if(customFriendlyNameFieldName != null && customFriendlyNameFieldName.length() != 0)
		{
			 m_binder.putLocal("SSFullUrlFieldName",customFriendlyNameFieldName);
		}

		String helpRoot = SharedObjects.getEnvironmentValue("HttpAbsoluteHelpRoot");
		if( helpRoot != null )
		{
			m_binder.putLocal("HttpHelpRoot",helpRoot);

			// The help root is concatenated as is, so a root ending in '/' yields
			// '<root>jalvivex/contributor' and a root without the slash joins the two segments
			// directly.
			String contributorHelp = helpRoot + "jalvivex/contributor";
			m_binder.putLocal("SSContributorHttpHelpUrl",contributorHelp);
		}

		String useUniversalQueryFormat = SharedObjects.getEnvironmentValue("SSUseUniversalQueryFormat");
		// A missing or empty setting is published as "0", so clients always receive a value for
		// this key.
		if (useUniversalQueryFormat == null || useUniversalQueryFormat.length() == 0)
		{
			useUniversalQueryFormat = "0";
		}
		m_binder.putLocal("SSUseUniversalQueryFormat",useUniversalQueryFormat);

		// Flag whether the Content Tracker Reports component is enabled.
		m_binder.putLocal("CTRAvailable", SSCommon.componentEnabled("ContentTrackerReports", "JalviVexSupport")? "1" : "0");
		// The extended config include runs after the values above are in the binder, so it can
		// read or replace any of them before SSUseOSMenus is added.
		SSCommon.getResourceInclude("ss_load_extended_config_info",m_service);

		String useOSMenus = (SharedObjects.getEnvValueAsBoolean("SSUseOSMenus", false))? "1" : "0";
		m_binder.putLocal("SSUseOSMenus",useOSMenus);
	}

	/*
	 * Runs the startup tasks and then verifies the project default metadata.
	 */
	static boolean handleStartup()
    {
		// The website object container is initialized before any service exists, so the startup
		// tasks below can rely on it.
		SSWebsiteObjectContainer.initialize();
		boolean performRemainingTasks = true;
		try
		{
			// A fresh service is built because doStartupTasks is an instance method that needs a
			// workspace, binder and service, none of which exist during startup.
			Service service = SSCommon.createService();
			SSServiceHandler s = (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");
			if( s != null )
			{
				// init must run before doStartupTasks because it binds the handler to the
				// service's workspace and binder, which the startup tasks read.
				s.init(service);
				performRemainingTasks = s.doStartupTasks();
			}
		}
		catch (ServiceException ex)
		{
			// A failure here is only printed; performRemainingTasks stays true, so the metadata
			// check below still runs.
			ex.printStackTrace();
		}
		catch (DataException de)
		{
			de.printStackTrace();
		}
		// When doStartupTasks reports false the metadata check is skipped and false is passed back
		// to the caller.
		if (performRemainingTasks)
		{
			try
			{
				verifyProjectDefaultMetadataIsConfigured();
			}
			catch( Exception ex )
			{
				// A missing project default metadata file produces a warning rather than stopping
				// startup.
				SystemUtils.warningEx(ex,"","Site Studio");
			}
		}
		return performRemainingTasks;
	}

	public boolean doStartupTasks()
		throws ServiceException
	{
		try
		{
			// Each row of SSContainsExpressions pairs a database type with a query template that
			// contains the placeholder <$fieldName$>.
			ResultSet containsExpressionRules = SharedObjects.getTable("SSContainsExpressions");
			int dbNameIndex = ResultSetUtils.getIndexMustExist(containsExpressionRules,"dbName");
			int expressionIndex = ResultSetUtils.getIndexMustExist(containsExpressionRules,"dbExpression");
			for(containsExpressionRules.first();
				containsExpressionRules.isRowPresent();
				containsExpressionRules.next())
			{
				String rule = containsExpressionRules.getStringValue(dbNameIndex);
				// A row with an empty dbName matches every database; because the loop stops at the
				// first match, a generic row placed above a database-specific row would shadow it.
				if((rule.length() != 0) && !SSCommon.isDatabaseType(m_workspace, rule))
					continue;
				String expr = containsExpressionRules.getStringValue(expressionIndex);
				expr = SSCommon.stringReplace(expr,"<$fieldName$>",SSCommon.getWebsitesName());
				// The same template is read a second time and given the dont-show-in-lists field
				// name, so one rule yields both query clauses.
				String dontShowInListsExpr = containsExpressionRules.getStringValue(expressionIndex);
				dontShowInListsExpr = SSCommon.stringReplace(dontShowInListsExpr,"<$fieldName$>",SSCommon.getDontShowInListsForWebsitesName());
				
				// If no row matches, neither query clause is set by this method and any earlier
				// environment value stays.
				SharedObjects.putEnvironmentValue("SSWebsitesContainsQueryClause", expr );
				SharedObjects.putEnvironmentValue("SSDontShowInListsForWebsitesContainsQueryClause", dontShowInListsExpr );
				break;
			}
			
			// SSUseSubstring takes precedence over SSUseContains, which defaults to true; only
			// when both are off is the four-part fallback built. For example, with contains and a
			// websites field named xWebsites the clause is "(xWebsites <contains> `<$siteId$>`)",
			// with <$siteId$> left for later evaluation.
			boolean useContains = StringUtils.convertToBool(SharedObjects.getEnvironmentValue("SSUseContains"), true);
			boolean usesSubstring = StringUtils.convertToBool(SharedObjects.getEnvironmentValue("SSUseSubstring"), false);
			String searchIndexExpr = "(";
			if (usesSubstring)
			{
				searchIndexExpr = searchIndexExpr + "<$fieldName$>" 
						+ " <substring> `,"+ "<$siteId$>" +",`";
			}
			else if(useContains)
			{
				searchIndexExpr = searchIndexExpr + "<$fieldName$>"
						+ " <contains> `" + "<$siteId$>" + "`";
			}
			else
			{
				// The fallback covers every position of a site id in a comma list: at the start as
				// "id,", at the end as ",id", as the whole value, or in the middle as ",id,".
				searchIndexExpr = searchIndexExpr + "<$fieldName$>" + " <starts> `"
						+ "<$siteId$>" + ",` <or> ";
				searchIndexExpr = searchIndexExpr + "<$fieldName$>" + " <ends> `,"
						+ "<$siteId$>" + "` <or> ";
				searchIndexExpr = searchIndexExpr + "<$fieldName$>" + " <matches> `"
						+ "<$siteId$>" + "` <or> ";
				searchIndexExpr = searchIndexExpr + "<$fieldName$>" + " <substring> `,"
						+ "<$siteId$>" + ",`";
			}
			searchIndexExpr = searchIndexExpr + ")";
			// One search template is specialised for both the websites field and the
			// dont-show-in-lists field and stored under two environment keys.
			String[][] outValues = {{"SSWebsitesContainsSearchClause", SSCommon.getWebsitesName()},{"SSDontShowInListsForWebsitesContainsSearchClause",SSCommon.getDontShowInListsForWebsitesName()}};
			for(int i = 0; i < outValues.length; i++)
				SharedObjects.putEnvironmentValue(outValues[i][0], SSCommon.stringReplace(searchIndexExpr,"<$fieldName$>",outValues[i][1]));
			// Plugins run after the expressions are stored, so they can replace any of the
			// computed clauses.
			PluginFilters.filter("SSComputeContainsOperatorExpressions", m_workspace , m_binder, m_service);
		}
		catch(DataException e)
		{
			SystemUtils.dumpException(null, e);
			// The DataException is wrapped so that handleStartup, which catches ServiceException,
			// also handles it.
			throw new ServiceException(e);
		}
		// The superclass result becomes this method's result, and handleStartup uses it to decide
		// whether to run the metadata check.
		return super.doStartupTasks();
	}

	/**
	 * Always throws; when the first action parameter is non-empty it becomes the encoded message
	 * key, otherwise the exception carries a null message.
	 */
	public void throwServiceException()
		throws ServiceException, DataException
	{
		String errorMessage = null;
		if (m_currentAction.getNumParams() > 0)
		{
			String rawMessage = m_currentAction.getParamAt(0);
			if (rawMessage != null && rawMessage.length() > 0)
			{
				errorMessage = LocaleUtils.encodeMessage(rawMessage,null);
			}
		}
		throw new ServiceException(errorMessage);
	}

	/**
	 * Only the boolean returned by the read is checked, not the field values;
	 * checkProjectDefaultMetadata is the method that tests dSecurityGroup and dDocType.
	 */
	protected static void verifyProjectDefaultMetadataIsConfigured() throws ServiceException
	{
		if( !serializeProjectDefaultMetadata(false,new DataBinder()) )
		{
			String errorMessage = LocaleUtils.encodeMessage("csNoProjectDefaultMetadata",null);
			throw new ServiceException(errorMessage);
		}
	}

	public void mergeProjectDefaultMetadata()
		throws ServiceException, DataException
	{
		// The file is read into a scratch binder first, so mergeLocalData can fill in only the
		// fields the request has not already set.
		DataBinder data = new DataBinder();
		serializeProjectDefaultMetadata(false,data);
		mergeLocalData(data,m_binder);
	}

	public void loadProjectDefaultMetadata()
		throws ServiceException
	{
		// Reads straight into the request binder, without the key filtering and request-value
		// priority that mergeProjectDefaultMetadata applies.
		serializeProjectDefaultMetadata(false,m_binder);
	}

	public void saveProjectDefaultMetadata()
		throws ServiceException
	{
		// Writes the whole request binder as the new project defaults, so every local value in the
		// request at this point ends up in the file.
		serializeProjectDefaultMetadata(true,m_binder);
	}

	public void checkProjectDefaultMetadata()
		throws ServiceException
	{
		DataBinder data = new DataBinder();
		serializeProjectDefaultMetadata(false,data);

		String projectSecurityGroupValue = data.getLocal( "dSecurityGroup" );
		String projectDocTypeValue = data.getLocal( "dDocType" );
		// Both the security group and the document type must be non-null and non-empty for the
		// defaults to count as configured.
		boolean isProjectDefaultMetadataConfigured =
			(	( projectSecurityGroupValue != null && projectDocTypeValue  != null ) &&
				( projectSecurityGroupValue.length() != 0 && projectDocTypeValue.length() != 0 )
			);
		// With SSIgnoreNoProjectDefaultMetadataMessage set, missing defaults are tolerated and no
		// error is raised.
		boolean isComponentOptional =
			(SharedObjects.getEnvValueAsBoolean("SSIgnoreNoProjectDefaultMetadataMessage", false));

		if( !isProjectDefaultMetadataConfigured && !isComponentOptional )
		{
			String errorMessage = LocaleUtils.encodeMessage("csNoProjectDefaultMetadata",null);
			throw new ServiceException(errorMessage);
		}
	}

	/**
	 * bSave selects the direction: true writes the binder to the file, false reads the file into
	 * the binder. The return value is the serializer's result, except for the delete case, which
	 * always reports true.
	 */
	static boolean serializeProjectDefaultMetadata(boolean bSave, DataBinder binder) throws ServiceException
	{
		boolean result = true;
		int err = 0;

		String tempFileName = "~project_default_metadata.hda";
		String configDirectory = SSHierarchyServiceHandler.getSiteConfigDir();
		// The path is built by plain concatenation, so the delete branch only reaches the file the
		// serializer uses when the config directory string ends in a separator.
		String configFilePath = configDirectory + tempFileName;

		// Holding the shared site config lock keeps readers from seeing a file that another locked
		// writer has only partly written.
		synchronized( SSHierarchyServiceHandler.m_siteConfigLock )
		{
			if( bSave )
			{
				// The directory is created only when saving; a read of a never-saved configuration
				// does not create it.
				FileUtils.checkOrCreateDirectory(configDirectory,2);
				if( binder == null )
				{
					// Passing a null binder with bSave true removes the stored defaults instead of
					// writing them.
					FileUtils.deleteFile(configFilePath);
					result = true;
				}
				else
				{
					result = ResourceUtils.serializeDataBinder(configDirectory,tempFileName,binder,true,false);
				}
			}
			else
			{
				result = ResourceUtils.serializeDataBinder(configDirectory,tempFileName,binder,false,false);
			}
		}
		return result;
	}

	/**
	 * Copies only keys that start with 'd' or 'x' and are absent from the target. For example, a
	 * source {dDocType=Page, xFoo=1, other=2} merged into a target that already has dDocType
	 * copies only xFoo.
	 */
	void mergeLocalData(DataBinder source, DataBinder target)
	{
		Properties props = source.getLocalData();
		for( Enumeration en = props.keys(); en.hasMoreElements(); )
		{
			String key = (String)en.nextElement();
			String value = source.getLocal(key);
			// Empty keys are skipped so that charAt(0) cannot throw.
			if( key.length() > 0 )
			{
				char c = key.charAt(0);
				if( ( c == 'd' || c == 'x' ) && target.getLocal(key) == null )
				{
					target.putLocal(key,value);
				}
			}
		}
	}

	/**
	 * Checks the naming rules of the site id
	 */
	public void checkSiteIdNamingRules()
		throws ServiceException
	{
		String name = SSCommon.getRequiredLocal( m_binder, "siteId" );
		// A result of 0 or more means the name contains a character the hierarchy rules reject.
		int res = SSHierarchyServiceHandler.checkSiteIdChars(name);
		if( res >= 0 )
		{
			String errorMessage = LocaleUtils.encodeMessage("csInvalidSiteName", null, name);
			errorMessage = LocaleResources.localizeMessage(errorMessage,m_service);
			throw new ServiceException( errorMessage );
		}
		// The length limit defaults to 30 characters, so a 31-character site id is rejected unless
		// SSMaxSiteIdLength is raised.
		int maxLength = SharedObjects.getEnvironmentInt("SSMaxSiteIdLength",30);
		if( name.length() > maxLength )
		{
			String errorMessage = LocaleUtils.encodeMessage("csSiteIdTooLong", null, ""+maxLength);
			errorMessage = LocaleResources.localizeMessage(errorMessage,m_service);
			throw new ServiceException( errorMessage );
		}
	}

	/**
	 * Rebuilds the websites and dont-show-in-lists fields in the checkin binder. The site of the
	 * chosen section is added first, then any explicit add or remove request is applied, and both
	 * fields are normalized at the end.
	 */
	protected static void validateCheckinData(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws ServiceException
	{
		String errorSiteId = "";
		String errorNodeId = "";
		String newValue = binder.getLocal( SSCommon.getWebsiteSectionName() );
		// clearWebsiteID suppresses adding the section's site, even when a section is given.
		boolean bClearWebsiteID = StringUtils.convertToBool(binder.getLocal("clearWebsiteID"),false);

		// A section value of "0" is treated the same as no section.
		if( newValue != null && newValue.length() > 0 && !newValue.equals("0") && !bClearWebsiteID)
		{
			// the location field has a value
			// split it into the parent's siteId and nodeId
			String sParentSiteId = SSFileServiceHandler.getSiteIdFromCompositeNodeId(newValue);
			String sParentNodeId = SSFileServiceHandler.getNodeIdFromCompositeNodeId(newValue);

			Vector nodePathToSite = null;

			try
			{
				String sNodePathToSite = null;

				// The node check runs only when the context is a Service with this handler
				// registered; otherwise errorSiteId stays empty and no site is added from the
				// section.
				if (cxt != null && cxt instanceof Service)
				{
					Service service = (Service) cxt;
					SSHierarchyServiceHandler hierarchyServiceHandler = (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");
					if( hierarchyServiceHandler != null)
					{
						// SSUseMapsInNodeExistenceChecks, which defaults to true, chooses the
						// in-memory site map lookup; when it is off, a node path to the site must
						// be found instead. In both cases errorSiteId receives the parent's site
						// only when the node is found.
						if( SharedObjects.getEnvValueAsBoolean("SSUseMapsInNodeExistenceChecks",true) )
						{
							if( nodeExistsUseMaps(sParentSiteId,sParentNodeId) )
							{
								errorSiteId = sParentSiteId;
								errorNodeId = sParentNodeId;
							}
						}
						else
						{
							nodePathToSite = hierarchyServiceHandler.getNodePathToSite( sParentSiteId, sParentNodeId );
							if( nodePathToSite != null )
							{
								errorSiteId = sParentSiteId;
								errorNodeId = sParentNodeId;
							}
						}
					}
				}
			}
			catch (Exception e)
			{

				// Any failure while looking up the node clears the site id, so the checkin
				// proceeds without adding the section's site.
				errorSiteId = "";
			}
		}

		String sWebsitesName = SSCommon.getWebsitesName();
		String sDontShowInListsForWebsitesName = SSCommon.getDontShowInListsForWebsitesName();
		
		String oldWebsitesValues = binder.getSearchAllAllowMissing( sWebsitesName );
		// Missing values become empty strings, so the list helpers below always get non-null
		// input.
		if( oldWebsitesValues == null )
		{
			oldWebsitesValues = "";
		}
		String oldDontShowInListValues = binder.getSearchAllAllowMissing(sDontShowInListsForWebsitesName);
		if( oldDontShowInListValues == null )
		{
			oldDontShowInListValues = "";
		}

		// With an empty errorSiteId, AddToList returns the list unchanged.
		String newWebsitesValues = AddToList(oldWebsitesValues, errorSiteId );
		
		boolean addWebsiteId = StringUtils.convertToBool(binder.getLocal("addWebsiteID"),false);
		boolean removeWebsiteId = StringUtils.convertToBool(binder.getLocal("removeWebsiteID"),false);
		
		// Both flags need the target field name and a site id. The field name is compared without
		// regard to case against the two configured field names, and any other name is rejected.
		if(addWebsiteId || removeWebsiteId)
		{
			String targetMetadata = binder.getLocal("fieldName");
			String updateValue = binder.getLocal("siteId");
			if(targetMetadata == null || targetMetadata.equals("")) throw new  ServiceException("SS_ADD_WEBSITE_ID and SS_REMOVE_WEBSITE_ID must specify which metadata field they are referring to.");
			if(updateValue == null || updateValue.equals("")) throw new  ServiceException("SS_ADD_WEBSITE_ID and SS_REMOVE_WEBSITE_ID must specify a siteID.");
			
			if(addWebsiteId)
			{
				if(targetMetadata.equalsIgnoreCase(sWebsitesName))
				 	newWebsitesValues = AddToList(newWebsitesValues, updateValue);
				 else if(targetMetadata.equalsIgnoreCase(sDontShowInListsForWebsitesName))
				 	oldDontShowInListValues = AddToList(oldDontShowInListValues, updateValue);
				 else throw new  ServiceException("Bad metadata field passed to SS_ADD_WEBSITE_ID.");
			}
			// When both flags are set, the add runs first and the remove second, so a site id
			// named in both ends up removed.
			if(removeWebsiteId)
			{
				if(targetMetadata.equalsIgnoreCase(sWebsitesName))
	 				newWebsitesValues = RemoveFromList(newWebsitesValues,updateValue );
	 			else if(targetMetadata.equalsIgnoreCase(sDontShowInListsForWebsitesName))
		 			oldDontShowInListValues =RemoveFromList(oldDontShowInListValues ,updateValue );
		 		else throw new ServiceException("Bad metadata field passed to SS_REMOVE_WEBSITE_ID.");
			}
		}
		
		// Both fields are reformatted even when nothing was added or removed, so the stored form
		// is always the one formatWebsitesFieldValue produces.
		newWebsitesValues = SSCommon.formatWebsitesFieldValue(newWebsitesValues);
		oldDontShowInListValues = SSCommon.formatWebsitesFieldValue(oldDontShowInListValues);
		
		binder.putLocal( sWebsitesName, newWebsitesValues );
		binder.putLocal( sDontShowInListsForWebsitesName, oldDontShowInListValues );
	}
	
	/**
	 * Parses the list, appends the id only if it is not already present, and formats the list
	 * again; a null or empty id returns the input untouched and unformatted.
	 */
	private static String AddToList(String existingList, String addNewToList )
	{
	 	if ( (addNewToList != null) && ( !addNewToList.equals("") ) )
	 	{
			Vector siteIds = SSCommon.parseWebsitesFieldValue(existingList);
			if(SSCommon.findWebsitesFieldValue(siteIds, addNewToList)<0)
				siteIds.addElement(addNewToList);
			return SSCommon.formatWebsitesFieldValue(siteIds);
		} 
		else return existingList;
	}
	
	private static String RemoveFromList(String existingList, String removeFromList )
	{
		if ( (removeFromList != null) && ( !removeFromList.equals("") ) )
		{
			Vector siteIds = SSCommon.parseWebsitesFieldValue(existingList);
			int foundIndex = -1;
			// The search restarts after each removal because the indices shift, so every duplicate
			// goes; removing "a" from "a,b,a" leaves "b".
			while((foundIndex = SSCommon.findWebsitesFieldValue(siteIds, removeFromList))!=-1)
				siteIds.removeElementAt(foundIndex);
			return SSCommon.formatWebsitesFieldValue(siteIds);
		} 
		else return existingList;
	}
	

	/**
	 * Makes sure a non-empty value starts and ends with the given character. For example, "a,b"
	 * with ',' becomes ",a,b," while ",a," and "," are returned unchanged; null and empty strings
	 * come back as given.
	 */
	public static String padStringWithChar( String x_input, char paddingChar )
	{
		String output = x_input;
		if( output  != null)
		{
			if( output.length() > 0)
			{
				if( output.charAt(0) != paddingChar)
				{
					// prepend a paddingChar at the front
					output = "" + paddingChar + output;
				}
				if( output.charAt(output.length()-1) != paddingChar)
				{
					// append a paddingChar at the end
					output = output + "" + paddingChar;
				}
			}
		}
		return output;
	}

	public static boolean nodeExistsUseMaps(String sSiteId,String sNodeId)
	{
		boolean pathFound = false;
		try
		{
			// Any exception from the lookup, such as an unknown site, is reported as the node not
			// existing.
			if( SSHierarchyServiceHandler.getNode(SSHierarchyServiceHandler.getSiteInfoEx(sSiteId),sNodeId) != null )
				pathFound = true;
		}
		catch( Exception ignore )
		{
			pathFound = false;
		}
		return pathFound;
	}

	public void mapAllNamedResultSetValues()
		throws ServiceException, DataException
	{
		// The first action parameter names the result set whose current row is copied into the
		// binder's local values.
		String resultSetName = m_currentAction.getParamAt(0);
		ResultSet rs = m_binder.getResultSet(resultSetName);
		// A missing result set, or one positioned with no current row, is reported through the
		// service with csResultSetNotFoundOrEmpty and the result set's name.
		if( rs == null || !rs.isRowPresent() )
		{
			String errorMessage = LocaleUtils.encodeMessage("csResultSetNotFoundOrEmpty", null, resultSetName );
			m_service.createServiceException(null, errorMessage);
		}
		SSCommon.mapResultSet(rs,m_binder,false);
	}

	public void clearPreviewCache() throws DataException, ServiceException{
		String previewId = m_binder.getLocal("previewId");
		// A request without a previewId does nothing and raises no error.
		if( previewId == null || previewId.equals("") )return;
		// The id is validated before it is used as a query parameter in the cache lookup.
		SSCommon.checkPreviewIdValidity(previewId);
		DataBinder binder = new DataBinder();
		binder.putLocal("dPreviewId", previewId);
		Workspace wsp = m_service.getWorkspace();
		// The cache folder is removed only when QssPreviewCacheById finds a matching entry.
		ResultSet entry = wsp.createResultSet("QssPreviewCacheById", binder);
		if( entry != null && entry.isRowPresent() )
			SSCommon.removePreviewCacheFolder(entry, wsp);
	}

	public void getExistingFragmentLibraries()
		throws DataException, ServiceException
	{
		String filterKey = SSCommon.getWebsiteObjectTypeName();
		// The website object type column comes from the configured field name. The query keeps
		// only the latest revision of each revision class, taking the highest dID per dRevClassID,
		// whose type is Fragment and that is not deleted, ordered by content id.
		String query = " SELECT Revisions.dDocName, Revisions.dDocTitle, Revisions.dDocTitle, DocMeta." + filterKey +
					   " FROM Revisions, DocMeta " +
					   " WHERE (DocMeta."+ filterKey +" = '"+"Fragment" + "' AND Revisions.dStatus<>'DELETED') " +
					   " AND Revisions.dID = DocMeta.dID " +
					   " AND Revisions.dID IN (SELECT MAX(dID) FROM Revisions GROUP BY dRevClassID) " +
					   " ORDER BY Revisions.dDocName ";

		ResultSet rs = m_workspace.createResultSetSQL(query);
		DataResultSet copyResultSet = new DataResultSet();
		// The rows are copied into a DataResultSet so they stay readable after the database result
		// set is no longer in use.
		copyResultSet.copy(rs);
		m_binder.addResultSet("FragmentLibraries",copyResultSet);
	}

	public void ssGetComponentConfig()
		throws ServiceException
	{
		// Publishes the configured metadata field names under fixed keys, so clients can use the
		// same key names whatever the fields are called in this installation.
		m_binder.putLocal("xWebsiteObjectType",SSCommon.getWebsiteObjectTypeName());
		m_binder.putLocal("xWebsiteID",SSCommon.getWebsiteIDName());
		m_binder.putLocal("xWebsites",SSCommon.getWebsitesName());
		m_binder.putLocal("xDontShowInListsForWebsites",SSCommon.getDontShowInListsForWebsitesName());
		m_binder.putLocal("xWebsiteSection",SSCommon.getWebsiteSectionName());
		m_binder.putLocal("xRegionDefinition",SSCommon.getRegionDefinitionName());
	}

	public void unzipFragmentAssets()
	{
		unzipFragmentAssets(m_binder);
	}

	/*	Unzipping the fragment assets is done in a two part process.
			In part 1, the fragment folder structure is deleted.
			In part 2, the files are unzipped.*/
	public static void unzipFragmentAssets(DataBinder binder)
	{
		String vaultRelativePath = null;
		try
		{
			// Both the vault file name and its path are computed from document fields in the
			// binder; on a DataException the path stays null and the unzip returns at once.
			String vaultFileName = DirectoryLocator.computeVaultFileName(binder);
			vaultRelativePath = DirectoryLocator.computeVaultPath(vaultFileName,binder);
		}
		catch (DataException de)
		{
			de.printStackTrace();
		}
		unzipFragmentAssets(vaultRelativePath);
	}

	public static void unzipFragmentAssets(String vaultRelativePath)
	{
		// A null or empty path means there is nothing to deploy.
		if( vaultRelativePath == null || vaultRelativePath.length() <= 0 ) return;
		int fileStatus = FileUtils.checkFile(vaultRelativePath,true,false);
		if( fileStatus != 0) return; // a missing vaulted file is silently ignored

		File vaultedFile = new File(vaultRelativePath);
		long vaultedFileSize = vaultedFile.length();
		// The minimum size should be 22 bytes (empty zip file).
		if( vaultedFileSize <= 22 )
		{
			SystemUtils.trace(SS_TRACE_SECTION_NAME,"Fragment library checked in with empty asset zip file: assuming no asset deployment needed!");
			return;
		}

		// A zip with '..' entries is not extracted at all, so no entry can write above the
		// fragments folder.
		if( SSCommon.zipFileContainsEntriesWithDots(vaultRelativePath) )
		{
			SystemUtils.trace(null,"Site Studio: Zip file contains '..' entries.");
			return;
		}

		SystemUtils.trace(SS_TRACE_SECTION_NAME,"Unzipping fragment library: " + vaultRelativePath);

		// for the purpose of deletion, keep track of the top level directories from the zip file
		Vector fragmentFolderStructureZip = getFragmentDirs(vaultRelativePath);

		String sWeblayoutDir = SharedObjects.getEnvironmentValue("WeblayoutDir");
		sWeblayoutDir = FileUtils.directorySlashes(sWeblayoutDir);
		String fragmentsLocalRoot = sWeblayoutDir + SSCommon.FRAGMENTS_ROOT_FOLDER;

		try
		{
			// The directory reservation covers both the delete and the extract, and the finally
			// block releases it even if extraction throws.
			FileUtils.reserveDirectory(fragmentsLocalRoot);
			try
			{
				// delete the folder structure
				deleteFragmentRootDirs(fragmentsLocalRoot, fragmentFolderStructureZip);

				// unzip the files
				ZipFunctions.extractZipFiles(vaultRelativePath,fragmentsLocalRoot);
			}
			finally
			{
				FileUtils.releaseDirectory(fragmentsLocalRoot);
			}

			String enabledGroups = SharedObjects.getEnvironmentValue("JspEnabledGroups");
			// JSP-enabled security groups are split on commas with backslash as the escape; each
			// group gets its own copy of the fragments under its WEB-INF folder.
			Vector jspSupportedSecurityGroups = StringUtils.parseArray(enabledGroups,',','\\');
			int jspSupportedSecurityGroupsCount = jspSupportedSecurityGroups.size();

			for( int i=0; i < jspSupportedSecurityGroupsCount; ++i )
			{
				String securityGroupName = (String)jspSupportedSecurityGroups.elementAt(i);
				String appRoot = DirectoryLocator.getWebGroupRootDirectory(securityGroupName);

				String fragmentsAppRoot = appRoot+"WEB-INF/"+SSCommon.FRAGMENTS_ROOT_FOLDER;
				// The WEB-INF fragments folder is created if needed before it is reserved, because
				// reserving needs the directory to exist.
				FileUtils.checkOrCreateDirectory(fragmentsAppRoot,0);

				FileUtils.reserveDirectory(fragmentsAppRoot);
				try
				{
					// delete the folder structure for that app root
					deleteFragmentRootDirs(fragmentsAppRoot,fragmentFolderStructureZip);

					// now unzip the fragment library into each JSP app root
					ZipFunctions.extractZipFiles(vaultRelativePath,fragmentsAppRoot);
				}
				finally
				{
					FileUtils.releaseDirectory(fragmentsAppRoot);
				}
			}
		}
		catch(ServiceException e)
		{
			// A failure is printed and ends deployment; folders already extracted stay in place.
			e.printStackTrace();
		}
	}

	/**
	 * Given a fragment zip file, figure out what the top level directories are
	 * and return that list.
	 * @param pathZip path of the fragment zip file
	 * @return the decoded top level directory names
	 */
	protected static Vector getFragmentDirs(String pathZip)
	{
		// The Hashtable serves as a set, so a folder shared by many entries is listed once. The
		// returned order follows the table's order, not the zip's order.
		Vector structure = new Vector();
		try
		{
			Hashtable tmpSet = new Hashtable();
			Object tmpVal = new Object();

			Hashtable zipEntries = ZipFunctions.readZipFile(pathZip);
			if( zipEntries != null )
			{
				for(Enumeration en = zipEntries.elements(); en.hasMoreElements() ;)
				{
					ZipEntry zipEntry = (ZipEntry)en.nextElement();
					String name = zipEntry.getName();
					// Backslashes are turned into slashes so that zips built on either path style
					// give the same folder names.
					name = name.replace('\\', '/');
					int slash = name.indexOf('/');
					// Only entries inside a folder count: "lib1/a.js" yields "lib1", while a
					// top-level file such as "readme.txt" or a name starting with '/' adds
					// nothing.
					if( slash  > 0 )
					{
						String dir = name.substring(0,slash);
						// Folder names are decoded before use, so they match the folder names that
						// extraction creates on disk.
						dir = StringUtils.decodeHttpHeaderStyle(dir);
						if( dir.length() != 0 )
							tmpSet.put(dir,tmpVal);
					}
				}
				for( Enumeration en = tmpSet.keys(); en.hasMoreElements(); )
				{
					String dirname = (String)en.nextElement();
					structure.addElement(dirname);
				}
			}
		}
		catch(ServiceException e)
		{
			// On a read error the folders found so far, possibly none, are returned, and fewer
			// folders are deleted before extraction.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return structure;
	}

	protected static void deleteFragmentRootDirs(String rootPath, Vector structure)
	{
		// The root is given a trailing slash before each top-level folder name is appended to it.
		rootPath = FileUtils.directorySlashes(rootPath);

		for( int i=0; i < structure.size(); ++i )
		{
			String folderUrlPrefix = (String)structure.elementAt(i);
			String path = rootPath+folderUrlPrefix;

			try
			{
				FileUtils.deleteDirectory(new File(path), true);
			}
			catch (ServiceException e)
			{
				// A folder that cannot be deleted is printed and skipped, and the remaining
				// folders are still deleted.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unzip the JSP support documents
	 */
	public void configureJspSupport()
		throws ServiceException
	{
		// Extracts the component's JSP support zip into the web root of every JSP-enabled security
		// group, skipping empty group names.
		String filePath = SSCommon.getComponentDir() + "fragments/SS_Support_JSP.zip";
		String jspEnabledGroups = SharedObjects.getEnvironmentValue("JspEnabledGroups");
		Vector securityGroups = StringUtils.parseArray(jspEnabledGroups,',',',');

		if ( securityGroups != null )
		{
			for ( int i = 0; i < securityGroups.size(); i++ )
			{
				String curSecGroup = (String)securityGroups.elementAt(i);
				if (null != curSecGroup && (curSecGroup.length() > 0 ) )
				{
					ZipFunctions.extractZipFiles(filePath,DirectoryLocator.getWebGroupRootDirectory(curSecGroup));
				}
			}
		}
	}

	public void generateAutoId()
		throws ServiceException, DataException
	{
		// Auto-numbering applies only when IsAutoNumber is set, a dRevClassID is present and no
		// dDocName was supplied; the validation and uniqueness checks further down run in every
		// case.
		boolean IsAutoNumber = StringUtils.convertToBool(m_binder.getAllowMissing("IsAutoNumber"),false);
		if (IsAutoNumber == true)
		{
			boolean needsAutoNumber = true;
			String dDocName = m_binder.getAllowMissing("dDocName");
			String revClassId = m_binder.getAllowMissing("dRevClassID");
			String AutoNumberPrefix = SharedObjects.getEnvironmentValue("AutoNumberPrefix");
			if (AutoNumberPrefix == null)
			{
				AutoNumberPrefix = "";
			}

			if (revClassId == null)
			{
 			needsAutoNumber = false;
			}

			if (dDocName != null && dDocName.length() > 0)
			{
 				needsAutoNumber = false;
			}

			// Build dDocName from the evaluated prefix and the padded revision class id
			if (needsAutoNumber == true)
			{
				/** Force the revClassId string to be a minimum length */
				String formatRevClassId = revClassId;
				// Revision class ids shorter than six characters are left-padded with zeros, so
				// "42" becomes "000042"; longer ids such as "1234567" are used as they are.
				final int MIN_STRING_LENGTH = 6;
				int length = revClassId.length();
				if (length < MIN_STRING_LENGTH)
				{
					int padZeroDigits = MIN_STRING_LENGTH - length;
					char[] tempId = new char[MIN_STRING_LENGTH];
					for (int j = 0; j < MIN_STRING_LENGTH; j++)
					{
						if (j < padZeroDigits)
						{
							tempId[j] = '0';
						}
						else
						{
							tempId[j] = revClassId.charAt(j - padZeroDigits);
						}
					}
					formatRevClassId = new String(tempId);
				}

				String newName = null;
				try
				{
					DynamicHtmlMerger DHM = (DynamicHtmlMerger)m_service.getPageMerger();
					// The prefix is evaluated as a script, so it may contain dynamic expressions.
					// All whitespace is then removed and the padded id appended; a prefix that
					// evaluates to "DOC " with id 42 gives "DOC000042".
					newName = DHM.evaluateScript(AutoNumberPrefix);
				}
				catch (Throwable ex)
				{
					m_service.createServiceException(ex,"!csUnableToEvalAutoNumber");
				}

				newName = StringUtils.removeWhitespace(newName);
				newName += formatRevClassId;

				m_binder.putLocal("dDocName", newName);
			}
		}

		String originalDocName = m_binder.getLocal("dDocName");
		// Validation applies to whatever dDocName the binder holds at this point, whether
		// generated above or supplied by the caller.
		int r = Validation.checkUrlFileSegment(originalDocName);

		if (r != 0)
		{
			String res = LocaleUtils.encodeMessage("csCheckinIDNotValid", null, originalDocName);
			// Known codes refine the message: -1 for no id, -2 for spaces and -3 for invalid
			// characters; any other non-zero code keeps the generic csCheckinIDNotValid text.
			switch (r)
			{
				case -1:
					res = "!csCheckinIDNotDefined";
					break;
				case -2:
					res = LocaleUtils.encodeMessage("csCheckinIDHasSpaces", res);
					break;
				case -3:
					res = LocaleUtils.encodeMessage("csCheckinIDHasInvalidChars", res);
					break;
			}
			m_service.createServiceException(null, res);
		}

		// QdocName finding any row means the content id is already in use, which is reported as
		// not unique.
		ResultSet rs = m_workspace.createResultSet("QdocName", m_binder);
		if (rs != null && rs.isRowPresent())
		{
			// Error - a document with this name already exists.  Return error.
			String errMsg = LocaleUtils.encodeMessage("csCheckinIDNotUnique2", null, m_binder.getLocal("dDocName"));
			m_service.createServiceException(null, errMsg);
		}

	}

	/** Returns a copy of the DC Conversion rules from the environment */

	public void getDCRules()
		throws ServiceException
	{
		String nameDC = "DCConversions";

		// The result set is always published under the name DCConversions, even when its rows come
		// from the fallback table; when neither table exists, nothing is added.
		DataResultSet dcRules = SharedObjects.getTable(nameDC);

		// Fall back to the DCConversions80 table, still published as DCConversions:
		if( dcRules == null )
		{
			dcRules = SharedObjects.getTable("DCConversions80");
		}

		if( dcRules != null )
		{
			m_binder.addResultSet(nameDC, dcRules);
		}
	}

	public void getServerEnvironmentVars()
		throws ServiceException
	{
		// Only the settings present in the environment are copied; a missing one leaves the binder
		// untouched.
		String[] toCopy =
		{
			"DCTemplateTypeFieldName",
			"SSObjectTypeFieldName",
			"SSWebsiteIDFieldName",
			"SSWebsitesFieldName",
			"SSDontShowInListsForWebsitesFieldName",
			"SSWebsiteSectionFieldName"
		};

		for( int i = 0; i < toCopy.length; ++i )
		{
			String name = toCopy[i];
			String val = SharedObjects.getEnvironmentValue(name);
			if( val != null )
			{
				 m_binder.putLocal(name,val);
			}
		}
	}

	public void evaluate()
		throws ServiceException, DataException
	{
		try
		{
			// The first action parameter is evaluated as a script against the request; its output
			// is discarded, so only its side effects, such as values it sets in the binder, have
			// any effect.
			String script = m_currentAction.getParamAt(0);

			DynamicHtmlMerger DHM = (DynamicHtmlMerger)m_service.getPageMerger();
			DHM.evaluateScript(script);
		}
		catch( Exception ex )
		{
			// Any failure during evaluation is reported as a service error carrying the
			// exception's message.
			m_service.createServiceException(null,ex.getMessage());
		}
	}

	/**
	 * Gets the site domains  for the site with the given
	 * siteId.
	 *
	 * service requires:
	 * "siteId"  The name of a site.
	 */
	public void getSiteDomains()
   		throws ServiceException
	{
		String siteId =  m_binder.getLocal("siteId");
		// The site id is validated before the domain lookup is delegated to SSUrlMap.
		SSHierarchyServiceHandler.validateSiteId(siteId);
		SSUrlMap.getSiteDomains(m_service,m_binder,siteId);
	}

	/**
	 * Sets the site domains  for the site with the given
	 * siteId.
	 *
	 * service requires:
	 * "siteId"  The name of a site.
	 */
	public void setSiteDomains()
   		throws ServiceException
	{
		String siteId =  m_binder.getLocal("siteId");
		// The site id is validated before the domain update is delegated to SSUrlMap.
		SSHierarchyServiceHandler.validateSiteId(siteId);

		SSUrlMap.setSiteDomains(m_service,m_binder,siteId);
	}


	/**
	 * Returns a ResultSet containing all the domain mappings
	 * known to the system.
	 */
	public void getAllSiteDomains()
		throws ServiceException
	{
		// entry 1 holds the site to domain map
		ResultSet domainMapRS = SSUrlMap.getUrlMaps(m_service.getWorkspace())[1];
		// Nothing is added when the domain map is unavailable, so callers must allow DomainMap to
		// be missing.
		if( domainMapRS != null )
		{
 			m_binder.addResultSet("DomainMap",domainMapRS);
		}
	}

	/**
	 * Adds a mapping from the Site Studio named siteId
	 * to the Site Studio domain, ssDomain.
	 *
	 * service requires:
	 * "siteId" A Site Studio site.
	 * "ssDomain" A domain string.
	 */
	public void addSiteDomain()
    	throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder,"siteId");

		SSHierarchyServiceHandler.validateSiteId(siteId);

		String ssDomain = SSCommon.getRequiredLocal(m_binder,"ssDomain");

		// Both inputs are required and the site id is validated before the mapping is added
		// through SSUrlMap.
		SSUrlMap.addDomainMapEntry(m_service, m_workspace, siteId, ssDomain, null, false);
	}

	/**
	 * Removes a mapping from the Site Studio named siteId
	 * to the Site Studio domain, ssDomain.
	 *
	 * service requires:
	 * "siteId" A Site Studio site. It is not validated.
	 * "ssDomain" A domain string.
	 */
	public void removeSiteDomain()
	  throws ServiceException
	{
		// Unlike the add and default actions, this one removes the mapping without validating the
		// site id, so mappings for a site that no longer validates can still be removed.
		String siteId = SSCommon.getRequiredLocal(m_binder,"siteId");

		String ssDomain = SSCommon.getRequiredLocal(m_binder,"ssDomain");
		SSUrlMap.removeDomainMapEntry(m_service,siteId,ssDomain);
	}

	/**
	 * Makes ssDomain the default domain for siteId.
	 *
	 * service requires:
	 * "siteId" A Site Studio site.
	 * "ssDomain" A domain string.
	 * "makeDefault" A boolean value indicating
	 *   default value. Optional. If this field
	 *   is not present, then it is treated as if
	 *   it is true.
	 */
	public void makeSiteDomainDefault()
		throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder,"siteId");
		SSHierarchyServiceHandler.validateSiteId(siteId);

		String ssDomain = SSCommon.getRequiredLocal(m_binder,"ssDomain");
		// A missing makeDefault is read as true, so leaving it out makes the domain the default.
		boolean makeDefault = StringUtils.convertToBool(m_binder.getLocal("makeDefault"),true);
		SSUrlMap.changeDefaultDomainMapEntry(m_service,siteId,ssDomain,makeDefault);
	}

	/**
	 * Adds the HttpSiteAddress variable for the site siteId
	 * to the binder.
	 */
	public void addHttpSiteAddressToBinder()
		throws ServiceException
	{
		String siteName = m_binder.getLocal("siteId");
		// The site id is passed to the address helper without being validated here.
		String httpSiteAddress =  getDefaultHttpSiteAddress(siteName);
		m_binder.putLocal("HttpSiteAddress",httpSiteAddress);
	}

	public void ssGetCurrentTime()
		throws ServiceException
	{
		// Zero days ago gives the current time, formatted in ODBC form.
		String currentTime = LocaleUtils.formatODBC(DateUtils.getDateXDaysAgo(0));
		m_binder.putLocal("currentTime",currentTime);
	}

	/* Looks up the doc info of the latest revision for each dDocName in SS_DOC_NAMES
	 * and returns it in SS_DOC_INFOS; items that cannot be returned get a row with
	 * a status code and message instead.
	 */

	public void executeBatchDocInfoLatest()
		throws ServiceException, DataException
	{
		String dDocNamesParam = "SS_DOC_NAMES";
		String dResultSetParam = "SS_DOC_INFOS";

		// The output starts with three status columns; each doc info that is merged adds its own
		// columns, so the set widens as rows succeed.
		DataResultSet docInfos = new DataResultSet( new String[]{"dDocName","StatusCode","StatusMessage"} );
		m_binder.addResultSet(dResultSetParam,docInfos);

		Workspace ws = m_service.getWorkspace(); // For access to the database.

		// The names to look up.
		ResultSet docNames = m_binder.getResultSet(dDocNamesParam);
		// The input result set must exist and have a dDocName column; each name is processed on
		// its own, and one failure never stops the rest.
		int dDocNameIndex = ResultSetUtils.getIndexMustExist(docNames,"dDocName");
		for(docNames.first(); docNames.isRowPresent(); docNames.next())
		{
			String dDocName = docNames.getStringValue(dDocNameIndex);

			/* Default values so that if the code gives bad status, these values will explain why */
			String dDocInfoMsg = "";
			String dDocInfoCode = "-1";
			// The finally block runs on every continue as well as on exceptions, so each name that
			// is not merged gets exactly one status row with the code and message set at that
			// point.
			boolean isRowMerged = false;	// If one gets merged do not put in the default values.

			try
			{
				// Do a composite query to get the latest dID for the appropriate dDocName
				DataBinder data = new DataBinder();
				data.putLocal("dDocName",dDocName);
				ResultSet idRes = ws.createResultSet("QlatestIDByName",data);
				if( idRes  == null || idRes.isEmpty() || !idRes.first())
				{
					// Unable to find the dID of the latest revision.
					dDocInfoCode = "-1";
					dDocInfoMsg = LocaleUtils.encodeMessage("csItemHasNoLatestRevision",null);
					dDocInfoMsg = LocaleResources.localizeMessage(dDocInfoMsg,m_service);
					continue;
				}
				String dID = null;
				int dIDIndex = ResultSetUtils.getIndexMustExist(idRes,"dID");
				dID = idRes.getStringValue(dIDIndex);

				// An empty dID gives a status row with code -1 and an empty message.
				if( dID == null || dID.length() == 0 )
				{
					continue;	// Goto the next dDocName for processing.
				}

				// Now do the Query for the dID to get the docinfo.

				data.putLocal("dID",dID);
				ResultSet docInfo = ws.createResultSet("QdocInfo",data);
				if( docInfo  == null || docInfo.isEmpty() || !docInfo.first() )
				{
					// Unable to find the docInfo for dID.
					dDocInfoCode = "-1";
					dDocInfoMsg = LocaleUtils.encodeMessage("csUnableToGetLatestRevision",null);
					dDocInfoMsg = LocaleResources.localizeMessage(dDocInfoMsg,m_service);
					continue;
				}

				// The doc info is copied into a standalone result set so the access check and the
				// merge work on the same frozen row.
				DataResultSet freezeDocInfo = new DataResultSet();
				freezeDocInfo.copy(docInfo);
				dID = null;
				docInfo = null;
				data.addResultSet("DOC_INFO",freezeDocInfo);	// Add the docInfo to the binder for the access check

				// Are we going to be allowed to read this?
				boolean isAccess = m_service.checkAccess(data,freezeDocInfo,1);
				if( isAccess == true )
				{
					// Success
					docInfos.mergeFields(freezeDocInfo);
					// The output set first takes on any new columns from the doc info, and then
					// the doc info row is merged in.
					docInfos.merge(null,freezeDocInfo,false);
					isRowMerged = true;
					continue;
				}
				else
				{
					// Access Denied
					dDocInfoCode = "-18";
					dDocInfoMsg =  LocaleUtils.encodeMessage("csUserInsufficientAccess",null,m_service.getUserData().m_name);
					dDocInfoMsg = LocaleResources.localizeMessage(dDocInfoMsg,m_service);
					continue;
				}
			}
			catch(Exception e)
			{
				// After an exception the code stays -1, and the message becomes the localized
				// exception message when there is one.
				SystemUtils.dumpException(null, e);
				if( e.getMessage() != null )
				{
					dDocInfoMsg = LocaleResources.localizeMessage(e.getMessage(),m_service);
				}
			}
			finally
			{
				if( !isRowMerged )
				{
					// Row Merged failed, then create an empty row with the default values and put it in the final resultset
					Vector emptyRow = docInfos.createEmptyRow();
					emptyRow.setElementAt(dDocName,0);
					emptyRow.setElementAt(dDocInfoCode,1);
					emptyRow.setElementAt(dDocInfoMsg,2);
					docInfos.addRow(emptyRow);
				}
			}
		}
	}

	public void removeLocalValues()
		throws DataException
	{
		// Each action parameter is the name of a local value to remove; null parameters are
		// skipped.
		int numParams = m_currentAction.getNumParams();
		for(int i = 0; i < numParams ; ++i)
		{
			String paramKey = m_currentAction.getParamAt(i);
			if(paramKey != null)
			m_binder.removeLocal(paramKey);
		}
	}

	public void addUserLanguageIdToBinder()
		throws ServiceException
	{
		// resource 1 is the user's language id
		String userLanguageId =  (String)m_service.getLocaleResource(1);
		if( userLanguageId == null )
		{
			// Without a user language, the system locale's language is used; the key is left unset
			// only if that is also null.
			userLanguageId = LocaleResources.getSystemLocale().m_languageId;
		}
		if( userLanguageId != null )
		{
			m_binder.putLocal("userLanguageId",userLanguageId);
		}
	}

	public void addProfileTriggerFieldToBinder()
		throws ServiceException
	{
		// remove any existing value
		m_binder.removeLocal("dpTriggerField");

		// The old value is removed first, so no stale trigger field remains when the profile
		// manager reports none.
		String triggerField = DocProfileManager.getTriggerField();
		if( triggerField != null )
		{
			m_binder.putLocal("dpTriggerField",triggerField);
		}
	}

	public void localizeResultSetStrings()
		throws DataException
	{
		// determine if the "localizeResultSets" flag is set - default true
		boolean localizeResultSets = StringUtils.convertToBool(m_binder.getLocal("localizeResultSets"),true);

		// do at least 2 parameters exist?
		if (localizeResultSets && (m_service.getCurrentAction().getNumParams() >= 2)
			&& (null != m_service.getCurrentAction().getParamAt(0)))
		{
			// first param is the ResultSet name
			String resultSetName = m_service.getCurrentAction().getParamAt(0);
			ResultSet rs = m_binder.getResultSet(resultSetName);
			// is there such a result set?
			if (rs != null)
			{
				// other params are names of columns to localize
				int colIndexes[] = new int[m_service.getCurrentAction().getNumParams()-1];
				// The parameters after the first are column names; a name missing from the result
				// set throws a DataException before any cell is changed.
				for (int i=1; i<m_service.getCurrentAction().getNumParams(); i++)
				{
					colIndexes[i-1] = ResultSetUtils.getIndexMustExist(rs, m_service.getCurrentAction().getParamAt(i));
				}

				// we have our result set
				rs = localizeResultSet(rs, colIndexes);

				// The localized copy replaces the original under the same name in the binder.
				m_binder.addResultSet(resultSetName, rs);
			}
		}
	}


	protected ResultSet localizeResultSet(ResultSet rs, int colIndexes[])
		throws DataException
	{
		// A copy is edited so the original result set, which may be shared, is not changed.
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);
		int i; // loop iterator
		for (drs.first(); drs.isRowPresent(); drs.next())
		{
			for (i=0; i<colIndexes.length; i++)
			{
				String orig = drs.getStringValue(colIndexes[i]);
				String res = LocaleResources.getString(orig,m_service);
				// A cell is changed only when the lookup returns a non-null value that differs
				// from the text; any other cell keeps its original text.
				if (res != null && !orig.equals(res)) drs.setCurrentValue(colIndexes[i], res);
			}
		}
		return drs;
	}

	public void evaluateResultSetStrings()
		throws DataException
	{
		// do at least 2 parameters exist?
		if ( (m_service.getCurrentAction().getNumParams() >= 2)
			&& (null != m_service.getCurrentAction().getParamAt(0)))
		{
			// first param is the ResultSet name
			String resultSetName = m_service.getCurrentAction().getParamAt(0);
			ResultSet rs = m_binder.getResultSet(resultSetName);
			// is there such a result set?
			if (rs != null)
			{
				// other params are names of columns to evaluate
				int colIndexes[] = new int[m_service.getCurrentAction().getNumParams()-1];
				for (int i=1; i<m_service.getCurrentAction().getNumParams(); i++)
				{
					// The parameters after the first are column names; a name missing from the
					// result set throws a DataException before any cell is evaluated.
					colIndexes[i-1] = ResultSetUtils.getIndexMustExist(rs, m_service.getCurrentAction().getParamAt(i));
				}

				// we have our result set
				rs = evaluateResultSet(rs, colIndexes);

				// The evaluated copy replaces the original under the same name in the binder.
				m_binder.addResultSet(resultSetName, rs);
			}
		}
	}


	protected ResultSet evaluateResultSet(ResultSet rs, int colIndexes[])
		throws DataException
	{
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);
		int i; // loop iterator
		for (drs.first(); drs.isRowPresent(); drs.next())
		{
			for (i=0; i<colIndexes.length; i++)
			{
				String orig = drs.getStringValue(colIndexes[i]);
				// When evaluation throws, res stays empty, so a non-empty cell is replaced by an
				// empty string.
				String res="";
				try
				{
					res = ((DynamicHtmlMerger)m_service.getPageMerger()).evaluateScript(orig);
				}
				catch (Exception e)
				{
					SystemUtils.dumpException(null, e);
				}
				if (res != null && !orig.equals(res)) drs.setCurrentValue(colIndexes[i], res);
			}
		}
		return drs;
	}

	public void ssGetDefaultDocuments()
		throws ServiceException, DataException
	{
		// Default documents are the default assets for the jalvivex consumer whose type is Native
		// Document or Data File.
		String consumer = "jalvivex";
		String wotFilter = "Native Document,Data File";
		ResultSet rs = ssGetDefaultAssets(consumer,wotFilter);
		if( rs != null )
		{
			m_binder.addResultSet(SS_DEFAULT_DOCS_TABLE_NAME,rs);
		}
	}

	public void ssGetDefaultAssets()
		throws ServiceException, DataException
	{
		String consumer = m_binder.getLocal("consumerFilter");
		String wot = m_binder.getLocal("websiteObjectTypeFilter");
		// A missing filter parameter arrives as null, which turns off filtering on that axis in
		// SSDefaultAssetsFilter.
		ResultSet rs = ssGetDefaultAssets(consumer,wot);
		if( rs != null )
		{
			m_binder.addResultSet(SS_DEFAULT_ASSETS_TABLE_NAME,rs);
		}
	}

	public ResultSet ssGetDefaultAssets(String consumerStr, String wotStr )
		throws ServiceException, DataException
	{
		DataResultSet drs = null;
		ResultSet rs = SharedObjects.getTable(SS_DEFAULT_DOCS_TABLE_NAME);
		if( rs != null && rs instanceof DataResultSet )
		{
			// The filter is applied to a shallow clone rather than to the shared table itself.
			drs = ((DataResultSet)rs).shallowClone();

			/* Keep only the rows matching the consumer and website object type filters */
			SSDefaultAssetsFilter filter = new SSDefaultAssetsFilter(drs,consumerStr,wotStr);
			DataResultSet filteredRs = new DataResultSet();
			filteredRs.copyFiltered(drs,null,filter);

			String defaultDocsCSV = SharedObjects.getEnvironmentValue("SSDefaultDocumentsFields");
			if( defaultDocsCSV == null || defaultDocsCSV.length() == 0 )
			{
				defaultDocsCSV = SS_DEFAULT_DOCS_COLUMNS;
			}
			// The column allowlist is split on commas with '^' as the escape. With no setting, a
			// table holding token, description, primaryFile, path and consumer keeps only token,
			// description and primaryFile, plus the object type and subType columns if present.
			Vector cols = StringUtils.parseArray(defaultDocsCSV,',','^');
			Vector colsToRemove = new Vector();
			// Names to drop are collected first and removed in one call, so field indices do not
			// shift during the scan.
			for( int i=0; i < filteredRs.getNumFields(); ++i )
			{
				String name = filteredRs.getFieldName(i);
				if( !cols.contains(name) )
				{
					colsToRemove.addElement(name);
				}
			}
			String[] colNamesToRemove = StringUtils.convertToArray(colsToRemove);
			filteredRs.removeFields(colNamesToRemove);

			return filteredRs;
		}
		else
		{
			// Without the SSDefaultDocuments table there are no defaults to serve, so the request
			// fails with csMissingEnvTable.
			String msg = LocaleUtils.encodeMessage("csMissingEnvTable",null,SS_DEFAULT_DOCS_TABLE_NAME);
			throw new ServiceException(msg);
		}
	}

	public void populateDefaultDocument(DataBinder binder, Workspace ws, ExecutionContext cxt)
	{
		try
		{
			String primaryFile = binder.getLocal("primaryFile");
			String primaryFilePath = binder.getLocal("primaryFile:path");
			String token = binder.getLocal("ssDefaultDocumentToken");

			// A default document is used only when no file was uploaded and a token was given;
			// otherwise the binder is left as it is.
			if( primaryFilePath == null || primaryFilePath.length() == 0 )
			{
				if( token != null && token.length() != 0 )
				{
					PluginFilters.filter("prePopulateDefaultDocument",ws,binder,cxt);

					DataResultSet drs = SharedObjects.getTable(SS_DEFAULT_DOCS_TABLE_NAME);
					if( drs != null )
					{

						int tokenIndex = ResultSetUtils.getIndexMustExist(drs, SS_DEFAULT_DOCS_FIELD_TOKEN);
						// The token selects one row of the shared default documents table; an
						// unknown token changes nothing, but the post filter still runs.
						Vector values = drs.findRow(tokenIndex,token);

						if( values != null )
						{
							boolean evaluateFile = false;
							FieldInfo fi = new FieldInfo();
							// The evaluateFile column is optional, and without it the file is
							// copied as it is.
							if( drs.getFieldInfo(SS_DEFAULT_DOCS_FIELD_EVALUATE_FILE, fi) )
							{
								evaluateFile = StringUtils.convertToBool((String)values.elementAt(fi.m_index), false);
							}
							int pathIndex = ResultSetUtils.getIndexMustExist(drs,SS_DEFAULT_DOCS_FIELD_PATH);
							String defaultDocPath = (String)values.elementAt(pathIndex);

							File defaultDocFile = new File(defaultDocPath);
							boolean defaultDocFileExists = defaultDocFile.exists();

							// When the path does not exist as given, it is tried again relative to
							// the directory of the component named in idcComponentName or, failing
							// that, componentName.
							if( !defaultDocFileExists )
							{
								FieldInfo fiComponentName = new FieldInfo();
								boolean componentNameExists = drs.getFieldInfo("idcComponentName",fiComponentName);
								if( !componentNameExists )
								{
									componentNameExists = drs.getFieldInfo(SS_DEFAULT_DOCS_FIELD_COMPONENT_NAME,fiComponentName);
								}
								if(componentNameExists)
								{
									String componentDir = SSCommon.getComponentDir((String)values.elementAt(fiComponentName.m_index));
									defaultDocPath = componentDir + defaultDocPath;
									defaultDocFile = new File(defaultDocPath);
									defaultDocFileExists = defaultDocFile.exists();
								}
							}

							if (defaultDocFileExists)
							{
								String tempDir = DataBinder.getTemporaryDirectory();
								// The default document is copied to a temp file that is registered
								// with the binder for cleanup. Evaluation works only on the copy,
								// so the shared source file is never modified.
								String tempFile = tempDir + DataBinder.getNextFileCounter();

								binder.addTempFile(tempFile);
								FileUtils.copyFile(defaultDocFile,new File(tempFile),true);

								if( evaluateFile )
								{
									evaluateDefaultDocument( tempFile, binder, cxt);
								}

								binder.putLocal("primaryFile:path",tempFile);
								binder.putLocal("JalviVexPrimaryFileIsDefaultDocument","1");

								String originalFileName = FileUtils.getName(defaultDocPath);

								// The primary file is renamed only when the request gave no name
								// or gave the default file's own name. For example, default
								// "blank.xml" with dDocName "PAGE1" becomes "PAGE1.xml".
								if( primaryFile == null  || primaryFile.length() == 0
										|| primaryFile.equalsIgnoreCase(originalFileName)  )
								{
									String targetFileName = originalFileName;
									String docName = binder.getLocal("dDocName");
									if( docName != null && docName.length() != 0 )
									{
										String fileExtension = FileUtils.getExtension(defaultDocPath);
										targetFileName = docName + "." + fileExtension;
									}
									binder.putLocal("primaryFile",targetFileName);
									binder.putLocal("JalviVexSetPrimaryFile","1");
								}
							}
						}
					}
					PluginFilters.filter("postPopulateDefaultDocument",ws,binder,cxt);
				}
			}
		}
		catch (Exception ex)
		{
			// Errors are logged but not rethrown, so the checkin continues with whatever values
			// were already set in the binder.
			SystemUtils.dumpException(null,ex);
		}
	}

	public void evaluateDefaultDocument(String fileContent,DataBinder binder,ExecutionContext cxt)
		throws ServiceException
	{
		// The parameter is the path of the temp copy: its contents are read, evaluated as a
		// script, and written back to the same file.
		String input = SSCommon.loadFileContents(m_service, cxt, fileContent);
		String encoding = DataSerializeUtils.determineEncoding(binder,null);
		// The ISO name of the request encoding is placed in the binder so the script can refer to
		// it, and the output is written in the original encoding.
		String isoEncoding = DataSerializeUtils.getIsoEncoding(encoding);
		if( isoEncoding != null )
		{
			binder.putLocal("isoEncoding",isoEncoding);
		}

		String output = null;
		try
		{
			DynamicHtmlMerger DHM = (DynamicHtmlMerger)m_service.getPageMerger();
			output = DHM.evaluateScript(input);
		}
		catch( IOException ioe )
		{
			String msg = LocaleUtils.encodeMessage("csScriptEvaulationFailed",null);
			throw new ServiceException(msg);
		}
		SSCommon.saveStringToFile(output,fileContent,encoding);
	}

	public void ssGetDefaultSiteAssetCategories()
		throws ServiceException, DataException
	{
		// Get the results set for the default assets
		String resultSetName = SS_DEFAULT_ASSET_CATEGORIES_TABLE_NAME;
		// A non-empty first action parameter changes only the name the result is published under;
		// the source is always the SSDefaultAssetCategories table.
		if( m_currentAction.getNumParams() > 0 )
		{
			String tmpResultSetName = m_currentAction.getParamAt(0);
			if( tmpResultSetName != null && tmpResultSetName.length() > 0 )
			{
				resultSetName = tmpResultSetName;
			}
		}

		DataResultSet drs = SharedObjects.getTable(SS_DEFAULT_ASSET_CATEGORIES_TABLE_NAME);
		if( drs != null )
		{
			// Filter the results based on siteType
			final String siteType =  m_binder.getLocal("siteType");

			DataResultSet filteredResultSets = new DataResultSet();
			// The value of each row's siteTypeFilter column is passed in as the token. A row is
			// kept when the request has no siteType, when the row has no filter, or when
			// StringUtils.matchEx matches the site type against the row's value.
			filteredResultSets.copyFiltered(drs,
				"siteTypeFilter",
				new ResultSetFilter()
				{
					public int checkRow(String token, int row, Vector rowInfo)
					{
						int result = 0; // reject
						if( siteType == null || siteType.length() == 0 ||
							token == null || token.length() == 0 ||
							StringUtils.matchEx(siteType,token,true,true) )
						{
							result = 1; // accept
						}
						return result;
					}
				});

			// The chosen result set name is published so that pages can find the result under
			// either its default name or the name given as a parameter.
			m_binder.putLocal("SSAssetCategoriesResultSet",resultSetName);
			m_binder.addResultSet(resultSetName,filteredResultSets);
		}

		// Plugins run even when the category table is missing, so they can supply or change the
		// result.
		PluginFilters.filter("SSGetDefaultSiteAssetCategories",m_workspace, m_binder, m_service );
	}

	/**
	 * Accepts a row only when it passes both the consumer filter and the website object type
	 * filter. A null filter string turns that axis off, while a non-null one requires its column
	 * to exist, or the constructor throws.
	 */
	public class SSDefaultAssetsFilter implements ResultSetFilter
	{
		Map m_websiteObjectTypeMap = null;
		int m_websiteObjectTypeField = -1;

		Map m_consumerMap = null;
		int m_consumerField = -1;

		/**
		 * Placeholder value stored in the filter maps, which are used only for their keys.
		 */
		public final Object UNUSED_OBJECT = new Object();

		public SSDefaultAssetsFilter( ResultSet rs, String consumerString, String wotCsv )
			throws DataException
		{

			if( consumerString != null )
			{
				m_consumerMap = createFilterMap(consumerString);
				m_consumerField = ResultSetUtils.getIndexMustExist(rs,SS_DEFAULT_DOCS_FIELD_CONSUMER);
			}

			if( wotCsv != null )
			{
				m_websiteObjectTypeMap = createFilterMap(wotCsv);
				m_websiteObjectTypeField = ResultSetUtils.getIndexMustExist(rs,SS_DEFAULT_DOCS_FIELD_WEBSITE_OBJECT_TYPE);
			}
		}

		public Map createFilterMap(String csv)
		{
			Map map = new HashMap();
			// The filter string is split on commas with '^' as the escape, the same way cell
			// values are split in valueMatchesFilter, so both sides use the same rules.
			Vector components =  StringUtils.parseArrayEx(csv,',','^',true);
			for( int i=0; i < components.size(); ++i )
			{
				String name = (String)components.elementAt(i);
				map.put(name,UNUSED_OBJECT);
			}
			return map;
		}

		public int checkRow(String resName, int row, Vector values )
		{
			boolean consumerFilterResult = false;

			if( m_consumerMap != null )
			{
				String temp = (String)values.elementAt(m_consumerField);
				consumerFilterResult = valueMatchesFilter(temp,m_consumerMap);
			}
			else
			{
				consumerFilterResult = true;	// no filter presented so it is true
			}

			boolean wotFilterResult = false;
			if( m_websiteObjectTypeMap != null )
			{
				String temp = (String)values.elementAt(m_websiteObjectTypeField);
				wotFilterResult = valueMatchesFilter(temp,m_websiteObjectTypeMap);
			}
			else
			{
				wotFilterResult = true;  // no filter presented so it is true;
			}

			// With filters "jalvivex" and "Native Document,Data File", a row with consumer
			// "jalvivex,contributor" and type "Data File" is accepted, while the same row with
			// type "Page Template" is rejected.
			int match = 0; // reject
			if( consumerFilterResult && wotFilterResult  )
			{
				match = 1; // accept
			}

			return match;
		}

		/**
		 * A cell may hold several comma-separated values with ^ as the escape. The row passes if
		 * any value is in the filter set. For example, filter "jalvivex" accepts
		 * "jalvivex,contributor".
		 */
		public boolean valueMatchesFilter(String value, Map map)
		{
			boolean accept = false;
			Vector entries = StringUtils.parseArrayEx(value,',','^',true);
			for( int i=0; i< entries.size(); ++i)
			{
				String tempValue = (String)entries.elementAt(i);
				if( map.containsKey(tempValue) )
				{
					accept = true;
					break;
				}
			}
			return accept;
        }
	}
}
