/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import java.util.Vector;

import intradoc.data.DataException;

/**
 * One action of a service definition: its type (JAVA_METHOD: a public no-arg method of a
 * handler or of the service; QUERY_SELECT: a named query whose result set is added to the
 * binder under the first parameter; QUERY_EXECUTE: a named query executed with the binder),
 * the method or query name, its parameters and the error message used when it fails.
 */
public class Action
{
	public static final int JAVA_METHOD = 1;
	public static final int QUERY_SELECT = 2;
	public static final int QUERY_EXECUTE = 3;

	public int m_type = JAVA_METHOD;

	public String m_function;

	public Vector<String> m_params = new Vector<String>();

	public String m_errorMsg;

	public Action()
	{
	}

	/** type: "java", "select" or "execute"; params: comma list (may be empty). */
	public Action(String type, String function, String params, String errorMsg)
	{
		if ("select".equalsIgnoreCase(type))
		{
			m_type = QUERY_SELECT;
		}
		else if ("execute".equalsIgnoreCase(type))
		{
			m_type = QUERY_EXECUTE;
		}
		m_function = function;
		if (params != null)
		{
			for (String p : params.split(","))
			{
				p = p.trim();
				if (p.length() > 0)
				{
					m_params.addElement(p);
				}
			}
		}
		if (errorMsg != null && errorMsg.length() > 0)
		{
			m_errorMsg = errorMsg;
		}
	}

	public int getNumParams()
	{
		return m_params.size();
	}

	public String getParamAt(int index) throws DataException
	{
		if (index < 0 || index >= m_params.size())
		{
			throw new DataException("The action " + m_function + " has no parameter " + index + ".");
		}
		return m_params.elementAt(index);
	}
}
