/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import java.io.IOException;
import java.io.Reader;

/**
 * Scans text for tags.
 */
public class Parser
{
	/**
	 * Reads up to the next tag and returns its text without the '<' and '>' (null at the end of
	 * the input). The text before the tag is written to parseOut.m_writer. A '<' followed by white
	 * space is text. Comments "<!-- -->" and script tags "<$ $>" end at their own closing marks;
	 * other tags end at the first '>' outside a quoted attribute value.
	 */
	public static String findAnyTag(Reader reader, ParseOutput parseOut) throws IOException, ParseSyntaxException
	{
		parseOut.flushPending();
		int ch = reader.read();
		while (ch >= 0)
		{
			if (ch != '<')
			{
				parseOut.appendPending((char) ch);
				ch = reader.read();
				continue;
			}
			int next = reader.read();
			if (next < 0 || Character.isWhitespace((char) next) || next == '<')
			{
				parseOut.appendPending('<');
				ch = next;
				continue;
			}
			String tag = readTag(reader, (char) next, parseOut);
			parseOut.flushPending();
			parseOut.m_lastTag = tag;
			parseOut.ensurePending(tag.length() + 2);
			return tag;
		}
		parseOut.flushPending();
		parseOut.m_lastTag = null;
		return null;
	}

	protected static String readTag(Reader reader, char first, ParseOutput parseOut) throws IOException, ParseSyntaxException
	{
		StringBuilder tag = new StringBuilder();
		tag.append(first);
		String endMark = null;
		if (first == '$')
		{
			endMark = "$";
		}
		char quote = 0;
		char lastNonSpace = first;
		while (true)
		{
			int ch = reader.read();
			if (ch < 0)
			{
				String file = (parseOut.m_parseInfo != null && parseOut.m_parseInfo.m_fileName != null)
					? parseOut.m_parseInfo.m_fileName : "";
				throw new ParseSyntaxException("Unterminated tag '<" + shorten(tag) + "' " + file);
			}
			char c = (char) ch;
			if (endMark == null && tag.length() == 3 && tag.toString().equals("!--"))
			{
				endMark = "--";
			}
			if (c == '>' && quote == 0)
			{
				if (endMark == null)
				{
					return tag.toString();
				}
				int len = tag.length();
				if (len > endMark.length() && tag.substring(len - endMark.length()).equals(endMark))
				{
					return tag.toString();
				}
			}
			if (endMark == null)
			{
				if (quote != 0)
				{
					if (c == quote)
					{
						quote = 0;
					}
				}
				else if ((c == '"' || c == '\'') && lastNonSpace == '=')
				{
					quote = c;
				}
			}
			if (!Character.isWhitespace(c))
			{
				lastNonSpace = c;
			}
			tag.append(c);
		}
	}

	protected static String shorten(StringBuilder text)
	{
		return (text.length() > 40) ? text.substring(0, 40) + "..." : text.toString();
	}
}
