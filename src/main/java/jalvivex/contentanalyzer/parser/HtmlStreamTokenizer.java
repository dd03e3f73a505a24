package jalvivex.contentanalyzer.parser;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Splits HTML into tags, comments and text, keeping the source text of every token so that
 * unchanged content can be written out exactly as it was read.
 *
 * <p>nextToken() returns the type of the next token, or -1 at the end:
 * <ul>
 * <li>-3, a tag: getStringValue() is the text between '&lt;' and '&gt;'. A '&lt;' starts a tag
 * only when a letter, '!', '?' or "/" and a letter follow it, and only if a '&gt;' closes it.
 * A '&gt;' inside a quoted parameter value does not close the tag.</li>
 * <li>-4, a comment: getStringValue() is the text between "&lt;!--" and "--&gt;".</li>
 * <li>-2, text, which also covers a '&lt;' that does not start a tag and markup that is not
 * closed before the end.</li>
 * <li>-2 with isCDATA() true, a &lt;![CDATA[...]]&gt; section: both getStringValue() and
 * getRawString() are its content without "&lt;![CDATA[" and "]]&gt;".</li>
 * <li>-2 with isCDATA() true, the body read after enterCDATAMode().</li>
 * </ul>
 * getRawString() is the token's source text, except for CDATA sections (above) and for the end
 * tag that closes a CDATA mode body (see enterCDATAMode()).
 *
 */
public class HtmlStreamTokenizer
{
	Reader m_reader = null;
	/** The whole input, read on the first call to nextToken() */
	char[] m_buf = null;
	int m_pos = 0;

	int m_tokenType = 0;
	String m_rawString = "";
	StringBuffer m_stringValue = new StringBuffer();
	boolean m_isCDATA = false;

	/** The end token of the body to read next in CDATA mode, or null */
	char[] m_cdataEnd = null;
	boolean m_cdataIgnoreCase = false;
	/** The end token, as written in the source, that closed the last CDATA mode body */
	String m_cdataEndTag = null;

	static final String[] ENTITY_NAMES = { "amp", "lt", "gt", "quot", "apos", "nbsp" };
	static final String ENTITY_CHARS = "&<>\"'\u00a0";

	/**
	 * Each byte is read as one char (ISO-8859-1). SimplePrintStream writes the low eight bits of
	 * each char, so the bytes come out as they went in, whatever the page's encoding.
	 */
	public HtmlStreamTokenizer(InputStream in)
	{
		this(new InputStreamReader(in, Charset.forName("ISO-8859-1")));
	}

	public HtmlStreamTokenizer(Reader in)
	{
		m_reader = in;
	}

	/**
	 * Reads the next token.
	 *
	 * @return the token type, -1 at the end
	 */
	public int nextToken() throws IOException
	{
		if (m_buf == null)
		{
			CharArrayWriter writer = new CharArrayWriter();
			char[] chunk = new char[4096];
			int count;
			while ((count = m_reader.read(chunk)) != -1)
			{
				writer.write(chunk, 0, count);
			}
			m_buf = writer.toCharArray();
		}
		m_isCDATA = false;
		int end;
		if (m_cdataEndTag != null)
		{
			readCDATAEndTag();
		}
		else if (m_pos >= m_buf.length)
		{
			// The values of the last token are left as they were. When a "<script>" is the last
			// thing in the input, HtmlContentFilter prints "<" + getStringValue() + ">" after
			// this, which then still gives the open tag.
			m_tokenType = -1;
			m_cdataEnd = null;
		}
		else if (m_cdataEnd != null)
		{
			readCDATA();
		}
		else if (startsWith("<!--") && (end = indexOf("-->", m_pos + 4)) >= 0)
		{
			setToken(-4, m_pos + 4, end, end + 3);
		}
		else if (startsWith("<![CDATA[") && (end = indexOf("]]>", m_pos + 9)) >= 0)
		{
			// HtmlContentFilter wraps the raw string in "<![CDATA[" and "]]>" again.
			setToken(-2, m_pos + 9, end, end + 3);
			m_rawString = m_stringValue.toString();
			m_isCDATA = true;
		}
		else if (isTagStart(m_pos) && (end = findTagEnd(m_pos + 1)) >= 0)
		{
			setToken(-3, m_pos + 1, end, end + 1);
		}
		else
		{
			end = indexOf("<", m_pos + 1);
			if (end < 0)
			{
				end = m_buf.length;
			}
			setToken(-2, m_pos, end, end);
		}
		return m_tokenType;
	}

	/**
	 * Makes the token from m_pos to tokenEnd, with the value from valueStart to valueEnd.
	 */
	void setToken(int type, int valueStart, int valueEnd, int tokenEnd)
	{
		m_tokenType = type;
		m_rawString = new String(m_buf, m_pos, tokenEnd - m_pos);
		m_stringValue.setLength(0);
		m_stringValue.append(m_buf, valueStart, valueEnd - valueStart);
		m_pos = tokenEnd;
	}

