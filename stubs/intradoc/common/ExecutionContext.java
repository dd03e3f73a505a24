/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

/** The context of a request (a Service is one): a cache of objects by name. */
public interface ExecutionContext
{
	Object getCachedObject(String name);

	void setCachedObject(String name, Object obj);
}
