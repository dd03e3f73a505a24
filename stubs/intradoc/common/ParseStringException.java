/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

/** Text that could not be parsed (e.g. a date). */
public class ParseStringException extends Exception
{
	public ParseStringException(String msg)
	{
		super(msg);
	}
}
