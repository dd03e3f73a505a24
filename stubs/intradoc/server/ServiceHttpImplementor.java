/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

/** The HTTP side of a service (cached as "HttpImplementor" in real servers; absent here). */
public interface ServiceHttpImplementor
{
}
