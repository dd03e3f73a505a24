package jalvivex;

import intradoc.common.ParseLocationInfo;
import intradoc.common.ParseOutput;
import intradoc.common.ParseSyntaxException;
import intradoc.common.Parser;
import intradoc.common.PropertiesTreeNode;
import intradoc.common.ResourceContainer;
import intradoc.common.Validation;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Site studio Container class that contains all of the various WCMWebsite objects
 */
public class SSWebsiteObjectContainer extends ResourceContainer
{
	/**
	 * This table is shared by all instances and stays empty until initialize() runs. Until then
	 * only the two Site Studio tags are parsed. Keys are lowercase and lookups are case-sensitive.
	 */
	protected static Hashtable m_HTMLReferringTags = new Hashtable();
    protected static String  SS_TAG_FRAGMENTINSTANCE = "fragmentinstance";
    protected static String  SS_TAG_ELEMENT = "element";
	
	 /**
	  * Fills the table of HTML tags that refer to other resources.
	  */
	 public static void initialize() {
		// Each value is the attribute that carries the reference. Only the keys are read in this
		// class.
		m_HTMLReferringTags.put( "a", "href" );
		m_HTMLReferringTags.put( "img", "src" );
		m_HTMLReferringTags.put( "frame", "src" );
		m_HTMLReferringTags.put( "script", "src" );
		m_HTMLReferringTags.put( "body", "background" );
		m_HTMLReferringTags.put( "area", "href" );		
	 }

    /**
     * Checks whether a tag can be passed through without parsing. Site Studio
     * tags and HTML tags that refer to other resources return false.
     * 
     * @param tag   the tag name to check
     * @return      boolean indicating status
     */
    public boolean isAllowableHtmlTag(String tag) {
        // A null or empty tag name counts as allowable.
        boolean isAllowable = true;
        
        if (tag != null && tag.length() > 0) {
            // The Site Studio tags match in any case, but the HTML table needs a lowercase name.
            if (0 == tag.compareToIgnoreCase(SS_TAG_FRAGMENTINSTANCE) ||
                0 == tag.compareToIgnoreCase(SS_TAG_ELEMENT) || 
                m_HTMLReferringTags.containsKey(tag))
                isAllowable = false;
        }

        return isAllowable;
    }

