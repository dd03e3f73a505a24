/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server.proxy;

/** Outgoing (proxied) providers: the stand-in has none; its manager is there once the server is started. */
public class OutgoingProviderMonitor
{
	protected static final Object m_manager = new Object();

	public static Object getOutgoingProviderManager()
	{
		return intradoc.server.IdcServer.getRoot() != null ? m_manager : null;
	}
}
