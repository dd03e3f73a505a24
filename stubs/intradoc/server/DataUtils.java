/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import intradoc.common.NumberUtils;
import intradoc.common.StringUtils;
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
		return NumberUtils.parseInteger(binder == null ? null : binder.getLocal(name), defaultValue);
	}

	protected static boolean toBoolean(String value, boolean defaultValue)
	{
		return StringUtils.convertToBool(value, defaultValue);
	}
}
