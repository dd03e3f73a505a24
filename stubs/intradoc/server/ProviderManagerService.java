/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import java.util.Arrays;
import java.util.Vector;

import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.provider.Provider;
import intradoc.provider.Providers;

/** The server's provider administration. */
public class ProviderManagerService extends Service
{
	/** GET_ALL_PROVIDERS: result set Providers (pName, pType, ProviderClass) of the server's providers. */
	public void getAllProviders()
	{
		DataResultSet providers = new DataResultSet(new String[] { "pName", "pType", "ProviderClass" });
		for (String name : Providers.getProviderNames())
		{
			Object obj = Providers.getProvider(name).getProvider();
			String type = obj instanceof Workspace ? "database" : "other";
			providers.addRow(new Vector<String>(Arrays.asList(name, type, obj != null ? obj.getClass().getName() : "")));
		}
		m_binder.addResultSet("Providers", providers);
	}
}
