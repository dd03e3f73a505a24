/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.provider;

/** A server provider: a named connection, here holding the object that serves it (the workspace). */
public class Provider
{
	protected Object m_provider;

	public Provider(Object provider)
	{
		m_provider = provider;
	}

	public Object getProvider()
	{
		return m_provider;
	}
}
