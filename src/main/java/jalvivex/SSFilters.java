/*
 * Dispatches content-server filter callbacks, chosen by the name cached under "filterParameter",
 * to handlers that rewrite multi-page dynamic-content URLs, edit the raw HTTP response headers,
 * create and version the preview-cache and site-address tables, keep a global.asa file in step
 * with server settings, and reshape archive import batches. doFilter is the single entry point and
 * stores the workspace in m_workspace, which the Config table helpers read, so those helpers
 * depend on a prior doFilter call. Archive import spans two callbacks: the preprocess step caches
 * project docNames under "SSArchiveBatchProjects", and afterImportBatch reads that list, clears it
 * and starts the reloads. Most project work is delegated to service handlers taken from newly
 * created services.
 */
package jalvivex;

import intradoc.common.ExecutionContext;
import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ParseStringException;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.indexer.IndexerWorkObject;
import intradoc.indexer.WebChange;
import intradoc.resource.ResourceUtils;
import intradoc.server.Service;
import intradoc.server.ServiceHttpImplementor;
import intradoc.server.archive.ArchiveHandler;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.FilterImplementor;
import intradoc.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Site Studio plugin filter implementation.  This dispatches 
 * custom code to handle certain filter call backs.
 */
public class SSFilters implements FilterImplementor
{
  /**
   * Workspace of the most recent doFilter call; tableIsCurrentFormat and updateConfigTable run
   * their SQL through it, so it is overwritten on every callback and shared by whatever runs on
   * this filter instance afterwards.
   */
  private Workspace m_workspace = null;
  
  /**
   * Values written into each created table's Config row; a table counts as current only when its
   * dVersion equals m_currentVersion and its dValue does not sort before m_currentUpdateValue as a
   * string.
   */
  private static String m_currentVersion = "7.5";
  private static String m_currentUpdateValue = "1";
  
