package jalvivex;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.server.ServiceHandler;
import intradoc.shared.SharedObjects;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Service handler used to query the section hierarchy.
 */
public class SSHierarchyServiceHandler extends ServiceHandler 
{
	/** When set, the dID field is placed first and forced to "0" in node security checks */
	public static final boolean m_bAddSecurityIDValues = SharedObjects.getEnvValueAsBoolean("SSAddSecurityIDValues", false);

	/** Stopped sites, keyed by lower case site id */
	static Hashtable m_htStoppedSiteIdToStoppedSiteInfo = new Hashtable();

	/**
	 * What a stopped site leaves behind once it is unloaded, so its label and the error page doc
	 * name stay available; m_stoppedErrorPageDocName is null when the project root has no
	 * stoppedStateDocName.
	 */
	public static class StoppedSiteInfo
	{
		String m_siteId = null;
		String m_siteLabel = null;
		String m_dDocName = null;
		String m_stoppedErrorPageDocName = null;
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

	/** The set of field names that we need to get out of a node's security information */
	protected static final String[] securityResultSetFields = {"dSecurityGroup", "dDocAccount", "xClbraUserList", "xClbraAliasList", "dID"};
	protected static final String[] securityResultSetFieldsWithRMWorkaround = {"dID", "dSecurityGroup", "dDocAccount", "xClbraUserList", "xClbraAliasList"};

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

	public static final boolean m_bCheckBrowserForSiteRoot = SharedObjects.getEnvValueAsBoolean("SSCheckBrowserForSiteRoot", true);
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

				Node plp = getProjectRootNode(siteInfo);
				if (plp != null)
				{
					stoppedSiteInfo.m_stoppedErrorPageDocName = 
						getNodePropertyAllowMissing(plp, "stoppedStateDocName");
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
}
