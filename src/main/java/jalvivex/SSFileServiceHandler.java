package jalvivex;

import intradoc.common.DynamicHtml;
import intradoc.common.DynamicHtmlMerger;
import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.DataSerializeUtils;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.DataUtils;
import intradoc.server.DirectoryLocator;
import intradoc.server.FileService;
import intradoc.server.ServiceHandler;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;
import intradoc.zip.ZipFunctions;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Service handler for Site Studio page, preview and file requests.
 */
public class SSFileServiceHandler extends ServiceHandler
{
	public static final String PRIMARY_URL = "primaryUrl";
	public static final String SECONDARY_URL = "secondaryUrl";
	protected static final String REPLACEABLE_REGION = "secondaryUrlVariableField";
	protected static final String USE_SECONDARY = "useSecondary";
	
	public static final String ssNodeListRset = "ssNavNodeList";
	
	public static final String SS_DATA_FILE = "Data File";
	public static final String SS_NATIVE_DOCUMENT = "Native Document";
	public static final String SS_LAYOUT_FILE = "Layout File";
	public static final String SS_PAGE_TEMPLATE = "Page Template";
 
	public static final String SS_ERROR_NODE_ID = "errorNodeId";
	public static final String SS_TARGET_SITE_ID = "ssTargetSiteId";
	public static final String SS_TARGET_NODE_ID = "ssTargetNodeId";
	
	// These are the tags used in local data to hold the node and site the page was served from.
	public static final String SS_SOURCE_SITE_ID = "ssSourceSiteId";
	public static final String SS_SOURCE_NODE_ID = "ssSourceNodeId";
		

	public static final String SS_DOCUMENT_ID = "ssDocName";
	public static final String SS_PREVIEW_SITE_ID = "previewSiteId";
	public static final String SS_PREVIEW_NODE_ID = "previewNodeId";
	
	public static final String SS_DEFAULT_PLACEHOLDER_DEFINITION 	= "defaultPlaceholderDefinition";
	public static final String SS_DEFAULT_CONVERSIONS_DEFINITION 	= "defaultConversionsDefinition";
	public static final String SS_DOMAIN_NUM 						= "ssDomainNum";
	public static final String SS_PREVIEW_LAYOUT_DOCNAME 			= "previewLayoutDocName";
	public static final String PREFERRED_FILENAME                  = "preferredFileName";

	public static final String DEFAULT_PRIMARY_URL_NAME    			= "index.htm";
	public static final String DEFAULT_SECONDARY_URL_TEMPLATE  		= "<$dDocName$>";
	public static final String DEFAULT_SECONDARY_URL_NAME  			= "page_";
		
	// KEYS for cached objects	
	public static final String SS_CACHED_OBJECT_DEFAULT_PLACEHOLDER 	= "SS:SiteDefaultPlaceholderDefinition";
	public static final String SS_CACHED_OBJECT_DEFAULT_CONVERSIONS	   	= "SS:SiteDefaultConversionsDefinition";
	public static final String SS_CACHED_OBJECT_DATAFILE_MAP		   	= "SS:RegionDataFileMap";
	public static final String SS_CACHED_OBJECT_TEMPLATE_MAP		   	= "SS:RegionTemplateMap";
	public static final String SS_CACHED_OBJECT_PLACEHOLDER_DEFINITION_MAP = "SS:RegionPlaceholderDefinitionMap";
	public static final String SS_CACHED_OBJECT_ROOT_PLACEHOLDER_DEFINITION_MAP = "SS:RegionRootPlaceholderDefinitionMap";
	public static final String SS_CACHED_OBJECT_REPLACEABLE_REGION		= "SS:ReplaceableRegion";
	public static final String SS_CACHED_OBJECT_REPLACEMENT_CONTENT		= "SS:ReplacementContent";
	public static final String SS_CACHED_OBJECT_TEMPLATE_STACK		   	= "SS:TemplateEvaluationStack";
	public static final String SS_CACHED_OBJECT_LIST_ELEMENT_STACK		= "SS:ListElementStack";
	public static final String SS_CACHED_OBJECT_DATA_FILE_STACK		   	= "SS:DataFileStack";
	
	public static final String CODE_PATH                                = "ssPageNameContext";
	public static final int CODE_PATH_URL_REDIRECT                      = 1;
	public static final int CODE_PATH_PDF_REDIRECT                      = 2;
	public static final int CODE_PATH_NODE_LINK                         = 3;
	public static final int CODE_PATH_LINK_TO_LAYOUT					= 4;
	public static final int CODE_PATH_LINK_TO_DATA_FILE					= 5;
	
	// These codes are returned as part of an exception
	public static final int ERROR_NO_PAGE_FOR_SECTION = -256;
	public static final int ERROR_NO_DOC_INFO = -257;
	public static final int ERROR_NO_REPLACEABLE_REGION = -258;
	public static final int ERROR_NO_PRIMARY_URL = -259;
	public static final int ERROR_NO_SECONDARY_URL = -260;
	public static final int ERROR_NODE_NOT_IN_SITE = -261;
	public static final int ERROR_LAYOUT_NOT_FILED_IN_SITE = -262;
	public static final int ERROR_LAYOUT_NOT_USED_IN_SITE = -263;
	public static final int ERROR_NO_TARGET_NODE = -264;
	public static final int ERROR_ACCESS_CONTRIB_ONLY_SECTION  = -265;
	
	public static final int ERROR_NO_SITEID = -336;
	public static final int ERROR_NO_ROOT_NODE_FOR_SITE = -337;
	public static final int ERROR_PATH_NOT_FOUND = -338;
	public static final int ERROR_BLANK_URL_PATH_SEGMENT = -339;
	public static final int ERROR_NOT_A_SITE_STUDIO_URL = -340;
	public static final int ERROR_UNKNOWN = -512;


	// late bindable siteId params; allows site id to be guessed late in the page processing
	static final String[][] LATE_BIND_PARAMS =
	{
		{SS_SOURCE_SITE_ID, SS_SOURCE_NODE_ID},
		{"siteId", "nodeId"},
		{SS_TARGET_SITE_ID, SS_TARGET_NODE_ID}
	};

	/**  added to support "Turn of 304 Not Modified" feature */
    public static boolean m_bAllow304NotModified = false;
  
    static
    {
        String val = SharedObjects.getEnvironmentValue("SSAllowNotModifiedHeader");
        if((val != null) && (val.length() != 0))
        {
            m_bAllow304NotModified = StringUtils.convertToBool(val, false);
        } else
        {
            // If the property is not set, then we default the value based on the server version
            // If it is before 7.2, then do not allow the notModified behavior.
            String version = SystemUtils.getProductVersionInfo();        
            boolean isPreVersion = SystemUtils.isOlderVersion(version, "7.2");
            m_bAllow304NotModified = !isPreVersion;
        }
    }

    public static final String SS_SSP_ETAG_HEADER = "SSPETAG";
    public static final String SS_SSP_IF_MODIFIED_HEADER = "IFNOTSSPETAG";
    public static final String SS_ETAG_VALUE_PREFIX = "\"";
    public static final String SS_ETAG_VALUE_SUFFIX = "\"";

    private void disableSendFile()
    {
        // Keep the FileService from sending a file for this request.
        if (m_service instanceof FileService)
        {
            ((FileService)m_service).setSendFile(false);
        }
    }
    