  /**
   * Read once at class load; when true, the editHttpResponseHeader branch rewrites the
   * access-denied status text on every response, even when no cookie, friendly URL or redirect
   * triggers it.
   */
  public static boolean m_bChangeAccessDeniedHeaders = 
                         SharedObjects.getEnvValueAsBoolean("SSChangeAccessDeniedHeaders", false);
  /**
   * Status text searched for in the outgoing header block; set by the static initializer below.
   */
  public static String m_strOldAccessDeniedHeader;
  /**
   * Replacement for m_strOldAccessDeniedHeader; set by the static initializer below.
   */
  public static String m_strNewAccessDeniedHeader;
  static {
    // Missing or empty environment values fall back to the literal defaults, so both fields are
    // non-null once the class is initialized.
    m_strOldAccessDeniedHeader = SharedObjects.getEnvironmentValue("SSAccessDeniedHeader");
    m_strNewAccessDeniedHeader = SharedObjects.getEnvironmentValue("SSAccessDeniedReplacementHeader");
    if (m_strOldAccessDeniedHeader == null || m_strOldAccessDeniedHeader.length() == 0)
      m_strOldAccessDeniedHeader = "401 Access denied";
    if (m_strNewAccessDeniedHeader == null || m_strNewAccessDeniedHeader.length() == 0)
      m_strNewAccessDeniedHeader = "499 Oracle SSO";
  }
  
  
  /**
   * Called back from the content server filter framework.
   */
  public int doFilter(Workspace ws, 
                      DataBinder binder,
                      ExecutionContext cxt)
               throws DataException,
                      ServiceException
  {
    // Stored before any early return so that the Config helpers use this call's workspace.
    m_workspace = ws;
    if (cxt == null)
    {
      System.out.println("JalviVex: Plugin filter called without a context.");
      return CONTINUE;
    }

    // The framework names the event through this cached object; when it is absent or not a String
    // no branch can be chosen, so the chain simply continues.
    Object fObj = cxt.getCachedObject("filterParameter");
    if ((fObj == null) || (fObj instanceof String == false))
    {
      System.out.println("JalviVex: Plugin filter called without filter parameter.");
      return CONTINUE;
    }
    
    String filterName = (String)fObj;
    if (filterName.equals("dcUrlFilter"))
    {
      // Handle iFwdLinksFilter dcUrlFilter use for DC multi-page 
      // support filter so that we can specify a more complex dcUrl.
      String dcUrlLinkType_str = binder.getLocal("dcUrlLinkType");
      // Integer.parseInt throws NumberFormatException when dcUrlLinkType is missing or not
      // numeric; only link types 1001 through 1017 inclusive are rewritten.
      int linkType = Integer.parseInt(dcUrlLinkType_str);
      if (linkType < 1001 || linkType > 1017)
      {
        // Not relative multi-page DC link type, so ignore.
        return CONTINUE;
      }

      // SS_REGIONID names the region whose page-number parameter is built below, so a request
      // without it is left alone.
      String regionId = binder.getLocal("SS_REGIONID");
      if (regionId == null)
      {
        // Not a DC multi-page region request, so ignore.
        return CONTINUE;
      }
      String siteRelativeUrl = binder.getLocal("siteRelativeUrl");
      if (siteRelativeUrl == null)
      {
        // Not a siterelative link, so unsupported.
        return CONTINUE;
      }
      
      // Worked example: for dcUrl "/a/r-3.htm#top" the anchor "#top" is split off, and a base name
      // "r-3.htm" is cut at the first period to "r-3", whose text after the first dash gives page
      // "3"; a name with no period or no dash keeps page "0". The anchor is only split when "#" is
      // past the first character.
      String dcUrl = binder.getLocal("dcUrl");
      String dcUrlAnchor = "";
      int anchorMarkerPos = dcUrl.indexOf("#");
      if (anchorMarkerPos > 0)
      {
        dcUrlAnchor = dcUrl.substring(anchorMarkerPos);
        dcUrl = dcUrl.substring(0, anchorMarkerPos);
      }
      String regionPathBase = FileUtils.getName(dcUrl);
      String pageNumberStr = "0";
      int periodPos = regionPathBase.indexOf(".");
      if (periodPos > 0)
      {
        regionPathBase = regionPathBase.substring(0, periodPos);
        int dashPos = regionPathBase.indexOf("-");
        if (dashPos > 0)
        {
          pageNumberStr = regionPathBase.substring(dashPos + 1);
        }
      }

      String urlPrefix = binder.getLocal("ssUrlPrefix");
      // The prefix is appended directly in front of the relative URL, so a leading slash is
      // dropped to avoid a doubled separator.
      if (siteRelativeUrl.charAt(0) == '/')
      {
        siteRelativeUrl = siteRelativeUrl.substring(1);
      }
      // Worked example: prefix "/site/", relative "news/index.htm", region "r1", no other
      // parameters, page 3 and anchor kept gives "/site/news/index.htm?r1_dcPageNum=3#top"; other
      // original parameters sit between "?" and the page parameter, joined by "&".
      StringBuffer newDcUrl = new StringBuffer().append(urlPrefix).append(siteRelativeUrl).append("?");
      
      String pageNumberParamName = regionId + "_dcPageNum";
      // Lowercased names of parameters to leave out of the copied query string, so siterelativeurl
      // and the region's old page number are not carried over next to the new ones.
      Vector skipParamVector = new Vector();
      skipParamVector.add("siterelativeurl");
      skipParamVector.add(pageNumberParamName.toLowerCase());
      String additionalUrlParams = SSFileServiceHandler.getOriginalUrlParameters(binder, skipParamVector); 
      if (additionalUrlParams != null && additionalUrlParams.length() > 0)
      {
        newDcUrl.append(additionalUrlParams).append("&");
      }
      newDcUrl.append(pageNumberParamName).append("=").append(pageNumberStr);
      // Anchors are kept unless SSDCMultiPageStripAnchors is set true.
      if (StringUtils.convertToBool(
            SharedObjects.getEnvironmentValue("SSDCMultiPageStripAnchors"), false) == false)
      {
        newDcUrl.append(dcUrlAnchor);
      }
      binder.putLocal("dcUrl", newDcUrl.toString());
    }
	else if (filterName.equals("onValidateCheckinData"))
    {
      // Call one of the doValidateData() method on SSServiceHandler.
	  SSServiceHandler.validateCheckinData(ws, binder, cxt);
	}    
	else if (filterName.equals("onValidateStandardCheckinParams"))
    {
      // Do the filter designated post fixup.
      // This will be called on Service ServerApp_Action object.
      fixupWebsiteObjectTypeValues(binder);
      // check if we need to populate the topLevelFile.
      if (cxt instanceof Service)
      {
        // The handler is looked up by class name on the calling service; the null check skips
        // default-document population when none comes back.
        SSServiceHandler ssCompService = (SSServiceHandler)((Service)cxt).getHandler("jalvivex.SSServiceHandler");
        if (binder != null && ssCompService != null)
        {
          ssCompService.populateDefaultDocument(binder, ws, cxt);
        }
      }
    }
	else if (filterName.equals("afterPreprocessImportBatch"))
    {
      // preprocessArchiveBatchDocs
      preprocessArchiveBatchDocs(ws, binder, cxt);
    }
    else if (filterName.equals("afterImportBatch"))
    {
      // post-archive batch processing
      afterImportBatch(ws, binder, cxt);
    }
    else if (filterName.equals("afterExecuteExportQuery"))
    {
      // Used by Site Studio archive export to perform additional steps after
      // query execution.
      postProcessArchiveMasterSet(ws, binder, cxt);
    }
	else if (filterName.equals("onAddFiles"))
    {
	  // If project content is being modified by other than regular checkin then 
      // temporarily move the content management directory during checkin.
      String objectType = binder.getLocal(SSCommon.getWebsiteObjectTypeName());
      // Only checkins whose website object type is "Project" (case-insensitive) get the
      // content-management directory handling.
      if (objectType != null && objectType.equalsIgnoreCase("Project"))
      {
        handleProjectFileCheckin(binder, binder.getLocal("dDocName"));
      }
	}
	else if (filterName.equals("onPostAddFiles"))
    {
      // Reload the project file after add file for certain supported objects.
      String projectId = null;
      // Both stay null unless a non-autocheckin project revision is the latest one, and a null or
      // empty projectId skips navigation regeneration and the post-transaction cache entry.
      String projectDocName = null;
      String objectType = binder.getLocal(SSCommon.getWebsiteObjectTypeName());
      if (objectType != null && objectType.equalsIgnoreCase("Project"))
      {
        // Check if this is an autocheckin update which we deliberately do 
        // not want to handle like this.
        boolean isAutocheckin = StringUtils.convertToBool(binder.getLocal("ssIsAutoCheckin"), false);
        if (!isAutocheckin)
        {
          projectDocName = binder.getLocal("dDocName");
          // Returns a project ID only when this dID matches the latest revision of the docName, so
          // older revisions added later do not trigger a reload.
          projectId = reloadProjectFileIfLatest(ws, projectDocName, binder.getLocal("dID"));
        }
      }
      if (projectId != null && projectId.length() != 0)
      {
        // Navigation files are rebuilt before the docName is cached, so the post-transaction
        // reload can find the project by name.
        regenerateNavFiles(projectId);
		if (cxt != null && projectDocName != null && projectDocName.length() != 0)
		{
          // Remember the project so it can be reloaded after the transaction.
          cxt.setCachedObject("SSPostTransactionReloadProject", projectDocName);
		}
      }
	}
    else if (filterName.equals("onStartup"))
    {
      // Call SSServiceHandler.handleStartup().
      if (SSServiceHandler.handleStartup() == false)
      {
        // A value other than CONTINUE is returned when startup handling reports failure, so the
        // caller sees the failure instead of the normal result.
        return -1; 
      }
    }
	else if (filterName.equals("updateFileTimestamps"))
    {
      // Touch the timestamps of any queued paths.
      Object pathsObject = cxt.getCachedObject("SSPathsToTimestampTouch");
      // Paths are queued in the context by other code; each is touched and the vector is then
      // emptied in place, so a later callback on the same context does not touch them again.
      if (pathsObject != null && pathsObject instanceof Vector)
      {
        Vector pathVector = (Vector)pathsObject;
        for (int i = 0; i < pathVector.size(); i++)
        {
          SSCommon.timestampTouch((String)pathVector.elementAt(i), false);
        }
        pathVector.removeAllElements();
      }
	}
	else if (filterName.equals("createJalviVexTables"))
    {
      // Create and check the configuration for the JalviVex tables.
      String tableNames[] = ws.getTableList();
      // The preview table is created with dPreviewDir as its key column when not listed, and a
      // fresh Config row records it as current.
      String tableName = "SSPreviewCache";
      int preview_index = StringUtils.findStringIndexEx(tableNames, tableName, true);
      
      // Preview table.
      FieldInfo[] fi = new FieldInfo[3];
      // Arguments are name, column index, type code and maximum length; a positive length marks
      // the column fixed-length in createFieldInfo.
      fi[0] = createFieldInfo("dPreviewDir", 0, 6, 255); 
      fi[1] = createFieldInfo("dPreviewId", 1, 6, 32); 
      fi[2] = createFieldInfo("dCreateDate", 2, 5, 0);
      if (preview_index < 0)
      {
        ws.createTable(tableName, fi, new String[] {"dPreviewDir"});
        updateConfigTable(tableName);
      }
      else //tables exist
      {
        String[] versionInfo = new String[2];
        // versionInfo receives the stored dVersion and dValue so the branches below can pick an
        // upgrade path.
        boolean isCurrent = tableIsCurrentFormat(tableName, versionInfo);
        if (!isCurrent) //table needs to be updated
        {
          try
          {
            String dVersion = versionInfo[0];
            String dUpdateValue = versionInfo[1];
            
            if (dVersion != null && dVersion.length() != 0 && 
                dUpdateValue != null && dUpdateValue.length() != 0)
            {
              // Only the "7.0"/"2" layout is upgraded: the old previewcache directory under the
              // component data directory is deleted and the table dropped and recreated empty.
              if (dVersion.equals("7.0") && dUpdateValue.equals("2"))
              {
                //drop the old table and delete old files
                String weblayoutDir = SSCommon.getComponentDataDir();
                String oldPreviewDir = weblayoutDir + "previewcache";
                File oldFile = new File(oldPreviewDir);
                if (oldFile.isDirectory())
                {
                  FileUtils.deleteDirectory(oldFile, true);
                }
                ws.deleteTable(tableName);
                //recreate updated table                
                ws.createTable(tableName, fi, new String[] {"dPreviewDir"});
              }
              else if (dVersion.equals("7.0") && dUpdateValue.equals("1"))
              {
                // The "7.0"/"1" layout is only traced; the table is left as it is.
                String msg = "SSPreviewCache database table is an unsupported development version and cannot be upgraded!  " +
                "Please delete the SSPreviewCache table and restart the Content Server.";
                SystemUtils.trace("jalvivex", msg);
              }
            }
            else
            {
              // Reached when no Config row exists or either value is empty.
              String msg = "There is no configuration table entry for the SSPreviewCache table.  If you are upgrading a Site Studio version prior to 6.5 SP 3 then please delete the SSPreviewCache table and restart the Content Server.";
              SystemUtils.trace("jalvivex", msg);
            }  
          }
          catch (DataException e)
          {
            // The DataException is rethrown with a localized message key, carrying the original
            // message as its argument.
            String err = LocaleUtils.encodeMessage("csFailedToUpgradePreviewCacheTable", e.getMessage());
            throw new DataException (err);
          }
          
          // Runs after every non-current branch, including those that only trace a message, so the
          // next startup reads the table as current.
          updateConfigTable(tableName);          
        }
      }
      // Checked on every createJalviVexTables call, whether or not the preview table was just
      // created.
      createSiteAddressTable(ws);
	}
	else if (filterName.equals("doPreIndexingActions"))
    {
      // Used to do additional pre-indexing actions.
      if ((cxt instanceof IndexerWorkObject) && (binder != null))
      {
        // Only indexer work objects carry the WebChange event that doPreIndexingActions reads.
        doPreIndexingActions((IndexerWorkObject)cxt, binder);
      }
	}
    else if (filterName.equals("extraAfterConfigInit"))
    {
      // Check environment configuration values that need manipulation.
      checkUpperCaseColumns();
    }
    else if (filterName.equals("extraAfterServicesLoadInit"))
    {
      // A standalone application has no web tree to maintain, so the global.asa check is skipped
      // there.
      if (SSCommon.isStandAloneApplication() == false)
      {
        // Handle possible global.asa creation.
        checkGlobalAsaFile(ws, binder, cxt);
      }

      // Check that the configured URL name field exists if URL naming is enabled.
      String fieldName = SSCommon.getFriendlyNameFieldName();
      if (fieldName != null)
      {
        // The configured field name is matched against column 0 of DocMetaDefinition; a missing
        // field is reported as an error but startup continues.
        DataResultSet docMeta = SharedObjects.getTable("DocMetaDefinition");
        if (docMeta.isEmpty() == false)
        {
          Vector row = docMeta.findRow(0, fieldName);
          if (row == null)
            SystemUtils.error(new ServiceException(-1, 
              "Site Studio Configuration Error: The metadata field '" + fieldName + 
              "' referred to from the SSUrlFieldName configuration setting does not exist."), null);
        }
      }
    }
    else if (filterName.equals("editHttpResponseHeader"))
    {
      // The cast assumes the header-edit callback always arrives with a Service context.
      Service service = (Service)cxt;
      boolean cookies = false;
      boolean friendlyUrlNameField = false;
      boolean changeResponseCode = false;
      // Any one of the four flags set below is enough to rebuild the header block.
      boolean changeRespCodeHeaders = m_bChangeAccessDeniedHeaders;
      Properties newCookieProps = null;
      Object fieldObj;
      if ((fieldObj = service.getCachedObject("newCookieValues")) != null && fieldObj instanceof Properties)
      {
        newCookieProps = (Properties)fieldObj;
        if (newCookieProps.size() > 0)
          cookies = true;
      }

      String friendlyUrl = binder.getLocal("SS_FRIENDLY_URL");
      if (friendlyUrl != null && friendlyUrl.length() > 0)
      {
        friendlyUrlNameField = true;
      }

      String localData;
      // Only an SS_GET_PAGE request carrying a non-empty RedirectUrl gets its redirect status
      // replaced.
      if ((localData = binder.getLocal("IdcService")) != null && localData.equalsIgnoreCase("SS_GET_PAGE"))
      {
        if ((localData = binder.getLocal("RedirectUrl")) != null && localData.length() > 0)
        {
          changeResponseCode = true;
        }
      }

      if (cookies || friendlyUrlNameField || changeResponseCode || changeRespCodeHeaders)
      {
        Object httpWorkerObj;
        Object objBuffer;
        String outBufferStr;
        // Both the HTTP implementor and a StringBuffer response buffer must be cached; otherwise
        // the headers are left untouched.
        if ((httpWorkerObj = cxt.getCachedObject("HttpImplementor")) != null && 
            (objBuffer = cxt.getCachedObject("responseBuffer")) != null &&
             (objBuffer instanceof StringBuffer) && (httpWorkerObj instanceof ServiceHttpImplementor))
        {
          StringBuffer outBuffer = (StringBuffer)objBuffer;
          String outBufferUpper = outBuffer.toString().toUpperCase();
          String rc = "";
          // We are currently ignoring bodies returned, so skip past them.
          int pos = outBufferUpper.lastIndexOf("\r\n\r\n");
          if (pos >= 0)
          {
            outBufferStr = outBuffer.toString().substring(0, pos) + "\r\n";
          }
          else
          {
            outBufferStr = outBuffer.toString();
          }
          // The buffer is emptied and rebuilt from outBufferStr, since the framework sends
          // whatever it holds after the filter returns.
          outBuffer.setLength(0);
          
          if (changeResponseCode)
          {
          	// The first "303 See other" is swapped for SSHttpRedirectHeader, or "301 Moved
          	// Permanently" when that is unset; without a 303 the headers are copied unchanged.
          	String oldRespHeader = "303 See other";
          	String newRespHeader = SharedObjects.getEnvironmentValue("SSHttpRedirectHeader");
          	if (newRespHeader == null || newRespHeader.length() == 0)
          		newRespHeader = "301 Moved Permanently";
          	int innerPos = outBufferStr.indexOf(oldRespHeader); 
          	if (innerPos >= 0)
          	{
          	  outBuffer.append(outBufferStr.substring(0, innerPos));
          	  outBuffer.append(newRespHeader);
          	  outBuffer.append(outBufferStr.substring(innerPos + oldRespHeader.length()));
          	} else {
              outBuffer.append(outBufferStr);
            }
          }
          else
          {
            outBuffer.append(outBufferStr);
          }

          if (changeRespCodeHeaders)
          {
            String oldRespHeader = m_strOldAccessDeniedHeader;
          	String newRespHeader = m_strNewAccessDeniedHeader;
          	// Only the first occurrence of the configured access-denied text is replaced with
          	// m_strNewAccessDeniedHeader.
          	int innerPos = outBufferStr.indexOf(oldRespHeader);
            if (innerPos >= 0)
            {
              outBuffer.replace(innerPos, (innerPos + oldRespHeader.length()), newRespHeader); 
            }
          }

          
          if (cookies)
          {
            String cookieKey;
            String idValue;
            // Each cookie becomes one header, for example previewId=0 yields "Set-Cookie:
            // previewId=; path=/;", because a zero preview ID is sent as an empty value.
            for (Enumeration en = newCookieProps.keys(); en.hasMoreElements();)
            {
              cookieKey = (String)en.nextElement();
              idValue = (String)newCookieProps.get(cookieKey);
              if (cookieKey.equalsIgnoreCase("previewId") && idValue.equalsIgnoreCase("0"))
                idValue = "";
              outBuffer.append("Set-Cookie: ");
              outBuffer.append(cookieKey);
              outBuffer.append("=");
              outBuffer.append(StringUtils.encodeHttpHeaderStyle(idValue, true));
              outBuffer.append("; path=/;");
              outBuffer.append("\r\n");
            }
          }
          if (friendlyUrlNameField)
          {
            // The friendly URL is passed on as a custom header, encoded the same way as the cookie
            // values.
            outBuffer.append("SS_FRIENDLY_URL: ");
            outBuffer.append(StringUtils.encodeHttpHeaderStyle(friendlyUrl, true));
            outBuffer.append("\r\n");
          }
          // Restores the blank line that ends the header block; the body removed above is not
          // appended again.
          outBuffer.append("\r\n");
        }
      }
    }
    else if (filterName.equals("workflowReviewPrepareRedirect"))
    {
      // Check for workflow redirect URL based on resource configuration.
      onWorkflowReviewPrepareRedirect(binder, cxt);
    }
    
    return CONTINUE;
  }
  
