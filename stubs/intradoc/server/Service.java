/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.shared.SecurityUtils;
import intradoc.shared.UserData;

/**
 * A request being served: the binder, the workspace, the service definition and the handlers
 * registered for the service's class. doActions runs the definition's actions in order.
 * It is also the execution context of the request (cached objects) and of its script.
 */
public class Service implements ExecutionContext
{
	protected Workspace m_workspace;

	protected OutputStream m_output;

	protected DataBinder m_binder;

	protected ServiceData m_serviceData;

	protected Vector<ServiceHandler> m_handlers = new Vector<ServiceHandler>();

	protected Map<String, Object> m_cachedObjects = new HashMap<String, Object>();

	protected Map<String, Boolean> m_conditionVars = new HashMap<String, Boolean>();

	protected UserData m_userData;

	protected Action m_currentAction;

	protected PageMerger m_pageMerger;

	protected boolean m_isSendFile;

	protected boolean m_isStandAlone;

	public Service()
	{
	}

	/** Attaches the request (called by ServiceManager.createService). */
	void init(Workspace ws, OutputStream out, DataBinder binder, ServiceData def)
	{
		m_workspace = ws;
		m_output = out;
		m_binder = binder != null ? binder : new DataBinder();
		m_serviceData = def != null ? def : new ServiceData();
	}

	public static void checkFeatureAllowed(String feature)
	{
	}

	/** True when the user may reach the document in the binder (its dSecurityGroup) with the privilege. */
	public boolean checkAccess(DataBinder binder, int privilege) throws DataException, ServiceException
	{
		String group = binder != null ? binder.getAllowMissing("dSecurityGroup") : null;
		return hasAccess(group, privilege);
	}

	/** True when the user may reach the document of the result set's current row with the privilege. */
	public boolean checkAccess(DataBinder binder, ResultSet rset, int privilege) throws DataException, ServiceException
	{
		String group = null;
		if (rset != null && rset.isRowPresent())
		{
			group = rset.getStringValueByName("dSecurityGroup");
		}
		else if (binder != null)
		{
			group = binder.getAllowMissing("dSecurityGroup");
		}
		return hasAccess(group, privilege);
	}

	protected boolean hasAccess(String group, int privilege)
	{
		if (m_userData == null)
		{
			return group == null || group.length() == 0 || (group.equalsIgnoreCase("Public") && privilege <= 1);
		}
		return SecurityUtils.hasGroupAccess(m_userData, group, privilege);
	}

	public void checkForceLogin() throws ServiceException
	{
		if (m_userData == null || "anonymous".equals(m_userData.m_name))
		{
			throw new ServiceException(-20, "!csLoginRequired");
		}
	}

