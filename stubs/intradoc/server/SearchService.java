/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import intradoc.data.DataBinder;
import intradoc.data.DataException;

/** A search service. The stand-in has no search index. */
public class SearchService extends Service
{
	/** Puts the search defaults (ResultCount 25, StartRow 1) where the binder has none. */
	public void loadCommonSearchConfig(DataBinder binder) throws DataException
	{
		if (binder.getLocal("ResultCount") == null)
		{
			binder.putLocal("ResultCount", "25");
		}
		if (binder.getLocal("StartRow") == null)
		{
			binder.putLocal("StartRow", "1");
		}
	}
}
