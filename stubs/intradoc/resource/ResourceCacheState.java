/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.resource;

import java.util.HashMap;
import java.util.Map;

/**
 * The temporary resource cache of the server: entries by key, kept until removed or until
 * their m_removalTS (when set) has passed. Aging by m_agedTS is left to the callers.
 */
public class ResourceCacheState
{
	private static final Map<String, ResourceCacheInfo> s_cache = new HashMap<String, ResourceCacheInfo>();

	public static void addTimedTemporaryCache(String key, ResourceCacheInfo info, long now)
	{
		if (key == null || info == null)
		{
			return;
		}
		synchronized (s_cache)
		{
			s_cache.put(key, info);
		}
	}

	/** The entry, or null when there is none or its removal time has come (it is then dropped). */
	public static ResourceCacheInfo getTemporaryCache(String key, long now)
	{
		if (key == null)
		{
			return null;
		}
		synchronized (s_cache)
		{
			ResourceCacheInfo info = s_cache.get(key);
			if (info != null && info.m_removalTS > 0 && now >= info.m_removalTS)
			{
				s_cache.remove(key);
				return null;
			}
			return info;
		}
	}

	public static void removeTemporaryCache(String key)
	{
		if (key == null)
		{
			return;
		}
		synchronized (s_cache)
		{
			s_cache.remove(key);
		}
	}
}
