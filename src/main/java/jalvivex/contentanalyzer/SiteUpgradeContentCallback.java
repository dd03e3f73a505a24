package jalvivex.contentanalyzer;

import intradoc.common.LocaleUtils;
import intradoc.common.SystemUtils;

import java.util.Vector;

import org.apache.oro.text.perl.MalformedPerl5PatternException;
import org.apache.oro.text.perl.Perl5Util;

/**
 * Handles upgrade operations for various types of scripts, styles, links,
 * and other resources. 
 */
public class SiteUpgradeContentCallback extends ContentCallback
{
  /** Perl regular expression utility object used for expression matching and fixup */
  Perl5Util m_perl = new Perl5Util();
  Vector m_patterns = new Vector();

  // fixup callback objects
  ContentFixupCallback m_fixupLink = new LinkFixupCallback();
  ContentFixupCallback m_fixupLinkWithTarget = new LinkWithTargetFixupCallback();
  ContentFixupCallback m_fixupNodelink = new NodelinkFixupCallback();
  ContentFixupCallback m_fixupWeblayoutLink = new WeblayoutUrlFixupCallback();
  ContentFixupCallback m_fixupFragmentInstance = new FragmentInstanceFixupCallback();
  ContentFixupCallback m_fixupCSSUrls = new CSSUrlFixupCallback();
  // legacy dynamic list generic fixup
  ContentFixupCallback m_fixupDynamicListGenericInstances = new LegacyDynamicListGenericFixupCallback();

  // asp include content fixup handler
  ContentFixupCallback m_fixupAspIncludes = new AspIncludeFixupCallback();

  /**
   * Matches a weblayout url of the form "[prefix/]groups/.../documents/...",
   * capturing the optional prefix and the weblayout path.
   */
  public static final String RE_WEBLAYOUT_URL =
      // a derived template replaces weblayout/ path with something else,
      //    so allow arbitrary path in front
      "/^(/?[^/'\"]*/)?(groups/[^/'\"]+/(?:@[^/'\"]+/)*documents/[^'\"]+)/";

  /** Recognize javascript:nodelink(...) references */
  public static final String RE_NODELINK =
    "/javascript:nodelink\\s*\\(\\s*['\"]?(\\d+)['\"]?()\\s*\\);?/";
  /**
   * Group 1 is the node id and group 2 the quoted second argument.
   */
  public static final String RE_NODELINK_WITH_SITEID =
    "/javascript:nodelink\\(\\s*['\"]?(\\d+)['\"]?\\s*(?:,\\s*['\"]([^'\")]+)['\"])\\s*\\);?/";
  public static final String RE_LINK =
    "/javascript:link\\s*\\(\\s*['\"]([^'\")]+)['\"]\\s*\\);?/";
  public static final String RE_LINK_WITH_TARGET =
    "/javascript:link\\s*\\(\\s*['\"]([^'\")]+)['\"]\\s*,\\s*['\"]?([^'\")]+?)['\"]?\\s*\\);?/";
  /**
   * The first argument is not captured. Groups 1 and 2 are the second and third arguments.
   */
  public static final String RE_LINK_WITH_TARGET_AND_SITEID =
    "/javascript:link\\s*\\(\\s*['\"]?[^'\")]+['\"]?\\s*,\\s*['\"]?([^'\")]+)['\"]?\\s*,\\s*['\"]?([^'\")]+)['\"]?\\s*\\);?/";
  /**
   * Group 2 is the opening quote, or empty. \2 requires the same quote at the close, so url("a')
   * does not match.
   */
  public static final String RE_CSS_URL =
    "/(url\\(\\s*(['\"]?))([^'\")]*)((\\2)\\s*\\))/";