  /**
   * Update global.asa for ASP
   */
  private void checkGlobalAsaFile(Workspace ws, DataBinder binder, ExecutionContext cxt)
  {
    // Output goes to a temporary file next to global.asa first; it replaces the real file only
    // when something changed and is deleted in every case by the finally block.
    String filePath = SharedObjects.getEnvironmentValue("WeblayoutDir") + 
                      SSCommon.WEBSITES_ROOT_FOLDER + "global.asa";
    String filePathTemp = SharedObjects.getEnvironmentValue("WeblayoutDir") + 
                          SSCommon.WEBSITES_ROOT_FOLDER + "global_asa.tmp";

    BufferedWriter writer = null;
    BufferedReader reader = null;
    boolean writeFileNeeded = false;
    Exception localException = null;
    try
    {
      String hydraAddr = SharedObjects.getEnvironmentValue("SSASPServerAddress");
      if (hydraAddr == null || hydraAddr.length() == 0)
      {
        // Default to the local address, taking the port from HttpServerAddress when given.
        hydraAddr = "127.0.0.1";
        String httpServerAddress = SharedObjects.getEnvironmentValue("HttpServerAddress");
        if (httpServerAddress != null && httpServerAddress.length() > 0)
        {
          // Lookup address and port to configure when provided.
          int colonPos = httpServerAddress.indexOf(":");
          if (colonPos > 0 && (colonPos + 1) < httpServerAddress.length())
          {
            String portStr = httpServerAddress.substring(colonPos + 1);
            hydraAddr = hydraAddr + ":" + portStr;
          }
        }
      }
      else if (hydraAddr.equalsIgnoreCase("HttpServerAddress"))
      {
        hydraAddr = SharedObjects.getEnvironmentValue("HttpServerAddress");
      }

      String hydraServer = hydraAddr;
      String intradocPort = SharedObjects.getEnvironmentValue("IntradocServerPort");
      int colonPos = hydraServer.indexOf(":");
      if (colonPos > 0)
      {
        hydraServer = hydraServer.substring(0, colonPos);
      }

      String hydraAddrStr = "socket:" + hydraServer + ":" + intradocPort;
      String webRoot = DocumentPathBuilder.getRelativeWebRoot();
      String httpProtocol;
      if(StringUtils.convertToBool(SharedObjects.getEnvironmentValue("UseSSL"), false) == true)
      {
        httpProtocol = "https://" ;
      }
      else
      {
        httpProtocol = "http://" ;
      }
      String hydraRootStr = httpProtocol + hydraAddr + webRoot;
      String hydraAddrKey = "ssIdcReference";
      String hydraRootKey = "ssIdcWebRoot";
      String startName = "Application_OnStart";
      String endName =   "End Sub";

      File fd = new File(filePath);
      writer = new BufferedWriter(new FileWriter(filePathTemp));
      // A missing file gets a complete script block containing only the two Application settings
      // inside the start sub.
      if (fd.exists() == false)
      {
        // This is a new file being created to serve our purpose.
        writer.write("<SCRIPT LANGUAGE=vbscript runat=server>");
        writer.newLine();
        writer.write("Sub " + startName);
        writer.newLine();
        writer.write("Application(\"" + hydraAddrKey + "\") = " + 
                     "\"" + hydraAddrStr + "\"");
        writer.newLine();
        writer.write("Application(\"" + hydraRootKey + "\") = " + 
                     "\"" + hydraRootStr + "\"");
        writer.newLine();
        writer.write(endName);
        writer.newLine();
        writer.write("</SCRIPT>");
        writer.newLine();
        writer.close();
        writeFileNeeded = true;
      }
      else
      {
        // Parse it to write the custom settings required.
        reader = new BufferedReader(new FileReader(filePath));
        boolean inStartSub = false;
        boolean hasHydraRef = false;
        boolean hasHydraRoot = false;
        String line = reader.readLine();
        while(line != null)
        {
          if (inStartSub)
          {
            int pos = -1;
            // Key matches require the key past the first character of the line, as in
            // Application("ssIdcReference") = "...".
            if ((pos = line.indexOf(hydraAddrKey)) > 0)
            {
              hasHydraRef = true;
              boolean writeLine = true;
              // The search starts one character past the key to skip its closing quote, so quote1
              // finds the value's opening quote; an unchanged value leaves the line and
              // writeFileNeeded as they are.
              int quote1 = line.indexOf("\"", pos + hydraAddrKey.length() + 1);
              if (quote1 != -1 && quote1 < (line.length() - 1))
              {
                int quote2 = line.indexOf("\"", quote1 + 1);
                if (quote2 != -1)
                {
                  String currentValue = line.substring(quote1+1,quote2);
                  if (currentValue.compareTo(hydraAddrStr)==0)
                  {
                    writeLine = false;
                  }
                }
              }
              if (writeLine)
              {
                writeFileNeeded = true;
                line = "Application(\"" + hydraAddrKey + "\") = " + 
                       "\"" + hydraAddrStr + "\"";
              }
            }
            else if ((pos = line.indexOf(hydraRootKey)) > 0)
            {
              hasHydraRoot = true;
              boolean writeLine = true;
              int quote1 = line.indexOf("\"", pos + hydraRootKey.length() + 1);
              if (quote1 != -1 && quote1 < (line.length() - 1))
              {
                int quote2 = line.indexOf("\"", quote1 + 1);
                if (quote2 != -1)
                {
                  String currentValue = line.substring(quote1 + 1,quote2);
                  if (currentValue.compareTo(hydraRootStr) == 0)
                  {
                    writeLine = false;
                  }
                }
              }
              if (writeLine)
              {
                writeFileNeeded = true;
                line = "Application(\"" + hydraRootKey + "\") = " + 
                       "\"" + hydraRootStr + "\"";
              }
            }
            else if (line.indexOf(endName) >= 0)
            {
              if (hasHydraRef == false)
              {
                // Write new line for hydra reference.
                writer.write("Application(\"" + hydraAddrKey + "\") = " + 
                             "\"" + hydraAddrStr + "\"");
                writer.newLine();
                writeFileNeeded = true;
              }
              if (hasHydraRoot == false)
              {
                // Write new line for hydra root.
                writer.write("Application(\"" + hydraRootKey + "\") = " + 
                             "\"" + hydraRootStr + "\"");
                writer.newLine();
                writeFileNeeded = true;
              }
              // Exiting the sub now, so clear flag.
              inStartSub = false;
            }
          }
          else
          {
            // Entering the start sub enables the replacement logic for the following lines.
            if ((line.indexOf(startName)) > 0)
            {
              // Now we can detect changes and affect when needed.
              inStartSub = true;
            }
          }
          // Each line, replaced or not, is copied after any inserted lines, keeping the original
          // order.
          writer.write(line);
          writer.newLine();
          line = reader.readLine();
        }
        writer.close();
      }
      
      // Without any change the real global.asa is left untouched and only the temporary file is
      // removed.
      if (writeFileNeeded)
      {
        // Copy over old one.
        FileUtils.copyFile(new File(filePathTemp), new File(filePath), true);
      }
    }
    catch (Exception e)
    {
      // Failures are collected instead of thrown; a close failure in the finally block overwrites
      // an earlier one, and a single error is logged at the end.
      localException = e;
    }
    finally
    {
      try
      {
        if (writer != null)
        {
          // Also runs after the normal-path close above; closing an already closed BufferedWriter
          // has no effect.
          writer.close();
        }
      }
      catch(IOException e)
      {
        localException = e;
      }
      
      try
      {
        if (reader != null)
        {
          reader.close();
        }
      }
      catch(IOException e)
      {
        localException = e;
      }
      
      FileUtils.deleteFile(filePathTemp);  
    }
    if (localException != null)
    {
      SystemUtils.error(localException, "Unable to create the global.asa file for JalviVex ASP support.");
    }
  }
  
