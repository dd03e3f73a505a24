/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.shared;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;

/** A plugin filter: called for the events it is registered on (see PluginFilters). */
public interface FilterImplementor
{
	static final int CONTINUE = 0;

	int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException;
}
