package jalvivex;

import intradoc.common.DateUtils;
import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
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
import intradoc.data.Workspace;
import intradoc.server.DataUtils;
import intradoc.server.ServiceHandler;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import org.apache.oro.text.perl.MalformedPerl5PatternException;
import org.apache.oro.text.perl.Perl5Util;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

import jalvivex.definition.SSDefinitionSerializer;
import jalvivex.definition.SSElementDefinition;
import jalvivex.definition.SSPlaceholderDefinition;
import jalvivex.definition.SSPlaceholderDefinitionSerializer;
import jalvivex.definition.SSRegionDefinition;

public class SSWCMServiceHandler extends SSHierarchyServiceHandler
{
  public static final String WCM_URL = "wcmUrl";
  public static final String SS_WEBLAYOUT_URL = "ssWeblayoutUrl";

  public static final String ELEMENT_NAMES = "elementNames";
  public static final String REGION_NAME = "regionName";
  public static final String CONTENT_ID = "dDocName";
  public static final String REVISION_ID = "dID";
  public static final String HTTP_RELATIVE_WEB_ROOT = "HttpRelativeWebRoot";
  public static final String SS_ELEMENT_URL = "elementUrl";

  public static final String ELEMENT_DATA_RESULT_SET = "SSElementData";
  
  /**
   * Every column named here must exist in the SSElementData result set before setElementData runs.
   */
  public static final String ELEMENT_DATA_FIELD_NAMES[] = {
    "element", "value", "isList"
  };
  

  // Error return codes
  public static final int SS_ERR_NEWER_REVISION = -304;
  public static final int SS_ERR_CHECKEDOUT_OTHER_USER = -305;
  
  /** The jalvivex configuration variable that specifies the name to give
   *  to the logic content included data from a placholder.  This variable
   *  contains the value of the data returned by the wcmPlaceholder action handler
   *  from within an ssPreviewWrapper (i.e. "placholderContent").
   *  The default of "placholderContent", instructs the preview wrapper to include
   *  the result using the name placholderContent.
   */
  protected static final String m_placeholderResponseVariable =
    SSCommon.getEnvironmentValue("SSPlaceholderContentVariable", "placeholderContent");
  
  
  /**
   * Perform start up tasks
   * 
   * @return
   * @throws ServiceException
   */
  protected boolean doStartupTasks() throws ServiceException
  {
    // Before calling the base class instance, we must check our URL Fixup Expression
    // table (if it exists) for an entry directed by the jalvivex config.cfg.  If 
    // present we add it as the first entry of the URL Fixup Expression cache.
    
    try {
      // The config.cfg entry goes at index 0 so it is tried before every table-defined fixup. That
      // happens before super.doStartupTasks(), so the base class sees the updated table.
      DataResultSet rset = SharedObjects.getTable("SSUrlFixupExpressions");
      if (rset != null) {
        String findExpression = SharedObjects.getEnvironmentValue("SSUrlFixupFindExpression");
        String replacementPrefix = SharedObjects.getEnvironmentValue("SSUrlFixupReplacementPrefix");
        String replacementSuffix = SharedObjects.getEnvironmentValue("SSUrlFixupReplacementSuffix");
        int findGroup = SharedObjects.getEnvironmentInt("SSUrlFixupFindGroup", 1);
        
        // The find expression must be non-empty. Prefix and suffix only need to be present and may
        // be empty strings.
        if (findExpression != null && (findExpression.length() != 0) &&
          replacementPrefix != null && replacementSuffix != null)
        {
          Vector values = rset.createEmptyRow();
          FieldInfo finfo = new FieldInfo();
          // Columns missing from the table are skipped, and those cells keep createEmptyRow's
          // default value.
          if (rset.getFieldInfo("findExpression", finfo)) {
            values.setElementAt(findExpression, finfo.m_index);
          }
          if (rset.getFieldInfo("replacementPrefix", finfo)) {
            values.setElementAt(replacementPrefix, finfo.m_index);
          }
          if (rset.getFieldInfo("replacementSuffix", finfo)) {
            values.setElementAt(replacementSuffix, finfo.m_index);
          }
          if (rset.getFieldInfo("findGroup", finfo)) {
            values.setElementAt("" + findGroup, finfo.m_index);
          }
          if (rset.getFieldInfo("fixupName", finfo)) {
            values.setElementAt("config.cfg", finfo.m_index);
          }
          
          rset.insertRowAt(values, 0);
          SharedObjects.putTable("SSUrlFixupExpressions", rset);
        }
      }
    }
    catch (Exception e) {
      SystemUtils.dumpException(null, e);
    }
    
    return super.doStartupTasks();
  }
  
  /**
   * Get the Element data for the specified data file and element names.
   * 
   * @throws ServiceException
   * @throws DataException
   */
  public void ssGetElementData() throws ServiceException, DataException
  {
		if(SystemUtils.m_verbose) {
			SystemUtils.trace("jalvivex", "---------- ssGetElementData start ----------");
    }
    
    String dDocName = SSCommon.getRequiredLocal(m_binder, CONTENT_ID);
    if(SystemUtils.m_verbose) {
      SystemUtils.trace("jalvivex", "dDocName=" + dDocName);
    }
   
    // Get context data from cookies
    getCookieValues();
    
    // Read an XML or native document
    SSIncludeXml xml = new SSIncludeXml();
    xml.init(m_service, m_binder, dDocName);
    
    Vector legacyListElements = null;
    
    // Only legacy data files need list-element discovery from the layout, so layoutDocName is
    // required only in that case. For other files null is passed and the data file alone decides.
    if(xml.isOldDataFile()) {
      // We may need to discover the list-type elements in a legacy file 
      // based on the region definition (if list-type elements were ever
      // used on the site).
      
      String layoutDocName = SSCommon.getRequiredLocal(m_binder, "layoutDocName");
      legacyListElements = getLegacyListElements(layoutDocName, xml.getRegionName());
    }
   
    xml.getElementData(m_binder, legacyListElements);
    
    // Add required revision id to the response
    String dRevisionId = m_binder.getFromSets(REVISION_ID);
    m_binder.putLocal(REVISION_ID, dRevisionId);
    
    String elementNames = m_binder.getLocal(ELEMENT_NAMES);
  
    String jsonResponse = formatJSONResponse(m_binder, elementNames);
    // The reply is a script assignment ("ElementData = {...}") rather than bare JSON. The content
    // type below tells the request handler to send it without further serialization.
    jsonResponse = "ElementData = " + jsonResponse;
    m_binder.putLocal("jsonResponse", jsonResponse);
    
    // Set content type to instruct request handler to send the binder as sent,
    // not to do additional serialization.
    String jsonContentType = SharedObjects.getEnvironmentValue("SSJSONContentType");
    // A missing or empty SSJSONContentType falls back to "application/jsonrequest".
    if (jsonContentType == null || jsonContentType.length() == 0) {
      jsonContentType = "application/jsonrequest";
    }
    m_binder.setContentType(jsonContentType);

    // Let plugins adjust the element data response.
    PluginFilters.filter("JalviVexPostGetElementData", m_service.getWorkspace(),
        m_binder, m_service);
    
    if(SystemUtils.m_verbose) {
      SystemUtils.trace("jalvivex", "---------- ssGetElementData end ------------");
    }
  }
  
  /**
   * Format the supplied element data in JSON format and return it as a JSON string.
   * 
   * @param binder
   * @param elementNames
   * @return
   * @throws ServiceException
   * @throws DataException
   */
  protected String formatJSONResponse(DataBinder binder, String elementNames)
    throws ServiceException, DataException
  {
    JSONObject jsonTopLevel = null;
    
    try {
      // Add the dID to the response
      String did = binder.getFromSets(SSWCMServiceHandler.REVISION_ID);
      jsonTopLevel = new JSONObject();
      jsonTopLevel.putOpt(SSWCMServiceHandler.REVISION_ID, did);
      
      // "elements" is an array element
      JSONArray jsonElementsArray = new JSONArray();
      jsonTopLevel.put("elements", jsonElementsArray);
      
      // Names are comma-separated with backslash as the escape character, matching how
      // loadRegionDefinitionIntoBinder builds elementNames.
      Vector elementNamesVec = StringUtils.parseArray(elementNames, ',', '\\');
      String elementName = null;
      for (int i = 0; i < elementNamesVec.size(); i++) {
        JSONObject jsonElement = new JSONObject();
        elementName = (String) elementNamesVec.elementAt(i);
        jsonElement.putOpt("name", elementName);
        
        ResultSet rset = m_binder.getResultSet(elementName);
        // An element with a result set of its own is treated as a list. Each row becomes an object
        // keyed by the column index as a string, holding name and value. Example: columns title,
        // body give {"0":{"name":"title",...},"1":{"name":"body",...}}.
        if (rset != null) {
          // List-type element
          int numFields = rset.getNumFields();
          JSONArray jsonElementRows = new JSONArray();
          jsonElement.putOpt("value", jsonElementRows);
          
          rset.first();
          while (rset.isRowPresent()) {
            JSONObject jsonElementRow = new JSONObject();
            for (int fc = 0; fc < numFields; fc++) {
              String fieldName = rset.getFieldName(fc);
              String fieldValue = rset.getStringValue(fc);
              
              JSONObject jfield = new JSONObject();
              jfield.putOpt("name", fieldName);
              jfield.putOpt("value", fieldValue);
              jsonElementRow.putOpt("" + fc, jfield); 
            }
            jsonElementRows.put(jsonElementRow);
            rset.next();
          }
        }
        else {
          // Single-value element
          jsonElement.putOpt("value", m_binder.getLocal(elementName));
        }
        jsonElementsArray.put(jsonElement);
      }
      // Indented with two spaces per level.
      return jsonTopLevel.toString(2);
    }
    catch (JSONException je) {
      SystemUtils.dumpException(null, je);
      throw new ServiceException(je);
    }
  }
  
