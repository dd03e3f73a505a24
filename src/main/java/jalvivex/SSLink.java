package jalvivex;

import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.server.Service;
import intradoc.server.ServiceHandler;

import java.io.CharConversionException;
import java.util.Vector;

/**
 * This class is used to handle parsing the different link types. It will
 * determine whether a string represents a valid format for a link.
 */
public class SSLink
{
    /**
     * These values are stored in m_linkType and mapped back to names in getLinkTypeAsString. A new
     * type needs a case there too, or it reports "unknown".
     */
    public static final int SS_LINK_UNKNOWN             = 0;
    public static final int SS_LINK_TOKEN_LINK          = 1;
    public static final int SS_LINK_TOKEN_NODELINK      = 2;
    public static final int SS_LINK_FUNCTION_LINK       = 3;
    public static final int SS_LINK_FUNCTION_NODELINK   = 4;
    public static final int SS_LINK_JS_LINK             = 5;
    public static final int SS_LINK_JS_NODELINK         = 6;
    public static final int SS_LINK_PATH_LINK           = 7;
    public static final int SS_LINK_JSP_LINK            = 8;
    public static final int SS_LINK_JSP_NODELINK        = 9;
    public static final int SS_LINK_FUNCTION_WEBLAYOUT_URL = 10;

    // tokens identifying the link types
    public static final String SS_LINK_TOKEN = "ssLINK/";
    /**
     * Token markers include the trailing slash. Function markers are bare names matched anywhere
     * in the link.
     */
    public static final String SS_NODELINK_TOKEN = "ssNODELINK/";
    public static final String SS_LINK_FUNCTION = "ssLink";
    public static final String SS_NODELINK_FUNCTION = "ssNodeLink";
    public static final String SS_LINK_JS = "javascript:link";
    public static final String SS_NODELINK_JS = "javascript:nodelink";
    public static final String SS_PATH_LINK = "ssServerRelativeSiteRoot";
    public static final String SS_LINK_JSP = "ssJSP.link";
    public static final String SS_NODELINK_JSP = "ssJSP.nodeLink";
    public static final String SS_WEBLAYOUT_URL_FUNCTION = "ssWeblayoutUrl";

    // strings to indicate the invalid reason
    public static final String ERROR_PARAMETER_COUNT = "parameterCount";
    /**
     * m_invalidReason holds one of these codes, or "" when the link is valid or failed without a
     * specific code.
     */
    public static final String ERROR_PARAMETER_FORMAT = "parameterFormat";

    /** the link type */
    public int m_linkType;
    /** the file source path, if any */
    public String m_sourcePath;
    /** the node path, if any */
    public String m_nodePath;
    /** the node id, if any */
    public String m_nodeId;
    /** the site id, if any */
    public String m_siteId;
    /** the doc id, if any */
    public String m_docId;
    /** the d docname, if any */
    public String m_dDocName;
    /** the friendly name, if any */
    public String m_friendlyDocName;
    /** the original link string to be parsed */
    public String m_link;
    /** the default site id */
    public String m_defaultSiteId;
    /** is the link is valid after the parse */
    public boolean m_valid;
    /** reason the path became invalid.  would be one of the defined codes like ERROR_PARAMETER_FORMAT **/
    public String m_invalidReason;

    /**
     * Constructor that sets the string representing the link and the
     * m_defaultSiteId for use when a site is needed but not available in the
     * original link.
     * @param link link to parse
     * @param defaultSiteId default site id
     */
    SSLink(String link, String defaultSiteId)
    {
        // Every string field starts as "" rather than null, so the length checks in checkSiteId
        // and the callers work before any parse. The link itself must not be null, because every
        // parser calls indexOf on it.
        m_linkType = SS_LINK_UNKNOWN;
        m_defaultSiteId = defaultSiteId;
        m_link = link;
        m_sourcePath = "";
        m_nodePath = "";
        m_nodeId = "";
        m_siteId = "";
        m_docId = "";
        m_dDocName = "";
        m_friendlyDocName = "";
        m_valid = false;
        m_invalidReason = "";
    }

