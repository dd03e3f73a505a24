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

public class ArchiveHandler
{
	public ArchiveHandler()
	{
	}

	public String m_archiveDir;

	public String m_archiveName;

	public DataBinder m_binder;

	public String m_curContentDir;

	public ExecutionContext m_cxt;

	public ImportState m_importState;

	public boolean m_isLastFile;

	public Workspace m_workspace;

	public void checkForAbort() throws DataException, ServiceException
	{
	}

	public boolean computeImportFlags(DataBinder a0, String a1, String a2) throws DataException, ServiceException
	{
		return false;
	}

	public void doExport() throws DataException, ServiceException
	{
	}

	protected DataResultSet doExportQuery() throws DataException, ServiceException
	{
		return null;
	}

	public void executeCommand(String a0, DataBinder a1) throws DataException, ServiceException
	{
	}

	public DataBinder getArchiveData()
	{
		return null;
	}

	public DataBinder getDataBinder()
	{
		return null;
	}

	protected Vector preprocessBatch(String a0, String a1, String a2) throws DataException, ServiceException
	{
		return null;
	}

	public void reportError(Throwable a0, String a1)
	{
	}
}
