package jalvivex;

import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.Service;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.SharedObjects;

import java.io.CharConversionException;
import java.util.Properties;
import java.util.Vector;

/**
 * SSDataFileUtils contains utility functions for evaluating tokens in data
 * file text.
 */
public class SSDataFileUtils
{
	private static final String MARKER_START = "[!--$";
	private static final String MARKER_END = "--]";
	private static final int MARKER_START_LEN = MARKER_START.length();
	private static final int MARKER_END_LEN = MARKER_END.length();

	/**
	 * Evaluates token expressions of the form <code>[!--$token--]</code>
	 * in data file text. Tokens that cannot be evaluated as link or wcmUrl
	 * functions are passed through unchanged.
	 */
	public static String evaluateDataFileTokens(Service service, String input)
	{
		int startIndx = input.indexOf(MARKER_START);
		if (startIndx == -1)
		{
			return input;
		}
		boolean activeTrace = SystemUtils.isActiveTrace("jalvivex") && SystemUtils.m_verbose;

		// The buffer starts at twice the input length to leave room for URLs longer than their
		// tokens.
		StringBuffer sb = new StringBuffer(input.length()*2);
		int endIndx = 0;
		int pos = 0;
		String origToken;

		while(startIndx >= 0)
		{
			// Append all text before the startIndx marker
			sb.append(input.substring(pos, startIndx));

			// Extract and evaluate the token
			endIndx = input.indexOf(MARKER_END, startIndx+MARKER_START_LEN);
			if (endIndx < 0)
			{
				pos = startIndx;
				break;
			}
			origToken = input.substring(startIndx+MARKER_START_LEN,endIndx).trim();
			// A null result means the token is copied through with its markers. The result is
			// never scanned again for tokens.
			String result = evaluateToken(service, origToken);

			if (null == result)
			{
				// pass through
				sb.append(input.substring(startIndx, endIndx+MARKER_END_LEN));
			}
			else
			{
				sb.append(result);
				if (activeTrace)
				{
					SystemUtils.trace("jalvivex",
									"evaluateDataFileTokens: original token = '"+origToken+"'");
					SystemUtils.trace("jalvivex",
									"evaluateDataFileTokens: replacement = '"+result+"'");
				}
			}
			// Scanning resumes after the closing marker, so a "[!--$" inside a token is not
			// treated as a nested token.
			pos = endIndx+MARKER_END_LEN;
			startIndx = input.indexOf(MARKER_START, pos);
		}

		// Append last part of string after last token
		if (pos < input.length())
		{
			sb.append(input.substring(pos));
		}

		return sb.toString();
	}

