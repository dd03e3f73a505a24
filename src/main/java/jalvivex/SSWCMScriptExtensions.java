package jalvivex;

import intradoc.common.ExecutionContext;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.ScriptInfo;
import intradoc.common.ScriptUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.Service;
import intradoc.server.script.ScriptExtensionUtils;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import jalvivex.cache.SSWebsiteObjectCache;
import jalvivex.definition.SSConversionRule;
import jalvivex.definition.SSConversionsDefinition;
import jalvivex.definition.SSConversionsDefinitionSerializer;
import jalvivex.definition.SSDefinitionSerializer;
import jalvivex.definition.SSElementDefinition;
import jalvivex.definition.SSPlaceholderDefinitionSerializer;

/**
 * Idoc Script extension that provides the wcm* functions. Nesting state lives in evaluation-data
 * stacks on the service. SS:TemplateEvaluationStack holds templates being evaluated,
 * SS:DataFileStack holds the data file that elements are read from, and SS:ListElementStack holds
 * lists opened by wcmListStart.
 */
public class SSWCMScriptExtensions extends SSScriptExtensions
{
  static final String SS_PLACEHOLDER_TRACE_SECTION = "jalvivex-placeholders";

  static final String WCM_URL_TYPE_LINK = "link";
  static final String WCM_URL_TYPE_NODELINK = "nodelink";
  static final String WCM_URL_TYPE_RESOURCE = "resource";

  public static final String TRACE_SRC_TAG = "tag";
  public static final String TRACE_SRC_URL = "url";
  public static final String TRACE_SRC_NODE = "node";
  public static final String TRACE_SRC_SITE = "site";
  public static final String TRACE_SRC_SITE_DEFAULT = "default";
  public static final String TRACE_SRC_CONFIG = "env";
  public static final String TRACE_SRC_PLACEHOLDER_CONFIG = "pc";
  public static final String TRACE_SRC_METADATA = "metadata";

  // Additional request variables for tracing.
  public static final String SS_DATAFILE_ORIGINATION = "SS_DATAFILE_ORIGINATION";
  public static final String SS_PLACEHOLDER_DEFINITION_ORIGINATION = "SS_PLACEHOLDER_DEFINITION_ORIGINATION";
  public static final String SS_REGION_DEFINITION_ORIGINATION = "SS_REGION_DEFINITION_ORIGINATION";
  public static final String SS_TEMPLATE_ORIGINATION = "SS_TEMPLATE_ORIGINATION";
  public static final String SS_TEMPLATE_TYPE = "SS_TEMPLATE_TYPE";

  // Always-available request variables.
  public static final String SS_REGIONID = "SS_REGIONID"; // placeholder ID
  public static final String SS_DATAFILE = "SS_DATAFILE";
  public static final String SS_PLACEHOLDER_DEFINITION = "SS_PLACEHOLDER_DEFINITION";
  public static final String SS_REGION_DEFINITION = "SS_REGION_DEFINITION";
  public static final String SS_TEMPLATE = "SS_TEMPLATE";
  public static final String SS_ACTIONS = "SS_ACTIONS";

  // Maps region definition element properties to the request variables
  // that drive a dynamic list.
  protected static String [][] DYNAMIC_LIST_PROPERTIES = 
  {
    // From region definition field        Corresponding request variable

    {"querytext",     "QueryText"},
    {"sortfield",     "SortField"},
    {"sortorder",     "SortOrder"},
    {"limitscope",    "ssLimitScope"},
    {"resultcount",   "ResultCount"},
    {"targetnodeid",  "ssTargetNodeId"}
  };

  public SSWCMScriptExtensions()
  {
    m_variableTable = new String []
    {
    };

    m_variableDefinitionTable = new int [][]
    {
    };

    // Each name's position here matches the first column of its row in the definition table and
    // its case in evaluateFunction. Keep all three in step when adding or reordering functions.
    m_functionTable = new String []
    {
      "wcmPlaceholder",     "wcmElement",     "wcmListElement",
      "wcmListRowCount",    "wcmListStart",   "wcmListEnd",
      "wcmDynamicList",     "wcmIncludeElement",
      "wcmContextPath",     "wcmDynamicConversion",
      "wcmFragment",        "wcmUrl"
    };

    // {function id, argument count (-1 for any), arg1 type, arg2 type, return type}
    // Argument types: 0 = string, 1 = long.
    m_functionDefinitionTable = new int[][]
    {
      {0,  -1,  0, -1, 0},  // wcmPlaceholder
      {1,   1,  0, -1, 0},  // wcmElement
      {2,  -1,  0,  0, 0},  // wcmListElement
      {3,  -1,  0, -1, 2},  // wcmListRowCount
      {4,   1,  0, -1, 0},  // wcmListStart
      {5,   1,  0, -1, 0},  // wcmListEnd
      {6,   1,  0, -1, 1},  // wcmDynamicList
      {7,   2,  0,  0, 0},  // wcmIncludeElement
      {8,   0, -1, -1, 0},  // wcmContextPath
      {9,  -1,  0, -1, 0},  // wcmDynamicConversion
      {10, -1,  0,  0, 0},  // wcmFragment
      {11, -1,  0,  0, 0}   // wcmUrl
    };
  }
  
  // Functions

  public boolean evaluateFunction(ScriptInfo scriptInfo, Object[] stack, ExecutionContext cxt)
      throws ServiceException
  {
    int[] arr = (int[])scriptInfo.m_entry;
    String key = scriptInfo.m_key;
    // The last stack slot is reserved for the return value, so stackCnt is the number of script
    // arguments. For wcmElement("x") the stack has length 2 and stackCnt is 1.
    int stackCnt = stack.length - 1;

    // First check the number of arguments.
    int nArg = arr[1];
    // Only fixed-count functions (nArg >= 0) are checked here. Rows with -1 enforce their own
    // minimum inside their case. The same message key is used whether too few or too many
    // arguments were passed.
    if (nArg >= 0 && nArg != stackCnt)
    {
      String msg = null;
      
      msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, key, "" + nArg);
      
      throw new IllegalArgumentException(msg);
    }

    Service service = ScriptExtensionUtils.getService(cxt);
    if (service == null)
    {
      String msg = null;
      msg = LocaleUtils.encodeMessage(
        "csScriptMustBeInService", null, key, "Service");

      throw new ServiceException(msg);
    }

    DataBinder binder = service.getBinder();
    // Every function fails without a UserData object cached on the context.
    UserData userData = (UserData)cxt.getCachedObject("UserData");
    if (userData == null)
    {
      String msg = null;
      msg = LocaleUtils.encodeMessage("csUserDataNotAvailable", null, key);

      throw new ServiceException(msg);
    }

    // Fetch the arguments and do appropriate conversions (String vs. Long).
    String arg1= null;
    String arg2= null;
    long arg1L = 0;
    long arg2L = 0;
    // Only the first two arguments are converted here, by the type codes in arr[2] and arr[3]. A
    // -1 code leaves arg1/arg2 null and arg1L/arg2L at 0. Cases that take more arguments read the
    // remaining stack slots themselves.
    if (stackCnt > 0)
    {
      if (arr[2] == 0)
        arg1 = ScriptUtils.getDisplayString(stack[0], cxt);
      else if (arr[2] == 1)
        arg1L = ScriptUtils.getLongVal(stack[0], cxt);
        // else, do not set arg1 so we can test it always as a Null object
    }
    if (stackCnt > 1)
    {
      if (arr[3] == 0)
        arg2 = ScriptUtils.getDisplayString(stack[1], cxt);
      else if (arr[3] == 1)
        arg2L = ScriptUtils.getLongVal(stack[1], cxt);
    }

    int rowCount = 0;
    double numResult = 0.0;
    String resultString = null;
    boolean dynamicList = false;

