/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

/**
 * A syntax error found while parsing a template, a tag or a script.
 */
public class ParseSyntaxException extends Exception
{
	public ParseSyntaxException(String msg)
	{
		super(msg);
	}
}
