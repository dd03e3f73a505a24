/* Small replacement for the oracle.proofreader.service spell-checking package, which can't be had here. */
package oracle.proofreader.service;

/** Thrown when no word list is available for a language or a session cannot be set up. */
public class UnsupportedException extends Exception
{
	public UnsupportedException(String message)
	{
		super(message);
	}
}
