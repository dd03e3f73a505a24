/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;

/**
 * A handler of a service: its public no-arg methods are the actions a service definition
 * names. The service creates it and calls init; cleanup is called when the service ends.
 */
public class ServiceHandler
{
	public ServiceHandler()
	{
	}

	public DataBinder m_binder;

	public Action m_currentAction;

	public Service m_service;

	public Workspace m_workspace;

	public void cleanup(boolean isError)
	{
	}

	public void init(Service service) throws DataException, ServiceException
	{
		m_service = service;
		m_binder = service.getBinder();
		m_workspace = service.getWorkspace();
		m_currentAction = service.getCurrentAction();
	}

	/** Runs this handler's public no-arg method of that name (with the service's current action). */
	public void executeAction(String name) throws DataException, ServiceException
	{
		Method method = Service.findActionMethod(getClass(), name);
		if (method == null)
		{
			throw new ServiceException("The handler " + getClass().getName() + " has no action " + name + ".");
		}
		if (m_service != null)
		{
			m_currentAction = m_service.getCurrentAction();
		}
		Service.invokeAction(method, this);
	}
}
