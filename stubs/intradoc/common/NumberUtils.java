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

public class NumberUtils
{
	public static double parseDouble(String a0, double a1)
	{
		return 0;
	}

	public static int parseInteger(String a0, int a1)
	{
		return 0;
	}

	public static long parseLong(String a0, long a1)
	{
		return 0;
	}
}
