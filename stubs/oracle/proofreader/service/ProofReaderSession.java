/* Small replacement for the oracle.proofreader.service spell-checking package, which can't be had here. */
package oracle.proofreader.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Checks text against a language word list plus an optional user dictionary, whose added
 * words are accepted and deleted words rejected. Options are the *_OPT keys mapped to
 * Boolean; a missing option is false, except REPORT_DOUBLED_WORD_OPT and
 * IGNORE_NON_ALPHA_WORD_OPT, which are true.
 */
public class ProofReaderSession implements SpellCheckSession
{
	/** Capital letters may be written without their accents ("ECOLE" for "école"). */
	public static final Object ALLOW_ACCENTED_CAPS_OPT = "ALLOW_ACCENTED_CAPS_OPT";
	/** Words must match the list's case; a capitalised or all-capital form of a listed word is accepted. */
	public static final Object CASE_SENSTIVE_OPT = "CASE_SENSTIVE_OPT";
	public static final Object IGNORE_ALL_CAPS_WORD_OPT = "IGNORE_ALL_CAPS_WORD_OPT";
	/** Words holding '.', '@' or "://" (host names, mail addresses, URLs) are not checked. */
	public static final Object IGNORE_DOMAIN_NAMES_OPT = "IGNORE_DOMAIN_NAMES_OPT";
	public static final Object IGNORE_HTML_TAGS_OPT = "IGNORE_HTML_TAGS_OPT";
	/** Words with a capital letter after the first letter, alongside small letters ("iPhone"), are not checked. */
	public static final Object IGNORE_MIXED_CASE_OPT = "IGNORE_MIXED_CASE_OPT";
	/** Words holding both letters and digits are not checked. */
	public static final Object IGNORE_MIXED_DIGITS_OPT = "IGNORE_MIXED_DIGITS_OPT";
	/** Words without any letter ("1999") are not checked. */
	public static final Object IGNORE_NON_ALPHA_WORD_OPT = "IGNORE_NON_ALPHA_WORD_OPT";
	/** A word that repeats the word before it, with only white space between, is reported. */
	public static final Object REPORT_DOUBLED_WORD_OPT = "REPORT_DOUBLED_WORD_OPT";
	/** A contraction ("they'll") is accepted when the part before the apostrophe is. */
	public static final Object SPLIT_CONTRACTED_WORDS_OPT = "SPLIT_CONTRACTED_WORDS_OPT";
	/** A word joined with '-', '/' or '_' is accepted when each part is. */
	public static final Object SPLIT_WORDS_OPT = "SPLIT_WORDS_OPT";
	/** A possessive ("Smith's", "dogs'") is accepted when the word without it is. */
	public static final Object STRIP_POSSESSIVES_OPT = "STRIP_POSSESSIVES_OPT";
	/** Suggestions include two listed words run together ("wordlist" gives "word list"). */
	public static final Object SUGGEST_SPLIT_WORDS_OPT = "SUGGEST_SPLIT_WORDS_OPT";

	private static final int END = 1;
	private static final int REPEATED = 2;
	private static final int MISSPELLED = 0x10;
	private static final String[] CONTRACTIONS = { "'s", "'t", "'ll", "'re", "'ve", "'d", "'m" };

	private final LanguageDictionary m_language;
	private final EditableDictionary m_user;
	private final Map m_options;

	public ProofReaderSession(LanguageDictionary language, EditableDictionary user, Map options) throws UnsupportedException
	{
		if (language == null)
		{
			throw new UnsupportedException("No language dictionary");
		}
		m_language = language;
		m_user = user;
		m_options = options == null ? Map.of() : options;
	}

	public SpellCheckParser getParser(String text)
	{
		return new SpellCheckParser(text, option(IGNORE_HTML_TAGS_OPT, false));
	}

	public int check(SpellCheckParser parser, StringBuffer passage)
	{
		passage.setLength(0);
		for (; !parser.atEnd(); parser.nextWord())
		{
			String word = parser.getWord();
			String previous = parser.adjacentPreviousWord();
			int flags = 0;
			if (option(REPORT_DOUBLED_WORD_OPT, true) && word.equalsIgnoreCase(previous))
			{
				flags |= REPEATED;
				passage.append(previous);
			}
			if (!isCorrect(word))
			{
				flags |= MISSPELLED;
			}
			if (flags != 0)
			{
				return flags;
			}
		}
		return END;
	}

	public SuggestionList suggest(String word, int max)
	{
		record Scored(int cost, String word) {}
		String lower = word.toLowerCase(Locale.ROOT);
		int limit = lower.length() <= 4 ? 2 : 4;
		List<String> candidates = new ArrayList<>(m_language.words());
		if (m_user != null)
		{
			candidates.addAll(m_user.addedWords());
		}
		List<Scored> found = new ArrayList<>();
		for (String candidate : candidates)
		{
			if (Math.abs(candidate.length() - lower.length()) <= limit / 2 && !candidate.equals(word)
				&& (candidate.indexOf('\'') < 0 || lower.indexOf('\'') >= 0) && (m_user == null || !m_user.isDeleted(candidate)))
			{
				found.add(new Scored(distance(lower, candidate.toLowerCase(Locale.ROOT), limit), candidate));
			}
		}
		for (int i = 2; option(SUGGEST_SPLIT_WORDS_OPT, false) && i <= word.length() - 2; i++)
		{
			if (isCorrect(word.substring(0, i)) && isCorrect(word.substring(i)))
			{
				found.add(new Scored(2, word.substring(0, i) + " " + word.substring(i)));
			}
		}
		found.sort(Comparator.comparingInt(Scored::cost));
		Set<String> result = new LinkedHashSet<>();
		for (int i = 0; i < found.size() && result.size() < max && found.get(i).cost() <= limit; i++)
		{
			result.add(matchCase(word, found.get(i).word()));
		}
		return new SuggestionList(new ArrayList<>(result));
	}

