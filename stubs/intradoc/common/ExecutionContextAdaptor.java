/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import java.util.HashMap;
import java.util.Map;

/** A plain ExecutionContext: a map of cached objects (a null object removes the name). */
public class ExecutionContextAdaptor implements ExecutionContext
{
	protected Map<String, Object> m_cachedObjects = new HashMap<String, Object>();

	public Object getCachedObject(String name)
	{
		synchronized (m_cachedObjects)
		{
			return m_cachedObjects.get(name);
		}
	}

	public void setCachedObject(String name, Object obj)
	{
		synchronized (m_cachedObjects)
		{
			if (obj == null)
			{
				m_cachedObjects.remove(name);
			}
			else
			{
				m_cachedObjects.put(name, obj);
			}
		}
	}
}
