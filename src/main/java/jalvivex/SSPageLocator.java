package jalvivex;

import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataSerializeUtils;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.DataUtils;
import intradoc.server.Service;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Resolves site-relative friendly urls, link tokens and document names to site nodes and pages.
 * Results go into the request binder's locals (RedirectUrl, nodeId, the target* and ss* values)
 * for later processing.
 */
public class SSPageLocator
{
	/** Current request binder */
	protected DataBinder m_binder = null;
	/** Service object */
	protected Service m_service = null;
	/** Decode only indicator */
	protected boolean m_decodeOnly = false;
	/** Flag for allowing friendly url's with no pageName;  default true */
	public static final boolean m_bAllowEmptyUrlPageName = SharedObjects.getEnvValueAsBoolean("SSAllowEmptyUrlPageName", true);

	/**
	 * Constructor
	 *
	 * @param binder Current request binder (Input/Output)
	 * @param service Current service (Input)
	 */
	SSPageLocator(DataBinder binder, Service service)
	{
		m_binder = binder;
		m_service = service;
		m_decodeOnly = false;
	}

	/**
	 * Constructor
	 *
	 * @param binder Current request binder (Input/Output)
	 * @param service Current service (Input)
	 * @param decodeOnly Indicates Url's should only be decoded but not validated
	 */
	SSPageLocator(DataBinder binder, Service service, boolean decodeOnly)
	{
		m_binder = binder;
		m_service = service;
		m_decodeOnly = decodeOnly;
	}

	/**
	 * Maps the siteRelativeUrl local to a redirect or a target. Returns true only when RedirectUrl
	 * has been set. False means the caller must carry on: an old style url (redirectOldUrl set), a
	 * template preview, a node url match (nodeId set), or a friendly document name (ssDocName and
	 * target locals set).
	 */
	protected boolean decodeFriendlyUrl(boolean bMayUseExtranetLook) throws ServiceException
	{
		boolean bFoundMatch = false;
		String siteId = null;
		String redirectUrl = "";
		String targetNodeId = null;

		String siteRelativeUrl = m_binder.getLocal("siteRelativeUrl");
		if(siteRelativeUrl == null)
		{
			// This is not a friendly url, so return and let getPage try to handle it
			SystemUtils.trace("jalvivex-urls", "decodeFriendlyUrl: Returning to getPage with old style URL '"
				+m_binder.m_environment.getProperty("QUERY_STRING")+"'");
			m_binder.putLocal("redirectOldUrl", "1");
			return false;
		}

		// The handler is used as SSHierarchyServiceHandler below, so the registered handler must
		// be one.
		SSServiceHandler service = (SSServiceHandler)m_service.getHandler("jalvivex.SSServiceHandler");
		if(service == null) {
			throw new ServiceException(-1, "Failed to get SSServiceHandler(decodeFriendlyUrl)");
		}

		siteId = m_binder.getLocal("siteId");
		if (siteId == null || siteId.length() == 0) {
			throw new ServiceException(SSFileServiceHandler.ERROR_NO_SITEID,
				LocaleUtils.encodeMessage("csFailedNoSiteId", null, siteRelativeUrl));
		}

		String siteRootNodeId = ((SSHierarchyServiceHandler)service).getFirstNodeId(siteId, false);
		if (siteRootNodeId == null || siteRootNodeId.length() == 0) {
			throw new ServiceException(SSFileServiceHandler.ERROR_NO_ROOT_NODE_FOR_SITE,
				LocaleUtils.encodeMessage("csFailedNoRootNodeForSite", null, siteId));
		}

		// Try to locate configured url node by name path url's.

		if(siteRelativeUrl.length() > 0 && siteRelativeUrl.charAt(0)=='/') {
			siteRelativeUrl = siteRelativeUrl.substring(1, siteRelativeUrl.length());
		}
		else if(siteRelativeUrl.length()==0) {
			// The "home page" for a site has no associated page name in the url.
			// If there is no page name then we redirect to home page url for the site root node.
			redirectUrl = ((SSHierarchyServiceHandler)service).getRedirectPrefix(m_decodeOnly) +
				((SSHierarchyServiceHandler)service).getServerRelativePublishUrl(siteId, siteRootNodeId);

			// This is the case of home page link so include all parameters
			String queryString = SSFileServiceHandler.getOriginalUrlParameters(m_binder, null);
			if ( queryString != null && queryString.length() > 0 )
			{
				redirectUrl += "?" + queryString;
			}

			m_binder.putLocal("RedirectUrl", redirectUrl);
			SystemUtils.trace("jalvivex-urls", "decodeFriendlyUrl: Redirecting to home page with relative URL = '"
			   + redirectUrl + "'");
			return true;
		}

		// Extranet look compatibility mode: redirect to the url prefix from the binder
		// followed by the site relative url.

		if (bMayUseExtranetLook &&
			SharedObjects.getEnvValueAsBoolean("SSEnableExtranetLookCompatibility", false) == true &&
			m_binder.getEnvironmentValue("ssoriginalurl") == null)
		{
			String	strValue = null;
			String	strUrlPrefix = m_binder.getLocal ("ssUrlPrefix");

			if (strUrlPrefix == null)
				strUrlPrefix = "";
			strUrlPrefix = ((SSHierarchyServiceHandler)service).getRedirectPrefix(m_decodeOnly) + strUrlPrefix + siteRelativeUrl;

			strValue = SSFileServiceHandler.getOriginalUrlParameters (m_binder, null);
			if (strValue.length() > 0)
				strUrlPrefix += "?" + strValue;

			m_binder.putLocal ("RedirectUrl", strUrlPrefix);
			SystemUtils.trace ("jalvivex-urls", "decodeFriendlyUrl: Unmapped new SS_GET_PAGE url = '" + strUrlPrefix + "'");

			bFoundMatch = true;
			return bFoundMatch;
		}

		else if( checkForLinkTokens(siteId, siteRelativeUrl, service) ) {
			// If this call returns true then it handles the redirect and sets the "RedirectUrl".
			bFoundMatch = true;
			return bFoundMatch;
		}

		if( SystemUtils.m_verbose ) {
			SystemUtils.trace("jalvivex-urls", "decodeFriendlyUrl: siteRelativeUrl='"+siteRelativeUrl+"'");
		}

		String path = ""; String pageName = siteRelativeUrl;
		// Split at the last slash. "a/b/page.htm" gives path "a/b" and pageName "page.htm". "a/b/"
		// gives an empty pageName, and "page.htm" keeps the site root as the target.
		int pathLength = siteRelativeUrl.lastIndexOf('/');
		if(pathLength > 0) {
			path = siteRelativeUrl.substring(0, pathLength);
			pageName = siteRelativeUrl.substring(pathLength+1);
		}
		targetNodeId = siteRootNodeId;
		if(path.length()>0) {
			// A non trivial 'path' specified. Find the node matching the folder path.
			targetNodeId = nodeIdFromPath(path, siteId);
		}

		// For template preview only the folder is resolved. nodeId is set and the page name is
		// ignored.
		String previewLayoutDocName = m_binder.getLocal("previewLayoutDocName");
		if (previewLayoutDocName != null && previewLayoutDocName.length() > 0) {
			// Skip path name resolution if present url is for template preview.
			m_binder.putLocal("nodeId", targetNodeId);
			return false;
		}

		// With SSAllowEmptyUrlPageName true, an empty pageName falls through and matches the
		// folder node in checkNodeUrls.
		if (pageName.length() == 0 && !m_bAllowEmptyUrlPageName)
		{
			// This should never be hit if the configuration variable SSAllowEmptyUrlPageName is true(default)

			// The node url had no page name so redirect to the publish url of the folder.
			redirectUrl = ((SSHierarchyServiceHandler)service).getRedirectPrefix(m_decodeOnly) +
				((SSHierarchyServiceHandler)service).getServerRelativePublishUrl(siteId, targetNodeId);

			String queryString = SSFileServiceHandler.getOriginalUrlParameters(m_binder, null);
			if ( queryString != null && queryString.length() > 0 )
			{
				redirectUrl += "?" + queryString;
			}

			m_binder.putLocal("RedirectUrl", redirectUrl);
			SystemUtils.trace("jalvivex-urls", "decodeFriendlyUrl: Redirecting to '"+redirectUrl+"'");
			return true;
		}

		// Normal processing for last segment of url is page name within the folder.
		// Match the name against the page name of the current node.

		boolean bGotoSecondary = false;
		// checkNodeUrls sets nodeId on a match and may set useSecondary, which is why the flag is
		// read after the call.
		if( checkNodeUrls(siteId, targetNodeId, pageName, siteRelativeUrl, service) ) {
			// Unless the secondary flag is set, the match is final.
			if( !DataUtils.getLocalBoolean(m_binder, "useSecondary", false) ) {
				return false;
			}
			bGotoSecondary = true;
		}

		if( SystemUtils.m_verbose ) {
			SystemUtils.trace("jalvivex-urls", "decodeFriendlyUrl: Last url segment did not match url page name - looking for matching sub section...");
		}

		// Next check to see if the page name specified is actually a sub-section name..
		String nextNodeId = ((SSHierarchyServiceHandler)service).getRelativeNodeIdInternal(siteId, targetNodeId, "child");
		// getRelativeNodeIdInternal yields an empty id past the last sibling. So nextNodeId is
		// non-empty after the loop only when a child's url folder name matched pageName, ignoring
		// case.
		while(nextNodeId.length() > 0) {
			String folder = ((SSHierarchyServiceHandler)service).getUrlDirName(siteId, nextNodeId, false);
			if( ! folder.equalsIgnoreCase(pageName) ) {
				nextNodeId = ((SSHierarchyServiceHandler)service).getRelativeNodeIdInternal(siteId, nextNodeId, "next");
			}
			else {
				if( SystemUtils.m_verbose ) {
					SystemUtils.trace("jalvivex-urls", "decodeFriendlyUrl: Matched sub section '"+folder+"'");
				}
				break;
			}
		}

		if ( nextNodeId != null && nextNodeId.length() > 0 ) {
			// We found a matching subsection, so redirect to the publish url of that node.
			redirectUrl = ((SSHierarchyServiceHandler)service).getRedirectPrefix(m_decodeOnly) +
				((SSHierarchyServiceHandler)service).getServerRelativePublishUrl(siteId, nextNodeId);

			// Keep other URL parameters intact since we still want to display the webpage
			String queryString = SSFileServiceHandler.getOriginalUrlParameters(m_binder, null);
			if ( queryString != null && queryString.length() > 0 ) {
				redirectUrl += "?" + queryString;
			}

			m_binder.putLocal("RedirectUrl", redirectUrl);
			SystemUtils.trace("jalvivex-urls", "decodeFriendlyUrl: Redirecting to sub section with URL = '"+redirectUrl+"'");
			return true;
		}

		// A sub section match above still redirects even after a secondary match. Only without one
		// does the secondary match stand.
		if( bGotoSecondary ) {
			// The secondary url matched and no sub section matched.
			return false;
		}

		// The page name matched neither the node nor a sub section, so treat it as a
		// friendly document name and record the target for the later lookup.

		String dDocName = pageName;
		// On a lookup failure the raw pageName is used as the document name.
		try {
			dDocName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, pageName);
		} catch (final DataException e) { e.printStackTrace(); }

