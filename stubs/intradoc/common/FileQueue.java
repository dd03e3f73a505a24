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

public class FileQueue
{
	public FileQueue(String a0) throws ServiceException
	{
	}

	public void appendMessage(String a0, String a1, String a2) throws ServiceException
	{
	}

	public void deleteMessage(String a0, String a1) throws ServiceException
	{
	}

	public int getCount(String a0) throws ServiceException
	{
		return 0;
	}

	public String getFirstAvailableMessage(String a0, boolean a1, FileMessageHeader a2) throws ServiceException
	{
		return null;
	}

	public String getMessageByIndex(int a0, String a1, FileMessageHeader a2, boolean a3) throws ServiceException
	{
		return null;
	}

	public void release() throws ServiceException
	{
	}

	public void reserve() throws ServiceException
	{
	}
}
