/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

/** Checks of names. */
public class Validation
{
	private static final String INVALID_URL_CHARS = "/\\?:*\"<>|#%&;'+,=@$^{}[]`";

	/**
	 * Whether the text can be one segment of a URL path (a content id, a file name): 0 if so,
	 * -1 when empty, -2 when it has whitespace, -3 when it has a character that URLs or file
	 * names reserve (/\?:*"<>|#%&;'+,=@$^{}[]`) or a control character.
	 */
	public static int checkUrlFileSegment(String segment)
	{
		if (segment == null || segment.length() == 0)
		{
			return -1;
		}
		int len = segment.length();
		for (int i = 0; i < len; i++)
		{
			if (Character.isWhitespace(segment.charAt(i)))
			{
				return -2;
			}
		}
		for (int i = 0; i < len; i++)
		{
			char c = segment.charAt(i);
			if (c < 0x20 || c == 0x7f || INVALID_URL_CHARS.indexOf(c) >= 0)
			{
				return -3;
			}
		}
		return 0;
	}

	public static boolean isAlphaNum(char c)
	{
		return Character.isLetterOrDigit(c);
	}
}