    /**
     * parse a link to determine if it is valid and what type of link it
     * represents if valid.  determine which parse method to call based on
     * the token in the link.
     * @return boolean
     * @throws ServiceException
     */
    public boolean parseLink()
        throws ServiceException
    {
        // Branch order decides the parser when a link holds more than one marker: the first match
        // wins and later branches are never tried. The JavaScript and JSP forms are tested before
        // the bare function names, and wcmUrl before the slash tokens. The checks are
        // case-sensitive, so "ssLINK/" and "ssLink" select different parsers. Returns false when
        // no marker is found, leaving m_linkType at SS_LINK_UNKNOWN.
        boolean result = false;
        // get token.
        if ((m_link.indexOf(SS_LINK_JS) >= 0) || (m_link.indexOf(SS_NODELINK_JS) >= 0))
        {
            result = parseJavaScriptLink();
        }
        else if ((m_link.indexOf(SS_LINK_JSP) >= 0)|| (m_link.indexOf(SS_NODELINK_JSP) >= 0))
        {
            result = parseJSPLink();
        }
        else if ((m_link.indexOf(SS_LINK_FUNCTION) >= 0)|| (m_link.indexOf(SS_NODELINK_FUNCTION) >= 0))
        {
            result = parseLinkFunction();
        }
        else if (m_link.indexOf("wcmUrl") >= 0)
        {
            result = parseWcmUrlFunction();
        }
        else if ((m_link.indexOf(SS_LINK_TOKEN) >= 0)|| (m_link.indexOf(SS_NODELINK_TOKEN) >= 0))
        {
            result = parseTokenizedLink();
        }
        else if (m_link.indexOf( SS_WEBLAYOUT_URL_FUNCTION ) >= 0)
        {
            result= parseWeblayoutUrlFunction();
        }
        else if (m_link.indexOf(SS_PATH_LINK) >= 0)
        {
            result = parsePathLink();
        }
        return result;
    }

    /**
     * parse a JSP link which is similar a javascript link.
     * The format is <function name>(<parameters>);
     * Parameters are enclosed in single or double quotes.
     * m_invalidReason contains the reason it failed.
     * @return boolean indicating whether it parsed or not.
     * @throws ServiceException
     */
    protected boolean parseJSPLink()
        throws ServiceException
    {
        boolean result = false;
        result = ((m_link.indexOf(SS_LINK_JSP) >= 0) || (m_link.indexOf(SS_NODELINK_JSP) >= 0));
        if (result)
        {
            boolean IsDebug = SystemUtils.isActiveTrace("jalvivex");
            // set the type link type
            if (m_link.indexOf(SS_LINK_JSP) >= 0)
            {
                // "ssJSP.nodeLink" does not contain "ssJSP.link" because the check is
                // case-sensitive, so the presence of the link form decides the type.
                m_linkType = SS_LINK_JSP_LINK;
            }
            else
            {
                m_linkType = SS_LINK_JSP_NODELINK;
            }

            // look for parameters contained in parentheses
            int start = m_link.indexOf('(');
            int end = m_link.indexOf(')');

            if ((start > 0) && (end > 0) && (start < end))
            {
                String linkType = m_link.substring(0, start).trim();
                String paramString = m_link.substring(start + 1, end).trim();
                Vector paramArray = parseParamList(m_link, paramString);
                if (linkType.indexOf(SS_LINK_JSP) >= 0)
                {
                    // Parameters are read positionally as doc, then node, then site. One to three
                    // are accepted, and a missing site is resolved by checkSiteId.
                    if ((paramArray.size() >= 1) && (paramArray.size() <= 3))
                    {
                        // parameter 1 is always the doc id
                        m_docId = (String)paramArray.get(0);
                        // parameter 2 is the node id
                        if (paramArray.size() > 1)
                        {
                            m_nodeId = (String)paramArray.get(1);
                        }
                        // parameter 3 is the site id
                        if (paramArray.size() > 2)
                        {
                            m_siteId = (String)paramArray.get(2);
                        }
                        m_valid = true;
                        // valid docid and valid nodeid or siteid
                    }
                    else
                    {
                        if (IsDebug)
                        {
                            SystemUtils.trace("jalvivex", "parseJSPLink: '" + linkType + "' used with incorrect number of parameters. '" + m_link + "'");
                        }            
                        m_invalidReason = ERROR_PARAMETER_COUNT;
                        // no docid
                    }
                }
                else if (linkType.indexOf(SS_NODELINK_JSP) >= 0)
                {
                    // A node link takes the node, and optionally the site. Zero or three or more
                    // parameters are a count error.
                    if ((paramArray.size() == 1) || (paramArray.size() == 2))
                    {
                        // The site is cleared so that a one-parameter node link leaves it empty,
                        // which makes checkSiteId look up the node's site.
                        m_siteId = "";
                        m_nodeId = (String)paramArray.get(0);
                        // parameter 2 is the site id
                        if (paramArray.size() == 2)
                        {
                            m_siteId = (String)paramArray.get(1);
                        }
                        m_valid = true;
                        // valid nodeid and valid siteid
                    }
                    else
                    {
                        if (IsDebug)
                        {
                            SystemUtils.trace("jalvivex", "parseJSPLink: '" + linkType + "' used with incorrect number of parameters. '" + m_link + "'");
                        }            
                        m_invalidReason = ERROR_PARAMETER_COUNT;
                        // no node id
                        // no site id
                    }
                }
                else
                {
                    // no valid link
                }
            }
            else
            {
                m_invalidReason = ERROR_PARAMETER_FORMAT;
                // parameter list did not have valid begin and end tokens
            }
            // if a siteId is not specified use the default
            checkSiteId();
        }
        // The result is true whenever the marker was present, even when the link is invalid.
        // Validity is carried only by m_valid.
        return result;
    }