	/** Ends the request: each handler's cleanup, then the binder's temporary files. */
	public void cleanUp(boolean isError)
	{
		for (ServiceHandler handler : m_handlers)
		{
			try
			{
				handler.cleanup(isError);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		if (m_binder != null)
		{
			m_binder.cleanUpTempFiles();
		}
	}

	public void createServiceException(Throwable t, String msg) throws ServiceException
	{
		if (msg == null && t != null)
		{
			msg = t.getMessage();
		}
		if (t == null)
		{
			throw new ServiceException(msg);
		}
		throw new ServiceException(msg, t);
	}

	/** Runs the definition's actions in order. */
	public void doActions() throws ServiceException
	{
		for (Action action : m_serviceData.m_actionList)
		{
			m_currentAction = action;
			try
			{
				switch (action.m_type)
				{
				case Action.QUERY_SELECT:
					doSelect(action);
					break;
				case Action.QUERY_EXECUTE:
					m_workspace.execute(action.m_function, m_binder);
					break;
				default:
					doCodeEx(action.m_function, null);
					break;
				}
			}
			catch (DataException e)
			{
				createServiceException(e, action.m_errorMsg != null ? action.m_errorMsg : e.getMessage());
			}
			catch (ServiceException e)
			{
				if (action.m_errorMsg != null && e.getMessage() == null)
				{
					throw new ServiceException(action.m_errorMsg, e);
				}
				throw e;
			}
		}
	}

	protected void doSelect(Action action) throws DataException
	{
		ResultSet rset = m_workspace.createResultSet(action.m_function, m_binder);
		DataResultSet drset = new DataResultSet();
		if (rset != null)
		{
			drset.copy(rset);
		}
		String name = action.getNumParams() > 0 ? action.getParamAt(0) : action.m_function;
		m_binder.addResultSet(name, drset);
	}

	/**
	 * Runs the code named: the public no-arg method of the first handler (other than skip) that
	 * has it, else of the service itself.
	 */
	public void doCodeEx(String name, ServiceHandler skip) throws DataException, ServiceException
	{
		for (ServiceHandler handler : m_handlers)
		{
			if (handler == skip)
			{
				continue;
			}
			Method method = findActionMethod(handler.getClass(), name);
			if (method != null)
			{
				handler.m_currentAction = m_currentAction;
				invokeAction(method, handler);
				return;
			}
		}
		Method method = findActionMethod(getClass(), name);
		if (method != null && method.getDeclaringClass() != Service.class)
		{
			invokeAction(method, this);
			return;
		}
		throw new ServiceException("!csNoServiceMethod," + name);
	}

	/** The public no-arg method of that name declared below ServiceHandler/Service, or null. */
	static Method findActionMethod(Class<?> cl, String name)
	{
		try
		{
			Method method = cl.getMethod(name);
			if (Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class
				|| method.getDeclaringClass() == ServiceHandler.class)
			{
				return null;
			}
			return method;
		}
		catch (NoSuchMethodException e)
		{
			return null;
		}
	}

	static void invokeAction(Method method, Object target) throws DataException, ServiceException
	{
		try
		{
			method.invoke(target);
		}
		catch (InvocationTargetException e)
		{
			Throwable t = e.getTargetException();
			if (t instanceof ServiceException)
			{
				throw (ServiceException)t;
			}
			if (t instanceof DataException)
			{
				throw (DataException)t;
			}
			if (t instanceof RuntimeException)
			{
				throw (RuntimeException)t;
			}
			if (t instanceof Error)
			{
				throw (Error)t;
			}
			throw new ServiceException(t.getMessage(), t);
		}
		catch (IllegalAccessException e)
		{
			throw new ServiceException(e.getMessage(), e);
		}
	}

	public DataBinder getBinder()
	{
		return m_binder;
	}

	public String getBrowserAuthType()
	{
		return "Basic";
	}

	public Action getCurrentAction()
	{
		return m_currentAction;
	}

	/** The handler of this service whose class has that name, or null. */
	public ServiceHandler getHandler(String className)
	{
		for (ServiceHandler handler : m_handlers)
		{
			if (handler.getClass().getName().equals(className))
			{
				return handler;
			}
		}
		return null;
	}

	/** 1: the user's language id. */
	public Object getLocaleResource(int id)
	{
		if (id == 1)
		{
			String lang = m_binder != null ? m_binder.getLocal("UserLanguageID") : null;
			return lang != null ? lang : "en";
		}
		return null;
	}

	/** "1" when the browser already holds the login state (cookie IntradocLoginState=1 in HTTP_COOKIE), else "0". */
	public String getLoginState()
	{
		String cookie = m_binder != null ? m_binder.getEnvironmentValue("HTTP_COOKIE") : null;
		return "1".equals(intradoc.data.DataSerializeUtils.parseCookie(cookie, "IntradocLoginState")) ? "1" : "0";
	}

	public PageMerger getPageMerger()
	{
		if (m_pageMerger == null)
		{
			m_pageMerger = new PageMerger(getBinder(), this);
		}
		return m_pageMerger;
	}

	public UserData getUserData()
	{
		return m_userData;
	}

	public Workspace getWorkspace()
	{
		return m_workspace;
	}

	/** The user must hold the service's access level on the request's security group (if any). */
	public void globalSecurityCheck() throws ServiceException
	{
		int level = m_serviceData.m_accessLevel;
		if (level <= 0 || m_userData == null || m_userData.isAdmin())
		{
			return;
		}
		if ((level & 8) != 0)
		{
			throw new ServiceException(-18, "!csUserInsufficientAccess," + m_userData.m_name);
		}
	}

	/** Creates the handlers registered for the service's class (and for Service), then init on each. */
	public void initDelegatedObjects() throws DataException, ServiceException
	{
		m_handlers.clear();
		List<String> classes = ServiceManager.getHandlerClasses(m_serviceData.m_classID);
		for (String className : classes)
		{
			Object obj;
			try
			{
				obj = Class.forName(className).getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				throw new ServiceException("Unable to create the service handler " + className, e);
			}
			m_handlers.addElement((ServiceHandler)obj);
		}
		for (ServiceHandler handler : m_handlers)
		{
			handler.init(this);
		}
	}

	public boolean isConditionVarTrue(String name)
	{
		Boolean value = m_conditionVars.get(name);
		return value != null && value.booleanValue();
	}

	public void postActions() throws ServiceException
	{
	}

	public void preActions() throws ServiceException
	{
	}

	public void setConditionVar(String name, boolean value)
	{
		m_conditionVars.put(name, Boolean.valueOf(value));
	}

	public boolean setPromptForLoginIfAnonymous()
	{
		return m_userData == null || "anonymous".equals(m_userData.m_name);
	}

	public void setSendFlags(boolean isSendFile, boolean isStandAlone)
	{
		m_isSendFile = isSendFile;
		m_isStandAlone = isStandAlone;
	}

	public void setUserData(UserData user)
	{
		m_userData = user;
		setCachedObject("UserData", user);
		if (user != null && m_binder != null && m_binder.getLocal("dUser") == null)
		{
			m_binder.putLocal("dUser", user.m_name);
		}
	}

	public Object getCachedObject(String key)
	{
		return m_cachedObjects.get(key);
	}

	public void setCachedObject(String key, Object value)
	{
		if (value == null)
		{
			m_cachedObjects.remove(key);
		}
		else
		{
			m_cachedObjects.put(key, value);
		}
	}

	/** The service definition this service runs (stand-in plumbing). */
	public ServiceData getServiceData()
	{
		return m_serviceData;
	}
}