  /**
   * Check to see if a table is in its current format, as specified by 
   * the "7.5" variables.  Should be used to check if the database
   * table needs to be updated or not.
   */
  private boolean tableIsCurrentFormat(String tableName, String[] versionInfo) throws DataException
  {
    // Cleared first so the caller sees nulls when no Config row exists.
    versionInfo[0] = null;
    versionInfo[1] = null;
    // Config rows are keyed by dName equal to the table name, as written by updateConfigTable.
    String queryStr = "SELECT dVersion, dValue FROM Config WHERE dName='"+tableName+"'";
    ResultSet rset = m_workspace.createResultSetSQL(queryStr);
    if (rset == null || rset.isEmpty())
    {
      String msg = "No config table version information for the '" + tableName + "' table.";
      SystemUtils.trace("jalvivex", msg);
      return false;
    }
    rset.first();
    versionInfo[0] = ResultSetUtils.getValue(rset, "dVersion");
    versionInfo[1] = ResultSetUtils.getValue(rset, "dValue");
    if (versionInfo[0] == null || !versionInfo[0].equals(m_currentVersion))
    {
      return false;
    }
    else if (versionInfo[1].compareTo(m_currentUpdateValue) < 0)
    {
      return false;
    }
    return true;
  } 
  
  /**
   * Update the Config table with the specified table name.  This first 
   * deletes any existing row, then inserts the up-to-date table information.
   */
  protected void updateConfigTable(String tableName) throws DataException
  {
    // The existing row is deleted before inserting, so each table keeps at most one Config row in
    // the DevUpdate section.
    String queryStr = "SELECT dVersion, dValue FROM Config WHERE dName='"+tableName+"'";
    ResultSet rset = m_workspace.createResultSetSQL(queryStr);
    if (rset != null && !rset.isEmpty())
    {
      queryStr = "DELETE from Config WHERE dName='"+tableName+"'";
      m_workspace.executeSQL(queryStr);
    }
    queryStr = "INSERT INTO Config " +
               "(dSection, dName, dVersion, dValue) values " + "('DevUpdate', '" +
               tableName + "', '" + m_currentVersion + "', '" +
               m_currentUpdateValue + "')";
    m_workspace.executeSQL(queryStr);
  }
  
  /**
   * Helper method for creating the FieldInfo needed for 
   * creation of Content Server tables.
   */
  public FieldInfo createFieldInfo(String fieldName, int index, 
         int type, int maxLen)
  {
    FieldInfo fieldInfo = new FieldInfo();
    fieldInfo.m_name = fieldName;
    fieldInfo.m_index = index;
    fieldInfo.m_type = type;
    fieldInfo.m_maxLen = maxLen;
    // A positive maximum length marks the column fixed-length; zero, as used for dates, leaves it
    // variable.
    if (fieldInfo.m_maxLen > 0)
    {
      fieldInfo.m_isFixedLen = true;
    }
    else
    {
      fieldInfo.m_isFixedLen = false;
    }
    return fieldInfo;
  }
  
  /**
   * Used to do additional pre-indexing actions required by Site Studio.
   */
  protected void doPreIndexingActions(IndexerWorkObject idcObject, 
                                      DataBinder binder)
  {
    // The cast assumes the indexer work object is also an ExecutionContextAdaptor, which holds the
    // cached WebChange.
    ExecutionContextAdaptor cxt = (ExecutionContextAdaptor)idcObject;
    WebChange webEvent = (WebChange)cxt.getCachedObject("WebChange");
    if (webEvent == null)
      return;
    // Only '+' changes in release states 'R' or 'U' are handled; all other events return without
    // touching the result set.
    boolean isPostRelease = (webEvent.m_dReleaseState == 'R');
    boolean isPreRelease = (webEvent.m_dReleaseState == 'U');
	  
    if (webEvent.m_change == '+' && (isPreRelease || isPostRelease))
    {
      DataResultSet drset = (DataResultSet)binder.getResultSet("DOC_INFO");
      if (drset != null)
      {
        // Save current row.
        int currentRow = drset.getCurrentRow();
        String webObjectKey = SSCommon.getWebsiteObjectTypeName();
        while ((drset != null) && drset.isRowPresent())
        {
          String valStr = ResultSetUtils.getValue(drset, webObjectKey);
          // Check for fragment.
          if ((valStr != null) && valStr.equalsIgnoreCase("Fragment"))
          {
            String dStatus = ResultSetUtils.getValue(drset, "dStatus");
            // Fragments in the 'R' state are always deployed; in the 'U' state only once their
            // dStatus is DONE.
            if (isPostRelease || (isPreRelease && (dStatus != null) && dStatus.equalsIgnoreCase("DONE")))
            {
              deployFragmentLibrary(idcObject, binder, drset);
            }
          }
          drset.next();
        }
        // Restore current row.
        drset.setCurrentRow(currentRow);
      }   
    }    
 }
  
