/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

/** Number parsing with defaults (null, empty or bad text gives the default). */
public class NumberUtils
{
	public static double parseDouble(String str, double defaultValue)
	{
		if (str == null)
		{
			return defaultValue;
		}
		try
		{
			return Double.parseDouble(str.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static int parseInteger(String str, int defaultValue)
	{
		if (str == null)
		{
			return defaultValue;
		}
		try
		{
			return Integer.parseInt(str.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static long parseLong(String str, long defaultValue)
	{
		if (str == null)
		{
			return defaultValue;
		}
		try
		{
			return Long.parseLong(str.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
}
