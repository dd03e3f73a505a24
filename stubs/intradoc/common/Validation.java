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

public class Validation
{
	public static int checkUrlFileSegment(String a0)
	{
		return 0;
	}

	public static boolean isAlphaNum(char a0)
	{
		return false;
	}
}
