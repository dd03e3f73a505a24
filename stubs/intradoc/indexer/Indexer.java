/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.indexer;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.shared.PluginFilters;

/**
 * The server's indexer, plainly: a new released revision is indexed right after its check-in;
 * before that, doPreIndexingActions is fired with the revision's DOC_INFO, the indexer's work
 * object as context and, cached on it, the WebChange ('+' added, release state 'R').
 */
public class Indexer
{
	public static void indexRevision(Workspace ws, String dID) throws DataException, ServiceException
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("dID", dID);
		DataResultSet info = new DataResultSet();
		info.copy(ws.createResultSet("QdocInfo", binder));
		info.first();
		binder.addResultSet("DOC_INFO", info);
		binder.putLocal("dDocName", info.getStringValueByName("dDocName"));
		WebChange change = new WebChange();
		change.m_change = '+';
		change.m_dReleaseState = 'R';
		IndexerWorkObject work = new IndexerWorkObject();
		work.setCachedObject("WebChange", change);
		PluginFilters.filter("doPreIndexingActions", ws, binder, work);
	}
}