  /** Recognize <fragmentinstance fragmentid="..." ...> and <element fragmentid="...">...</...> */
  public static final String RE_FRAGMENTINSTANCE_TAG =
      "/(<(fragmentinstance|element)\\s+[^>]*fragmentid=[^>]*>)(.*?)(</\\2\\s*>)/s";
  /** Fragment library attribute */
  public static final String RE_FRAGMENT_LIBRARY_ATTRIBUTE =
      "/\\s+library=['\"]server:([^'\"]+)['\"]/";
  /** Fragment id attribute */
  public static final String RE_FRAGMENT_ID_ATTRIBUTE =
      "/\\s+fragmentid=['\"]([^'\"]+)['\"]/";
  /** Element id attribute */
  public static final String RE_ID_ATTRIBUTE =
      "/\\s+id=['\"]([^'\"]+)['\"]/";

  /** 
   * Fragment instance parameter prefix in asp content that stands before a parameter
   * name, for example, ' ssPutVar("' in:
   *   ssPutVar("name", "value");
   */
  public static final String RE_ASP_FRAGMENT_PARAMETER_PREFIX =
      "/\\sssPutVar\\s*\\(\\s*\"";
  /** Fragment instance parameter suffix in asp content that stands after a parameter
   *  name and captures the quoted value, for example, '", "value"' in:
   *   ssPutVar("name", "value");
   */
  public static final String RE_ASP_FRAGMENT_PARAMETER_SUFFIX =
      "\"\\s*,\\s*()\\s*\"([^\"]*)\"/s";

  /** Fragment instance parameter prefix in other content (for example .htm and .hcsp) */
  public static final String RE_HCSP_FRAGMENT_PARAMETER_PREFIX =
      "/";
  /** Fragment instance parameter suffix in other content (for example .htm and .hcsp)
   *  that stands after a parameter name and captures the quoted value, for example,
   *  ' = "value"' in:
   *   name = "value"
   */
  public static final String RE_HCSP_FRAGMENT_PARAMETER_SUFFIX =
      "\\s*=\\s*()\\s*\"([^\"]*)\"/s";

  /**
   * Fragment instance parameter prefix in jsp content that stands before a parameter
   * name, after an opening quote.
   */
  public static final String RE_JSP_FRAGMENT_PARAMETER_PREFIX =
      "/\"\\s*";
  /**
   * Fragment instance parameter suffix in jsp content that stands after a parameter's
   * name and captures the escaped-quoted value, for example, ' = \"value\"' in:
   *   "name = \"value\""
   */
  public static final String RE_JSP_FRAGMENT_PARAMETER_SUFFIX =
      "\\s*=\\s*()\\s*\\\\\"(.*?)\\\\\"/s";

  /**
   * Matches the hard-coded paging link of legacy dynamic list generic fragments;
   * the empty group marks where the site id parameter is inserted.
   */
  public static final String RE_LEGACY_DYNAMIC_LIST_GENERIC =
"/href='(&lt;|<)\\$HttpCgiPath\\$(&gt;|>)\\?IdcService=SS_GET_PAGE&amp;nodeId=\\1\\$nodeId\\$\\2&amp;()\\1\\$ssFragmentInstanceId\\$\\2_NextRow=\\1\\$ssNextRow\\$\\2\\1\\$ssPreviewParam\\$\\2'/";

// recognize #INCLUDE virtual="/dir/..." and capture the leading directory
public static final String RE_ASP_INCLUDE =
"/#INCLUDE\\s+virtual\\s*=\\s*['\"](/[^/]+/)/"
  ;

  /**
   * Handles javascript:link(...) and javascript:nodelink(...) references.
   */
  public String handleJavaScriptRef(String in)
  {
    String result = in;
    String out = null;
    String tmp = null;

    // Each pass runs on the output of the earlier one. RE_LINK needs ')' right after its single
    // quoted argument, so it does not take two-argument calls.
    tmp = matchAndFixup(result, m_fixupLink);
    if (tmp != null)
    {
      out = tmp;
      result = tmp;
    }

    tmp = matchAndFixup(result, m_fixupLinkWithTarget);
    if (tmp != null)
    {
      out = tmp;
      result = tmp;
    }

    tmp = matchAndFixup(result, m_fixupNodelink);
    if (tmp != null)
    {
      out = tmp;
      result = tmp;
    }
    // Returns null when no pass changed anything. Otherwise it returns the last changed value.
    return out;
  }

