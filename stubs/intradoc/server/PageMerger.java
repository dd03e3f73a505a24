/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import intradoc.common.DynamicHtmlMerger;
import intradoc.common.ExecutionContext;
import intradoc.data.DataBinder;

/**
 * The script merger of a service: a DynamicHtmlMerger over the service's binder with the service
 * as execution context.
 */
public class PageMerger extends DynamicHtmlMerger
{
	public PageMerger()
	{
	}

	public PageMerger(DataBinder binder, ExecutionContext cxt)
	{
		super(binder, cxt);
	}
}