    /**
     * parse a javascript link
     * @return boolean
     * @throws ServiceException
     */
    protected boolean parseJavaScriptLink()
        throws ServiceException
    {
        boolean result = false;
        result = ((m_link.indexOf(SS_LINK_JS) >= 0) || (m_link.indexOf(SS_NODELINK_JS) >= 0));
        if (result)
        {
            boolean IsDebug = SystemUtils.isActiveTrace("jalvivex");
            // set the type link type
            if (m_link.indexOf(SS_LINK_JS) >= 0)
            {
                m_linkType = SS_LINK_JS_LINK;
            }
            else
            {
                m_linkType = SS_LINK_JS_NODELINK;
            }

            // look for parameters contained in parentheses
            int start = m_link.indexOf('(');
            int end = m_link.indexOf(')');

            if ((start > 0) && (end > 0) && (start < end))
            {
                String linkType = m_link.substring(0, start).trim();
                String paramString = m_link.substring(start + 1, end).trim();
                Vector paramArray = parseParamList(m_link, paramString);
                // The name before '(' must equal the constant exactly after trimming. Any prefix
                // or suffix matches neither branch and leaves the link invalid with no reason set.
                if (linkType.equals(SS_LINK_JS))
                {
                    if ((paramArray.size() >= 1) && (paramArray.size() <= 3))
                    {
                        // parameter 1 is always the doc id
                        m_docId = (String)paramArray.get(0);
                        // parameter 2 is the node id
                        if (paramArray.size() > 1)
                        {
                            m_nodeId = (String)paramArray.get(1);
                        }
                        // parameter 3 is the site id
                        if (paramArray.size() > 2)
                        {
                            m_siteId = (String)paramArray.get(2);
                        }
                        m_valid = true;
                        // valid docid and valid nodeid or siteid
                    }
                    else
                    {
                        if (IsDebug)
                        {
                            SystemUtils.trace("jalvivex", "parseJavaScriptLink: '" + linkType + "' used with incorrect number of parameters. '" + m_link + "'");
                        }            
                        m_invalidReason = ERROR_PARAMETER_COUNT;
                        // no docid
                    }
                }
                else if (linkType.equals(SS_NODELINK_JS))
                {
                    if ((paramArray.size() == 1) || (paramArray.size() == 2))
                    {
                        m_siteId = "";
                        m_nodeId = (String)paramArray.get(0);
                        // parameter 2 is the site id
                        if (paramArray.size() == 2)
                        {
                            m_siteId = (String)paramArray.get(1);
                        }
                        m_valid = true;
                        // valid nodeid and valid siteid
                    }
                    else
                    {
                        if (IsDebug)
                        {
                            SystemUtils.trace("jalvivex", "parseJavaScriptLink: '" + linkType + "' used with incorrect number of parameters. '" + m_link + "'");
                        }            
                        m_invalidReason = ERROR_PARAMETER_COUNT;
                        // no node id
                        // no site id
                    }
                }
                else
                {
                    // no valid link
                }
            }
            else
            {
                m_invalidReason = ERROR_PARAMETER_FORMAT;
                // parameter list did not have valid begin and end tokens
            }
            // if a siteId is not specified use the default
            checkSiteId();
        }
        return result;
    }