  /**
   * Finds weblayout urls and fixes them up.
   */
  public String handleRef(String in)
  {
    String result = matchAndFixup(in, m_fixupWeblayoutLink);
    return result;
  }

  public String handleScript(String in)
  {
    String result = in;
    String out = null;
    String tmp = null;

    // Only content containing "<ssinfo" is examined. Any other script yields null.
    if (in != null && in.indexOf("<ssinfo") >= 0)
    {
      // handle fragmentinstance tiles
      tmp = matchAndFixup(result, m_fixupFragmentInstance);
      if (tmp != null)
      {
        out = tmp;
        result = tmp;
      }

      // handle legacy dynamic list generic fragment instances
      tmp = matchAndFixup(result, m_fixupDynamicListGenericInstances);
      if (tmp != null)
      {
        out = tmp;
      }
    }

    return out;
  }

  public String handleStyle(String in)
  {
    String result = matchAndFixup(in, m_fixupCSSUrls);
    return result;
  }

  public String handleComment(String in)
  {
    // Only comment content is searched for #INCLUDE directives.
    String result = matchAndFixup(in, m_fixupAspIncludes);
    return result;
  }


  protected String matchAndFixup(String in, ContentFixupCallback cb)
  {
    String result = null;
    boolean bChanged = false;
    // Null means "no change" to every caller, including after errors.
    if (in == null || cb == null)
    {
      return result;
    }
    
    try
    {
      String reStr = cb.getRegularExpression();
      if (in != null && reStr != null)
      {
        StringBuffer sb = new StringBuffer(in);
   
        String tryString = sb.toString();
        int offset = 0;
        while (m_perl.match(reStr, tryString))
        {
          // bounds of the whole match (group 0), relative to tryString
          int startOffset = 0;
          // The names are misleading: endOffset holds where the whole match begins and lastOffset
          // where it ends. Both must be read before fixupContent, because nested fixups reuse the
          // same m_perl and overwrite its match state.
          int endOffset = m_perl.beginOffset(startOffset);
          int lastOffset = m_perl.endOffset(startOffset);

          /*
          **  m_perl offsets are based on the input string,
          **    and so only work for the first match, if it exists.
          **  after a successful fixup, we must base our search
          **  on the resulting value of the fixup. 
          */

          // initial match, fixup value applied
          tryString = cb.fixupContent(tryString, m_perl);

          if (tryString != null)
          {
            // replace final value in output buffer
            bChanged = true; 
            // Positions are relative to tryString, so offset shifts them into sb. For example,
            // with sb "xxABCyy", a match "ABC" at 2..5 and the replacement "QQQQ", sb becomes
            // "xxQQQQyy", lastOffset becomes 2 + 4 = 6, and the search resumes on "yy".
            sb.replace(endOffset + offset, lastOffset + offset, tryString);
            // offset by the length of the actual fixed-up content
            lastOffset = endOffset + tryString.length();
          }

          // continue searching after the match or its replacement
          offset += lastOffset;
          // The replacement text is never scanned again, and a match whose fixup returned null is
          // skipped rather than retried. Either way the loop always moves forward.
          tryString = sb.toString().substring(offset);
        }

        // Null is returned when every fixup declined, even if matches were found.
        if (bChanged)
        {
          result = sb.toString();
        }
      }
    }
    catch (MalformedPerl5PatternException e)
    {
      // this means that the regular expression is poorly formed.
      SystemUtils.errorEx(e,
        LocaleUtils.encodeMessage("csUpgradePatternError", null, cb.getRegularExpression()),
        "jalvivex");
      e.printStackTrace();
      result = null;
    }
    catch (Exception e)
    {
      // Any exception discards every replacement already made in this call and returns null, so
      // the caller keeps the content unchanged.
      SystemUtils.errorEx(e,
        LocaleUtils.encodeMessage("csUpgradeFixupError", null, in, cb.getRegularExpression()),
        "jalvivex");
      e.printStackTrace();
      result = null;
    }
    return result;
  }