	/**
	 * Parse the file for the tags that need parsing and add them to the node tree.
	 *
	 * @param reader The reader that contains the html.
	 * @param fileName The name of the input or resource file to parse.
	 * @exception IOException Thrown if an I/O error occurs.
	 * @exception ParseSyntaxException Thrown if a syntax error occurs.
	 */
	public void parseForLinks(Reader reader, String fileName)
		throws IOException, ParseSyntaxException
	{
		// buffer to compile the html data in as we go
        CharArrayWriter charWriter = new CharArrayWriter();

		ParseOutput parseOut = new ParseOutput();
		parseOut.m_isXmlLiteralEscape = true;
		parseOut.m_parseInfo.m_fileName = fileName;
		parseOut.m_writer = charWriter;

		ParseLocationInfo parseInfo = parseOut.m_parseInfo;

		String tagname;
		// find the next tag name until no further tags are found
		while ((tagname = Parser.findAnyTag(reader, parseOut)) != null)
		{
			tagname = tagname.trim();
			// look for for comment or directives (e.g. ?xml tag)
			boolean isExclamation = false, isQuestion = false;

			// see if the tag is passed through to the output
			boolean copyTag = false;
			int tagnameLen = tagname.length();
			// An empty tag name is copied through unchanged.
			if (tagnameLen == 0)
			{
				copyTag = true;
			}

			char ch0 = 0;
			if (!copyTag)
			{
				ch0 = tagname.charAt(0);
				if (ch0 == '/')
				{
                    // Closing tag: copy it only if the tag is allowable, 
                    // otherwise skip it.
                    if (isAllowableHtmlTag(tagname.substring(1).toLowerCase()))
                        copyTag = true;

                    // Closing tags of parsed tags are dropped and add no node to the tree.
                    if (!copyTag)
                    	continue;
				}
			}
			if (!copyTag)
			{
				// check for comment/directive
				if (!Validation.isAlphaNum(ch0))
				{
					// Comments, directives and other tags not starting with a letter or digit are
					// copied, not parsed.
					copyTag = true;
					isExclamation = (ch0 == '!');
					isQuestion = (ch0 == '?');
				}
			}
			if (!copyTag)
			{
				// strip a trailing self-closing slash
				if (tagname.charAt(tagnameLen - 1) == '/')
				{
					// tagnameLen is still valid here because tagname has not changed since it was
					// measured.
					tagname = tagname.substring(0, tagnameLen - 1).trim();
				}

				// find the name of the tag - trim off the parameters
				String tagParam = null;
				int tagSpace = tagname.indexOf(' ');
				// Only a space separates the name from its parameters. For example, "img src=x"
				// gives the name "img" and the parameters "src=x".
				if (tagSpace > 0)
				{
					tagParam = tagname.substring(tagSpace + 1);
					tagname = tagname.substring(0, tagSpace);
					tagname = tagname.trim();
				}

				// convert the tag to lowercase for proper compares
				tagname = tagname.toLowerCase();

                if (isAllowableHtmlTag(tagname))
                    copyTag = true;

                if (!copyTag) {   // Must be an ECM tag that needs parsing...

                    Properties tagProps = null;
                    if (tagParam != null)
                    {
                        // parse out the parameters for the tag
                        tagProps = parseTagProperties(parseInfo, tagname, tagParam);
                        // Property names are lower-cased so lookups on node properties can use
                        // lowercase names.
                        makePropNamesLowerCase( tagProps );
                    }
                    else
                        // 0-length props if no parameters
                        tagProps = new Properties();

                    // add the tag and its parameters to the tree
                    PropertiesTreeNode tagNode = new PropertiesTreeNode(tagname, (Properties)tagProps);
                    // Every non-allowable tag becomes one node, with empty properties when it has
                    // no parameters.
                    m_xmlNodes.add(tagNode);
                }
			}
			if (copyTag)
			{
				// write the tag to the output buffer and continue from here...
				parseOut.m_pendingBuf[parseOut.m_numPending++] = '<';
				parseOut.copyToPending(!(isExclamation || isQuestion), false);
				// For comments and directives, the pending text and everything buffered so far in
				// charWriter are discarded.
				if (isExclamation || isQuestion)
				{
					// do not change anything in the perhaps encoded charset
					parseOut.clearPending();
					
					// comment or directive...just skip it
					charWriter.reset();
				}
			}
		}

    }   

	/**
	 * makes all property names in a properties object lower case 
     * Specifically required for the Site studio Links parsing code
	 */
    protected void makePropNamesLowerCase (Properties src) {
    	if (src != null && src.size() > 0) {
    		// Renamed keys are gathered in a copy first so src is not modified while it is being
    		// enumerated. Names differing only in case collapse into one entry, and non-String
    		// keys are dropped.
    		Hashtable lcaseProps = new Properties();   // copy all props with LCase name.
    		Enumeration propNames = src.keys();
    		while (propNames != null && propNames.hasMoreElements()) {
    			Object key = propNames.nextElement();
    			if (key != null && key instanceof String) {
    				lcaseProps.put (((String)key).toLowerCase(), src.get (key));
    			}
    		}
    		// Now reset by clearing given hash table and adding all props from temp LCase hash table
    		src.clear();
    		propNames = lcaseProps.keys();
    		while (propNames != null && propNames.hasMoreElements()) {
    			Object key = propNames.nextElement();
    			src.put (key, lcaseProps.get (key));
    		}
    	} // end if non null and non-empty src properties
    } // end method makePropNamesLowerCase        
} // end class SSWebsiteObjectContainer