 protected void deployFragmentLibrary(IndexerWorkObject idcObject, DataBinder binder,
           DataResultSet drset)
 {
  // Perform zip file processing for fragments as needed.
  boolean checkinAutodeploy = !SharedObjects.getEnvValueAsBoolean("SSDisableCheckinDeployments", false);
  if (checkinAutodeploy == true)
  {
    boolean isPrimaryFile = StringUtils.convertToBool(ResultSetUtils.getValue(drset, "dIsPrimary"), false);
    if (isPrimaryFile == false)
	{
      // If not a primary alternate file then we do not auto-deploy assets.
      return;
    }  
    
    try
    {
      DataBinder binderInstance = new DataBinder();
      // The current row is copied into a fresh binder, so unzipping uses that row's values rather
      // than the indexer's binder.
      SSCommon.mapResultSet(drset, binderInstance, false);
      SSServiceHandler.unzipFragmentAssets(binderInstance);     
    }
    catch(Exception e)
    {
      // Failures are printed and logged with the docName from the indexer's binder, and indexing
      // goes on.
      String fragName = binder.getAllowMissing("dDocName");
      String msg = LocaleUtils.encodeMessage("csFailedAutoDeployFragments", e.getMessage(), fragName);
      System.out.println(LocaleResources.localizeMessage(msg, idcObject));
      SystemUtils.error(null, msg);
    }
  }  
 }
 
  /**
   * Runs the project checkin switch through a newly created service's handler; errors are logged
   * and not rethrown, so the checkin continues.
   */
  protected void handleProjectFileCheckin(DataBinder binder, String docName)
  {
    try
    {
      if (docName == null || docName.length() <= 0)
      {
        return;
      }
    
      Service s = SSCommon.createService();
      SSServiceHandler ssCompService = (SSServiceHandler) s.getHandler("jalvivex.SSServiceHandler");
      if (ssCompService != null)
      {
        // Handle reload of the project that may not be automatic and so 
        // may prevent metadata from propagating automatically to collection.
        ssCompService.doProjectFileCheckinSwitch(binder, docName);
      }
    }
    catch (Exception e)
    {
      SystemUtils.error(e, "!csProjectCheckinException");
    }
  }
  
  /**
   * Returns the project ID from loadProjectEx, or null when the name is empty, the dID is not the
   * latest revision, no handler is found or an exception is logged.
   */
  protected String reloadProjectFileIfLatest(Workspace ws, String docName, String dID)
  {
    String projectId = null;
    try
    {
      if (docName == null || docName.length() <= 0)
      {
        return projectId;
      }
    
      Service s = SSCommon.createService();
      SSHierarchyServiceHandler ssCompService = (SSServiceHandler) s.getHandler("jalvivex.SSServiceHandler");
      if (ssCompService != null)
      {
        String latestID = SSCommon.getLatestDocumentID(ws, docName);
        if (dID != null && latestID != null && dID.equals(latestID))
        {
          // Handle reload of the project that is latest and so may prevent 
          // metadata from propagating automatically to collection.
          projectId = ssCompService.loadProjectEx(docName, null, true, true, null);
        }
      }
    }
    catch (Exception e)
    {
      SystemUtils.error(e, "!csProjectReloadException");
    }
    return projectId;
  }
  
  /**
   * siteId is placed in the new service's binder before generateNavJS runs, for handler code that
   * reads it from there.
   */
  protected void regenerateNavFiles(String projectId)
  {
    try
    {
      if (projectId == null || projectId.length() == 0)
      {
        return;
      }
    
      Service s = SSCommon.createService();
      if (s != null)
      {
        if (s.getBinder() != null)
        {
          s.getBinder().putLocal("siteId", projectId);
        }
        SSHierarchyServiceHandler ssCompService = (SSServiceHandler) s.getHandler("jalvivex.SSServiceHandler");
        if (ssCompService != null)
        {
          // Just regenerate and deploy the navigation files for this project.
          ssCompService.generateNavJS(projectId, false);
        }
      }
    }
    catch (Exception e)
    {
      SystemUtils.error(e, "!csProjectReloadException");
    }
  }  
  
  /**
   * Check if the UpperCaseColumns environment value needs to be manipulated
   * to include the Site Studio required values.
   */
  protected void checkUpperCaseColumns()
  {
    // The check is on by default and only matters when DatabasePreserveCase is true.
    if (SharedObjects.getEnvValueAsBoolean("SSEnableUpperCaseColumnsCheck", true))
    {
      // Only do this if configured databases to be preserve case.
      if (SharedObjects.getEnvValueAsBoolean("DatabasePreserveCase", false))
      {
        String upperCaseColumns = SharedObjects.getEnvironmentValue("UpperCaseColumns");
        boolean modifiedValues = false;
        if (upperCaseColumns == null)
        {
          // Worked example: with UpperCaseColumns unset the value starts as "dDocName,dProjectID",
          // then the region definition name is appended, giving "dDocName,dProjectID,<region
          // name>", which is written back to the environment.
          upperCaseColumns = "dDocName,dProjectID";
          modifiedValues = true;
        }
        String regionDefName = SSCommon.getRegionDefinitionName();
        Vector vect = StringUtils.parseArray(upperCaseColumns, ',', '^');
        // The region definition name is added only when the list already contains dDocName; the
        // contains test is case-sensitive.
        if (vect.contains("dDocName") && vect.contains(regionDefName) == false)
        {
          vect.add(regionDefName);
          upperCaseColumns = StringUtils.createString(vect, ',', '^');
          modifiedValues = true;
        }
        if (modifiedValues)
        {
          SharedObjects.putEnvironmentValue("UpperCaseColumns", upperCaseColumns);   
          SystemUtils.trace("jalvivex", 
              "Set UpperCaseColumns environment value: " + upperCaseColumns);
        }
      }
    }
  }

  /**
   * Perform operations needed on a DataResultSet after an archive export
   * query is executed.  This will cache projects found in the exported
   * set temporarily.
   */
  protected void postProcessArchiveMasterSet(Workspace ws, DataBinder binder, ExecutionContext cxt)
  {
    try
    {
      // The export query's result set is cached in the context; its cursor is restored in the
      // finally block so the archiver continues from where it was.
      DataResultSet masterSet = (DataResultSet)cxt.getCachedObject("batchMasterSet");
      if (masterSet != null && masterSet.isEmpty() == false)
      {
        int original_row = masterSet.getCurrentRow();
        try
        {
          // Get projects and save out temporarily.
          Hashtable revIdToDocNameMap = new Hashtable();
          // Maps revision class IDs to project docNames, so each exported row that belongs to a
          // project can be found by its dRevClassID.
          SSHierarchyServiceHandler.populateRevClassIDToDocNameMap(revIdToDocNameMap);
          FieldInfo fi = new FieldInfo();
          // first() must succeed and dRevClassID must exist before rows are scanned; fi.m_index
          // then gives the column to read on each row.
          boolean containsRevId = masterSet.first() && masterSet.getFieldInfo("dRevClassID", fi);
          if (containsRevId && revIdToDocNameMap.size() > 0)
          {
            masterSet.first();
            while (masterSet.isRowPresent())
            {
              String revId = masterSet.getStringValue(fi.m_index);
              String projectDocName = (String)revIdToDocNameMap.get(revId);
              if (projectDocName != null)
              {
                // Pending site edits of each exported project are committed so the export carries
                // the latest project content.
                saveTempProject(projectDocName);
              }
              masterSet.next();
            }
          }
        }
        finally
        {
          // Restore current row after operations.
          masterSet.setCurrentRow(original_row);      
        }
      }
    }
    catch(Exception e)
    {
      // Catch all.
      e.printStackTrace();
    }
  }
  
  /**
   * Handle saving of temporary project.
   */
  protected void saveTempProject(String projectDocName)
  {
    try
    {
	  if (projectDocName == null || projectDocName.length() <= 0)
      {
	    return;
      }
    
      // Commits pending site changes for the project through a newly created service's handler;
      // errors are printed and swallowed.
      Service s = SSCommon.createService();
      SSHierarchyServiceHandler ssCompService = (SSServiceHandler) s.getHandler("jalvivex.SSServiceHandler");
      if (ssCompService != null)
      {
        ssCompService.commitSiteChangesByDocName(projectDocName);
      }
	}
	catch (Exception e)
	{
	  // Catch all.
      e.printStackTrace();
	}
  }
  
