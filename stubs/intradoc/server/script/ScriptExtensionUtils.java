/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server.script;

import intradoc.common.ExecutionContext;
import intradoc.data.DataBinder;
import intradoc.server.PageMerger;
import intradoc.server.Service;

/**
 * Helpers for script extensions: the result object of a function, and the binder, service and
 * page merger of an execution context. The context is normally the Service running the script;
 * any other context may hold a binder and a merger as cached objects "DataBinder" and
 * "PageMerger".
 */
public class ScriptExtensionUtils
{
	/** Return type codes of a function definition row (its last column). */
	private static final int RETURN_STRING = 0;
	private static final int RETURN_BOOLEAN = 1;
	private static final int RETURN_INTEGER = 2;
	private static final int RETURN_DOUBLE = 3;

	/**
	 * The function result for the return type: 1 a Boolean, 2 a Long (from the int), 3 a Double,
	 * anything else (0 = string) the object itself.
	 */
	public static Object computeReturnObject(int type, boolean bResult, int iResult, double dResult, Object oResult)
	{
		switch (type)
		{
		case RETURN_BOOLEAN:
			return Boolean.valueOf(bResult);
		case RETURN_INTEGER:
			return Long.valueOf(iResult);
		case RETURN_DOUBLE:
			return Double.valueOf(dResult);
		default:
			return oResult;
		}
	}

	public static DataBinder getBinder(ExecutionContext cxt)
	{
		if (cxt instanceof Service)
		{
			return ((Service) cxt).getBinder();
		}
		if (cxt != null)
		{
			Object o = cxt.getCachedObject("DataBinder");
			if (o instanceof DataBinder)
			{
				return (DataBinder) o;
			}
		}
		return null;
	}

	public static PageMerger getPageMerger(ExecutionContext cxt)
	{
		if (cxt instanceof Service)
		{
			return ((Service) cxt).getPageMerger();
		}
		if (cxt != null)
		{
			Object o = cxt.getCachedObject("PageMerger");
			if (o instanceof PageMerger)
			{
				return (PageMerger) o;
			}
		}
		return null;
	}

	public static Service getService(ExecutionContext cxt)
	{
		if (cxt instanceof Service)
		{
			return (Service) cxt;
		}
		return null;
	}
}