  /**
   * Get a Vector of LegacyElements objects containing the names and types of
   * elements found in a given region.
   * 
   * @param layout
   * @param regionName
   * @return
   */
  protected Vector getLegacyElementDefinition(String layout, String regionName) {
    Vector results = new Vector();    
    
    try {
      DataBinder binder = new DataBinder();
      boolean success = SSCommon.getDocInfoEx(layout, m_service, binder, false, "layoutPath",
          true, true);
      if (success) {
        String layoutPath = binder.getLocal("layoutPath");
        String layoutData = loadLayoutData(layoutPath);
        
        // Match the ssinfo node
        String ssinfo = getRegexMatch(layoutData, "/<ssinfo\\s*?>.*?<\\/ssinfo\\s*?>/s");
        
        // Match the Region by name and then match all of its elements
        String region = getRegexMatch(ssinfo, "/<region[^>]*?name\\s*=\\s*\\\"" + regionName 
          + "\\\"[^>]*?>.*?<\\/region\\s*?>/s");       
        Vector elemConfigs = getRegexMatches(region, "/<element[^>]*?>.*?<\\/element\\s*?>/s", 0);
        
        String elemName = null;
        String elemType = null;
        String elemFrag = null;   // fragmentid
        String elemLib = null;    // library
        
        // Match each element in the region
        String nameRegEx =     "/(?:<element[^>]*?name=['\"]?)(\\w+)(?:['\"]?[^>]*?>)/s";
        String typeRegEx =     "/(?:<element[^>]*?type=['\"]?)(\\d+)(?:['\"]?[^>]*?>)/s";
        String fragIdRegEx =   "/(?:<element[^>]*?fragmentid=['\"]?)(\\w+)(?:['\"]?[^>]*?>)/s";
        String libraryRegEx =  "/(?:<element[^>]*?library=['\"]?)server:(\\w+)(?:['\"]?[^>]*?>)/s";
 
        // Only elements with both a word-character name and a numeric type are kept. Any exception
        // leaves a partial or empty Vector, never null.
        int size = ((elemConfigs != null)? elemConfigs.size() : 0);
        for (int i = 0; i < size; i++) {
          String elemConfig = (String) elemConfigs.elementAt(i);
          LegacyElement legacyElem = new LegacyElement();
          
          elemName = getRegexMatch(elemConfig, nameRegEx, 0, 1);
          elemType = getRegexMatch(elemConfig, typeRegEx, 0, 1);
          elemFrag = getRegexMatch(elemConfig, fragIdRegEx, 0, 1);
          elemLib = getRegexMatch(elemConfig, libraryRegEx, 0, 1);
          
          legacyElem.m_strName = elemName;
          legacyElem.m_strType = elemType;
          if (elemName != null && elemType != null) {
            results.add(legacyElem);
          }
        }
      }
    }
    catch (Exception e) {
      SystemUtils.dumpException(null, e);
    }
    return results;
  }
  
  /**
   * Get the element names that have type list_xxx from a legacy page definition.
   * @param layout
   * @param regionName
   * @return a Vector of list_xxx element names
   */
  Vector getLegacyListElements(String layout, String regionName) {
    
    Vector results = null;
    
    // For each element, add only names with type=2 to the result
    Vector elements = getLegacyElementDefinition(layout, regionName);
    for (int i = 0; i < elements.size(); i++) {
      LegacyElement eObj = (LegacyElement) elements.elementAt(i);
      // Legacy type "2" marks a list element. The result is null, not empty, when there are none,
      // and callers hand that straight to getElementData.
      if (eObj.m_strType != null && eObj.m_strType.equals("2")) {
        if (eObj.m_strName != null) {
          if (results == null) {
            results = new Vector();
          }
          results.add(eObj.m_strName);
        }
      }
    }
    return results;
  }
  
  public Vector getRegexMatches(String dataIn, String expression, int groupNumber)
  {
    Vector matches = null;
    try {
      if (dataIn != null) {
        int offset = 0;
        StringBuffer buf = new StringBuffer(dataIn);
        String nextStr = dataIn;
        String regexString = null;
        
        Perl5Util perl = new Perl5Util();
        
        // Continue to loop through the data (expanding one match per-
        // iteration), until no further matching can be done.
        while (perl.match(expression, nextStr)) {
          // A group that took no part in the match returns null and is not collected. The result
          // is null, not an empty Vector, when nothing matched or dataIn is null.
          regexString = perl.group(groupNumber);
          
          if (regexString != null) {
            if (matches == null) {
              matches = new Vector();
            }
            matches.add(regexString);
          }
          // endOffset(0) is relative to the substring just searched, so it is added to offset to
          // get a position in the full data. Each pass then searches only the text after the last
          // match. Example: data "abab" with /ab/: the first match ends at 2, offset becomes 2 and
          // nextStr "ab"; the second ends at 2, offset 4 and nextStr "", which stops the loop.
          offset += perl.endOffset(0);
          nextStr = buf.substring(offset);
        }

      }
    }
    catch (MalformedPerl5PatternException e) {
      SystemUtils.dumpException(null, e);
    }
    return matches;
  }
  
  /**
   * @param dataIn
   * @param expression
   * @return
   */
  public String getRegexMatch(String dataIn, String expression)
  {
    // Group 0 of the first match, i.e. the whole matched text.
    return getRegexMatch(dataIn, expression, 0, 0);
  }

  /**
   * Get the match at the desired matchIndex using the specified group number.
   * 
   * @param dataIn
   * @param expression
   * @param matchIndex
   * @param groupNumber
   * @return
   */
  public String getRegexMatch(String dataIn, String expression, int matchIndex, int groupNumber) {
    String result = null;
    Vector matches = getRegexMatches(dataIn, expression, groupNumber);
    if (matches != null && (matches.size() >= matchIndex)) {
      result = (String)matches.elementAt(matchIndex);
    }
    return result;
  }

  /**
   * Load an HDA Layout document as a String.
   * @param layoutPath
   * @return
   */
  public String loadLayoutData(String layoutPath) {

    // Load in the contents of the layout file
    BufferedReader sreader = null;
    String results = null;
    try {
      StringBuffer stringRaw = new StringBuffer();
      sreader = FileUtils.openDataReader(layoutPath);
      // A layout that cannot be opened yields an empty string. An exception while reading yields
      // null. The reader is closed in either case.
      if (sreader != null) {

        // Read the file a block ata a time
        char dataBuf[] = new char[512];
        int readLen = 0;
        // Reads 512 characters at a time until read returns -1.
        while ((readLen = sreader.read(dataBuf)) > 0) {
          stringRaw.append(dataBuf, 0, readLen);
        }
      }

      // Set the contents as a String
      results = stringRaw.toString();
    }
    catch (Exception e) {
      SystemUtils.dumpException(null, e);
    }
    finally {
      if (sreader != null) {
        try {
          sreader.close();
        }
        catch (Exception excp) {
          SystemUtils.dumpException(null, excp);
        }
        sreader = null;
      }
    }
    return results;
  }

  /**
   * Set the data for one or more elements in the specified native or XML document.
   * 
   * @throws ServiceException
   * @throws DataException
   */
  public void ssSetElementData() throws ServiceException, DataException
  {
    setElementData(false);  // not preview
  }

  /**
   * Set the data for one or more elements in the specified native or XML document,
   * but do not check the file back in.
   * 
   * @throws ServiceException
   * @throws DataException
   */
  public void ssSetPreviewElementData() throws ServiceException, DataException
  {
    setElementData(true);  // preview
  }
  
