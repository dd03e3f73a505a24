/*
 * Provides a set of template script functions and variables for a site-navigation and link
 * component, and dispatches each call to the matching code. The constructor fills the name and
 * definition tables that the adaptor base class uses to route a script call to evaluateFunction or
 * evaluateValue, carrying that table row. Most functions build a small Properties set and pass it
 * to callServiceHandler. That method temporarily swaps the binder's local data for those
 * properties, invokes a named method on the service's SSServiceHandler by reflection, reads one
 * result key back, and restores the original local data. evaluateIncludeXmlEx runs fetched XML
 * content back through the service's page merger so that embedded script tags are evaluated.
 */
package jalvivex;

import intradoc.common.ClassHelper;
import intradoc.common.DynamicHtml;
import intradoc.common.ExecutionContext;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ParseSyntaxException;
import intradoc.common.ScriptExtensionsAdaptor;
import intradoc.common.ScriptInfo;
import intradoc.common.ScriptUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.server.PageMerger;
import intradoc.server.Service;
import intradoc.server.script.ScriptExtensionUtils;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Vector;

// SS script functions.

public class SSScriptExtensions extends ScriptExtensionsAdaptor
{
	/**
	 * Both flags are recomputed at the start of every evaluateFunction call from whether the
	 * "jalvivex" trace section is active; verbose is set only when tracing is also on.
	 */
	boolean	m_trace;
	boolean	m_verbose;
	/**
	 * Shared by every instance and created lazily on the first ssRandom call; it stays null until
	 * then.
	 */
	static SecureRandom SS_RANDOM	= null;