  /**
   * Generic callback class that uses regular expressions to match
   * and find content to replace.
   */
  abstract public class ContentFixupCallback
  {
    /**
     * Pattern expression to apply to content.
     */
    public String m_regExp = null;

    /**
     * Returns the regular expression to match against a string.
     */
    public String getRegularExpression()
    {
      return m_regExp;
    }

    /**
     * Sets the regular expression to match against a string.
     */
    public void setRegularExpression(String regExp)
    {
      m_regExp = regExp;
    }

    /**
     * Returns a replacement value for the matched content,
     * or null if there is no replacement value to apply.
     */
    public String fixupContent(String in, Perl5Util perl)
    {
      // The default declines every match, so matchAndFixup leaves the content unchanged.
      return null;
    }
  }


  /**
   * Derived callback class handles "link(xxx)" javascript plugins
   * and returns application-specific replacement content.
   */
  public class LinkFixupCallback extends ContentFixupCallback
  {
    public LinkFixupCallback()
    {
      super();
      setRegularExpression(RE_LINK);
    }

    public String fixupContent(String in, Perl5Util perl)
    {
      // m_perl is the same object matchAndFixup passes as perl.
      String linkstr = m_perl.group(1);
      String res = m_filterContext.computeNewLink(linkstr, null);
      return res;
    }
  }


  /**
   * Derived callback class handles "link(xxx, yyy)" javascript plugins
   * and returns application-specific replacement content.
   */
  public class LinkWithTargetFixupCallback extends ContentFixupCallback
  {
    public LinkWithTargetFixupCallback()
    {
      super();
      setRegularExpression(RE_LINK_WITH_TARGET);
    }

    public String fixupContent(String in, Perl5Util perl)
    {
      String linkstr = perl.group(1);
      String target = perl.group(2);
      String res = m_filterContext.computeNewLink(linkstr, target);
      return res;
    }
  }


  /**
   * Derived callback class handles "nodelink(nnnnn)" javascript plugins
   * and returns application-specific replacement content.
   */
  public class NodelinkFixupCallback extends ContentFixupCallback
  {
    public NodelinkFixupCallback()
    {
      super();
      setRegularExpression(RE_NODELINK);
    }

    public String fixupContent(String in, Perl5Util perl)
    {
      String nodeIdstr = perl.group(1);
      String res = m_filterContext.computeNewNodelink(nodeIdstr);
      return res;
    }
  }



  /**
   * Derived callback class handles legacy dynamic list generic fragment instances
   * which have a typical but hard-coded prefix from the past.
   */
  public class LegacyDynamicListGenericFixupCallback extends ContentFixupCallback
  {
    public LegacyDynamicListGenericFixupCallback()
    {
      super();
      setRegularExpression(RE_LEGACY_DYNAMIC_LIST_GENERIC);
    }

    public String fixupContent(String in, Perl5Util perl)
    {
      String result = perl.group(0);
      String prefix1 = perl.group(1);
      String prefix2 = perl.group(2);
      // begin() is relative to the start of the match, so offset indexes into group(0). Group 3 is
      // empty and marks the spot just before the fragment instance id. With the "&lt;" form,
      // "siteId=&lt;$url(siteId)$&gt;&amp;" is inserted.
      int offset = perl.begin(3);

      /*
       * add a siteId parameter after the nodeId parameter, using the
       * $url(siteId)$ variable wrapped in the matched script delimiters
       */
      String val = "siteId=" + prefix1 + "$url(siteId)$" + prefix2 + "&amp;";

      // create a string buffer and insert the val string from the offset
      StringBuffer sb = new StringBuffer(result);
      sb.insert(offset, val);
      result = sb.toString();

      return result;
    }
  }



