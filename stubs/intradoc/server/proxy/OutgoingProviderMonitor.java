/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server.proxy;

/** Outgoing (proxied) providers: the stand-in has none, so there is no manager. */
public class OutgoingProviderMonitor
{
	public static Object getOutgoingProviderManager()
	{
		return null;
	}
}
