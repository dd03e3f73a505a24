/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.data;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import intradoc.shared.SharedObjects;

/** Encodings, cookies and query strings. Java encoding names are the host's ("UTF8"). */
public class DataSerializeUtils
{
	/** The binder's m_javaEncoding, else the configured DataEncoding, else "UTF8". */
	public static String determineEncoding(DataBinder binder, Object options)
	{
		String encoding = (binder != null) ? binder.m_javaEncoding : null;
		if (encoding == null || encoding.length() == 0)
		{
			encoding = SharedObjects.getEnvironmentValue("DataEncoding");
		}
		if (encoding == null || encoding.length() == 0)
		{
			encoding = "UTF8";
		}
		return encoding;
	}

	/** The IANA name (lower case, e.g. "utf-8") of a Java encoding name; null if unknown. */
	public static String getIsoEncoding(String javaEncoding)
	{
		Charset charset = lookup(javaEncoding);
		return (charset == null) ? null : charset.name().toLowerCase();
	}

	/** The Java name of an IANA encoding name ("utf-8" gives "UTF8"); null if unknown. */
	public static String getJavaEncoding(String isoEncoding)
	{
		Charset charset = lookup(isoEncoding);
		if (charset == null)
		{
			return null;
		}
		if (charset.equals(StandardCharsets.UTF_8))
		{
			return "UTF8";
		}
		if (charset.equals(StandardCharsets.ISO_8859_1))
		{
			return "ISO8859_1";
		}
		return charset.name();
	}

	private static Charset lookup(String name)
	{
		if (name == null || name.trim().length() == 0)
		{
			return null;
		}
		try
		{
			return Charset.forName(name.trim());
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	/** The value of the named cookie in a Cookie header ("a=1; b=2"); null if absent. */
	public static String parseCookie(String header, String name)
	{
		if (header == null || name == null)
		{
			return null;
		}
		for (String part : header.split(";"))
		{
			String cookie = part.trim();
			int index = cookie.indexOf('=');
			String key = (index < 0) ? cookie : cookie.substring(0, index).trim();
			if (key.equals(name))
			{
				return (index < 0) ? "" : cookie.substring(index + 1).trim();
			}
		}
		return null;
	}

	/** Puts the name=value pairs of the query text (URL-decoded, split on the separator) as local values. */
	public static void parseLocalParameters(DataBinder binder, String query, String separator, Object options)
	{
		if (binder == null || query == null || query.length() == 0)
		{
			return;
		}
		if (separator == null || separator.length() == 0)
		{
			separator = "&";
		}
		int start = 0;
		while (start <= query.length())
		{
			int end = query.indexOf(separator, start);
			if (end < 0)
			{
				end = query.length();
			}
			String pair = query.substring(start, end);
			if (pair.length() > 0)
			{
				int index = pair.indexOf('=');
				String name = decode((index < 0) ? pair : pair.substring(0, index));
				String value = (index < 0) ? "" : decode(pair.substring(index + 1));
				if (name.length() > 0)
				{
					binder.putLocal(name, value);
				}
			}
			start = end + separator.length();
		}
	}

	private static String decode(String text)
	{
		try
		{
			return URLDecoder.decode(text, StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return text;
		}
	}
}
