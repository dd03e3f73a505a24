/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

/** The server log. */
public class Log
{
	/** Logs a warning (one line on stderr). */
	public static void warnEx(String msg, String app)
	{
		SystemUtils.warningEx(null, msg, app);
	}
}
