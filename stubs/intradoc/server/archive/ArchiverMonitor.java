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

/** The archiver's state: whether an export or import runs, and its progress listener. */
public class ArchiverMonitor
{
	protected static boolean m_isActive;

	protected static ReportProgress m_progress;

	public static synchronized boolean isActive()
	{
		return m_isActive;
	}

	/** Marks the archiver running (true) or idle; refuses a second run (stand-in plumbing). */
	public static synchronized void setActive(boolean isActive) throws ServiceException
	{
		if (isActive && m_isActive)
		{
			throw new ServiceException("!csArchiverAlreadyActive");
		}
		m_isActive = isActive;
	}

	public static synchronized void setReportProgressCallback(ReportProgress progress)
	{
		m_progress = progress;
	}

	/** Tells the listener (if any): phase -1 start, 1 working, 2 done (stand-in plumbing). */
	public static void reportProgress(int phase, String msg, float current, float total)
	{
		ReportProgress progress = m_progress;
		if (progress != null)
		{
			progress.reportProgress(phase, msg, current, total);
		}
	}
}
