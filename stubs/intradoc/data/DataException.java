/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.data;

public class DataException extends Exception
{
	public DataException(String msg)
	{
		super(msg);
	}
}
