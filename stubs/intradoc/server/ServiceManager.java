/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;

/**
 * The services loaded from the component definitions (table Services and ServiceActions) and
 * the handlers registered per service class (table ServiceHandlers).
 */
public class ServiceManager
{
	protected static Map<String, ServiceData> m_services = new HashMap<String, ServiceData>();

	/** service class → handler classes in search order. */
	protected static Map<String, List<Object[]>> m_handlers = new HashMap<String, List<Object[]>>();

	/**
	 * Creates the service object of the class (intradoc.server.&lt;classID&gt; when that is a
	 * Service class, else Service) attached to the request.
	 */
	public static Service createService(String classID, Workspace ws, OutputStream out, DataBinder binder, ServiceData def) throws DataException, ServiceException
	{
		if (classID == null || classID.length() == 0)
		{
			classID = "Service";
		}
		if (def == null)
		{
			def = new ServiceData();
		}
		if (def.m_classID == null)
		{
			def.m_classID = classID;
		}
		Service service;
		try
		{
			Class<?> cl = Service.class;
			try
			{
				Class<?> named = Class.forName("intradoc.server." + classID);
				if (Service.class.isAssignableFrom(named))
				{
					cl = named;
				}
			}
			catch (ClassNotFoundException e)
			{
				// A class the stand-in does not have (e.g. DocService): a plain Service with its handlers.
			}
			service = (Service)cl.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new ServiceException("Unable to create the service of class " + classID, e);
		}
		service.init(ws, out, binder, def);
		return service;
	}

	public static ServiceData getFullService(String name)
	{
		return getService(name);
	}

	public static ServiceData getService(String name)
	{
		if (name == null)
		{
			return null;
		}
		synchronized (m_services)
		{
			return m_services.get(name);
		}
	}

	static void addService(ServiceData def)
	{
		synchronized (m_services)
		{
			m_services.put(def.m_name, def);
		}
	}

	static synchronized void addServiceHandler(String serviceClass, String handlerClass, int order)
	{
		List<Object[]> list = m_handlers.get(serviceClass);
		if (list == null)
		{
			list = new ArrayList<Object[]>();
			m_handlers.put(serviceClass, list);
		}
		int i = 0;
		while (i < list.size() && ((Integer)list.get(i)[1]).intValue() <= order)
		{
			i++;
		}
		list.add(i, new Object[] { handlerClass, Integer.valueOf(order) });
	}

	/** The handler classes of a service class: its own, then those of Service. */
	static synchronized List<String> getHandlerClasses(String classID)
	{
		if (classID == null || classID.length() == 0)
		{
			classID = "Service";
		}
		List<String> result = new ArrayList<String>();
		appendHandlers(classID, result);
		if (!classID.equals("Service"))
		{
			appendHandlers("Service", result);
		}
		return result;
	}

	protected static void appendHandlers(String classID, List<String> result)
	{
		List<Object[]> list = m_handlers.get(classID);
		if (list != null)
		{
			for (Object[] entry : list)
			{
				if (!result.contains(entry[0]))
				{
					result.add((String)entry[0]);
				}
			}
		}
	}
}
