/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Encoded messages and ODBC dates.
 *
 * An encoded message is "!key,arg1,arg2" (in each argument '\', ',' and '!' are escaped
 * with '\'), followed by the prior message, if any. A prior message that is plain text
 * (does not start with '!') is added as "!$text", the form of a literal segment.
 * LocaleResources.localizeMessage renders it.
 */
public class LocaleUtils
{
	public static IdcDateFormat m_odbcDateFormat = new IdcDateFormat();

	public static String encodeMessage(String key, String priorMsg)
	{
		return encode(key, priorMsg, new Object[0]);
	}

	/** The argument may be an array, whose elements are then the arguments. */
	public static String encodeMessage(String key, String priorMsg, Object arg1)
	{
		if (arg1 instanceof Object[])
		{
			return encode(key, priorMsg, (Object[])arg1);
		}
		return encode(key, priorMsg, new Object[] { arg1 });
	}

	public static String encodeMessage(String key, String priorMsg, Object arg1, Object arg2)
	{
		return encode(key, priorMsg, new Object[] { arg1, arg2 });
	}

	public static String encodeMessage(String key, String priorMsg, Object arg1, Object arg2, Object arg3)
	{
		return encode(key, priorMsg, new Object[] { arg1, arg2, arg3 });
	}

	private static String encode(String key, String priorMsg, Object[] args)
	{
		StringBuilder buf = new StringBuilder();
		if (key != null)
		{
			buf.append('!');
			buf.append(key);
			for (Object arg : args)
			{
				buf.append(',');
				buf.append(escapeArg((arg == null) ? "" : arg.toString()));
			}
		}
		if (priorMsg != null && priorMsg.length() > 0)
		{
			if (priorMsg.charAt(0) != '!')
			{
				buf.append("!$");
				buf.append(escapeArg(priorMsg));
			}
			else
			{
				buf.append(priorMsg);
			}
		}
		return buf.toString();
	}

	private static String escapeArg(String arg)
	{
		StringBuilder buf = new StringBuilder(arg.length());
		int len = arg.length();
		for (int i = 0; i < len; i++)
		{
			char c = arg.charAt(i);
			if (c == '\\' || c == ',' || c == '!')
			{
				buf.append('\\');
			}
			buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * Splits an encoded message into its segments, each a list: the key (or "$" for a
	 * literal segment) then the arguments, unescaped. Text before the first '!' is a
	 * literal segment.
	 */
	static List<List<String>> decodeMessage(String msg)
	{
		List<List<String>> segments = new ArrayList<List<String>>();
		if (msg == null || msg.length() == 0)
		{
			return segments;
		}
		List<String> current = null;
		StringBuilder part = new StringBuilder();
		boolean isLiteral = false;
		int len = msg.length();
		int i = 0;
		if (msg.charAt(0) != '!')
		{
			current = new ArrayList<String>();
			current.add("$");
			isLiteral = true;
		}
		for (; i < len; i++)
		{
			char c = msg.charAt(i);
			if (c == '\\' && i + 1 < len)
			{
				part.append(msg.charAt(++i));
			}
			else if (c == '!')
			{
				if (current != null)
				{
					current.add(part.toString());
					segments.add(current);
				}
				current = new ArrayList<String>();
				part.setLength(0);
				isLiteral = (i + 1 < len && msg.charAt(i + 1) == '$');
				if (isLiteral)
				{
					current.add("$");
					i++;
				}
			}
			else if (c == ',' && !isLiteral)
			{
				current.add(part.toString());
				part.setLength(0);
			}
			else
			{
				part.append(c);
			}
		}
		if (current != null)
		{
			current.add(part.toString());
			segments.add(current);
		}
		return segments;
	}

	/** The date in the ODBC format, e.g. {ts '2024-05-01 13:45:00.000'}. */
	public static String formatODBC(Date date)
	{
		return m_odbcDateFormat.format(date, null);
	}
}
