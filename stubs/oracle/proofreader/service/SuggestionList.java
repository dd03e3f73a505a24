/* Small replacement for the oracle.proofreader.service spell-checking package, which can't be had here. */
package oracle.proofreader.service;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of suggested words. */
public class SuggestionList
{
	private final List<String> m_words;

	SuggestionList(List<String> words)
	{
		m_words = new ArrayList<>(words);
	}

	public int size()
	{
		return m_words.size();
	}

	public String wordAt(int index)
	{
		return m_words.get(index);
	}
}