  /**
   * Set the data for one or more elements in the specified native or XML document.
   * 
   * @param isPreview
   * @throws ServiceException
   * @throws DataException
   */
  protected void setElementData(boolean isPreview) throws ServiceException, DataException
  {
    if (SystemUtils.m_verbose) {
      SystemUtils.trace("jalvivex", "---------- ssSetElementData start ----------");
    }

    
    String dDocName = SSCommon.getRequiredLocal(m_binder, CONTENT_ID);
    String dRevisionId = SSCommon.getRequiredLocal(m_binder, REVISION_ID);

    // Check the required result set and fields
    ResultSet elementDataRSet = m_binder.getResultSet(ELEMENT_DATA_RESULT_SET);
    if (elementDataRSet == null) {
      String msg = LocaleUtils.encodeMessage("csRequiredResultSetMissing", null,
          ELEMENT_DATA_RESULT_SET);
      m_service.createServiceException(null, msg);
    }
    
    FieldInfo finfo = null;
    // All three columns (element, value, isList) must exist before any data file is opened or
    // checked out.
    for (int fx = 0; fx < ELEMENT_DATA_FIELD_NAMES.length; fx++) {
      finfo = new FieldInfo();
      if (! elementDataRSet.getFieldInfo(ELEMENT_DATA_FIELD_NAMES[fx], finfo)) {
        String msg = LocaleUtils.encodeMessage("csInvalidResultSetColumns", null);
        m_service.createServiceException(null, msg);
      }  
    }
    
    if (SystemUtils.m_verbose) {
      SystemUtils.trace("jalvivex", "dDocName=" + dDocName);
      SystemUtils.trace("jalvivex", REVISION_ID + "=" + dRevisionId);
    }
    
    // Get context data from cookies
    getCookieValues();
    
    // Set after getCookieValues, so a non-preview save always reports "true" even when a
    // contributor-mode cookie held another value.
    if (! isPreview) {
      /*
       * Remember that we are coming from a Site Studio content contributor
       * client. We will use this in later conditionals.
       */
      m_binder.putLocal("SSContributor", "true");
    }
    
    // Need to perform a checkout if we are not in preview mode
    if (isPreview || checkOutDataFile(dDocName, dRevisionId)) {

      // Read an XML or native document
      SSIncludeXml xml = new SSIncludeXml();
      xml.init(m_service, m_binder, dDocName);
      
      // Perform your update
      String filePath = null;
      String tempDir = DataBinder.getTemporaryDirectory();
      tempDir = FileUtils.directorySlashes(tempDir);
      
      // Set unique temp file name in output value of XML-included fields
      filePath = tempDir + DataBinder.getNextFileCounter() + ".xml";
      // Registering the temp file with the binder ties its lifetime to the request rather than to
      // this method.
      m_binder.addTempFile(filePath);
      
      xml.setElementData(elementDataRSet, m_binder, filePath);
      
      // Check in the file
      if (! isPreview) {
        checkInDataFile(dDocName, filePath);
      }
      else {
        // Do the preview handler URL retrieval
        SSCommon.preparePreviewFile(m_service, dDocName, filePath);
      }
    }
    else {
      if (SystemUtils.m_verbose) {
        SystemUtils.trace("jalvivex", "FAILED to checkout the data file.");
      }
    }
    
    if (SystemUtils.m_verbose) {
      SystemUtils.trace("jalvivex", "---------- ssSetElementData end ------------");
    }
  }
  
  /**
   * Checkin a new file.
   * 
   * @throws ServiceException
   * @throws DataException
   */
  public void ssCheckinNewContent() throws ServiceException, DataException
  {
    String dDocName = SSCommon.getRequiredLocal(m_binder, CONTENT_ID);
    String data = SSCommon.getRequiredLocal(m_binder, "content");
    
    String encoding = m_binder.getLocal("encoding");
    // Only a missing encoding defaults to "utf8". An unknown encoding name makes getBytes throw,
    // and that is rethrown as a ServiceException.
    if (encoding == null) {
      encoding = "utf8";
    }
    
    String filePath = null;
    String tempDir = DataBinder.getTemporaryDirectory();
    tempDir = FileUtils.directorySlashes(tempDir);
    
    // Set unique temp file name in output value of XML-included fields
    filePath = tempDir + DataBinder.getNextFileCounter() + ".xml";
    m_binder.addTempFile(filePath);
    
    OutputStream ostream = null;
    try {
      ostream = new FileOutputStream(filePath);
      ostream.write(data.getBytes(encoding));  
    } 
    catch (Exception e) {
      throw new ServiceException(e);
    }
    finally {
      try {
        ostream.close();
      }
      catch (Exception e){
        SystemUtils.dumpException(null, e);
      }
      ostream = null;
    }
    
    checkInDataFile(dDocName, filePath);
  }
  
  /**
   * Checkout the specified file using the specified version.  Assumes the
   * file to be checked out is a standard file (i.e. not a Web rule).
   * @param dDocName
   * @param dRevisionId
   * @throws DataException
   * @throws ServiceException
   */
  public boolean checkOutDataFile(String dDocName, String dRevisionId)
    throws DataException, ServiceException
  {
    ResultSet docInfo = null;
    boolean isCheckedOut = false;
    String msg = "";
    
    // Look up the doc info
    if (SSCommon.getDocInfoEx(dDocName, m_service, m_binder, false, null, true, true) == false) {
      msg = LocaleUtils.encodeMessage("csFailedToGetDocInfo", null, dDocName);
      throw new ServiceException(-1, msg);
    }
    
    if (SSCommon.isDocInfoForLatest(m_binder) == false) {
      msg = LocaleUtils.encodeMessage("csFailedToGetDocInfo", null, dDocName);
      throw new ServiceException(-1, msg);
    }
    
    docInfo = m_binder.getResultSet("DOC_INFO");
    if (docInfo != null && docInfo.first()) {
      
      // Check for a newer revision
      String foundRevisionId = ResultSetUtils.getValue(docInfo, REVISION_ID);
      // The caller must edit the latest revision. On a mismatch the client gets error code -304
      // and the latest dID in local data, so it can reload before retrying.
      if (! foundRevisionId.equals(dRevisionId)) {
        m_binder.putLocal("ssErrorCode", "" + SS_ERR_NEWER_REVISION);
        m_binder.putLocal(REVISION_ID, foundRevisionId);
        msg = LocaleUtils.encodeMessage("csRevIsNotLatest", null, foundRevisionId);
        throw new ServiceException(msg);
      }
      
      // Is the document already checked out by someone else?
      if (StringUtils.convertToBool(ResultSetUtils.getValue(docInfo, "dIsCheckedOut"), false)) {
        String who = m_service.getUserData().m_name;
        String whoCheckedOut = ResultSetUtils.getValue(docInfo, "dCheckoutUser");
        if (! who.equals(whoCheckedOut)) {
          m_binder.putLocal("ssErrorCode", "" + SS_ERR_CHECKEDOUT_OTHER_USER);
          msg = LocaleUtils.encodeMessage("csRevIsCheckedOut", null, whoCheckedOut);
          throw new ServiceException(msg);
        }
        isCheckedOut = true;  // already checked out by me
      }
      else {
        // Perform a checkout
        DataBinder binder = new DataBinder();
        binder.putLocal(REVISION_ID, dRevisionId);
        binder.putLocal("IdcService", "CHECKOUT");
        binder.putLocal("IsJava", "1");
        SSCommon.executeService(binder, m_service.getWorkspace(), m_service.getUserData());
        isCheckedOut = StringUtils.convertToBool(binder.getLocal("dIsCheckedOut"), false);
      }
    }
    else {
      msg = LocaleUtils.encodeMessage("csFailedToGetDocInfo", null, dDocName);
      throw new ServiceException(-1, msg);
    }
    
    return isCheckedOut;
  }
  
  public void checkInDataFile(String dDocName, String filePath)
  throws ServiceException, DataException
  {
    Workspace workspace = m_service.getWorkspace();
    
    // Clone the binder and clean it (minus local data and result sets)
    DataBinder binder = m_binder.createShallowCopy();
    binder.setLocalData(new Properties());
    binder.clearResultSets();
    
    ResultSet docInfo = m_binder.getResultSet("ASSIGN_DOC_INFO");
    if (docInfo != null) {
      // Just copy the existing doc info and overwrite with settings from the result set
      SSCommon.mapResultSet(docInfo, binder, false);
      
      // Override some values
      binder.putLocal("dDocName", dDocName);
      // With no primaryFile supplied, the name is built from dDocName and the temp file's
      // extension. Example: "PAGE1" and ".../17.xml" give "PAGE1.xml".
      String primaryFile = binder.getLocal("primaryFile");
      if (primaryFile == null) {
        String ext = FileUtils.getExtension(filePath);
        primaryFile = dDocName + "." + ext;
        binder.putLocal("primaryFile", primaryFile);
      }
    }
    else {
      // Find the latest ID of the desired data file
      DataBinder tmpBinder = new DataBinder();
      tmpBinder.putLocal("dDocName", dDocName);
      ResultSet latestIDByName = workspace.createResultSet("QlatestIDByName", tmpBinder);
      String latestID;
      
      if (latestIDByName == null || !latestIDByName.first() || !latestIDByName.isRowPresent()) {
        String msg = LocaleUtils.encodeMessage("csAutoCheckinUnableToObtainDocInfo", 
            null, dDocName);
        throw new ServiceException(msg);
      }
      latestID = latestIDByName.getStringValue(ResultSetUtils.getIndexMustExist(
          latestIDByName, REVISION_ID));
      if (latestID == null || latestID.length() == 0) {
        String msg = LocaleUtils.encodeMessage("csAutoCheckinUnableToObtainDocInfo", 
            null, dDocName);
        throw new ServiceException(msg);
      }
      
      
      // Get the latest doc info for the file.
      DataBinder info = new DataBinder();
      info.putLocal(REVISION_ID, latestID);
      
      // Initial Revision, check in doc info for a new file
      ResultSet docInfoFile = workspace.createResultSet("QdocInfo", info);
      // ODBC date format is set before copying so dates mapped into the binder come out as ODBC
      // strings, the format expected for dInDate below.
      docInfoFile.setDateFormat(LocaleUtils.m_odbcDateFormat);
      DataResultSet drset = new DataResultSet();
      drset.copy(docInfoFile);
      
      SSCommon.mapResultSet(drset, binder, true);
 
      // Set the author field to the current user
      UserData udata = m_service.getUserData();
      if (udata != null && udata.m_name != null && udata.m_name.length() != 0) {
        binder.putLocal("dDocAuthor", udata.m_name);
      }

      // Set the release date on the fly if we are in initial revision mode
      Date dInDate = ResultSetUtils.getDateValue(drset, "dInDate");
      // The new revision's in-date must be later than the previous revision's. Use now, unless the
      // previous dInDate plus one second is at or after now. Example: previous dInDate 10:00:00
      // and now 09:59:59 gives 10:00:01; previous 09:00:00 and now 09:59:59 keeps now.
      Date curDate = DateUtils.getDateXDaysAgo(0);
      
      if (dInDate != null) {
        long curMillis = dInDate.getTime();
        curMillis += 1000;   // increment by 1 second
        if (curMillis >= curDate.getTime()) {
          curDate = new Date(curMillis);  
        }
      }
      String dateStr = LocaleUtils.formatODBC(curDate);
      binder.putLocal("dInDate", dateStr);
    }
    
    // Check in the file
    binder.putLocal("IdcService", "CHECKIN_UNIVERSAL");
    binder.putLocal("primaryFile:path", filePath);
    
    SSCommon.executeService(binder, workspace, m_service.getUserData(), m_service.getCachedObject("UserLocale"), true);
    
    String[] paramsToCopy = {
        CONTENT_ID, REVISION_ID, "dRevLabel", "StatusCode", "StatusMessage"
    };
    // Only identity and status values go back into the request binder. Everything else produced by
    // the check-in stays in the private copy.
    copyBinderValues(binder, m_binder, paramsToCopy);
  }
  