	private boolean isCorrect(String word)
	{
		if (isIgnored(word))
		{
			return true;
		}
		if (m_user != null && m_user.isDeleted(word))
		{
			return false;
		}
		if (isListed(word))
		{
			return true;
		}
		String lower = word.toLowerCase(Locale.ROOT).replace('\u2019', '\'');
		if (option(STRIP_POSSESSIVES_OPT, false) && (lower.endsWith("'s") || lower.endsWith("s'")))
		{
			return isListed(word.substring(0, word.length() - (lower.endsWith("'s") ? 2 : 1)));
		}
		for (String ending : CONTRACTIONS)
		{
			if (option(SPLIT_CONTRACTED_WORDS_OPT, false) && lower.endsWith(ending) && lower.length() > ending.length())
			{
				return isListed(word.substring(0, word.length() - ending.length()));
			}
		}
		if (option(SPLIT_WORDS_OPT, false) && word.matches(".*\\w[-/_]\\w.*"))
		{
			for (String part : word.split("[-/_]+"))
			{
				if (!isCorrect(part))
				{
					return false;
				}
			}
			return true;
		}
		return option(ALLOW_ACCENTED_CAPS_OPT, false) && !word.equals(lower) && m_language.containsIgnoreAccents(word);
	}

	private boolean isIgnored(String word)
	{
		boolean hasLetter = word.codePoints().anyMatch(Character::isLetter);
		boolean hasDigit = word.codePoints().anyMatch(Character::isDigit);
		boolean allCaps = hasLetter && word.equals(word.toUpperCase(Locale.ROOT));
		boolean mixedCase = !allCaps && !word.substring(1).equals(word.substring(1).toLowerCase(Locale.ROOT));
		return (option(IGNORE_NON_ALPHA_WORD_OPT, true) && !hasLetter)
			|| (option(IGNORE_MIXED_DIGITS_OPT, false) && hasLetter && hasDigit)
			|| (option(IGNORE_ALL_CAPS_WORD_OPT, false) && allCaps && word.length() > 1)
			|| (option(IGNORE_MIXED_CASE_OPT, false) && mixedCase)
			|| (option(IGNORE_DOMAIN_NAMES_OPT, false) && (word.contains(".") || word.contains("@") || word.contains("://")));
	}

	/** True when the word is in the language list or among the user's added words. */
	private boolean isListed(String word)
	{
		if (!option(CASE_SENSTIVE_OPT, false))
		{
			return m_language.containsIgnoreCase(word) || (m_user != null && m_user.isAdded(word, false));
		}
		String lower = word.toLowerCase(Locale.ROOT);
		String uncapitalised = word.substring(0, 1).toLowerCase(Locale.ROOT) + word.substring(1);
		return m_language.containsExact(word) || m_language.containsExact(uncapitalised)
			|| (word.equals(word.toUpperCase(Locale.ROOT)) && m_language.containsIgnoreCase(word))
			|| (m_user != null && (m_user.isAdded(word, true) || m_user.isAdded(uncapitalised, true)));
	}

	private boolean option(Object key, boolean missing)
	{
		Object value = m_options.get(key);
		return value == null ? missing : Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(value.toString());
	}

	/** Gives the suggestion the capitalisation of the word: all capitals or a capital first letter. */
	private static String matchCase(String word, String suggestion)
	{
		if (word.length() > 1 && word.equals(word.toUpperCase(Locale.ROOT)))
		{
			return suggestion.toUpperCase(Locale.ROOT);
		}
		if (Character.isUpperCase(word.charAt(0)))
		{
			return Character.toUpperCase(suggestion.charAt(0)) + suggestion.substring(1);
		}
		return suggestion;
	}

	/** Edit distance where an insertion, deletion or substitution costs 2 and swapping neighbours 1; above limit returns limit + 1. */
	private static int distance(String a, String b, int limit)
	{
		int[][] d = new int[a.length() + 1][b.length() + 1];
		for (int i = 0; i <= a.length(); i++)
		{
			int rowMin = Integer.MAX_VALUE;
			for (int j = 0; j <= b.length(); j++)
			{
				if (i == 0 || j == 0)
				{
					d[i][j] = 2 * (i + j);
				}
				else
				{
					int same = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 2;
					d[i][j] = Math.min(d[i - 1][j - 1] + same, Math.min(d[i - 1][j], d[i][j - 1]) + 2);
					if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1))
					{
						d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
					}
				}
				rowMin = Math.min(rowMin, d[i][j]);
			}
			if (rowMin > limit)
			{
				return limit + 1;
			}
		}
		return d[a.length()][b.length()];
	}
}
