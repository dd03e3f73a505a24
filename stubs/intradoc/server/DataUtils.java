/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import intradoc.data.DataBinder;

/** Typed reads of binder values. */
public class DataUtils
{
	/** The value from anywhere in the binder (locals, result sets, environment) as a boolean. */
	public static boolean getBoolean(DataBinder binder, String name, boolean defaultValue)
	{
		return toBoolean(binder == null ? null : binder.getAllowMissing(name), defaultValue);
	}

	public static boolean getLocalBoolean(DataBinder binder, String name, boolean defaultValue)
	{
		return toBoolean(binder == null ? null : binder.getLocal(name), defaultValue);
	}

	public static int getLocalInteger(DataBinder binder, String name, int defaultValue)
	{
		String value = binder == null ? null : binder.getLocal(name);
		if (value == null)
		{
			return defaultValue;
		}
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	protected static boolean toBoolean(String value, boolean defaultValue)
	{
		if (value == null || value.length() == 0)
		{
			return defaultValue;
		}
		char ch = Character.toLowerCase(value.charAt(0));
		if (ch == '1' || ch == 't' || ch == 'y')
		{
			return true;
		}
		if (ch == '0' || ch == 'f' || ch == 'n')
		{
			return false;
		}
		return defaultValue;
	}
}