  /**
   * Derived callback class handles fragment instance tile contents
   * which contain javascript plugins within parameters.
   */
  public class FragmentInstanceFixupCallback extends ContentFixupCallback
  {
    String[] m_parameterTypes = { "url", "managedurl" };
    FragmentInstanceContentFixupCallback[] m_parameterFixupCallbacks =
        { new UrlContentFixupCallback(), new ManagedUrlContentFixupCallback() };

    public FragmentInstanceFixupCallback()
    {
      super();
      setRegularExpression(RE_FRAGMENTINSTANCE_TAG);
    }

    public String fixupContent(String in, Perl5Util perl)
    {
      String out = null;
      // All groups are read into locals before the attribute matches below, which reuse perl and
      // replace its groups.
      String tag_beginning = perl.group(1);
      perl.group(2);
      String contents = perl.group(3);
      String tag_ending = perl.group(4);

      String libraryName = null;
      String fragmentId = null;
      String elementId = null;
      if ( perl.match(RE_FRAGMENT_LIBRARY_ATTRIBUTE, tag_beginning) )
      {
        libraryName = perl.group(1);
        if ( perl.match(RE_FRAGMENT_ID_ATTRIBUTE, tag_beginning) )
        {
          fragmentId = perl.group(1);
          // The \s+ in RE_ID_ATTRIBUTE keeps "fragmentid=" from matching here as an id.
          if ( perl.match(RE_ID_ATTRIBUTE, tag_beginning) )
          {
            elementId = perl.group(1);
          }
        }
      }
      // Only tags with a server library, a fragment id and an element id, all non-empty, are
      // changed. Otherwise the tag is left as is.
      if (libraryName != null && fragmentId != null && elementId != null &&
          libraryName.length() > 0 && fragmentId.length() > 0 && elementId.length() > 0)
      {
        boolean bChanged = false;
        for (int i = 0; i < m_parameterTypes.length; ++i)
        {
          String type = m_parameterTypes[i];
          // m_parameterTypes and m_parameterFixupCallbacks are paired by index, so both arrays
          // must keep the same length and order.
          FragmentInstanceContentFixupCallback cb = m_parameterFixupCallbacks[i];
          Vector names = m_filterContext.getFragmentParamNames(libraryName, fragmentId, type);

          for (int j = 0; names != null && j < names.size(); ++j)
          {
            String name = (String) names.elementAt(j);
            // For element "el1" and parameter "target" the expression searches for "el1_target".
            // The callback's expression is reset for each name, and contents carries each earlier
            // fixup forward.
            cb.setFragmentInstanceParameterName(elementId + "_" + name);

            // recursively fixup contents with newly-set parameter expression
            String tmp = matchAndFixup(contents, cb);
            if (tmp != null)
            {
              contents = tmp;
              bChanged = true;
            }
          }
        }
        if (bChanged)
        {
          out = tag_beginning + contents + tag_ending;
        }
      }
      return out;
    }
    
    
    /**
     * Derived callback class handles parameters with an Element whose Source is of type "URL"
     */
    public class UrlContentFixupCallback extends FragmentInstanceContentFixupCallback
    {
      public UrlContentFixupCallback()
      {
        super();
      }

      public String fixupContent(String in, Perl5Util perl)
      {
        String out = null;
        String paramValue = getParameterValue(perl);
        // Group 0 and the bounds of group 2 are read before handleJavaScriptRef, because that call
        // rematches with the shared matcher. The quoted value in group 2 is replaced only when it
        // held a link reference.
        String result = perl.group(0);
        int beginning = perl.begin(2);
        int ending = perl.end(2);

        paramValue = handleJavaScriptRef(paramValue);
        if (paramValue != null)
        {
          out = replaceSubString(result, beginning, ending, paramValue);
        }

        return out;
      }
    }


