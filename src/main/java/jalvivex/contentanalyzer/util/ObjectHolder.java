/*
 * Mutable single-slot container: get returns whatever set last stored, initially null.
 */
package jalvivex.contentanalyzer.util;

public class ObjectHolder
{
	private Object it		= null;

	public ObjectHolder()
	{
	}

	public Object get()
	{
		return it;
	}

	public void set(Object _it)
	{
		it = _it;
	}
}
