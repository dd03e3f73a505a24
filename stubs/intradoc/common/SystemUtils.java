/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import intradoc.data.*;
import intradoc.indexer.*;
import intradoc.jdbc.*;
import intradoc.provider.*;
import intradoc.resource.*;
import intradoc.server.*;
import intradoc.server.archive.*;
import intradoc.server.proxy.*;
import intradoc.server.schema.*;
import intradoc.server.script.*;
import intradoc.server.utils.*;
import intradoc.shared.*;
import intradoc.shared.schema.*;
import intradoc.shared.workflow.*;
import intradoc.zip.*;

public class SystemUtils
{
	public static boolean m_verbose;

	public static void dumpException(String a0, Throwable a1)
	{
	}

	public static void error(Throwable a0, String a1)
	{
	}

	public static void errorEx(Throwable a0, String a1, String a2)
	{
	}

	public static String getProductCopyright()
	{
		return null;
	}

	public static String getProductThirdParty()
	{
		return null;
	}

	public static String getProductVersion()
	{
		return null;
	}

	public static String getProductVersionInfo()
	{
		return null;
	}

	public static void info(String a0)
	{
	}

	public static void infoEx(String a0, String a1)
	{
	}

	public static boolean isActiveTrace(String a0)
	{
		return false;
	}

	public static boolean isOlderVersion(String a0, String a1)
	{
		return false;
	}

	public static void trace(String a0, String a1)
	{
	}

	public static void traceDumpException(String a0, String a1, Throwable a2)
	{
	}

	public static void warn(Throwable a0, String a1)
	{
	}

	public static void warning(Throwable a0, String a1)
	{
	}

	public static void warningEx(Throwable a0, String a1, String a2)
	{
	}
}