    /**
     * Derived callback class handles parameters with an Element whose Source is of type "Managed URL"
     */
    public class ManagedUrlContentFixupCallback extends FragmentInstanceContentFixupCallback
    {
      public ManagedUrlContentFixupCallback()
      {
        super();
      }

      public String fixupContent(String in, Perl5Util perl)
      {
        String out = null;
        // Group 1 is the empty group just before the opening quote of the value. An asp call such
        // as ssPutVar("el_p", "x.htm") becomes ssPutVar("el_p", HttpRelativeWebRoot & "x.htm").
        // The check covers a group that took no part in the match, whose offsets are -1.
        int beginning = perl.begin(1);
        int ending = perl.end(1);
        if (beginning >= 0 && ending >= beginning)
        {
          String result = perl.group(0);
          out = replaceSubString(result, beginning, ending, "HttpRelativeWebRoot & ");
        }
        return out;
      }
    }


    /**
     * Generic callback class handles fragment parameters.
     * The parameter search expression is built from the parameter name,
     * which is the element ID + "_" + parameter name, using the
     * pattern that fits the file extension of the content.
     */
    public abstract class FragmentInstanceContentFixupCallback
        extends ContentFixupCallback
    {
      String m_paramName = null;

      public FragmentInstanceContentFixupCallback()
      {
        super();
      }


      /**
       * Sets the parameter name, then builds a regular expression
       * using it to find and fix up parameter content.
       */
      public void setFragmentInstanceParameterName(String name)
      {
        m_paramName = name;
        buildRegularExpression(name);
      }


      /**
       * Builds a regular expression using the parameter name to find and fix
       * up parameter content, choosing the asp, jsp or default form
       * by the file extension.
       */
      public void buildRegularExpression(String name)
      {
        String in = null;
        String ext = m_filterContext.getFileExtension();
        // The asp form requires whitespace before ssPutVar. The default form matches the name
        // wherever it appears, followed by = and a double-quoted value. In every form the empty
        // group 1 stands before the value and group 2 captures it.
        if (ext.equalsIgnoreCase("asp"))
        {
          in = RE_ASP_FRAGMENT_PARAMETER_PREFIX + name + RE_ASP_FRAGMENT_PARAMETER_SUFFIX;
        }
        else if (ext.equalsIgnoreCase("jsp"))
        {
          in = RE_JSP_FRAGMENT_PARAMETER_PREFIX + name + RE_JSP_FRAGMENT_PARAMETER_SUFFIX;
        }
        else
        {
          in = RE_HCSP_FRAGMENT_PARAMETER_PREFIX + name + RE_HCSP_FRAGMENT_PARAMETER_SUFFIX;
        }
        // Changing the expression affects every later matchAndFixup call with this callback.
        setRegularExpression(in);
      }

      /**
       * Returns the parameter value that has been matched.
       * 
       * @param perl regular expression matcher object that matched content
       * @return parameter value or null if there is no parameter match
       *         or if the parameter does not contain a value expression
       */
      String getParameterValue(Perl5Util perl)
      {
        // the parameter value is captured in group 2
        String paramValue = perl.group(2);
        return paramValue;
      }
    }
  }



  /**
   * Derived callback class handles CSS url(...) values.
   */
  public class CSSUrlFixupCallback extends ContentFixupCallback
  {
    public CSSUrlFixupCallback()
    {
      super();
      setRegularExpression(RE_CSS_URL);
    }

    public String fixupContent(String in, Perl5Util perl)
    {
      String out = null;
      String tmp = null;

      // Group 1 holds "url(" plus any opening quote, and group 4 holds the matching closing quote
      // and paren. Only the url between them is rewritten.
      String header = perl.group(1);
      String url = perl.group(3);
      String trailer = perl.group(4);

      // The nested call reuses m_perl, so the groups above had to be read first.
      tmp = matchAndFixup(url, m_fixupWeblayoutLink);

      if (tmp != null)	
      {
        out = header + tmp + trailer;
      }
      return out;
    }
  }


