/*
 * Builds replacement link text for the document currently being filtered, in one of three formats:
 * plain paths behind a site-root script, node and link function calls, or ssNODELINK/ssLINK
 * tokens. The current document or site is held in mutable fields set by setFileInfo or
 * setSiteInfo. The file type (HCSP, JSP or ASP layout, data file, or unknown) is worked out from
 * the cached xWebsiteObjectType value plus the file extension, and every compute method picks its
 * markup by that type. Node and site lookups read Properties maps supplied by the caller, and
 * website sections are fetched through the workspace and cached. Fragment parameter names are
 * loaded from an indexer result set into a two-level map keyed by parameter type and then by
 * library/fragment key.
 */
package jalvivex.contentanalyzer;

import intradoc.common.FileUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import jalvivex.SSCommon;
import jalvivex.SSFileServiceHandler;

 /**
  * Instances keep state between calls. Callers set the maps, workspace, link format and fixup
  * flag, then call setFileInfo before the compute methods; otherwise the file type stays unknown
  * and most compute methods return null.
  */
 public class FilterContext {

   /**
    * Exactly four parameter types are preset. setFragmentParams stores only rows whose lowercased
    * type matches one of these keys, so a new type needs an entry here.
    */
   public FilterContext() {
      m_htFragmentLibsParamsMap.put( "siteid", new Hashtable() );
      m_htFragmentLibsParamsMap.put( "managedurl", new Hashtable() );
      m_htFragmentLibsParamsMap.put( "url", new Hashtable() );
      m_htFragmentLibsParamsMap.put( "managedquery", new Hashtable() );
  }

  public void setFragmentParams( DataResultSet drset ) {

      // re-initialize the fragment params map as new fragment params maybe in the fragment indexer
      // enumerate over the fragment parameters hashtables for each fragment lib id parameter type
      // and clear out all the previous parameter entries
      Hashtable htcParams;

      // Only the inner tables are cleared; the four type keys stay, so later lookups by type still
      // find an (empty) table.
      for (Enumeration enumFragLibParamTypes = m_htFragmentLibsParamsMap.elements(); enumFragLibParamTypes != null && enumFragLibParamTypes.hasMoreElements(); ) {
          htcParams = (Hashtable) enumFragLibParamTypes.nextElement();
          htcParams.clear();
      }

      // enumerate over the fragment params indexer resultset and store a Hashtable of Vectors keyed by lib*fragment
      // inside the Hashtable keep the Vector of fragment param names to easier lookup

      if (drset != null && !drset.isEmpty()) {
          // The column positions are resolved once before the row loop, and each row is then read
          // by index.
          FieldInfo fiFragmentParamLibId = new FieldInfo();
          FieldInfo fiFragmentParamId = new FieldInfo();
          FieldInfo fiFragmentParamName = new FieldInfo();
          FieldInfo fiFragmentParamType = new FieldInfo();

          // All four columns must be present; if any is missing, no rows are loaded and the map
          // stays empty after the clearing above.
          if (drset.getFieldInfo(FRAGMENT_FIXUP_PARAMS[0], fiFragmentParamLibId) &&               // fragmentLibrary
              drset.getFieldInfo(FRAGMENT_FIXUP_PARAMS[1], fiFragmentParamId) &&                  // fragmentId
              drset.getFieldInfo(FRAGMENT_FIXUP_PARAMS[2], fiFragmentParamName) &&                // paramName
              drset.getFieldInfo(FRAGMENT_FIXUP_PARAMS[3], fiFragmentParamType)   ){              // paramType

              String sFragmentParamLibId;
              String sFragmentParamId;
              String sFragmentParamName;
              String sFragmentParamType;
              String sFragmentParamLibIdKey;

              for (drset.first(); drset.isRowPresent(); drset.next() ) {
                  sFragmentParamLibId = drset.getStringValue( fiFragmentParamLibId.m_index );
                  sFragmentParamId = drset.getStringValue( fiFragmentParamId.m_index );
                  sFragmentParamName = drset.getStringValue( fiFragmentParamName.m_index );
                  // The type is lowercased to match the constructor's keys, so "SiteId" and
                  // "siteid" land in the same table.
                  sFragmentParamType = drset.getStringValue( fiFragmentParamType.m_index ).toLowerCase();

                  htcParams = (Hashtable) m_htFragmentLibsParamsMap.get(sFragmentParamType);
                  // Rows whose type is not one of the preset keys are skipped.
                  if (htcParams != null) {

                      // Example: the row (lib1, frag2, pageId, SiteId) goes to table "siteid"
                      // under key "lib1*frag2", and "pageId" is added to that key's Vector.
                      sFragmentParamLibIdKey = makeFragmentLibIdKey( sFragmentParamLibId, sFragmentParamId );

                      Vector vecFragmentParamNames = (Vector) htcParams.get( sFragmentParamLibIdKey );
                      if (vecFragmentParamNames == null) {
                          vecFragmentParamNames = new Vector();
                      }

                      // A name repeated across rows for the same key is stored once, so the Vector
                      // keeps first-seen order without duplicates.
                      if (!vecFragmentParamNames.contains( sFragmentParamName ))
                          vecFragmentParamNames.add( sFragmentParamName );

                      // The put is needed for a newly created Vector; for an existing one it
                      // re-stores the same object.
                      htcParams.put( sFragmentParamLibIdKey , vecFragmentParamNames );
                  }
              }
          }
      }
  }

  /**
   * Joins the two ids with "*", for example ("lib1", "frag2") gives "lib1*frag2";
   * setFragmentParams and getFragmentParamNames must build keys the same way.
   */
  String makeFragmentLibIdKey( String sFragmentLibId, String sFragmentId ) {
      return new StringBuffer().append( sFragmentLibId ).append("*").append(sFragmentId).toString();
  }

  public Vector getFragmentParamNames( String sFragmentLibId, String sFragmentId, String sParamType ) {

      Vector vParamNames = null;

      // A null or empty argument gives null, the same result as an unknown key.
      if (sFragmentLibId == null || sFragmentId == null || sParamType == null ||
          sFragmentLibId.length() <= 0 || sFragmentId.length() <= 0 || sParamType.length() <= 0) {
          return vParamNames;
      }

      String sFragmentParamLibIdKey = makeFragmentLibIdKey( sFragmentLibId, sFragmentId );

      // The type is lowercased to match how setFragmentParams stored it. The returned Vector is
      // the stored object itself, so changing it changes this map.
      sParamType = sParamType.toLowerCase();
      Hashtable htcParamNames = (Hashtable) m_htFragmentLibsParamsMap.get( sParamType );

      if (htcParamNames != null) {
          vParamNames = (Vector) htcParamNames.get( sFragmentParamLibIdKey );
      }

      return vParamNames;
  }

  /**
   * Switching to a file clears the site id, and the object type is read once here so that
   * getFileType does not query the binder on every link.
   */
  public void setFileInfo(String sourceFilePath, String sourceFileFullPath, DataBinder docData) {
    m_currentDocName = sourceFilePath;
    m_currentFilePath = sourceFileFullPath;
    m_currentDocInfo = docData;
    m_websiteObjectType =
        docData.getAllowMissing("xWebsiteObjectType");
    m_currentSiteId = null;
  }

  /**
   * Clearing the file fields makes getFileType return FILE_TYPE_UNKNOWN, so the type-dependent
   * compute methods yield null while a site is current.
   */
  public void setSiteInfo(String siteId) {
    m_currentDocName = null;
    m_currentFilePath = null;
    m_currentDocInfo = null;
    m_websiteObjectType = null;
    m_currentSiteId = siteId;
  }

  public String getWebsiteObjectType() {
    return m_websiteObjectType;
  }

  /**
   * A null map is replaced by an empty one, so later getProperty calls never face a null map; the
   * same pattern is used in the other map setters.
   */
  public void setLegacySiteIdMap(Properties legacySiteIdToSiteIdMap) {
    if (legacySiteIdToSiteIdMap != null) {
        m_legacySiteIdToSiteIdMap = legacySiteIdToSiteIdMap;
    }
    else {
        m_legacySiteIdToSiteIdMap = new Properties();
    }
  }

  public void setLegacyNodeIdMap(Properties legacyNodeIdToSiteIdMap) {
    if (legacyNodeIdToSiteIdMap != null) {
        m_legacyNodeIdToSiteIdMap = legacyNodeIdToSiteIdMap;
    }
    else {
        m_legacyNodeIdToSiteIdMap = new Properties();
    }
  }

  public void setNodeIdToSiteRelativeUrlMap(Properties nodeIdToSiteRelativeUrlMap) {
    if (nodeIdToSiteRelativeUrlMap != null) {
        m_nodeIdToSiteRelativeUrlMap = nodeIdToSiteRelativeUrlMap;
    }
    else {
        m_nodeIdToSiteRelativeUrlMap = new Properties();
    }
  }

  public void setSiteIdToSiteRelativeRootMap(Properties siteIdToSiteRelativeRootMap) {
    if (siteIdToSiteRelativeRootMap != null) {
        m_siteIdToSiteRelativeRootMap = siteIdToSiteRelativeRootMap;
    }
    else {
        m_siteIdToSiteRelativeRootMap = new Properties();
    }
  }

  public void setFixupLinks(boolean fixupLinks) {
      m_bFixupLinks = fixupLinks;
  }

  /**
   * Only the three LINK_FORMAT constants are accepted; any other value throws and leaves the
   * previous format in place.
   */
  public void setLinkFormat(int linkFormat) throws IllegalArgumentException {
      if (linkFormat != LINK_FORMAT_PATHS && linkFormat != LINK_FORMAT_FUNCTIONS &&
          linkFormat != LINK_FORMAT_TOKENS ) {
          throw new IllegalArgumentException();
      }
      m_iLinkFormat = linkFormat;
  }

  public void setNodeIdToUrlPageNameMap(Properties urlPageNameMap) {
    if (urlPageNameMap != null) {
        m_nodeIdToUrlPageNameMap = urlPageNameMap;
    }
    else {
        m_nodeIdToUrlPageNameMap = new Properties();
    }
  }

  /**
   * A missing or empty page name falls back to "index.htm".
   */
  protected String getNodeUrlPageName(String sNodeId) {
      String sUrlPageName = m_nodeIdToUrlPageNameMap.getProperty(sNodeId);
      if (sUrlPageName == null || sUrlPageName.length() == 0)
          sUrlPageName = "index.htm";
      return sUrlPageName;
  }

  public void setWorkspace(Workspace ws) {
    m_workspace = ws;
  }

  /**
   * Returns an empty string when no file is set, so the extension comparisons in getFileType never
   * see null.
   */
  public String getFileExtension() {
    String sExt = "";
    if (m_currentFilePath != null) {
        sExt = FileUtils.getExtension(m_currentFilePath);
    }
    return sExt;
  }

  /**
   * Example: "Layout File" with path x.jsp gives FILE_TYPE_JSP_LAYOUT (3); "Page Template" with
   * x.html gives unknown; "Data File" gives FILE_TYPE_DATA_FILE whatever the extension.
   */
  protected int getFileType() {
    int iFileType = FILE_TYPE_UNKNOWN;
    String sWebsiteObjectType = getWebsiteObjectType();
    if (sWebsiteObjectType != null && sWebsiteObjectType.equalsIgnoreCase("Data File")) {
        iFileType = FILE_TYPE_DATA_FILE;
    } else if (sWebsiteObjectType != null && (sWebsiteObjectType.equalsIgnoreCase("Layout File") ||
        sWebsiteObjectType.equalsIgnoreCase("Page Template"))) {
        String sExt = getFileExtension();
        if (sExt.equalsIgnoreCase("hcsp")) {
            iFileType = FILE_TYPE_HCSP_LAYOUT;
        }
        else if (sExt.equalsIgnoreCase("asp")) {
            iFileType = FILE_TYPE_ASP_LAYOUT;
        }
        else if (sExt.equalsIgnoreCase("jsp")) {
            iFileType = FILE_TYPE_JSP_LAYOUT;
        }
    }
    return iFileType;
  }

  /**
   * Null for an unknown file type; callers treat that as "no link can be built".
   */
  protected String getServerRelativeSiteRootScript() {
    String strScript = null;
    switch (getFileType()) {
    case FILE_TYPE_HCSP_LAYOUT:
        strScript = m_serverRelativeSiteRootHcspPrefix;
        break;
    case FILE_TYPE_JSP_LAYOUT:
        strScript = m_serverRelativeSiteRootJspPrefix;
        break;
    case FILE_TYPE_ASP_LAYOUT:
        strScript = m_serverRelativeSiteRootAspPrefix;
        break;
    case FILE_TYPE_DATA_FILE:
        strScript = m_serverRelativeSiteRootDataFilePrefix;
        break;
    case FILE_TYPE_UNKNOWN:
        break;
    default:
        break;
    }
    return strScript;
  }

  protected String getSiteRelativePathToNode(String sNodeId) {
    return m_nodeIdToSiteRelativeUrlMap.getProperty(sNodeId);
  }

  /* compute using the current link format */
  public String computeNewNodelink(String sNodeId) {

      // Null when fixup is off, the node id is null or empty, or the format and type give no
      // output. Example with node "12" mapped to "products/" in an HCSP layout: paths gives
      // <!--$ssServerRelativeSiteRoot-->products/index.htm, functions gives
      // <!--$ssNodeLink("12")-->, and tokens gives ssNODELINK/12.
      String sOutput = null;
      String sOutputPart = null;
      String sScriptPrefix = null;

      if (m_bFixupLinks) {
          if (sNodeId != null && sNodeId.length() > 0) {
              switch (m_iLinkFormat) {
              case LINK_FORMAT_PATHS:
                  String sPath = getSiteRelativePathToNode(sNodeId);
                  // A node absent from the site-relative URL map gives null rather than a partial
                  // path.
                  if (sPath != null) {
                      sScriptPrefix = getServerRelativeSiteRootScript();
                      if (sScriptPrefix != null) {
                          sOutputPart = new StringBuffer().append(sScriptPrefix).append(sPath).toString();
                          sOutput = new StringBuffer().append(sOutputPart).append(getNodeUrlPageName(sNodeId)).toString();
                      }
                  }
                  break;

              case LINK_FORMAT_FUNCTIONS:
                  switch (getFileType()) {
                  case FILE_TYPE_HCSP_LAYOUT:
                      sOutputPart = "<!--$ssNodeLink(";
                      sOutput = new StringBuffer().append(sOutputPart).append("\"").append(sNodeId).append("\")-->").toString();
                      break;
                  case FILE_TYPE_JSP_LAYOUT:
                      sOutputPart = "<%=ssJSP.nodeLink(";
                      sOutput = new StringBuffer().append(sOutputPart).append("\"").append(sNodeId).append("\")%>").toString();
                      break;
                  case FILE_TYPE_ASP_LAYOUT:
                      sOutputPart = "<%=ssNodeLink(";
                      // The ASP form passes a second, empty string argument, unlike the HCSP and
                      // JSP forms.
                      sOutput = new StringBuffer().append(sOutputPart).append("\"").append(sNodeId).append("\"").append(", \"\")%>").toString();
                      break;
                  case FILE_TYPE_DATA_FILE:
                      // Data files use [!-- --] markers and single quotes.
                      sOutputPart = "[!--$ssNodeLink(";
                      sOutput = new StringBuffer().append(sOutputPart).append("'").append(sNodeId).append("')--]").toString();
                      break;
                  case FILE_TYPE_UNKNOWN:
                      break;
                  default:
                      break;
                  }
                  break;

              case LINK_FORMAT_TOKENS:
                  // The token form does not depend on the file type, so it works even for unknown
                  // types.
                  sOutputPart = "ssNODELINK";
                  sOutput = new StringBuffer().append(sOutputPart).append("/").append(sNodeId).toString();
                  break;

              default:
                  break;
              }
          }
      }

      return sOutput;
  }

  /* compute using path-based methods */
  protected String getPathBasedLinkToDoc( String sSrcPath, String sNodeId ) {

      // Example: node "12" mapped to "products/", source "a.htm", JSP layout gives
      // <%=ssServerRelativeSiteRoot%>products/a.htm. With no node id, the node is taken from the
      // website section of the document named by sSrcPath.
      String sOutput = null;
      String sPathPart = null;
      String sScript = null;

      try
      {
          if (sNodeId != null && sNodeId.length() > 0) {
              // prepend the relative path of the node
              sPathPart = m_nodeIdToSiteRelativeUrlMap.getProperty(sNodeId);
              if (sPathPart != null) {
                  sPathPart = new StringBuffer().append(sPathPart).append(sSrcPath).toString();
              }
          }
          else {
              // dig out the section the file is located in
              // compute the relative path from the root of the site to that node
              String sSection = SSFileServiceHandler.getNodeIdFromCompositeNodeId(getWebsiteSection(sSrcPath));
              // An empty section means the document sits at the site root, so the bare sSrcPath is
              // returned, with no script prefix because sPathPart stays null.
              if (sSection != null && sSection.length() != 0) {
                  sPathPart = m_nodeIdToSiteRelativeUrlMap.getProperty(sSection);
                  if (sPathPart != null) {
                      sPathPart = new StringBuffer().append(sPathPart).append(sSrcPath).toString();
                  }
              }
              else {
                  // the section is empty, so that implies that the file is located in the root of the
                  // site, so add the file name by itself.
                  sOutput = sSrcPath;
              }
          }

          // compute the script + link to the file
          if (sPathPart != null) {
              sScript = getServerRelativeSiteRootScript();
              if (sScript != null) {
                  sOutput = new StringBuffer().append(sScript).append(sPathPart).toString();
              }
          }

      } catch (Exception e) {
          // Failures in the section lookup, such as workspace query errors, are printed and turned
          // into a null result.
          e.printStackTrace();
          sOutput = null;
      }

      return sOutput;
  }

  /* computeNewLink() -- convert the source(relative) into a new(managed) link

     sSrcPath -- link as specified in the doc; external references (containing "://")
                 are not handled and give null
     sNodeId -- this may be NULL or empty; for path based links the node is then
                taken from the website section of the doc named by sSrcPath.
   */
  public String computeNewLink(String sSrcPath, String sNodeId) {

      // Example with source "a.htm" in an HCSP layout: node "12" gives
      // <!--$ssLink("a.htm","12")-->, and no node gives <!--$ssLink("a.htm")-->. Tokens give
      // ssLINK/12/a.htm or ssLINK/a.htm.
      String sOutput = null;

      if (m_bFixupLinks) {
          if ( sSrcPath != null && sSrcPath.length() > 0) {

              // check for external URL reference http:// file://
              // return NULL if the reference is external since we cannot handle it.
              if ( sSrcPath.indexOf("://") >= 0 ) {
                  return sOutput;
              }

              if (sNodeId == null || sNodeId.length() == 0) {
                  // An empty node id is turned into null, so the branches below only have to test
                  // for null.
                  sNodeId = null;
              }

              switch (m_iLinkFormat) {
              case LINK_FORMAT_PATHS:
                  sOutput = getPathBasedLinkToDoc(sSrcPath, sNodeId);
                  break;

              case LINK_FORMAT_FUNCTIONS:

                  // The optional second argument, with its leading comma, is built once and shared
                  // by all file types.
                  String sNodeIdPart = "";
                  if( sNodeId != null ) {
                      sNodeIdPart = new StringBuffer().append(",\"").append(sNodeId).append("\"").toString();
                  }

                  switch (getFileType() ){
                  case FILE_TYPE_HCSP_LAYOUT:
                      sOutput = new StringBuffer("<!--$ssLink(\"").append(sSrcPath).append("\"").append(sNodeIdPart).append(")-->").toString();
                      break;
                  case FILE_TYPE_JSP_LAYOUT:
                      sOutput = new StringBuffer("<%=ssJSP.link(\"").append(sSrcPath).append("\"").append(sNodeIdPart).append(")%>").toString();
                      break;
                  case FILE_TYPE_ASP_LAYOUT:
                      sOutput = new StringBuffer("<%=ssLink(\"").append(sSrcPath).append("\"").append(sNodeIdPart).append(")%>").toString();
                      break;
                  case FILE_TYPE_DATA_FILE:
                      // Data files swap the double quotes for single ones, so ,"12" becomes ,'12'
                      // to match the single-quoted source path.
                      sNodeIdPart = sNodeIdPart.replace('"', '\'');
                      sOutput = new StringBuffer("[!--$ssLink(").append("'").append(sSrcPath).append("'").append(sNodeIdPart).append(")--]").toString();
                      break;
                  case FILE_TYPE_UNKNOWN:
                      break;
                  default:
                      break;
                  }
                  break;

              case LINK_FORMAT_TOKENS:
                  // The token form ignores the file type; the node segment is added only when a
                  // node id is given.
                  String sNodeIdToken = "ssLINK" + "/";

                  if (sNodeId != null) {
                      sNodeIdToken = new StringBuffer().append(sNodeIdToken).append(sNodeId).append("/").toString();
                  }
                  sOutput = new StringBuffer().append(sNodeIdToken).append(sSrcPath).toString();
                  break;

              default:
                  break;
              }
          }
      }

      return sOutput;
  }

  public String computeNewWeblayoutUrl(String path) {

      // Prefixes the path with the HttpRelativeWebRoot script for the current file type, for
      // example HCSP and "groups/x.gif" give <!--$HttpRelativeWebRoot-->groups/x.gif. The result
      // is null for a null path or an unknown type.
      String sOutput = null;
      String sRoot = null;

      if ( path != null) {
          switch (getFileType() ){
          case FILE_TYPE_HCSP_LAYOUT:
              sRoot = m_managedUrlHcspPrefix; 
              break;
          case FILE_TYPE_JSP_LAYOUT:
              sRoot = m_managedUrlJspPrefix;
              break;
          case FILE_TYPE_ASP_LAYOUT:
              sRoot = m_managedUrlAspPrefix;
              break;
          case FILE_TYPE_DATA_FILE:
              sRoot = m_managedUrlDataFilePrefix;
              break;
          case FILE_TYPE_UNKNOWN:
              break;
          default:
              break;
          }

          if (sRoot != null) {
              sOutput = new StringBuffer().append(sRoot).append(path).toString();
          }
      }

      return sOutput;
  }

  public String computeHttpRelativeWebRoot() {

      // Depends on neither the current document nor its file type.
      String sRoot = DocumentPathBuilder.getRelativeWebRoot();
      sRoot = FileUtils.directorySlashes(sRoot);
      return sRoot;
  }

  protected String getWebsiteSection(String filePath)
      throws ServiceException,
             DataException {

    // Looks up the latest dID by dDocName with QlatestIDByName, then reads the section column
    // named by SSCommon.getWebsiteSectionName() from QdocInfo.
    String websiteSection;

    websiteSection = m_websiteSectionCache.getProperty(filePath);

    if (websiteSection == null) {
        websiteSection = "";
    }
    else {
        // A cached empty string also counts as a hit, so a name whose lookup found nothing is not
        // queried again until the cache is cleared.
        return websiteSection;
    }

    // The empty section is cached before querying, so every early return below leaves the name
    // cached as "no section".
    addToWebsiteSectionCache(filePath, websiteSection);

    if (m_workspace == null)
    {
      return websiteSection;
    }

    DataBinder data = new DataBinder();
    data.putLocal("dDocName", filePath);
    ResultSet rs = m_workspace.createResultSet("QlatestIDByName", data);
    // No row means the document is not in the repository, and the empty section is kept.
    if ((rs == null) || (!rs.first()) || (!rs.isRowPresent()))
    {
      return websiteSection;
    }
    String id = rs.getStringValue(ResultSetUtils.getIndexMustExist(rs, "dID"));
    if ((id == null) || (id.length() == 0))
    {
      return websiteSection;
    }

    data.putLocal("dID", id);
    rs = m_workspace.createResultSet("QdocInfo", data);
    if ((rs != null) && (rs.first()) && (rs.isRowPresent()))
    {
      websiteSection = rs.getStringValue(ResultSetUtils.getIndexMustExist(rs,  SSCommon.getWebsiteSectionName()));
    }

    // Overwrites the earlier empty entry with the section actually found.
    addToWebsiteSectionCache(filePath, websiteSection);
    return websiteSection;
  }

  /**
   * Null names or sections are never cached. Once the size passes the maximum, the whole cache is
   * emptied, including the entry just added; with the default 20000, adding the 20001st name
   * clears it.
   */
  protected void addToWebsiteSectionCache(String filePath, String websiteSection) {
      if (filePath != null && websiteSection != null) {
          m_websiteSectionCache.setProperty(filePath, websiteSection);
          if (m_websiteSectionCache.size() > MAX_WEBSITE_SECTION_CACHE_SIZE) {
              m_websiteSectionCache.clear();
          }
      }
  }
    //
    // members
    //

    // current doc name
    String m_currentDocName = null;

    // current file or doc path for the current doc name
    String m_currentFilePath = null;

    // current doc info
    DataBinder m_currentDocInfo = null;

    // cached content of m_currentDocInfo.getAllowMissing("xWebsiteObjectType")
    String m_websiteObjectType = null;

    // current siteId
    String m_currentSiteId = null;

    // workspace provided by the calling service handler
    Workspace   m_workspace = null;

    // Legacy site id to site id map
    Properties m_legacySiteIdToSiteIdMap  = new Properties();

    // Legacy node id to site id map
    Properties m_legacyNodeIdToSiteIdMap  = new Properties();

    // NodeId to Site Relative Url Map
    Properties m_nodeIdToSiteRelativeUrlMap = new Properties();

    // Site id to site relative root map
    Properties m_siteIdToSiteRelativeRootMap  = new Properties();

    // fragment parameter names, keyed by parameter type and then by library/fragment id
    Hashtable  m_htFragmentLibsParamsMap = new Hashtable();

    // links fixup hint -- (if false, do nothing)
    protected boolean m_bFixupLinks = false;

    /**
     * These are the only values setLinkFormat accepts; the functions format is the default.
     */
    public final static int  LINK_FORMAT_PATHS = 1;
    public final static int  LINK_FORMAT_FUNCTIONS = 2;
    public final static int  LINK_FORMAT_TOKENS = 3;

    // link format
    protected int m_iLinkFormat = LINK_FORMAT_FUNCTIONS;

    // Maximum size of name-to-website-section cache
    public int  MAX_WEBSITE_SECTION_CACHE_SIZE =
    		SharedObjects.getEnvironmentInt("SSWebsiteSectionCacheSize",20000);

    // Cache of mapping between website document names and their sections
    protected Properties m_websiteSectionCache = new Properties();

    /* Map of Nodes ids to their url page names        */
    /* Node ids as keys and their url page names as values */
    Properties m_nodeIdToUrlPageNameMap = new Properties();

    // list of fragment parameters to read from the fragment indexer result set
    public static String[] FRAGMENT_FIXUP_PARAMS = { "fragmentLibrary",
                                                     "fragmentId",
                                                     "paramName",
                                                     "paramType"
                                             };


    // file types
    public final static int FILE_TYPE_UNKNOWN       = 0;
    /**
     * Results of getFileType; each compute method switches on them to choose script syntax.
     */
    public final static int FILE_TYPE_HCSP_LAYOUT   = 1;
    public final static int FILE_TYPE_ASP_LAYOUT    = 2;
    public final static int FILE_TYPE_JSP_LAYOUT    = 3;
    public final static int FILE_TYPE_DATA_FILE     = 4;

    /**
     * Site-root script prefixes used for path-based links, one per file type; JSP and ASP share
     * the same text.
     */
    public final static String m_serverRelativeSiteRootHcspPrefix     = "<!--$ssServerRelativeSiteRoot-->";
    public final static String m_serverRelativeSiteRootJspPrefix      = "<%=ssServerRelativeSiteRoot%>";
    public final static String m_serverRelativeSiteRootAspPrefix      = "<%=ssServerRelativeSiteRoot%>";
    public final static String m_serverRelativeSiteRootDataFilePrefix = "[!--$ssServerRelativeSiteRoot--]";

    /**
     * Web-root script prefixes used by computeNewWeblayoutUrl, one per file type.
     */
    public final static String m_managedUrlHcspPrefix                 = "<!--$HttpRelativeWebRoot-->";
    public final static String m_managedUrlJspPrefix                  = "<%=HttpRelativeWebRoot%>";
    public final static String m_managedUrlAspPrefix                  = "<%=HttpRelativeWebRoot%>";
    public final static String m_managedUrlDataFilePrefix             = "[!--$HttpRelativeWebRoot--]";

}
