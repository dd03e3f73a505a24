package jalvivex.contentanalyzer.parser;

/**
 * Thrown when the text of a tag cannot be parsed into an HtmlTag.
 *
 */
public class HtmlException extends Exception
{
	public HtmlException(String message)
	{
		super(message);
	}
}
