/* Small replacement for the oracle.proofreader.service spell-checking package, which can't be had here. */
package oracle.proofreader.service;

/**
 * Walks the words of a text. A word is a run of letters and digits; the characters
 * ' . - _ @ : / join two such runs into one word ("don't", "e-mail", "www.example.com").
 * With HTML tags ignored, tags and character entities are skipped.
 */
public class SpellCheckParser
{
	private static final String JOINERS = "'\u2019.-_@:/";

	private final String m_text;
	private final boolean m_ignoreHtml;
	private int m_start;
	private int m_end;
	private int m_prevStart = -1;
	private int m_prevEnd = -1;

	SpellCheckParser(String text, boolean ignoreHtml)
	{
		m_text = text;
		m_ignoreHtml = ignoreHtml;
		scan(0);
	}

	/** Offset of the current word in the text; the text length at the end. */
	public int getCursor()
	{
		return m_start;
	}

	/** The current word, or null at the end of the text. */
	public String getWord()
	{
		return atEnd() ? null : m_text.substring(m_start, m_end);
	}

	/** Moves to the next word. */
	public void nextWord()
	{
		if (!atEnd())
		{
			m_prevStart = m_start;
			m_prevEnd = m_end;
			scan(m_end);
		}
	}

	boolean atEnd()
	{
		return m_start >= m_text.length();
	}

	/** The word before the current one when only white space lies between them, else null. */
	String adjacentPreviousWord()
	{
		if (m_prevStart < 0 || !m_text.substring(m_prevEnd, m_start).isBlank())
		{
			return null;
		}
		return m_text.substring(m_prevStart, m_prevEnd);
	}

	private void scan(int from)
	{
		int length = m_text.length();
		int i = from;
		while (i < length && !Character.isLetterOrDigit(m_text.charAt(i)))
		{
			i = skipMarkup(i) + 1;
		}
		m_start = Math.min(i, length);
		while (i < length)
		{
			int j = i;
			while (j < length && Character.isLetterOrDigit(m_text.charAt(j)))
			{
				j++;
			}
			int k = j;
			while (k < length && JOINERS.indexOf(m_text.charAt(k)) >= 0)
			{
				k++;
			}
			i = j;
			if (k == j || k >= length || !Character.isLetterOrDigit(m_text.charAt(k)))
			{
				break;
			}
			i = k;
		}
		m_end = i;
	}

	/** Returns the last offset of a tag or entity starting at i when HTML is ignored, else i. */
	private int skipMarkup(int i)
	{
		char c = m_text.charAt(i);
		if (m_ignoreHtml && c == '<')
		{
			int close = m_text.indexOf('>', i);
			return close < 0 ? i : close;
		}
		if (m_ignoreHtml && c == '&')
		{
			int semi = m_text.indexOf(';', i);
			if (semi > i + 1 && m_text.substring(i + 1, semi).matches("#?[A-Za-z0-9]+"))
			{
				return semi;
			}
		}
		return i;
	}
}