	/**
	 * Reads the body up to the end token given to enterCDATAMode(), as a text token with
	 * isCDATA() true. An empty body gives an empty text token with isCDATA() false that leaves
	 * the string value as it was, the open tag's text. HtmlContentFilter then writes the open tag
	 * through its general tag output, which also records a changed tag such as a fixed
	 * &lt;script src&gt;. (With an empty CDATA token it would write "&lt;&gt;".)
	 */
	void readCDATA()
	{
		int end = m_pos;
		while (end < m_buf.length && !isCDATAEnd(end))
		{
			end++;
		}
		m_tokenType = -2;
		m_rawString = new String(m_buf, m_pos, end - m_pos);
		if (end > m_pos)
		{
			m_isCDATA = true;
			m_stringValue.setLength(0);
			m_stringValue.append(m_rawString);
		}
		if (end < m_buf.length)
		{
			m_cdataEndTag = new String(m_buf, end, m_cdataEnd.length);
			end += m_cdataEnd.length;
		}
		m_pos = end;
		m_cdataEnd = null;
	}

	/**
	 * Makes the end tag after a CDATA mode body. Its string value is the text between '<' and
	 * '>'. Its raw string is "</" + end token without '<' + ">", e.g. "<//script>": the form
	 * HtmlContentFilter writes out, as "</script>", after the body. Anything between the name
	 * and '>' is not kept in the raw string.
	 */
	void readCDATAEndTag()
	{
		int end = indexOf(">", m_pos);
		int tokenEnd = (end < 0) ? m_buf.length : end + 1;
		if (end < 0)
		{
			end = m_buf.length;
		}
		m_tokenType = -3;
		m_rawString = "</" + m_cdataEndTag.substring(1) + ">";
		m_stringValue.setLength(0);
		m_stringValue.append(m_cdataEndTag.substring(1));
		m_stringValue.append(m_buf, m_pos, end - m_pos);
		m_pos = tokenEnd;
		m_cdataEndTag = null;
	}

	boolean isCDATAEnd(int index)
	{
		int length = m_cdataEnd.length;
		if (index + length > m_buf.length)
		{
			return false;
		}
		for (int i = 0; i < length; i++)
		{
			char c = m_buf[index + i];
			char e = m_cdataEnd[i];
			if (c != e && !(m_cdataIgnoreCase && Character.toLowerCase(c) == Character.toLowerCase(e)))
			{
				return false;
			}
		}
		// "</scripts" does not end a script.
		if (index + length == m_buf.length)
		{
			return true;
		}
		char next = m_buf[index + length];
		return next == '>' || next == '/' || Character.isWhitespace(next);
	}

	boolean startsWith(String s)
	{
		return m_pos + s.length() <= m_buf.length
			&& new String(m_buf, m_pos, s.length()).equals(s);
	}

	int indexOf(String s, int from)
	{
		int last = m_buf.length - s.length();
		for (int i = from; i <= last; i++)
		{
			int j = 0;
			while (j < s.length() && m_buf[i + j] == s.charAt(j))
			{
				j++;
			}
			if (j == s.length())
			{
				return i;
			}
		}
		return -1;
	}

	boolean isTagStart(int index)
	{
		if (m_buf[index] != '<' || index + 1 >= m_buf.length)
		{
			return false;
		}
		char c = m_buf[index + 1];
		if (c == '/')
		{
			return index + 2 < m_buf.length && Character.isLetter(m_buf[index + 2]);
		}
		return Character.isLetter(c) || c == '!' || c == '?';
	}

	/**
	 * @return the index of the '>' that closes the tag, or -1. A value quoted right after '='
	 * may hold '>', unless its quote is never closed.
	 */
	int findTagEnd(int from)
	{
		boolean afterEquals = false;
		for (int i = from; i < m_buf.length; i++)
		{
			char c = m_buf[i];
			if (c == '>')
			{
				return i;
			}
			if (afterEquals && (c == '"' || c == '\''))
			{
				int close = indexOf(String.valueOf(c), i + 1);
				if (close >= 0)
				{
					i = close;
				}
				afterEquals = false;
			}
			else if (c == '=')
			{
				afterEquals = true;
			}
			else if (!Character.isWhitespace(c))
			{
				afterEquals = false;
			}
		}
		return -1;
	}

	public int getTokenType()
	{
		return m_tokenType;
	}

	/**
	 * @return the token's text as it stood in the source (see the class comment for the two
	 * exceptions)
	 */
	public String getRawString()
	{
		return m_rawString;
	}

