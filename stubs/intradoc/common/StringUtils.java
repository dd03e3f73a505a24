/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * String helpers. The host's list format separates values with a separator character;
 * the escape character before a separator (or before itself) makes it literal, e.g. with
 * ',' and '\\': "a,b\\,c" is ["a", "b,c"]. When the escape is the separator, a doubled
 * separator is a literal one.
 */
public class StringUtils
{
	/** Puts the escape character before each occurrence of ch and of the escape itself. */
	public static String addEscapeChars(String str, char ch, char esc)
	{
		if (str == null)
		{
			return null;
		}
		StringBuilder buf = new StringBuilder(str.length() + 8);
		int len = str.length();
		for (int i = 0; i < len; i++)
		{
			char c = str.charAt(i);
			if (c == ch || c == esc)
			{
				buf.append(esc);
			}
			buf.append(c);
		}
		return buf.toString();
	}

	/** Splits str[start, end) on the separator (honouring the escape) and appends the values to the list. */
	public static List appendListFromSequence(ArrayList list, String str, int start, int end, char sep, char esc, int flags)
	{
		if (list == null)
		{
			list = new ArrayList();
		}
		if (str == null || start >= end)
		{
			return list;
		}
		list.addAll(split(str.substring(start, Math.min(end, str.length())), sep, esc, true, false));
		return list;
	}

	public static String[] convertToArray(Vector v)
	{
		if (v == null)
		{
			return new String[0];
		}
		String[] result = new String[v.size()];
		for (int i = 0; i < result.length; i++)
		{
			Object obj = v.elementAt(i);
			result[i] = (obj == null) ? null : obj.toString();
		}
		return result;
	}

	/** "1", "true", "yes", "t", "y" are true; "0", "false", "no", "f", "n" are false (any case); else the default. */
	public static boolean convertToBool(String str, boolean defaultValue)
	{
		if (str == null)
		{
			return defaultValue;
		}
		String s = str.trim().toLowerCase();
		if (s.equals("1") || s.equals("true") || s.equals("yes") || s.equals("t") || s.equals("y"))
		{
			return true;
		}
		if (s.equals("0") || s.equals("false") || s.equals("no") || s.equals("f") || s.equals("n"))
		{
			return false;
		}
		return defaultValue;
	}

	/** Doubles the single quotes so that the value can sit inside '...' in a query. */
	public static String createQuotableString(String str)
	{
		if (str == null)
		{
			return null;
		}
		return str.replace("'", "''");
	}