  /**
   * Preprocess the documents selected for checked in.
   */
  protected void preprocessArchiveBatchDocs(Workspace ws, DataBinder binder, ExecutionContext cxt)
  {
    // Batch entries are Properties objects, one per revision to import, and the Vector is edited
    // in place by the helpers below.
    Vector currentImportDocs = (Vector)cxt.getCachedObject("currentImportDocs");
    if (currentImportDocs == null || currentImportDocs.size() == 0)
    {
      //Nothing checked in, so we don't need to do anything here.
      return;
    }
    
    String curBatchDir = (String)cxt.getCachedObject("batchDir");
    String curBatchFileName = (String)cxt.getCachedObject("batchFileName");
    String curMetaFileName = (String)cxt.getCachedObject("metaFileName");
    String curFileNumber = (String)cxt.getCachedObject("fileNumber");
    
    String archiveType = null;
    String preserveAssociations = null;
    String preserveContent = null;
    String preferArchiveDocs = null;
    String preserveEnvProps = null;
    boolean isAutoImport = false;
    
    ArchiveHandler arcHandler = (ArchiveHandler)cxt.getCachedObject("ArchiveHandler");
    if (arcHandler != null)
    {
      DataBinder archiverData = arcHandler.getDataBinder();
      if (archiverData != null)
      {
        archiverData.getLocal("aArchiveName");
      }
      // The archive's own settings choose which preprocessing steps run; without an archive
      // handler none of the import-only steps below run.
      DataBinder archiveData = arcHandler.getArchiveData();
      if (archiveData != null)
      {
        archiveType = archiveData.getLocal("ssArchiveType");
        preserveAssociations = archiveData.getLocal("ssPreserveAssociations");
        preserveContent = archiveData.getLocal("ssPreserveContent");
        preferArchiveDocs = archiveData.getLocal("ssPreferArchiveDocs");
        preserveEnvProps = archiveData.getLocal("ssPreserveEnvironmentProperties");
        // Check if this is auto-import from archiver binder.
        isAutoImport = StringUtils.convertToBool(archiverData.getLocal("IsAutoImport"), false);
      }
    }
    
    // Checkin any projects in the batch directly.
    checkinProjectsInArchiveBatchDocs(cxt, currentImportDocs);
    
    if (archiveType != null)
    {
      if (archiveType.equalsIgnoreCase("import"))
      {
        if (SharedObjects.getEnvValueAsBoolean("SSImportOnlyLatestRevs", false))
        {
          filterOutNonLatestRevsInArchiveBatch(currentImportDocs, null);
        }
                      
        // Always preserve environement properties by default unless turned off.
        boolean bPreserveAssociations = StringUtils.convertToBool(preserveAssociations, false);
        // Environment properties are preserved unless ssPreserveEnvironmentProperties is set
        // false; associations only when explicitly true.
        boolean bPreserveEnvironmentProperties = StringUtils.convertToBool(preserveEnvProps, true);
        if (bPreserveAssociations || bPreserveEnvironmentProperties)
        {
          preprocessProjectsInArchiveBatchDocs(ws, currentImportDocs, bPreserveAssociations, bPreserveEnvironmentProperties);
        }
        
        boolean autoAssignLabel = false;
        if (isAutoImport)
        {
          autoAssignLabel = SharedObjects.getEnvValueAsBoolean("SSAutoAssignProjectRevLabelOnAutoImport", true);
        }        
        // Project entries get their dates pushed past the repository's latest revision so they are
        // not refused as stale.
        preprocessArchiveBatchToPreferBatchDocs(ws, currentImportDocs, 
                                                new String[]{"Project"}, autoAssignLabel);
                      
        if (StringUtils.convertToBool(preserveContent, false))
        {
          // Content preservation runs before the all-type date fixup, so content entries removed
          // here are not adjusted.
          preprocessContentInArchiveBatchDocs(ws, currentImportDocs);
        }
        if (StringUtils.convertToBool(preferArchiveDocs, false))
        {
          autoAssignLabel = false;
          if (isAutoImport)
          {
            autoAssignLabel = SharedObjects.getEnvValueAsBoolean("SSAutoAssignDocRevLabelsOnAutoImport", true);
          }
          preprocessArchiveBatchToPreferBatchDocs(ws, currentImportDocs, null, autoAssignLabel);
        }
      }
    }
  }

  /**
   * Filter out non-latest revisions documents to prevent checkin problems.
   */
  protected void filterOutNonLatestRevsInArchiveBatch(Vector batchFiles, String[] preferImports)
  {
    String objectTypeKey = SSCommon.getWebsiteObjectTypeName();
    String prevDocName = "";
    Properties fileData = null;
    // Walks backwards so removals do not shift unvisited indexes; an entry is dropped when the
    // next surviving entry has the same docName, keeping the last of each adjacent run. Worked
    // example: [A r1, A r2, B r1] becomes [A r2, B r1].
    for (int i = batchFiles.size() - 1; i >= 0; i--)
    {
      fileData = (Properties)batchFiles.elementAt(i);
      if (fileData != null)
      {
        String docName = fileData.getProperty("dDocName");
        if (docName != null)
        {
          if (docName.equalsIgnoreCase(prevDocName))
          {
            boolean removeDoc = true;
            // With preferImports given, duplicates are removed only when their object type is one
            // of the listed types; others keep all revisions.
            if (preferImports != null)
            {
              // Do not remove revisions that match given object type.
              removeDoc = false;
              String objectType = fileData.getProperty(objectTypeKey);
              if (objectType != null)
              {
                for (int j = 0; j < preferImports.length; j++)
                {
                  String preferedType = preferImports[j];
                  if (preferedType != null && preferedType.equalsIgnoreCase(objectType))
                  {
                    // Remove duplicate anyway as its a match.
                    removeDoc = true;
                    break;
                  }
                }
              }
            }
            if (removeDoc)
            {
              String revNum = fileData.getProperty("dRevLabel");
              String msgText = LocaleUtils.encodeMessage("csBatchItemRemoval", null, docName, revNum);
              SystemUtils.infoEx(msgText, "archiver");
              batchFiles.removeElementAt(i);
            }
          }
          // Entries with no Properties or no docName leave prevDocName unchanged, so they do not
          // break a run.
          prevDocName = docName;
        }
      }
    }  	
  }

  /**
   * Checkin projects directly during the archive preprocess phase rather
   * than when checkin occurs.
   */
  protected void checkinProjectsInArchiveBatchDocs(ExecutionContext cxt, Vector batchFiles)
  {
    String objectTypeKey = SSCommon.getWebsiteObjectTypeName();
    String docName;
    
    // Explicitly checkin any projects in the batch before doing any other 
    // part of the archive import.
    Hashtable projectFiles = new Hashtable();
    // The Hashtable keeps one entry per docName, so each project is committed once however many
    // revisions the batch holds.
    for (int i = 0; i < batchFiles.size(); i++)
    {
      Properties fileData = (Properties)batchFiles.elementAt(i);
      if (fileData != null)
      {
        String objectType = fileData.getProperty(objectTypeKey);
        if (objectType != null && objectType.equalsIgnoreCase("Project"))
        {
          docName = fileData.getProperty("dDocName");
          if (docName != null)
          {
            projectFiles.put(docName, fileData);
          }
        }
      }
    }
    Enumeration en = projectFiles.keys();
    while (en.hasMoreElements())
    {
      // Attempt to save any temporary project edits
      docName = (String)en.nextElement();
      saveTempProject(docName);
    }
    
    // Save projects to cache to reload them after the import.
    if (projectFiles.isEmpty() == false)
    {
      Vector projectDocNames = new Vector();
      for (Enumeration en2 = projectFiles.keys(); en2.hasMoreElements();)
      {
        String docName2 = (String)en2.nextElement();
        if (docName2 != null && docName2.length() != 0)
        {
          // Add docNames to pending list for processing later.
          projectDocNames.addElement(docName2);
        }      
      }

      // afterImportBatch reads this list to reload the projects once the import finishes.
      if (cxt != null)
        cxt.setCachedObject("SSArchiveBatchProjects", projectDocNames);
    }
  }
  