    // Refresh the trace settings.
    m_trace = SystemUtils.isActiveTrace("jalvivex");
    // Trace flags are re-read on every call, so switching the jalvivex trace section on or off
    // takes effect without a new instance.
    m_verbose = m_trace && SystemUtils.m_verbose;

    // Each case sets only the value its return code in arr[4] needs. computeReturnObject is given
    // all of them and picks by that code.
    switch (arr[0])
    {
      case 0: // wcmPlaceholder
      {
        if (stackCnt < 1)
        {
          String msg = null;
          msg = LocaleUtils.encodeMessage(
            "csScriptEvalNotEnoughArgs", null, "wcmPlaceholder", "1 or more");

          throw new IllegalArgumentException(msg);
        }

        // Pull in any options field=value pairs.
        Map map = getNamedParameters(stack, 1, cxt, false);

        // Merge with existing placeholder definition itself.
        resultString = getPlaceholderContent(service, binder, cxt, arg1, map);
      }
      break;

      case 1: // wcmElement
      {
        resultString =
          getElementContent(service, binder, cxt, arg1);
      }
      break;

      case 2: // wcmListElement
      {
        String listName = null;
        String elementName = null;
        long index = -1;
        // Allow passing just list element name and index,
        // meaning to use the list name on the top of the stack.
        if (stackCnt == 2) // two params, where second would normally have been the index
        {
          // The two-argument form takes the list name from the top of SS:ListElementStack. It
          // therefore works only between wcmListStart and wcmListEnd. The stack is peeked, not
          // popped.
          if (SSCommon.getEvaluationDataStackSize(service, "SS:ListElementStack") == 0)
          {
            String msg = null;
            msg = LocaleUtils.encodeMessage(
              "csMissingPushCall", null, "wcmListStart");

            throw new IllegalArgumentException(msg);
          }

          listName = (String) SSCommon.peekEvaluationData(service, "SS:ListElementStack");
          elementName = arg1;
          // Here stack[1] is the index and is read again as a long, because the table converted it
          // into arg2 as a string.
          index = ScriptUtils.getLongVal(stack[1], cxt);
        }
        else if (stackCnt == 3)
        {
          listName = arg1;
          elementName = arg2;
          index = ScriptUtils.getLongVal(stack[2], cxt);
        }
        else
        {
          String msg = null;
          msg = LocaleUtils.encodeMessage(
            "csScriptEvalNotEnoughArgs", null, "wcmListElement", "3");

          throw new IllegalArgumentException(msg);
        }

        resultString =
          getListElementContent(service, binder, cxt, listName, elementName, index);
      }
      break;

      case 3: // wcmListRowCount
      {
        String listName = null;
        // Allow not passing in list name, meaning use the list on the stack.
        if (stackCnt == 0)
        {
          if (SSCommon.getEvaluationDataStackSize(service, "SS:ListElementStack") == 0)
          {
            String msg = null;
            msg = LocaleUtils.encodeMessage(
              "csMissingPushCall", null, "wcmListStart");

            throw new IllegalArgumentException(msg);
          }

          // With no argument, the innermost list opened by wcmListStart is used.
          listName = (String) SSCommon.peekEvaluationData(service, "SS:ListElementStack");
        }
        else if (stackCnt == 1)
        {
          listName = arg1;
        }
        else
        {
          String msg = null;
          msg = LocaleUtils.encodeMessage(
            "csScriptEvalNotEnoughArgs", null, "wcmListRowCount", "1");

          throw new IllegalArgumentException(msg);
        }

        // getListRowCount returns -1, not 0, when the data file, the list or its columns cannot be
        // found.
        rowCount = getListRowCount(service, binder, cxt, listName);
      }
      break;

      case 4: // wcmListStart
      {
        resultString = beginList(service, arg1);
      }
      break;

      case 5: // wcmListEnd
      {
        resultString = endList(service, arg1);
      }
      break;

      case 6: // wcmDynamicList
      {
        dynamicList = getDynamicList(service, binder, arg1);
      }
      break;

      case 7: // wcmIncludeElement
      {
        resultString = includeElement(arg1, arg2, service, cxt);
      }
      break;

      case 8: // wcmContextPath
      {
        String siteId = binder.getLocal("siteId");
        Properties props = new Properties();
        props.put("siteId", siteId);
        String ssPrefix = binder.getLocal("ssUrlPrefix");
        if ((ssPrefix != null) && (ssPrefix.length() > 0))
        {
          props.put("ssUrlPrefix", ssPrefix);
        }
        // siteId is passed as read from the binder. ssUrlPrefix is added only when it is
        // non-empty.
        String retString = callServiceHandler(
          service, "getServerRelativeSiteRoot", props, "serverRelativeSiteRoot");
        int len = retString.length();
        // Remove the trailing slash if any.
        if (retString.charAt(len - 1) == '/')
        {
          // Only one trailing slash is dropped: "/site1/" becomes "/site1", and "/site1//" becomes
          // "/site1/".
          retString = retString.substring(0, len - 1);
        }
        resultString = retString;
      }
      break;

      case 9: // wcmDynamicConversion
      {
        if (stackCnt < 1)
        {
          String msg = null;
          msg = LocaleUtils.encodeMessage(
            "csScriptEvalNotEnoughArgs", null, "wcmDynamicConversion", "1 or more");

          throw new IllegalArgumentException(msg);
        }

        // Pull in any options field=value pairs.
        Map map = getNamedParameters(stack, 1, cxt, false);

        resultString = getDynamicConversion(arg1, map, service, cxt);
      }
      break;

      case 10: // wcmFragment
      {
        String instanceId = arg1;
        String templateDefn = arg2;
        String resultPlaceholder = null;
        String elementRulesPlaceholder = null;

        if (stackCnt < 4)
        {
          String msg = null;
          msg = LocaleUtils.encodeMessage(
            "csScriptEvalNotEnoughArgs", null, "wcmFragment", "4 or more");

          throw new IllegalArgumentException(msg);
        }
        else
        {
          // Pull in any options field=value pairs.
          Map map = getNamedParameters(stack, 4, cxt, true);

          // Argument order is stack[0] instance id, stack[1] fragment document, stack[2] fragment
          // id, stack[3] snippet id. Name=value pairs start at index 4 and, unlike in
          // wcmPlaceholder and wcmDynamicConversion, may carry empty values.
          resultPlaceholder = ScriptUtils.getDisplayString(stack[2], cxt);
          elementRulesPlaceholder = ScriptUtils.getDisplayString(stack[3], cxt);

          resultString = getFragmentContent(
            templateDefn, resultPlaceholder, elementRulesPlaceholder, instanceId, map, service);
        }
      }
      break;
      
      case 11: // wcmUrl
    {
      if (stackCnt < 2)
      {
        String msg = LocaleUtils.encodeMessage(
            "csScriptEvalNotEnoughArgs", null, "wcmUrl", "2 or more");

        throw new IllegalArgumentException(msg);
      }
      else
      {
        String type = arg1;
        // Every argument after the type becomes a URL parameter, in order, and null display
        // strings are dropped. The type is checked in resolveWcmUrl, which throws for anything
        // other than link, nodelink and resource.
        List alAssetParms = new ArrayList(stackCnt-1);
        String param = null;
        for (int i=1; i<stackCnt; i++)
        {
          param = ScriptUtils.getDisplayString(stack[i], cxt);
          if (param != null)
          {
            alAssetParms.add(param);
          }
        }
        resultString = resolveWcmUrl(type, alAssetParms, service);
      }
    }
    break;

      default:
        return false;
    }

    // Now do the final return handling.  arr[4] is the return type.
    stack[stackCnt] = ScriptExtensionUtils.computeReturnObject(arr[4], dynamicList, rowCount, numResult, resultString);

