/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reflection on a class (m_class) and an instance of it (m_obj). */
public class ClassHelper
{
	public Class m_class;

	public Object m_obj;

	public ClassHelper()
	{
	}

	/**
	 * The public method of m_class (or of m_obj's class) with the name and parameter types;
	 * when the types are null or do not match exactly, the first public method of that name
	 * whose parameters accept the values. ServiceException when there is none.
	 */
	public Method getMethod(String name, Class[] params, Object[] values) throws ServiceException
	{
		Class cls = (m_class != null) ? m_class : ((m_obj != null) ? m_obj.getClass() : null);
		if (cls == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csMethodNotFound", null, name));
		}
		if (params != null)
		{
			try
			{
				return cls.getMethod(name, params);
			}
			catch (NoSuchMethodException e)
			{
				// search below
			}
		}
		int count = (params != null) ? params.length : ((values != null) ? values.length : 0);
		for (Method method : cls.getMethods())
		{
			if (!method.getName().equals(name) || method.getParameterCount() != count)
			{
				continue;
			}
			Class[] types = method.getParameterTypes();
			boolean isMatch = true;
			for (int i = 0; i < count && isMatch; i++)
			{
				if (params != null && params[i] != null)
				{
					isMatch = box(types[i]).isAssignableFrom(box(params[i]));
				}
				else if (values != null && values[i] != null)
				{
					isMatch = box(types[i]).isInstance(values[i]);
				}
				else
				{
					isMatch = !types[i].isPrimitive();
				}
			}
			if (isMatch)
			{
				return method;
			}
		}
		throw new ServiceException(LocaleUtils.encodeMessage("csMethodNotFound", null, name));
	}

	private static Class box(Class type)
	{
		if (!type.isPrimitive())
		{
			return type;
		}
		if (type == Boolean.TYPE)
		{
			return Boolean.class;
		}
		if (type == Integer.TYPE)
		{
			return Integer.class;
		}
		if (type == Long.TYPE)
		{
			return Long.class;
		}
		if (type == Double.TYPE)
		{
			return Double.class;
		}
		if (type == Float.TYPE)
		{
			return Float.class;
		}
		if (type == Character.TYPE)
		{
			return Character.class;
		}
		if (type == Short.TYPE)
		{
			return Short.class;
		}
		if (type == Byte.TYPE)
		{
			return Byte.class;
		}
		return Void.class;
	}

	/** Loads the class and makes an instance of it (no-arg constructor) into m_obj. */
	public void init(String className) throws ServiceException
	{
		initWithoutInstatiate(className);
		try
		{
			m_obj = m_class.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csUnableToCreateClass", null, className), e);
		}
	}

	/** Loads the class into m_class (m_obj is left as it is). */
	public void initWithoutInstatiate(String className) throws ServiceException
	{
		try
		{
			m_class = Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			try
			{
				if (loader == null)
				{
					throw e;
				}
				m_class = loader.loadClass(className);
			}
			catch (ClassNotFoundException e2)
			{
				throw new ServiceException(LocaleUtils.encodeMessage("csClassNotFound", null, className), e2);
			}
		}
		catch (LinkageError e)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csClassNotFound", null, className), e);
		}
	}

	/** Calls the public no-arg method on m_obj; returns its result. */
	public Object invoke(String name) throws ServiceException
	{
		return call(name, new Object[0]);
	}

	/** Calls the public method on m_obj with the argument; an Object[] argument is the list of arguments. */
	public Object invoke(String name, Object arg) throws ServiceException
	{
		Object[] values = (arg instanceof Object[]) ? (Object[])arg : new Object[] { arg };
		return call(name, values);
	}

	private Object call(String name, Object[] values) throws ServiceException
	{
		Method method = getMethod(name, null, values);
		try
		{
			return method.invoke(m_obj, values);
		}
		catch (InvocationTargetException e)
		{
			Throwable target = e.getTargetException();
			if (target instanceof ServiceException)
			{
				throw (ServiceException)target;
			}
			throw new ServiceException(LocaleUtils.encodeMessage("csUnableToExecMethod", null, name), target);
		}
		catch (IllegalAccessException e)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csMethodIllegalAccess", null, name), e);
		}
	}

	public void setObject(Object obj)
	{
		m_obj = obj;
		if (m_class == null && obj != null)
		{
			m_class = obj.getClass();
		}
	}
}
