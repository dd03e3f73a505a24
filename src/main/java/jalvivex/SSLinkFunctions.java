package jalvivex;

import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.server.Service;

import java.util.Properties;

/*
** SSLinkFunctions
** public class to encapsulate the SS server side
** link translations.
*/

public class SSLinkFunctions
{
	/*
	** computeUrl
	** object function. 
	**
	** use function to compute an url from an SSLink object
	** use (optional trace: jalvivex-urls)
	**
	** link type 3 is a doc link, link type 4 is a node link;
	** any other type gives a null url
	**
	** @param the calling service
	** @param the link to get the url for
	** @return the url
	*/
	public static String computeUrl( Service s, SSLink l)
	{
		String url= null;
		if( l.m_linkType==SSLink.SS_LINK_FUNCTION_LINK)
			url= computeLinkUrl( s, l);
		else if( l.m_linkType==SSLink.SS_LINK_FUNCTION_NODELINK)
			url= computeNodeLinkUrl( s, l);
		return( url);
	}

	/*
	** computeLinkTokenUrl
	** object function. 
	**
	** Given parts of an SSLINK or SSNODELINK URL, computes a new link token URL
	**
	** @param the calling service
	** @param the link to use for ids in the coming url
	** @return the link token url
	*/

	public static String computeLinkTokenUrl(Service s, SSLink l)
	{
		String newUrl= null;
		// Example with site "s1", node "n2" and doc "d3": "ssLINK/s1/n2/d3". The site id is added
		// only together with a node, so without a node the result is "ssLINK/d3". Any other link
		// type gives null.
		if( l.m_linkType==SSLink.SS_LINK_FUNCTION_LINK) {
			String id= "ssLINK/";
			if( l.m_nodeId!=null && l.m_nodeId.length()!=0) {
				if( l.m_siteId!=null && l.m_siteId.length()!=0) {
					id= id+ l.m_siteId+ '/';
				}
				id= id+ l.m_nodeId+ '/';
			}
			id = id+ l.m_docId;
			newUrl= id;
		} else if( l.m_linkType==SSLink.SS_LINK_FUNCTION_NODELINK) {
			// Example: "ssNODELINK/s1/n2", or "ssNODELINK/n2" without a site id.
			String id= "ssNODELINK/";
			if( l.m_siteId!=null && l.m_siteId.length()!=0) {
				id = id+ l.m_siteId+ '/';
			}
			id = id+ l.m_nodeId;
			newUrl = id;
		}
		return( newUrl);
	}

	public static String computeNodeLinkUrl( Service s, SSLink l)
	{
		return( computeNodeLinkUrl( s, l.m_nodeId, l.m_siteId));
	}

	public static String computeLinkUrl( Service s, SSLink l)
	{
		return( computeLinkUrl( s, l.m_docId, l.m_nodeId, l.m_siteId));
	}

