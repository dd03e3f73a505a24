/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date format over a java.text pattern. The no-arg form is the ODBC format
 * ({ts 'yyyy-MM-dd HH:mm:ss.SSS'}). Parsing is lenient about the ODBC wrapping: it accepts
 * {ts '...'}, {d '...'} or the bare text, with or without seconds and milliseconds, as well
 * as the format's own pattern.
 */
public class IdcDateFormat
{
	/** The pattern of the ODBC format. */
	public static final String ODBC_PATTERN = "{ts 'yyyy-MM-dd HH:mm:ss.SSS'}";

	private static final String[] ODBC_PARSE_PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	private final String m_pattern;

	private final String m_datePattern;

	public IdcDateFormat()
	{
		this(ODBC_PATTERN, "{d 'yyyy-MM-dd'}");
	}

	/** A format with the pattern for dates with time and the one for dates only. */
	public IdcDateFormat(String pattern, String datePattern)
	{
		m_pattern = pattern;
		m_datePattern = (datePattern != null) ? datePattern : pattern;
	}

	public String format(Date date, Object options)
	{
		if (date == null)
		{
			return "";
		}
		return new SimpleDateFormat(toJavaPattern(m_pattern)).format(date);
	}

	public String formatDateOnly(Date date, Object options)
	{
		if (date == null)
		{
			return "";
		}
		return new SimpleDateFormat(toJavaPattern(m_datePattern)).format(date);
	}

	public Date parseDate(String text, Object options, Object extra) throws ParseStringException
	{
		if (text == null || text.trim().length() == 0)
		{
			throw new ParseStringException("No date to parse.");
		}
		String value = text.trim();
		Date date = tryParse(value, toJavaPattern(m_pattern));
		if (date == null)
		{
			date = tryParse(value, toJavaPattern(m_datePattern));
		}
		if (date == null)
		{
			String bare = value;
			if (bare.startsWith("{"))
			{
				int open = bare.indexOf('\'');
				int close = bare.lastIndexOf('\'');
				if (open >= 0 && close > open)
				{
					bare = bare.substring(open + 1, close);
				}
			}
			bare = bare.replace('T', ' ').trim();
			for (String pattern : ODBC_PARSE_PATTERNS)
			{
				date = tryParse(bare, pattern);
				if (date != null)
				{
					break;
				}
			}
		}
		if (date == null)
		{
			throw new ParseStringException("Unable to parse the date '" + text + "'.");
		}
		return date;
	}

	private static Date tryParse(String text, String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = format.parse(text, pos);
		if (date == null || pos.getIndex() != text.length())
		{
			return null;
		}
		return date;
	}

	/** Quotes the ODBC wrapping ({ts '...'}) so that SimpleDateFormat takes it literally. */
	private static String toJavaPattern(String pattern)
	{
		if (pattern.startsWith("{"))
		{
			int open = pattern.indexOf('\'');
			int close = pattern.lastIndexOf('\'');
			if (open >= 0 && close > open)
			{
				return "'" + pattern.substring(0, open) + "'''" + pattern.substring(open + 1, close) + "'''"
					+ pattern.substring(close + 1) + "'";
			}
		}
		return pattern;
	}

	public String toString()
	{
		return m_pattern;
	}
}
