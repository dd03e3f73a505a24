/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import java.util.Properties;
import java.util.Vector;

/**
 * Holds nodes parsed from a resource or page (subclasses fill m_xmlNodes) and parses tag
 * attributes.
 */
public class ResourceContainer
{
	/** The parsed nodes (PropertiesTreeNode). */
	public Vector m_xmlNodes;

	public ResourceContainer()
	{
		m_xmlNodes = new Vector();
	}

	/**
	 * Parses the attribute text of a tag: name="value", name='value', name=value or a bare name
	 * (value ""). Values are kept as written (no entity decoding).
	 */
	public Properties parseTagProperties(ParseLocationInfo info, String tagName, String text) throws ParseSyntaxException
	{
		Properties props = new Properties();
		if (text == null)
		{
			return props;
		}
		int len = text.length();
		int i = 0;
		while (i < len)
		{
			char ch = text.charAt(i);
			if (Character.isWhitespace(ch) || ch == '/')
			{
				i++;
				continue;
			}
			int start = i;
			while (i < len && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '=')
			{
				i++;
			}
			String name = text.substring(start, i);
			while (i < len && Character.isWhitespace(text.charAt(i)))
			{
				i++;
			}
			String value = "";
			if (i < len && text.charAt(i) == '=')
			{
				i++;
				while (i < len && Character.isWhitespace(text.charAt(i)))
				{
					i++;
				}
				if (i < len && (text.charAt(i) == '"' || text.charAt(i) == '\''))
				{
					char quote = text.charAt(i);
					int end = text.indexOf(quote, i + 1);
					if (end < 0)
					{
						String file = (info != null && info.m_fileName != null) ? info.m_fileName : "";
						throw new ParseSyntaxException("Unterminated value of attribute '" + name + "' in tag '"
							+ tagName + "' " + file);
					}
					value = text.substring(i + 1, end);
					i = end + 1;
				}
				else
				{
					start = i;
					while (i < len && !Character.isWhitespace(text.charAt(i)))
					{
						i++;
					}
					value = text.substring(start, i);
				}
			}
			if (name.length() > 0)
			{
				props.put(name, value);
			}
		}
		return props;
	}
}