	/**
	 * Evaluates a single token as a link or wcmUrl function and returns
	 * the computed URL, or null if the token could not be evaluated.
	 */
	private static String evaluateToken(Service service, String token)
	{
		String result = null;
		try
		{
			String siteId = service.getBinder().getLocal("siteId");
			SSLink sslink = new SSLink(token, siteId);
			if (sslink.parseLinkFunction() || sslink.parseWcmUrlFunction())
			{
				result = SSLinkFunctions.computeUrl(service,sslink);
				// The fallback is on unless SSUseMissingLinkTargetFallback is set to false.
				if (null == result && SharedObjects.getEnvValueAsBoolean("SSUseMissingLinkTargetFallback",true))
				{
					result = SSLinkFunctions.computeLinkTokenUrl(service,sslink);
					if (SystemUtils.isActiveTrace("jalvivex-urls"))
					{
						SystemUtils.trace("jalvivex-urls",
								"Server Side Links: Missing Target Fallback: "+result);
					}
				}
			}
		}
		catch (ServiceException ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Evaluates token functions of the form <code>[!--$function(...)--]</code>
	 * in data file text, restricted to the given list of supported methods.
	 * Only certain functions are fully evaluated.
	 */
	public static String evaluateTokens(Service service, String input, Vector methods)
		throws ServiceException
	{
		int startIndx = input.indexOf(MARKER_START);
		if (startIndx == -1)
		{
			return input;
		}
		boolean activeTrace = SystemUtils.isActiveTrace("jalvivex") && SystemUtils.m_verbose;

		StringBuffer sb = new StringBuffer(input.length()*2);
		int endIndx = 0;
		int pos = 0;
		String origToken;

		while(startIndx >= 0)
		{
			// Append all text before the startIndx marker
			sb.append(input.substring(pos, startIndx));

			// Extract and evaluate the token
			endIndx = input.indexOf(MARKER_END, startIndx+MARKER_START_LEN);
			if (endIndx < 0)
			{
				pos = startIndx;
				break;
			}
			origToken = input.substring(startIndx+MARKER_START_LEN,endIndx).trim();
			String result = evaluateToken(service, origToken, methods);

			if (null == result)
			{
				// pass through
				sb.append(input.substring(startIndx, endIndx+MARKER_END_LEN));
			}
			else
			{
				sb.append(result);
				if (activeTrace)
				{
					SystemUtils.trace("jalvivex",
									"evaluateTokens: original token = '"+origToken+"'");
					SystemUtils.trace("jalvivex",
									"evaluateTokens: replacement = '"+result+"'");
				}
			}
			pos = endIndx+MARKER_END_LEN;
			startIndx = input.indexOf(MARKER_START, pos);
		}

		// Append last part of string after last token
		if (pos < input.length())
		{
			sb.append(input.substring(pos));
		}

		return sb.toString();
	}

	/**
	 * Evaluates a token function expression of the form
	 * <code>function(...)</code> in data file text. Only functions in the
	 * given list of supported methods are evaluated, and of those only
	 * certain ones have an implementation.
	 */
	public static String evaluateToken(Service service, String token, Vector methods)
		throws ServiceException
	{
		String result = null;
		String methName = null;

		int pIndx = token.indexOf("(");
		// The name is the text before the first "(". A token that starts with "(" is used whole as
		// the name.
		if (pIndx > 0)
		{
			methName = token.substring(0,pIndx);
		}
		else
		{
			methName = token;
		}
		methName = methName.trim();

		// Check if the method is in the list of supported methods
		boolean fnvalid = false;
		for(int i = 0; i < methods.size(); i++)
		{
			String mstr = ((String)methods.elementAt(i)).trim();
			if (methName.equals(mstr))
			{
				fnvalid = true;
				break;
			}
		}
		// If it is a method that is supported, switch on the method to see
		// if it is one that can be evaluated in a data file
		if (fnvalid)
		{
			if (methName.equals("ssWeblayoutUrl"))
			{
				// extract the parameters
				Vector paramList = parseParamList(token, false);
				if (paramList.size() != 1)
				{
					throw new ServiceException("Bad parameter list for ssWeblayoutUrl");
				}
				result = computeWeblayoutLink(service, (String)paramList.elementAt(0));
			}
			else if(methName.equals("wcmUrl"))
			{
				// extract the parameters
				Vector paramList = parseParamList(token, true);
				// wcmUrl needs at least two parameters. If the first is not "resource", null is
				// returned and the token is passed through.
				if (paramList.size() < 2)
				{
					throw new ServiceException("Bad parameter list for wcmUrl");
				}
				if (((String)paramList.elementAt(0)).equals("resource"))
				{
					result = computeWeblayoutLink(service, (String)paramList.elementAt(1));
				}
			}
			else if (methName.equals("HttpRelativeWebRoot"))
			{
				result = DocumentPathBuilder.getRelativeWebRoot();
			}
			else
			{
				throw new ServiceException("No implementation for evaluating '"+methName+"' in data files!");
			}
		}
		return result;
	}

	public static String computeWeblayoutLink(Service service, String extensionPath)
		throws ServiceException
	{
		String functionName = "resource";
		// The pre-evaluate filter runs before the syntax check, so it also sees parameters that
		// are later rejected.
		extensionPath = SSCommon.filterPreEvaluateLink(service,functionName,extensionPath);
		String url = null;
		String lcExtPath = extensionPath.trim().toLowerCase();
		// The match ignores case and surrounding spaces, but the URL is built from the untouched
		// extensionPath.
		if (lcExtPath.indexOf("groups/") == 0)
		{
			// this is a pre-built link (the general case)
			url = SSCommon.filterEvaluateLink(service,
					functionName,null,null,null,extensionPath);
			if (null == url)
			{
				// simply concat the extension to the web root
				String webPath = DocumentPathBuilder.getRelativeWebRoot();
				url = webPath+extensionPath;
			}
		}
		// Check if the parameter is actually a DOCNAME
		else if (lcExtPath.indexOf("/") < 0)
		{
			String docName = extensionPath;
			url = SSCommon.filterEvaluateLink(service,
				functionName,null,null,docName,null);
			if (null == url)
			{
				// If not, do a DOC_INFO call and try to compute something from there
				try
				{
					// clone service binder data for temporary result sets
					DataBinder docBinder = new DataBinder();
					// This works on a copy of the local data, so values that getDocInfo writes do
					// not leak into the calling service's binder.
					docBinder.setLocalData((Properties)service.getBinder().getLocalData().clone());
					boolean isDocNameOk =
							SSCommon.getDocInfo(docName, service, docBinder, false, null);
					if (!isDocNameOk)
					{
						throw new ServiceException("Failed to locate DOC_INFO for content with dDocName '"+extensionPath+"' in computeWeblayoutLink.");
					}
					ResultSet docInfo = docBinder.getResultSet("DOC_INFO");
					if ((null == docInfo) || docInfo.isEmpty() || !docInfo.first())
					{
						throw new ServiceException("Empty DOC_INFO resultset found for content with dDocName '"+extensionPath+"' in computeWeblayoutLink.");
					}

					// Get the url directory, for constructing full path in doc url
					DataBinder docInfoBinder = new DataBinder();
					// computeWebUrlDir sees only DOC_INFO here, not the caller's local data.
					docInfoBinder.addResultSet("DOC_INFO", docInfo);
					String secUrlDir = DocumentPathBuilder.computeWebUrlDir(docInfoBinder, false);

					// Revisions that are not in a released state get the
					// revision label appended to the name
					String dRevLabel = "";
					String dReleaseState = ResultSetUtils.getValue(docInfo, "dReleaseState");
					if ("YUI".indexOf(dReleaseState) < 0)
					{
						dRevLabel = ResultSetUtils.getValue(docInfo, "dRevLabel");
						docName += "~" + dRevLabel.toLowerCase();
					}

					// The stuff coming back from the database is mixed case.
					// Make sure we provide a lower case URL.
					String webExt = ResultSetUtils.getValue(docInfo, "dWebExtension");
					// Insure the extension has a prefix.
					if ((null != webExt) && (webExt.length() > 0) && (webExt.charAt(0)!='.'))
					{
						webExt = "."+webExt;
					}
					// The name is always lowercased. Example: web dir
					// "/cs/groups/public/documents/adacct/", name "Home~2" and extension "htm"
					// give "/cs/groups/public/documents/adacct/home~2.htm".
					url = secUrlDir+docName.toLowerCase()+webExt;
				}
				catch (DataException ex)
				{
					throw new ServiceException("Failed to locate webpath for content with dDocName '"+extensionPath+"' in computeWeblayoutLink.");
				}
			}
		}
		else
		{
			// This is an unrecognized syntax.
			throw new ServiceException("Unrecognized parameter syntax in computeWeblayoutLink. Parameter='"+extensionPath+"'");
		}

		// Every branch that does not throw reaches this filter, and the filter may replace the
		// URL.
		url = SSCommon.filterPostEvaluateLink(service,functionName,null,null,url);
		return url;
	}

	/**
	 *  parseParamList - returns a vector of Strings. Each value in the Vector
	 *  represents a quoted parameter in the function argument list.
	 * String parameters must be surrounded by either ' or ".
	 * If 'mixedquoting' is set to true, the parameter string is first
	 * decoded from XML escaping and from http header style encoding.
	 * If a quoted parameter is left unterminated, an empty list is returned.
	**/

	public static Vector parseParamList(String paramStr, boolean mixedquoting)
	{
		Vector paramList = new Vector();

		boolean inQuotes = false;
		boolean doubleQuotes = true;
		StringBuffer buf = new StringBuffer();

		// mixedquoting -
		// strings are encased in single or double quotes, but may be escaped
		// and must be converted
		if (mixedquoting)
		{
			// first convert the string to the original unencoded string
			char[] cb = new char[paramStr.length()];
			paramStr.getChars(0, cb.length,cb,0);
			paramStr = StringUtils.decodeXmlEscapeSequence(cb,0,cb.length);
			try {
				// run again for the http header style escaping
				paramStr = StringUtils.decodeHttpHeaderStyle(paramStr);
			}
			catch (CharConversionException ex)
			{
				// no action required
			}
		}


		// Only text inside quotes is kept, so commas, spaces and unquoted values are dropped. For
		// example, "f('a', \"b\", 3)" gives [a, b]. The other quote character may appear inside a
		// parameter, as in 'say "hi"', but the same quote cannot be escaped.
		for(int i = 0; i < paramStr.length(); i++)
		{
			// not inQuotes, look for open of a quoted parameter
			if (!inQuotes)
			{
				if (paramStr.charAt(i) == '\'')
				{
					inQuotes = true;
					doubleQuotes = false;
				}
				else if (paramStr.charAt(i) == '\"')
				{
					inQuotes = true;
					doubleQuotes = true;
				}
			}
			// inQuotes, look for end of parameter
			else
			{
				if (doubleQuotes)
				{
					if (paramStr.charAt(i) == '\"')
					{
						inQuotes = false;
						paramList.add(buf.toString());
						buf.setLength(0);
					}
					else
					{
						buf.append(paramStr.charAt(i));
					}
				}
				else
				{
					if (paramStr.charAt(i) == '\'')
					{
						inQuotes = false;
						paramList.add(buf.toString());
						buf.setLength(0);
					}
					else
					{
						buf.append(paramStr.charAt(i));
					}
				}
			}
		}

		// err on the side of safety
		// if one parameter is corrupt - tossed the whole mess
		if (inQuotes)
		{
			// Because an unterminated quote returns an empty list, the callers' size checks reject
			// the whole token.
			paramList.clear();
		}
		return paramList;
	}
}