  /**
   * Method to parse cookie values from binder.  Parsed cookie data is 
   * stored in local data.
   */
  private void getCookieValues() {
    /*
     * Fetch the values of various properties required during content
     * contribution.
     */
    String cookieString = m_binder.getEnvironmentValue("HTTP_COOKIE");
    // Only non-empty cookie values are copied, so an absent cookie leaves any existing
    // SSContributor or previewId local untouched.
    if (cookieString != null) {
      
      // Get contributor mode cookie
      String contributorMode = DataSerializeUtils.parseCookie(cookieString, "wcm.contributor.mode");
      
      // Get preview cookie
      String previewId = DataSerializeUtils.parseCookie(cookieString, "previewId");
      
      if (contributorMode != null && contributorMode.length() > 0) {
        m_binder.putLocal("SSContributor", contributorMode);
        
        
          // Debug - trace the SSContributor cookie
          if (SystemUtils.m_verbose) {
              SystemUtils.trace("jalvivex", "Cookie: SSContributor=" + contributorMode); 
          }
      }
      
      if (previewId != null && previewId.length() > 0) {
        m_binder.putLocal("previewId", previewId);
        
        if (SystemUtils.m_verbose) {
          SystemUtils.trace("jalvivex", "Cookie: previewId=" + previewId);
        }
      }
    }
    else {
      if (SystemUtils.m_verbose) {
          SystemUtils.trace("jalvivex", "Cookie: <no cookie values>"); 
      }
    }
  }
  
  /**
   * Load a legacy region definition into an SSRegionDefinition
   * object.
   * 
   * @throws ServiceException
   */
  public void ssLoadLegacyRegionDefinition() throws ServiceException
  {
    try {
      String targetKey = null;
      if (m_currentAction.getNumParams() >= 0) {
        targetKey = m_currentAction.getParamAt(0);
      }
      
      // Get the section of the layout containing the region definition
      String regionDefData = SSCommon.getRequiredLocal(m_binder, "regionDefinition");

      // Parse it into an SSRegionDefinition
      SSDefinitionSerializer creator = new SSDefinitionSerializer(m_service);
      SSRegionDefinition compositeRegionDefinition = creator.loadLegacyRegionDefinition(regionDefData);
      
      // Cache it
      if (compositeRegionDefinition != null && targetKey != null) {
        m_service.setCachedObject(targetKey, compositeRegionDefinition);
      }
    }
    catch (Exception e) {
      SystemUtils.dumpException(null, e);
      throw new ServiceException(e);
    }
  }
  
  /**
   * Load a region definition into an SSRegionDefinition object.
   * 
   * @throws DataException
   * @throws ServiceException
   */
  public void ssLoadRegionDefinition() throws ServiceException, DataException
  {
    try {
      // Get the section of the layout containing the region definition
      String regionDefData = SSCommon.getRequiredLocal(m_binder, "regionDefinition");
      String targetKey = null;
      boolean doEvaluation = false;
      
      int numParams = m_currentAction.getNumParams();
      
      // Get the target key
      if (numParams >= 0) {
        targetKey = m_currentAction.getParamAt(0);
      }
      
      // Get the doEvaluation flag
      if (numParams >= 2) {
        String doEvalStr = m_currentAction.getParamAt(1);
        doEvaluation = StringUtils.convertToBool(doEvalStr, false);
      }
      
      // Parse it into an SSRegionDefinition
      SSDefinitionSerializer creator = new SSDefinitionSerializer(m_service);
      creator.m_bEvaluateDefinition = doEvaluation;
      creator.m_bResolveExternalElements = true;
      
      SSRegionDefinition compositeRegionDefinition = creator.loadRegionDefinition(regionDefData,
        true);
      
      // Cache it
      if (compositeRegionDefinition != null && targetKey != null) {
        m_service.setCachedObject(targetKey, compositeRegionDefinition);
      }
    }
    catch (ServiceException e) {
      SystemUtils.dumpException(null, e);
      throw e;
    }
  }
  
