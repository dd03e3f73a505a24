package jalvivex;

import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.server.SearchService;
import intradoc.server.ServiceHandler;
import intradoc.shared.SharedObjects;

import java.util.Vector;

/**
 * Site Studio Search Service Handler
 */

public class SSSearchServiceHandler extends SSReportServiceHandler
{

  /**
    * Called to refine the search text before the actual search occurs.
    *
    */
  public void preProcessSearchResults()
      throws ServiceException
  {
    String str = m_binder.getLocal("QueryText"); 

    if (str == null) str = "";

    SystemUtils.trace("jalvivex-urls", "preProcessSearchResults: QueryText(in)='" + str + "'");

    if (StringUtils.convertToBool(
      SharedObjects.getEnvironmentValue("SSUseUniversalQueryFormat"), false))
    {
      m_binder.putLocal("SearchQueryFormat", "universal");
    }

    boolean doUseContains = StringUtils.convertToBool(
      SharedObjects.getEnvironmentValue("SSUseContains"), true);
    boolean doUseSubstring = StringUtils.convertToBool(
      SharedObjects.getEnvironmentValue("SSUseSubstring"), false);
    String siteName = m_binder.getLocal("siteId");

    /* Limit the results to the current scope. */

    String limitScope = m_binder.getLocal("ssLimitScope");
    if (limitScope != null)
    {
      // Build the limit string

      String scopeFilter = "(";

      if (doUseSubstring)
      {
        scopeFilter += "xWebsites <substring> `," + siteName +  ",`";
      }
      else if (doUseContains)
      {
        scopeFilter += "xWebsites <contains> `" + siteName +  "`";
      }
      else
      {
        scopeFilter += "xWebsites <starts> `" + siteName + ",` <or> ";
        scopeFilter += "xWebsites <ends> `," + siteName + "` <or> ";
        scopeFilter += "xWebsites <matches> `" + siteName + "` <or> ";
        scopeFilter += "xWebsites <substring> `," + siteName + ",`";
      }
      scopeFilter += ")";

      limitScope = limitScope.trim();

      String scopeToUse = null;
      // Set the boolean based on the user setting

      char firstChar = '\0';
      if (limitScope.length() > 0)
      {
        firstChar = Character.toUpperCase(limitScope.charAt(0));
      }

      if ((firstChar == '1') || (firstChar == 'T') || (firstChar == 'Y'))
      {
        scopeToUse = scopeFilter;
      }
      else if (limitScope.equals("-1"))
      {
        scopeToUse = "<not> " + scopeFilter;
      }

      if(scopeToUse != null){
        if(str.length() == 0)
        {
          str = scopeToUse;
        }
        else
        {
          str = "(" + str + ") <and> " + scopeToUse;
        }
      }
    }

    boolean IS_OLDER_VERSION = SystemUtils.isOlderVersion(
      SystemUtils.getProductVersionInfo(), "7.1.2.161");

    String userSearchText = m_binder.getLocal("ssUserSearchText");
    if ((userSearchText != null) && (userSearchText.length() > 0))
    {
      // Older versions take the user text as is; newer ones wrap it in <ftx>.
      if(IS_OLDER_VERSION)
      {
        if(str.length() == 0)
        {
          str = userSearchText;
        }
        else
        {
          str = "(" + str + ") <and> (" + userSearchText + ")";
        }
      }
      else
      {
        if(str.length() == 0)
        {
          str = "<ftx>" + userSearchText + "</ftx>";
        }
        else
        {
          str = "(" + str + ") <and> (<ftx>" + userSearchText + "</ftx>)";
        }
      }
    }
    else if (StringUtils.convertToBool(SharedObjects.getEnvironmentValue("SSEnableDBSearchShortcut"),
      false) && !IS_OLDER_VERSION)
    {
      // Force a DATABASE search for ClientControlled or IsJava requests,
      // bypassing the configured search engine and the search cache.

      String clientControlled = m_binder.getLocal("ClientControlled");
      String isJava = m_binder.getLocal("IsJava");

      if ((clientControlled != null) || (isJava != null))
      {
        m_binder.putLocal("SearchEngineName", "DATABASE");
        m_binder.putLocal("SearchQueryFormat", "universal");
        m_binder.putLocal("UseSearchCache", "false");

        try
        {
          ((SearchService)m_service).loadCommonSearchConfig(m_binder);
        }
        catch( DataException e )
        {
          SystemUtils.dumpException( null, e );
        }
      }
    }

    String dontShowInLists = m_binder.getLocal("ssDontShowInLists");
    if ((dontShowInLists != null) && (dontShowInLists.length() > 0))
    {
      // Build the site filter

      String siteFilter = "(";

      if (doUseSubstring)
      {
        siteFilter += "xDontShowInListsForWebsites <substring> `," + siteName + ",`";
      }
      else if (doUseContains)
      {
        siteFilter += "xDontShowInListsForWebsites <contains> `" + siteName + "`";
      }
      else
      {
        siteFilter += "xDontShowInListsForWebsites <starts> `" + siteName
          + ",` <or> ";
        siteFilter += "xDontShowInListsForWebsites <ends> `," + siteName
          + "` <or> ";
        siteFilter += "xDontShowInListsForWebsites <matches> `" + siteName
          + "` <or> ";
        siteFilter += "xDontShowInListsForWebsites <substring> `," + siteName
          + ",`";
      }
      siteFilter += ")";

      boolean b = StringUtils.convertToBool(dontShowInLists, false);
      String notStr = "";
      if (b)
      {
        notStr = "<not> ";
      }

      String dontShowStr = notStr + siteFilter;

      if(str.length() == 0)
      {
        str = dontShowStr;
      }
      else
      {
        str = "(" + str + ") <and> " + dontShowStr;
      }
    }

    String websiteObjectType =
      m_binder.getLocal("ssWebsiteObjectType");

    // Add a websiteObjectType to the query, if one was requested

    if ((websiteObjectType != null) && (websiteObjectType.length() > 0))
    {
      String siteFilter = "xWebsiteObjectType <matches> `" +
        websiteObjectType + "`";

      // Special case for Layout File and Page Template, so that
      // we get the same result for both of them
      if (websiteObjectType.equalsIgnoreCase("Layout File"))
      {
        siteFilter += " <or> xWebsiteObjectType <matches> `Page Template`";
      }
      if (websiteObjectType.equalsIgnoreCase("Page Template"))
      {
        siteFilter += " <or> xWebsiteObjectType <matches> `Layout File`";
      }

      if(str.length() == 0)
      {
        str = siteFilter;
      }
      else
      {
        str = "(" + str + ") <and> (" + siteFilter + ")";
      }
    }

    // Store the refined query string back into the DataBinder.

    m_binder.putLocal("QueryText", str);

    SystemUtils.trace("jalvivex-urls", "preProcessSearchResults: QueryText(out)='" + str + "'");
  }


