/*
 * Calls a method by reflection on the object held in m_obj, found through the inherited getMethod,
 * and turns failures into ServiceException. invoke delegates to invokeRaw, which lets
 * InvocationTargetException pass through so invoke can unwrap it: a ServiceException from the
 * called method is rethrown unchanged, and anything else is wrapped with the method name.
 * hasMethod reuses the same lookup as a yes/no test.
 */
package jalvivex;

import intradoc.common.ClassHelper;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SSClassHelper extends ClassHelper
{
	/**
	 * Invokes the named method. A ServiceException thrown by the method is
	 * rethrown as is; any other exception thrown by the method is wrapped
	 * in a ServiceException.
	 */
	public Object invoke(String name, Class []params, Object []values)
			throws ServiceException
	{
		try
		{
			return invokeRaw(name, params, values);
		}
		catch (InvocationTargetException ite)
		{
			Throwable targetEx = ite.getTargetException();
			// Rethrowing the method's own ServiceException keeps its message for the caller
			// instead of hiding it under a generic one.
			if (targetEx instanceof ServiceException)
			{
				throw (ServiceException)targetEx;
			}
			else
			{
				String errs = LocaleUtils.encodeMessage(
						"csUnableToExecMethod", null, name);
				throw new ServiceException(errs, targetEx);
			}
		}
	}
	
	public Object invokeRaw(String name, Class []params, Object []values)
			throws InvocationTargetException, ServiceException
	{
		Method m = getMethod(name, params, values);
		try
		{
			return m.invoke(m_obj, values);
		}
		catch (IllegalAccessException iae)
		{
			String errs = LocaleUtils.encodeMessage(
					"csMethodIllegalAccess", null, name);
			throw new ServiceException(errs);
		}
		catch (InvocationTargetException ite)
		{
			// Passed on untouched so that invoke can inspect the cause.
			throw (ite);
		}
	}
	
	public boolean hasMethod(String name, Class []params, Object []values)
	{
		Method work = null;
		try
		{
			work = getMethod(name, params, values);
		}
		catch (ServiceException ex)
		{
		}
		// The lookup failure is swallowed, so false means either that getMethod returned null or
		// that it threw a ServiceException.
		return work != null;
	}	
}