		// These locals feed the later document lookup. nodeId is not set on this path.
		m_binder.putLocal("ssDocName", dDocName);
		m_binder.putLocal("ssTargetNodeId", targetNodeId);
		m_binder.putLocal("ssTargetSiteId", siteId);

		SystemUtils.trace("jalvivex-urls", "decodeFriendlyUrl: Found link to dDocName '" + dDocName + "' (friendly name='" + pageName + "')");
		return false;
	}

	/**
	 * This method checks if the node's primary or secondary url matches the specified
	 * page name. On a match the node id is set on the binder.
	 */
	protected boolean checkNodeUrls(String siteId, String nodeId, String pageName,
		String siteRelativeUrl, SSServiceHandler service) throws ServiceException
	{
		String url = null;
		boolean bFound = false;
		boolean bPrefixMatchOnly = false;
		// A useSecondary local skips the primary check and makes any non-empty secondary url a
		// match, whatever pageName is.
		boolean bPrefersSecondary = StringUtils.convertToBool( m_binder.getLocal("useSecondary"), false );

		if( !bPrefersSecondary ) {
			try {
				url = ((SSHierarchyServiceHandler)service).getUrlPageName(siteId, nodeId, false, bPrefixMatchOnly);
				// An empty pageName always matches the node itself.
				if( url.equalsIgnoreCase(pageName) || pageName.length() == 0)
				{
					// The final segment of the URL name was either empty
					// or matched the url page name of the node.
					bFound = true;
					if (m_decodeOnly == true)
						m_binder.putLocal ("targetIsSection", "1");
				}
				else {
					bFound = checkLayoutDocName(siteId, nodeId, pageName, service, false);
				}
				if( bFound ) {
					m_binder.putLocal("nodeId", nodeId); // set Current Site Section context
					SystemUtils.trace("jalvivex-urls", "checkNodeUrls: Mapped relative url '"+siteRelativeUrl+"' to node '"+nodeId+"' on site '"+siteId+"' (Primary URL)");
				}
			}
			catch( ServiceException se ) {
				// If there was an exception we conclude the pageName
				// did not match a primary URL on the specified site.
				// However the exception is reported if the pageName is the startup page.

				if( pageName.equalsIgnoreCase("index.htm") == true ) {
					// Errors are treated as "no match", except for index.htm, where the startup
					// page must resolve.
					throw se;
				}
			}
		}

		// If the url did not match a primary URL then check for secondary.

		if( bFound == false ) {
			try {
				url = ((SSHierarchyServiceHandler)service).getUrlPageName(siteId, nodeId, true, bPrefixMatchOnly);

				if( bPrefersSecondary ) {
					// Any secondary url is sufficient here.
					if( url != null && url.length() > 0 )
						bFound = true;
				}
				else {
					String dDocName = pageName;
					try {
						// The page name is compared with the secondary url as a document name. A
						// failed conversion compares the raw page name.
						dDocName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, dDocName);
					} catch (final DataException e) { e.printStackTrace(); }

					// This is check of secondary for redirect or decode
					// to actual page match.
					if( url.equalsIgnoreCase(dDocName) )
						bFound = true;
				}

				if( bFound ) {
					m_binder.putLocal("nodeId", nodeId); // set Current Site Section context
					// Marks the request for secondary layout generation. decodeFriendlyUrl reads
					// this flag after the call.
					m_binder.putLocal("useSecondary", "1"); // Set Generate Page context
					SystemUtils.trace("jalvivex-urls", "checkNodeUrls: Mapped relative url '"+siteRelativeUrl+"' to node '"+nodeId+"' on site '"+siteId+"' (Secondary URL)");
				}
			}
			catch( ServiceException se ) {
				// If there was an exception we conclude the pageName
				// did not match a secondary URL on the specified site.

				if( bPrefersSecondary ) {
					// A secondary layout was required, so report the failure.
					throw new ServiceException(-1,
						"checkNodeUrls: Forced link to secondary layout at node '" + nodeId + "' on site '" + siteId +
						"' with no secondary layout.");
				}
			}
		}

		// In decode-only mode the target locals are written whether or not a match was found.
		if( m_decodeOnly ) {
			// In support of link handler context
			m_binder.putLocal("ssTargetSiteId", siteId);
			m_binder.putLocal("ssTargetNodeId", nodeId);
		}

		return bFound;
	}

	/**
	 * This method checks whether the url pageName, taken as a friendly name
	 * of a document, matches the page of the node's primary or secondary url.
	 */
	protected boolean checkLayoutDocName(String siteId, String nodeId, String pageName,
					     SSServiceHandler service, boolean secondary ) throws ServiceException
	{
		boolean bFound = false;

		String dDocName = pageName;
		try {
			dDocName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, dDocName);
		} catch (final DataException e) { e.printStackTrace(); }

		// Support case of local page "link by name" resolution.
		String linkedUrl = ((SSHierarchyServiceHandler)service).getNodeProperty(siteId, nodeId, secondary ? "secondaryUrl" : "primaryUrl", false);
		// The query part is cut off, so "layout1?region=x" compares as "layout1", and a url
		// starting with '?' compares as empty.
		if ( linkedUrl != null && linkedUrl.length() > 0 ) {
			int field = linkedUrl.indexOf("?");
			if ( field > 0 ) {
				linkedUrl = linkedUrl.substring(0,field);
			} else if ( field == 0 ) {
				linkedUrl = "";
			}
		}
		if ( linkedUrl != null && linkedUrl.equalsIgnoreCase(dDocName) ) {
			// Match
			SystemUtils.trace("jalvivex-urls", "checkNodeUrls: Mapped URL directly to primary layout by dDocName at node '"
				+nodeId+"' on site '"+siteId+"'");
			bFound = true;
		}
		return bFound;
	}

	/**
	 * This method decodes a site relative url holding link tokens and, when found,
	 * sets the "RedirectUrl" to the resolved target of the link.
	 *
	 * @param siteId          Current site id
	 * @param siteRelativeUrl Site relative url to decode
	 * @param service         Site Studio service handler
	 */
	private boolean checkForLinkTokens(String siteId, String siteRelativeUrl, SSServiceHandler service) throws ServiceException
	{
		boolean bFound = false;
		SSLink link = new SSLink(siteRelativeUrl, siteId);
		// Not a tokenized link: no locals are touched, and decodeFriendlyUrl goes on to path
		// resolution.
		if( !link.parseTokenizedLink() ) {
			return bFound;
		}

		// We found link tokens. For a link with a document name the source path
		// is resolved to a node and the page is looked up by dDocName; otherwise
		// the link target node's publish url is used.

		String targetLinkText = "";
		if( link.m_linkType == SSLink.SS_LINK_TOKEN_LINK ) {
			try {
				// If the friendly name cannot be converted, the raw m_docId is used as dDocName.
				link.m_dDocName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, link.m_docId);
			} catch (final DataException e) {
				e.printStackTrace();
				link.m_dDocName = link.m_docId;
			}

			String nodeId = nodeIdFromPath(link.m_sourcePath, siteId);
			m_binder.putLocal("ssSourceNodeId", nodeId);
			m_binder.putLocal("ssSourceSiteId", siteId);
			// Explicit target locals are set only when the link names both a site and a node.
			// getPageByDocName prefers them.
			if( link.m_siteId != null && link.m_siteId.length() > 0 && link.m_nodeId != null && link.m_nodeId.length() > 0 ) {
				m_binder.putLocal("ssTargetNodeId", link.m_nodeId);
				m_binder.putLocal("ssTargetSiteId", link.m_siteId);
			}

			// getPageByDocName leaves targetNodeId and targetSiteId in the binder, and they are
			// read below.
			if( !getPageByDocName(link.m_dDocName, false) ) {
				// Build the url from the target node and the friendly document name.

				String targetNodeId = m_binder.getLocal("targetNodeId");
				String targetSiteId = m_binder.getLocal("targetSiteId");

				String redirectPrefix = "";
				// A target on another site is addressed through that site's default http address.
				// The same site uses the redirect prefix.
				if( !targetSiteId.equalsIgnoreCase(siteId) ) {
					targetLinkText = ((SSHierarchyServiceHandler)service).getSiteRelativeUrl(targetSiteId, targetNodeId, false);
					redirectPrefix = ((SSHierarchyServiceHandler)service).getDefaultHttpSiteAddress(targetSiteId);
					targetLinkText = redirectPrefix + targetLinkText;
				}
				else {
					redirectPrefix = ((SSHierarchyServiceHandler)service).getRedirectPrefix(m_decodeOnly);
					targetLinkText = ((SSHierarchyServiceHandler)service).getServerRelativeUrl(targetSiteId, targetNodeId, false);
					targetLinkText = redirectPrefix + targetLinkText;
				}
				link.m_friendlyDocName = SSCommon.getFriendlyNameFromDocName(m_service, m_binder, link.m_dDocName);
				targetLinkText += link.m_friendlyDocName;
			}
			else {
				targetLinkText = m_binder.getLocal("targetPage");
			}
		}
		else {
			String redirectPrefix = "";
			if( !link.m_siteId.equalsIgnoreCase(siteId) ) {
				targetLinkText = ((SSHierarchyServiceHandler)service).getSiteRelativePublishUrl(link.m_siteId, link.m_nodeId, false, false);
				redirectPrefix = ((SSHierarchyServiceHandler)service).getDefaultHttpSiteAddress(link.m_siteId);
				targetLinkText = redirectPrefix + targetLinkText;
			}
			else {
				redirectPrefix = ((SSHierarchyServiceHandler)service).getRedirectPrefix(m_decodeOnly);
				targetLinkText = ((SSHierarchyServiceHandler)service).getServerRelativePublishUrl(link.m_siteId, link.m_nodeId);
				targetLinkText = redirectPrefix + targetLinkText;
			}
		}

		bFound = true;

		String queryString = "";
		Vector remove = new Vector();
		// The siteRelativeUrl parameter is not forwarded to the redirect target.
		remove.add("siterelativeurl");
		queryString = SSFileServiceHandler.getOriginalUrlParameters(m_binder, remove);
		if( queryString != null && queryString.length() > 0 ) {
			targetLinkText += "?" + queryString;
		}

		m_binder.putLocal("RedirectUrl", targetLinkText);
		SystemUtils.trace("jalvivex-urls", "checkForLinkTokens: Redirecting '"+siteRelativeUrl+"' to '"+targetLinkText+"'");
		return bFound;
	}

	/**
	 * Resolves a folder path from the site root. Throws when the site has no root node.
	 */
	public String nodeIdFromPath(String path, String siteId) throws ServiceException
	{
		SSHierarchyServiceHandler service = (SSHierarchyServiceHandler)m_service.getHandler("jalvivex.SSServiceHandler");
		if(service == null) {
			throw new ServiceException(-1, "Failed to get SSServiceHandler(nodeIdFromPath)");
		}

		String siteRootNodeId = service.getFirstNodeId(siteId, false);
		if (siteRootNodeId == null || siteRootNodeId.length() == 0) {
			throw new ServiceException(SSFileServiceHandler.ERROR_NO_ROOT_NODE_FOR_SITE, LocaleUtils.encodeMessage("csFailedNoRootNodeForSite", null, siteId));
		}

		return nodeIdFromPathEx(path, siteId, siteRootNodeId);
	}

	/*
	 * Resolves a folder path to a node id by matching each path segment
	 * against the url folder names of the sub nodes, starting from the given node.
	 *
	 * If path is empty or "/", the given nodeId is returned.
	 *
	 * A trailing slash on the path is acceptable.
	 */

	public String nodeIdFromPathEx(String path, String siteId, String nodeId) throws ServiceException
	{
		if(path.length() != 0 && !path.equals("/"))
		{
			String origRelPath = path;

			SSHierarchyServiceHandler service = (SSHierarchyServiceHandler)m_service.getHandler("jalvivex.SSServiceHandler");
			if(service == null) {
				throw new ServiceException(-1, "Failed to get SSServiceHandler(nodeIdFromPathEx)");
			}

			// One leading and one trailing slash are stripped, so "/a/b/" and "a/b" resolve alike.
			if(path.charAt(0) == '/') {
				path = path.substring(1);
			}
			if(path.charAt(path.length()-1) == '/') {
				path = path.substring(0, path.length()-1);
			}

			// Split the path into its segments
			Vector urlSegments = StringUtils.parseArrayEx(path, '/', '\\', true);

			// Each segment must match a child's url folder name, ignoring case, and the first
			// matching sibling wins. "products/widgets" goes from the start node to its child
			// "products", then to that node's child "widgets".
			for(int folderIndex=0; folderIndex<urlSegments.size(); folderIndex++)
			{
				String folder = (String)urlSegments.elementAt(folderIndex);
				// An empty segment is an error rather than being skipped.
				if(folder.length() == 0) {
					throw new ServiceException(SSFileServiceHandler.ERROR_BLANK_URL_PATH_SEGMENT,
						LocaleUtils.encodeMessage("csBlankUrlPathSegment", null, path));
				}

				if( SystemUtils.m_verbose ) {
					SystemUtils.trace("jalvivex-urls", "nodeIdFromPathEx: url segment ("+folderIndex+") = '"+folder+"'");
				}

				// Find the URL folder name within the sub-nodes of the nodeId.

				boolean found = false;
				String nextNodeId = ((SSHierarchyServiceHandler)service).getRelativeNodeIdInternal(siteId, nodeId, "child");
				while(nextNodeId.length() > 0) {
					String subFolder = ((SSHierarchyServiceHandler)service).getUrlDirName(siteId, nextNodeId, false);
					if( ! subFolder.equalsIgnoreCase(folder) ) {
						nextNodeId = ((SSHierarchyServiceHandler)service).getRelativeNodeIdInternal(siteId, nextNodeId, "next");
					}
					else {
						if( SystemUtils.m_verbose ) {
							SystemUtils.trace("jalvivex-urls", "nodeIdFromPathEx: matches sub folder '"+subFolder+"'");
						}
						nodeId = nextNodeId;
						found = true;
						break;
					}
				}
				// One unmatched segment fails the whole path. No partial node is returned.
				if( !found ) {
					throw new ServiceException(SSFileServiceHandler.ERROR_PATH_NOT_FOUND,
						LocaleUtils.encodeMessage("csFailedUrlPathNotFound", null, origRelPath, siteId));
				}
			}
			if( SystemUtils.m_verbose ) {
				SystemUtils.trace("jalvivex-urls", "nodeIdFromPathEx: Returning nodeId='"+nodeId+"' for url path='"+origRelPath+"'");
			}
		}
		else if( SystemUtils.m_verbose ) {
			SystemUtils.trace("jalvivex-urls", "nodeIdFromPathEx: Returning root node id='"+nodeId+"' for url path='"+path+"'");
		}
		return nodeId;
	}

	/**
	 * Writes the target locals for one node. Returns true only when the node's url is a full url
	 * to redirect to, and never during template preview.
	 */
	protected boolean getPageByNodeId(String siteId, String nodeId) throws ServiceException
	{
		boolean bRedirectOnNodeId = false;  // True when the node url is a full URL to redirect to

		String targetPage = "";
		String targetQueryString = "";
		String targetIsSecondary = "0";

		if( SystemUtils.m_verbose ) {
			SystemUtils.trace("jalvivex-urls", "getPageByNodeId: nodeId='"+nodeId+"' siteId='"+siteId+"'");
		}

		if(siteId == null || siteId.length() == 0) {
			// ERROR -- you were supposed to provide the correct siteId with the nodeId, yet you did not.
			throw new ServiceException(SSFileServiceHandler.ERROR_NODE_NOT_IN_SITE,
				LocaleUtils.encodeMessage("csFailedSiteIdFromNodeId", null, null, nodeId));
		}

		// Use the secondary url if the secondary flag is set, otherwise the primary url.

		String mode = "primaryUrl";
		// useSecondary picks the secondary url and marks the target as secondary.
		boolean generating = StringUtils.convertToBool(m_binder.getLocal("useSecondary"), false);
		if( generating ) {
			targetIsSecondary = "1";
			mode = "secondaryUrl";
		}

		// Try to locate a real page by using node's URL ...

		String url = getProperty(siteId, nodeId, mode);
		if(url == null) {
			url = "";
		}

		String previewLayoutDocName = m_binder.getLocal("previewLayoutDocName");
		if (previewLayoutDocName == null)
		{
			previewLayoutDocName = "";
		}

		// A missing url is fatal only outside preview. The error names the node by its label.
		if(url.length() == 0 && previewLayoutDocName.length() == 0)
		{
			// A missing url for a node is a fatal error.
			// Use friendly node names in error description.

			String nodeName = getProperty(siteId, nodeId, "label");

			if(generating)
			{
				throw new ServiceException(SSFileServiceHandler.ERROR_NO_SECONDARY_URL,
											LocaleUtils.encodeMessage("csFailedNoSecondaryUrlForNodeId", null, nodeName, nodeId));
			}
			else
			{
				throw new ServiceException(SSFileServiceHandler.ERROR_NO_PRIMARY_URL,
											LocaleUtils.encodeMessage("csFailedNoPrimaryUrlForNodeId", null, nodeName, nodeId));
			}
		}

		// A "://" past the first character marks an absolute url.
		if( url.indexOf("://") > 0 )
		{
			//... Got full URL.
			if (previewLayoutDocName.length() == 0)
			{
				bRedirectOnNodeId = true;
				targetPage = url;
				// ssPageNameContext records how the target was found: 1 for a full url, 3 for a
				// node-relative page. getPageByDocName uses 2, 4 and 5.
				m_binder.putLocal("ssPageNameContext", "1");
				if( SystemUtils.m_verbose ) {
					SystemUtils.trace("jalvivex-urls", "getPageByNodeId: Redirecting to full URL '"+targetPage+"'");
				}
			}
		}
		else {
			m_binder.putLocal("ssPageNameContext", "3");
			// Split the url into page and query string.
			int queryIndex = url.indexOf("?");
			if( queryIndex > 0 && queryIndex + 1 < url.length() ) {
				targetQueryString = url.substring(queryIndex + 1);
				targetPage = url.substring(0, queryIndex);
			}
			else if( queryIndex == 0 ) {
				targetQueryString = url;
			}
			else {
				targetPage = url;
			}
			if( SystemUtils.m_verbose ) {
				SystemUtils.trace("jalvivex-urls", "getPageByNodeId: targetPage='"+targetPage+"' targetQueryString='"+targetQueryString+"'");
			}
		}

		// In preview the layout document always replaces the page taken from the url.
		if (previewLayoutDocName.length() > 0)
		{
			targetPage = previewLayoutDocName;
		}

		m_binder.putLocal("targetNodeId", nodeId);
		m_binder.putLocal("targetSiteId", siteId);
		m_binder.putLocal("targetPage", targetPage);
		m_binder.putLocal("targetQueryString", targetQueryString);
		m_binder.putLocal("targetIsSecondary", targetIsSecondary);
		return bRedirectOnNodeId;
	}

	/**
	 * Lookup the dDocName and then verify if it happens to be a Layout File
	 * object type.
	 *
	 * If it is a layout file, then the target site, the document's website
	 * section, the source site and finally all of the document's sites are
	 * searched for a node whose url uses the layout.
	 *
	 * If not a Layout File, then the target folder is taken from the target
	 * node, the document's website section or the source node.
	 */
	protected boolean getPageByDocName(String dDocName, boolean checkQueryString) throws ServiceException
	{
		// Returns true only in the PDF case. Every other success returns false and leaves its
		// result in the target locals, while failures throw.
		boolean bFoundLink = false;
		String targetPage = "";
		String targetSiteId = "";
		String targetNodeId = "";
		String targetIsSecondary = "0";

		if( SystemUtils.m_verbose ) {
			SystemUtils.trace("jalvivex-urls", "getPageByDocName: dDocName='"+dDocName+"'");
		}

		try {
			// Use a cloned DataBinder for the doc info lookup to avoid
			// changing the current m_binder.

			Properties cloneProperties = (Properties)m_binder.getLocalData().clone();
			DataBinder thisBinder = new DataBinder();
			thisBinder.setLocalData(cloneProperties);

			if( !SSCommon.getDocInfo(dDocName, m_service, thisBinder, false, "webPath") ) {
				throw new ServiceException(SSFileServiceHandler.ERROR_NO_DOC_INFO,
				LocaleUtils.encodeMessage("csFailedToGetDocInfo", null, dDocName));
			}

			ResultSet docInfo = thisBinder.getResultSet("DOC_INFO");

			if( docInfo == null || !docInfo.first() ) {
				throw new ServiceException(SSFileServiceHandler.ERROR_NO_DOC_INFO,
				LocaleUtils.encodeMessage("csFailedToGetDocInfo", null, dDocName));
			}

			// The PDF shortcut is taken only when checkQueryString is set. It bypasses every node
			// lookup and clears the site and node targets.
			if (checkQueryString)
			{
				// Emit the link for a PDF file.
				String strFormat = ResultSetUtils.getValue(docInfo, "dExtension");
				if (strFormat != null && strFormat.equalsIgnoreCase("pdf"))
				{
					SSServiceHandler handler = (SSServiceHandler)m_service.getHandler("jalvivex.SSServiceHandler");
					if(handler == null) {
						throw new ServiceException(-1, "Failed to get SSServiceHandler(decodeFriendlyUrl)");
					}

					String redirectPrefix = ((SSHierarchyServiceHandler)handler).getRedirectPrefix(m_decodeOnly) + DocumentPathBuilder.computeWebUrlDir(thisBinder, false);
					String fileName = FileUtils.getName(thisBinder.getLocal("webPath"));
					targetPage = redirectPrefix + fileName;

					m_binder.putLocal("targetSiteId", "");
					m_binder.putLocal("targetNodeId", "");
					m_binder.putLocal("targetPage", targetPage);
					m_binder.putLocal("targetQueryString", "");
					m_binder.putLocal("targetIsSecondary", "0");
					m_binder.putLocal("ssPageNameContext", "2");     // Indicates PDF returned

					SystemUtils.trace("jalvivex-urls", "getPageByDocName: Redirecting to PDF file with url='"+targetPage+"'");

					return true;
				}
			}

			String objectType = ResultSetUtils.getValue(docInfo, SSCommon.getWebsiteObjectTypeName());
			if( objectType != null && (objectType.equalsIgnoreCase("Layout File") == true ||
			                           objectType.equalsIgnoreCase("Page Template") == true) )
			{
				if( SystemUtils.m_verbose ) {
					SystemUtils.trace("jalvivex-urls", "getPageByDocName: Link target is a Layout File");
				}
				m_binder.putLocal("ssPageNameContext", "4");
				// See which sites can point to this layout name in a URL
				String field = SSCommon.getWebsitesName();
				String fieldStr = ResultSetUtils.getValue(docInfo, field);
				Vector docSites = SSCommon.parseWebsitesFieldValue(fieldStr);
				boolean bFoundPageOnSite = false;

				// Search order for a layout: the explicit target site (if the document lists it),
				// the document's website section, the source site, then every remaining site of
				// the document.
				targetSiteId = m_binder.getLocal("ssTargetSiteId");
				if( targetSiteId != null && targetSiteId.length() > 0 && SSCommon.findWebsitesFieldValue(docSites, targetSiteId) >= 0 ) {
					bFoundPageOnSite = getPageByLayoutFile(dDocName, targetSiteId, "");
				}
				if( !bFoundPageOnSite ) {
					field = SSCommon.getWebsiteSectionName();
					fieldStr = ResultSetUtils.getValue(docInfo, field);
					String sectionSiteId = SSFileServiceHandler.getSiteIdFromCompositeNodeId(fieldStr);
					String sectionNodeId = SSFileServiceHandler.getNodeIdFromCompositeNodeId(fieldStr);

					if(sectionSiteId != null && sectionSiteId.length() > 0) {
						bFoundPageOnSite = getPageByLayoutFile(dDocName, sectionSiteId, sectionNodeId);
					}
					if( !bFoundPageOnSite ) {
						String sourceSiteId = m_binder.getLocal("ssSourceSiteId");
						String sourceNodeId = m_binder.getLocal("ssSourceNodeId");

						if(sourceSiteId != null && sourceSiteId.length() > 0 && docSites.contains(sourceSiteId) == true) {
							bFoundPageOnSite = getPageByLayoutFile(dDocName, sourceSiteId, sourceNodeId);
						}
						if( !bFoundPageOnSite ) {
							// Sites already tried above are skipped, compared ignoring case.
							for(int i=0; i<docSites.size(); i++)
							{
								String siteId = (String)docSites.get(i);
								if( siteId.equalsIgnoreCase(targetSiteId)
									|| siteId.equalsIgnoreCase(sectionSiteId)
									|| siteId.equalsIgnoreCase(sourceSiteId) ) {
									continue;
								}
								if( getPageByLayoutFile(dDocName, siteId, "") ) {
									bFoundPageOnSite = true;
									SystemUtils.trace("jalvivex-urls", "getPageByDocName: Found site '"+siteId+"' by walking all sites");
									break;
								}
							}
						}
					}
				}
				if( !bFoundPageOnSite ) {
					// An empty websites field means no site could imply the page.
					if( docSites.size() == 0 ) {
						// Site setting is missing so the page was not implied.
						throw new ServiceException(SSFileServiceHandler.ERROR_LAYOUT_NOT_FILED_IN_SITE,
						LocaleUtils.encodeMessage("csFailedNoSiteIdForLayout", null, dDocName));
					}
					else {
						// The layout was not found in any of the document's sites.
						throw new ServiceException(SSFileServiceHandler.ERROR_LAYOUT_NOT_USED_IN_SITE,
						LocaleUtils.encodeMessage("csFailedToLocateLayoutInSite", null, dDocName));
					}
				}
			}
			else {
				if( SystemUtils.m_verbose ) {
					SystemUtils.trace("jalvivex-urls", "getPageByDocName: Link target is NOT a Layout File so assume Data File (or native doc)");
				}
				m_binder.putLocal("ssPageNameContext", "5");
				// Some NON-Layout File
				// Use the target node, the document "Website Section" or the source node as the folder.

				targetSiteId = m_binder.getLocal("ssTargetSiteId");
				targetNodeId = m_binder.getLocal("ssTargetNodeId");

				if( (targetNodeId != null && targetNodeId.length() != 0) && (targetSiteId != null && targetSiteId.length() != 0) )
				{
					SystemUtils.trace("jalvivex-urls", "getPageByDocName: (Rule 1) targetSiteId='"+targetSiteId+"' targetNodeId='"+targetNodeId+"'");
				}
				else {
					String field = SSCommon.getWebsiteSectionName();
					String fieldStr = ResultSetUtils.getValue(docInfo, field);
					targetSiteId = SSFileServiceHandler.getSiteIdFromCompositeNodeId(fieldStr);
					targetNodeId = SSFileServiceHandler.getNodeIdFromCompositeNodeId(fieldStr);

					if( (targetNodeId != null && targetNodeId.length() != 0) && (targetSiteId != null && targetSiteId.length() != 0) )
					{
						SystemUtils.trace("jalvivex-urls", "getPageByDocName: (Rule 2) Target documents website section = '" + fieldStr + "'");
					}
					else {
						targetSiteId = m_binder.getLocal("ssSourceSiteId");
						targetNodeId = m_binder.getLocal("ssSourceNodeId");

						if( (targetNodeId != null && targetNodeId.length() != 0) && (targetSiteId != null && targetSiteId.length() != 0) )
						{
							SystemUtils.trace("jalvivex-urls", "getPageByDocName: (Rule 3) sourceSiteId='"+targetSiteId+"' sourceNodeId='"+targetNodeId+"'");
						}
						else {
							throw new ServiceException(SSFileServiceHandler.ERROR_NO_TARGET_NODE,
							LocaleUtils.encodeMessage("csFailedToIdentifyTargetFolder", null, dDocName));
						}
					}
				}

				if( targetNodeId == null || targetNodeId.length() == 0 || targetSiteId == null || targetSiteId.length() == 0 )
				{
					throw new ServiceException(SSFileServiceHandler.ERROR_NO_TARGET_NODE,
					LocaleUtils.encodeMessage("csFailedToIdentifyTargetFolder", null, dDocName));
				}

				// Without checkQueryString these stay empty, so only the folder is set and the
				// target page and query string are blank.
				String [] params = {"", ""};
				targetIsSecondary = "0";

				// The primary url must already carry the document name as a parameter value.
				// Otherwise the secondary url is used with its replaceable field.
				if( checkQueryString ) {
					String targetUrl = getProperty(targetSiteId, targetNodeId, "primaryUrl");
					if( !checkUrlQueryString(targetUrl, dDocName, params, null, true) ) {
						targetUrl = getProperty(targetSiteId, targetNodeId, "secondaryUrl");
						String replacableField = getProperty(targetSiteId, targetNodeId, "secondaryUrlVariableField");
						targetIsSecondary = "1";

						// With a non-empty url, replaceable field and document name,
						// checkUrlQueryString always matches. A failure here can only come from
						// one of those being empty.
						if( !checkUrlQueryString(targetUrl, dDocName, params, replacableField, false) )
						{
							String nodeName = getProperty(targetSiteId, targetNodeId, "label");

							if( targetUrl == null || targetUrl.length() == 0 ) {
								throw new ServiceException(SSFileServiceHandler.ERROR_NO_SECONDARY_URL,
								LocaleUtils.encodeMessage("csFailedNoSecondaryUrl", null, dDocName, nodeName, targetNodeId));
							}
							else if( replacableField == null || replacableField.length() == 0 ) {
								throw new ServiceException(SSFileServiceHandler.ERROR_NO_REPLACEABLE_REGION,
								LocaleUtils.encodeMessage("csFailedNoReplaceableRegion", null, dDocName, nodeName, targetNodeId));
							}
						}
						else if(SystemUtils.m_verbose) {
							SystemUtils.trace("jalvivex-urls", "getPageByDocName: Matched secondary URL '"+targetUrl+"'");
						}
					}
					else if(SystemUtils.m_verbose) {
						SystemUtils.trace("jalvivex-urls", "getPageByDocName: Matched primary URL '"+targetUrl+"'");
					}
				}

				m_binder.putLocal("targetSiteId", targetSiteId);
				m_binder.putLocal("targetNodeId", targetNodeId);
				m_binder.putLocal("targetPage", params[0]);
				m_binder.putLocal("targetQueryString", params[1]);
				m_binder.putLocal("targetIsSecondary", targetIsSecondary);
			}
		}
		catch( DataException de ) {
			de.printStackTrace();
			throw new ServiceException(SSFileServiceHandler.ERROR_UNKNOWN, LocaleUtils.encodeMessage("csFailedUnknownErrorLinkByDocName", null, dDocName));
		}

		return bFoundLink;
	}

	/**
	 * We check the primary and secondary url's of the nodes in a given site to
	 * find one that uses a specific layout name as its page name.
	 */
	protected boolean getPageByLayoutFile(String dDocName, String siteId, String sectionNodeId ) throws ServiceException
	{
		boolean bFound = false;
		String nodeId = null;

		if( SystemUtils.m_verbose ) {
			SystemUtils.trace("jalvivex-urls", "getPageByLayoutFile: siteId='"+siteId+"' dDocName='"+dDocName+"'");
		}

		// An empty document name or site id finds nothing and leaves the target locals untouched.
		if( dDocName == null || dDocName.length() == 0 || siteId == null || siteId.length() == 0 )
		{
			return bFound;
		}

		String [] params = {"", "", ""};

		// A preview node is checked alone, with no fallback to other nodes.
		nodeId = m_binder.getLocal("previewNodeId");
		if( nodeId != null && nodeId.length() > 0 ) {
			bFound = checkUrlPageName(siteId, nodeId, dDocName, params);
		}
		else {
			nodeId = m_binder.getLocal("ssTargetNodeId");
			if( nodeId != null && nodeId.length() > 0 ) {
				// An explicit target node must use the layout.
				bFound = checkUrlPageName(siteId, nodeId, dDocName, params);
				// An explicit target node that does not use the layout is an error, not a reason
				// to search further.
				if( !bFound ) {
					throw new ServiceException(-1, "getPageByLayoutFile: Link to layout by dDocName ("+dDocName
					+") with explicit target node id ("+nodeId+") failed because the layout is not used at this node!");
				}
			}

			// Try to at least limit the scope of this enumeration to local section.

			if( !bFound && sectionNodeId != null && sectionNodeId.length() > 0 )
			{
				nodeId = sectionNodeId;
				bFound = checkUrlPageName(siteId, nodeId, dDocName, params);
			}

			// Last ditch -- check the site root node and then every node in the site.

			if( !bFound ) {
				SSHierarchyServiceHandler service = (SSHierarchyServiceHandler)m_service.getHandler("jalvivex.SSServiceHandler");
				if(service == null) {
					throw new ServiceException(-1, "Failed to get SSServiceHandler (getPageByLayoutFile)");
				}

				// The root node is tried first, then every node the site lists, so the root may be
				// checked twice.
				nodeId = service.getFirstNodeId(siteId, false);
				bFound = checkUrlPageName(siteId, nodeId, dDocName, params);

				if( !bFound ) {
					// Walk all nodeId's in the site.
					Vector allNodeIdsInSite = new Vector();
					service.getAllNodeIdsInSite(siteId, allNodeIdsInSite, false);
					int nodeCount = allNodeIdsInSite.size();

					for(int i=0; i<nodeCount && !bFound; i++)
					{
						Object obj = allNodeIdsInSite.elementAt(i);
						if( obj != null && obj instanceof String ) {
							nodeId = (String)obj;
						}
						bFound = checkUrlPageName(siteId, nodeId, dDocName, params);
					}
				}
			}
		}

		// The target locals are always written: the match, or blanks with targetIsSecondary "0".
		if( bFound ) {
			m_binder.putLocal("targetSiteId", siteId);
			m_binder.putLocal("targetNodeId", nodeId);
			m_binder.putLocal("targetPage", params[0]);
			m_binder.putLocal("targetQueryString", params[1]);
			m_binder.putLocal("targetIsSecondary", params[2]);
			SystemUtils.trace("jalvivex-urls", "getPageByLayoutFile: Found layout used at node '"+nodeId+"' in site '"+siteId+"'");
		}
		else {
			m_binder.putLocal("targetSiteId", "");
			m_binder.putLocal("targetNodeId", "");
			m_binder.putLocal("targetPage", "");
			m_binder.putLocal("targetQueryString", "");
			m_binder.putLocal("targetIsSecondary", "0");
			SystemUtils.trace("jalvivex-urls", "getPageByLayoutFile: Did not find layout used in site '"+siteId+"'");
		}
		return bFound;
	}

	private boolean checkUrlQueryString(String sourceUrl, String finalDocName, String [] finalUrl, String replacableField, boolean bRequirePlug)
	{
		if( sourceUrl == null || sourceUrl.equals("") || finalDocName == null || finalDocName.equals("") ) {
			return false;
		}

		boolean bFound = false;
		String targetUrl = "";
		String queryStr = "";
		String docName = sourceUrl;
		int queryIndex = sourceUrl.indexOf("?");

		// Split at the first '?'. "page.htm?region=doc1" gives docName "page.htm" and queryStr
		// "region=doc1". A leading '?' gives an empty docName, and a url ending in '?' keeps the
		// whole url as docName with an empty query.
		if( queryIndex >= 0 && queryIndex + 1 < sourceUrl.length() ) {
			queryStr = sourceUrl.substring(queryIndex + 1);
			docName = sourceUrl.substring(0, queryIndex);
		}

		DataBinder replacableFields = new DataBinder();
		DataSerializeUtils.parseLocalParameters(replacableFields, queryStr, "&", null);

		Properties props = replacableFields.getLocalData();
		// This first pass matches parameter values, not names. The url qualifies when some
		// parameter already holds finalDocName, and the query string is then kept as is.
		Enumeration fields = props.elements();
		while(!bFound && fields != null && fields.hasMoreElements())
		{
			Object obj = fields.nextElement();
			if( obj != null && obj instanceof String ) {
				String field = (String)obj;
				if( field.equalsIgnoreCase(finalDocName) )
				{
					bFound = true;
					targetUrl = queryStr;
				}
			}
		}

		// Only the secondary url (bRequirePlug false) with a named replaceable field gets here.
		// From this point the method always reports a match, either by replacing the field's value
		// or by appending the field.
		if( !bFound && !bRequirePlug && replacableField != null && replacableField.length() > 0 ) {
			// Try to match to field name
			fields = props.keys();
			while(!bFound && fields != null && fields.hasMoreElements())
			{
				Object obj = fields.nextElement();
				if( obj != null && obj instanceof String ) {
					String field = (String)obj;
					if( field.equalsIgnoreCase(replacableField) )
					{
						bFound = true;
						props.setProperty(field, finalDocName);
					}
				}
			}
			if( bFound ) {
				// Remap URL back to string.
				StringBuffer newReplacements = new StringBuffer();
				// Rebuilt from a Properties table, so the parameter order can differ from the
				// source url.
				fields = props.keys();
				while(fields != null && fields.hasMoreElements())
				{
					Object obj = fields.nextElement();
					if(obj != null && obj instanceof String) {
						if(newReplacements.length() > 0) {
							newReplacements.append("&");
						}
						newReplacements.append((String)obj);
						newReplacements.append("=");
						newReplacements.append(props.getProperty((String)obj));
					}
				}
				targetUrl = newReplacements.toString();
			}
			else {
				bFound = true;
				// Manufacture the URL in this case.
				while( queryStr.length() > 0 && queryStr.charAt(0) == '&' ) {
					queryStr = queryStr.substring(1); // Eat the first character
				}
				if( queryStr.length() > 0 && queryStr.charAt(queryStr.length()-1) != '&' ) {
					queryStr += "&";
				}
				queryStr += replacableField + "=" + finalDocName;
				targetUrl = queryStr;
			}
			// Cached on the service under these keys for later use of the region and its content.
			if(bFound && m_service != null)
			{
				// Cache value in service for later use
				m_service.setCachedObject("SS:ReplaceableRegion", replacableField);
				m_service.setCachedObject("SS:ReplacementContent", finalDocName);
			}
		}

		// Both slots are always overwritten. Callers pass an array of at least two.
		if( bFound == true ) {
			finalUrl[0] = docName;
			finalUrl[1] = targetUrl;
		}
		else {
			finalUrl[0] = "";
			finalUrl[1] = "";
		}
		return bFound;
	}

	private boolean checkUrlPageName(String siteId, String nodeId, String pageName, String [] queryParts)
	{
		boolean bMatches = false;
		String targetUrl = null;
		String targetPage = "";
		String targetQueryString = "";
		String targetIsSecondary = "0";

		// Primary first, then secondary. The first url whose page part equals pageName, ignoring
		// case, wins and sets targetIsSecondary to match.
		for(int i=0; i<2; i++)
		{
			// Try to match to file name in primary or secondary url
			targetPage = "";
			targetQueryString = "";
			if( i == 0 ) {
				targetUrl = getProperty(siteId, nodeId, "primaryUrl");
				targetIsSecondary = "0";
				if( SystemUtils.m_verbose ) {
					SystemUtils.trace("jalvivex-urls", "checkUrlPageName: Primary Url = '"+targetUrl+"'");
				}
			}
			else {
				targetUrl = getProperty(siteId, nodeId, "secondaryUrl");
				targetIsSecondary = "1";
				if( SystemUtils.m_verbose ) {
					SystemUtils.trace("jalvivex-urls", "checkUrlPageName: Secondary Url = '"+targetUrl+"'");
				}
			}

			if( targetUrl != null && targetUrl.length() > 0 ) {
				// Separate the query string
				int queryIndex = targetUrl.indexOf("?");
				// "page.htm?a=1" gives page "page.htm" and query "a=1". "?a=1" keeps the whole
				// url, '?' included, as the query, and "page.htm?" keeps the whole url as the
				// page.
				if( queryIndex > 0 && queryIndex + 1 < targetUrl.length() ) {
					targetQueryString = targetUrl.substring(queryIndex + 1);
					targetPage = targetUrl.substring(0, queryIndex);
				}
				else if( queryIndex == 0 ) {
					targetQueryString = targetUrl;
				}
				else {
					targetPage = targetUrl;
				}
			}
			if( targetPage.equalsIgnoreCase(pageName) )
			{
				bMatches = true;
				break;
			}
		}
		// queryParts needs three slots: page, query string, and "0" or "1" for secondary. On no
		// match the third slot holds the flag of the last url tried.
		if( bMatches ) {
			queryParts[0] = targetPage;
			queryParts[1] = targetQueryString;
			queryParts[2] = targetIsSecondary;
			if( SystemUtils.m_verbose ) {
				SystemUtils.trace("jalvivex-urls", "checkUrlPageName: Found match");
			}
		}
		else {
			queryParts[0] = "";
			queryParts[1] = "";
			queryParts[2] = targetIsSecondary;
		}
		return bMatches;
	}

	private String getProperty(String siteId, String nodeId, String propertyName)
	{
		SSHierarchyServiceHandler service = (SSHierarchyServiceHandler)m_service.getHandler("jalvivex.SSServiceHandler");
		// Callers treat this null the same as a missing property.
		if(service == null) {
			return null;
		}

		String propertyValue = null;

		// Snapshot of the locals. The finally block restores it, so the siteId, nodeId, property
		// and propertyValue written below never leak into the caller's binder, and neither does
		// anything the override filter writes.
		Properties cloneProperties = (Properties)m_binder.getLocalData().clone();
		try
		{
			m_binder.putLocal("siteId", siteId);
			if(nodeId != null) {
				m_binder.putLocal("nodeId", nodeId);
			}
			m_binder.putLocal("property", propertyName);

			// A null nodeId asks for a site property rather than a node property.
			if(nodeId == null) {
				propertyValue = service.getSiteProperty(siteId, propertyName, false);
			}
			else {
				propertyValue = service.getNodeProperty(siteId, nodeId, propertyName, false);
			}
			if(propertyValue != null) {
				m_binder.putLocal("propertyValue", propertyValue);
			}

			PluginFilters.filter("JalviVexOverrideNodeProperty", m_service.getWorkspace(), m_binder, m_service);

			// Read back after the filter so a JalviVexOverrideNodeProperty filter can replace or
			// supply the value. It must be read before the finally block restores the locals.
			propertyValue = m_binder.getLocal("propertyValue");
		}
		catch(ServiceException sex)
		{
			System.out.println("Failed to get property "+propertyName+" for nodeId "+nodeId);
		}
		catch(Exception ex)
		{
			System.out.println("Failed to get property.");
		}
		finally {
			m_binder.setLocalData(cloneProperties);
		}
		return propertyValue;
	}

}