	public SSScriptExtensions()
	{
		m_trace							= false;
		m_verbose						= false;

		// Variable names, in the order that column 0 of m_variableDefinitionTable refers to them;
		// that index is the switch key in evaluateValue.
		m_variableTable					= new String[7];
		m_variableTable[0]				= "HttpWebsitesRoot";
		m_variableTable[1]				= "HttpRelativeWebsitesRoot";
		m_variableTable[2]				= "HttpFragmentsRoot";
		m_variableTable[3]				= "HttpRelativeFragmentsRoot";
		m_variableTable[4]				= "SS_SERVER_NAME";
		m_variableTable[5]				= "HttpASPPath";
		m_variableTable[6]				= "ssServerRelativeSiteRoot";

		// Each row is {switch index, kind}; every row has kind 0, which evaluateValue treats as a
		// string variable whose boolean test is "non-empty".
		m_variableDefinitionTable		= new int[7][2];
		m_variableDefinitionTable[0][0]	= 0;
		m_variableDefinitionTable[0][1]	= 0;
		m_variableDefinitionTable[1][0]	= 1;
		m_variableDefinitionTable[1][1]	= 0;
		m_variableDefinitionTable[2][0]	= 2;
		m_variableDefinitionTable[2][1]	= 0;
		m_variableDefinitionTable[3][0]	= 3;
		m_variableDefinitionTable[3][1]	= 0;
		m_variableDefinitionTable[4][0]	= 4;
		m_variableDefinitionTable[4][1]	= 0;
		m_variableDefinitionTable[5][0]	= 5;
		m_variableDefinitionTable[5][1]	= 0;
		m_variableDefinitionTable[6][0]	= 6;
		m_variableDefinitionTable[6][1]	= 0;

		// Function names; the position of each name must match column 0 of its row in
		// m_functionDefinitionTable, because that value selects the case in evaluateFunction.
		m_functionTable					= new String[28];
		m_functionTable[0]				= "ssRandom";
		m_functionTable[1]				= "ssCheckAccessPrepareMenu";
		m_functionTable[2]				= "ssIncludeXml";
		m_functionTable[3]				= "ssGetXmlNodeCount";
		m_functionTable[4]				= "ssIsNativeDoc";
		m_functionTable[5]				= "ssGetWebsiteNodeType";
		m_functionTable[6]				= "ssGetCoreMajorVersion";
		m_functionTable[7]				= "ssIncDynamicConversion";
		m_functionTable[8]				= "ssIncInlineDynamicConversion";
		m_functionTable[9]				= "ssIncDynamicConversionByRule";
		m_functionTable[10]				= "ssIncDynamicConversionByRulesEngine";
		m_functionTable[11]				= "ssSplitString";
		m_functionTable[12]				= "ssGetWebsiteName";
		m_functionTable[13]				= "ssGetNodeProperty";
		m_functionTable[14]				= "ssGetSiteProperty";
		m_functionTable[15]				= "ssGetFirstNodeId";
		m_functionTable[16]				= "ssGetRelativeNodeId";
		m_functionTable[17]				= "ssLoadSiteNavResultSet";
		m_functionTable[18]				= "ssLocalizeMessage";
		m_functionTable[19]				= "ssGetServerRelativeUrl";
		m_functionTable[20]				= "ssGetServerRelativePath";
		m_functionTable[21]				= "ssGetUrlPageName";
		m_functionTable[22]				= "ssGetNodeLabel";
		m_functionTable[23]				= "ssGetNodeLabelPath";
		m_functionTable[24]				= "ssGetAllSites";
		m_functionTable[25]				= "ssLink";
		m_functionTable[26]				= "ssNodeLink";
		m_functionTable[27]				= "ssWeblayoutUrl";


		// Entries in the following table are:
		//  Index 0: index in m_functionTable;
		//  Index 1: required number of arguments (-1 means variable number)
		//  Index 2: type of 1st argument (0=String, 1=long, -1=no argument)
		//  Index 3: type of 2nd argument
		//  Index 4: return type

		m_functionDefinitionTable					= new int[28][5];
		// Return types as the cases use them: rows whose case sets only iResultInt declare 2
		// (ssRandom, ssGetXmlNodeCount, ssGetWebsiteNodeType, ssSplitString), rows that set
		// bResultBoolean declare 1, and string results declare 0.
		m_functionDefinitionTable[0][0]				= 0;
		m_functionDefinitionTable[0][1]				= 0;
		m_functionDefinitionTable[0][2]				= -1;
		m_functionDefinitionTable[0][3]				= -1;
		m_functionDefinitionTable[0][4]				= 2;
		m_functionDefinitionTable[1][0]				= 1;
		m_functionDefinitionTable[1][1]				= 2;
		m_functionDefinitionTable[1][2]				= 0;
		m_functionDefinitionTable[1][3]				= 0;
		m_functionDefinitionTable[1][4]				= 0;
		m_functionDefinitionTable[2][0]				= 2;
		m_functionDefinitionTable[2][1]				= 2;
		m_functionDefinitionTable[2][2]				= 0;
		m_functionDefinitionTable[2][3]				= 0;
		m_functionDefinitionTable[2][4]				= 0;
		m_functionDefinitionTable[3][0]				= 3;
		m_functionDefinitionTable[3][1]				= 2;
		m_functionDefinitionTable[3][2]				= 0;
		m_functionDefinitionTable[3][3]				= 0;
		m_functionDefinitionTable[3][4]				= 2;
		m_functionDefinitionTable[4][0]				= 4;
		m_functionDefinitionTable[4][1]				= 1;
		m_functionDefinitionTable[4][2]				= 0;
		m_functionDefinitionTable[4][3]				= -1;
		m_functionDefinitionTable[4][4]				= 1;
		m_functionDefinitionTable[5][0]				= 5;
		// An argument count of -1 skips the exact-count check in evaluateFunction, so the case
		// itself must validate how many arguments it received.
		m_functionDefinitionTable[5][1]				= -1;
		m_functionDefinitionTable[5][2]				= 0;
		m_functionDefinitionTable[5][3]				= 0;
		m_functionDefinitionTable[5][4]				= 2;
		m_functionDefinitionTable[6][0]				= 6;
		m_functionDefinitionTable[6][1]				= 0;
		m_functionDefinitionTable[6][2]				= -1;
		m_functionDefinitionTable[6][3]				= -1;
		m_functionDefinitionTable[6][4]				= 2;
		m_functionDefinitionTable[7][0]				= 7;
		m_functionDefinitionTable[7][1]				= -1;
		m_functionDefinitionTable[7][2]				= 0;
		m_functionDefinitionTable[7][3]				= 0;
		m_functionDefinitionTable[7][4]				= 0;
		m_functionDefinitionTable[8][0]				= 8;
		m_functionDefinitionTable[8][1]				= -1;
		m_functionDefinitionTable[8][2]				= 0;
		m_functionDefinitionTable[8][3]				= -1;
		m_functionDefinitionTable[8][4]				= 0;
		m_functionDefinitionTable[9][0]				= 9;
		m_functionDefinitionTable[9][1]				= -1;
		m_functionDefinitionTable[9][2]				= 0;
		m_functionDefinitionTable[9][3]				= 0;
		m_functionDefinitionTable[9][4]				= 0;
		m_functionDefinitionTable[10][0]			= 10;
		m_functionDefinitionTable[10][1]			= -1;
		m_functionDefinitionTable[10][2]			= 0;
		m_functionDefinitionTable[10][3]			= -1;
		m_functionDefinitionTable[10][4]			= 0;
		m_functionDefinitionTable[11][0]			= 11;
		m_functionDefinitionTable[11][1]			= 3;
		m_functionDefinitionTable[11][2]			= 0;
		m_functionDefinitionTable[11][3]			= 0;
		m_functionDefinitionTable[11][4]			= 2;
		m_functionDefinitionTable[12][0]			= 12;
		m_functionDefinitionTable[12][1]			= 1;
		m_functionDefinitionTable[12][2]			= 0;
		m_functionDefinitionTable[12][3]			= -1;
		m_functionDefinitionTable[12][4]			= 0;
		m_functionDefinitionTable[13][0]			= 13;
		m_functionDefinitionTable[13][1]			= -1;
		m_functionDefinitionTable[13][2]			= 0;
		m_functionDefinitionTable[13][3]			= 0;
		m_functionDefinitionTable[13][4]			= 0;
		m_functionDefinitionTable[14][0]			= 14;
		m_functionDefinitionTable[14][1]			= 2;
		m_functionDefinitionTable[14][2]			= 0;
		m_functionDefinitionTable[14][3]			= 0;
		m_functionDefinitionTable[14][4]			= 0;
		m_functionDefinitionTable[15][0]			= 15;
		m_functionDefinitionTable[15][1]			= 1;
		m_functionDefinitionTable[15][2]			= 0;
		m_functionDefinitionTable[15][3]			= -1;
		m_functionDefinitionTable[15][4]			= 0;
		m_functionDefinitionTable[16][0]			= 16;
		m_functionDefinitionTable[16][1]			= -1;
		m_functionDefinitionTable[16][2]			= 0;
		m_functionDefinitionTable[16][3]			= 0;
		m_functionDefinitionTable[16][4]			= 0;
		m_functionDefinitionTable[17][0]			= 17;
		m_functionDefinitionTable[17][1]			= 1;
		m_functionDefinitionTable[17][2]			= 0;
		m_functionDefinitionTable[17][3]			= -1;
		m_functionDefinitionTable[17][4]			= 1;
		m_functionDefinitionTable[18][0]			= 18;
		m_functionDefinitionTable[18][1]			= 1;
		m_functionDefinitionTable[18][2]			= 0;
		m_functionDefinitionTable[18][3]			= -1;
		m_functionDefinitionTable[18][4]			= 0;
		m_functionDefinitionTable[19][0]			= 19;
		m_functionDefinitionTable[19][1]			= 2;
		m_functionDefinitionTable[19][2]			= 0;
		m_functionDefinitionTable[19][3]			= 0;
		m_functionDefinitionTable[19][4]			= 0;
		m_functionDefinitionTable[20][0]			= 20;
		m_functionDefinitionTable[20][1]			= 2;
		m_functionDefinitionTable[20][2]			= 0;
		m_functionDefinitionTable[20][3]			= 0;
		m_functionDefinitionTable[20][4]			= 0;
		m_functionDefinitionTable[21][0]			= 21;
		m_functionDefinitionTable[21][1]			= 2;
		m_functionDefinitionTable[21][2]			= 0;
		m_functionDefinitionTable[21][3]			= 0;
		m_functionDefinitionTable[21][4]			= 0;
		m_functionDefinitionTable[22][0]			= 22;
		m_functionDefinitionTable[22][1]			= 2;
		m_functionDefinitionTable[22][2]			= 0;
		m_functionDefinitionTable[22][3]			= 0;
		m_functionDefinitionTable[22][4]			= 0;
		m_functionDefinitionTable[23][0]			= 23;
		m_functionDefinitionTable[23][1]			= 2;
		m_functionDefinitionTable[23][2]			= 0;
		m_functionDefinitionTable[23][3]			= 0;
		m_functionDefinitionTable[23][4]			= 0;
		m_functionDefinitionTable[24][0]			= 24;
		m_functionDefinitionTable[24][1]			= -1;
		m_functionDefinitionTable[24][2]			= 0;
		m_functionDefinitionTable[24][3]			= -1;
		m_functionDefinitionTable[24][4]			= 0;
		m_functionDefinitionTable[25][0]			= 25;
		m_functionDefinitionTable[25][1]			= -1;
		m_functionDefinitionTable[25][2]			= 0;
		m_functionDefinitionTable[25][3]			= -1;
		m_functionDefinitionTable[25][4]			= 0;
		m_functionDefinitionTable[26][0]			= 26;
		m_functionDefinitionTable[26][1]			= -1;
		m_functionDefinitionTable[26][2]			= 0;
		m_functionDefinitionTable[26][3]			= -1;
		m_functionDefinitionTable[26][4]			= 0;
		m_functionDefinitionTable[27][0]			= 27;
		m_functionDefinitionTable[27][1]			= -1;
		m_functionDefinitionTable[27][2]			= 0;
		m_functionDefinitionTable[27][3]			= -1;
		m_functionDefinitionTable[27][4]			= 0;
	}

