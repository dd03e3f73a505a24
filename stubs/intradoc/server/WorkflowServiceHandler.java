/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.shared.PluginFilters;

/** The server's workflow review page, plainly: it fires workflowReviewPrepareRedirect before it is sent (local RedirectUrl). */
public class WorkflowServiceHandler extends ServiceHandler
{
	public void prepareReviewRedirect() throws DataException, ServiceException
	{
		PluginFilters.filter("workflowReviewPrepareRedirect", m_workspace, m_binder, m_service);
	}
}