  /**
   * Preprocess the projects being checked in, to include preserving
   * any local settings in the project and filter out redundant projects.
   */
  protected void preprocessProjectsInArchiveBatchDocs(Workspace ws,
    Vector batchFiles, boolean preserveAssociations, 
    boolean preserveEnvironmentProperties)
  {
    String objectTypeKey = SSCommon.getWebsiteObjectTypeName();
    String docName;
    // Pull the project entries out of the batch, keeping the last entry 
    // for each docName.
    Hashtable projectFiles = new Hashtable();
    // Every project entry is pulled out of the batch and the last one per docName kept; i is
    // stepped back after each removal so the element that moved into slot i is still checked.
    for (int i = 0; i < batchFiles.size(); i++)
    {
      Properties fileData = (Properties)batchFiles.elementAt(i);
      if (fileData != null)
      {
        String objectType = fileData.getProperty(objectTypeKey);
        if (objectType != null && objectType.equalsIgnoreCase("Project"))
        {
          docName = fileData.getProperty("dDocName");
          if (docName != null)
          {
            Properties oldFileData = (Properties)projectFiles.get(docName);
            if (oldFileData != null)
            {
              String msgText = LocaleUtils.encodeMessage("csBatchProjectRemoval", null, docName, 
                oldFileData.getProperty("dRevLabel"));
              SystemUtils.infoEx(msgText, "archiver");
            }
            projectFiles.put(docName, fileData);
            batchFiles.removeElementAt(i);
            i--;
          }
        }
      }
    }
    // Put projects back in front to make sure they exist before any 
    // other checkin happens during import.
    int j = 0;
    // Surviving project entries are inserted at the front, in the Hashtable's enumeration order
    // rather than batch order, with checkin flags added per the preserve options.
    for (Enumeration en2 = projectFiles.elements(); 
         en2.hasMoreElements(); j++)
    {
      Properties fileData = (Properties)en2.nextElement();
      if (preserveAssociations)
      {
        // Preserve any site state (e.g. active page, defaults)
        fileData.put("ssPreserveAssociationsDuringCheckin", "1");
      }
      if (preserveEnvironmentProperties)
      {
        // Preserve any local environment properties (e.g. publishing/cache properties)
        fileData.put("ssPreserveEnvironmentPropertiesDuringCheckin", "1");
      }
      batchFiles.insertElementAt(fileData, j);
    }
  }
  
  /**
   * Handle requirement to preserve content rather than overwrite.
   */
  protected void preprocessContentInArchiveBatchDocs(Workspace ws, Vector batchFiles)
  {
    String objectTypeKey = SSCommon.getWebsiteObjectTypeName();
    // Filter out any static main content files in the archive if they exist,
    // so only newer content files are imported when requested.
    String lastFileName = null; // Filter out duplicate docNames.
    // A content entry is kept only when its docName differs from lastFileName and no revision
    // exists in the repository; otherwise it is removed, logged and remembered in lastFileName. A
    // DataException from the lookup keeps the entry.
    for (int i = 0; i < batchFiles.size(); i++)
    {
      Properties fileData = (Properties)batchFiles.elementAt(i);
      if (fileData != null)
      {
        String objectType = fileData.getProperty(objectTypeKey);
        if (objectType != null && (objectType.equalsIgnoreCase("Native Document") ||
                objectType.equalsIgnoreCase("Data File")))
        {          
          // This is main content, so preserve existing content if its up-to-date.
          String docName = fileData.getProperty("dDocName");
          if (docName != null)
          {
            try
            {
              // Prevent multiple revisions from being imported for same file.
              if ((lastFileName == null || !lastFileName.equals(docName)) && !ssDocumentExists(ws, docName))
              {
                // Content is new so allow this to be checked in.
                continue;
              }
              // Otherwise remove this revision from the import.
              lastFileName = docName;
              String msgText = LocaleUtils.encodeMessage("csPreservingContentRemoval", null, docName, 
                fileData.getProperty("dRevLabel"));
              SystemUtils.infoEx(msgText, "archiver");
              batchFiles.removeElementAt(i);
              i--;
            }
            catch (DataException ex)
            {
              ex.printStackTrace();
            }
          }
        }
      }
    }
  }
  
  /**
   * Filter out any archive imports that will not be allowed due to no 
   * revision date change.
   */
  protected void preprocessArchiveBatchToPreferBatchDocs(Workspace ws, 
     Vector batchFiles, String preferImports[], boolean autoAssignRevLabel)
  {
    // Filter out all but latest revision.
    filterOutNonLatestRevsInArchiveBatch(batchFiles, preferImports);
    // Check if dates being checked in is up-to-date and can be imported.
    for (int i = 0; i < batchFiles.size(); i++)
    {
      Properties fileData = (Properties)batchFiles.elementAt(i);
      checkOrFixupDateToForceCheckin(ws, fileData, preferImports, 
                                     autoAssignRevLabel);
    }      
  }
  
  protected void checkOrFixupDateToForceCheckin(Workspace ws, 
    Properties fileData, String[] preferImports, boolean autoAssignRevLabel)
  {
    // Check if the UseRevisionCreateDate config value is set to true
    boolean useRevisionCreateDate = SharedObjects.getEnvValueAsBoolean("UseRevisionCreateDate", false);
    
    // Entries with no docName, or whose type is not listed when preferImports is given, are left
    // as they are.
    if (fileData == null)
      return;
    
    String docName = fileData.getProperty("dDocName");
    
    // Check object type if filter specified.
    boolean doFixup = true;
    if (preferImports != null)
    {
      // Do not fixup revisions that don't match given object types.
      doFixup = false;
      String objectTypeKey = SSCommon.getWebsiteObjectTypeName();
      String objectType = fileData.getProperty(objectTypeKey);
      if (objectType != null)
      {
        for (int j = 0; j < preferImports.length; j++)
        {
          String preferedType = preferImports[j];
          if (preferedType != null && preferedType.equalsIgnoreCase(objectType))
          {
            doFixup = true; // A usable match.
            break;
          }
        }
      }
    }
    if (docName == null || !doFixup)
    {
      return;
    }    
    try
    {
      // Lookup the latest docinfo and compare to what we want to checkin.
      Properties docInfo = new Properties();
      // Nothing is adjusted when the document has no revision yet, since a new document cannot
      // conflict on dates.
      if (ssGetLatestDocInfo(ws, docName, docInfo) == false)
      {
        return;
      }
      
      boolean useCreateDate = false;
      Date fileInDate;
      Date latestDocInDate;
      if (useRevisionCreateDate)
      {
        // Using create date may have weird side-effects so we will attempt this 
        // only when useRevisionCreateDate environment flag is set to "true".
        String fileInDateStr = fileData.getProperty("dCreateDate");
        String latestDocInDateStr = docInfo.getProperty("dCreateDate");
        
        // dCreateDate is used only when UseRevisionCreateDate is true and both revisions have one;
        // otherwise dInDate is compared.
        if (fileInDateStr != null &&
            fileInDateStr.length() > 0 &&
            latestDocInDateStr != null &&
            latestDocInDateStr.length() > 0)
        {
          useCreateDate = true;
          fileInDate = LocaleUtils.m_odbcDateFormat.parseDate(fileInDateStr,null,null);
          latestDocInDate = LocaleUtils.m_odbcDateFormat.parseDate(latestDocInDateStr,null,null);
        }
        else
        {
          // Fallback to using inDate.
          String fileInDateStr2 = fileData.getProperty("dInDate");
          String latestDocInDateStr2 = docInfo.getProperty("dInDate");
          fileInDate = LocaleUtils.m_odbcDateFormat.parseDate(fileInDateStr2,null,null);
          latestDocInDate = LocaleUtils.m_odbcDateFormat.parseDate(latestDocInDateStr2,null,null);
        }
      }
      else // Default behavior - use inDate
      {
        String fileInDateStr = fileData.getProperty("dInDate");
        String latestDocInDateStr = docInfo.getProperty("dInDate");
        fileInDate = LocaleUtils.m_odbcDateFormat.parseDate(fileInDateStr,null,null);
        latestDocInDate = LocaleUtils.m_odbcDateFormat.parseDate(latestDocInDateStr,null,null);
      }
      
      // Worked example: latest revision at 10:00:00 and incoming at 10:00:00 or earlier gives an
      // incoming date of 10:00:01; an incoming date later than 10:00:01 is left alone.
      if ((latestDocInDate.getTime() + 1000) >= fileInDate.getTime())
      {
        // fileInDate <= latestDocInDate, so fixup fileInDate forward.
        Date incDate = new Date(latestDocInDate.getTime() + 1000);
        String newDate = LocaleUtils.m_odbcDateFormat.format(incDate, null);
        if (useCreateDate)
        {
          fileData.setProperty("dCreateDate", newDate);
        }
        else
        {
          fileData.setProperty("dInDate", newDate);
        }
      }
      
      // Check if we want to automatically remove dRevLabel for autocheckin.
      if (autoAssignRevLabel)
      {
        // Removing dRevLabel lets the checkin assign the next label itself during auto-import.
        fileData.remove("dRevLabel");
      }
    }
    catch (DataException ex)
    {
      // Lookup and parse failures are printed, and the entry is imported with its original values.
      ex.printStackTrace(); // Don't throw.
    }
    catch (ParseStringException ex)
    {
      ex.printStackTrace(); // Don't throw.
    }
  }
  