    return true;
  }

  public boolean evaluateValue(ScriptInfo scriptInfo, boolean[] b,
    String[] s, ExecutionContext cxt, boolean isExistCheck)
    throws ServiceException
  {
    int[] arr = (int[])scriptInfo.m_entry;
    String key = scriptInfo.m_key;

    // Outside a Service, a variable with type code 1 evaluates to false and the empty string. Any
    // other type is an error.
    if (!(cxt instanceof Service))
    {
      if (arr[1] == 1)
      {
        b[0] = false;
        s[0] = "";
        return true;
      }
      else
      {
        throw new ServiceException("Script variable " + key + " must be " +
          "evaluated in the context of a Service object.");
      }
    }
    DataBinder binder = ((Service)cxt).getBinder();

    // arr[1] selects the result form. Code 0 yields resultString, and an exists check tests
    // whether it is non-empty. Any other code yields b1, either as a flag or as "1"/"0".
    String resultString = null;
    boolean b1 = false;

    // Don't forget to return the final value based on the type.
    if (arr[1] == 0)
      if (isExistCheck)
        b[0] = (resultString != null && resultString.length() > 0);
      else
        s[0] = resultString;
    else
      if (isExistCheck)
        b[0] = b1;
      else
        s[0] = b1 ? "1" : "0";

    return true;
  }

  /**
   * Extracts any "name=value" pairs in the script variable arguments.
   * Only named parameters are considered.  Returns as a map of
   * name-value string pairs.
   *
   * @param stack stack of script variable arguments
   * @param lowerIndex the index of the first named parameter in stack
   * @param cxt execution context
   * @param allowEmptyVal if want to allow empty values
   * @return as a map
   */
  protected Map getNamedParameters(Object[] stack, int lowerIndex,
    ExecutionContext cxt, boolean allowEmptyVal)
  {
    // Only slots lowerIndex through stackCnt - 1 are scanned; the final slot is the return value.
    int stackCnt = stack.length - 1; // skip the retType parameter

    // Gather any user provided "field=value" pairs.
    Map map = new HashMap(stackCnt - 1);
    int i, pos;
    for (i = lowerIndex; i < stackCnt; i++)
    {
      String line = ScriptUtils.getDisplayString(stack[i], cxt);
      if (line == null)
        continue;
      // Each argument is split at its first '=', so "a=b=c" gives key "a" and value "b=c".
      // Arguments without '=' are ignored.
      pos = line.indexOf("=");
      if (pos != -1)
      {
        String key = line.substring(0, pos);
        String value = line.substring(pos+1);
        if (key.length() == 0)
          continue;
        // An empty value is kept only when allowEmptyVal is true. A repeated key keeps the last
        // value.
        if (allowEmptyVal || value.length() != 0)
          map.put(key, value);
      }
    }
    return map;
  }

  /**
   * Loads the placeholder definition and combines its attributes with the tag
   * supplied attributes and adornments.
   *
   * @param service service object
   * @param binder data binder object
   * @param cxt execution context
   * @param placeholder name of the placeholder to display
   * @param map attributes supplied directly on the wcmPlaceholder tag
   * @return the placholder contents (HTML content)
   */
  public static String getPlaceholderContent(Service service, DataBinder binder,
    ExecutionContext cxt, String placeholder, Map map)
  {
    String htmlOut = "";

    // Begin to compute EXPANDED template.
    String dataFileDocName = null;
    String templateDocName = null;
    String regionDefDocName = null;
    String placeholderDefDocName = null;

    // For tracing resolution problems only, denote if specified in tag/url/node/etc.
    String dataFileSrc = null;
    String templateSrc = null;
    String regionDefSrc = null;
    String placeholderDefSrc = null;

    String urlPlaceholderDefDocName = "";  // do not put a NULL

    // These locals are cleared first because several are written only on some paths below.
    // SS_TEMPLATE_TYPE, for example, is set only in contributor mode with a known template.
    // Without the clear, values left in the binder by an earlier placeholder would be read as this
    // one's.
    try
    {
      // Remove these to initialize them.
      binder.removeLocal(SS_DATAFILE_ORIGINATION);
      binder.removeLocal(SS_PLACEHOLDER_DEFINITION_ORIGINATION);
      binder.removeLocal(SS_REGION_DEFINITION_ORIGINATION);
      binder.removeLocal(SS_TEMPLATE_ORIGINATION);
      binder.removeLocal(SS_TEMPLATE_TYPE);

      // Contributor mode forces the placeholder definition, region definition and actions to be
      // resolved even when the template is already known.
      boolean bIsContributor = StringUtils.convertToBool(binder.getLocal("SSContributor"), false);

      // Store region ID.
      binder.putLocal(SS_REGIONID, placeholder);

      // Find the datafile for the included element.
      dataFileDocName = (String) map.get("dataFileDocName");
      // Data file precedence: the tag attribute first, then the binder local named exactly after
      // the placeholder, since the lookup uses an empty prefix.
      if (dataFileDocName != null)
      {
        dataFileSrc = TRACE_SRC_TAG;
      }
      else
      {
        dataFileDocName =
          getUrlDocNameMapping(service, binder, "", placeholder);
        if (dataFileDocName != null)
        {
          dataFileSrc = TRACE_SRC_NODE;

          // Was this because of a URL param?
          String urlPlaceholder = (String) service.getCachedObject("SS:ReplaceableRegion");
          String urlDataFile = (String) service.getCachedObject("SS:ReplacementContent");
          // A node mapping is reported as "url" only when the request's replaceable region and
          // replacement content both match this placeholder and data file, compared without regard
          // to case.
          if (urlPlaceholder != null && urlPlaceholder.equalsIgnoreCase(placeholder) &&
            urlDataFile != null && urlDataFile.equalsIgnoreCase(dataFileDocName))
          {
            dataFileSrc = TRACE_SRC_URL;
          }
        }
      }
      // This is always written, as "" when unresolved, so getDynamicList and
      // postProcessPlaceholderActions read this placeholder's value.
      binder.putLocal(SS_DATAFILE, (dataFileDocName != null) ? dataFileDocName : "");
      binder.putLocal(SS_DATAFILE_ORIGINATION, (dataFileSrc != null) ? dataFileSrc : "");

      // Find the template for the included placeholder.
      // If the tag specified a template document name, use it.
      // Otherwise try computing it from placeholder definitions.

      regionDefDocName = null;
      placeholderDefDocName = null;

      // If the tag specified a template document name, use it.
      templateDocName = (String) map.get("templateDocName");
      // Template precedence: the tag attribute, then local "template_<placeholder>", then the
      // placeholder definition's mapping for the region definition, then
      // SSDefaultHcspRegionTemplate. The last two are tried only while the template is still
      // unresolved.
      if (templateDocName != null)
      {
        templateSrc = TRACE_SRC_TAG;
      }
      else
      {
        // Else compute from URL and site/node configuration.
        templateDocName =
          getUrlDocNameMapping(service, binder, "template_", placeholder);
        if (templateDocName != null)
          templateSrc = TRACE_SRC_NODE;
      }
      // Optionally, attempt to correct unresolved template.

      if (templateDocName == null || bIsContributor)
      {
        // Attempt to set the placeholder definition document name.
        // 1. From a specified tag attribute.
        // 2. From the node level.
        // 3. From the site root.
        // 4. From the site default.
        // 5. From the server configuration.
        placeholderDefDocName = (String) map.get("placeholderDefinitionDocName");
        // This block is entered only when no template was found or in contributor mode. Otherwise
        // none of the placeholder or region definition locals are written here.
        if (placeholderDefDocName != null)
        {
          placeholderDefSrc = TRACE_SRC_TAG;
        }
        else
        {
          // urlPlaceholderDefDocName keeps only this node-level result and is published separately
          // as SS_URL_PLACEHOLDER_DEFINITION. It stays "" when the tag supplied the definition.
          urlPlaceholderDefDocName =
            getUrlDocNameMapping(service, binder, "placeholderdefinition_", placeholder);
          placeholderDefDocName = urlPlaceholderDefDocName;
          if (placeholderDefDocName != null)
            placeholderDefSrc = TRACE_SRC_NODE;
        }
        // The site root mapping is the binder local "rootplaceholderdefinition_<placeholder>",
        // e.g. "rootplaceholderdefinition_main" for placeholder "main".
        if (placeholderDefDocName == null) {
          placeholderDefDocName =
            getUrlDocNameMapping(service, binder, "rootplaceholderdefinition_", placeholder);
          if (placeholderDefDocName != null)
            placeholderDefSrc = TRACE_SRC_SITE;
        }
        if (placeholderDefDocName == null)
        {
          placeholderDefDocName =
            (String) service.getCachedObject("SS:SiteDefaultPlaceholderDefinition");
          if (placeholderDefDocName != null)
            placeholderDefSrc = TRACE_SRC_SITE_DEFAULT;
        }
        if (placeholderDefDocName == null)
        {
          placeholderDefDocName =
            SharedObjects.getEnvironmentValue("SSDefaultPlaceholderDefinition");
          if (placeholderDefDocName != null)
            placeholderDefSrc = TRACE_SRC_CONFIG;
        }

        // Put both settings of the placeholder definition variable.
        // The first is the final defined. The second is the definition directly
        // associated with the URL or node.
        binder.putLocal(SS_PLACEHOLDER_DEFINITION, (placeholderDefDocName != null) ? placeholderDefDocName : "");
        binder.putLocal("SS_URL_PLACEHOLDER_DEFINITION",
                        (urlPlaceholderDefDocName != null) ? urlPlaceholderDefDocName : "");
        binder.putLocal(SS_PLACEHOLDER_DEFINITION_ORIGINATION,
                        (placeholderDefDocName != null) ? placeholderDefSrc : "");

        // If the tag specified a region definition name, use it.
        // Else try the data file metadata.
        regionDefDocName = (String) map.get("regionDefinitionDocName");
        if (regionDefDocName != null)
        {
          regionDefSrc = TRACE_SRC_TAG;

        }
        else
        {
          // First, Attempt to grab from the metadata.
          regionDefDocName =
            getRegionDefinitionFromDocMetadata(service, dataFileDocName, bIsContributor);
          // With no data file and no tag attribute the region definition stays null. The
          // placeholder-definition template mapping then cannot apply, because it needs both
          // names.
          if (regionDefDocName != null)
            regionDefSrc = TRACE_SRC_METADATA;
        }
        binder.putLocal(SS_REGION_DEFINITION, (regionDefDocName != null) ? regionDefDocName : "");
        binder.putLocal(SS_REGION_DEFINITION_ORIGINATION, (regionDefDocName != null) ? regionDefSrc : "");

        if (templateDocName == null)
        {
          // Compute the template mapping from the placeholder definition.
          templateDocName =
            getTemplateFromPlaceholderDefinitionMapping(service, placeholderDefDocName, bIsContributor, regionDefDocName);
          if (templateDocName != null)
            templateSrc = TRACE_SRC_PLACEHOLDER_CONFIG;
        }
        // The environment default applies only when a data file was found.
        if ((templateDocName == null) && (dataFileDocName != null))
        {
          // Still don't have an unresolved template.  But, we at least have a
          // data file.  Check to see if a default config default is set.
          templateDocName = SharedObjects.getEnvironmentValue(
            "SSDefaultHcspRegionTemplate");
          if (templateDocName != null)
            templateSrc = TRACE_SRC_CONFIG;
        }
      }

      // If we made it this far, the template is as good, and we have, as it is
      // going to get...so ship what we have.
      binder.putLocal(SS_TEMPLATE, (templateDocName != null) ? templateDocName : "");
      binder.putLocal(SS_TEMPLATE_ORIGINATION, (templateDocName != null) ? templateSrc : "");


      // Compute and store additional attributes.
      String ssActions = null;
      // Actions and the template type are computed only in contributor mode.
      if (bIsContributor)
      {
        ssActions = computePlaceholderActions(
          service, binder, map, placeholderDefDocName, bIsContributor);
        binder.putLocal(SS_ACTIONS, (ssActions != null) ? ssActions : "");

        // Get the template type
        if (templateDocName != null && templateDocName.length() != 0)
        {
          // The template type is read from the template's DOC_INFO row, in the field named by
          // SSCommon.getWebsiteObjectTypeName().
          String ssTemplateType =
            getDocInfoValue(
              service, binder, templateDocName, SSCommon.getWebsiteObjectTypeName() );
          if (ssTemplateType != null)
            binder.putLocal(SS_TEMPLATE_TYPE, ssTemplateType);
        }
      }

      // For diagnostic purposes.
      if (SystemUtils.isActiveTrace(SS_PLACEHOLDER_TRACE_SECTION))
      {
        String msg = "Associations: ", src;
        msg += "siteId=" + binder.getLocal("siteId");
        msg += ", nodeId=" + binder.getLocal("nodeId");
        msg += ", pageTemplate=" + binder.getLocal("targetPage");
        msg += ", placeholderName=" + placeholder;

        src = templateSrc;
        msg += ", templateDocName=" + templateDocName;
        if (src != null)
          msg += " (" + src + ")";

        src = dataFileSrc;
        msg += ", dataFileDocName=" + dataFileDocName;
        if (src != null)
          msg += " (" + src + ")";

        src = placeholderDefSrc;
        msg += ", placeholderDefinitionDocName=" + placeholderDefDocName;
        if (src != null)
          msg += " (" + src + ")";

        src = regionDefSrc;
        msg += ", regionDefinitionDocName=" + regionDefDocName;
        if (src != null)
          msg += " (" + src + ")";

        msg += ", placeholderActions=" + ssActions;
        SystemUtils.trace(SS_PLACEHOLDER_TRACE_SECTION, msg);
      }

      // Output order is the region-config include, the markup-before include, the evaluated
      // template, then the markup-after include. The surrounding includes are emitted even when no
      // template is associated.
      String prefix = "";

      // Execute var checks for placeholder region.
      prefix += SSCommon.getResourceInclude("ss_compute_region_config", service);

      // Write out any defined content before this template.
      prefix += SSCommon.getResourceInclude("ss_compute_markup_before_region", service);

      if (templateDocName == null || templateDocName.length() == 0)
      {
        SystemUtils.trace("jalvivex", "A view has not been associated with \"" + placeholder + "\".");
      }
      else
      {
        // Attempt to avoid recursive template inclusion loops.
        checkTemplateEvaluationStack(service, templateDocName);

        // Push the template onto a stack when going "into" computation of the
        // template that could itself recursively call other templates.
        SSCommon.pushEvaluationData(service, "SS:TemplateEvaluationStack", templateDocName);

        try
        {
          String excerpt = evaluateTemplate(service, binder, cxt, templateDocName, dataFileDocName);
          // Merge the prefix items with the template front item.
          if (excerpt != null)
            prefix += excerpt;
        }
        finally
        {
          // Computation of the template is complete, so remove the template from
          // the stack used for validating recursive template resolution.
          SSCommon.popEvaluationData(service, "SS:TemplateEvaluationStack");
        }
      }

      htmlOut = prefix + SSCommon.getResourceInclude("ss_compute_markup_after_region", service);
    }
    catch (Exception ex)
    {
      // Any exception yields an empty string after the dump, so a failing placeholder renders
      // nothing instead of failing the page.
      htmlOut = "";
      SystemUtils.dumpException(null, ex);
    }

    return htmlOut;
  }

  /**
   * Compute the Placeholder Definition actions in the following order.
   *
   * 1. From the passed in attributes.
   * 2. From the placeholder definition.
   * 3. From defaults.
   *
   * @param service service object
   * @param binder data binder object
   * @param attributes arbitrary map object
   * @param placeholderDefDocName the placeholder definition name
   * @param bIsContributor if contributor mode
   * @return the placeholder actions
   */
  public static String computePlaceholderActions(
    Service service, DataBinder binder, Map attributes,
    String placeholderDefDocName, boolean bIsContributor)
  {
    // Actions given on the tag are returned unchanged. Only actions from the placeholder
    // definition or from SSUnassignedPlaceholderActions go through postProcessPlaceholderActions.
    // That method reads SS_DATAFILE_ORIGINATION, SS_TEMPLATE_ORIGINATION and SS_REGION_DEFINITION
    // from the binder, so this must run after getPlaceholderContent has stored them for the
    // current placeholder.
    String ssActions;
    ssActions = (String) attributes.get("placeholderActions");
    if (ssActions == null)
    {
      if (placeholderDefDocName != null && placeholderDefDocName.length() != 0)
        ssActions =
          getPlaceholderActionsFromPlaceholderDefinition(service, placeholderDefDocName, bIsContributor);
      if (ssActions == null)
        ssActions = SharedObjects.getEnvironmentValue("SSUnassignedPlaceholderActions");
      ssActions = postProcessPlaceholderActions(binder, ssActions, attributes);
    }
    return ssActions;
  }

  /**
   * Attempt to correct actions associated with a wcm tag that are not valid.
   *
   * @param binder data binder for the contributor request
   * @param oldActions placeholder actions given before corrected (by this method)
   * @param attributes collection of named params from the user tag
   * @return the corrected placeholder actions
   */
  public static String postProcessPlaceholderActions(DataBinder binder, String oldActions, Map attributes)
  {
    // Flags are letters inside the action string. "S" is stripped when the data file came from the
    // tag. "V" is stripped when the template came from the tag or when no region definition is
    // set. A null action string stays null.
    String newActions = oldActions;

    // Disable when the data file is provided through the tag.
    String origination = binder.getLocal(SS_DATAFILE_ORIGINATION);
    if (origination != null && origination.equals(TRACE_SRC_TAG))
    {
      if (newActions != null)
        newActions = SSCommon.stringReplace(newActions, "S", "");
    }

    // Disable when the template is provided through the tag.
    origination = binder.getLocal(SS_TEMPLATE_ORIGINATION);
    if (origination != null && origination.equals(TRACE_SRC_TAG))
    {
      if (newActions != null)
        newActions = SSCommon.stringReplace(newActions, "V", "");
    }
    // Disable when no region definition provided.
    String ssRegionDefinition = binder.getLocal(SS_REGION_DEFINITION);
    if (ssRegionDefinition == null || ssRegionDefinition.length() == 0)
    {
      if (newActions != null)
        newActions = SSCommon.stringReplace(newActions, "V", "");
    }

    return newActions;
  }

  /**
   * Appends the given wcm context flags to the target action string.
   *
   * @param target the action string to append to
   * @param flags active wcm context flags
   * @return the combined flags
   */
  public static String addPlaceholderActionFlags(String target, String flags)
  {
    // Null or empty flags leave target unchanged, even when target is null. Otherwise a null
    // target counts as "", so target "A" with flags "B" gives "AB".
    if (flags != null && flags.length() != 0)
    {
      if (target == null)
        target = "";
      target += flags;
    }
    return target;
  }

  /**
   * Looks up an webfilename in the configuration table.  For example:
   *   <code>
   *     key = prefix + "homepage"
   *     val = "wcmsites/site1/index.htm"
   *   </code>
   *
   * @param service service object
   * @param binder data binder object
   * @param prefix the prefix (i.e. template_, dataset_)
   * @param name the name of the item in the prefix table
   * @return the webfilename or document name
   */
  protected static String getUrlDocNameMapping(Service service, DataBinder binder, String prefix, String name)
  {
    String docName = null;
    if (prefix != null && binder != null)
    {
      // The mapping is just the binder local prefix + name, so prefix "template_" and name "main"
      // read "template_main". An empty value counts as unset.
      docName = binder.getLocal(prefix + name);
      if (docName != null && docName.length() == 0)
        docName = null; // don't want to return empty string
    }
    return docName;
  }

  /**
   * Attempts to grab a region definition from a designated metadata field.  If the
   * source document does not return a region definition, a null is returned.
   *
   * @param service service object
   * @param docName the source document name
   * @return the region definition document name
   */
  public static String getRegionDefinitionFromDocMetadata(Service service, String docName, boolean bIsContributor)
  {
    // Returns null for a null or empty docName, for an empty result, and after any exception,
    // which is dumped.
    String documentName = null;
    try
    {
      if (docName != null && docName.length() != 0)
      {
        documentName = SSCommon.getAssociatedRegionDefinition(service, docName, bIsContributor);
        if (documentName != null && documentName.length() == 0)
          documentName = null; // don't want to return empty string
      }
    }
	catch (Exception ex)
	{
	  SystemUtils.dumpException(null, ex);
	}
    return documentName;
  }


  /**
   * Computes the actions value from a Placeholder Definition.
   *
   * @param service service object
   * @param placeholderDefDocName Placeholder Definition docName
   * @return Placeholder actions
   */
  public static String getPlaceholderActionsFromPlaceholderDefinition(
    Service service, String placeholderDefDocName, boolean bIsContributor)
  {
    // Returns null when the name is empty or the definition fails to load.
    String actions = null;
    try
    {
	  if (placeholderDefDocName != null && placeholderDefDocName.length() != 0)
    {
	    SSPlaceholderDefinitionSerializer serializer = new SSPlaceholderDefinitionSerializer(service);

	    actions = serializer.loadDefinition(placeholderDefDocName, bIsContributor).getActions();
    }
    }
    catch (Exception ex)
    {
      SystemUtils.dumpException(null, ex);
    }
    return actions;
  }


  /**
   * Loads the placeholder definition and returns the region to template map value
   * for the given region definition name.  If the source object does not return a
   * template name, a null is returned.
   *
   * @param service service object
   * @param placeholderDefDocName Placeholder Definition docName
   * @param regionDefDocName specifies which mapping to load
   */
  protected static String getTemplateFromPlaceholderDefinitionMapping(
    Service service, String placeholderDefDocName, boolean bIsContributor, String regionDefDocName)
  {
    String documentName = null;
    try
    {
	  // Both names must be non-empty. Otherwise no definition is loaded and null is returned.
	  if (placeholderDefDocName != null && placeholderDefDocName.length() != 0
	      && regionDefDocName != null && regionDefDocName.length() != 0)
    {
		SSPlaceholderDefinitionSerializer serializer = new SSPlaceholderDefinitionSerializer(service);

	    documentName = serializer.loadDefinition(placeholderDefDocName, bIsContributor)
	      .getRegionTemplateMapping(regionDefDocName);
    }
    }
    catch (Exception ex)
    {
      SystemUtils.dumpException(null, ex);
    }
    return documentName;
  }


  /**
   * Checks the service's template script stack to detect if the same template
   * has already been resolved in the current stack.
   *
   * @param service service object
   * @param docName document name
   */
  protected static void checkTemplateEvaluationStack(Service service, String docName)
    throws ServiceException
  {
    // This is called before the current template is pushed, so the stack holds only the enclosing
    // templates. Nesting deeper than SSMaxTemplateEvaluationStack (default 200) throws even
    // without a cycle. The size must exceed the limit, so 201 enclosing entries fail at the
    // default.
    List list = SSCommon.getEvaluationDataStack(service, "SS:TemplateEvaluationStack");
    if (list != null)
    {
      int maxTemplate = SharedObjects.getEnvironmentInt(
        "SSMaxTemplateEvaluationStack", 200);

      // If we exceed the max template evaluation stack, then throw an error!
      // Either the user's if statements are not accurate, or we are stuck.
      if (list.size() > maxTemplate)
      {
        String msg = LocaleUtils.encodeMessage("csMaxPlaceholderIncludeNesting", null);
        throw new ServiceException(msg);
      }

      // Prevent recursive template inclusion loops.
      if (list.contains(docName)) // already been resolved once
      {
        // Names are compared with equals, so the same template spelled with different case is not
        // treated as a cycle.
        String msg = LocaleUtils.encodeMessage("csCyclicalPlaceholderInclude", null);
        throw new ServiceException(msg);
      }
    }
  }

  /**
   * Gets the original DOC_INFO value of a wcm object for the given field name.
   *
   * @param service service object
   * @param binder data binder object
   * @param dDocName document name
   * @param fieldName document meta field to retrieve
   */
  public static String getDocInfoValue(
    Service service, DataBinder binder, String dDocName, String fieldName )
  {
    String fieldValue = null;
    try
    {
      DataBinder docInfoBinder = new DataBinder();
      // The lookup works on a copy of the request's local data, so values getDocInfo stores go to
      // docInfoBinder and not to the caller's binder. Null is returned on failure or when DOC_INFO
      // is missing or empty.
      docInfoBinder.setLocalData((Properties) (binder.getLocalData().clone()));

      if (SSCommon.getDocInfo( dDocName, service, docInfoBinder, false, "viewFilePath" ))
      {
        ResultSet rset = docInfoBinder.getResultSet("DOC_INFO");
        if (rset != null && !rset.isEmpty() && rset.first())
        {
          fieldValue = ResultSetUtils.getValue(rset, fieldName);
        }
      }
    }
	catch (Exception ex)
	{
	  SystemUtils.dumpException(null, ex);
	}

    return fieldValue;
  }

  /**
   * Convert the template into an HTML excerpt, with variables, includes,
   * content, and presentation transformations processed.
   *
   * @param service service object
   * @param binder data binder object
   * @param cxt execution context
   * @param docName document name
   * @param xmlDocName xml document name
   * @exception ServiceException
   * @exception DataException
   * @return the HTML excerpt
   */
  public static String evaluateTemplate(
    Service service, DataBinder binder, ExecutionContext cxt,
    String docName, String xmlDocName )
    throws ServiceException, DataException
  {
    String excerpt = null;

    // Extract the contents from cached web object or document storage.
    DataBinder docInfoBinder = new DataBinder();
    // The copy is only used to decide whether the latest revision is loaded, leaving the request
    // binder untouched.
    docInfoBinder.setLocalData((Properties) (binder.getLocalData().clone()));

    String content = (String)SSWebsiteObjectCache.loadWebsiteObjectEx(
      service, docName, SSCommon.computeUseLatestDocInfo(docInfoBinder), "Region Template", null,
      SSWebsiteObjectCache.WOC_FLAG_IS_STRING | SSWebsiteObjectCache.WOC_FLAG_CACHE_OBJECT );
    if (content != null && content.length() != 0)
    {
      try
      {
        // Flag whether the content carries the Idoc Script marker.
        boolean skipParsing = false;
        if (content.indexOf(SSWebsiteObjectCache.m_strIdocMarker) != -1)
          skipParsing = true;

        // Make the data file available to element lookups within the template.
        SSCommon.pushEvaluationData(service, "SS:DataFileStack", xmlDocName);

        // The data file is pushed before evaluation so wcmElement, wcmListElement and
        // wcmListRowCount inside the template peek it. The finally pops it even when evaluation
        // throws, so an enclosing template sees its own data file again. An empty template returns
        // null and pushes nothing.
        excerpt = SSScriptExtensions.evaluateIncludeXmlEx(service, content, skipParsing);
      }
      finally
      {
        // Remove the data file from the stack again.
        SSCommon.popEvaluationData(service, "SS:DataFileStack");
      }
    }

    return excerpt;  // can be null
  }

  /////////////////////////////////////////////////////////////////////////////
  // Script method implementations for the WCM functions.
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the element of a include/webindex placeholder.
   *
   * @param service service object
   * @param binder data binder object
   * @param cxt execution context
   * @param elementName name of the element to display string content
   * @return the element content
   */
  protected String getElementContent(Service service, DataBinder binder,
    ExecutionContext cxt, String elementName)
  {
    String htmlFragment = "";
    try
    {
      // With nothing on SS:DataFileStack, that is outside a template evaluation, the result is "".
      String xmlDoc = (String) SSCommon.peekEvaluationData(service, "SS:DataFileStack");
      // If no document is provided or conditions disallow inclusion, bail out now.
      if ((xmlDoc == null || xmlDoc.length() == 0) ||
          (elementName == null || elementName.length() == 0))
      {
        return htmlFragment;
      }

      // Translate to proper query string.
      String path = "*[1]/" + elementName + "/node()";
      // For element "title" the path is "*[1]/title/node()".
      String query =
        "<$ssIncludeXml( \"" + xmlDoc + "\", \"" + path + "\")$>";

      htmlFragment = SSScriptExtensions.evaluateIncludeXmlEx(service, query, false);
    }
    catch (Exception ex)
    {
      SystemUtils.dumpException(null, ex);
    }
    return htmlFragment;
  }

  /**
   * Returns the row element of a list.
   *
   * @param service service object
   * @param binder data binder object
   * @param cxt execution context
   * @param listName the name of the list
   * @param elementName the name of the element to view
   * @param row the row number
   * @return the element value
   */
  protected String getListElementContent(Service service, DataBinder binder,
    ExecutionContext cxt, String listName, String elementName, long row)
  {
    String htmlFragment = "";
    try
    {

      String xmlDoc = (String) SSCommon.peekEvaluationData(service, "SS:DataFileStack");
      // If no document is provided or conditions disallow inclusion, bail out now.
      if ((xmlDoc == null || xmlDoc.length() == 0) ||
        (listName == null || listName.length() == 0) ||
        (elementName == null || elementName.length() == 0) || row < 0)
      {
        return htmlFragment;
      }

      // +1 is to account that the xml node is one based.
      row++;
      // Translate to proper query string.
      String path = "*[1]/" + listName + "/" + elementName + "[" + row + "]/node()";
      // XPath positions count from 1 while the script index counts from 0, hence the increment
      // above. For list "items", element "title" and index 2, the path is
      // "*[1]/items/title[3]/node()". A negative index returns "" before this point.
      String query =
        "<$ssIncludeXml( \"" + xmlDoc + "\", \"" + path + "\")$>";

      htmlFragment = SSScriptExtensions.evaluateIncludeXmlEx(service, query, false);
    }
    catch (Exception ex)
    {
      SystemUtils.dumpException(null, ex);
    }
    return htmlFragment;
  }

  /**
   * Returns a count representing the number of rows the xml document has for
   * the given list.
   *
   * @param service service object
   * @param binder data binder object
   * @param cxt execution context
   * @param listName name of the list
   * @return the number of rows
   */
  protected int getListRowCount(Service service, DataBinder binder,
    ExecutionContext cxt, String listName)
  {
    int rowCount = -1;
    try
    {

      String xmlDoc = (String) SSCommon.peekEvaluationData(service, "SS:DataFileStack");
      // If no document is provided or conditions disallow inclusion, bail out now.
      if ((xmlDoc == null || xmlDoc.length() == 0) ||
        (listName == null || listName.length() == 0))
        return rowCount;

      // Place the lists and their fields in a vector for retrieval.
      SSIncludeXml includeXml = new SSIncludeXml();
      includeXml.init(service, binder, xmlDoc);
      // The list's first column, as reported by SSIncludeXml, is the one counted. For list "items"
      // with first column "title", the query counts nodes at "*[1]/items/title".
      Vector retVector = includeXml.getListColumns(listName);
      if (retVector == null || retVector.size() == 0)
        return rowCount;

      // Count the rows by the first column of the list.
      String firstColumn = (String) retVector.elementAt(0);
      if (firstColumn != null && firstColumn.length() != 0)
      {
        String path = "*[1]/" + listName + "/" + firstColumn;
        String query =
          "<$ssGetXmlNodeCount(  '" + xmlDoc + "', '" + path + "')$>";

        String htmlFragment = SSScriptExtensions.evaluateIncludeXmlEx(service, query, false);
        // A non-numeric result becomes -1.
        rowCount = NumberUtils.parseInteger(htmlFragment, -1);
      }
    }
    catch (Exception ex)
    {
      // robustness
      SystemUtils.dumpException(null, ex);
    }
    return rowCount;
  }

  /**
   * Specifies the beginning of a list.  Each list must have a corresponding opening and closing tag.
   * This enables identification of the list name for less typing and handy list testing.
   *
   * @param service service object
   * @param listName the name of the list to specify
   * @return an empty string
   */
  protected String beginList(Service service, String listName)
  {
    if (listName == null || listName.length() == 0)
    {
      String errorMsg = LocaleUtils.encodeMessage("csInvalidListName", null);
      throw new IllegalArgumentException(errorMsg);
    }
    // Each push must be matched by wcmListEnd with the same name. Nested lists stack, and the
    // innermost is the one the shortened wcmListElement and wcmListRowCount forms use.
    SSCommon.pushEvaluationData(service, "SS:ListElementStack", listName);
    return "";
  }

  /**
   * Specifies the ending of a list.  Each list must have a corresponding opening and closing tag.
   * This enables identification of the list name for less typing and handy list testing.
   *
   * @param service service object
   * @param listName the name of the list to specify
   * @return an empty string
   */
  protected String endList(Service service, String listName)
  {
    if (listName == null || listName.length() == 0)
    {
      String errorMsg = LocaleUtils.encodeMessage("csInvalidListName", null);
      throw new IllegalArgumentException(errorMsg);
    }
    if (SSCommon.getEvaluationDataStackSize(service, "SS:ListElementStack") == 0)
    {
      String errorMsg = LocaleUtils.encodeMessage("csListElementPopWithoutPush", null);
      throw new IllegalArgumentException(errorMsg);
    }
    else
    {
      // The entry is popped before the names are compared, so a mismatch still removes the top
      // entry before throwing.
      String currentList = (String) SSCommon.popEvaluationData(service, "SS:ListElementStack");
      if (!currentList.equals(listName))
      {
        String errorMsg = LocaleUtils.encodeMessage("csMismatchListElementPushPop", null);
        throw new IllegalArgumentException(errorMsg);
      }
    }
    return "";
  }


  /**
   * Returns true if this placeholder specifies a dynamic list.  False if not.
   * Note that the region definition is found through the data file metadata.
   * When false is returned, variables have not been replaced.
   *
   * @param service service object
   * @param binder data binder object
   * @param elementName name of the list
   * @return if this placeholder specifies a dynamic list
   */
  protected boolean getDynamicList(Service service, DataBinder binder, String elementName)
  {
    boolean simpleList = false;

    // Determine if dynamic list.
    if (elementName == null || elementName.length() == 0)
    {
      String msg = LocaleUtils.encodeMessage("csInvalidListName", null);
      throw new IllegalArgumentException(msg);
    }

    String regionDefDocName = null;
    boolean bIsContributor = StringUtils.convertToBool(binder.getLocal("SSContributor"), false);

    // The region definition is taken from the metadata of SS_DATAFILE, not from
    // SS_REGION_DEFINITION. wcmDynamicList therefore depends on a placeholder having stored a data
    // file earlier in the request.
    String ssUrlDocName = binder.getLocal(SS_DATAFILE);
    if (ssUrlDocName != null && ssUrlDocName.length() != 0)
    {
      // Grab the region definition from the doc metadata.
      regionDefDocName = getRegionDefinitionFromDocMetadata(service, ssUrlDocName, bIsContributor);
    }

    SSElementDefinition querySpec = null;
    if (regionDefDocName != null && regionDefDocName.length() != 0)
    {
      try
      {
        SSDefinitionSerializer serializer = new SSDefinitionSerializer(service);
        querySpec = serializer.loadRegionDefinition(regionDefDocName, bIsContributor)
          .getSubElement(elementName);
      }
      catch (Exception ex)
      {
        SystemUtils.dumpException(null, ex);
      }
    }
    // When the data file, region definition or element is missing, or loading fails, false is
    // returned and the request variables are left untouched.
    if (querySpec != null)
    {
      simpleList = true;
      for (int i = 0; i < DYNAMIC_LIST_PROPERTIES.length; i++)
      {
        String qryKey = DYNAMIC_LIST_PROPERTIES[i][0];
        String varKey = DYNAMIC_LIST_PROPERTIES[i][1];
        // Each variable is removed first, so a property the definition lacks does not keep a value
        // set by an earlier list. Values present are stored trimmed.
        binder.removeLocal(varKey);
        String qryVal = querySpec.getPropertyValue(qryKey);
        if (qryVal != null)
          binder.putLocal(varKey, qryVal.trim());
      }
      // Force the dynamic list to be displayed.
      binder.putLocal("ssDontShowInLists", "true");
    }

    return simpleList;
  }

  /**
   * Short-cut method to include an element in an xml document.
   *
   * @param xmlDocName name of the xml document to include from
   * @param path a valid query path to run
   * @param service service object
   * @param cxt execution context
   * @return the element content
   */
  protected String includeElement(String xmlDocName, String path,
    Service service, ExecutionContext cxt)
  {
    String htmlFragment = "";
    try
    {

      // If no document is provided or conditions disallow inclusion, bail out now.
      if (xmlDocName == null || xmlDocName.length() == 0)
        return htmlFragment;
      // Default is to grab the root.
      if (path == null || path.length() == 0)
        path = "*";
      String query =
        "<$ssIncludeXml( \"" + xmlDocName + "\", \"" + path + "\")$>";

      htmlFragment = SSScriptExtensions.evaluateIncludeXmlEx(service, query, false);
    }
    catch (Exception ex)
    {
      SystemUtils.dumpException(null, ex);
    }

    return htmlFragment;
  }

  /**
   * Function to process conversion rules using Idoc Script.
   * This allows dynamic conversions to be generated in place of printing out collections of Idoc Script.
   *
   * @param conversionName a named conversion definition
   * @param attributes a collection of name/value attributes to test
   * @param service service object
   * @param cxt execution context
   * @return the dynamic conversion display contents
   */
  protected String getDynamicConversion(String conversionName, Map attributes,
    Service service, ExecutionContext cxt)
  {
    String htmlFragment = "";
    DataBinder binder = service.getBinder();
    // SS_DATAFILE and dcPageNum are saved here and, in the finally, restored or removed if they
    // were unset. The conversion's overrides therefore never reach later script.
    String oldDataSet = binder.getLocal("SS_DATAFILE");
    String oldPageNum = binder.getLocal("dcPageNum");

    try
    {
      // Find the XML file associated with the conversion service, or the passed in dataFileDocName
      String xmlDoc = (String) attributes.get("dataFileDocName");
      if (xmlDoc != null)
        binder.putLocal("SS_DATAFILE", xmlDoc);

      // Find the document page number for multi-page documents.
      String pageNum = (String) attributes.get("pageNum");
      // Page precedence: the pageNum attribute, then the active value "<SS_REGIONID>_dcPageNum",
      // then "0". For region "main" the variable is "main_dcPageNum".
      if (pageNum == null)
      {
        // Check for the variable corresponding to this placeholder.
        String ssRegionId = binder.getLocal(SS_REGIONID);
        if (ssRegionId != null && ssRegionId.length() != 0)
        {
          String uniqueKey = ssRegionId + "_dcPageNum";
          pageNum = binder.getActiveAllowMissing(uniqueKey);
          if (pageNum != null && pageNum.length() != 0)
          {
            // Use this value.
          }
          else
          {
            pageNum = null;
          }
        }
        else
          pageNum = null;
      }
      if (pageNum == null || pageNum.length() == 0)
        pageNum = "0";
      binder.putLocal("dcPageNum", pageNum);

      // Find the universal document name of the conversions table object.
      // Default to the site level setting, if not provided.
      String xmlCnvDoc = (String) attributes.get("conversionsDefinitionDocName");
      // The conversions definition comes from the attribute, else from the site default cached on
      // the service.
      if (xmlCnvDoc == null)
        xmlCnvDoc = (String) service.getCachedObject(
          "SS:SiteDefaultConversionsDefinition");

      // Load the XML conversion definition, into rule format if able.
      SSConversionRule rule = null;
      if (xmlCnvDoc != null && xmlCnvDoc.length() != 0 &&
        conversionName != null && conversionName.length() != 0)
      {
        boolean bIsContributor = StringUtils.convertToBool(binder.getLocal("SSContributor"), false);

        // Lookup in Site Studio conversions table for the given rule.
        SSConversionsDefinitionSerializer serializer = new SSConversionsDefinitionSerializer(service);
        SSConversionsDefinition cnvDef = serializer.loadDefinition(xmlCnvDoc, bIsContributor);
        if (cnvDef != null)
          rule = cnvDef.getConversion(conversionName);
      }
      // Without a loaded rule an empty one is used, so tag attributes alone can define the
      // conversion.
      if (rule == null)
      {
        rule = new SSConversionRule();
      }

      // Merge the attributes set by the user with the loaded definition.
      String value;
      // Each tag attribute present overrides the matching rule field. Absent ones leave the loaded
      // value in place.
      value = (String) attributes.get("conversionType");
      if (value != null)
        rule.m_type = value;
      value = (String) attributes.get("conversionTemplate");
      if (value != null)
        rule.m_template = value;
      value = (String) attributes.get("conversionLayout");
      if (value != null)
        rule.m_layout = value;
      value = (String) attributes.get("conversionRuleName");
      if (value != null)
        rule.m_ruleName = value;
      value = (String) attributes.get("conversionCommand");
      if (value != null)
        rule.m_command = value;

      // Process dynamic conversion
      value = null;
      if (rule != null)
      {
        // Validate the parameters.
        rule.validate(false);
        value = rule.getConversionCommand();
      }
      // An empty command produces no output, and the reason is traced only when the jalvivex
      // trace is active.
      if (value != null && value.length() != 0)
      {
        htmlFragment =
          SSScriptExtensions.evaluateIncludeXmlEx(service, "<$" + value + "$>", false);
      }
      else if (SystemUtils.isActiveTrace("jalvivex"))
      {
        String msg = "Invalid dynamic conversion rule '";
        msg += conversionName;
        msg += "' in site '" + binder.getLocal("siteId");
        msg += "' at node '" + binder.getLocal("nodeId") + ".'";
        SystemUtils.trace("jalvivex", msg);
      }
    }
    catch (Exception ex)
    {
      SystemUtils.dumpException(null, ex);
    }
    finally
    {
      // Restore the values changed above.
      if (oldDataSet != null)
        binder.putLocal(SS_DATAFILE, oldDataSet);
      else
        binder.removeLocal(SS_DATAFILE);
      if (oldPageNum != null)
        binder.putLocal("dcPageNum", oldPageNum);
      else
        binder.removeLocal("dcPageNum");
    }

    return htmlFragment;
  }


  /**
   * Includes the snippet of a fragment from a document that houses
   * fragment instance(s).
   *
   * @param fragmentDocName the document housing the fragments
   * @param fragmentId the ID of the fragment
   * @param snippetId the ID of the snippet within the fragment
   * @param instanceId the ID of a fragment instance
   * @param namedParams additional parameters specific to the include query
   * @param service service object
   * @return the element content
   */
  protected String getFragmentContent(
    String fragmentDocName,
    String fragmentId,
    String snippetId,
    String instanceId,
    Map namedParams,
    Service service)
    throws ServiceException
  {
    // All four ids must be non-empty. Otherwise "" is returned and no binder value is set.
    String htmlFragment = "";
    try
    {

      // If no document is provided or conditions disallow inclusion, bail out now.
      if (fragmentDocName == null || fragmentDocName.length() == 0)
        return htmlFragment;
      if (fragmentId == null || fragmentId.length() == 0)
        return htmlFragment;
      if (snippetId == null || snippetId.length() == 0)
        return htmlFragment;
      if (instanceId == null || instanceId.length() == 0)
        return htmlFragment;

      // For fragment "f1" and snippet "s1" this is
      // "fragments/fragment[@id='f1']/snippets/snippet[@id='s1']/text()".
      String xpath =
        "fragments/fragment[@id='" + fragmentId + "']" +
        "/snippets/snippet[@id='" + snippetId + "']/text()";

        // Define (or reuse) the instance id parameter.
        DataBinder binder = service.getBinder();
        String varName = "ssFragmentInstanceId";
        binder.putLocal(varName, instanceId);

        // Expose each named parameter prefixed by the instance id.
        if (namedParams != null)
        {
          // Each parameter is stored as "<instanceId>_<name>". Instance "i7" with "color=red" sets
          // local i7_color to "red". These locals and ssFragmentInstanceId remain in the binder
          // after the call.
          Iterator iterator = namedParams.keySet().iterator();
          while (iterator != null && iterator.hasNext())
          {
            String paramName = (String) iterator.next();
            String paramValue = (String) namedParams.get(paramName);
            binder.putLocal(
                instanceId + "_" + paramName, paramValue);
          }
        }

        String query = "<$ssIncludeXml( \"" + fragmentDocName + "\", \"" +
          xpath + "\")$>";

        htmlFragment = SSScriptExtensions.evaluateIncludeXmlEx(service, query, false);
      }
      catch (Exception ex)
      {
        SystemUtils.dumpException(null, ex);
      }

    return htmlFragment;
  }

  /**
   * Resolve various types of WCM url's.
   *
   * @param service service object
   * @param urlType one of several enumerated WCM url types
   * @param assetParms parameters, such as node ID or asset name
   * @return the URL string
   */
  protected String resolveWcmUrl(String urlType, List assetParms,
    Service service)
    throws ServiceException
  {
    String retString = "";
    String scriptName = null;
    if (urlType.equals(WCM_URL_TYPE_LINK))
    {
      scriptName = "ssLink";
    }
    else if (urlType.equals(WCM_URL_TYPE_NODELINK))
    {
      scriptName = "ssNodeLink";
    }
    else if (urlType.equals(WCM_URL_TYPE_RESOURCE))
    {
      scriptName = "ssWeblayoutUrl";
    }
    else
    {
      String msg = LocaleUtils.encodeMessage(
          "csUnknownWcmUrlLinkType", null, urlType);
      throw new ServiceException(msg);
    }

    String params = "";
    for (int i=0; i<assetParms.size(); i++)
    {
      params = addParamToParamList(params, (String)assetParms.get(i));
    }

    // For type "nodelink" with parameters "12" and "x", the evaluated script is
    // <$ssNodeLink("12","x")$>. With no parameters the call has empty parentheses.
    String query = "<$" + scriptName + "(" + params + ")$>";
    retString = SSScriptExtensions.evaluateIncludeXmlEx(service, query, false);

    return retString;
  }

  public static String addParamToParamList(String params, String param)
  {
    // The param is appended in double quotes, separated by a comma from earlier ones. A null param
    // or null params returns params unchanged.
    if (param != null && params != null)
    {
      if (params.length() != 0)
      {
        params += ",";
      }
      params += "\"" + param + "\"";
    }

    return params;
  }

}