    /**
     * parse a path link
     * @return boolean
     */
    protected boolean parsePathLink()
        throws ServiceException
    {
        // found ssServerRelativeSiteRoot in the link
        m_linkType = SS_LINK_PATH_LINK;

        // skip past ssServerRelativeSiteRoot in the string
        int pos = m_link.indexOf(SS_PATH_LINK) + SS_PATH_LINK.length();

        // find the first non ignore character
        while (pos < m_link.length())
        {
            char curChar = m_link.charAt(pos);
            if ((curChar != '-') && (curChar != '>') && (curChar != ']') && (curChar != '%'))
            {
                // non ignore character
                break;
            }
            pos++;
        }

        if (pos < m_link.length())
        {
            String docName = "";
            String nodePath = m_link.substring(pos);

            // we have the file name or the node path, where is it
            int slashPos = nodePath.lastIndexOf('/');
            // The text after the last '/' is treated as the file name and stored in m_docId. For
            // example, dir/sub/page.htm gives node path "dir/sub" and doc "page.htm". With no
            // slash, index.htm gives doc "index.htm" and node path "/", while a name without a dot
            // past index 0 stays the node path. A trailing slash, as in dir/, gives node path
            // "dir" and an empty doc.
            if (slashPos < 0)
            {
                // no slash, either a filename or a nodepath
                if (nodePath.indexOf('.') > 0)
                {
                    // have an extension, must be filename
                    docName = nodePath;
                    nodePath = "/";
                }
                else
                {
                    // does not have an extension, must be nodepath
                    // leave nodePath alone
                    docName = "";
                }
            }
            else if (slashPos >= 0)
            {
                if (slashPos < nodePath.length() - 1)
                {
                    // found slash, may or may not have a filename on the end
                    docName = nodePath.substring(slashPos + 1);
                    // A leading slash yields an empty node path: /page.htm gives "" and
                    // "page.htm".
                    nodePath = nodePath.substring(0, slashPos);
                }
                else
                {
                    // found slash, have a slash on the end so, no filename
                    docName = "";
                    nodePath = nodePath.substring(0, slashPos);
                }
            }

            m_nodePath = nodePath;
            m_docId = docName;
            m_valid = true;
            // valid docid and valid nodeid or siteid

        }
        // if a siteId is not specified use the default
        checkSiteId();
        return true;
    }

    /**
     * parse token link
     *
     * @return boolean whether the link parsed.
     * @throws ServiceException
     */
    public boolean parseTokenizedLink()
        throws ServiceException
    {
        // the link has a token, check if it is a valid location
        boolean tokenLink = false;
        boolean nodeLink = false;
        int pos = m_link.indexOf(SS_LINK_TOKEN, 0);
        int tokenLen = SS_LINK_TOKEN.length();
        // The token is accepted only at the very start or directly after a '/'. Only its first
        // occurrence is examined. If ssLINK/ appears elsewhere, the node token is tried instead.
        // If neither is placed correctly, this returns false with the type unknown, even though
        // parseLink routed here.
        if ((pos == 0) || ((pos > 0) && (m_link.charAt(pos -1) == '/')))
        {
            // token is after a slash or at the beginning of the string
            tokenLink = true;
            m_linkType = SS_LINK_TOKEN_LINK;
        }
        if (! tokenLink)
        {
            // test for nodelink
            pos = m_link.indexOf(SS_NODELINK_TOKEN, 0);
            tokenLen = SS_NODELINK_TOKEN.length();
            if ((pos == 0) || ((pos > 0) && (m_link.charAt(pos -1) == '/')))
            {
                // token is after a slash or at the beginning of the string
                nodeLink = true;
                m_linkType = SS_LINK_TOKEN_NODELINK;
            }
        }
        if (tokenLink || nodeLink)
        {
            // the token is in an acceptable location.  tokenize the string
            // and fill in the values
            m_sourcePath = m_link.substring(0, pos);
            Vector parsedString = StringUtils.parseArrayEx(m_link.substring(pos+tokenLen), '/', '/', true);
            // The segment count picks the meaning. Links take doc; node and doc; or site, node and
            // doc. Node links take node, or site and node. A node link with three segments, or any
            // link with zero or four or more, is a count error, but the method still returns true.
            switch (parsedString.size())
            {
            case 1:
                if (tokenLink)
                {
                    // l1
                    m_docId = (String)parsedString.get(0);
                }
                else
                {
                    // nl1
                    m_nodeId = (String)parsedString.get(0);
                }
                m_valid = true;
                // valid docid and valid nodeid or siteid
                break;
            case 2:
                if (tokenLink)
                {
                    // l2
                    m_nodeId = (String)parsedString.get(0);
                    m_docId  = (String)parsedString.get(1);
                }
                else
                {
                    // nl2
                    m_siteId = (String)parsedString.get(0);
                    m_nodeId = (String)parsedString.get(1);
                }
                m_valid = true;
                // valid docid and valid nodeid or siteid
                break;
            case 3:
                if (tokenLink)
                {
                    // l3
                    m_siteId = (String)parsedString.get(0);
                    m_nodeId = (String)parsedString.get(1);
                    m_docId  = (String)parsedString.get(2);
                    m_valid = true;
                    // valid docid and valid nodeid or siteid
                }
                else
                {
                    m_invalidReason = ERROR_PARAMETER_COUNT;
                    // invalid, nlX does not support value 3
                }
                break;
            default:
                m_invalidReason = ERROR_PARAMETER_COUNT;
                // invalid, nothing to fill in
                break;
            }
            // if a siteId is not specified use the default
            checkSiteId();
        }
        return tokenLink || nodeLink;
    }