	/*
	** computeNodeLinkUrl
	** public static function. 
	**
	** use function to compute an url for an ssnodelink
	** use optional trace: jalvivex-urls
	**
	** @param the calling service
	** @param the target node id
	** @param the target site id
	** @return the generated url
	*/
	public static String computeNodeLinkUrl( Service s, String toNodeId, String toSiteId)
	{
		// setup debug
		boolean traceOn= SystemUtils.isActiveTrace( "jalvivex-urls");
		boolean verboseTrace= false;
		if( traceOn && SystemUtils.m_verbose)
			verboseTrace= true;

		// setup error message
		String error= "Server Side Links (Node Link): ";

		String link= null;

		try {
			// checks
			if( toNodeId==null || toNodeId.length()==0) {
				throw new ServiceException( -1, error+ "No target node id specified");
			}

			SSHierarchyServiceHandler serviceHandler= (SSServiceHandler) s.getHandler( "jalvivex.SSServiceHandler");
			if( serviceHandler==null) {
				throw new ServiceException( -1, error+ "failed to get SSServiceHandler");
			}

			// do it

			if( verboseTrace) {
				SystemUtils.trace( "jalvivex-urls", error+ "targetNodeId='"+ toNodeId+ "' targetSiteId='"+ toSiteId+ "'");
			}

			String fromSiteId= s.getBinder().getLocal( "siteId");

			// A missing site id is looked up from the node id relative to the current site. If
			// none is found, the link fails.
			if( toSiteId==null || toSiteId.length()==0) {
				toSiteId= serviceHandler.getUniqueNodeSiteId( toNodeId, fromSiteId);
			}

			if( toSiteId==null || toSiteId.length()==0) {
				throw new ServiceException( -1, error+ "Invalid targetNodeId '"+ toNodeId+ "'");
			}

			// compute root and url
			String root= null;
			String url= null;
			// Cross-site node links use the target site's HTTP address as root and add
			// ssSourceSiteId. Same-site links use the server-relative root.
			if( !toSiteId.equalsIgnoreCase( fromSiteId)) {
				String siteUrl = serviceHandler.getSiteRelativePublishUrl( toSiteId, toNodeId);
				url= siteUrl + "?ssSourceSiteId=" + fromSiteId;
				root= serviceHandler.getDefaultHttpSiteAddress( toSiteId);
			} else {
				url= serviceHandler.getSiteRelativePublishUrl( fromSiteId, toNodeId);
				root= serviceHandler.getServerRelativeSiteRoot( fromSiteId);
			}

			link= root+ url;

		} catch( ServiceException e) {
			if( traceOn) {
				SystemUtils.trace( "jalvivex-urls", error+ "caught exception");
			}
			link= null;
		}

		// print out results after error description
		if( verboseTrace && link!=null) { 
			SystemUtils.trace( "jalvivex-urls", error+ "new url='"+ link+ "'");
		}

		// return our link
		return( link);
	}


	/*
	** computeLinkUrl
	** public static function. 
	**
	** use function to compute an url for an sslink
	** use optional trace: jalvivex-urls
	**
	** @param the calling service
	** @param the doc id for the link
	** @param the target node id it lives in
	** @param the target site id it lives in
	** @return the generated url
	*/
	public static String computeLinkUrl( Service s, String toDocId, String toNodeId, String toSiteId)
	{
		return( computeLinkUrl( s, toDocId, toNodeId, toSiteId, false));
	}

