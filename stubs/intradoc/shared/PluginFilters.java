/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.shared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;

/**
 * The server's plugin filters: for each event, the filter classes registered by the component
 * definitions (table Filters), run in load order. Each class is instantiated once. Before each
 * call the registered parameter is cached in the context as "filterParameter".
 */
public class PluginFilters
{
	protected static class FilterEntry
	{
		String m_className;
		String m_parameter;
		int m_loadOrder;
		FilterImplementor m_filter;
	}

	protected static Map<String, List<FilterEntry>> m_filters = new HashMap<String, List<FilterEntry>>();

	protected static Map<String, FilterImplementor> m_instances = new HashMap<String, FilterImplementor>();

	/** Registers a filter class on an event (the server does this from a definition's Filters table). */
	public static synchronized void registerFilter(String event, String className, String parameter, int loadOrder)
	{
		FilterEntry entry = new FilterEntry();
		entry.m_className = className;
		entry.m_parameter = parameter;
		entry.m_loadOrder = loadOrder;
		List<FilterEntry> list = m_filters.get(event);
		if (list == null)
		{
			list = new ArrayList<FilterEntry>();
			m_filters.put(event, list);
		}
		int i = 0;
		while (i < list.size() && list.get(i).m_loadOrder <= loadOrder)
		{
			i++;
		}
		list.add(i, entry);
	}

	public static int filter(String event, Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		List<FilterEntry> list;
		synchronized (PluginFilters.class)
		{
			List<FilterEntry> registered = m_filters.get(event);
			if (registered == null)
			{
				return FilterImplementor.CONTINUE;
			}
			list = new ArrayList<FilterEntry>(registered);
		}
		for (FilterEntry entry : list)
		{
			FilterImplementor filter = getInstance(entry);
			if (cxt != null)
			{
				cxt.setCachedObject("filterParameter", entry.m_parameter);
			}
			int result = filter.doFilter(ws, binder, cxt);
			if (result != FilterImplementor.CONTINUE)
			{
				return result;
			}
		}
		return FilterImplementor.CONTINUE;
	}

	protected static synchronized FilterImplementor getInstance(FilterEntry entry) throws ServiceException
	{
		if (entry.m_filter == null)
		{
			FilterImplementor filter = m_instances.get(entry.m_className);
			if (filter == null)
			{
				try
				{
					filter = (FilterImplementor)Class.forName(entry.m_className).getDeclaredConstructor().newInstance();
				}
				catch (Exception e)
				{
					throw new ServiceException("Unable to create the filter " + entry.m_className, e);
				}
				m_instances.put(entry.m_className, filter);
			}
			entry.m_filter = filter;
		}
		return entry.m_filter;
	}
}