  /**
   * Derived callback class handles weblayout urls and
   * returns application-specific replacement content.
   */
  public class WeblayoutUrlFixupCallback extends ContentFixupCallback
  {
    public WeblayoutUrlFixupCallback()
    {
      super();
      setRegularExpression(RE_WEBLAYOUT_URL);
    }

    public String fixupContent(String in, Perl5Util perl)
    {
      String out = null;
      String prefix = perl.group(1);
      boolean bBadPrefix = false;

      // If the prefix of the url is empty or starts with '/',
      //   then the web prefix of the url is probably a site-relative file system path,
      //   but of course that's just a guess.
      // if the prefix starts with anything other than '/',
      //   then it is only accepted if it is the current http-relative web root.

      if (prefix == null || prefix.length() == 0 || prefix.charAt(0) == '/')
      {
        bBadPrefix = false;
      }
      else
      {
        bBadPrefix = true;
        String webroot = m_filterContext.computeHttpRelativeWebRoot();
        if (webroot != null && webroot.length() != 0)
        {
          String prefixStr = canonicalizeHttpRelativeWebRoot(prefix);
          if (prefixStr.equals(webroot))
          {
            bBadPrefix = false;
          }
        }
      }

      if (!bBadPrefix)
      {
        String path = perl.group(2);
        // the path excludes the leading prefix
        out = m_filterContext.computeNewWeblayoutUrl(path);
      }
      return out;
    }


    public String canonicalizeHttpRelativeWebRoot(String in)
    {
      // Backslashes become slashes, and one leading and one trailing '/' are ensured. For example,
      // "cs\x" becomes "/cs/x/". A null or empty input is returned as is.
      String out = in;
      if (in != null && in.length() != 0)
      {
        out = in.replace('\\', '/');
        if (out.charAt(0) != '/')
        {
          out = "/" + out;
        }
        if (out.charAt(out.length()-1) != '/')
        {
          out = out + "/";
        }
      }
      return out;
    }
  }
  
  /**
   * Derived callback class handles #INCLUDE virtual="..." directives.
   */
  public class AspIncludeFixupCallback extends ContentFixupCallback
  {
    public AspIncludeFixupCallback()
    {
      super();
      setRegularExpression(RE_ASP_INCLUDE);
    }

    public String fixupContent(String in, Perl5Util perl)
    {
      String out = null;
      String match = perl.group(0);
      
      // Group 1 is the leading directory including both slashes. With web root "/cs/",
      // virtual="/old/a.inc" becomes virtual="/cs/a.inc". An identical directory is left alone.
      String filename = perl.group(1);
      if (filename != null && filename.length() > 0)
      {
        // replace the leading include directory with the current http-relative web root
        int filenameOffset = perl.begin(1);
        int filenameEnd = perl.end(1);

        String newDirectory = m_filterContext.computeHttpRelativeWebRoot();
        if (newDirectory != null && !filename.equals(newDirectory))
        {
          out = replaceSubString(match, filenameOffset, filenameEnd, newDirectory);
        }
      }
      return out;
    }
    
    
  }



  /**
   * Replaces a range of characters in a string with another string.
   * @param in string to modify
   * @param beginning beginning index in string
   * @param ending ending index in string
   * @param value string value to replace
   * @return the modified string
   */
  static public String replaceSubString(String in, int beginning, int ending, String value)
  {
    // The indices are relative to in. StringBuffer.replace throws if beginning is negative, past
    // the end, or greater than ending, and it clamps an ending beyond the length.
    StringBuffer result = new StringBuffer(in);
    result.replace(beginning, ending, value);
    return result.toString();
  }
}
