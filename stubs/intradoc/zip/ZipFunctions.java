/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.zip;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import intradoc.common.*;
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

public class ZipFunctions
{
	public static String[] ZIP_FILE_COLUMNS;

	public static void createZipFile(String a0, DataResultSet a1) throws ServiceException
	{
	}

	public static void extractFileFromZip(String a0, String a1, String a2) throws ServiceException
	{
	}

	public static void extractZipFiles(String a0, String a1) throws ServiceException
	{
	}

	public static Hashtable readZipFile(String a0) throws IOException, ServiceException
	{
		return null;
	}
}