	/**
	 * Script engine entry point for every registered function. The args array holds the call's
	 * arguments followed by one extra slot, which receives the return value. Returns false only
	 * for an unknown index, so the engine can try other extensions.
	 */
	public boolean evaluateFunction(ScriptInfo scriptInfo, Object [] args, ExecutionContext context)
		throws ServiceException
	{
		// m_entry is the m_functionDefinitionTable row that the base class matched for this
		// function name.
		int[] scriptInfoEntry	= (int []) scriptInfo.m_entry;
		String scriptInfoKey	= scriptInfo.m_key;

		// Check argument counts.

		int iArgLength = args.length - 1;
		// For fixed-count functions the number of supplied arguments must match exactly; both too
		// few and too many raise the same error.
		int iNumArgs = scriptInfoEntry[1];
		if (iNumArgs >= 0)
		{
			if (iNumArgs != iArgLength)
			{
				String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, scriptInfoKey, iNumArgs + "");
				throw new IllegalArgumentException(msg);
			}
		}

		// Check and get the service context.
		Service scriptService = ScriptExtensionUtils.getService(context);
		// A Service is required even by functions that never read the binder, because the check
		// runs before the switch.
		if (scriptService == null)
		{
			String sScriptMustBeInServiceError = "csScriptMustBeInService";
			String msg = LocaleUtils.encodeMessage(sScriptMustBeInServiceError, null, scriptInfoKey, "Service");
			throw new ServiceException(msg);
		}
		DataBinder binder = scriptService.getBinder();

		// Get the arguments based on the argument type (this saves processing time!).

		int iArg0 = scriptInfoEntry[2];
		int iArg1 = scriptInfoEntry[3];
		int iReturnType = scriptInfoEntry[4];

		// Every function, including ones that ignore the user, fails unless the context has
		// UserData cached.
		UserData userData = (UserData) context.getCachedObject("UserData");
		if (userData == null)
		{
			String msgAccessUserError = "csUserDataNotAvailable";
			String msg = LocaleUtils.encodeMessage(msgAccessUserError, null, scriptInfoKey);
			throw new ServiceException(msg);
		}

		// Process the arguments.

		String argString0 = null, argString1 = null;
		long argLong0 = 0, argLong1 = 0;

		// Only the first two arguments are converted, according to the declared types in columns 2
		// and 3. A declared type of -1 leaves argString0 or argString1 null even when the argument
		// was supplied, so cases with such slots read args directly.
		if (iArgLength > 0)
		{
			if (iArg0 == 0)
			{
				argString0 = ScriptUtils.getDisplayString(args[0], context);
			}
			else if (iArg0 == 1)
			{
				argLong0 = ScriptUtils.getLongVal(args[0], context);
			}
		}
		if (iArgLength > 1)
		{
			if (iArg1 == 0)
			{
				argString1 = ScriptUtils.getDisplayString(args[1], context);
			}
			else if (iArg1 == 1)
			{
				argLong1 = ScriptUtils.getLongVal(args[1], context);
			}
		}

		// Create result parameters.

		boolean bResultBoolean = false;
		int iResultInt = 0;
		double fResultDouble = 0;
		String sResultString = null;

		// Refreshed on each call so that a change in trace settings takes effect without creating
		// a new extension instance.
		m_trace = SystemUtils.isActiveTrace("jalvivex");
		m_verbose = m_trace && SystemUtils.m_verbose;

		switch (scriptInfoEntry[0])
		{
		case 0:	// ssRandom
			// The generator is created once and then reused by all later calls in the process.
			if (null == SS_RANDOM)
			{
				SS_RANDOM = new SecureRandom();
			}

			// Negative draws are flipped so that the script normally sees a non-negative integer.
			iResultInt = SS_RANDOM.nextInt();
			if (iResultInt < 0)
			{
				iResultInt = -iResultInt;
			}
			break;

		// ssCheckAccessPrepareMenu(siteId, nodeId)
		// For the given user, check access and prepare a menu string.

		case 1:	// ssCheckAccessPrepareMenu
			// Both arguments are passed as display strings; the menu string itself is built by
			// SSCommon from the user's access rights.
			sResultString = SSCommon.checkAccessPrepareMenu(userData, scriptService, binder, argString0, argString1);
			break;

		// ssLocalizeMessage(msgText)
		// Localize a message.
		case 18: // ssLocalizeMessage
			// The argument is treated as a message key string and localized against the current
			// service.
			sResultString = LocaleResources.localizeMessage(argString0, scriptService);
			break;

		// ssGetAllSites([resultSetName])
		// Load a list of all sites that the user has access to. The optional argument is passed
		// on as the name of the result set.

		case 24: // ssGetAllSites
			{
				// The result set name is forwarded only when given; otherwise the handler uses its
				// own name. The handler's "numSites" value is fetched but not returned, so the
				// function yields no value of its own.
				Properties properties = new Properties();
				if (iArgLength > 0)
				{
					properties.setProperty("ssSitesResultSet", "" + argString0);
				}
				callServiceHandler(scriptService, "getAllUserSites", properties, "numSites");
			}
			break;

		// ssLink(link [, nodeId [, siteId]])
		case 25:		// ssLink
			{
				String linkUrl = null;
				String linkNodeId = null;
				String linkSiteId = null;
				// Only the first argument went through display conversion; the optional node and
				// site ids are taken by cast from the raw arguments.
				if (iArgLength >= 1)
				{
					linkUrl = argString0;
				}
				if (iArgLength >= 2)
				{
					linkNodeId = (String) args[1];
				}
				if (iArgLength == 3)
				{
					linkSiteId = (String) args[2];
				}
				if ((iArgLength < 1) || (iArgLength > 3))
				{
					String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, "ssLink", "1 to 3");
					throw new IllegalArgumentException(msg);
				}
				// A link filter gets the first chance to produce the URL; the built-in computation
				// runs only when the filter returns null.
				sResultString = SSCommon.filterEvaluateLink(scriptService, "link", linkSiteId, linkNodeId, linkUrl, null);
				if (sResultString == null)
				{
					// Compute the link with only the current site, node and URL prefix as local data.
					Properties savedLocalData = binder.getLocalData();
					// Local data is replaced rather than added to, so computeLinkUrl sees only
					// these three keys. The finally block always puts the caller's local data
					// back, even when computeLinkUrl throws.
					try
					{
						Properties linkData = new Properties();
						String currentSiteId = binder.getLocal("siteId");
						String currentNodeId = binder.getLocal("nodeId");
						String currentUrlPrefix = binder.getLocal("ssUrlPrefix");
						if (currentSiteId != null)
						{
							linkData.put("siteId", currentSiteId);
						}
						if (currentNodeId != null)
						{
							linkData.put("nodeId", currentNodeId);
						}
						if (currentUrlPrefix != null)
						{
							linkData.put("ssUrlPrefix", currentUrlPrefix);
						}
						binder.setLocalData(linkData);
						sResultString = SSLinkFunctions.computeLinkUrl(scriptService, linkUrl, linkNodeId, linkSiteId);
					}
					finally
					{
						binder.setLocalData(savedLocalData);
					}
				}
			}
			break;

