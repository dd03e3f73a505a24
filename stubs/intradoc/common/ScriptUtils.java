/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

/**
 * Conversions of script values (String, Long, Double, Boolean) for script extensions.
 */
public class ScriptUtils
{
	/** The value as text: null stays null, a Boolean is "1" or "0". */
	public static String getDisplayString(Object value, ExecutionContext cxt)
	{
		if (value == null)
		{
			return null;
		}
		if (value instanceof Boolean)
		{
			return ((Boolean) value).booleanValue() ? "1" : "0";
		}
		if (value instanceof Double || value instanceof Float)
		{
			double d = ((Number) value).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
			{
				return Long.toString((long) d);
			}
			return Double.toString(d);
		}
		return value.toString();
	}

	/** The value as a number: a Boolean is 1 or 0, text that is not a number is 0. */
	public static long getLongVal(Object value, ExecutionContext cxt)
	{
		if (value == null)
		{
			return 0;
		}
		if (value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		if (value instanceof Boolean)
		{
			return ((Boolean) value).booleanValue() ? 1 : 0;
		}
		String text = value.toString().trim();
		try
		{
			return Long.parseLong(text);
		}
		catch (NumberFormatException e)
		{
			try
			{
				return (long) Double.parseDouble(text);
			}
			catch (NumberFormatException e2)
			{
				return 0;
			}
		}
	}
}
