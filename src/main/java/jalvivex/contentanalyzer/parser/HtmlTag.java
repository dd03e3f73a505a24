package jalvivex.contentanalyzer.parser;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A tag parsed by HtmlStreamTokenizer.parseTag(): its name, its parameters (attributes) in
 * source order, and whether it is an end tag. The same object is reused for every tag.
 *
 */
public class HtmlTag
{
	/**
	 * Known tag names. The index of a name is its tag type, so the order must not change:
	 * HtmlContentFilter compares with 10 (base), 81 (script), 86 (style) and 106 (xml).
	 * Type 0 is an unknown tag.
	 */
	static final String[] TAG_NAMES = {
		null, "a", "abbr", "acronym", "address", "applet", "area", "article", "audio", "b",
		"base", "basefont", "bdo", "bgsound", "big", "blink", "blockquote", "body", "br", "button",
		"canvas", "caption", "center", "cite", "code", "col", "colgroup", "dd", "del", "dfn",
		"dir", "div", "dl", "dt", "em", "embed", "fieldset", "font", "form", "frame",
		"frameset", "h1", "h2", "h3", "h4", "h5", "h6", "head", "hr", "html",
		"i", "iframe", "ilayer", "img", "input", "ins", "isindex", "kbd", "label", "layer",
		"legend", "li", "link", "map", "marquee", "menu", "meta", "nobr", "noembed", "noframes",
		"noscript", "object", "ol", "optgroup", "option", "p", "param", "pre", "q", "s",
		"samp", "script", "select", "small", "span", "strong", "style", "sub", "sup", "table",
		"tbody", "td", "textarea", "tfoot", "th", "thead", "time", "title", "tr", "track",
		"tt", "u", "ul", "var", "video", "wbr", "xml", "xmp"
	};

	/** The parameter holding the URI of each tag that has one. */
	static final String[][] URI_PARAMS = {
		{ "a", "href" }, { "applet", "codebase" }, { "area", "href" }, { "audio", "src" },
		{ "base", "href" }, { "bgsound", "src" }, { "body", "background" }, { "embed", "src" },
		{ "form", "action" }, { "frame", "src" }, { "iframe", "src" }, { "ilayer", "src" },
		{ "img", "src" }, { "input", "src" }, { "layer", "src" }, { "link", "href" },
		{ "object", "data" }, { "script", "src" }, { "table", "background" },
		{ "td", "background" }, { "th", "background" }, { "track", "src" }, { "video", "src" }
	};

	/** Lowercase tag name to Integer tag type */
	static Hashtable s_tagTypes = new Hashtable();
	/** Tag type (Integer) to URI parameter name */
	static Hashtable s_uriParams = new Hashtable();

	static
	{
		for (int i = 1; i < TAG_NAMES.length; i++)
		{
			s_tagTypes.put(TAG_NAMES[i], Integer.valueOf(i));
		}
		for (int i = 0; i < URI_PARAMS.length; i++)
		{
			s_uriParams.put(s_tagTypes.get(URI_PARAMS[i][0]), URI_PARAMS[i][1]);
		}
	}

	/** The tag name as written in the source */
	String m_tagString = null;
	int m_tagType = 0;
	boolean m_isEndTag = false;
	/** True for a tag closed with "/>" */
	boolean m_isEmptyTag = false;
	/** Parameter names as written; a value is null for a parameter without "=" */
	Vector m_paramNames = new Vector();
	Vector m_paramValues = new Vector();

	public HtmlTag()
	{
	}

	/**
	 * Sets the tag name and clears everything else, ready for the parameters to be added.
	 */
	void reset(String tagString, boolean isEndTag)
	{
		m_tagString = tagString;
		Integer type = (Integer)s_tagTypes.get(tagString.toLowerCase());
		m_tagType = (type != null) ? type.intValue() : 0;
		m_isEndTag = isEndTag;
		m_isEmptyTag = false;
		m_paramNames.removeAllElements();
		m_paramValues.removeAllElements();
	}

	public int getTagType()
	{
		return m_tagType;
	}

	/**
	 * @return the tag name as written in the source, without "/" for an end tag
	 */
	public String getTagString()
	{
		return m_tagString;
	}

	public boolean isEndTag()
	{
		return m_isEndTag;
	}

	/**
	 * @return the name of the parameter that holds this tag's URI (href, src, action,
	 * background, ...), or null if the tag has none
	 */
	public String getURIParamName()
	{
		return (String)s_uriParams.get(Integer.valueOf(m_tagType));
	}

	int indexOfParam(String name)
	{
		for (int i = 0; i < m_paramNames.size(); i++)
		{
			if (((String)m_paramNames.elementAt(i)).equalsIgnoreCase(name))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns a parameter's value as written in the source (entities are not unescaped), ""
	 * for a parameter without a value, or null if the tag does not have the parameter.
	 * The name is compared ignoring case.
	 */
	public String getParam(String name)
	{
		int index = indexOfParam(name);
		if (index < 0)
		{
			return null;
		}
		String value = (String)m_paramValues.elementAt(index);
		return (value != null) ? value : "";
	}

	/**
	 * Replaces the value of a parameter, which keeps its place, or adds the parameter at the end.
	 * The value is stored as given.
	 */
	public void setParam(String name, String value)
	{
		int index = indexOfParam(name);
		if (index < 0)
		{
			m_paramNames.addElement(name);
			m_paramValues.addElement(value);
		}
		else
		{
			m_paramValues.setElementAt(value, index);
		}
	}

	/**
	 * Rebuilds the tag from its name and parameters, for example &lt;a href="x" class="y"&gt;.
	 * A value is put in double quotes, or in single quotes if it holds a double quote.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer("<");
		if (m_isEndTag)
		{
			buf.append('/');
		}
		buf.append(m_tagString);
		for (int i = 0; i < m_paramNames.size(); i++)
		{
			buf.append(' ').append(m_paramNames.elementAt(i));
			String value = (String)m_paramValues.elementAt(i);
			if (value != null)
			{
				char quote = '"';
				if (value.indexOf('"') >= 0)
				{
					if (value.indexOf('\'') < 0)
					{
						quote = '\'';
					}
					else
					{
						value = value.replaceAll("\"", "&quot;");
					}
				}
				buf.append('=').append(quote).append(value).append(quote);
			}
		}
		if (m_isEmptyTag)
		{
			buf.append(" /");
		}
		return buf.append('>').toString();
	}
}
