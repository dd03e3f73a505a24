package jalvivex.contentanalyzer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import jalvivex.contentanalyzer.parser.HtmlException;
import jalvivex.contentanalyzer.parser.HtmlStreamTokenizer;
import jalvivex.contentanalyzer.parser.HtmlTag;
import jalvivex.contentanalyzer.util.SimplePrintStream;
import jalvivex.contentanalyzer.util.SimplePrintWriter;
import jalvivex.contentanalyzer.util.SimpleWriter;

/**
 * A filter to handle HTML content elements that have URIs.  The class extracts
 * URI based attribute values from HTML content and invokes callback methods
 * to let the user of the class transform the URI based attribute value.
 *
 * <p>The <em>href</em> attribute of A elements are extracted and transformed
 * by ContentCallback.handleRef(). This same approach is followed for any
 * HTML content element that has URI based attribute values, such as IMG's
 * src attribute or BODY's background attribute.
 *
 * <p>ContentCallback.handleStyle() is also called for style values
 * specified as attributes.
 **/

public class HtmlContentFilter extends ContentFilter
{

    /**
     * Copies the input to the output token by token. The content callback may rewrite style
     * attributes, URI attributes, onclick javascript, script and style bodies, comments and CDATA
     * sections. Returns true only when a callback gave a replacement or a tag was rewritten. Any
     * exception is passed on to the caller as an IOException.
     */
    public boolean filterContent(
        Object inputSource,
        Object outputSource) throws java.io.IOException
    {
        boolean contentChanged = false;
        try
        {
            SimpleWriter outputPrinter = null;
            if (outputSource instanceof OutputStream)
            {
                outputPrinter = new SimplePrintStream((OutputStream)outputSource);
            }
            else if (outputSource instanceof Writer)
            {
                outputPrinter = new SimplePrintWriter((Writer)outputSource);
            }
            else
            {
                // This is thrown inside the try and passed on to the caller by the catch below.
                throw new IOException("Unknown outputSource type.");
            }

            // Setup the tokenizer
            HtmlStreamTokenizer stk = null;

            if (inputSource instanceof InputStream)
            {
                stk = new HtmlStreamTokenizer((InputStream)inputSource);
            }
            else if (inputSource instanceof Reader)
            {
                stk = new HtmlStreamTokenizer((Reader)inputSource);
            }
            else
            {
                throw new IOException("Unknown inputSource type.");
            }

            HtmlTag tag = new HtmlTag();
            int token;
            String s;
            //
            // Parse the HTML source
            //
            while (stk.nextToken()!=-1)
            {
                token = stk.getTokenType();

                if (token == -3) // tag
                {
                    // Script, style and xml end tags may come back as "<//name>";
                    // these are written out as regular end tags.
                    String rawTagString = stk.getRawString();
                    boolean tagChanged = false;

                    try
                    {
                        // Compared ignoring case. Only these three names are handled this way;
                        // other "<//name>" forms go on to parseTag.
                        if (rawTagString.equalsIgnoreCase("<//script>")
                            || rawTagString.equalsIgnoreCase("<//style>")
                            || rawTagString.equalsIgnoreCase("<//xml>"))
                        {
                            // just output the end tag and iterate
                            outputPrinter.print("</"+rawTagString.substring("<//".length()));
                            continue; /* end of while   XXXXXXXXXXXXXXXXXX */
                        }
                        // otherwise tokenize and process the tag if possible...
                        stk.parseTag(stk.getStringValue(),tag);

                        // An unrecognized tag skips every callback. The catch below still writes
                        // it out.
                        if (tag.getTagType() == 0) // unknown tag
                            throw new HtmlException("unknown tag");

                        s = tag.getParam("style");
                        if (s!=null)
                        {
                            String style;
                            if ((style=m_contentCallback.handleStyle(s))!= null)
                            {
                                tag.setParam("style",style);
                                tagChanged = true;
                            }
                        }

                        String paramName = null;
                        s = null;

                        paramName = tag.getURIParamName();

                        if (paramName != null)
                        {
                        	s = tag.getParam(paramName);
                        }
                        // onclick is read only when the tag has no URI attribute name or no value
                        // for it. A tag with both has only the URI attribute handled.
                        if (s == null) {
							// Ok, so the tag did not have a typical URI
							// attribute.  Now do a scan for onclick that
							// may contain an embedded URI "javascript:".

                            paramName = "onclick";
                            s=tag.getParam(paramName);
                        }
                        if (s!=null)
                        {
                            // Callbacks see the unescaped value, and whatever they return is
                            // stored as given.
                            s = HtmlStreamTokenizer.unescape(s);
                        }

                        // The prefix test ignores case but, unless the prefix is already
                        // lowercase, needs at least one character after the colon.
                        // "JavaScript:go()" is passed on as "javascript:go()". A bare
                        // "JAVASCRIPT:" goes to handleRef instead.
                        if (s!=null && s.length()>0
                            && ( s.startsWith("javascript:") ||
                                 (s.length()>"javascript:".length()
                                  && s.substring(0,"javascript:".length())
                                  .toLowerCase()
                                  .startsWith("javascript:"
                                         ))))
                        {
                            String scriptRef;
                            //
                            // Handle javascript
                            //
                            scriptRef = "javascript:"+s.substring("javascript:".length());

                            String javascriptRef;
                            if ((javascriptRef = m_contentCallback.handleJavaScriptRef(scriptRef))!=null)
                            {

                            		tag.setParam(paramName,javascriptRef);
                            		tagChanged = true;
                            }
                    	}
                        else if (s!=null&& s.length() > 0 )
                        {
                            //
                            // Handle URI references other than javascript
                            //

                            String refName = m_contentCallback.handleRef(s);

                            // Type 10 is dropped whether or not handleRef returned a value,
                            // together with any style change made to it.
                            if (tag.getTagType() == 10) // base tag
                            {
                                //
                                // Work out the base path from the transformed href,
                                // removing the file name part if it is there.
                                // The base tag itself is not written out.
                                //
                                String basePath;
                                if (refName != null)
                                {
                                    basePath = refName.charAt(refName.length()-1) == '/'
                                        ? refName
                                        : refName.substring(0,refName.lastIndexOf('/')+1);
                                }
                                continue;
                            }

                            if (refName != null)
                            {
                                tag.setParam(paramName, refName);
                                tagChanged = true;
                            }
                        }

                        //
                        // Handle this case
                        // <script></script>  or
                        // <style></style>  or
                        // <xml></xml>
                        //
                        // note:  Special, we must take the open tag we just parsed
                        // we may have changed it, and output it immediately followed
                        // by the CDATA (script or stylesheet) text.
                        //
                        if (!tag.isEndTag()
                            && (tag.getTagType() == 81 ||   // script
                            tag.getTagType() == 86  ||      // style
                            tag.getTagType() == 106 )   )   // xml
                        {

                            // setup to parse the CDATA or other text until
                            // the end token without parsing any of the HTML
                            // elements.

                            String endToken = "</"+ tag.getTagString();
                            // The tokenizer then returns everything up to "</" plus the tag string
                            // as one unparsed token.
                            stk.enterCDATAMode(endToken.toCharArray(),true);

                            String openScriptTag = null;

                            // record it
                            if (tagChanged) 
                            {
                            	// A changed open tag is rebuilt from its parameters. An unchanged
                            	// one keeps its original text.
                            	openScriptTag = tag.toString();
                            	contentChanged = true;
                            } 
                            else 
                            {
                            	openScriptTag = stk.getRawString();
                            }

                            // Only a non-empty body takes the path below. Otherwise control falls
                            // through to the general tag output after the catch.
                            if (-2 == stk.nextToken() && stk.isCDATA())
                            {
                                // don't process for an empty CDATA or script
                                if (stk.getStringValue().length() > 0)
                                {
                                    String elementText = null;

                                    
                                    //
                                    // Handle the open stylesheet or script tag
                                    //
                                    outputPrinter.print(openScriptTag);
                                    //
                                    // Handle the style referenced values within
                                    // the elements's text.
                                    //
                                    if ((elementText = m_contentCallback.handleScript(
                                                           stk.getRawString()))
                                                           != null)
                                    {
                                        // handleScript receives the raw body, and a non-null
                                        // result replaces it entirely.
                                        contentChanged = true;
                                    }
                                    else
                                    {
                                        // otherwise, original values fine
                                        elementText = stk.getRawString();
                                    }

                                    // copy out the text
                                    outputPrinter.print(elementText);

                                    // move on to the end tag
                                    token = stk.nextToken();
                                                            
                                    String rawCDATAEndString = stk.getRawString();
                                    // only an end tag in the "<//name>" form is written out,
                                    // changed to a regular end tag
                                    if (rawCDATAEndString.equalsIgnoreCase("<//script>")
                                        || rawCDATAEndString.equalsIgnoreCase("<//style>")
                                        || rawCDATAEndString.equalsIgnoreCase("<//xml>"))
                                    {
                                        rawCDATAEndString = "</"+rawCDATAEndString.substring("<//".length());
                                        outputPrinter.print(rawCDATAEndString);
                                    }
                                    // Skips the general tag output, which would otherwise print
                                    // the open tag again.
                                    continue;
                                }
                                else
                                {
                                    // Short loop, immediately output whatever this token is
                                    token = stk.getTokenType();
                                }
                            }
                            else
                            {
                                // don't process (we are hosed!)
                                token = stk.getTokenType();
                            }

                        }   //  end of <script> or <style>
                    }
                    catch(HtmlException he)
                    {
                        // tag technically unknown, let pass
                    }
                    s = null;
                    // A rewritten tag is printed from tag.toString(). An unchanged one is rebuilt
                    // by wrapping the token's string value in angle brackets.
                    if (tagChanged)
                    {
                        s = tag.toString();
                        contentChanged = true;
                    }
                    else
                    {
                        // output the raw string
                        s = "<"+stk.getStringValue().toString()+">";
                    }
                    outputPrinter.print(s);
                    continue;  /* end of while   XXXXXXXXXXXXXXXXXX */

                }

                //
                // Comments
                //
                if (token == -4) // comment
                {
                    String commentString = stk.getStringValue().toString();
                    //
                    // If a comment should be transformed then
                    // handleComment() will return the String to use as the new
                    // comment string.
                    //
                    String transformedString;

                    // A null from handleComment keeps the comment text. Either way it is wrapped
                    // again in "<!--" and "-->".
                    if ((transformedString = m_contentCallback.handleComment(commentString))!= null)
                    {
                        commentString = transformedString;
                        contentChanged = true;
                    }
                    outputPrinter.print("<!--"+commentString+"-->");
                    continue;  /* end of while   XXXXXXXXXXXXXXXXXX */
                }

                // The CDATA body goes through this same method recursively, with the same
                // callback, and is wrapped again in "<![CDATA[" and "]]>". The text is replaced
                // only when that pass reports a change.
                if (token == -2 && stk.isCDATA()) // CDATA section
                {
                    String cdataString = stk.getRawString();

                    ContentFilter nestedCSSfilter = new HtmlContentFilter();
                    nestedCSSfilter.setFilterContext(m_filterContext);
                    nestedCSSfilter.setContentCallback(m_contentCallback);


                    // the CDATA content is filtered through string readers and writers
                    StringReader sreader = new StringReader(cdataString);
                    StringWriter swriter = new StringWriter();

                    boolean cssContentChanged = filterContent(
                                                sreader, swriter);
                    if (cssContentChanged)
                    {
                        cdataString = swriter.toString();
                        contentChanged = true;
                    }

                    //
                    // If the cdata content is modified then the output need to
                    // be modified
                    //
                    outputPrinter.print("<![CDATA["+cdataString+"]]>");
                                continue;  /* end of while   XXXXXXXXXXXXXXXXXX */
                }

                // output default string -- text, entities
                outputPrinter.print(stk.getRawString());
            }
        }
        catch(IOException ex)
        {
            throw ex;
        }
        catch(Exception ex)
        {
            IOException ioe = new IOException(ex.getMessage());
            ioe.initCause(ex);
            throw ioe;
        }

        // Returns whether any change was recorded.
        return contentChanged;
    }
    }