    /**
     * parse Link function
     * The format is ssLink(<parameters>);
     * @return boolean indicating whether it parsed or not.
     * @throws ServiceException
     */
    public boolean parseLinkFunction()
        throws ServiceException
    {
        boolean result = false;
        result = ((m_link.indexOf(SS_LINK_FUNCTION) >= 0) || (m_link.indexOf(SS_NODELINK_FUNCTION) >= 0));
        if (result)
        {
            boolean IsDebug = SystemUtils.isActiveTrace("jalvivex");
            // set the type link type
            if (m_link.indexOf(SS_LINK_FUNCTION) >= 0)
            {
                m_linkType = SS_LINK_FUNCTION_LINK;
            }
            else if (m_link.indexOf(SS_NODELINK_FUNCTION) >= 0)
            {
                m_linkType = SS_LINK_FUNCTION_NODELINK;
            }

            // look for parameters contained in parentheses
            int start = m_link.indexOf('(');
            // These are the first '(' and the first ')' in the whole link. A ')' inside a quoted
            // parameter therefore cuts the list short: ssLink('a)b') yields the text 'a, which is
            // unterminated, so parsing fails with a count error. A '(' at index 0, or a ')' before
            // the '(', fails the format check below.
            int end = m_link.indexOf(')');
                        
            if ((start > 0) && (end > 0) && (start < end))
            {
                // get the function name.
                // the function should be the first item of the link
                String linkType = m_link.substring(0, start).trim();
                String paramString = m_link.substring(start + 1, end).trim();
                Vector paramArray = parseParamList(m_link, paramString);
                // "ssNodeLink" does not contain "ssLink" because the check is case-sensitive, so
                // this test separates the two function names. When both appear before '(', the
                // link form wins.
                if (linkType.indexOf(SS_LINK_FUNCTION) >= 0)
                {
                    if ((paramArray.size() >= 1) && (paramArray.size() <= 3))
                    {
                        // parameter 1 is always the doc id
                        m_docId = (String)paramArray.get(0);
                        // parameter 2 is the node id
                        if (paramArray.size() > 1)
                        {
                            m_nodeId = (String)paramArray.get(1);
                        }
                        // parameter 3 is the site id
                        if (paramArray.size() > 2)
                        {
                            m_siteId = (String)paramArray.get(2);
                        }
                        m_valid = true;
                        // valid docid and valid nodeid or siteid
                    }
                    else
                    {
                        if (IsDebug)
                        {
                            SystemUtils.trace("jalvivex", "parseLinkFunction: '" + linkType + "' used with incorrect number of parameters. '" + m_link + "'");
                        }            
                        m_invalidReason = ERROR_PARAMETER_COUNT;
                        // no docid
                    }
                }
                else if (linkType.indexOf(SS_NODELINK_FUNCTION) >= 0)
                {
                    if ((paramArray.size() == 1) || (paramArray.size() == 2))
                    {
                        m_siteId = "";
                        m_nodeId = (String)paramArray.get(0);
                        // parameter 2 is the site id
                        if (paramArray.size() == 2)
                        {
                            m_siteId = (String)paramArray.get(1);
                        }
                        m_valid = true;
                        // valid nodeid and valid siteid
                    }
                    else
                    {
                        if (IsDebug)
                        {
                            SystemUtils.trace("jalvivex", "parseLinkFunction: '" + linkType + "' used with incorrect number of parameters. '" + m_link + "'");
                        }            
                        m_invalidReason = ERROR_PARAMETER_COUNT;
                        // no node id
                        // no site id
                    }
                }
                else
                {
                    // no valid link
                }
            }
            else
            {
                m_invalidReason = ERROR_PARAMETER_FORMAT;
                // parameter list did not have valid begin and end tokens
            }
            // if a siteId is not specified use the default
            checkSiteId();
        }
        return result;
    }

