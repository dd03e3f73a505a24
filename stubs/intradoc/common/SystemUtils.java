/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import java.io.PrintStream;

import intradoc.shared.SharedObjects;

/**
 * Logging, tracing and the product version. Trace output goes to stderr only for the
 * active sections: those listed (comma-separated, "*" for all) in the configuration value
 * TraceSectionsList, or every section when m_verbose is true. Errors and warnings are
 * logged to stderr as one line each; info only when m_verbose.
 */
public class SystemUtils
{
	public static final String PRODUCT_VERSION = "11.1.1.9.0";

	public static boolean m_verbose;

	private static PrintStream out()
	{
		return System.err;
	}

	public static void dumpException(String section, Throwable t)
	{
		if (t == null)
		{
			return;
		}
		if (m_verbose || (section != null && isActiveTrace(section)))
		{
			synchronized (SystemUtils.class)
			{
				out().println("[" + ((section == null) ? "exception" : section) + "] " + t);
				t.printStackTrace(out());
			}
		}
	}

	public static void error(Throwable t, String msg)
	{
		log("Error", t, msg, null);
	}

	public static void errorEx(Throwable t, String msg, String app)
	{
		log("Error", t, msg, app);
	}

	public static String getProductCopyright()
	{
		return "csProductCopyright";
	}

	public static String getProductThirdParty()
	{
		return "csProductThirdParty";
	}

	public static String getProductVersion()
	{
		return PRODUCT_VERSION;
	}

	public static String getProductVersionInfo()
	{
		return PRODUCT_VERSION;
	}

	public static void info(String msg)
	{
		if (m_verbose)
		{
			log("Info", null, msg, null);
		}
	}

	public static void infoEx(String msg, String app)
	{
		if (m_verbose)
		{
			log("Info", null, msg, app);
		}
	}

	public static boolean isActiveTrace(String section)
	{
		if (m_verbose)
		{
			return true;
		}
		if (section == null)
		{
			return false;
		}
		String list = SharedObjects.getEnvironmentValue("TraceSectionsList");
		if (list == null || list.length() == 0)
		{
			return false;
		}
		for (String item : list.split(","))
		{
			String name = item.trim();
			if (name.equals("*") || name.equalsIgnoreCase(section))
			{
				return true;
			}
		}
		return false;
	}

	/** True when version is older than ref, comparing the dotted numbers in turn (missing parts count 0). */
	public static boolean isOlderVersion(String version, String ref)
	{
		if (version == null || ref == null)
		{
			return false;
		}
		String[] a = version.trim().split("[.\\-_ ]");
		String[] b = ref.trim().split("[.\\-_ ]");
		int len = Math.max(a.length, b.length);
		for (int i = 0; i < len; i++)
		{
			long x = (i < a.length) ? leadingNumber(a[i]) : 0;
			long y = (i < b.length) ? leadingNumber(b[i]) : 0;
			if (x != y)
			{
				return x < y;
			}
		}
		return false;
	}

	private static long leadingNumber(String part)
	{
		int end = 0;
		while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end)))
		{
			end++;
		}
		return (end == 0) ? 0 : Long.parseLong(part.substring(0, end));
	}

	public static void trace(String section, String msg)
	{
		if (isActiveTrace(section))
		{
			out().println("[" + section + "] " + msg);
		}
	}

	public static void traceDumpException(String section, String msg, Throwable t)
	{
		if (isActiveTrace(section))
		{
			synchronized (SystemUtils.class)
			{
				out().println("[" + section + "] " + msg);
				if (t != null)
				{
					t.printStackTrace(out());
				}
			}
		}
	}

	public static void warn(Throwable t, String msg)
	{
		log("Warning", t, msg, null);
	}

	public static void warning(Throwable t, String msg)
	{
		log("Warning", t, msg, null);
	}

	public static void warningEx(Throwable t, String msg, String app)
	{
		log("Warning", t, msg, app);
	}

	/** One line: "Kind [app]: message (cause)"; encoded messages are rendered. */
	private static void log(String kind, Throwable t, String msg, String app)
	{
		StringBuilder buf = new StringBuilder(kind);
		if (app != null)
		{
			buf.append(" [").append(app).append(']');
		}
		buf.append(": ");
		if (msg != null)
		{
			buf.append(LocaleResources.localizeMessage(msg, null));
		}
		if (t != null)
		{
			buf.append((msg != null) ? " (" : "(").append(t).append(')');
		}
		out().println(buf);
		if (t != null && m_verbose)
		{
			t.printStackTrace(out());
		}
	}
}