  /**
   * Get the latest revision for a doc from DB.
   */
  protected boolean ssGetLatestDocInfo(Workspace ws, String docName, Properties docInfo)
      throws DataException
  {
    if (docName == null || docName.trim().length() == 0 || ws == null)
      return false;
    
    DataBinder binder = new DataBinder();
    binder.putLocal("dDocName", docName);
    // The QdocName result is copied into a DataResultSet with ODBC date formatting, so dates come
    // back as strings that m_odbcDateFormat can parse.
    ResultSet rset = ws.createResultSet("QdocName", binder);
    rset.setDateFormat(LocaleUtils.m_odbcDateFormat);
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    
    if (drset.isEmpty() == true)
    {
      return false;
    }
    
    // docInfo is cleared only once a row exists, and the four fields are read from the copied
    // set's current row, skipping null values.
    docInfo.clear();
    String[] requiredFields = new String[] { "dID",
                                             "dRevClassID", 
                                             "dCreateDate",
                                             "dInDate" };
    for (int i = 0; i < requiredFields.length; i++)
    {
      String key = requiredFields[i];
      String value = ResultSetUtils.getValue(drset, key);
      if (value != null)
      {
        docInfo.setProperty(key, value);
      }
    }
    return true;
  }
  
  /**
   * Check if a document exists.
   * @return true if document exists, false otherwise 
   */
  public boolean ssDocumentExists(Workspace ws, String docName) throws DataException
  {
    boolean rc = false;
    
    // Existence means a latest document ID was found for the name.
    String docID = SSCommon.getLatestDocumentID(ws, docName);
    if (docID != null)
    {
        rc = true;
    }
    
    return rc;
  }
  
  protected void afterImportBatch(Workspace ws, DataBinder binder, ExecutionContext cxt)
  {
    try
    {
      Object projectListObj = cxt.getCachedObject("SSArchiveBatchProjects");
      // Traced whenever a project list is present, even with verbose tracing off.
      if (SystemUtils.m_verbose || projectListObj != null)
      {
        SystemUtils.trace("jalvivex-projects", 
                          "Handling afterImportBatch: " + 
                          projectListObj);
      }
      
      if (projectListObj instanceof Vector)
      {
        // Handle post-archive operations such as project reload.
        Vector projectDocNames = (Vector)projectListObj;
        int projectCount = projectDocNames.size();
        if (projectCount == 0)
          return;
        
        // Clear cache of projects.
        cxt.setCachedObject("SSArchiveBatchProjects", new Vector());
        
        // Initiate reload on each project.
        for (int i = 0; i < projectCount; i++)
        {
          String projectDocName = (String)projectDocNames.elementAt(i);
          if (projectDocName == null || projectDocName.length() == 0)
            continue;
          if (SystemUtils.m_verbose)
          {
            SystemUtils.trace("jalvivex-projects", 
                              "Initiating post-archiving reload for '" + 
                              projectDocName + "'.");
          }
          // Empty names are skipped; each remaining project gets its own reload request.
          initiateProjectReloads(ws, projectDocName);
        }
      }
    }
    catch (Exception e)
    {
      SystemUtils.dumpException(null, e);
    }
  }
  
  /**
   * Handle initiation of any project reloads afterwards.
   */
  protected void initiateProjectReloads(Workspace ws, String projectDocName)
  {
    try
    {
      if (projectDocName == null || projectDocName.length() <= 0)
      {
	    return;
      }
      // Reloads after archiving are on unless SSDoProjectReloadsAfterArchiving is false.
      if (SharedObjects.getEnvValueAsBoolean("SSDoProjectReloadsAfterArchiving", true) == false)
      {
        return;
      }
    
      Service s = SSCommon.createService();
      SSHierarchyServiceHandler ssCompService = (SSServiceHandler) s.getHandler("jalvivex.SSServiceHandler");
      if (ssCompService != null)
      {
        if (SystemUtils.m_verbose)
        {
          SystemUtils.trace("jalvivex-projects", 
                            "Initiating post-archive project reload for '" + 
                            projectDocName + "'.");
        }
        ssCompService.initiateProjectReload(projectDocName);
      }
	}
	catch (Exception e)
	{
	  SystemUtils.error(e, "!csSSInitiateProjectReloadException");
    }
  }
  
  /**
   * Preparing workflow review redirect. 
   */
  protected void onWorkflowReviewPrepareRedirect(DataBinder binder, ExecutionContext cxt)
  {	 
    if ((cxt == null || cxt instanceof Service == false) || (binder == null))
    {
      return;
    }
    Service s = (Service)cxt;
    // The redirect comes from the ss_redirect_workflow_url resource include; a blank or missing
    // include leaves the binder untouched.
    String redirectURL = SSCommon.getResourceInclude("ss_redirect_workflow_url", s);
    if (redirectURL != null)
	{
      redirectURL = redirectURL.trim();
      if (redirectURL.length() > 0)
      {
	    // An existing RedirectUrl is never overwritten.
	    if (binder.getLocal("RedirectUrl") == null)
	    {
	      binder.putLocal("RedirectUrl", redirectURL);
        }
      }
    }
  }
  
  /**
   * Modify some of the field data values that may have changed.
   */
  protected void fixupWebsiteObjectTypeValues(DataBinder binder)
  {
	String objectTypeKey = SSCommon.getWebsiteObjectTypeName();
	String s;
	if (((s = binder.getLocal(objectTypeKey)) == null) || (s.length() == 0))
	{
      return;
	}
	// Older "Layout File" values are renamed to "Page Template" before the checkin is validated;
	// other values pass unchanged.
	if (s.equalsIgnoreCase("Layout File"))
	{
      binder.putLocal(objectTypeKey, "Page Template");
    }
  }
  
  protected void createSiteAddressTable(Workspace ws) throws ServiceException, DataException
  {
    // Site Addresses table, if needed.
    String[] tableNames = ws.getTableList();
    String tableName = "SSSiteAddresses";
    // The table is created and filled only when missing, so existing site-address rows are never
    // replaced here.
    int siteAddressTableIndex = StringUtils.findStringIndexEx(
        tableNames, tableName, true);
    if (siteAddressTableIndex < 0)
    {
      FieldInfo[] fi = new FieldInfo[4];
      fi[0] = createFieldInfo("dAddress", 0, 6, 255);
      // The dSiteId column length comes from SSMaxSiteIdLength, defaulting to 30.
      int siteIdMaxSize = SharedObjects.getEnvironmentInt(
          "SSMaxSiteIdLength", 30);
      fi[1] = createFieldInfo("dSiteId", 0, 6, siteIdMaxSize);
      fi[2] = createFieldInfo("dPattern", 0, 6, 255);
      fi[3] = createFieldInfo("dIsDefault", 0, 1, 1);
      ws.createTable(tableName, fi, new String[] {});
      updateConfigTable(tableName);
      // Seeds the new table from ss_urlmap.hda, so mappings kept in that file carry over.
      populateSiteAddressesTable(ws);
    }
  }
  
  protected void populateSiteAddressesTable(Workspace ws)
  {
    String weblayoutDir = SSCommon.getComponentDataDir();
    String fname = "ss_urlmap.hda";
    ResultSet rset = null;
    // Any nonzero result from checkFile on the data directory ends the load without touching the
    // table.
    if (FileUtils.checkFile(weblayoutDir, false, false) != 0)
    {
      return;
    }
    // Holds the URL-map lock and reserves the directory while reading, so other URL-map code
    // cannot change the file meanwhile; the reservation is released in finally.
    synchronized(SSUrlMap.m_synchObj)
    {
      try
      {
        FileUtils.reserveDirectory(weblayoutDir);
        DataBinder binder = new DataBinder();
        if (ResourceUtils.serializeDataBinder(weblayoutDir,fname,binder,false,false))
        {
          rset = binder.getResultSet("ssDomainMap");
        }
        if ((rset != null) && (rset.isEmpty() == false) &&
            rset.first())
        {
          rset.first();
          while(rset.isRowPresent())
          {
            String docName = rset.getStringValueByName("ssKey");
            String siteId = rset.getStringValueByName("ssSiteId");
            String pattern = rset.getStringValueByName("ssPattern");
            boolean isDefault = StringUtils.convertToBool(rset.getStringValueByName("ssIsDefault"), false);
            // Rows missing a site ID, key or pattern are skipped; a failure adding one row is
            // logged and the loop goes on to the next.
            if (siteId != null && siteId.length() != 0 && 
                docName != null && docName.length() != 0
                && (pattern != null && pattern.length() != 0))
            {
              try
              {
                SSUrlMap.addDomainMapEntry(null, ws, 
                                           siteId, docName, pattern, isDefault);
              }
              catch (Exception e)
              {
                SystemUtils.dumpException(null, e);
              }
            }
            rset.next();
          }
        }
      }
      catch(Exception e)
      {
        SystemUtils.dumpException(null, e);
      }
      finally
      {
        FileUtils.releaseDirectory(weblayoutDir);
      }
    }
  }
}