    /**
     * parse Wcm URL function
     * The format is wcmUrl('<link|nodelink|resource>', <parameters>);
     *
     * example
     * wcmUrl('link', '000011_01258426830676929', '000010_01258426830675864');
     * @return boolean indicating whether it parsed or not.
     * @throws ServiceException
     */
    public boolean parseWcmUrlFunction()
        throws ServiceException
    {
        if (m_link.indexOf("wcmUrl") == -1)
        {
            return false;
        }

        boolean IsDebug = SystemUtils.isActiveTrace("jalvivex");

        // look for the content of function contained in parentheses
        int start = m_link.indexOf('(');
        int end = m_link.indexOf(')');

        if ((start <= 0) || (end <= 0) || (start >= end))
        {
            m_invalidReason = ERROR_PARAMETER_FORMAT;
            // parameter list did not have valid begin and end tokens
            checkSiteId();
            // Returns true even though the link is unusable, so callers must check m_valid and
            // m_invalidReason rather than the return value. The link type is left unknown on this
            // path.
            return true;
        }

        // get the function name.
        // the function should be the first item of the link
        String linkType = m_link.substring(0, start).trim(); // wcmUrl
        String paramString = m_link.substring(start + 1, end).trim();
        Vector paramArray = parseParamList(m_link, paramString);

        // Parameter positions are shifted by one against ssLink, because parameter 0 names the
        // kind. For example, wcmUrl('link', 'd1', 'n1', 's1') gives doc d1, node n1 and site s1.
        // With fewer than two parameters, none of the branches run: the method returns true with
        // the type still unknown, m_valid false and no invalid reason.
        int paramArraySize = paramArray.size();
        // the first parameter names the kind of reference
        if (paramArraySize >= 2)
        {
            String paramListToken = (String)paramArray.elementAt(0);
            if (paramListToken.equals("link"))
            {
                // it is a url reference
                m_linkType = SS_LINK_FUNCTION_LINK;
                // Up to three values may follow the kind, and parameter 1 is required because the
                // outer check needs at least two parameters.
                if (paramArraySize <= 4)
                {
                    // parameter 1 is always the doc id
                    m_docId = (String)paramArray.get(1);
                    // parameter 2 is the node id
                    if (paramArraySize >= 3)
                    {
                        m_nodeId = (String)paramArray.get(2);
                    }
                    // parameter 3 is the site id
                    if (paramArraySize >= 4)
                    {
                        m_siteId = (String)paramArray.get(3);
                    }
                    m_valid = true;
                    // valid docid and valid nodeid or siteid
                }
                else
                {
                    if (IsDebug)
                    {
                        SystemUtils.trace("jalvivex", "parseLinkFunction: '" + linkType + "' used with incorrect number of parameters. '" + m_link + "'");
                    }            
                    m_invalidReason = ERROR_PARAMETER_COUNT;
                }

            }
            else if (paramListToken.equals("nodelink"))
            {
                // it is a node link reference
                m_linkType = SS_LINK_FUNCTION_NODELINK;
                // A node link takes the node and an optional site after the kind.
                if (paramArraySize <= 3)
                {
                    m_siteId = "";
                    m_nodeId = (String)paramArray.get(1);
                    // parameter 2 is the site id
                    if (paramArraySize >= 3)
                    {
                        m_siteId = (String)paramArray.get(2);
                    }
                    m_valid = true;
                    // valid nodeid and valid siteid
                }
                else
                {
                    if (IsDebug)
                    {
                        SystemUtils.trace("jalvivex", "parseLinkFunction: '" + linkType + "' used with incorrect number of parameters. '" + m_link + "'");
                    }            
                    m_invalidReason = ERROR_PARAMETER_COUNT;
                }
            }
            else if (paramListToken.equals( "resource" ) )
            {
                // used for referencing web resources
                m_linkType = SS_LINK_FUNCTION_WEBLAYOUT_URL;
                // A resource takes exactly one value after the kind, giving two parameters in
                // total.
                if( paramArraySize != 2 )
                {
                    if (IsDebug)
                    {
                        SystemUtils.trace(
                            "jalvivex", "parseWcmUrlFunction: '" + 
                            linkType + "' used with invalid number of parameters. '" + 
                            m_link + "'");
                    }            
                    m_invalidReason = ERROR_PARAMETER_COUNT;
                }
                else
                {
                    String resourcePath = (String)paramArray.elementAt(1);
                    // get the doc name - this will always be the second parameter
                    if (resourcePath.toLowerCase().indexOf("groups/") == 0)
                    {
                        m_docId = SSIncludeXml.docNameFromWeblayoutPath(resourcePath);
                    }
                    else
                    {
                        m_docId = resourcePath;
                    }
                    
                    if( ( m_docId == null ) || (m_docId.length() == 0))
                    {
                        // invalid
                    } 
                    else
                    {
                        m_valid = true;
                    }
                }
            }
            else
            {
                // not an expected parameter so it fails.
                return false;
            }
        }
        // if a siteId is not specified use the default
        checkSiteId();
        return true;
    }

