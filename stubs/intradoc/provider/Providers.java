/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.provider;

import java.util.HashMap;
import java.util.Map;

/** The server's providers by name ("SystemDatabase" is the database workspace), filled at server start. */
public class Providers
{
	protected static final Map<String, Provider> m_providers = new HashMap<String, Provider>();

	public static Provider getProvider(String name)
	{
		synchronized (m_providers)
		{
			return m_providers.get(name);
		}
	}

	/** The names of the providers, sorted (stand-in plumbing). */
	public static String[] getProviderNames()
	{
		synchronized (m_providers)
		{
			String[] names = m_providers.keySet().toArray(new String[0]);
			java.util.Arrays.sort(names);
			return names;
		}
	}

	/** Registers (or replaces, or with null removes) the provider of a name. */
	public static void addProvider(String name, Provider provider)
	{
		synchronized (m_providers)
		{
			if (provider == null)
			{
				m_providers.remove(name);
			}
			else
			{
				m_providers.put(name, provider);
			}
		}
	}
}