	/**
	 * @return for a tag the text between '&lt;' and '&gt;', for a comment the text between
	 * "&lt;!--" and "--&gt;", otherwise the text (see readCDATA() for an empty CDATA mode body)
	 */
	public StringBuffer getStringValue()
	{
		return m_stringValue;
	}

	public boolean isCDATA()
	{
		return m_isCDATA;
	}

	/**
	 * Makes the next token everything up to the end token, e.g. "&lt;/script", unparsed, and the
	 * token after that the end tag (see readCDATA() and readCDATAEndTag()). The end token counts
	 * only when '&gt;', '/', a space or the end of the input follows it.
	 *
	 * @param endToken the end token, "&lt;/" and a tag name
	 * @param ignoreCase true to match the end token ignoring case
	 */
	public void enterCDATAMode(char[] endToken, boolean ignoreCase)
	{
		m_cdataEnd = endToken;
		m_cdataIgnoreCase = ignoreCase;
	}

	/**
	 * Parses the text of a tag (the string value of a tag token) into the given tag.
	 * Parameters keep their source order and their values as written, without the quotes.
	 * A repeated parameter is dropped.
	 *
	 * @throws HtmlException if the text does not start with a name (or "/" and a name) that
	 * starts with a letter, as for "!DOCTYPE" or "?xml"
	 */
	public void parseTag(StringBuffer tagText, HtmlTag tag) throws HtmlException
	{
		String s = tagText.toString();
		int length = s.length();
		boolean isEndTag = length > 0 && s.charAt(0) == '/';
		int i = isEndTag ? 1 : 0;
		int start = i;
		while (i < length && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '/')
		{
			i++;
		}
		if (i == start || !Character.isLetter(s.charAt(start)))
		{
			throw new HtmlException("Not a tag: <" + s + ">");
		}
		tag.reset(s.substring(start, i), isEndTag);

		while (true)
		{
			boolean slash = false;
			while (i < length && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '/'))
			{
				slash = slash || s.charAt(i) == '/';
				i++;
			}
			if (i >= length)
			{
				tag.m_isEmptyTag = slash;
				break;
			}
			start = i++;
			while (i < length && !Character.isWhitespace(s.charAt(i))
				&& s.charAt(i) != '=' && s.charAt(i) != '/')
			{
				i++;
			}
			String name = s.substring(start, i);
			String value = null;
			int j = i;
			while (j < length && Character.isWhitespace(s.charAt(j)))
			{
				j++;
			}
			if (j < length && s.charAt(j) == '=')
			{
				i = j + 1;
				while (i < length && Character.isWhitespace(s.charAt(i)))
				{
					i++;
				}
				char quote = (i < length) ? s.charAt(i) : ' ';
				if (quote == '"' || quote == '\'')
				{
					int close = s.indexOf(quote, i + 1);
					if (close < 0)
					{
						close = length;
					}
					value = s.substring(i + 1, close);
					i = close + 1;
				}
				else
				{
					start = i;
					while (i < length && !Character.isWhitespace(s.charAt(i)))
					{
						i++;
					}
					value = s.substring(start, i);
				}
			}
			if (tag.indexOfParam(name) < 0)
			{
				tag.m_paramNames.addElement(name);
				tag.m_paramValues.addElement(value);
			}
		}
	}

	/**
	 * Replaces the entities &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; &amp;nbsp; and
	 * numeric ones (&amp;#39; &amp;#x27;) with their characters. Anything else is left as is.
	 */
	public static String unescape(String s)
	{
		if (s == null || s.indexOf('&') < 0)
		{
			return s;
		}
		StringBuffer buf = new StringBuffer(s.length());
		int i = 0;
		while (i < s.length())
		{
			char c = s.charAt(i);
			int semi = (c == '&') ? s.indexOf(';', i + 1) : -1;
			if (semi > i + 1 && semi - i <= 10)
			{
				String entity = s.substring(i + 1, semi);
				String text = null;
				if (entity.charAt(0) == '#')
				{
					try
					{
						boolean hex = entity.length() > 1 && Character.toLowerCase(entity.charAt(1)) == 'x';
						int code = hex ? Integer.parseInt(entity.substring(2), 16)
							: Integer.parseInt(entity.substring(1));
						text = new String(Character.toChars(code));
					}
					catch (IllegalArgumentException e)
					{
						// not a number or not a character: left as is
					}
				}
				for (int n = 0; n < ENTITY_NAMES.length; n++)
				{
					if (ENTITY_NAMES[n].equals(entity))
					{
						text = ENTITY_CHARS.substring(n, n + 1);
					}
				}
				if (text != null)
				{
					buf.append(text);
					i = semi + 1;
					continue;
				}
			}
			buf.append(c);
			i++;
		}
		return buf.toString();
	}
}