    /**
     * parse weblayout URL function
     * The format is ssWeblayoutUrl("Groups/<path>");
     *
     * example
     * ssWeblayoutUrl("Groups/Public/articleTest.html");
     *
     * @return boolean indicating whether it parsed or not. This method return
     * true if it was an ssWeblayoutUrl functions. The method may return true
     * if parsing resulted in a invalid link. The caller needs to check the 
     * m_valid flag to determine if it is valid.
     * @throws ServiceException
     */
    public boolean parseWeblayoutUrlFunction() throws ServiceException
    {
        // Returns true for any link holding the marker, whether or not it parsed. Unlike the other
        // parsers, this one never calls checkSiteId, so m_siteId stays empty for this type.
        if( m_link.indexOf( SS_WEBLAYOUT_URL_FUNCTION ) < 0 )
        {
            return false;
        }
        boolean IsDebug = SystemUtils.isActiveTrace("jalvivex");
        // set the type link type
        if( m_link.indexOf( SS_WEBLAYOUT_URL_FUNCTION ) >= 0 )
        {
            m_linkType = SS_LINK_FUNCTION_WEBLAYOUT_URL;
        }

        // look for parameters contained in parentheses
        int start = m_link.indexOf('(');
        int end = m_link.indexOf(')');

        if( ( start > 0) && (end > 0) && (start < end))
        {
            // get the function name.
            // the function should be the first item of the link
            String linkType = m_link.substring(0, start).trim();
            String paramString = m_link.substring(start + 1, end).trim();
            Vector paramArray = parseParamList(m_link, paramString);
            // Exactly one quoted parameter is accepted. Zero, including an unterminated quote, or
            // more than one is a count error.
            if( paramArray.size() == 1)
            {
                String resourcePath = (String)paramArray.elementAt(0);
                // get the doc name - this will always be the first parameter
                if (resourcePath.toLowerCase().indexOf("groups/") == 0)
                {
                    m_docId = SSIncludeXml.docNameFromWeblayoutPath(resourcePath);
                }
                else
                {
                    m_docId = resourcePath;
                }
                if ((m_docId == null) || (m_docId.length() == 0))
                {
                    // invalid
                } 
                else
                {
                    m_valid = true;
                }
            }
            else
            {
                if (IsDebug)
                {
                    SystemUtils.trace(
                        "jalvivex", "parseWcmUrlFunction: '" + 
                        linkType + "' used with invalid number of parameters. '" + 
                        m_link + "'");
                }            
                m_invalidReason = ERROR_PARAMETER_COUNT;                
            }
        }
        else
        {
            m_invalidReason = ERROR_PARAMETER_FORMAT;
            // parameter list did not have valid begin and end tokens
        }
        return true;
    }
    
    
    /**
     * parse the parameter portion of a link string.
     * Each parameter is enclosed in either single or double quotes; the
     * quote that opens a parameter also closes it.  The enclosing quotes
     * are removed.  XML and HTTP header style escape sequences in the
     * parameters are decoded first.
     *
     * @param link The link string
     * @param linkParams parameter portion of link string
     *
     * @return Parameter list, empty if a parameter is not terminated
     */
    private Vector parseParamList(String link, String linkParams)
    {
        // Only quoted text becomes a parameter. Commas, spaces and any unquoted text between
        // parameters are skipped, and a quote of the other kind inside a parameter is kept as an
        // ordinary character. For example, 'a', "b'c" gives ["a", "b'c"], and '' gives one empty
        // string.
        boolean isDoubleQuote = true;
        boolean foundParam = false;
        Vector params = new Vector();
        StringBuffer aParam = new StringBuffer();

        char[] charArray = new char[linkParams.length()];
        linkParams.getChars(0, charArray.length, charArray, 0);
        // Escapes are decoded before the quotes are scanned, so an escaped quote in the raw link
        // becomes a real delimiter here. If HTTP header style decoding throws, the XML-decoded
        // text is scanned as it is.
        String newParams = StringUtils.decodeXmlEscapeSequence(charArray, 0, charArray.length);
        // decode http header style escape sequences as well
        try
        {
            newParams = StringUtils.decodeHttpHeaderStyle(newParams);
        }
        catch (CharConversionException ce)
        {
        }

        for (int i = 0; i < newParams.length(); i++)
        {
            if (! foundParam)
            {
                // params are starting
                if  (newParams.charAt(i) == '\'')
                {
                    isDoubleQuote  = false;
                    foundParam = true;
                }
                else if ( newParams.charAt(i) == '"')
                {
                    isDoubleQuote  = true;
                    foundParam = true;
                }
            }
            else
            {
                // inside a param
                if (isDoubleQuote)
                {
                    // collect chars until double quote
                    if (newParams.charAt(i) == '"')
                    {
                        // param ends
                        foundParam = false;
                        params.add(aParam.toString());
                        aParam.setLength(0);
                    }
                    else
                    {
                        aParam.append(newParams.charAt(i));
                    }
                }
                else
                {
                    // collect chars until single quote
                    if (newParams.charAt(i) == '\'')
                    {
                        // param ends
                        foundParam = false;
                        params.add(aParam.toString());
                        aParam.setLength(0);
                    }
                    else
                    {
                        aParam.append(newParams.charAt(i));
                    }
                }
            }
        }
        // An unterminated quote discards every parameter, including those already closed. Callers
        // then see size 0 and report ERROR_PARAMETER_COUNT, not ERROR_PARAMETER_FORMAT.
        if (foundParam)
        {
            // found end of string while in param
            params.clear();
            if (SystemUtils.isActiveTrace("jalvivex"))
            {
                SystemUtils.trace("jalvivex", "parseParamList: found end of string in parameter while parsing token '" + link + "'");
            }
        }
        return params;
    }