  /**
    * For each row in the results table, add a column with the relative friendly
    * URL, so that the page links in the search results page will work, even if
    * query refinement is being performed by the site.
    *
    */
  public void postProcessSearchResults()
    throws ServiceException
  {
    // If caller has turned off this step (based on component 'computeFriendlyUrls'
    // status) simply return.

    if (!StringUtils.convertToBool(m_binder.getLocal("computeFriendlyUrls"), true))
    {
      if (SystemUtils.m_verbose)
      {
        SystemUtils.trace("jalvivex-urls", "postProcessSearchResults: computeFriendlyUrls set to FALSE - returning immediately.");
      }
      return;
    }

    final String FRIENDLY_URL_COLUMN = "ssUrl";

    // Initialize the SearchResults result set, make sure the result set was populated.

    DataResultSet searchResults =
      (DataResultSet)m_binder.getResultSet("SearchResults");

    if (searchResults == null || !searchResults.first())
    {
      if (SystemUtils.m_verbose)
      {
        SystemUtils.trace("jalvivex-urls", "postProcessSearchResults: SearchResults empty - returning immediately.");
      }

      // Nothing to do (or SearchResults was null)...
      return;
    }

    // Make sure we can get the SSServiceHandler for site address lookups

    SSHierarchyServiceHandler shsh = (SSServiceHandler)m_service.getHandler("jalvivex.SSServiceHandler");
    if (shsh == null)
    {
      throw new ServiceException(-1, "Failed to get SSServiceHandler(postProcessSearchResults)");
    }

    SystemUtils.trace("jalvivex-urls", "postProcessSearchResults: ---------- start ----------");

    // Add the new URL column to the SearchResult table (if it is not already there)

    FieldInfo fi = new FieldInfo();
    fi.m_name = FRIENDLY_URL_COLUMN;
    fi.m_type = 6;
    Vector v = new Vector(1);
    v.addElement(fi);
    searchResults.appendFields(v);

    // Get the idx and fi for the newly added column

    searchResults.getFieldInfo(FRIENDLY_URL_COLUMN, fi);

    FieldInfo dDocNameFi = new FieldInfo();
    searchResults.getFieldInfo("dDocName", dDocNameFi);

    // See if the caller specified an explicit node as the target to display
    // the content item.  If so we don't need to use the 'target page' concept.

    String targetNodeId = m_binder.getLocal("ssTargetNodeId");
    String targetSiteId = m_binder.getLocal("ssTargetSiteId");
    String nodeUrlBase = "";
    String sourceNodeId = m_binder.getLocal("ssSourceNodeId");

    String sourceSiteId = m_binder.getLocal("siteId");

    // If caller specified an explicit ssTargetNodeId, then compute a
    // base URL string that points to that page so we can simply
    // append the friendly name onto the end of it.

    if ((targetNodeId != null) && (targetNodeId.length() > 0))
    {
      // If the caller did not specify the targetSiteId, then compute it...

      if ((targetSiteId == null) || (targetSiteId.length() == 0))
      {
        targetSiteId = shsh.getUniqueNodeSiteId(targetNodeId, sourceSiteId);
      }

      if (!targetSiteId.equalsIgnoreCase(sourceSiteId))
      {
        // A different site: use its full HTTP site address.
        String httpSiteAddress = shsh.getDefaultHttpSiteAddress(targetSiteId);
        String relRootUrl = getSiteRelativeUrl(targetSiteId, targetNodeId, false);
        nodeUrlBase = httpSiteAddress + relRootUrl;
      }
      else
      {
        // Search results may span multiple websites, so use a
        // server-relative path rather than a site-relative one.

        nodeUrlBase = getServerRelativeUrl(sourceSiteId, targetNodeId, false);
      }

      if (SystemUtils.m_verbose)
      {
        SystemUtils.trace("jalvivex-urls", "postProcessSearchResults: explicit target Node Id specified (" + targetNodeId + ") URL base='" + nodeUrlBase + "'" );
      }
    }

    // The page locator is created lazily, only when a row actually needs a
    // target page lookup.

    SSPageLocator pl = null;

    // Walk through all rows in the SearchResults result set, populating the new
    // friendly URL where one was found for each content item...

    int saveRow = searchResults.getCurrentRow();
    searchResults.first();
    while (searchResults.isRowPresent())
    {
      String url = "";
      String dDocName = searchResults.getStringValue(dDocNameFi.m_index);
      String friendlyName = SSCommon.getFriendlyNameFromDocName(m_service, m_binder, dDocName);

      if ((targetNodeId != null) && (targetNodeId.length() > 0))
      {
        url = nodeUrlBase + friendlyName;
      }
      else
      {
        // Grab the last page that referenced this dDocName (if one exists)

        try
        {
          if (pl == null)
          {
            pl = new SSPageLocator(m_binder, m_service);
          }

          if (pl.getPageByDocName(dDocName, false))
          {
            url = m_binder.getLocal("targetPage");
          }
          else
          {
            String targetNodeId2 = m_binder.getLocal("targetNodeId");
            String targetSiteId2 = m_binder.getLocal("targetSiteId");
            String relUrl = getSiteRelativeUrl(targetSiteId2, targetNodeId2, false);
            url = relUrl + friendlyName;

            String rootUrl;
            if (!targetSiteId2.equalsIgnoreCase(sourceSiteId))
            {
              // A different site: use its full HTTP site address.

              rootUrl = shsh.getDefaultHttpSiteAddress(targetSiteId2);

              // Append source info to the URL.

              if ((sourceSiteId != null) && (sourceSiteId.length() > 0))
              {
                url += "?ssSourceSiteId=" + sourceSiteId;
              }
              if ((sourceNodeId != null) && (sourceNodeId.length() > 0))
              {
                url += ((url.indexOf('?') < 0) ? "?" : "&") + "ssSourceNodeId=" + sourceNodeId;
              }
            }
            else
            {
              rootUrl = shsh.getServerRelativeSiteRoot(targetSiteId2);
            }
            url = rootUrl + url;
          }
        }
        catch (ServiceException se2)
        {
          // Keep going since this is a non-fatal error.

          String msg = "postProcessSearchResults: Failed to locate target node to dislpay document with ContentID '" + dDocName +"'";
          SystemUtils.trace("jalvivex-urls", msg);

          // Default the link to the value in dDocName so the URL is not null

          url = dDocName;
        }
      }

      // Set the "friendly URL" in the current row if we come up with one...

      if (url != null && url.length() > 0)
      {
        try
        {
          searchResults.setCurrentValue(fi.m_index, url);

          if (SystemUtils.m_verbose)
          {
            String msg = "postProcessSearchResults: ";
            msg += "ssTargetNodeId='" + targetNodeId + "' ";
            msg += "ssSourceNodeId='" + sourceNodeId + "' ";
            msg += "ssTargetSiteId='" + targetSiteId + "' ";
            msg += "siteId='" + sourceSiteId + "' ";
            msg += "dDocName='" + dDocName + "' ";

            msg += "ssSiteRootRelativeUrl='" + url + "' ";

            SystemUtils.trace("jalvivex-urls", msg);
          }
        }
        catch (DataException e)
        {
          e.printStackTrace();
        }
      }

      searchResults.next();
    }

    searchResults.setCurrentRow(saveRow);

    SystemUtils.trace("jalvivex-urls", "postProcessSearchResults: ---------- end ----------");
  }
}
