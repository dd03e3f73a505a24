/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server.archive;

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
import intradoc.server.proxy.*;
import intradoc.server.schema.*;
import intradoc.server.script.*;
import intradoc.server.utils.*;
import intradoc.shared.*;
import intradoc.shared.schema.*;
import intradoc.shared.workflow.*;
import intradoc.zip.*;

public class ArchiveUtils
{
	public static String[] breakUpBatchPath(String a0, String a1) throws ServiceException
	{
		return null;
	}

	public static CollectionData getCollection(String a0) throws ServiceException
	{
		return null;
	}

	public static DataBinder readArchiveFile(String a0, String a1, boolean a2) throws ServiceException
	{
		return null;
	}

	public static DataBinder readArchiveFileForCollection(String a0, String a1, boolean a2) throws ServiceException
	{
		return null;
	}

	public static DataBinder readBatchData(String a0, String a1) throws ServiceException
	{
		return null;
	}

	public static void writeArchiveFile(String a0, DataBinder a1, boolean a2) throws ServiceException
	{
	}
}
