/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import intradoc.server.Service;

/**
 * The string table and the locales. m_strings maps a key to its text, where {1}, {2}...
 * stand for the arguments (the server start fills it from the definition); a key may also
 * be given per language as "&lt;language&gt;.key" (e.g. "de.key"). There are two locales:
 * "English-US" (language "en"), which is the system locale, and "Deutsch" (language "de").
 */
public class LocaleResources
{
	public static final String SYSTEM_LOCALE_NAME = "English-US";

	public static Hashtable m_locales = new Hashtable();

	public static Map m_strings = new Hashtable();

	static
	{
		m_locales.put(SYSTEM_LOCALE_NAME, new IdcLocale(SYSTEM_LOCALE_NAME, "en"));
		m_locales.put("Deutsch", new IdcLocale("Deutsch", "de"));
		// The server's own strings; "de.key" is the German text of key.
		String[] own = { "wwYes", "Yes", "de.wwYes", "Ja", "wwNo", "No", "de.wwNo", "Nein" };
		for (int i = 0; i < own.length; i += 2)
		{
			m_strings.put(own[i], own[i + 1]);
		}
	}

	public static IdcLocale getLocale(String name)
	{
		if (name == null)
		{
			return null;
		}
		return (IdcLocale)m_locales.get(name);
	}

	/** The text of the key in the string table (an encoded "!key,..." message is rendered); null if missing. */
	public static String getString(String key, ExecutionContext cxt)
	{
		if (key == null)
		{
			return null;
		}
		if (key.startsWith("!"))
		{
			return localizeMessage(key, cxt);
		}
		return lookup(key);
	}

	/** The table's text for the key, else for "<language>.key" (e.g. "en.wwHello"); null if neither. */
	private static String lookup(String key)
	{
		Object value = m_strings.get(key);
		if (value == null)
		{
			value = m_strings.get(getSystemLocale().m_languageId + "." + key);
		}
		return (value == null) ? null : value.toString();
	}

	public static String getStringInternal(String key)
	{
		return getString(key, null);
	}

	public static IdcLocale getSystemLocale()
	{
		IdcLocale locale = getLocale(SYSTEM_LOCALE_NAME);
		if (locale == null)
		{
			locale = new IdcLocale(SYSTEM_LOCALE_NAME, "en");
			m_locales.put(SYSTEM_LOCALE_NAME, locale);
		}
		return locale;
	}

	/** The user's date format: "M/d/yy h:mm a", dates only "M/d/yy". */
	public static IdcDateFormat getUserDateFormat(Service service)
	{
		return new IdcDateFormat("M/d/yy h:mm a", "M/d/yy");
	}

	/**
	 * Renders an encoded message ("!key,arg1,arg2" segments, see LocaleUtils): each key's
	 * text from the string table with {1}, {2}... replaced by the arguments, or the key
	 * itself when the table lacks it; literal segments as they are. Segments are joined
	 * with a space. Text that is not encoded is returned as it is.
	 */
	public static String localizeMessage(String msg, ExecutionContext cxt)
	{
		if (msg == null)
		{
			return null;
		}
		if (!msg.startsWith("!"))
		{
			return msg;
		}
		StringBuilder buf = new StringBuilder();
		for (List<String> segment : LocaleUtils.decodeMessage(msg))
		{
			String text;
			String key = segment.get(0);
			if (key.equals("$"))
			{
				text = (segment.size() > 1) ? segment.get(1) : "";
			}
			else
			{
				String format = lookup(key);
				text = (format == null) ? key : substitute(format, segment);
			}
			if (text.length() == 0)
			{
				continue;
			}
			if (buf.length() > 0)
			{
				buf.append(' ');
			}
			buf.append(text);
		}
		return buf.toString();
	}

	/** Replaces {N} (and {N...} with a suffix such as {1q}) by argument N (segment element N). */
	private static String substitute(String format, List<String> segment)
	{
		StringBuilder buf = new StringBuilder(format.length() + 32);
		int len = format.length();
		for (int i = 0; i < len; i++)
		{
			char c = format.charAt(i);
			if (c == '{')
			{
				int close = format.indexOf('}', i);
				if (close > i + 1 && Character.isDigit(format.charAt(i + 1)))
				{
					int end = i + 1;
					while (end < close && Character.isDigit(format.charAt(end)))
					{
						end++;
					}
					int n = Integer.parseInt(format.substring(i + 1, end));
					String arg = (n < segment.size()) ? segment.get(n) : "";
					if (arg.startsWith("!"))
					{
						arg = localizeMessage(arg, null);
					}
					buf.append(arg);
					i = close;
					continue;
				}
			}
			buf.append(c);
		}
		return buf.toString();
	}
}