	/*
	** computeLinkUrl
	** public static function. 
	**
	** use function to compute an url for an sslink
	** use optional trace: jalvivex-urls
	**
	** @param the calling service
	** @param the doc id for the link
	** @param the target node id it lives in
	** @param the target site id it lives in
	** @param boolean if only compute local site url (without site root)
	** @return the generated url
	*/
	public static String computeLinkUrl( Service s, String toDocId, String toNodeId, String toSiteId, boolean onlyCalcLocal)
	{
		// setup debug
		boolean traceOn= SystemUtils.isActiveTrace( "jalvivex-urls");
		// Per-call detail is traced only when the trace is on and verbose. Failures are traced
		// with the trace alone.
		boolean verboseTrace= false;
		if( traceOn && SystemUtils.m_verbose)
			verboseTrace= true;

		// setup error message
		String error= "Server Side Links (Link): ";

		String link= null;
		try {
			// checks
			if( toDocId==null || toDocId.length()==0) {
				throw new ServiceException( -1, error+ "No target doc id specified");
			}

			SSHierarchyServiceHandler serviceHandler= (SSServiceHandler) s.getHandler( "jalvivex.SSServiceHandler");
			if( serviceHandler==null) {
				throw new ServiceException( -1, error+ "Failed to get SSServiceHandler");
			}

			// do it
			if( verboseTrace) {
				SystemUtils.trace( "jalvivex-urls", error+ "docId='"+ toDocId+ "' targetNodeId='"+ toNodeId+ "' targetSiteId='"+ toSiteId+ "'");
			}
			
			boolean isCrossSiteLink = false;

			// retrieve incoming binder information
			DataBinder binder= s.getBinder();
			// Local data is cloned before this method writes ssSourceNodeId and ssSourceSiteId,
			// removes the target ids and lets SSPageLocator store its results. The finally block
			// puts the clone back, so the caller's binder comes out as it went in.
			Properties savedLocalData= (Properties) binder.getLocalData().clone();
			try {
				String fromNodeId= binder.getLocal( "nodeId");
				String fromSiteId= binder.getLocal( "siteId");
				String target= null;
				String toDocName= toDocId;
				try {
					toDocName= SSCommon.getDocNameFromFriendlyName( s, binder, toDocId);
				} catch( DataException e) {
					e.printStackTrace();
				}

				// An explicit node wins. A missing site id is resolved from the node id relative
				// to the current site, and the link fails if there is still none.
				if( toNodeId!=null && toNodeId.length()>0) {

					if( toSiteId==null || toSiteId.length()==0) {
						toSiteId= serviceHandler.getUniqueNodeSiteId( toNodeId, fromSiteId);
					}
	
					if( toSiteId==null || toSiteId.length()==0) {
						throw new ServiceException( -1, error+ "Invalid targetNodeId '"+ toNodeId+ "'");
					}
		
					// compute url
					if( !toSiteId.equalsIgnoreCase( fromSiteId)) {
						isCrossSiteLink = true;
						target = serviceHandler.getSiteRelativeUrl( toSiteId, toNodeId, false);
					} else {
						target = serviceHandler.getSiteRelativeUrl( fromSiteId, toNodeId, false);
					}
	
				} else {		
					// try to find the page
					if( fromNodeId!=null && fromNodeId.length()>0) {
						binder.putLocal( "ssSourceNodeId", fromNodeId);
					}
					if( fromSiteId!=null && fromSiteId.length()>0) {
						binder.putLocal( "ssSourceSiteId", fromSiteId);
					}
					// Old target ids are removed before the locator runs. Its answer is read back
					// from the binder as targetPage, or else as targetNodeId and targetSiteId.
					binder.removeLocal( "ssTargetNodeId");
					binder.removeLocal( "ssTargetSiteId");

					SSPageLocator locator = new SSPageLocator( binder, s);

					if( locator.getPageByDocName( toDocName, false)) {
						target = binder.getLocal( "targetPage");
					} else {
						// just get the node where this file should live and do it.
						toNodeId = binder.getLocal( "targetNodeId");
						toSiteId = binder.getLocal( "targetSiteId");
						// The link is cross-site only when the locator gives a non-empty site id
						// other than the current one.
						if( toSiteId!=null && toSiteId.length()>0 && !toSiteId.equalsIgnoreCase( fromSiteId)) {
							isCrossSiteLink = true;
						}
						target = serviceHandler.getSiteRelativeUrl( toSiteId, toNodeId, false);
					}
				}
				
				// make sure the target path ends with a slash before appending the doc id
				if (target.length() > 0 && target.charAt (target.length() - 1) != '/') {
					target += "/";
				}

				link= target + toDocId;

				// With onlyCalcLocal the result is site-relative, with no root and no
				// ssSourceSiteId.
				if( !onlyCalcLocal) {
					// now put on root of this site or remote site, as necessary
					String root= null;
					// Cross-site links get the target site's HTTP address as root and carry the
					// source site as ssSourceSiteId. Same-site links use the server-relative root
					// of the current site.
					if( isCrossSiteLink) {
						root= serviceHandler.getDefaultHttpSiteAddress( toSiteId);
						link= link+ "?ssSourceSiteId="+ fromSiteId;
					} else {
						root= serviceHandler.getServerRelativeSiteRoot( fromSiteId);
					}
					link= root+ link;
				}

			} finally {
				// This runs on success and on ServiceException, so the restore happens on every
				// exit.
				binder.setLocalData( savedLocalData);
			}

		} catch( ServiceException e) { 
			if( traceOn) {
				SystemUtils.trace( "jalvivex-urls", error+ "caught exception: " + e.getMessage ());
			}
			link= null;
		}
		
		// print out results after error description
		if( verboseTrace && link!=null) { 
			SystemUtils.trace( "jalvivex-urls", error+ "new url='"+ link+ "'");
		}

		// return our link
		return( link);
	}
}