    /**
     * Prepares info needed for previewing a document.
     * @throws DataException 
     * @throws ServiceException 
     */
    public void preparePreview()
                        throws ServiceException, DataException
    {
    	disableSendFile();
    	
        String previewFile = m_binder.getLocal("previewFile:path");
        if (previewFile == null || previewFile.equals(""))
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csFailedPreviewNoFile", null));
        }        
        String docName = m_binder.getLocal(SS_DOCUMENT_ID);
        if (docName == null || docName.equals(""))
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csFailedPreviewNoContentID", null));
        }
        
        SSCommon.preparePreviewFile(m_service, docName, previewFile);
    }
    
    /**
     * Unzips the uploaded fragment preview files into a preview folder.
     * @throws DataException 
     * @throws ServiceException 
     */
    public void prepareFragmentAssetPreview()
			throws ServiceException, DataException
    {
		disableSendFile();

		String previewFile = m_binder.getLocal("previewFile:path");
		if (previewFile == null || previewFile.equals(""))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csFailedPreviewNoFile", null));
		}        

		m_binder.getLocal("ssFragmentId");

	    String fragmentRoot = SharedObjects.getEnvironmentValue("WeblayoutDir");
	    fragmentRoot = FileUtils.directorySlashes(fragmentRoot);
	    fragmentRoot += SSCommon.FRAGMENTS_ROOT_FOLDER;

	    String fragmentPreviewDir = null;
	    String id = null;
	    String previewId = m_binder.getLocal("previewId");
	    if (previewId == null || previewId.length() == 0)
	    {
	        StringBuffer idret = new StringBuffer(32);
	        fragmentPreviewDir = SSCommon.getPreviewFolderName(idret, fragmentRoot, true);
	        id = idret.toString();
	    }
	    else if (previewId.equals("0")) // "0" is reserved
	    {
	        throw new ServiceException("!csUsingReservedPreviewId");
	    }
	    else
	    {
	    	id = previewId;
	        fragmentPreviewDir = SSCommon.getPreviewFolder(previewId, fragmentRoot, true);
	    }
	    
	    m_binder.putLocal("previewId", id);

	    // record what we decided for the preview id in the preview table
	    SSCommon.updatePreviewTable(m_service, fragmentPreviewDir, id);
	    
	    try
	    {
	        if(SSCommon.zipFileContainsEntriesWithDots(previewFile))
	        {
	        	//  notify user zip file contains bad entries
	            String reason = LocaleUtils.encodeMessage(null, "Zip file contains '..' entries.");
	            throw new ServiceException(reason);
	        }
	        else
	        {
				ZipFunctions.extractZipFiles(previewFile, fragmentPreviewDir);
	        }	        
	        
	    } catch (ServiceException se)
	    {
	        se.printStackTrace();
	        throw se;
	    }

    }
    
    /**
     * Forces login for contributors.
     * To determine if a contributor is logged in, cookie values need to
     * be parsed first.
     */
    public void forceLoginIfContributor()
                    throws ServiceException
    {
        getCookieValues();
        
        // Environment entry to disable Site Studio Contribution.
        boolean disableContribution = SharedObjects.getEnvValueAsBoolean(
                "DisableJalviVexContribution", false);
        if(disableContribution)
        {
            m_binder.removeLocal("SSContributor");
        }

        // If this is a contributor request, force the login.
        String ssContributor = m_binder.getLocal("SSContributor");
        if((ssContributor != null) && (ssContributor.length() > 0))
        {
            boolean isContributor = StringUtils.convertToBool(ssContributor, false);
            if(isContributor)
            {
                m_service.checkForceLogin();
                persistIntradocLoginState();
            }
        }
    }

    private void getCookieValues()
    {
        Hashtable cookieList = null;

        // Parse cookies here and add to binder, so that other services are
        // aware of possible cookie values.
        String httpCookie = m_binder.getEnvironmentValue("HTTP_COOKIE");
        if(httpCookie != null)
        {
            // Cookie values
            String cookieContributorMode = DataSerializeUtils.parseCookie(httpCookie, "wcm.contributor.mode");
            String cookiePreviewId = DataSerializeUtils.parseCookie(httpCookie, "previewId");
            String cookieDesignMode = DataSerializeUtils.parseCookie(httpCookie, "wcm.design.mode");

            // Values from the request.
            String ssContributor = m_binder.getLocal("SSContributor");
            String previewId = m_binder.getLocal("previewId");
            String ssDesignMode = m_binder.getLocal("SSDesignMode");

            // A wcm.contributor.mode request value overrides SSContributor.
            String wcmContributorMode = m_binder.getLocal("wcm.contributor.mode");
            if((wcmContributorMode != null) && (wcmContributorMode.length() != 0))
            {
               ssContributor = wcmContributorMode;
               m_binder.putLocal("SSContributor", wcmContributorMode);
            }

            // Contributor Mode - set cookie if different
            if((ssContributor != null) && (ssContributor.length() > 0))
            {
                // Add cookie to HTTP header (if changed)
                if((cookieContributorMode != null) && (cookieContributorMode.length() > 0))
                {
                    if(ssContributor.compareToIgnoreCase(cookieContributorMode) != 0)
                    {
                        if(cookieList == null)
                        {
                            cookieList = new Properties();
                        }
                        cookieList.put("wcm.contributor.mode", ssContributor);
                    }
                }
                // Add cookie to HTTP header
                else
                {
                    if(cookieList == null)
                    {
                        cookieList = new Properties();
                    }
                    cookieList.put("wcm.contributor.mode", ssContributor);
                }
            }
            else
            {
                // Read cookie into binder
                if((cookieContributorMode != null) && (cookieContributorMode.length() > 0))
                {
                    m_binder.putLocal("SSContributor", cookieContributorMode);
                }
            }

            // Design Mode - set cookie if different
            if((ssDesignMode != null) && (ssDesignMode.length() > 0))
            {
                // Add cookie to HTTP header (if changed)
                if((cookieDesignMode != null) && (cookieDesignMode.length() > 0))
                {
                    if(ssDesignMode.compareToIgnoreCase(cookieDesignMode) != 0)
                    {
                        if(cookieList == null)
                        {
                            cookieList = new Properties();
                        }
                        cookieList.put("wcm.design.mode", ssDesignMode);
                    }
                }
                // Add cookie to HTTP header
                else
                {
                    if(cookieList == null)
                    {
                        cookieList = new Properties();
                    }
                    cookieList.put("wcm.design.mode", ssDesignMode);
                }
            }
            else
            {
                // Read cookie into binder
                if((cookieDesignMode != null) && (cookieDesignMode.length() > 0))
                {
                    m_binder.putLocal("SSDesignMode", cookieDesignMode);
                }
            }

            // PreviewId - set cookie if different
            if((previewId != null) && (previewId.length() > 0))
            {
                // Add cookie to HTTP header (if changed)
                if((cookiePreviewId != null) && (cookiePreviewId.length() > 0))
                {
                    if(previewId.compareToIgnoreCase(cookiePreviewId) != 0)
                    {
                        if(cookieList == null)
                        {
                            cookieList = new Properties();
                        }
                        cookieList.put("previewId", previewId);
                    }
                }
                // Add cookie to HTTP header
                else
                {
                    if(cookieList == null)
                    {
                        cookieList = new Properties();
                    }
                    cookieList.put("previewId", previewId);
                }
            }
            else
            {
                // Read cookie into binder
                if((cookiePreviewId != null) && (cookiePreviewId.length() > 0))
                {
                    m_binder.putLocal("previewId", cookiePreviewId);
                }
            }

            // If need to update, store the new cookie values as a cached object
            if((cookieList != null) && (cookieList.size() > 0))
            {
                m_service.setCachedObject("newCookieValues", cookieList);
            }
        }
    }

    /**
     * If a contributor logs in, the variable SSIntradocLoginState
     * is set to 1. This tells Idoc Script pages that the Idoc
     * server is logged in without having to make any calls to
     * the server to validate the user.
     */
    protected void persistIntradocLoginState()
    {
        try
        {
            // Flag that disables this feature.
            if(!SharedObjects.getEnvValueAsBoolean("SSEnableIntradocLoginStateHandling", true))
            {
                return;
            }

            // If the contributor is Logged In to IDC store aside in the binder.
            UserData userData = m_service.getUserData();
            String loginState = m_service.getLoginState();
            if((userData != null) && (userData.m_name != null) &&
               (userData.m_name.length() > 0) &&
               (!userData.m_name.equals("anonymous")) &&
               (loginState != null) && (!loginState.equals("1")))
            {
                m_binder.putLocal("SSIntradocLoginState", "1");

                // Add IntradocLoginState cookie
                boolean flag = SharedObjects.getEnvValueAsBoolean("SSIdocIntradocLoginStateHandling", false);
                if(flag)
                {
                    Properties cookieList = null;
                    Object cachedCustomHeaders = m_service.getCachedObject("newCookieValues");
                    if((cachedCustomHeaders != null) &&
                       (cachedCustomHeaders instanceof Properties))
                    {
                        cookieList = (Properties)cachedCustomHeaders;
                    }
                    else
                    {
                        cookieList = new Properties();
                        m_service.setCachedObject("newCookieValues", cookieList);
                    }
                    cookieList.setProperty("IntradocLoginState", "1");
                }
            }
        }
        catch(Exception ex)
        {
            SystemUtils.trace("jalvivex", ex.getMessage());
        }
    }

	/**
	* Gets the page for the request, redirecting friendly and old style URLs where needed.
	* @throws DataException 
	* @throws ServiceException 
	*/
	public void getPage()
				throws ServiceException, DataException
	{	
		// validate siteId late binding
		this.lateBindSiteIds();

		// check for stopped site, generate the stopped site error document
		if (this.checkForStoppedSite())
		{
			return;
		}

		// A ssUrlPrefix passed in by the caller is ignored; it is computed below.
		String ssUrlPrefix = m_binder.getLocal("ssUrlPrefix");
		if((ssUrlPrefix != null) && (ssUrlPrefix.length() > 0))
		{
			 m_binder.removeLocal("ssUrlPrefix");
			 SystemUtils.trace("jalvivex-urls", "getPage: entry: WARNING! Value specified for ssUrlPrefix in SS_GET_PAGE request (value will be ignored)'" + ssUrlPrefix + "'");
		}

		//  match the ssUrlType to the requestors site siteId so that if a
		//  site relative link is returned, it matches the type of
		//  link the requestor wants to use.
		String siteId = m_binder.getLocal("siteId");
		if ((siteId != null) && (siteId.length() > 0))
		{
		    SSHierarchyServiceHandler.validateSiteId(siteId);
			String ssUrlType = m_binder.getLocal("ssUrlType");
			int ssUrlType_int = 0;
			if((ssUrlType != null) && (ssUrlType.length() > 0))
			{
				ssUrlType_int = NumberUtils.parseInteger(ssUrlType, -1);
			}
			if((ssUrlType_int < 0) ||
				(ssUrlType_int > 2))
			{
				SystemUtils.trace("jalvivex-urls", "getPage: entry: WARNING! Invalid ssUrlType value on incoming request.");
			}
		
			SSHierarchyServiceHandler sSSHandler
				= (SSServiceHandler)m_service.getHandler("jalvivex.SSServiceHandler");

			String regularUrlPrefix = "";
			if (ssUrlType_int == 0)
			{
				// use the web server relative site root
				m_binder.putLocal("redirectOldUrl", "1");
				regularUrlPrefix = sSSHandler.getServerRelativeSiteRoot(siteId);
				m_binder.removeLocal("redirectOldUrl");
			} else
			if (ssUrlType_int == 1)
			{
				regularUrlPrefix = "/";
				// caller also passed in a ssDomainNum value -- that tells what domain we should search for
				// to match this url prefix 
				String ssDomainNum = m_binder.getLocal("ssDomainNum");
				if (ssDomainNum != null)
				{
                    String domainName = SSUrlMap.getSiteDomainName(siteId, ssDomainNum);
                    if((domainName != null) && (domainName.length() > 0))
                    {
                        int domainLen = domainName.length();
                        int slashIndex = domainName.indexOf('/');
                        if((slashIndex != -1)&&(slashIndex < domainLen))
                        {
                            // get path portion after domain
                            regularUrlPrefix = domainName.substring(slashIndex);
                            if (!regularUrlPrefix.endsWith("/"))
                            {
                                regularUrlPrefix += "/";
                            }
                        }
                    }
                }
			} else
			if (ssUrlType_int == 2)
			{
				regularUrlPrefix = "/" +SSUrlMap.getSiteFolderName(siteId)+"/";
			}
             if(regularUrlPrefix == null)
              {
              		regularUrlPrefix = "";
              }
             m_binder.putLocal("ssUrlPrefix", regularUrlPrefix);
         }

		//  need to handle conditions of redirection
		try
		{
			SSPageLocator pageLocator = new SSPageLocator(m_binder, m_service);
			if (pageLocator.decodeFriendlyUrl(true))
			{
			    if (SystemUtils.m_verbose)
			        SystemUtils.trace("jalvivex-urls", "getPage: Redirect from decodeFriendlyUrl");

				// Do not record data file tracking events for URL being redirected on this request
				disableSendFile();
                String siteType = m_binder.getLocal("ssSiteType");
                if(siteType != null && siteType.equalsIgnoreCase("asp"))
                {
                    SystemUtils.trace("jalvivex-tracker", "(SS/CT) Do not record - URL being redirected (getPage:ASP Site) - URL = " + m_binder.getLocal("QUERY_STRING"));
                }
                else
                {
                    SystemUtils.trace("jalvivex-tracker", "(SS/CT) Do not record - URL being redirected (getPage) - URL = " + m_binder.m_environment.getProperty("QUERY_STRING"));
                }

				// This tells the service manager it shouldn't write to the SctServiceLog
				m_binder.putLocal("SctDiscardServiceLogEntry", "true");
				return;
			}
			// get the specifics of what page we should get, get the writeable file and then return it
			getPageEx();
		}
 		catch (DataException e)
		{
			e.printStackTrace();
		    doGetPageError(ERROR_UNKNOWN, LocaleUtils.encodeMessage("csFailedUnknownErrorGetPage", null));
		}
		catch (ServiceException e)
		{
		    doGetPageError(e.m_errorCode, e.getMessage());
		}
	} // getPage

	/**
	 * Locates the target page for the request and prepares the binder for returning it.
	 * @throws ServiceException 
	 * @throws DataException 
	 */
	public void getPageEx()
				throws ServiceException, DataException
	{
		boolean wasRedirected = false;
		boolean isAspSite = false;

        String isComputeUrlInfoString = m_binder.getLocal("computeUrlInfo");
        boolean isComputeUrlInfo = StringUtils.convertToBool(isComputeUrlInfoString, false);
        
	    SSPageLocator pageLocator = new SSPageLocator(m_binder, m_service);
		
		String originalNodeId = m_binder.getLocal("nodeId");
		String originalSiteId = m_binder.getLocal("siteId");
		String originalDocName = m_binder.getLocal("ssDocName");
        if((originalDocName != null) && (originalDocName.length() > 0))
        {
            try
            {
                // decode friendly name
                originalDocName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, originalDocName);
            }
            catch(DataException ex)
            {
                ex.printStackTrace();
            }
        }
		
		String siteType = m_binder.getLocal("ssSiteType");
		if ((siteType != null) && (siteType.equalsIgnoreCase("asp")))
		{
			isAspSite = true;
		}

		if (SystemUtils.m_verbose)
		{
			SystemUtils.trace("jalvivex-urls", "getPageEx: nodeId='" + originalNodeId +
					"' siteId='" + originalSiteId + "' dDocName='" + originalDocName + "' isAspSite='" + isAspSite + "'");
		}
		

		SSServiceHandler sSSHandler
			= (SSServiceHandler)m_service.getHandler("jalvivex.SSServiceHandler");

		
		try
		{
			if((originalNodeId != null) && (originalNodeId.length() > 0))
			{
				wasRedirected = pageLocator.getPageByNodeId(originalSiteId, originalNodeId);
			} else
			if((originalDocName != null) && (originalDocName.length() > 0))
			{
				wasRedirected = pageLocator.getPageByDocName(originalDocName, true);
			} else
			if((originalSiteId != null) && (originalSiteId.length() > 0))
			{
				// use the first node of the site
				String rootNode = sSSHandler.getFirstNodeId(originalSiteId, false);
				if((rootNode != null) && (rootNode.length() > 0))
				{
					wasRedirected = pageLocator.getPageByNodeId(originalSiteId, rootNode);
				}
   	    	}

			String targetPage = m_binder.getLocal("targetPage");
			String targetQueryString = m_binder.getLocal("targetQueryString");
			String targetSiteId = m_binder.getLocal("targetSiteId");
			String targetNodeId = m_binder.getLocal("targetNodeId");
			String targetIsSecondary = m_binder.getLocal("targetIsSecondary");

			try
			{
				if(!wasRedirected
				   && (targetSiteId != null) && (targetSiteId.length() != 0)
				   && (targetNodeId != null) && (targetNodeId.length() != 0)
				   && !sSSHandler.userHasNodeAccess(targetSiteId, targetNodeId, 1))
				{
					String message = LocaleUtils.encodeMessage("csNodeNoAccess", null);
					// -18: access denied
					throw new ServiceException(-18, message);
				}
			}
			catch(ServiceException e)
			{
				if((e.m_errorCode == -18) && m_service.setPromptForLoginIfAnonymous())
				{
					m_binder.putLocal("accessDenied", "1");
					String browserAuthType = m_service.getBrowserAuthType();
					String defaultAuth = m_binder.getAllowMissing("DefaultAuth");
					m_binder.putLocal("ssBrowserAuthType", browserAuthType);
					m_binder.putLocal("ssDefaultBrowserAuthType", defaultAuth);
				}
				throw e;
			}

			checkContributorOnlyNodes(targetSiteId, targetNodeId, sSSHandler);

            if(m_binder.getLocal("redirectOldUrl") == "1")
			{
				// PDF redirects are not rewritten to friendly URLs
				if(NumberUtils.parseInteger(m_binder.getLocal(CODE_PATH), 0) != CODE_PATH_PDF_REDIRECT)
				{
					boolean isSspu = StringUtils.convertToBool(m_binder.getLocal("IS_SSPU"), false);

					String fileUrl = null;
 					if(originalDocName != null && originalDocName.length() != 0)
					{
                        fileUrl = prepareOldUrlRedirect(targetSiteId, targetNodeId,
                                                  targetIsSecondary, originalDocName, sSSHandler, isAspSite, isSspu);
					}
					else
					{
                        fileUrl = prepareOldUrlRedirect(targetSiteId, targetNodeId,
                                                  targetIsSecondary, targetPage, sSSHandler, isAspSite, isSspu);
					}

					m_binder.putLocal("SS_FRIENDLY_URL", fileUrl);

					if(isSspu)
					{
						String siteUrlPrefix = sSSHandler
							.getServerRelativeSiteRoot(targetSiteId);
						if(siteUrlPrefix != null)
						{
						 	m_binder.putLocal("ssUrlPrefix", siteUrlPrefix);
						}
					} else
					{
						targetPage = fileUrl;
						wasRedirected = true; // force the redirect of  other non-PDF sites
					}
				}
				if(isComputeUrlInfo)
				{
					return;
				}
			}
			               
			if (wasRedirected)
			{
				// Do not record data file tracking events for URL being redirected on this request
				SystemUtils.trace("jalvivex-tracker", "(SS/CT) Do not record - URL being redirected (getPageEx) URL = " + m_binder.m_environment.getProperty("QUERY_STRING"));
				m_binder.putLocal("SctDiscardServiceLogEntry", "true");
				disableSendFile();
				m_binder.putLocal("RedirectUrl", targetPage);
				return;
			}
				
			// Make sure any of UI nav elements have the proper values exposed
			addNavigationInfoToBinder(m_binder, targetSiteId, targetNodeId, targetIsSecondary);
						
			String templateQueryString = m_binder.getLocal("targetTemplateQueryString");
			String placeholderQueryString = m_binder.getLocal("targetPlaceholderDefinitionQueryString");
            String rootPlaceholderQueryString = m_binder.getLocal("targetRootPlaceholderDefinitionQueryString");

			if(targetPage == null || targetPage.length() == 0)
			{
				throw new ServiceException(ERROR_NO_PAGE_FOR_SECTION, LocaleUtils.encodeMessage("csFailedNoPageAtNode", null));
			}
			
			if(!SSCommon.getDocInfo(targetPage, m_service, m_binder, false, "webPath"))
			{

				throw new ServiceException(ERROR_NO_DOC_INFO, LocaleUtils.encodeMessage("csFailedToGetDocInfo", null, targetPage)); // return the error
			}
			ResultSet rset = m_binder.getResultSet("DOC_INFO");
			if (rset == null || !rset.first())
			{
				throw new ServiceException(ERROR_NO_DOC_INFO, LocaleUtils.encodeMessage("csFailedToGetDocInfo", null, targetPage)); // return the error
			} else
			{
				// make sure type is specified, or replace with ""
				String targetWebsiteObjectType = ResultSetUtils.getValue(rset, SSCommon.getWebsiteObjectTypeName());
				if (targetWebsiteObjectType == null)
				{
	 				targetWebsiteObjectType = "";
	 			}
				m_binder.putLocal("targetWebsiteObjectType", targetWebsiteObjectType);
				String dID = ResultSetUtils.getValue(rset, "dID");
				m_binder.putLocal("targetdID", dID);
				
				// trace report on web browsing
				if(SystemUtils.isActiveTrace("jalvivex-tracker"))
				{
					String report = "(SS/CT) Web Hierarchy Access: ";
					report += "targetPage='" + targetPage + "' ";
					report += "targetdID='" + dID + "' ";
					report += "targetSiteId='" + targetSiteId + "' ";
					report += "targetNodeId='" + targetNodeId + "' ";
					report += "targetIsSecondary='" + targetIsSecondary + "' ";
					report += "targetWebsiteObjectType='" + targetWebsiteObjectType + "' ";
			        String ssContributor = m_binder.getLocal("SSContributor");
			        ssContributor = (ssContributor == null) ? "false" : ssContributor;
					report += "SSContributor='" + ssContributor + "' ";
					report += "siteRelativeUrl='" + m_binder.getLocal("siteRelativeUrl") + "' ";
					SystemUtils.trace("jalvivex-tracker", report);
				}
			}
			String targetPage_internal = m_binder.getLocal("webPath"); // by default...

			String previewFileName = null;
			boolean directRead = false;
			String previewId = m_binder.getLocal("previewId");

            // use the preview copy of the page if there is one
            if((previewId != null) && (previewId.length() != 0))
			{
				previewFileName = SSCommon.getPreviewFolder(previewId, targetPage_internal, false) +
									SSCommon.getPreviewFileName(targetPage_internal);

				File previewFile = new File(previewFileName);
				if (previewFile.exists())
				{
					directRead = true;
					targetPage_internal = previewFileName;
				}
			}

			String webRelFileName = DocumentPathBuilder.computeWebUrlDir(m_binder, false);
			if (directRead) 
			{
	  			webRelFileName += previewId + "/";
			}
			webRelFileName += FileUtils.getName(targetPage_internal);
			if (!isComputeUrlInfo)
			{
				m_binder.putLocal("fileUrl", webRelFileName);
							
				// Creates a filename that is relative to the server root based on the current value in binder["fileUrl"]
				((FileService)m_service).createWebFileNameFromRelativeUrl();			
			}
			
			// ASP sites get the page info in the binder instead of the file.
			if(isAspSite)
			{
				disableSendFile();

				UserData userData = m_service.getUserData();
				if((userData != null) && (userData.getProperty("dUserAuthType") != null))
				{
					m_binder.putLocal("ssIsLoggedIn", "true");
					String languageId = (String)m_service.getLocaleResource(1);
					if(languageId == null)
					{
						languageId = LocaleResources.getSystemLocale().m_languageId;
					}
					m_binder.putLocal("userLanguageId", languageId);
				}
				
				String aspHttpRelativeFragmentsRoot = SSCommon.getHttpRelativeFragmentsRoot(previewId);
				m_binder.putLocal("aspHttpRelativeFragmentsRoot", aspHttpRelativeFragmentsRoot);
				
				String serverRelativeSiteRoot = sSSHandler.getServerRelativeSiteRoot(targetSiteId);
				m_binder.putLocal("ssServerRelativeSiteRoot", serverRelativeSiteRoot);

				String ssUrlPageName = sSSHandler.getUrlPageName(targetSiteId, targetNodeId, false, false);
				m_binder.putLocal("ssUrlPageName", ssUrlPageName);
				
				SSCommon.getResourceInclude("ss_compute_cache_control_header", m_service);
				
				// Gather Region Info
				prepareAspRegionInfo(m_binder, targetQueryString);
				
				// Record content access for ASP pages.
				if(SharedObjects.getEnvValueAsBoolean("SSTrackContentAccess", true))
				{
					// If using a callback mechanism, do not call plugin at this time.
					boolean flag = SharedObjects.getEnvValueAsBoolean("SSUseCallbackTrackingForASP", false);
					m_binder.putLocal("ssUseCallbackTracking", (flag)?"true":"false");
					if(!flag)
					{
						recordASPContentAccess(m_binder);
					}
				}
			}
			else
			{
				prepareRegionInfo(m_binder, targetQueryString, templateQueryString, placeholderQueryString, rootPlaceholderQueryString);

				// Publish site level properties to Cached Object so that
				// they are available at compile time.
                String propertyValue = getProperty(originalSiteId, null, SS_DEFAULT_PLACEHOLDER_DEFINITION);
                if((propertyValue != null) && (propertyValue.length() != 0))
                {
                    m_service.setCachedObject(SS_CACHED_OBJECT_DEFAULT_PLACEHOLDER, propertyValue);
                }
                propertyValue = getProperty(originalSiteId, null, SS_DEFAULT_CONVERSIONS_DEFINITION);
                if((propertyValue != null) && (propertyValue.length() != 0))
                {
                    m_service.setCachedObject(SS_CACHED_OBJECT_DEFAULT_CONVERSIONS, propertyValue);
                }
			}

		}
		catch (DataException e)
		{
			e.printStackTrace();
		    doGetPageError(ERROR_UNKNOWN, LocaleUtils.encodeMessage("csFailedUnknownErrorGetPage", null));
		}
		catch (ServiceException e)
		{
		    doGetPageError(e.m_errorCode, e.getMessage());
		}
	} // getPageEx

	/**
	 * Records the content usage for all objects responsible for the ASP page rendering.
	 */
	protected void recordASPContentAccess(DataBinder pageBinder)
        throws ServiceException, DataException
	{
		DataBinder eventBinder = new DataBinder();

		// hydrate with static information for most data file access events.
		Properties sourceProperties = pageBinder.getLocalData();
		eventBinder.setLocalData((Properties)sourceProperties.clone());

		// Web Object Data ResultSet 
		ResultSet resultSet = pageBinder.getResultSet("QUERY_STRING_PARAMS");
		if(resultSet != null && resultSet.first())
		{
			String [] columnNames = new String [] {"dDocName", "websiteObjectType", "targetdID"};
			FieldInfo[] infos = ResultSetUtils.createInfoList(resultSet, columnNames, true );

			do
			{
				// dynamic properties for each web object in current page
				String targetContentId = resultSet.getStringValue(infos[0].m_index);
				String targetWebsiteObjectType = resultSet.getStringValue(infos[1].m_index);				
				String targetdID = resultSet.getStringValue(infos[2].m_index);		
				
				// make sure type is specified, or replace with ""
				if (targetWebsiteObjectType == null)
				{
	 				targetWebsiteObjectType = "";
	 			}
	 			
				eventBinder.putLocal("targetContentId", targetContentId);
				eventBinder.putLocal("targetWebsiteObjectType", targetWebsiteObjectType);
				eventBinder.putLocal("targetdID", targetdID);
				eventBinder.removeLocal("SctEventSequenceKey");

				PluginFilters.filter("SSSiteContentAccess", m_service.getWorkspace(),
									 eventBinder, m_service );

				// trace report on data file access
				if(SystemUtils.isActiveTrace("jalvivex-tracker"))
				{
					String report = "(SS/CT) Web Content Access (ASP): ";
					report += "targetContentId='" + targetContentId + "' ";
					report += "targetdID='" + targetdID + "' ";
					report += "targetSiteId='" + eventBinder.getLocal("targetSiteId") + "' ";
					report += "targetNodeId='" + eventBinder.getLocal("targetNodeId") + "' ";
					report += "targetIsSecondary='" + eventBinder.getLocal("targetIsSecondary") + "' ";
					report += "targetWebsiteObjectType='" + targetWebsiteObjectType + "' ";
			        String ssContributor = eventBinder.getLocal("SSContributor");
			        ssContributor = (ssContributor == null) ? "false" : ssContributor;
					report += "SSContributor='" + ssContributor + "' ";
					report += "targetPage='" + eventBinder.getLocal("targetPage") + "' ";
					report += "siteRelativeUrl='" + eventBinder.getLocal("siteRelativeUrl") + "' ";
					SystemUtils.trace("jalvivex-tracker", report);
				}

				resultSet.next();

			}
			while(resultSet.isRowPresent());
		
		}
	}

	/**
	 * If the specified site is in the stop state, then that site's
	 * error file is returned as the result of the request.
	 * The default system-level "stopped site" response page is read
	 * from the environment value "SSStoppedSiteResponsePageDocName".
	 */
	protected boolean checkForStoppedSite()
	{
		boolean isStoppedSite = false;
		String siteId = m_binder.getLocal("siteId");
		try
		{
			if((siteId != null) && (siteId.length() > 0))
			{
				SSHierarchyServiceHandler.StoppedSiteInfo stoppedSiteInfo =
						 SSHierarchyServiceHandler.getStoppedSiteInfo(siteId);
				if(stoppedSiteInfo != null)
				{
					String errorFileDocName = stoppedSiteInfo.m_stoppedErrorPageDocName;
					if(errorFileDocName == null)
					{
						errorFileDocName = SharedObjects.getEnvironmentValue("SSStoppedSiteResponsePageDocName");
					}

					if(errorFileDocName != null)
					{
						m_binder.putLocal("isSiteStopped", "1");
					
						// Use special "stopped site" response page
						boolean succeeded = SSCommon.getDocInfo(errorFileDocName, m_service, m_binder, false, "webPath");
						if (succeeded)
						{	
 							String webPath = m_binder.getLocal("webPath");
							String webRelFileName = DocumentPathBuilder.computeWebUrlDir(m_binder, false);
							webRelFileName += FileUtils.getName(webPath);

							m_binder.putLocal("fileUrl", webRelFileName);
							((FileService)m_service).createWebFileNameFromRelativeUrl();
							String siteType = m_binder.getLocal("ssSiteType");
							if((siteType != null) && (siteType.equalsIgnoreCase("asp")))
							{
								disableSendFile();
							}
							isStoppedSite = true;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			String message = LocaleUtils.encodeMessage("csHandleStoppedSitesError", null,
				siteId, ex.getMessage());
			SystemUtils.info(message);
		}
		return isStoppedSite;
	}

	/**
	 * If we have only a nodeId, try finding the site it belongs to, so that error handling can come back to a regular
	 * state.
	 */
	protected void lateBindSiteIds()
	{
		for(int i = 0; i < LATE_BIND_PARAMS.length; i++)
		{
			String siteIdName = LATE_BIND_PARAMS[i][0];
			String nodeIdName = LATE_BIND_PARAMS[i][1];
			
			try
			{
				String sNodeId = m_binder.getLocal(nodeIdName);
				if ((sNodeId != null) && (sNodeId.length() != 0))
				{
					String sSiteId = m_binder.getLocal(siteIdName);
					if ((sSiteId == null) || (sSiteId.length() == 0))
					{
						String sourceSiteId = m_binder.getLocal(SS_SOURCE_SITE_ID);				

						// find a site to which this nodeId belongs
						SSHierarchyServiceHandler sSSHandler = (SSServiceHandler)m_service.getHandler("jalvivex.SSServiceHandler");
						
						if (sSSHandler != null)
						{
							String uniqueSiteId = sSSHandler.getUniqueNodeSiteId(sNodeId, sourceSiteId);
							if( ( uniqueSiteId!= null) && (uniqueSiteId.length()  != 0 ) )
							{
								m_binder.putLocal(siteIdName, uniqueSiteId);
							}
						}
					}
				}
			} catch (ServiceException se)
			{
				SystemUtils.warning(se, LocaleUtils.encodeMessage("csFailedToLateBindSiteId", null, siteIdName));
			}
		} //for
	}

	/**
	* Sets the file url of the requested site asset, using its preview copy if there is one.
	*/
	public void getSiteAssetPreview()
		throws ServiceException
	{
		String docName = m_binder.getLocal(SS_DOCUMENT_ID);

		try
		{
			boolean succeeded = SSCommon.getDocInfo(docName, m_service, m_binder, false, "webPath");
			if (!succeeded)
			{	
   			    	throw new ServiceException(ERROR_NO_DOC_INFO, LocaleUtils.encodeMessage("csFailedToGetDocInfo", null, docName));
            }

			String targetPage_internal = m_binder.getLocal("webPath");

            // when previewing, make sure we return item based on the current preview folder
			boolean directRead = false;
			String previewId = m_binder.getLocal("previewId");
			if((previewId != null) && (previewId.length() != 0))
			{
				String previewFileName = SSCommon.getPreviewFolder(previewId, targetPage_internal, false) +
									SSCommon.getPreviewFileName(targetPage_internal);

				File previewFile = new File(previewFileName);
				if (previewFile.exists())
				{
					directRead = true;
					targetPage_internal = previewFileName;
				}
				
			}
  

			String webRelFileName = DocumentPathBuilder.computeWebUrlDir(m_binder, false);
			if (directRead)
			{
				webRelFileName += previewId + "/";
			}
            webRelFileName += FileUtils.getName(targetPage_internal);

			m_binder.putLocal("fileUrl", webRelFileName);
			((FileService)m_service).createWebFileNameFromRelativeUrl();
		}
		catch (DataException e)
		{
			e.printStackTrace();
			throw new ServiceException(e.getMessage());
		}
	}
	
	/**
	<h3>Handle GET_PAGE Service Errors</h3>
	<br> If an error node is defined for the site, the page of that node is returned
	        with the error code and message as service vars for use by the error page. 
	<br> If no error page handling is defined, the ServiceException is thrown.
	*/
	private void doGetPageError(int errorCode, String errorMessage)
	    throws ServiceException, DataException
	{
        boolean handledError = false;

		String currentNodeId = m_binder.getLocal("nodeId");

		// check request first
		String sourceSiteId = m_binder.getLocal(SS_SOURCE_SITE_ID);

		// If there is no source site on this request, use the requested site.
		if (sourceSiteId == null || sourceSiteId.length() == 0)
		{
			sourceSiteId = m_binder.getLocal("siteId");
		}
		 
		if (sourceSiteId != null && sourceSiteId.length() > 0)
		{
		    handledError = checkErrorNode(sourceSiteId, currentNodeId, errorCode, errorMessage);
		}
		
		if (!handledError)
		{
			// see if the site section of the requested document has an error handler
			String originalDocName = m_binder.getLocal(SS_DOCUMENT_ID);
		
			if (originalDocName != null && originalDocName.length()  > 0)
			{
				if (SSCommon.getDocInfo(originalDocName, m_service, m_binder, false, null))
				{
					ResultSet rset = m_binder.getResultSet("DOC_INFO");
					if (rset != null && rset.first())
					{
						String compositeNodeId = ResultSetUtils.getValue(rset, SSCommon.getWebsiteSectionName());
						
						// we can use this composite node id to extract the site and node id
						String foundSiteId = getSiteIdFromCompositeNodeId(compositeNodeId);
						String foundNodeId = getNodeIdFromCompositeNodeId(compositeNodeId);
					
	   					handledError = checkErrorNode(foundSiteId, foundNodeId, errorCode, errorMessage);
					}
				}
				
				if (!handledError)
				{
					// try the target node or site
					String targetNodeId = m_binder.getLocal(SS_TARGET_NODE_ID);
					String targetSiteId = m_binder.getLocal(SS_TARGET_SITE_ID);
	
					handledError = checkErrorNode(targetSiteId, targetNodeId, errorCode, errorMessage);
				}
			}
		}

		if (!handledError)
		{
			String targetSiteId = m_binder.getLocal("siteId");

			if (targetSiteId != null)
			{
				// let the handler know we failed to return the specified resource.
				m_binder.putLocal("targetSiteId", targetSiteId); 
				m_binder.putLocal("invalidSiteRelativeUrl", "1");
			}
				
			throw new ServiceException(errorCode, errorMessage);
		} else
		{
		 	//  Make sure we do not return a response code that will cause the browser
			// to process it as an error instead of as a page.
			int respCode = DataUtils.getLocalInteger(m_binder, "StatusCode", 0);
			if (respCode < 0)
			{
				m_binder.removeLocal("StatusCode");
			}
		}
	} // doGetPageError

  	/**
  	* Gets the page of the site's error node, if one is defined, passing along
  	* the error code and message.
  	* @param siteId
  	* @param nodeId
  	* @param errorCode
  	* @param errorMessage
  	* @return true if the error page was returned
  	* @throws ServiceException
  	* @throws DataException
  	*/
	private boolean checkErrorNode(String siteId, String nodeId, int errorCode, String errorMessage)
		    throws ServiceException, DataException
	{
		boolean redirectedPage = false;

		if ((siteId != null) && (siteId.length() != 0))
		{
			String errorNodeId = getProperty(siteId, null, SS_ERROR_NODE_ID);
		
			// check if errorNodeId
			if ((errorNodeId != null) && (errorNodeId.length() != 0))
			{
				// the error node itself failed, so give up
				if ((nodeId != null) && (errorNodeId.equalsIgnoreCase(nodeId)))
				{
					throw new ServiceException(errorCode, errorMessage);
				}

				String nodeUrl = getProperty(siteId, errorNodeId, PRIMARY_URL);

				if((nodeUrl != null) && (nodeUrl.length() != 0))
				{
					// clear out the old style url we were handling
 					m_binder.removeLocal("ssDocName");
					m_binder.removeLocal("redirectOldUrl");

					SSHierarchyServiceHandler sSSHandler
						= (SSServiceHandler)m_service.getHandler("jalvivex.SSServiceHandler");

					// compute ssUrlPrefix when it has not been specified in request.
					if (m_binder.getLocal("ssUrlPrefix") == null)
					{
						if(sSSHandler != null)
						{
						String uprefix = sSSHandler.getServerRelativeSiteRoot(siteId);
						if (uprefix != null)
						{
							m_binder.putLocal("ssUrlPrefix", uprefix);
						}
					}
					}

					m_binder.putLocal("nodeId", errorNodeId);
					m_binder.putLocal("siteId", siteId);
					// Pass error message code and message to viewing page
					m_binder.putLocal("ssErrorCode", "" + errorCode);
                    String localizedMessage
                        = LocaleResources.localizeMessage(errorMessage, m_service);
					m_binder.putLocal("ssErrorMessage", localizedMessage);
				    String originalSiteRelativeUrl = m_binder.getLocal("siteRelativeUrl");
				    if(originalSiteRelativeUrl == null)
				    {
				        originalSiteRelativeUrl = "";
				    }
					m_binder.putLocal("originalSiteRelativeUrl", originalSiteRelativeUrl);
					m_binder.putLocal("invalidSiteRelativeUrl", "1");

					if(sSSHandler != null)
					{
                        try
                        {
    						// site relative publish url for use on error page.
    						String errorPageSiteRelativeUrl =
    							sSSHandler.getSiteRelativePublishUrl(siteId, errorNodeId, false, true);
    						if (errorPageSiteRelativeUrl != null)
    						{								
    							m_binder.putLocal("siteRelativeUrl", errorPageSiteRelativeUrl);
    						}
                        }
                        catch(ServiceException ex)
                        {
                            SystemUtils.dumpException(null, ex);
                        }
                    }
						
					// get the page of the error node.
			        getPageEx();

					redirectedPage = true;
				}
			}			
		}
		
		return redirectedPage;
	}

    /**
    * Sets the HTTP response header for the given error code.
    */
    void buildFileErrorResponse(int intradocErrorCode, String errorMsg)
    {
        String responseHeader = "HTTP/1.1 404 File not found\r\n";
        if(intradocErrorCode == -18)
        {
            // Access error
            responseHeader = "HTTP/1.1 403 Forbidden\r\n";
        }
        else if(intradocErrorCode == -26)
        {
            // Internal Server Error
            responseHeader = "HTTP/1.1 500 Internal Server Error\r\n";
        }
        m_binder.setEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER", responseHeader);
    }

	public static String getOriginalUrlParameters(DataBinder binder, Vector extraParams)
	{
		boolean isAspSite = false;
		String siteType = binder.getLocal("ssSiteType");
		if((siteType != null) && (siteType.equalsIgnoreCase("asp")))
		{
			isAspSite = true;
		}
		boolean isSspu = StringUtils.convertToBool(binder.getLocal("IS_SSPU"), false);
		String result = getOriginalUrlParameters(binder, isAspSite, isSspu, extraParams);
		return result;		
	}
	
	/**
	 * Copy over request parameters from original request that contained
	 * a "friendly URL" to subsequent requests involved in processing the
	 * URL. The method takes an input vector of parameter names which are
	 * not to be propagated, in addition to its own list.
	 * <b>Note: Parameter names from the request are compared in lower case. </b>
	 * @param binder DataBinder containing current state of request.
	 * @param excludeParams Vector of parameter names not to be propagated.
	 * @return String of parameters to propagate
	 */
	public static String getOriginalUrlParameters(DataBinder binder,
	    boolean isAspSite, boolean isSspu, Vector excludeParams)
	{
		String originalUrlParams = "";
		String queryString = "";
		if(isAspSite)
		{
			queryString = binder.getLocal("QUERY_STRING");
		}
		else
		{
			queryString = binder.m_environment.getProperty("QUERY_STRING");
		}

		// A table of param names we do *NOT* pass on to
		// the final page.
		Vector removeVector = new Vector();
		removeVector.add("idcservice");
		removeVector.add("is_sspu");
		removeVector.add("isjava");
		
		//These are params not meant to be received by client.
		removeVector.add(SS_DOCUMENT_ID.toLowerCase());
		removeVector.add("siteId".toLowerCase());
		removeVector.add("nodeId".toLowerCase());
		removeVector.add("ssurlprefix");
		removeVector.add(SS_TARGET_SITE_ID.toLowerCase());
		removeVector.add(SS_TARGET_NODE_ID.toLowerCase());
		removeVector.add("siteRelativeUrl".toLowerCase());
		removeVector.add("ssurltype");
		removeVector.add(SS_DOMAIN_NUM.toLowerCase());

		if (excludeParams != null)
		{
			for(int i=0; i<excludeParams.size(); i++)
			{
				removeVector.add(excludeParams.elementAt(i));
			}
		}
	
		// Also removed for publish url requests
		Vector prefixRemoveVector = new Vector();
		prefixRemoveVector.add(SS_SOURCE_NODE_ID.toLowerCase());
		prefixRemoveVector.add(SS_SOURCE_SITE_ID.toLowerCase());
		
		if((queryString != null) && (queryString.length() > 0))
		{
			Vector pairs = StringUtils.parseArray(queryString, '&', '&');
			for(int i = 0; i < pairs.size(); i++)
			{
				String pair = (String)pairs.elementAt(i);
				int index = pair.indexOf("=");
				if((index >= 0) && (index < pair.length()))
				{
					String key = pair.substring(0, index);
					if(!removeVector.contains(key.toLowerCase()))
					{
						if(isSspu)
						{
							if (prefixRemoveVector.contains(key.toLowerCase()))
							{
								continue;
							}
						}
					
						String valueStr = pair.substring(index+1);
						if(originalUrlParams.length()>0)
						{
							originalUrlParams += "&";
						}
						originalUrlParams += key + "=" + valueStr;
					}
				}
			}
		}
		return originalUrlParams;
	}

    /**
     * Throws exception if the site node or one of its parents has the "contributor only" property set to true
     */
    protected void checkContributorOnlyNodes(String siteId, String nodeId,
        SSServiceHandler sSSHandler)
        throws ServiceException
    {
        boolean isContributor = StringUtils.convertToBool(
                m_binder.getLocal("SSContributor"), false);
        if(isContributor)
        {
            return;
        }

        // A logged in user previewing with IgnoreContributorOnly set is allowed.
        UserData userData = m_service.getUserData();
        if(userData != null)
        {
            if(userData.getProperty("dUserAuthType") != null)
            {
                String previewId = m_binder.getLocal("previewId");
                if((previewId != null) && (previewId.length() > 0))
                {
                    String ignoreContributorOnly = m_binder.getLocal("IgnoreContributorOnly");
                    if (StringUtils.convertToBool(ignoreContributorOnly, false))
                    {
                        return;
                    }
                }
            }
        }

        // Check if "contributor only" nodes are trying to be accessed.
        if((nodeId != null) && (nodeId.length() > 0)
            && (siteId != null) && (siteId.length() > 0))
        {
            String contribOnlyNodeId = nodeId;
            while(contribOnlyNodeId.length() > 0)
            {
                String contributorOnlyValue = sSSHandler.getNodeProperty(siteId,
                        contribOnlyNodeId, "contributorOnly", false);
                boolean contributorOnly = StringUtils.convertToBool(contributorOnlyValue, false);

                if(contributorOnly)
                {
                    throw new ServiceException(ERROR_ACCESS_CONTRIB_ONLY_SECTION,
                        LocaleUtils.encodeMessage("csFailedAccessContribOnlySection", null, contribOnlyNodeId, siteId));
                }

                // Move up in node hierarchy.
                contribOnlyNodeId = sSSHandler.getRelativeNodeIdInternal(siteId,
                        contribOnlyNodeId, "parent");
            }
        }
    }

    /**
     * Builds the friendly Site Studio URL that an old style URL
     * is redirected to.
	 */
	protected String prepareOldUrlRedirect(String targetSiteId, String targetNodeId,
             String isSecondary, String targetPage, SSServiceHandler sSSHandler,
             boolean isAspSite, boolean isSspu)
                throws ServiceException
	{
		String redirectLocation = null;
		String httpPrefix = null;
		
		String ssSourceSiteId = m_binder.getLocal(SS_SOURCE_SITE_ID);
		if((!isSspu)
		   && ((ssSourceSiteId == null) || (ssSourceSiteId.length() <=0) || (ssSourceSiteId.equalsIgnoreCase(targetSiteId)))
		   && ((ssSourceSiteId != null) || (m_binder.getLocal("redirectOldUrl") != "1")))
		{
			httpPrefix = sSSHandler
				.getRedirectPrefix(false)
				+ sSSHandler
					.getServerRelativeSiteRoot(targetSiteId);
																					
		}
		else
		{
			// IE: http://<targetSiteId>
		   httpPrefix = sSSHandler
			.getDefaultHttpSiteAddress(targetSiteId);
		}
		
		//  the site relative part of the URL
		String relPath = sSSHandler
		.getSiteRelativeUrl(targetSiteId, targetNodeId, false);
		redirectLocation = httpPrefix + relPath;

		// If target is secondary, then the name used will be the friendly
		// name of the document, otherwise the page name of the node.
		boolean isRedirectToSecondary = StringUtils.convertToBool(isSecondary, false);
		if(isRedirectToSecondary)
		{
			String friendlyName =
					SSCommon.getFriendlyNameFromDocName(m_service, m_binder, targetPage);

			redirectLocation += friendlyName;
        }
        else
        {
        	String targetFileName = sSSHandler
						.getUrlPageName(targetSiteId, targetNodeId, isRedirectToSecondary);
					redirectLocation += targetFileName;
                }

        // Send along the original query string (minus any values we must not send)
        String originalUrlParams = getOriginalUrlParameters(m_binder, isAspSite, isSspu, null);
        if(originalUrlParams.length()>0)
        {
            redirectLocation += "?" + originalUrlParams;
        }

        SystemUtils.trace("jalvivex-urls", "prepareOldUrlRedirect: Redirecting old style URL to friendly URL '" +redirectLocation + "'");
		return redirectLocation;  
	}
	
	private void prepareAspRegionInfo(DataBinder binder, String targetQueryString)
	{
		DataResultSet regionInfo = new DataResultSet(new String [] {"regionId", "localPath", "dDocName", "isNativeDoc", "websiteObjectType", "targetdID"});
		binder.addResultSet("QUERY_STRING_PARAMS", regionInfo);
		
		if(targetQueryString == null || targetQueryString.length() == 0)
			return;

		Vector regionUrlList = StringUtils.parseArray(targetQueryString, '&', '&');
			
		boolean directRead= false;
		String previewId = m_binder.getLocal("previewId");
		if (previewId != null && previewId.length() != 0)
		{
			directRead = true;
		}
		
		String websiteObjectTypeName = SSCommon.getWebsiteObjectTypeName();

		// Use temporary binder since different document info is fetched in
		// for each data file pointed to by this document's URL.
		DataBinder tmpBinder = new DataBinder();
		Properties localData = binder.getLocalData();
		localData = (Properties)localData.clone();
		tmpBinder.setLocalData(localData);

		for(int i = 0; i < regionUrlList.size(); i++)
		{
			String regionUrl = (String)regionUrlList.elementAt(i);
			int equalSignIndex = regionUrl.indexOf("=");
			if(equalSignIndex >= 0 && equalSignIndex < regionUrl.length())
			{
				String regionId = regionUrl.substring(0, equalSignIndex);
				
   				String dDocName = regionUrl.substring(equalSignIndex + 1);
   				String dataFile = ""; // DataFile (maybe native file)
   				String websiteObjectType = "";
   				String targetdID = "";
   				boolean isNativeDoc = false;
   				try
   				{
   					boolean succeeded = SSCommon.getDocInfo(dDocName, m_service, tmpBinder, false, "dataFile");
					if(succeeded)
					{
						ResultSet resultSet = tmpBinder.getResultSet("DOC_INFO");
						if(resultSet != null && resultSet.first())
						{
		   					// Check if user has access to view document
							try
							{
		   						boolean checkAccess = m_service.checkAccess(tmpBinder, resultSet, 1);
								if(!checkAccess)
								{
									throw new ServiceException("no access");
								}
								dataFile = tmpBinder.getLocal("dataFile");
								if(directRead)
								{
									// use the preview copy if there is one
									String previewLocation =  SSCommon.getPreviewFolder(previewId, dataFile, false);
									String fileName = SSCommon.getPreviewFileName(dataFile);
									String previewFileName = previewLocation + fileName;
				
									File previewFile = new File(previewFileName);
									if (previewFile.exists())
									{
										dataFile = previewFileName;
									}
							    }

								// Check if document is a native
								// document (not a data file).
								String sVal = ResultSetUtils.getValue(resultSet, websiteObjectTypeName);
								if(sVal != null)
								{
									if(!sVal.equals(SS_DATA_FILE))
									{
										isNativeDoc = true;
									}
									websiteObjectType = sVal;
								}

								targetdID = ResultSetUtils.getValue(resultSet, "dID");
							}
							catch(ServiceException e)
							{
								// See if user is "anonymous",
								// then forward to login page.
								UserData userData = m_service.getUserData();
								if(userData != null)
								{
									if(userData.m_name.equals("anonymous"))
									{
										// Caller should look for this value.
										binder.putLocal("accessDenied", "1");
										return;
									}
								}
							}							
							catch(DataException e)
							{
								e.printStackTrace();
							}
						}
					}
   				}
   				catch(DataException e)
   				{
   					e.printStackTrace();
   				}

 				// Add region information row to ResultSet    
 				Vector regionInfoVect = new Vector(6);
   				regionInfoVect.addElement(regionId);  					// Region Id
				regionInfoVect.addElement(dataFile);					// Actual File name
				regionInfoVect.addElement(dDocName);					// dDocName
				regionInfoVect.addElement(Boolean.toString(isNativeDoc));// Whether document is not a DataFile
				regionInfoVect.addElement(websiteObjectType);			// Type of Web object (DataFile, NativeDocument, etc.)
				regionInfoVect.addElement(targetdID);					// dID of document
				regionInfo.addRow(regionInfoVect);

			} // if
		} // for

	}
	
	private void prepareRegionInfo(DataBinder binder, String targetQueryString, String templateQueryString, String placeholderQueryString, String rootPlaceholderQueryString)
	{
		// replacable regions
		Map dataFileMap = new Properties();			// data files
		Map templateMap = new Properties();			// template files
		Map placeholderDefinitionMap = new Properties(); //placeholder definition
		Map rootPlaceholderDefinitionMap = new Properties(); //root placeholder definition

		// parse url string
		if(targetQueryString != null && targetQueryString.length() !=0)
		{
			dataFileMap = new HashMap();
 			SSCommon.parseNodeUrl(targetQueryString, dataFileMap);
 			addRegionUrlInfoToBinder(binder, dataFileMap, "");
		}
		if(placeholderQueryString != null && placeholderQueryString.length() !=0)
		{
			placeholderDefinitionMap = new HashMap();
			SSCommon.parseNodeUrl(placeholderQueryString, placeholderDefinitionMap);
			addRegionUrlInfoToBinder(binder, placeholderDefinitionMap, "placeholderdefinition_");
		}
		
		if(rootPlaceholderQueryString != null && rootPlaceholderQueryString.length() !=0)
		{
			rootPlaceholderDefinitionMap = new HashMap();
			SSCommon.parseNodeUrl(rootPlaceholderQueryString, rootPlaceholderDefinitionMap);
			addRegionUrlInfoToBinder(binder, rootPlaceholderDefinitionMap, "rootplaceholderdefinition_");
		}

		if(templateQueryString != null && templateQueryString.length() !=0)
		{
			templateMap = new HashMap();
			SSCommon.parseNodeUrl(templateQueryString, templateMap);
			addRegionUrlInfoToBinder(binder, templateMap, "template_");
		}
		
		// add the objects to the service so they are available there as well
		
		if(dataFileMap != null)
		{
			m_service.setCachedObject(SS_CACHED_OBJECT_DATAFILE_MAP, dataFileMap);
		}

		if(templateMap != null)
		{
			m_service.setCachedObject(SS_CACHED_OBJECT_TEMPLATE_MAP, templateMap);
		}
		
		if(placeholderDefinitionMap != null)
		{
			m_service.setCachedObject(SS_CACHED_OBJECT_PLACEHOLDER_DEFINITION_MAP, placeholderDefinitionMap);	

		}
			if(rootPlaceholderDefinitionMap != null)
				{

					m_service.setCachedObject(SS_CACHED_OBJECT_ROOT_PLACEHOLDER_DEFINITION_MAP, rootPlaceholderDefinitionMap);
		}

		return;
				
	}

	public void addRegionUrlInfoToBinder(DataBinder binder, Map map, String prefix)
	{
		for (Iterator it = map.keySet().iterator(); it != null && it.hasNext();)
		{
			String key = (String)it.next();
			if(key != null)
			{
				String value = (String)map.get(key);
				
				if(value != null)
				{
					binder.putLocal(prefix + key, value);
				}
			}
		}
	}

	private String getProperty(String siteId, String nodeId, String pname)
	{				
		// site property when no node id is given
		String property = null;
		SSHierarchyServiceHandler sSSHandler
			= (SSServiceHandler)m_service.getHandler("jalvivex.SSServiceHandler");
		
		if(sSSHandler != null)
		{
			try
			{
				if(nodeId == null)
				{
					property = sSSHandler.getSiteProperty(siteId, pname, false);
				}
				else
				{
					property = sSSHandler.getNodeProperty(siteId, nodeId, pname, false);
				}

			} catch(ServiceException ex)
			{
				SystemUtils.trace("jalvivex", "getProperty: Failed to get property '" +  pname + "' " +
			"for node '" + nodeId + "' on site '" + siteId + "'");
			}
		}
		
		return property;
	}
	
	/**
	 * Puts the nav node ids to the target page and the template and placeholder query strings into the binder.
	 */
	private void addNavigationInfoToBinder(DataBinder binder, String siteId, String nodeId, String isSecondary)
	{
		if (nodeId != null && nodeId.length() != 0)
		{
			binder.putLocal("siteId", siteId);
			binder.putLocal("nodeId", nodeId);
			binder.putLocal("isSecondaryPage", isSecondary);

			SSHierarchyServiceHandler sSSHandler = (SSServiceHandler)m_service.getHandler("jalvivex.SSServiceHandler");
					  		
			if((sSSHandler != null))
			{
                boolean allowPublishMarking = false;
                try
                {
                    String value = sSSHandler.getSiteProperty(siteId, "siteAllowPagePublishMarking", false);
				    allowPublishMarking = StringUtils.convertToBool(value, false);
                }
                catch(Exception ex)
                {
					// assume false if error getting property
                    SystemUtils.dumpException(null, ex);
                }
                String sValue = (allowPublishMarking)? "1":"0";
				m_binder.putLocal("ssAllowPagePublishMarking", sValue);

				Vector nodePathToSite = sSSHandler.getNodePathToSite(siteId, nodeId);

				if(nodePathToSite != null && !nodePathToSite.isEmpty())
				{
					// return the list as a resultset
					DataResultSet drset = new DataResultSet(new String [] {"nodeId"});

					for(int i = 0; i< nodePathToSite.size(); i++)
					{
						Vector elementInfo = new Vector();
		 				elementInfo.addElement(nodePathToSite.elementAt(i));
						drset.addRow(elementInfo);		 				
					}
				 	binder.addResultSet(ssNodeListRset, drset);
				}

				try
				{
					// Get the correct template query string based on primary or secondary view
					String primaryOrSecondaryStr =  (StringUtils.convertToBool(isSecondary, false)) ? "secondaryTemplateUrl" : "primaryTemplateUrl";

					String nodeVal = sSSHandler.getNodeProperty(siteId, nodeId, primaryOrSecondaryStr, true);
					if (nodeVal != null)
					{
							binder.putLocal("targetTemplateQueryString", nodeVal);
					}
				} catch (ServiceException se)
				{
							SystemUtils.dumpException(null, se);
				}
		
				// Placeholder hierarchy
				try
				{
					// Get the correct placeholder definition query string based on primary or secondary view
					String value = "primaryPlaceholderDefinitionUrl";
					if (StringUtils.convertToBool(isSecondary, false))
					{
						value = "secondaryPlaceholderDefinitionUrl";
					}
					String nodeVal = sSSHandler.getNodeProperty(siteId, nodeId, value, true);
					if (nodeVal != null)
					{
						binder.putLocal("targetPlaceholderDefinitionQueryString", nodeVal);
					}
				}
				catch(ServiceException ex)
					{
						SystemUtils.dumpException(null, ex);
					}
				// Root Placeholder hierarchy
				try
				{
					// Get the correct placeholder definition query string based on primary or secondary view
					String value = "primaryPlaceholderDefinitionUrl";
					if (StringUtils.convertToBool(isSecondary, false))
					{
						value = "secondaryPlaceholderDefinitionUrl";
					}
					String nodeVal = sSSHandler.getSiteProperty(siteId, value, true);
					if (nodeVal != null)
					{
						binder.putLocal("targetRootPlaceholderDefinitionQueryString", nodeVal);
					}
				}
				catch(ServiceException ex)
					{
						SystemUtils.dumpException(null, ex);
					}
			}
		}

	} // addNavigationInfoToBinder


 	/**
 	* Adds the current release web path of the document to the list of
 	* paths whose timestamps are to be touched.
 	* @throws DataException
 	*/
	public void addSSWebfileTimestampChangeList()
	    throws DataException
	{
		String resultSetName = m_currentAction.getParamAt(0);
		ResultSet results = m_binder.getResultSet(resultSetName);

		DataBinder tmpBinder = new DataBinder();
		tmpBinder.addResultSet(resultSetName, results);

        String relativeWebRoot = DirectoryLocator.computeCurrentReleaseWebPath(
			tmpBinder.get("dDocName"), tmpBinder);
		
		Object cachedVector = m_service.getCachedObject("SSPathsToTimestampTouch");
		boolean foundStoredVector = false;
		Vector vector;
		if((cachedVector != null) && (cachedVector instanceof Vector))
		{
			vector = (Vector)cachedVector;
			foundStoredVector = true;
		}
		else
		{
			vector = new Vector();
		}
		vector.addElement(relativeWebRoot);
		if(!foundStoredVector)
		{
			m_service.setCachedObject("SSPathsToTimestampTouch", vector);
		}
	}

	/**
	*  Puts authentication and path information about the Content Server into the binder.
	*/
    public void getContentServerInfo()
        throws ServiceException
	{
		disableSendFile();

 		// type of auth used on Content Server
		String ssAuthType = m_binder.getEnvironmentValue("DefaultAuth");
		// default DefaultAuth to "Basic" if not set.
		if(ssAuthType == null)
		{
			ssAuthType = "Basic"; 
		}
		
		String ssIntradocAuth = "Internet";

		if(ssAuthType.compareToIgnoreCase("NTLM") == 0
		   || ssAuthType.compareToIgnoreCase("ADSI") == 0
		   || ssAuthType.compareToIgnoreCase("Intranet") == 0)
		{
			ssIntradocAuth = "Intranet";
		}
			  
		// realm used on Content Server
		String ssAuthRealm = m_binder.getEnvironmentValue("IdcRealm");

		if(ssAuthRealm == null)
		{
			ssAuthRealm = "";
 			SystemUtils.trace("jalvivex", "Null realm found in getContentServerInfo - logins in ASP sites will not function correctly!");
		}

		m_binder.putLocal("ssAuthRealm", ssAuthRealm);
		m_binder.putLocal("ssAuthType", ssAuthType);
		m_binder.putLocal("ssIntradocAuth", ssIntradocAuth);		

        // aspHttpRelativeWebsiteRoot
        m_binder.putLocal("aspHttpRelativeWebsitesRoot", SSCommon.getHttpRelativeWebsitesRoot());

        // aspHttpRelativeWebRoot
        String aspHttpRelativeWebRoot = DocumentPathBuilder.getRelativeWebRoot();
        m_binder.putLocal("aspHttpRelativeWebRoot", aspHttpRelativeWebRoot);

        // full cgi url
        String aspHttpBrowserFullCgiPath = DirectoryLocator.getCgiWebUrl(true);
        m_binder.putLocal("aspHttpBrowserFullCgiPath", aspHttpBrowserFullCgiPath);

        // relative cgi path
        String aspHttpCgiPath = DirectoryLocator.getCgiWebUrl(false);
        m_binder.putLocal("aspHttpCgiPath", aspHttpCgiPath);

        // aspHttpWebRoot -- root of the web server that points to the web files
        String aspHttpWebRoot = DirectoryLocator.getWebRoot(SharedObjects.getEnvValueAsBoolean("SSComputeAspHttpWebRootWithIsAbsoluteWeb", false)); 
        m_binder.putLocal("aspHttpWebRoot", aspHttpWebRoot);

        // optional server address
       	String ssServerName = m_binder.getEnvironmentValue("SSBaseServerAddress");
        if( (ssServerName != null) && (ssServerName.length() > 0))
        {
              m_binder.putLocal("aspServerName", ssServerName);
        }

        // optional secure port
		String ssSecurePort = m_binder.getEnvironmentValue("SSSecurePort");

        if( (ssSecurePort != null) && (ssSecurePort.length() > 0))
        {
              m_binder.putLocal("SSSecurePort", ssSecurePort);
        }
	}
	
	/**
	* Puts the web path of the requested document into "localPath"
	* if the user has read access to it.
	*/
	public void getPathFromDocName()
        throws ServiceException
	 {
	 	String docName =  m_binder.getLocal(SS_DOCUMENT_ID);
	 	disableSendFile();
	 	try
	 	{
			boolean succeeded = SSCommon.getDocInfo(docName, m_service,
                m_binder, false, "webPath");
	 		if (succeeded)
	 		{
				ResultSet rset = m_binder.getResultSet("DOC_INFO");
                if((rset == null) || !(rset.first()))
				{
					throw new ServiceException("The security of the web page could not be determined.");
				}
				if(m_service.checkAccess(m_binder, rset, 1))
				{
 					String path = m_binder.getLocal("webPath");

 					m_binder.putLocal("localPath", path);
					}
				}

	 	} catch (DataException de)
	 	{
	 		de.printStackTrace();
	 		throw new ServiceException(de.getMessage());
	 	}
	 }

    /**
     * Dynamically created data island to publish information
     * about a region's rights to the user (allows customization
     * of regions).
     */
    public void getRegionDataIsland()
        throws ServiceException
    {
        disableSendFile();

        // Read cookie values into the binder.
        getCookieValues();

        // Contributor access level to all data files in a region.
        String id = m_binder.getLocal("dataFileDocName");
        String action = m_binder.getLocal("regionActions");
        String script = SSCommon.checkAccessPrepareMenu(m_service.getUserData(), m_service,
            m_binder, id, action);
        if(script != null)
        {
            m_binder.putLocal("dataFileAccess", script);
        }
    }

    /**
     * Evaluates the dynamic conversion call in "ssDcCommand" (one ssIncDynamicConversion* call
     * with string arguments) into "dcResult".
     */
	public void getDynamicConversion()
        throws ServiceException, DataException
    {
        disableSendFile();

        // Obtain known document info (if available).
        String dDocName = m_binder.getLocal("SS_DATAFILE");
        if((dDocName != null) && (dDocName.length() > 0))
        {
            SSCommon.getDocInfo(dDocName, m_service, m_binder, false, null);
        }

        String dcCommand = m_binder.getLocal("ssDcCommand");
        if (dcCommand != null && !dcCommand.matches("<\\$ssInc(Inline)?DynamicConversion(ByRule|ByRulesEngine)?\\((\\s*\"[^\"\\\\]*\"\\s*,?)*\\)\\$>"))
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csInvalidParam", null, "ssDcCommand"));
        }
        String dcResult = "";
        try
        {
            DynamicHtmlMerger htmlMerger = (DynamicHtmlMerger)m_service.getPageMerger();
            dcResult = htmlMerger.evaluateScript(dcCommand);
        }
        catch(IOException ex)
        {
			dcResult = SSCommon.getResourceInclude("dynamic_conversion_failed_error", m_service);
        }

        m_binder.putLocal("dcResult", dcResult);
    }

    /**
     * Calculates information about the object in Site Studio.
     */
    public void computeUrlInfo()
        throws ServiceException
    {
        disableSendFile();

        // Make sure content type is UTF-8 charset
        m_binder.m_javaEncoding = "UTF8";
        m_binder.setContentType("text/xml");
    }

    /**
     * Records data file/web object access for ASP pages when callback tracking is enabled.
     */
    public void doRecordDataFileAccess()
        throws ServiceException, DataException
    {
        disableSendFile();

		if(!SharedObjects.getEnvValueAsBoolean("SSTrackContentAccess", true))
        {
            return;
        }

        // Do not log if callback not enabled for ASP.
		boolean flag = SharedObjects.getEnvValueAsBoolean("SSUseCallbackTrackingForASP", false);
        if(!flag)
        {
            return;
        }

		String sourceSiteId = m_binder.getLocal("siteId");
		String sourceNodeId = m_binder.getLocal("nodeId");
		String isSecondaryPage = m_binder.getLocal("isSecondaryPage");
        String ssContributor = m_binder.getLocal("SSContributor");
        if( (ssContributor == null) || (ssContributor.length() == 0))
        {
            ssContributor = "false";
        }
		m_binder.putLocal("targetSiteId", sourceSiteId);
		m_binder.putLocal("targetNodeId", sourceNodeId);
		m_binder.putLocal("targetIsSecondary", isSecondaryPage);
        m_binder.putLocal("SSContributor", ssContributor);

        ResultSet resultSet = m_binder.getResultSet("SS_ASP_DATA_FILE_USAGE");

		if(resultSet != null && resultSet.first())
		{
			FieldInfo[] infos = null;
			try
			{
				String [] columnNames = new String [] {"dDocName", "websiteObjectType", "targetdID"};
				infos = ResultSetUtils.createInfoList(resultSet, columnNames, true );
			}
			catch (DataException e)
			{
				throw new ServiceException(-1,
					"doRecordDataFileAccess: corrupt resultset from ASP!");
			}

			do
			{
				// dynamic properties for each data file in current page
				String targetContentId = resultSet.getStringValue(infos[0].m_index);
				String targetWebsiteObjectType = resultSet.getStringValue(infos[1].m_index);
				String targetdID = resultSet.getStringValue(infos[2].m_index);			
						
				// trace report on data file access
				if(SystemUtils.isActiveTrace("jalvivex-tracker"))
				{
					String report = "(SS/CT) Content Access (ASP): ";
					report += "targetContentId='" + targetContentId + "' ";
					report += "targetdID='" + targetdID + "' ";
					report += "targetSiteId='" + sourceSiteId + "' ";
					report += "targetNodeId='" + sourceNodeId + "' ";
					report += "targetIsSecondary='" + isSecondaryPage + "' ";
					report += "targetWebsiteObjectType='" + targetWebsiteObjectType + "' ";
					report += "SSContributor='" + ssContributor + "' ";
					report += "targetPage='" + m_binder.getLocal("targetPage") + "' ";
					report += "siteRelativeUrl='" + m_binder.getLocal("siteRelativeUrl") + "' ";
					SystemUtils.trace("jalvivex-tracker", report);
				}
	 
				m_binder.putLocal("targetContentId", targetContentId);
				m_binder.putLocal("targetWebsiteObjectType", targetWebsiteObjectType);
				m_binder.putLocal("targetdID", targetdID);
				m_binder.removeLocal("SctEventSequenceKey");

				PluginFilters.filter("SSSiteContentAccess", m_service.getWorkspace(),
								 m_binder, m_service );

				resultSet.next();
			}
			while(resultSet.isRowPresent());
		
        }
    }

    /**
     * Gets an external XML file for displaying in a region.
     */
    public void doExternalIncludeXml()
    {
        disableSendFile();

        String docName = m_binder.getLocal("dataFileDocName");
        String xPath = m_binder.getLocal("xPath");
        String content = "";
        try
        {
            content = SSCommon.doIncludeXml(m_service, docName, xPath);
        }
        catch(ServiceException ex)
        {
            content = "<span style=\"font-weight: bold\">" +
                LocaleResources.localizeMessage(ex.getMessage(), m_service) + "</span>";
        }
        m_binder.putLocal("ssIncXml", content);
    }

	static String getSiteIdFromCompositeNodeId(String compositeNodeId)
	{
		String siteId = null;
		if (compositeNodeId != null)
		{
			int colonIndex = compositeNodeId.indexOf(':');
			if (colonIndex > 0)
			{
				siteId = compositeNodeId.substring(0, colonIndex);
			}
		}
		return siteId;
	}

	/**
	* @param compositeNodeId
	* @return node id extracted from the composite node id
	*/
	public static String getNodeIdFromCompositeNodeId(String compositeNodeId)
	{
		String nodeId = null;

		if (compositeNodeId != null)
		{
			int colonIndex = compositeNodeId.indexOf(':');
			if (colonIndex >= 0)
			{
				nodeId = compositeNodeId.substring(colonIndex + 1);
			}
		}
		return nodeId;
	}



    // Sends the contributor language script file, falling back to the default one.
    public void ssGetContributorStrings()
    {
        try
        {
            String ssDir = SSCommon.getWeblayoutDir();

            String filepath = SSCommon.getResourceInclude("ss_contributor_language_script_path", m_service);
            filepath = ssDir + filepath;

            // Check what language specific string file exists
            boolean exists = (FileUtils.checkFile(filepath, true, false) == 0);

            if(!exists)
            {
                filepath = SSCommon.getResourceInclude("ss_contributor_language_script_default", m_service);
                filepath = ssDir + filepath;
                exists = (FileUtils.checkFile(filepath, true, false) == 0);
            }

            // Check for relative path
            if(filepath.indexOf("..") != -1)
            {
                String reason = LocaleUtils.encodeMessage("csInvalidFileName", null, filepath);
                throw new ServiceException(reason);
            }
                
            // Set file to return if readable.                            
            if(exists)
            {
                FileService fs = (FileService)m_service;
                fs.setFile(filepath);
                fs.setSendFile(true);
                fs.setDownloadName(FileUtils.getName(filepath));
            }
        }
        catch(Exception e)
        {
            SystemUtils.dumpException(null, e);
        }
    }


    /**
     * Overridden createFileName() to handle the "304 Not Modified" and "Zero Length Response"
     * features.
     */
    public void createFileName()
        throws DataException, ServiceException
    {
        boolean executeDefaultAction = true;

        // Check if "304 Not Modified" is turned ON
        if (StringUtils.convertToBool(m_binder.getLocal("IS_SSPU"), false) &&
            /* It's JalviVex publish URL request! */ m_bAllow304NotModified )
        {
            // Is "304 Not Modified" requested by browser
            String requestETag = null;
            String ifNotEtagHdr = m_binder.getEnvironmentValue(SS_SSP_IF_MODIFIED_HEADER);
            if(ifNotEtagHdr != null && ifNotEtagHdr.length() != 0 &&
               ifNotEtagHdr.startsWith(SS_ETAG_VALUE_PREFIX) &&
               ifNotEtagHdr.endsWith(SS_ETAG_VALUE_SUFFIX))
            {
                requestETag = ifNotEtagHdr.substring(SS_ETAG_VALUE_PREFIX.length(),
                                ifNotEtagHdr.length()-SS_ETAG_VALUE_SUFFIX.length());
            }
            else
            {
                requestETag = m_binder.getLocal(SS_SSP_IF_MODIFIED_HEADER);
            }

            String microDocID = null;
            if(m_currentAction.getNumParams() > 0)
            {
                // Check for ETag value of requested resource
                String rsetName = m_currentAction.getParamAt(0);
                ResultSet rset = m_binder.getResultSet(rsetName);
                String docName = ResultSetUtils.getValue(rset, "dDocName");
                if((docName == null) || (docName.length() == 0))
                {
                    SystemUtils.trace("system",
                    "FileService.createFileName--ResultSet with name " +
                    rsetName + " did not have a valid dDocName defined on its current row");
                }
                microDocID = ResultSetUtils.getValue(rset, "dID");

                // If a microDocID was found, check against requestETag if one was
                // provided.
                if(microDocID != null && microDocID.length() != 0 &&
                   requestETag != null && requestETag.length() != 0)
                {
                    if(requestETag.equals(microDocID))
                    {
                        // Override HTTP Default Response Header
                        m_binder.setEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER",
                                        "HTTP/1.1 304 Not Modified\r\n");

                        // Add condition var to allow 0 length content on success
                        m_service.setConditionVar("AllowZeroLengthResponse", true);

                        // Ensure no template files are merged
                        DynamicHtml responseTemplate = new DynamicHtml();
                        m_service.setCachedObject("ParsedResponseTemplate", responseTemplate);

                        // If this is a "304 Not Modified" situation then we need to
                        // disable sendFile
                        disableSendFile();
                    
                        // Skip doCode("createFileName")
                        executeDefaultAction = false;
                    }
                }
            }
            
            // Save microDocID as HTTP Response Header "SSPETAG: <microDocID>"
            if((microDocID != null) && (microDocID.length() != 0))
            {
                // Return ETag value in response header -- NOTE: must enclose in double quotes!!!
                String etagValue = SS_SSP_ETAG_HEADER + ": " +
                                   SS_ETAG_VALUE_PREFIX + microDocID + SS_ETAG_VALUE_SUFFIX;
    
                // get customHttpHeaders vector if exists
                Vector customHeaders = (Vector)m_service.getCachedObject("CustomHttpHeaders");
                if(customHeaders != null)
                {
                    customHeaders.addElement(etagValue);
                }
            }
            
        }

        if(executeDefaultAction)
        {
            m_service.doCodeEx("createFileName", this);
        }
    }

}