	    // ssNodeLink(nodeId [, siteId])
		case 26:		// ssNodeLink
			{
				String linkSiteId = null;
				String linkNodeId;
				// The optional site id is display-converted here because the definition row
				// declares no type for the second argument. With one argument the site id stays
				// null.
				if (iArgLength == 1) {
					linkNodeId = argString0;
				} else {
					if (iArgLength == 2) {
						linkNodeId = argString0;
						linkSiteId = ScriptUtils.getDisplayString(args[1], context);
					} else {
						String replStr = "ssNodeLink";
						String specQualifier = "1 or 2";
						String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, replStr, specQualifier);
						throw new IllegalArgumentException(msg);
					}
				}
	 			// As with ssLink, a link filter is consulted first and the fallback computation
	 			// runs only on a null result.
	 			sResultString = SSCommon.filterEvaluateLink(scriptService, "nodelink", linkSiteId, linkNodeId, null, null);
				if (sResultString == null)
				{
					sResultString = SSLinkFunctions.computeNodeLinkUrl(scriptService, linkNodeId, linkSiteId);
				}
			}
			break;

		// ssWeblayoutUrl(path)
		case 27:		// ssWeblayoutUrl
			{
				if (iArgLength != 1)
				{
					String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, "ssWeblayoutUrl", "1");
					throw new IllegalArgumentException(msg);
				}
				String weblayoutPath = (String) args[0];
				// The path is a raw argument cast to String; an empty path is reported as a
				// ServiceException rather than producing a bare weblayout URL.
				if (weblayoutPath.length() == 0)
				{
					throw new ServiceException("Missing required path parameter for ssWeblayoutUrl.");
				}
				sResultString = SSDataFileUtils.computeWeblayoutLink(scriptService, weblayoutPath);
			}
			break;

		// ssGetSiteProperty(siteId, propertyName)
		case 14:
			// Returns whatever the handler's getSiteProperty leaves under "value", or null when
			// the handler is absent or fails.
			sResultString = getSiteProperty(scriptService, argString0, argString1);
			break;

		// ssGetNodeProperty(SSSiteId, SSNodeId, prop)
	    // ssGetNodeProperty(SSNodeId, prop)
		// ssGetNodeProperty(prop)

		case 13:
			{
				String prop, siteId, nodeId;
				// With fewer arguments, missing ids default to the current page's siteId and
				// nodeId from the binder. For example, ssGetNodeProperty("label") reads the label
				// of the node being rendered.
				if (iArgLength == 1) {
					siteId = binder.getLocal("siteId");
					nodeId = binder.getLocal("nodeId");
					prop = argString0;
				} else
					if (iArgLength == 2) {
						siteId = binder.getLocal("siteId");
						nodeId = argString0;
						prop = argString1;
					} else
						if (iArgLength == 3) {
							siteId = argString0;
							nodeId = argString1;
							prop = (String) args[2];

						} else {
							String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, "ssGetNodeProperty", "3");
							throw new IllegalArgumentException(msg);
						}
				// The three-argument form's property name is a raw cast of args[2], since only two
				// arguments are pre-converted.
				sResultString = getNodeProperty(scriptService, siteId, nodeId, prop);
			}
			break;

		// ssGetWebsiteName(siteId)
		case 12:	// ssGetWebsiteName
			// Same lookup as ssGetSiteProperty with the property name fixed to "siteLabel".
			sResultString = getSiteProperty(scriptService, argString0, "siteLabel");
			break;

		// ssIsNativeDoc(docName)
		case 4:
			bResultBoolean = false;
			// Null or empty document names give false without any lookup.
			if (null != argString0)
			{
				if (argString0.length() > 0)
				{
					// First lookup the website object type and get the info.

					String docName = argString0;

					boolean bUseLatest = SSCommon.computeUseLatestDocInfo(binder);

					// Whether the latest revision or the released one is consulted is decided by
					// SSCommon from the binder.
					String websiteObjectType = SSCommon.getDocInfoValue(scriptService, docName, SSCommon.getWebsiteObjectTypeName(), bUseLatest);

					if (null != websiteObjectType)
					{
						// Any website object type other than "Data File" counts as native; a
						// document with no such value yields false.
						if (!websiteObjectType.equals("Data File"))
						{
							bResultBoolean = true;
						}
					}
				}
			}
			break;

		// ssGetWebsiteNodeType(SSSiteId, SSNodeId)
		// ssGetWebsiteNodeType(SSNodeId)
		// Returns 0 if the node is not found, 2 for a found node, plus 100 on an ASP site.

		case 5:	// ssGetWebsiteNodeType

			// Example results: a found node on a site whose siteType is "asp" in any case gives
			// 102, a found node on another site gives 2, and a node the handler cannot find gives
			// 0.
			iResultInt = 0;

			String  checkSiteId = null;
			String checkNodeId = null;

			if ((iArgLength != 1) && (iArgLength != 2))
			{
				String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, scriptInfoKey, "2");
				throw new IllegalArgumentException(msg);
			}

			// The one-argument form takes the site from the current page's local siteId; if that
			// is absent, the missing-site error below is thrown.
			if (iArgLength == 1)
			{
				checkNodeId = argString0;
				checkSiteId = binder.getLocal("siteId");
			}
			else if (iArgLength == 2)
			{
				checkSiteId = argString0;
				checkNodeId = argString1;
			}

			// The node is considered found when the handler returns a non-empty nodeId for the
			// requested property "nodeId".
			if ((null != checkSiteId) && (checkSiteId.length() > 0))
			{
				if ((null != checkNodeId) && (checkNodeId.length() > 0))
				{
					// Step 1: get the site type.

					String siteType = getSiteProperty(scriptService, checkSiteId, "siteType");

					// Step 2: look up the node.

					String foundNodeId = getNodeProperty(scriptService, checkSiteId, checkNodeId, "nodeId");

					// Assemble the return value.

					if ((foundNodeId != null) && (foundNodeId.length() > 0))
					{
						// Baseline is 2.
						iResultInt = 2;

						// Check for ASP-ness and add 100 if so.

						if ((null != siteType) &&
							(0 == siteType.compareToIgnoreCase("asp")))
						{
							iResultInt += 100;
						}
					}
				}
				else
				{
					// The node ID is missing.
					String msg = LocaleUtils.encodeMessage("csMissingNodeIdParameter", null, scriptInfoKey);
					throw new IllegalArgumentException(msg);
				}
			}
			else
			{
				// The site ID is missing.
				String msg = LocaleUtils.encodeMessage("csMissingSiteIdParameter", null, scriptInfoKey);
				throw new IllegalArgumentException(msg);
			}
			break;

		// int ssGetCoreMajorVersion()
		//    Retrieve the currently running core major product version number.

		case 6:	// ssGetCoreMajorVersion
			// Returned as an integer, per return type 2 in the definition row.
			iResultInt = SSCommon.getCoreMajorVersion();
			break;

		// ssGetServerRelativePath(targetSiteId, targetNodeId)
		case 20: // ssGetServerRelativePath
			// Variables declared in this case stay in scope for the later cases of the switch,
			// which reassign them before use.
			String currentSiteId = binder.getLocal("siteId");
			String targetSiteId = argString0;
			String targetNodeId = argString1;
			Properties properties = new Properties();
			if (currentSiteId != null) {
				properties.put("siteId", currentSiteId);
			}
			properties.put("targetSiteId", targetSiteId);
			properties.put("targetNodeId", targetNodeId);
			String ssUrlPrefix = binder.getLocal("ssUrlPrefix");
			if ((ssUrlPrefix != null) && (ssUrlPrefix.length() > 0)) {
				properties.put("ssUrlPrefix", ssUrlPrefix);
			}
			// Because callServiceHandler installs only these properties as local data, the current
			// siteId and ssUrlPrefix must be copied in explicitly for the handler to see them.
			sResultString = callServiceHandler(scriptService, "getServerRelativeUrl", properties, "serverRelativeUrl");

			break;

		// ssGetFirstNodeId(siteId);
		// returns the first node id of the site
		case 15: // ssGetFirstNodeId
			String siteId = argString0;
			properties = new Properties();
			properties.put("siteId", siteId);
			sResultString = callServiceHandler(scriptService, "getFirstNodeId", properties, "firstId");
			break;

		// ssGetRelativeNodeId(siteId, nodeId, relative [, ssRespectContribOnlyFlags]);
		// response parameter "relativeId"
		case 16: // ssGetRelativeNodeId
			properties = new Properties();
			String	nodeName				= argString1;
			// Three or four arguments are accepted; the fourth is forwarded raw as
			// ssRespectContribOnlyFlags.
			if (iArgLength == 4)
			{
				properties.put("ssRespectContribOnlyFlags", (String) args[3]);
			}
			else if (iArgLength != 3)
			{
				String replStr = "ssGetRelativeNodeId";
				String specQualifier = "3";
				String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, replStr, specQualifier);
				throw new IllegalArgumentException(msg);
			}
			String	relative				= (String) args[2];
		 	siteId					= argString0;

			properties.put("siteId", siteId);
			properties.put("nodeId", nodeName);
			properties.put("relative", relative);
			// SSContributor is copied for the same reason as siteId: the handler sees no other
			// local data while it runs.
			String contrib = binder.getLocal("SSContributor");
			if (contrib != null && contrib.length() > 0)
				properties.put("SSContributor", contrib);
			sResultString = callServiceHandler(scriptService, "getRelativeNodeIdExternal", properties, "relativeId");

			break;

		// ssLoadSiteNavResultSet(siteId);
		// returns true if the JalviVexNavNodes result set is available, otherwise false.
		case 17: 	// ssLoadSiteNavResultSet
			// A result set already in the binder is reused, so the handler runs only on the first
			// call per request.
			ResultSet rset = binder.getResultSet("JalviVexNavNodes");
			if (rset == null) {
			 	siteId					= argString0;
				properties = new Properties();
				properties.put("siteId", siteId);
				ssUrlPrefix = binder.getLocal("ssUrlPrefix");
				if ((ssUrlPrefix != null) && (ssUrlPrefix.length() > 0)) {
					properties.put("ssUrlPrefix", ssUrlPrefix);
				}
				contrib = binder.getLocal("SSContributor");
				if (contrib != null && contrib.length() > 0)
				{
					properties.put("SSContributor", contrib);
				}
				// The handler is expected to add the JalviVexNavNodes result set to the binder;
				// its return value is not used, so an empty result key is passed.
				callServiceHandler(scriptService, "loadSiteNavResultSet", properties, "");
				rset = binder.getResultSet("JalviVexNavNodes");
			}
			// The function returns true only if the result set exists after the optional load.
			bResultBoolean = (rset != null);
			break;

		// ssGetServerRelativeUrl(targetSiteId, targetNodeId)
		case 19: // ssGetServerRelativeUrl
			// Builds the same properties as ssGetServerRelativePath but calls a different handler
			// method and reads a different result key.
			currentSiteId = binder.getLocal("siteId");
			targetSiteId = argString0;
			targetNodeId = argString1;
			properties = new Properties();
			if (currentSiteId != null) {
				properties.put("siteId", currentSiteId);
			}
			properties.put("targetSiteId", targetSiteId);
			properties.put("targetNodeId", targetNodeId);
			ssUrlPrefix = binder.getLocal("ssUrlPrefix");
			if ((ssUrlPrefix != null) && (ssUrlPrefix.length() > 0)) {
				properties.put("ssUrlPrefix", ssUrlPrefix);
			}
			sResultString = callServiceHandler(scriptService, "getServerRelativePublishUrl", properties, "serverRelativePublishUrl");
			break;

		// ssGetUrlPageName(siteId, nodeId)
		case 21: // ssGetUrlPageName
			// Site and node are passed through unchanged; the handler supplies "urlPageName".
			String nodeId;
			siteId = argString0;
			nodeId = argString1;
			properties = new Properties();
			properties.put("siteId", siteId);
			properties.put("nodeId", nodeId);
			sResultString = callServiceHandler(scriptService, "getUrlPageName", properties, "urlPageName");
			break;

		// ssGetNodeLabel(siteId, nodeId)
		case 22: // ssGetNodeLabel
			siteId = argString0;
			nodeId = argString1;
			// A navigation label takes precedence; the plain "label" property is used when
			// navLabel is null or empty.
			String label = getNodeProperty(scriptService, siteId, nodeId, "navLabel");
			if (label == null || label.equals(""))
				label = getNodeProperty(scriptService, siteId, nodeId, "label");
			sResultString = label;
			break;

		// ssGetNodeLabelPath(siteId, nodeId)
		case 23: // ssGetNodeLabelPath
			siteId = argString0;
			nodeId = argString1;
			// The handler builds the full label path; this method only passes the ids through.
			properties = new Properties();
			properties.put("siteId", siteId);
			properties.put("nodeId", nodeId);
			sResultString = callServiceHandler(scriptService, "getNodeLabelPath", properties, "nodeLabelPath");
			break;


		// sContent = ssIncludeXml(sDocName, sDocQualifier)
		// iCount = ssGetXmlNodeCount(sDocName, sDocQualifier)
		case 2:
		case 3:
			{
				// Both functions share the argument checks; -1 and "" are the results whenever a
				// check fails before the fetch.
				iResultInt = -1;
				sResultString = "";

				// Step 1: get info name of XML doc to check for.

				String sXmlName = argString0;
				// An empty document name is reported only when ShowJalviVexMissingDataFileErrors
				// is enabled; otherwise the result is silently empty.
				if ((null != sXmlName) && (!sXmlName.equals("")))
				{
					// Step 2: get the qualifier.

					String sQualifier = argString1;
					// An empty qualifier always returns the missing_xpath_param resource text,
					// unlike the document-name case.
					if ((null != sQualifier) && (!sQualifier.equals("")))
					{
						int nodeCount = -1;

						{
							try
							{
								// The inner switch chooses between returning content (index 2) and
								// returning a count (index 3); both go through the same error
								// handling.
								switch (scriptInfoEntry[0])
								{
									case 2:
										{
											String fileContent;

											fileContent = SSCommon.doIncludeXml(scriptService, sXmlName, sQualifier);

											// Final step, pass through pagemerger.
											if ((null != fileContent) && (fileContent.length() > 0))
											{
												// First of all look for Site Studio tokens.
												fileContent = SSDataFileUtils.evaluateDataFileTokens(scriptService, fileContent);

												// Then look for other tokens.
												if (fileContent.indexOf("!--$") >= 0)
												{
													// Data-file tokens are expanded first. The
													// page-merger pass runs only when the content
													// contains the marker "!--$", which avoids that cost
													// for content with no script tags.
													fileContent = evaluateIncludeXml(scriptService, fileContent);
												}
											}
											// A null fetch result becomes an empty string, so the
											// script never receives null from ssIncludeXml.
											sResultString = (null != fileContent) ? fileContent : "";
										}
										break;
									case 3:
										{
											// Get the count.
											nodeCount = SSCommon.doXmlNodeCount(scriptService, sXmlName, sQualifier);
										}
										break;
								} // switch
							}
							catch (ServiceException ignore)
							{
								// Check if contributor.

								if (StringUtils.convertToBool(binder.getLocal("SSContributor"), false))
								{
									// Contributors see the localized failure message in bold;
									// other users get an empty string, or -1 for
									// ssGetXmlNodeCount, because the exception is not rethrown.
									String errString = LocaleResources.localizeMessage(ignore.getMessage(), scriptService);
									sResultString = "<span style=\"font-weight: bold\">" + errString + "</span>";
								}
							}
							// ssGetXmlNodeCount returns the count from doXmlNodeCount.
							iResultInt = nodeCount;
						}
					}
					else
					{
						// The sQualifier string is required.

						sResultString = SSCommon.getResourceInclude("missing_xpath_param", scriptService);
						// Both ssIncludeXml and ssGetXmlNodeCount take this branch, so the count
						// function also carries the resource text in sResultString, although its
						// return type is integer.
						iResultInt = -1;
					}
				}
				else
				{
					// The document name is required.

					// Send this message only if the user wants all errors be reported.
					boolean showMissingErr = SharedObjects.getEnvValueAsBoolean("ShowJalviVexMissingDataFileErrors", false);
					// A missing document name yields an empty string unless
					// ShowJalviVexMissingDataFileErrors is set.
					if (showMissingErr) {
						// The resource text is returned only when the environment flag is true;
						// the default is false.
						sResultString = SSCommon.getResourceInclude("missing_xml_docname_param", scriptService);
					} else {
						sResultString = "";
					}
					iResultInt = -1;
				}
			}
			break;

		// sResult = ssIncDynamicConversion(xmlDocName, xpathQualifier, xsltDocument [, defaultValue])
		// sResult = ssIncInlineDynamicConversion(xmlDocName [, defaultValue])
		// sResult = ssIncDynamicConversionByRule(xmlDocName, ruleName [, defaultValue])
		// sResult = ssIncDynamicConversionByRulesEngine(xmlDocName [, defaultValue])

		case 7: // ssIncDynamicConversion
		case 8: // ssIncInlineDynamicConversion
		case 9: // ssIncDynamicConversionByRule
		case 10: // ssIncDynamicConversionByRulesEngine
			// Unused parts keep their defaults ("" for the qualifier, stylesheet and rule name,
			// and null for the default value), so SSCommon.getConversion receives them for every
			// conversion type.
			String xmlDocName;
			String xpathQualifier = "";
			String xsltDocument = "";
			String ruleName = "";
			String defaultValue = null;
			int conversionType = -1;
			xmlDocName = argString0;

			// Process the type-specific arguments.

			if (scriptInfoEntry[0] == 7)
			{
				// ssIncDynamicConversion

				if ((iArgLength != 3) && (iArgLength != 4))
				{
					String replStr = "ssIncDynamicConversion";
					String specQualifier = "3 or 4";
					String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, replStr, specQualifier);
					throw new IllegalArgumentException(msg);
				}

				// conversionType codes: 0 is the XPath plus XSLT form, 1 inline, 2 by named rule,
				// and 3 by the rules engine.
				conversionType = 0;
				xpathQualifier = argString1;
				xsltDocument = (String) args[2];
				if (iArgLength == 4)
				{
					defaultValue = (String) args[3];
				}
			}
			else if (scriptInfoEntry[0] == 8)
			{
				// ssIncInlineDynamicConversion

				if ((iArgLength != 1) && (iArgLength != 2))
				{
					String replStr = "ssIncInlineDynamicConversion";
					String specQualifier = "1 or 2";
					String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, replStr, specQualifier);
					throw new IllegalArgumentException(msg);
				}

				// The definition row gives no type for the second argument, so argString1 is null
				// here and the default value is display-converted directly.
				conversionType = 1;

				if (iArgLength == 2)
				{
					defaultValue = ScriptUtils.getDisplayString(args[1], context);
				}
			}
			else if (scriptInfoEntry[0] == 9)
			{
				// ssIncDynamicConversionByRule

				if ((iArgLength != 2) && (iArgLength != 3))
				{
					String replStr = "ssIncDynamicConversionByRule";
					String specQualifier = "2 or 3";
					String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, replStr, specQualifier);
					throw new IllegalArgumentException(msg);
				}

				// The rule name comes from argString1, which is display-converted because row 9
				// declares the second argument as a String.
				conversionType = 2;
				ruleName = argString1;

				if (iArgLength == 3)
				{
					defaultValue = (String) args[2];
				}
			}
			else if (scriptInfoEntry[0] == 10)
			{
				// ssIncDynamicConversionByRulesEngine

				if ((iArgLength != 1) && (iArgLength != 2))
				{
					String replStr = "ssIncDynamicConversionByRulesEngine";
					String specQualifier = "1 or 2";
					String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, replStr, specQualifier);
					throw new IllegalArgumentException(msg);
				}

				// Like the inline form, only the document name and an optional display-converted
				// default are used.
				conversionType = 3;

				if (iArgLength == 2)
				{
					defaultValue = ScriptUtils.getDisplayString(args[1], context);
				}
			}

			// Every conversion type goes through the same call; SSCommon chooses the behaviour
			// from conversionType.
			sResultString = SSCommon.getConversion(scriptService, binder, xmlDocName, xpathQualifier, xsltDocument, ruleName, conversionType, defaultValue);

			break;

		// iCount = ssSplitString(sStringToSplit, sOptions, sResultSetName)
		// sOptions: delimiter character, optional escape character, optional remove-escape flag.
		// Nothing is split if the string or the options are empty.
		case 11:	// Split the string based on the style.
			// The count starts at 0 and stays 0 when the input string or the options are empty, or
			// when anything in the try block throws.
			iResultInt = 0;
			try
			{
				if (iArgLength != 3)
				{
					String replStr = "ssSplitString";
					String specQualifier = "3";
					String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, replStr, specQualifier);
					throw new IllegalArgumentException(msg);
				}

				String sStringToSplit = argString0;
				String sOptions = argString1;
				String sResultName = (String) args[2];
				if ((null != sStringToSplit) && (sStringToSplit.length() > 0))
				{
					if ((null != sOptions) && (sOptions.length() > 0))
					{
						// Options are read by position. For example, "," splits on commas with
						// escape '^' and removes escape characters, while ",|false" splits on
						// commas with escape '|' and keeps the escape characters.
						char cDelimiter = sOptions.charAt(0);
						char cEscape = '^';
						boolean bRemoveEscape = true;

						if (sOptions.length() > 1)
						{
							cEscape = sOptions.charAt(1);
						}

						if (sOptions.length() > 2)
						{
							// Convert to a boolean.

							bRemoveEscape = StringUtils.convertToBool(sOptions.substring(2), bRemoveEscape);
						}

						// For example, "a,b,c" with options "," yields three elements, so the
						// count is 3.
						Vector vArray = StringUtils.parseArrayEx(sStringToSplit, cDelimiter, cEscape, bRemoveEscape);

						if (null != vArray)
						{
							// Build the result set.

							DataResultSet drs = new DataResultSet(new String [] {"String"});

							Vector rowData;
							for (int i = 0; i < vArray.size(); i++)
							{
								Object oGenericCellData = vArray.elementAt(i);
								if (oGenericCellData instanceof String)
								{
									// Convert it.

									String sCellData = ((String) oGenericCellData);

									// Load it into the cell.

									rowData = drs.createEmptyRow();
									if (null != rowData)
									{
										rowData.setElementAt(sCellData, 0);
										drs.addRow(rowData);

										// Increment the count.
										iResultInt++;
									}
								}
							}

							// Rows are counted even when no name is given; the result set is added
							// to the binder only for a non-empty name, replacing any result set
							// with the same name.
							if ((sResultName != null) && (sResultName.length() > 0))
							{
								// If we got a name, then add a result set with it.
								binder.addResultSet(sResultName, drs);
							}
						}
					}
				}
			}
			catch (Exception ignore)
			{
			}
			break;

		default:
			// Unknown indexes return false, telling the engine this extension did not handle the
			// call; the args return slot is left untouched.
			return false;
		}

		// Finally compose the return value using any defaults.

		args[iArgLength] = ScriptExtensionUtils.computeReturnObject(iReturnType, bResultBoolean, iResultInt, fResultDouble, sResultString);

		// Reaching this point means computeReturnObject has stored the value in the extra last
		// slot of args, converting the result according to the row's declared return type.
		return true;
	}

	/**
	 * Evaluates one of the seven script variables. The value goes into result[0], or into args[0]
	 * when the engine only needs a truth value.
	 */
	public boolean evaluateValue(ScriptInfo scriptInfo, boolean [] args, String [] result, ExecutionContext context, boolean isBooleanTest)
		throws ServiceException
	{
		int[] scriptInfoEntry	= (int []) scriptInfo.m_entry;
		String scriptInfoKey	= (String) scriptInfo.m_key;

		// Check and get the service context.

		if (!(context instanceof Service))
		{
			// Every row of m_variableDefinitionTable has 0 in column 1, so outside a Service each
			// of these variables reaches the exception below.
			if (scriptInfoEntry[1] == 1)
			{
				args[0] = false;
				result[0] = "";
				return true;
			}

			throw new ServiceException("Script variable " + scriptInfoKey + " must be evaluated in the context of a Service object.");
		}

		// Unlike evaluateFunction, the context itself must be the Service;
		// ScriptExtensionUtils.getService is not consulted here.
		Service scriptService = (Service) context;
		DataBinder binder = scriptService.getBinder();

		String sResultString = null;
		boolean bResultBoolean = false;

		switch (scriptInfoEntry[0])
		{

		// 0-3 HttpWebsitesRoot, HttpRelativeWebsitesRoot, HttpFragmentsRoot, HttpRelativeFragmentsRoot
		case 0: // HttpWebsitesRoot
			sResultString = SSCommon.getHttpWebsitesRoot();
			break;
		case 1: // HttpRelativeWebsitesRoot
			sResultString = SSCommon.getHttpRelativeWebsitesRoot();
			break;
		case 2: // HttpFragmentsRoot
			sResultString = SSCommon.getHttpFragmentsRoot();
			break;
		case 3: // HttpRelativeFragmentsRoot
			// Only the relative fragments root depends on the request, through the binder's
			// previewId.
			sResultString = SSCommon.getHttpRelativeFragmentsRoot(binder.getLocal("previewId"));
			break;

		case 4:	// SS_SERVER_NAME
			sResultString = SSCommon.getFullServerName(binder);
			break;

		case 5:	// HttpASPPath
			sResultString = SSCommon.getHttpAspPath();
			break;

		case 6:	// ssServerRelativeSiteRoot
			// A link filter is asked first. Without one, the site root is computed only when the
			// page has a siteId; otherwise the variable is null.
			sResultString = SSCommon.filterEvaluateLink(scriptService, "serverrelativesiteroot", null, null, null, null);

			if (sResultString == null)
			{
				String siteId = binder.getLocal("siteId");
				if (siteId != null)
				{
					Properties properties = new Properties();
					properties.put("siteId", siteId);
					String ssUrlPrefix = binder.getLocal("ssUrlPrefix");
					if ((ssUrlPrefix != null) && (ssUrlPrefix.length() > 0))
					{
						properties.put("ssUrlPrefix", ssUrlPrefix);
					}
					sResultString = callServiceHandler(scriptService, "getServerRelativeSiteRoot", properties, "serverRelativeSiteRoot");
				}
			}
			break;

		default:
			// Not handled!
			return false;
		}

		// Get the value and assign it the the arguments.

		if (scriptInfoEntry[1] == 0)
		{
			// For string variables a boolean test is true only for a non-null, non-empty value.
			if (isBooleanTest)
			{
				args[0] = (sResultString != null) && (sResultString.length() > 0);
			}
			else
			{
				result[0] = sResultString;
			}
		}
		else
		{
			// For kind-1 variables the truth value is rendered as "1" or "0" when the text form is
			// requested.
			if (isBooleanTest)
			{
				args[0] = bResultBoolean;
			}
			else
			{
				result[0] = bResultBoolean ? "1" : "0";
			}
		}

		return true;
	}

	// Get the node property.

	String getNodeProperty(Service scriptService, String siteId, String nodeId, String prop)
	{
		// Returns null when the handler cannot be reached or throws, since callServiceHandler
		// hides all failures.
		Properties properties = new Properties();
		properties.put("siteId", siteId);
		properties.put("nodeId", nodeId);
		properties.put("property", prop);
		return callServiceHandler(scriptService, "getNodeProperty", properties, "value");
	}

	// Get a site property.

	String getSiteProperty(Service scriptService, String siteId, String propertyName)
	{
		// Both site functions read the handler's answer from the local key "value".
		Properties properties = new Properties();
		properties.put("siteId", siteId);
		properties.put("property", propertyName);
		return callServiceHandler(scriptService, "getSiteProperty", properties, "value");
	}

	// Call a method of the SSServiceHandler with the given properties as local data and
	// return the value of the result key.

	String callServiceHandler(Service scriptService, String serviceHandlerMethodName, Properties properties, String resultKey)
	{
		// Returns null when the binder or the handler is missing, or when any exception occurs;
		// callers treat null as "not found".
		String res = null;

		try
		{
			DataBinder binder = scriptService.getBinder();
			if (binder != null)
			{
				// The original local data object is kept so that it can be reinstalled in finally,
				// whatever the handler does.
				Properties localData = binder.getLocalData();

				try
				{
					// While the handler runs, the supplied properties are the only local data
					// visible to it, so callers must copy in every key the handler needs.
					binder.setLocalData(properties);

					// The handler instance is fetched by its class name from the service; a null
					// result skips the call and leaves res null.
					SSServiceHandler h = (SSServiceHandler) scriptService.getHandler("jalvivex.SSServiceHandler");
					if (h != null)
					{
						// Call the handler method by name.

						ClassHelper classHelper = new ClassHelper();
						classHelper.m_class = h.getClass();
						classHelper.m_obj = h;

						// The method is looked up by name and invoked with no arguments; it takes
						// its inputs from local data and writes its result there.
						classHelper.invoke(serviceHandlerMethodName);

						// Get the result.

						res = binder.getLocal(resultKey);
					}
				}
				catch (Exception serviceHandlerException)
				{
	   				// Handler failures are only traced under "jalvivex"; the finally block still
	   				// restores local data.
	   				SystemUtils.trace("jalvivex", serviceHandlerException.getMessage());
				}
				finally
				{
					// Restore the original local data.
					binder.setLocalData(localData);
				}
			}
		}
		catch (Exception outerCatchException)
		{
			System.out.println(outerCatchException.getMessage());
		}

		return res;
	}

	/**
	 * Evaluates script markup in fetched content as dynamic HTML by delegating with bInDynamicHtml
	 * set to true.
	 */
	protected String evaluateIncludeXml(Service scriptService, String resultString)
		throws ServiceException
	{
		return evaluateIncludeXmlEx(scriptService, resultString, true);
	}

	/**
	 * Runs resultString through the service's page merger and returns the merged text. Parse,
	 * reflection, argument or I/O failures replace the result with the exception message instead
	 * of propagating.
	 */
	public static String evaluateIncludeXmlEx(Service scriptService, String resultString, boolean bInDynamicHtml)
		throws ServiceException
	{
		// Make sure that the target and path values in the local data are not lost.

		DataBinder binder = scriptService.getBinder();

		// A clone is needed because evaluating the script can change the live local data; the copy
		// keeps the values that finally restores.
		Properties savedLocalData = (Properties) binder.getLocalData().clone();

		try
		{
			PageMerger resultPageMerger = scriptService.getPageMerger();

			// Wrap the existing page merger instance instead of instantiating a new one.
			SSClassHelper ch = new SSClassHelper();
			ch.setObject(resultPageMerger);
			ch.initWithoutInstatiate(resultPageMerger.getClass().getName());

			// Both methods are looked up with the same (String, boolean) signature; the same array
			// objects are reused for both calls.
			Class[] classArray = { Class.forName("java.lang.String"), Boolean.TYPE };
			Object[] objectArray = { null, new Boolean(bInDynamicHtml) };
			// Use evaluateScriptEx when the page merger has it.
			if (ch.hasMethod("evaluateScriptEx", classArray, objectArray))
			{
				// getOrCreateParseOutput is called with a null string before evaluateScriptEx so
				// that parse output exists first; only then is the real content placed into the
				// first argument.
				ch.invoke("getOrCreateParseOutput", classArray, objectArray);
				objectArray[0] = resultString;
				Object o = ch.invoke("evaluateScriptEx", classArray, objectArray);
				if (o instanceof String)
				{
					resultString = (String) o;
				}
			}
			else
			{
				// Used when the page merger has no evaluateScriptEx: the content is parsed into a
				// DynamicHtml and written out through the same page merger.
				DynamicHtml dh = new DynamicHtml();
				dh.loadHtml(new StringReader(resultString), null, bInDynamicHtml);
	            java.io.Writer writer = new StringWriter();
				dh.outputHtml(writer, scriptService.getPageMerger());
				resultString = writer.toString();
			}
		}
		catch (ClassNotFoundException classNotExist)
		{
			classNotExist.printStackTrace();
			// A failure turns the returned content into the exception's message, so the caller
			// embeds that text instead of the XML.
			resultString = classNotExist.getMessage();
		}
		catch (ParseSyntaxException ignore)
		{
			ignore.printStackTrace();
			resultString = ignore.getMessage();
		}
		catch (IllegalArgumentException ignore)
		{
			ignore.printStackTrace();
			resultString = ignore.getMessage();
		}
		catch (IOException ioEx)
		{
			resultString = ioEx.getMessage();
		}
		finally
		{
			// Restore path-specific values.

			String[] valuesToSave =
				{
					"targetPage",
					"targetdID",
					"targetSiteId",
					"targetNodeId",
					"targetIsSecondary",
					"targetWebsiteObjectType",
					"SSContributor",
					"targetContentId",
					"siteRelativeUrl"
				};

			// Only these nine keys are put back, and only if they had a value before; other local
			// values set by the evaluated script remain in the binder.
			for (int i = 0; i < valuesToSave.length; i++)
			{
				String value = savedLocalData.getProperty(valuesToSave[i]);
				if (value != null)
				{
					scriptService.getBinder().putLocal(valuesToSave[i], value);
				}
			}
		}
		return resultString;
	}

}