    /**
     * checkSiteId
     * check to see if the site id is not available, then use the node to see if it
     * is in the database yet or not.
     */
    public void checkSiteId()
    {
        // A lookup is made only when a node is known and no site was given. A site id taken from
        // the link is never checked against the node.
        if ((null != m_nodeId) && (m_nodeId.length() > 0) && ((null == m_siteId) || (m_siteId.length() == 0)))
        {
            try
            {
                Service dummyService = SSCommon.createService();
                // A handler of another type throws ClassCastException. That exception is caught
                // below and falls back to the default site, as does any failure inside the lookup.
                SSServiceHandler jalviVexHandler = (SSServiceHandler)dummyService.getHandler("jalvivex.SSServiceHandler");
                if (null != jalviVexHandler)
                {
                    ((ServiceHandler)jalviVexHandler).init(dummyService);
                    // look up the site the node belongs to
                    m_siteId = ((SSHierarchyServiceHandler)jalviVexHandler).getUniqueNodeSiteId(m_nodeId, m_defaultSiteId);
                }
            }
            catch (Exception e)
            {
                m_siteId = m_defaultSiteId;
            }
        }
        // An empty or null lookup result, or a missing handler, also ends with the default site.
        // After this call m_siteId is empty only if the default itself is empty.
        if ((null == m_siteId) || (m_siteId.length() == 0))
        {
            m_siteId = m_defaultSiteId;
        }
    }

    /**
     * convert the link type into a string value.
     * @return link
     */
    protected String getLinkTypeAsString()
    {
        // Token types map to their names without the trailing slash. Values outside the defined
        // range give "unknown".
        String retValue = "";
        String linkType = "unknown";
        switch (this.m_linkType)
        {
        case SS_LINK_UNKNOWN:
            linkType = "unknown";
            break;
        case SS_LINK_TOKEN_LINK:
            linkType =  "ssLINK";
            break;
        case SS_LINK_TOKEN_NODELINK:
            linkType =  "ssNODELINK";
            break;
        case  SS_LINK_FUNCTION_LINK:
            linkType =  "ssLink";
            break;
        case SS_LINK_FUNCTION_NODELINK:
            linkType =  "ssNodeLink";
            break;
        case SS_LINK_JS_LINK:
            linkType =  SS_LINK_JS;
            break;
        case SS_LINK_JS_NODELINK:
            linkType =  SS_NODELINK_JS;
            break;
        case SS_LINK_PATH_LINK:
            linkType =  SS_PATH_LINK;
            break;
        case SS_LINK_JSP_LINK:
            linkType =  SS_LINK_JSP;
            break;
        case SS_LINK_JSP_NODELINK:
            linkType =  SS_NODELINK_JSP;
            break;
        case SS_LINK_FUNCTION_WEBLAYOUT_URL:
            linkType = SS_WEBLAYOUT_URL_FUNCTION;
            break;
        default:
            linkType = "unknown";
            break;
        }
        retValue += linkType;
        return retValue;
    }
}
