/*
 * Removes preview cache folders. It asks the workspace query QssPreviewCacheByDate for rows
 * matching a cutoff of 24 hours ago, passed as dCreateDate, and hands any rows to
 * SSCommon.removePreviewCacheFolder.
 */
package jalvivex;

import intradoc.common.ExecutionContext;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.shared.FilterImplementor;

import java.util.Date;

public class SSClearPreviewCacheFilters implements FilterImplementor
{

	/**
	 * retrieve all preview cache folders older than 1 day. Remove them
	 **/
	public int doFilter(Workspace workspace, DataBinder binder, ExecutionContext context)
			throws DataException, ServiceException
	{
		// 86400000 ms is 24 × 60 × 60 × 1000, one day; at noon the cutoff is noon of the previous
		// day.
		long previousDayTime = System.currentTimeMillis() - 86400000L;
		String previousDayDate = LocaleUtils.formatODBC(new Date(previousDayTime));

		DataBinder workBinder = new DataBinder();
		workBinder.putLocal("dCreateDate", previousDayDate);

		ResultSet rs = workspace.createResultSet("QssPreviewCacheByDate", 
				workBinder);
		// A null result or an empty result set means there is nothing to remove.
		if(rs != null && rs.isRowPresent())
		{
			SSCommon.removePreviewCacheFolder(rs, workspace);
		}
		// Returns CONTINUE whether or not any folder was removed.
		return CONTINUE;
	}
}
