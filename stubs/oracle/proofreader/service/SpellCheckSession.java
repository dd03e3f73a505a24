/* Small replacement for the oracle.proofreader.service spell-checking package, which can't be had here. */
package oracle.proofreader.service;

/** A spell-checking session over one language. */
public interface SpellCheckSession
{
	/** Returns a parser positioned on the first word of the text. */
	SpellCheckParser getParser(String text);

	/**
	 * Checks words from the parser's current word on, advancing over correct words.
	 * Stops on the first word with a finding and returns its bit flags (2 repeated word,
	 * 0x10 misspelled), leaving the parser on that word; returns 1 at the end of the text.
	 * The passage is cleared and, for a repeated word, set to the earlier occurrence.
	 */
	int check(SpellCheckParser parser, StringBuffer passage);

	/** Returns at most max dictionary words close to the word, closest first. */
	SuggestionList suggest(String word, int max);
}
