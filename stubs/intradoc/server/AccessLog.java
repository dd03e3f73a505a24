/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import java.util.Date;

import intradoc.common.ExecutionContext;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.shared.FilterImplementor;

/**
 * The server's access log, plainly: each access is a row of the
 * access log table SctAccessLog. Filter SSSiteContentAccess (fired by the component for each
 * content item a page shows) records a "Web Content Access"; filter onEndServiceRequestActions
 * (fired by the server after each successful request) records a page delivery of SS_GET_PAGE —
 * a request with targetNodeId and without SctDiscardServiceLogEntry — as a "Web Hierarchy
 * Access". Fields: extField_1 site, _2 node, _3 secondary flag, _4 website object type,
 * _5 contributor mode, _6 page, _7 site-relative URL.
 */
public class AccessLog implements FilterImplementor
{
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		String event = (String)cxt.getCachedObject("filterParameter");
		if ("SSSiteContentAccess".equals(event))
		{
			record(ws, binder, binder.getLocal("targetContentId"), "Web Content Access");
		}
		else if ("SS_GET_PAGE".equals(binder.getLocal("IdcService")) && binder.getLocal("targetNodeId") != null
			&& !"true".equals(binder.getLocal("SctDiscardServiceLogEntry")))
		{
			record(ws, binder, binder.getLocal("targetPage"), "Web Hierarchy Access");
		}
		return CONTINUE;
	}

	protected void record(Workspace ws, DataBinder binder, String docName, String eventType) throws DataException
	{
		DataBinder row = new DataBinder();
		String[][] values = { { "sc_scs_dID", binder.getLocal("targetdID") }, { "sc_scs_dDocName", docName },
			{ "sc_scs_eventType", eventType }, { "comp_username", binder.getLocal("dUser") },
			{ "extField_1", binder.getLocal("targetSiteId") }, { "extField_2", binder.getLocal("targetNodeId") },
			{ "extField_3", binder.getLocal("targetIsSecondary") }, { "extField_4", binder.getLocal("targetWebsiteObjectType") },
			{ "extField_5", binder.getLocal("SSContributor") == null ? "false" : binder.getLocal("SSContributor") },
			{ "extField_6", binder.getLocal("targetPage") }, { "extField_7", binder.getLocal("siteRelativeUrl") },
			{ "SctDateStamp", LocaleUtils.formatODBC(new Date()) } };
		for (String[] value : values)
		{
			row.putLocal(value[0], value[1] == null ? "" : value[1]);
		}
		ws.execute("IsctAccessLog", row);
	}
}