  /**
   * Add editor's url to each Element Definition in the Region definition.
   * 
   * @throws ServiceException
   */
  public void addEditorUrlsToRegionDefinition() throws ServiceException
  {
    try {
      String targetKey = null;
      
      // Get the target key
      if (m_currentAction.getNumParams() >= 0) {
        targetKey = m_currentAction.getParamAt(0);
      }
      
      if (targetKey != null) {
        SSRegionDefinition compositeRegionDefinition = (SSRegionDefinition) 
          m_service.getCachedObject(targetKey);
        
        if (compositeRegionDefinition != null) {
          // First interation, process updating definitions for sub elements
          Vector subElements = compositeRegionDefinition.getSubElements();
          for (int i = 0; (subElements != null) && (i < subElements.size()); i++) {
            SSElementDefinition subElem = (SSElementDefinition) subElements.elementAt(i);
            
            // This is needed first becuase it will only add a URL if there was no URL to
            // begin with.
            addEditorUrlToElementDefinition(subElem);
            
            // We now need to handle any first-tier list elements. The URL must be added 
            // within each list item.
            Vector listElements = subElem.getSubElements();
            if (listElements != null) {
              for (int j = 0; j < listElements.size(); j++) {
                SSElementDefinition listSubElem = (SSElementDefinition) listElements.elementAt(j);
                addEditorUrlToElementDefinition(listSubElem);          
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      SystemUtils.dumpException(null, e);
      throw new ServiceException(e);
    }
  }
  
  /**
   * Add the editor URL to an Element Definition and if it contains any sub
   * elements, process making the same addition to each sub element.
   * 
   * @param elemDef 
   */
  protected void addEditorUrlToElementDefinition(SSElementDefinition elemDef)
  {
    // If an ElementURL is present and non-empty, use it
    String url = elemDef.getPropertyValue(SS_ELEMENT_URL);
    // An existing non-empty URL is kept. This also makes a repeat visit to the same definition a
    // no-op.
    if (url != null && url.length() != 0) {
      return;
    }
    
    // Preserve binder's local data
    Properties preservedEnv = (Properties) m_binder.getLocalData().clone();
    
    try {
      // Run the ss_set_url_for_element_type idoc script to determine
      // appropriate URL based on element type, and set into definition
      // if not empty.
      String type = elemDef.getType();
      if (type != null) {
        m_binder.putLocal("ss_element_type", type);
      }
      SSCommon.getResourceInclude("ss_set_url_for_element_type", m_service);
      String elementUrl = m_binder.getLocal("ss_element_url");
      // A null script result leaves the definition without a URL. An empty string is still stored.
      if (elementUrl != null) {
        elemDef.setPropertyValue(SS_ELEMENT_URL, elementUrl);
      }
          
      // Any element could have sub elements, not just placeholders.
      Vector subElements = elemDef.getSubElements();
      if (subElements != null) {
        for (int j = 0; j < subElements.size(); j++) {
          SSElementDefinition subElem = (SSElementDefinition) subElements.elementAt(j);
          addEditorUrlToElementDefinition(subElem);
        }
      }
    }
    catch (Exception e) {
      SystemUtils.dumpException(null, e);
    }
    finally {
      // Restore local data
      m_binder.setLocalData(preservedEnv);
    }
  }
  
  /**
   * Load a placholder definition into an SSPlaceholderDefinition object.  If there
   * exists no placeholderDefinition in the binder input, the cache variable will
   * not be set.
   * 
   * @throws DataException
   * @throws ServiceException
   */
  public void ssLoadPlaceholderDefinition() throws ServiceException, DataException
  {
    try {
      // Get the section of the layout containing the region definition
      String regionDefData = m_binder.getLocal("placeholderDefinition");
      
      // With no definition supplied, nothing is cached and no error is raised.
      if (regionDefData != null && (regionDefData.length() != 0)) {
       
        String targetKey = null;
        boolean doEvaluation = false;
        
        int numParams = m_currentAction.getNumParams();
        
        // Get the target key
        if (numParams >= 0) {
          targetKey = m_currentAction.getParamAt(0);
        }
        
        // Get the doEvaluation flag
        if (numParams >= 2) {
          String doEvalStr = m_currentAction.getParamAt(1);
          doEvaluation = StringUtils.convertToBool(doEvalStr, false);
        }
        
        // Parse it into a SSPlaceholderDefinition
        SSPlaceholderDefinitionSerializer creator = new SSPlaceholderDefinitionSerializer(m_service);
        creator.m_bEvaluateDefinition = doEvaluation;

        // Cache it
        SSPlaceholderDefinition phDefinition = creator.loadDefinition(regionDefData,
          true);
        
        if (phDefinition != null && targetKey != null) {
          m_service.setCachedObject(targetKey, phDefinition);
        }
      }
    }
    catch (ServiceException e) {
      SystemUtils.dumpException(null, e);
      throw e;
    }
  }
  
  /**
   * Get the object refenced by the name at the specified action parameter index
   * (starting at 0).
   * 
   * @param index
   * @return
   */
  protected Object getCachedServiceObject(int index) throws DataException {
    Object cachedObj = null;
    
    // An empty or missing name yields null.
    if (m_currentAction.getNumParams() > index) {
      String name = m_currentAction.getParamAt(index);
      if (name != null && name.length() != 0) {
        cachedObj = m_service.getCachedObject(name);
      }
    }
    
    return cachedObj;
  }
  
  /**
   * Get extra regions configuration for the WEM template.
   * The definition source parameters are as follows:
   * 
   *    paramAt(0) = Placeholder Definition Cache key to extact flags
   *    paramAt(1) = Region Definition Cache key of CompositeRegionDefinition
   *    
   *  Parameter 0 contains additional attributes and 1 the custom region info.
   *    
   *  The method uses the flags from the definition retrieved from parameter 0,
   *  and applies them to the region definition retrieved from parameter 1.
   *  
   * @throws ServiceException
   */
  public void ssGetMergedRegionConfig() throws ServiceException
  {
    try {
      // Get the target
      String definitionName = m_currentAction.getParamAt(0);
      
      SSPlaceholderDefinition regionDef = (SSPlaceholderDefinition)
        m_service.getCachedObject(definitionName);
      if (regionDef != null) {
        
        // Get the flags from the placeholder definition
        JSONObject regionFlags = regionDef.getDefinitionFlagsAsJson();
        
        // Get the generic Region config - This is the definition of the custom region
        definitionName = m_currentAction.getParamAt(1);
        SSRegionDefinition configToSend = (SSRegionDefinition) m_service.getCachedObject(definitionName);   
        
        // Insert the flags into the region definition
        if (configToSend != null) {
          // The flags are written into the cached region definition object itself, so later
          // actions using the same cache key see the merged flags too.
          configToSend.setPropertyValue("flags", regionFlags);
          String jsonToSend = configToSend.getDefinitionAsJsonText(false);
          m_binder.putLocal("regionConfig", jsonToSend);
        }
      }
    }
    catch (Exception e) {
      SystemUtils.dumpException(null, e);
      throw new ServiceException(e);
    }
  }
  
  /**
   * Return the definition for a region from the cache as a JSON string inserted
   * into the binder.  This had been cached under the name supplied in parameter 0.
   * 
   * @throws ServiceException
   */
  public void ssGetLegacyRegionConfig() throws ServiceException
  {
    try{
      String definitionName = m_currentAction.getParamAt(0);
      SSRegionDefinition configToSend = (SSRegionDefinition) m_service.getCachedObject(definitionName);   
      if (configToSend != null) {
        String jsonToSend = configToSend.getDefinitionAsJsonText(false);
        m_binder.putLocal("regionConfig", jsonToSend);
      }
    }
    catch (Exception e ) {
      SystemUtils.dumpException(null, e);
      throw new ServiceException(e);
    }
  }
  
  /**
   * For each element in the region definition (and one tier of sub elements), expand
   * the full CSS that is referenced to an element property.  The doc info is looked up
   * by docName, the file path is extracted, and the file contents is read in as the
   * attribute value.
   * @throws ServiceException
   */
  public void expandEditorCSSInRegionDefinition() throws ServiceException
  {
    try {
      String targetKey = null;
      
      // Get the target key
      if (m_currentAction.getNumParams() >= 0) {
        targetKey = m_currentAction.getParamAt(0);
      }
      
      if (targetKey != null) {
        SSRegionDefinition compositeRegionDefinition = (SSRegionDefinition) 
          m_service.getCachedObject(targetKey);
        
        if (compositeRegionDefinition != null) {
          
          // Get the context sensitive cookie 
          getCookieValues();
          
          // First interation, process updating definitions for sub elements
          Vector subElements = compositeRegionDefinition.getSubElements();
          for (int i = 0; (subElements != null) && (i < subElements.size()); i++) {
            SSElementDefinition subElem = (SSElementDefinition) subElements.elementAt(i);
            
            // Process any editorCSS properties present in this subElem
            expandEditorCSSInElementDefinition(subElem);
            
            // Loop through lower tiers to see if they have any editorCSS properties
            Vector subSubElements = subElem.getSubElements();
            for (int j = 0; (subSubElements != null) && (j < subSubElements.size()); j++) {
              SSElementDefinition ssubElem = (SSElementDefinition) subSubElements.elementAt(j);  
              expandEditorCSSInElementDefinition(ssubElem);
            }
          }
        }
      }
    }
    catch (Exception e) {
      SystemUtils.dumpException(null, e);
      throw new ServiceException(e);
    }
  }
  
  /**
   * If the supplied SSElementDefinition contains an "editorcss" complex attribute,
   * expand the CSS for the elemnt definition to have the editorcss text enclosed them inline.
   * 
   * @param elemDef
   * @throws ServiceException
   * @throws DataException
   */
  public void expandEditorCSSInElementDefinition(SSElementDefinition elemDef)
    throws ServiceException, DataException
  {
    String docName = null;
    try {
      // See if a css element is present, with a docName
      docName = elemDef.getComplexPropertyValue("editorcss", "docname");
      
      if (docName != null && docName.length() != 0) {
        
        // Clone the context
        DataBinder tmpBinder = new DataBinder();
        tmpBinder.setLocalData((Properties) m_binder.getLocalData().clone());
        
        // Get the doc-info for this docName 
        if (SSCommon.getDocInfo(docName, m_service, tmpBinder, false, "cssFilePath")) {
        
          String cssFilePath = tmpBinder.getLocal("cssFilePath");
          String cssContents = SSCommon.loadFileContents(m_service, m_service, cssFilePath);
          
          if (cssContents != null) {
            // Set the actual text of the editorCSS into the element
            elemDef.setComplexPropertyValue("editorcss", "text", cssContents);
          }
            
          // Process children for more editorCSS
          Vector subElements = elemDef.getSubElements();
          for (int i = 0; (subElements != null) && (i < subElements.size()); i++) {
            SSElementDefinition subElem = (SSElementDefinition) subElements.elementAt(i);
            expandEditorCSSInElementDefinition(subElem);
          }
        }
      }
    }
    catch (Exception e) {
      String msg = LocaleUtils.encodeMessage("csMissingEditorCSS", null, docName);
      SystemUtils.warn(e, "csMissingEditorCSS");
    }
  }

  /**
   * @throws ServiceException
   * @throws DataException
   */
  public void ssGetContributorConfig() throws ServiceException, DataException
  {
    try {
      String targetKey = null;
      
      // Get the target key
      if (m_currentAction.getNumParams() >= 0) {
        targetKey = m_currentAction.getParamAt(0);
      }
      
      if (targetKey != null) {
        SSRegionDefinition compositeRegionDef = (SSRegionDefinition) 
          m_service.getCachedObject(targetKey);
        
 
        if (compositeRegionDef != null) {
          // Get the context sensitive cookies
          getCookieValues();
          
          SSIncludeXml xml = null;
          // With no dDocName the configuration is built from the definition alone, with empty
          // element data.
          String dDocName = m_binder.getLocal(CONTENT_ID);
          String dRevId = null;
          
          if (dDocName != null && dDocName.length() != 0) {
            xml = new SSIncludeXml();
            xml.init(m_service, m_binder, dDocName);
            dRevId = m_binder.getFromSets(REVISION_ID);
          }
          
          // Produce JSON in binder, ready for return.
          generateRegionConfig(compositeRegionDef, xml);
          
          // dID is read right after the data file is opened and written after
          // generateRegionConfig, so this value is what the response carries.
          if (dRevId != null) {
            // Set revId for later service call reference
            m_binder.putLocal(REVISION_ID, dRevId);
          }
        }
      }
    }
    catch (Exception e) {
      SystemUtils.dumpException(null, e);
      throw new ServiceException(e);
    }
  }
  
  /**
   * Set JSON delivery related binder values. Use the preserve instruction to suggest
   * that the data in the jsonResponse variable should not overwritten with a new
   * JSON representation built from data in the binder.
   * 
   * @throws ServiceException
   * @throws DataException
   */
  public void ssPrepareJsonDelivery() throws ServiceException, DataException {

    // Get the json response data from the resource include supplied
    // in the first parameter.
    String jsonResultValue = SSCommon.getResourceInclude(
      m_currentAction.getParamAt(0), m_service);
    
    // Add the JSON into the response variable
    m_binder.putLocal("jsonResponse", jsonResultValue);
    
    // Turn off IsJsonRequest so that the binder's context
    // is not overwitten.
    if (StringUtils.convertToBool(m_binder.getEnvironmentValue("JSON:IsJsonRequest"), false)) {
      // Clearing JSON:IsJsonRequest stops the binder from being rebuilt as JSON, which would
      // replace jsonResponse. m_isJava is switched off unless the request itself asked for IsJava.
      m_binder.setEnvironmentValue("JSON:IsJsonRequest", "0");
      if (!StringUtils.convertToBool(m_binder.getLocal("IsJava"), false)) {
        m_binder.m_isJava = false; // Switch off the IsJava flag
      }
    }
  }
  
  /**
   * @param compositeRegionDefinition
   * @param xml
   * @throws ServiceException
   */
  protected void generateRegionConfig(SSRegionDefinition compositeRegionDefinition,
    SSIncludeXml xml)
    throws ServiceException
  {  
    // Create the view response result set to hold element data
    String elemDataRSetName = "SS_ELEMENT_CONFIGS";
    // Column order is relied on by setElementInfo, which writes by index 0 to 4.
    String[] defRsetColumns = {
      "ss_element_type",
      "ss_element_title",
      "ss_element_config",
      "ss_element_data",
      "ss_element_is_list"
    };
    DataResultSet defResults = new DataResultSet(defRsetColumns);
    m_binder.addResultSet(elemDataRSetName, defResults);
    
    DataBinder elementDataBinder = new DataBinder();
    // Definitions must be loaded first: they put elementNames and the empty list result sets in
    // place that loadElementDataFromDataFile fills.
    loadRegionDefinitionIntoBinder(compositeRegionDefinition, elementDataBinder);
    
    // Read the element data from the data file
    if (xml != null) {
      loadElementDataFromDataFile(elementDataBinder, xml);
    }
    
    // Add the element info to the result set
    Vector subElements = compositeRegionDefinition.getSubElements();
    for (int i = 0; (subElements != null) && i < subElements.size(); i++) {
      SSElementDefinition elementDef = (SSElementDefinition) subElements.elementAt(i);
      setElementInfo(defResults, elementDef, elementDataBinder);
    }
  }
  
  /**
   * Load the element names into the data binder's local data as elementNames,
   * and add an empty result set for each element that has sub elements.
   * 
   * @param compositeRegionDef
   * @param binder
   * @throws ServiceException
   */
  protected void loadRegionDefinitionIntoBinder(SSRegionDefinition compositeRegionDef,
    DataBinder binder) throws ServiceException
  {
    Vector elementNamesVec = new Vector();
    Vector elementDefs = compositeRegionDef.getSubElements();
    for (int i = 0; (elementDefs != null) && (i < elementDefs.size()); i++) {
      // Get the element name
      SSElementDefinition elementDef = (SSElementDefinition) elementDefs.elementAt(i);
      String ssElementName = elementDef.getName();
      elementNamesVec.add(ssElementName);
      
      // See if the definition has any sub-elements
      Vector subElements = elementDef.getSubElements();
      // Any element with sub elements gets an empty result set named after it, whose columns are
      // the sub element names. Its presence is what marks the element as a list.
      if (subElements != null) {
        // Store the list for later processing
        Vector subElementNames = new Vector();
        for (int j = 0; j < subElements.size(); j++) {
          SSElementDefinition subElem = (SSElementDefinition) subElements.elementAt(j);
          String subElemName = subElem.getName();
          subElementNames.add(subElemName);
        }
        String[] colNames = StringUtils.convertToArray(subElementNames);
        binder.addResultSet(ssElementName, new DataResultSet(colNames));
      }
    }
    
    // Set all the element info into the binder
    binder.putLocal("elementNames", StringUtils.createString(elementNamesVec, ',', '\\'));
  }
 
  /**
   * Load the current definition's element data into the elementInfoBinder from the
   * corresponding data file.
   * 
   * @param elementInfoBinder
   * @param xml
   * @throws ServiceException
   */
  protected void loadElementDataFromDataFile(DataBinder elementInfoBinder, SSIncludeXml xml)
    throws ServiceException
  {
    if (xml != null) {
      try {
        String elementNames = elementInfoBinder.getLocal("elementNames");
        xml.getElementData(elementInfoBinder, elementNames);
      }
      catch (Exception e) {
        // Read failures are logged and the configuration is still produced without element data.
        SystemUtils.error(e, "!csGetElementDataFail");
      }
    }
  }
 
  /**
   * Add element info to the results set.
   * @param elemConfigs
   * @param elementDef
   * @param dataBinder
   * @throws ServiceException
   */
  public void setElementInfo(DataResultSet elemConfigs, SSElementDefinition elementDef,
    DataBinder dataBinder) throws ServiceException
  {
    Vector rowValues = elemConfigs.createEmptyRow();
    
    // Get the element name
    String ssElementName = elementDef.getName();

    // Set the type to know (among other things) what the associated native metadata
    // field contains.
    String type = elementDef.getPropertyValue("type");
    if (type != null) {
      rowValues.setElementAt(type, 0);  //ss_element_type
    }
    
    // Set the label
    String ssElementTitle = elementDef.getPropertyValue("label");
    // Title falls back from label to element name to id. The cell is left at its default when all
    // three are empty.
    if (ssElementTitle == null || ssElementTitle.length() == 0) {
      ssElementTitle = ssElementName;
      if (ssElementTitle == null || ssElementTitle.length() == 0) {
        ssElementTitle = elementDef.getPropertyValue("id");
      }
    }
    if (ssElementTitle != null) {
      rowValues.setElementAt(ssElementTitle, 1); // ss_element_title
    }
    
    // Add the element's JSON definition 
    String strJSONConfig = elementDef.getDefinitionAsJsonText(true);
    rowValues.setElementAt(strJSONConfig, 2);  // ss_element_config
    
    // Look up the resultset or value from the current data file and set its data
    // into the result set. 
    String propValue = null;
    if (ssElementName != null && ssElementName.length() != 0 && dataBinder != null) {
      try {
        // Is this a list type element
        ResultSet elementValueRset = dataBinder.getResultSet(ssElementName);
        if (elementValueRset != null) {
          // Add the result set into the template export binder
          m_binder.addResultSet(ssElementName, elementValueRset);
          
          // Just use the name if this is a list type element
          propValue = ssElementName;
          
          // And indicate its a list
          rowValues.setElementAt("1", 4); // ss_element_is_list
        }
        else {
          // Just a string value
          propValue = dataBinder.getLocal(ssElementName);
        }
        
        if (propValue != null) {
          rowValues.setElementAt(propValue, 3);  // ss_element_data
        }
      }
      catch (Exception e) {
        SystemUtils.dumpException(null, e);
      }
    }
    
    elemConfigs.addRow(rowValues);
  }
  
  /**
   * Get the type and property value for generating the include code in the editor.
   * The service must be called with an array representing config data for 
   * a custom placeholder.  
   */
  public void ssGetSwitchContentConfig() 
    throws ServiceException
  {
    try {
      String cacheKey = null;
      
      // Get the custom target def from the cache 
      if (m_currentAction.getNumParams() >= 0) {
        cacheKey = m_currentAction.getParamAt(0);
      }
      
      if (cacheKey != null) {
        SSRegionDefinition compositeRegionDef = (SSRegionDefinition) 
          m_service.getCachedObject(cacheKey);
        
        if (compositeRegionDef != null) {
          generateSwitchContentConfig(compositeRegionDef, m_binder);
        }
      }
    }
    catch (Exception e) {
      throw new ServiceException(e);
    }
  }
  
  /**
   * Generate the config information for the placholder and insert into
   * the supplied binder.
   * 
   * @param compositeRegionDef
   * @param binderToUpdate
   * @throws ServiceException
   */
  protected void generateSwitchContentConfig(SSRegionDefinition 
    compositeRegionDef, DataBinder binderToUpdate) throws ServiceException
  {
    // Removed first so an earlier value is not returned when the definition yields no JSON.
    binderToUpdate.removeLocal("ssRegionConfig");
      
    // Add the element's JSON definition 
    String strJSONConfig = compositeRegionDef.getDefinitionAsJsonText(false);
    if (strJSONConfig != null) {
      binderToUpdate.putLocal("ssRegionConfig", strJSONConfig);
    }
  }
  /**
   * Load the switchregioncontent context into a result set and insert it into the binder
   * so it can be inspected to determine the result of the user's switch content 
   * selection.
   */
  public void ssGetBinderSwitchContentConfig() 
    throws ServiceException
  {
    try {
      String cacheKey = null;
      
      // Get the custom target def from the cache 
      if (m_currentAction.getNumParams() >= 0) {
        cacheKey = m_currentAction.getParamAt(0);
      }
      
      if (cacheKey != null) {
        SSRegionDefinition compositeRegionDef = (SSRegionDefinition) 
          m_service.getCachedObject(cacheKey);
        
        if (compositeRegionDef != null) {
          Properties switchRegionInfo = compositeRegionDef.getComplexPropertySimpleValues("switchregioncontent");
          if (switchRegionInfo != null) {
            DataResultSet switchRegionRset = ResultSetUtils.createResultSetFromProperties(switchRegionInfo);
            m_binder.addResultSet("SSSwitchRegionContent", switchRegionRset);
          }
        }
      }
    }
    catch (Exception e) {
      throw new ServiceException(e);
    }
  }
  
  
  /**
   * Read the result set place a value for ss_website_object_type in the binder to determine
   * if the new content is an XML or native document.
   * @throws ServiceException
   */
  public void ssSetSwitchContentWebsiteObjectType() 
    throws ServiceException
  {
    // See if the variable is already set.
    String ssWebsiteObjectTypeVar = SSCommon.getWebsiteObjectTypeName();
    // A value already present in local data always wins over the switch-content flags.
    if (m_binder.getLocal(ssWebsiteObjectTypeVar) != null) {
      return;
    }
    
    // See if the binder has a switchregioncontent result set
    ResultSet switchRegionRset = m_binder.getResultSet("SSSwitchRegionContent");
    if (switchRegionRset != null && (! switchRegionRset.isEmpty()) && switchRegionRset.first()) {
      
      String indicateNewXml = ResultSetUtils.getValue(switchRegionRset, "createnewxml");
      // createnewxml is checked before createnewnative, so it wins when both are true.
      if (StringUtils.convertToBool(indicateNewXml, false)) {
        m_binder.putLocal(ssWebsiteObjectTypeVar, "Data File");
      }
      else {
        String indicateNewNative = ResultSetUtils.getValue(switchRegionRset, "createnewnative");
        if (StringUtils.convertToBool(indicateNewNative, false)) {
          m_binder.putLocal(ssWebsiteObjectTypeVar, "Native Document");
        }
      }
      // The cursor goes back to the first row for later actions reading this result set.
      switchRegionRset.first();
    }
  }

  /**
   * Use the "defaultmetadata" attribute to read a data file Node URL from which metadata
   * should be assigned.  Extract those values and assign them into the binder.
   * @throws ServiceException
   */
  public void ssSetSwitchContentDefaultMetadata() throws ServiceException
  {
    try {
      ResultSet switchRegionRset = m_binder.getResultSet("SSSwitchRegionContent");
      if (switchRegionRset != null && (! switchRegionRset.isEmpty()) && switchRegionRset.first()) {
        
        String defaultMetaHref = ResultSetUtils.getValue(switchRegionRset, "defaultmetadata");
        if (defaultMetaHref != null) {
          defaultMetaHref = defaultMetaHref.trim();
          Properties nodeUrlInfo = new Properties();
          SSCommon.parseNodeUrl(defaultMetaHref, nodeUrlInfo);
          
          DataBinder tmpBinder = new DataBinder();
          tmpBinder.setLocalData(nodeUrlInfo);
          
          // Merge extra metadata (the default metadata) into the current binder
          m_binder.merge(tmpBinder);
        }
        switchRegionRset.first();
      }
    } catch (Exception e) {
      SystemUtils.dumpException(null, e);
    }
  }
  
  /**
   * Return a result set containing definition information about
   * elements within the supplied RegionDefinition.  For elements
   * that represent lists, their sub elements are returned in further result sets.
   * @throws ServiceException
   */
  public void ssGetSchemaElements() throws ServiceException
  {
    try {
      String targetKey = null;
      
      // Get the target key
      if (m_currentAction.getNumParams() >= 0) {
        targetKey = m_currentAction.getParamAt(0);
      }
      
      if (targetKey != null) {
        SSRegionDefinition compositeRegionDef = (SSRegionDefinition) 
          m_service.getCachedObject(targetKey);
        
        if (compositeRegionDef != null) {
          addConfigResultSetToBinder(compositeRegionDef, "SS_ELEMENT_CONFIGS");
        }
      }
    }
    catch (Exception e) {
      throw new ServiceException(e);
    }
  }
  
  /**
   * Add element configuration information to the result set.  For elements
   * that represent a list (i.e. have sub elements), create a result set
   * containing the sub element information.  The name of the result
   * set is placed in the returned DataResult set.
   *
   * @param compositeRegionDef
   * @param elemConfigRSetName
   */
  protected void addConfigResultSetToBinder(
    SSElementDefinition compositeRegionDef, String elemConfigRSetName) {
    
    Vector elementDefs = compositeRegionDef.getSubElements();
    
    for (int i = 0; (elementDefs != null) && i < elementDefs.size(); i++) {
      SSElementDefinition elementDef = (SSElementDefinition) elementDefs.elementAt(i);
      addDefinitionInfoToBinder(elementDef, elemConfigRSetName);
    }
  }
  
  /**
   * Add information about a single ekement definition to the specified result set
   * within the binder.  If the element def contains sub elements, create a new
   * result set to hold the sub element info, and add it to the binder.
   * 
   * @param elementDef
   * @param targetResultSetName
   */
  protected void addDefinitionInfoToBinder(SSElementDefinition elementDef, 
    String targetResultSetName) {
    
    DataResultSet elemConfigs = (DataResultSet) m_binder.getResultSet(targetResultSetName);
    // The result set is created on first use, so every definition at the same level adds a row to
    // the same set.
    if (elemConfigs == null) {
      String[] defRsetColumns = {
        "ss_element_type",
        "ss_element_title",
        "ss_element_name",
        "ss_element_is_list",
        "ss_sub_elements"
      };
      elemConfigs = new DataResultSet(defRsetColumns);
      m_binder.addResultSet(targetResultSetName, elemConfigs);
    }
    
    Vector rowValues = elemConfigs.createEmptyRow();
    
    // Set the element name
    String ssElementName = elementDef.getName();
    if (ssElementName != null) {
      rowValues.setElementAt(ssElementName, 2); // ss_element_name
    }
    
    // Set the type to know (among other things) what the associated native metadata
    // field contains.
    String type = elementDef.getPropertyValue("type");
    if (type != null) {
      rowValues.setElementAt(type, 0);  //ss_element_type
    }
    
    // Set the label
    String ssElementTitle = elementDef.getPropertyValue("label");
    if (ssElementTitle == null || ssElementTitle.length() == 0) {
      ssElementTitle  = ssElementName;
      if (ssElementTitle == null || ssElementTitle.length() == 0) {
        ssElementTitle = elementDef.getPropertyValue("id");
      }
    }
    
    if (ssElementTitle != null) {
      rowValues.setElementAt(ssElementTitle, 1); // ss_element_title
    }
    
    // If the element has sub elements, treat them as a list type element
    if (elementDef.getSubElements() != null) {
      // It's a list
      rowValues.setElementAt("1", 3); // ss_element_is_list
      
      // Create a new result set and place the listElementRSetName into
      // the row for the list element.  Also add a result set into the 
      // binder to hold the definition of sub element's information.
      String listElementRSetName = "" + ssElementName + (new Random()).nextLong();
      
      //  Add the sub element information to the binder as a result set
      addConfigResultSetToBinder(elementDef, listElementRSetName);
      
      rowValues.setElementAt(listElementRSetName, 4); // ss_sub_elements
    }
    else {
      // It's not a list
      rowValues.setElementAt("0", 3); // ss_element_is_list
    }
       
    elemConfigs.addRow(rowValues);
  }
  
  /**
   * PlaceholderDefinition output is JSON. Add the names of all target region
   * definitions found in the PlaceholderDefinition as a resultSet. The result
   * is used to generate site options for the Placeholder properties UI.
   * 
   * @throws ServiceException
   */
  public void ssGetPlaceholderSwitchContentConfig() throws ServiceException {
    try {
      String cacheKey = null;

      // paramAt(0): cache key of the placeholder definition
      //
      if (m_currentAction.getNumParams() >= 0) {
        cacheKey = m_currentAction.getParamAt(0);
      }

      if (cacheKey != null) {
        SSPlaceholderDefinition regionDefs = (SSPlaceholderDefinition) m_service
            .getCachedObject(cacheKey);

        if (regionDefs != null) {
          List targetRegionNames = regionDefs.getMappedRegionDefinitions();

          // Create the result set containing the names and all mapped region names
          String[] columnList = { "name", "regionTemplates" };
          DataResultSet regionDefinitions = new DataResultSet(columnList);

          for (int i = 0; i < targetRegionNames.size(); i++) {
            Vector values = regionDefinitions.createEmptyRow();
            String regionName = (String) targetRegionNames.get(i);

            values.setElementAt(regionName, 0);

            Vector targetNames = regionDefs.getRegionTemplateMappings(regionName);
            // Each region's template names are joined with ':' into one cell.
            String mappings = SSCommon.formatCharSeparatedValues(targetNames, ':', true, true);

            values.setElementAt(mappings, 1);
            regionDefinitions.addRow(values);
          }
          
          // Both result sets are sorted by name before being added to the binder.
          SSCommon.sortResultSet(regionDefinitions, new String[] { "name" }, true);
          m_binder.addResultSet("regionDefinitions", regionDefinitions);
          
          List templateNames = regionDefs.getSubTemplates();
          DataResultSet targetTemplates= new DataResultSet(new String[] { "name" });
          
          for (int i = 0; i < templateNames.size(); i++) {
            Vector values = targetTemplates.createEmptyRow();
            values.setElementAt(templateNames.get(i), 0 );
            targetTemplates.addRow(values);
          }
          SSCommon.sortResultSet(targetTemplates, new String[] { "name" }, true);
          m_binder.addResultSet("subTemplates", targetTemplates);
        }
      }
    } catch (Exception e) {
      SystemUtils.dumpException(null, e);
      throw new ServiceException(e);
    }
  }
  
  /** 
   * Map input params and to the expected "SS" params - used by filters.
   *  
   * @throws ServiceException
   */
  public void ssMapPlaceholderMarkupParams() throws ServiceException {

    // Require the site id
    SSCommon.getRequiredLocal(m_binder, "siteId");
    
    // Get the target node
    SSCommon.getRequiredLocal(m_binder, "nodeId");

    // Extract mandatory info from the binder
    String placeholderName = SSCommon.getRequiredLocal(m_binder, "placeholderName");
    
    m_binder.putLocal("SS_REGIONID", placeholderName);
    
    String dataFileDocName = m_binder.getLocal("ssDocName");
    // SS_DATAFILE is always set, and is an empty string when ssDocName is absent.
    m_binder.putLocal("SS_DATAFILE", dataFileDocName != null ? dataFileDocName : "");
    
    String sScomputedActions = null;

    // Set the placeholder definition
    String sSplaceholderDefinition = m_binder.getLocal("placeholderDefinition");
    if (sSplaceholderDefinition != null) {
      m_binder.putLocal("SS_PLACEHOLDER_DEFINITION", sSplaceholderDefinition);
    }
    
    // Compute the actions if none were supplied
    sScomputedActions = m_binder.getLocal("placeholderActions");
    // Actions are computed only when placeholderActions is missing entirely. A supplied empty
    // string is kept.
    if (sScomputedActions == null) {
      sScomputedActions = SSWCMScriptExtensions.computePlaceholderActions(m_service, m_binder, new HashMap<>(0), sSplaceholderDefinition, true);
    }
      
    // Put in the binder as SS_ACTIONS
    m_binder.putLocal("SS_ACTIONS", sScomputedActions != null ? sScomputedActions : "");
    

    String sSregionDefinitionRaw = m_binder.getLocal("regionDefinition");
    // With no regionDefinition supplied, it is looked up from the metadata of the ssDocName
    // document.
    if (sSregionDefinitionRaw == null) {
      sSregionDefinitionRaw = SSWCMScriptExtensions.getRegionDefinitionFromDocMetadata(m_service, dataFileDocName, true);
    }
    if (sSregionDefinitionRaw == null) {
      sSregionDefinitionRaw = "";
    }
    m_binder.putLocal("SS_REGION_DEFINITION", sSregionDefinitionRaw != null ? sSregionDefinitionRaw : "");
  }
  
  
  /**
   * Evaluate the resource include named in parameter 1 and put the result
   * into the local variable named in parameter 0.
   */
  public void ssGetDynamicInclude() 
      throws ServiceException, DataException {

    
    // Exactly two parameters are required: the target variable name, then the resource include to
    // evaluate.
    if (m_currentAction.getNumParams() == 2) {
      String varname = m_currentAction.getParamAt(0);
      String script = SSCommon.getResourceInclude(
          m_currentAction.getParamAt(1), m_service);
      m_binder.putLocal(varname, script);
    }
    else {
      String msg = LocaleUtils.encodeMessage("csWrongActionParamCount", null);
      throw new ServiceException(msg);
    }
  }
  

  /**
   * Return configuration information for the tabs based on th erequested node's metadata.
   * Put the JSON configuration into field "linkFormats" and also indicate
   * the value of the node's "external" attribute.
   * 
   * @throws ServiceException
   * @throws DataException
   */
  public void ssGetSiteLinkWizardConfig() throws ServiceException, DataException {
    
    String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
    
    String isExternalStr = getSiteProperty(siteId, "external", false);
    boolean doExternalSite = StringUtils.convertToBool(isExternalStr, false); 
    // Always set, as "1" or "0".
    m_binder.putLocal("ssIsSiteExternal", doExternalSite ? "1" : "0");
    
    // Clear any previous link formats
    m_binder.removeLocal("linkFormats");
    
    // Get and output the JSON
    SSCommon.getResourceInclude("ss_get_link_wizard_config", m_service);
    
    // Invoke the filter that allows external components
    // to replace or merge the JSON defined by the
    // ss_get_link_wizard_config resource include with their
    // own JSON.
    
    PluginFilters.filter("SSGetSiteLinkWizardConfig", m_service.getWorkspace(),
        m_binder, m_service);
    
  }
  
  public void ssGetNodeUrlMappings() throws ServiceException {
    
    // The site info is reserved for the lookup and always released in finally.
    SiteInfo si = reserveSiteInfo(false);
    try {
      Node node = getNode(si, m_binder.getLocal("nodeId"));
      verifyNodeSecurity(node, 1);
      Hashtable publishedValues = getNodeAttributesAsProperties(node);
      String[] attribsToProcess = {
          "primaryUrl", "primaryTemplateUrl", "primaryPlaceholderDefinitionUrl",
          "secondaryUrl", "secondaryTemplateUrl", "secondaryPlaceholderDefinitionUrl"
      };
      
      DataResultSet names = new DataResultSet(new String[] {"name"});
      m_binder.addResultSet("NodeUrls", names);
     
      for (int t=0; t<attribsToProcess.length; t++) {
        String attribName = attribsToProcess[t];
        // NodeUrls always lists all six attribute names. A result set of the same name is added
        // only for attributes the node actually has.
        Vector values = names.createEmptyRow();
        values.setElementAt(attribName, 0);     
        names.addRow(values);
        
        String attributeVal = (String) publishedValues.get(attribName);
        if (attributeVal != null) {
          Properties linkInfo = new Properties();
          SSCommon.parseNodeUrl(attributeVal, linkInfo);
          DataResultSet mappingResult = SSCommon.convertPropertiesToResultSet(linkInfo);
          if (mappingResult != null) {
            m_binder.addResultSet(attribName, mappingResult);
          }
        }
      }
    }
    finally {
      releaseSiteInfo(si, false);
    }
  }
  
  public void wcmPlaceholder() throws ServiceException, DataException 
  {
    // Enable link evaluation for this service if requested
    if (DataUtils.getLocalBoolean(m_binder, "SSDoLinkEvaluation", false)) {
      // The cached flag stays set after this method returns.
      m_service.setCachedObject("SSDoLinkEvaluation", SSCommon.TRUE_VALUE);
    } 
    
    String[] params = new String[] {
      "SS_DATAFILE", "SS_ACTIONS", "SS_REGIONID"
    };
    String[] saveVals = new String[params.length];
    
    // Preserve the current binder state
    Properties localData = (Properties) m_binder.getLocalData().clone();
    
    String ssContent = null;
    
    try {
      // Required
      m_binder.putLocal("SSHideContributorUI", "1");
      
      ssContent = SSWCMScriptExtensions.getPlaceholderContent(m_service, m_binder, m_service, "PlaceholderName", m_binder.getLocalData());
          
      for (int px=0; px<params.length; ++px) {
        saveVals[px] = m_binder.getLocal(params[px]);
      }
    } 
    finally {
      m_binder.setLocalData(localData);
      
      // Restore saved values as needed
      for (int px=0; px<params.length; ++px) {
        if (saveVals[px] != null) {
          m_binder.putLocal(params[px], saveVals[px]);
        }
      }
    }
    if (ssContent != null) {
      // Stored under the configured SSPlaceholderContentVariable name, "placeholderContent" by
      // default.
      m_binder.putLocal(m_placeholderResponseVariable, ssContent);
    }
  }
  
  /**
   * In contributor mode, show the contributor UI and compute the region definitions.
   */
  public void wcmPlaceholderComputeActions()
    throws ServiceException, DataException {
    // Only in contributor mode: the UI is shown again and the region definitions are computed.
    if (DataUtils.getLocalBoolean(m_binder, "SSContributor", false)) {
      m_binder.removeLocal("SSHideContributorUI");
      SSCommon.getResourceInclude("ss_compute_region_defs", m_service);
    }
  }
  
  /**
   * Data structure representing information about a legacy list element.
   * This is used to store information need to properly produce a list or
   * content aware container from legacy XML.
   */
  public class LegacyElement {
    /** The name (i.e. id) of the element 
     * */
    String m_strName;
    
    /** The type of the element.  While its an int, its placed
     *  here as a string for easy manipulation.
     */
    String m_strType;
  }

}