	/** Joins the values with the separator, escaping separators (and escapes) inside them: the inverse of parseArray. */
	public static String createString(Vector v, char sep, char esc)
	{
		if (v == null)
		{
			return "";
		}
		StringBuilder buf = new StringBuilder();
		int size = v.size();
		for (int i = 0; i < size; i++)
		{
			if (i > 0)
			{
				buf.append(sep);
			}
			Object obj = v.elementAt(i);
			String value = (obj == null) ? "" : obj.toString();
			int len = value.length();
			for (int j = 0; j < len; j++)
			{
				char c = value.charAt(j);
				if (c == sep || c == esc)
				{
					buf.append(esc);
				}
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/** Undoes encodeHttpHeaderStyle: %XX sequences are UTF-8 bytes. */
	public static String decodeHttpHeaderStyle(String str) throws CharConversionException
	{
		if (str == null || str.indexOf('%') < 0)
		{
			return str;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int len = str.length();
		for (int i = 0; i < len; i++)
		{
			char c = str.charAt(i);
			if (c == '%')
			{
				if (i + 2 >= len)
				{
					throw new CharConversionException("Bad escape sequence in '" + str + "'.");
				}
				int hi = Character.digit(str.charAt(i + 1), 16);
				int lo = Character.digit(str.charAt(i + 2), 16);
				if (hi < 0 || lo < 0)
				{
					throw new CharConversionException("Bad escape sequence in '" + str + "'.");
				}
				bytes.write(hi * 16 + lo);
				i += 2;
			}
			else
			{
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				bytes.write(b, 0, b.length);
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Decodes the XML entities (&amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; &amp;#N; &amp;#xN;) in chars[start, end). */
	public static String decodeXmlEscapeSequence(char[] chars, int start, int end)
	{
		if (chars == null)
		{
			return null;
		}
		StringBuilder buf = new StringBuilder(end - start);
		for (int i = start; i < end; i++)
		{
			char c = chars[i];
			if (c == '&')
			{
				int semi = -1;
				for (int j = i + 1; j < end && j < i + 12; j++)
				{
					if (chars[j] == ';')
					{
						semi = j;
						break;
					}
				}
				if (semi > 0)
				{
					String entity = new String(chars, i + 1, semi - i - 1);
					String decoded = decodeEntity(entity);
					if (decoded != null)
					{
						buf.append(decoded);
						i = semi;
						continue;
					}
				}
			}
			buf.append(c);
		}
		return buf.toString();
	}

	private static String decodeEntity(String entity)
	{
		if (entity.equals("lt"))
		{
			return "<";
		}
		if (entity.equals("gt"))
		{
			return ">";
		}
		if (entity.equals("amp"))
		{
			return "&";
		}
		if (entity.equals("quot"))
		{
			return "\"";
		}
		if (entity.equals("apos"))
		{
			return "'";
		}
		if (entity.startsWith("#"))
		{
			try
			{
				int code;
				if (entity.startsWith("#x") || entity.startsWith("#X"))
				{
					code = Integer.parseInt(entity.substring(2), 16);
				}
				else
				{
					code = Integer.parseInt(entity.substring(1));
				}
				return new String(Character.toChars(code));
			}
			catch (RuntimeException e)
			{
				return null;
			}
		}
		return null;
	}

	/**
	 * Escapes for a header or URL: characters other than letters, digits and
	 * "-_.~/:@!*'()" become %XX of their UTF-8 bytes.
	 */
	public static String encodeHttpHeaderStyle(String str, boolean isStrict)
	{
		if (str == null)
		{
			return null;
		}
		StringBuilder buf = new StringBuilder(str.length() + 16);
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		for (byte b : bytes)
		{
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| "-_.~/:@!*'()".indexOf(c) >= 0)
			{
				buf.append((char)c);
			}
			else
			{
				buf.append('%');
				buf.append(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
				buf.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			}
		}
		return buf.toString();
	}

	/** XML-escapes &amp; &lt; &gt; &quot; and ' (the mode is not used). */
	public static String encodeXmlEscapeSequence(String str, String mode)
	{
		if (str == null)
		{
			return null;
		}
		StringBuilder buf = new StringBuilder(str.length() + 16);
		int len = str.length();
		for (int i = 0; i < len; i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			case '\'':
				buf.append("&#39;");
				break;
			default:
				buf.append(c);
				break;
			}
		}
		return buf.toString();
	}

	public static int findStringIndexEx(String[] list, String str, boolean ignoreCase)
	{
		if (list == null || str == null)
		{
			return -1;
		}
		for (int i = 0; i < list.length; i++)
		{
			if (ignoreCase ? str.equalsIgnoreCase(list[i]) : str.equals(list[i]))
			{
				return i;
			}
		}
		return -1;
	}

	/** The bytes of the string in the named encoding (UTF-8 when the name is empty or unknown). */
	public static byte[] getBytes(String str, String encoding)
	{
		if (str == null)
		{
			return null;
		}
		if (encoding != null && encoding.length() > 0)
		{
			try
			{
				return str.getBytes(encoding);
			}
			catch (UnsupportedEncodingException e)
			{
				// use UTF-8 below
			}
		}
		return str.getBytes(StandardCharsets.UTF_8);
	}

	/** Wildcard match of the value against the pattern ('*' any run, '?' one character). */
	public static boolean matchEx(String value, String pattern, boolean allowWildcards, boolean ignoreCase)
	{
		if (value == null || pattern == null)
		{
			return false;
		}
		if (ignoreCase)
		{
			value = value.toLowerCase();
			pattern = pattern.toLowerCase();
		}
		if (!allowWildcards)
		{
			return value.equals(pattern);
		}
		return wildcardMatch(value, 0, pattern, 0);
	}

	private static boolean wildcardMatch(String s, int si, String p, int pi)
	{
		int sLen = s.length();
		int pLen = p.length();
		int star = -1;
		int mark = 0;
		while (si < sLen)
		{
			if (pi < pLen && (p.charAt(pi) == '?' || p.charAt(pi) == s.charAt(si)))
			{
				si++;
				pi++;
			}
			else if (pi < pLen && p.charAt(pi) == '*')
			{
				star = pi++;
				mark = si;
			}
			else if (star >= 0)
			{
				pi = star + 1;
				si = ++mark;
			}
			else
			{
				return false;
			}
		}
		while (pi < pLen && p.charAt(pi) == '*')
		{
			pi++;
		}
		return pi == pLen;
	}

	/** Splits the list text into trimmed values, removing the escapes: "a,b\\,c" gives ["a", "b,c"]. */
	public static Vector parseArray(String str, char sep, char esc)
	{
		return split(str, sep, esc, true, true);
	}

	/**
	 * As parseArray; the flag says whether the escape characters are removed from the
	 * values (false keeps them, only not splitting at escaped separators).
	 */
	public static Vector parseArrayEx(String str, char sep, char esc, boolean removeEscapes)
	{
		return split(str, sep, esc, removeEscapes, true);
	}

	private static Vector split(String str, char sep, char esc, boolean removeEscapes, boolean trim)
	{
		Vector result = new Vector();
		if (str == null || str.length() == 0)
		{
			return result;
		}
		StringBuilder buf = new StringBuilder();
		int len = str.length();
		for (int i = 0; i < len; i++)
		{
			char c = str.charAt(i);
			if (c == esc && i + 1 < len && (str.charAt(i + 1) == sep || str.charAt(i + 1) == esc))
			{
				if (!removeEscapes)
				{
					buf.append(c);
				}
				buf.append(str.charAt(++i));
			}
			else if (c == sep)
			{
				result.addElement(trim ? buf.toString().trim() : buf.toString());
				buf.setLength(0);
			}
			else
			{
				buf.append(c);
			}
		}
		result.addElement(trim ? buf.toString().trim() : buf.toString());
		return result;
	}

	public static String removeWhitespace(String str)
	{
		if (str == null)
		{
			return null;
		}
		StringBuilder buf = new StringBuilder(str.length());
		int len = str.length();
		for (int i = 0; i < len; i++)
		{
			char c = str.charAt(i);
			if (!Character.isWhitespace(c))
			{
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/** URL-encodes the string (UTF-8; a space becomes "+"). */
	public static String urlEncode(String str)
	{
		if (str == null)
		{
			return null;
		}
		return URLEncoder.encode(str, StandardCharsets.UTF_8);
	}
}
