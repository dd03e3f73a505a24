/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.data;

/**
 * Values of named parameters, by name: what a named query binds to its placeholders
 * (DataBinder and PropParameters implement it).
 */
public interface Parameters
{
	/**
	 * The value of the named parameter; DataException when there is none. Implementations
	 * override this (DataBinder: locals, then result sets, then environment; PropParameters: its
	 * Properties).
	 */
	default String get(String name) throws DataException
	{
		throw new DataException("Unable to find the value of the parameter '" + name + "'.");
	}
}
