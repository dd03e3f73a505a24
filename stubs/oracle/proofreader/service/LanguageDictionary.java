/* Small replacement for the oracle.proofreader.service spell-checking package, which can't be had here. */
package oracle.proofreader.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A language's word list: a plain text file with one word per line. The file is named by
 * the system property proofreader.wordlist.LANG or the environment variable
 * PROOFREADER_WORDLIST_LANG (LANG is e.g. en_US, then en); for English it falls back to
 * /usr/share/dict/american-english, then /usr/share/dict/words.
 */
public class LanguageDictionary
{
	private static final Map<String, LanguageDictionary> LOADED = new ConcurrentHashMap<>();

	private final List<String> m_words = new ArrayList<>();
	private final Set<String> m_exact = new HashSet<>();
	private final Set<String> m_lower = new HashSet<>();
	private Set<String> m_folded;

	private LanguageDictionary(File file) throws IOException
	{
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				String word = line.strip();
				if (!word.isEmpty() && m_exact.add(word))
				{
					m_words.add(word);
					m_lower.add(word.toLowerCase(Locale.ROOT));
				}
			}
		}
	}

	/** Returns the dictionary for the locale's language; the second argument is not used. */
	public static LanguageDictionary getDictionary(Locale locale, Object unused) throws UnsupportedException
	{
		File file = findWordList(locale == null ? Locale.ROOT : locale);
		if (file == null)
		{
			throw new UnsupportedException("No word list for language '" + locale + "'");
		}
		String key = file.getAbsolutePath();
		LanguageDictionary dictionary = LOADED.get(key);
		if (dictionary == null)
		{
			try
			{
				dictionary = new LanguageDictionary(file);
			}
			catch (IOException e)
			{
				throw new UnsupportedException("Cannot read word list " + key + ": " + e.getMessage());
			}
			LOADED.put(key, dictionary);
		}
		return dictionary;
	}

	private static File findWordList(Locale locale)
	{
		List<String> paths = new ArrayList<>();
		for (String name : new String[] { locale.toString(), locale.getLanguage() })
		{
			if (!name.isEmpty())
			{
				paths.add(System.getProperty("proofreader.wordlist." + name));
				paths.add(System.getenv("PROOFREADER_WORDLIST_" + name.toUpperCase(Locale.ROOT)));
			}
		}
		if (locale.getLanguage().equals("en"))
		{
			paths.add("/usr/share/dict/american-english");
			paths.add("/usr/share/dict/words");
		}
		for (String path : paths)
		{
			if (path != null && new File(path).isFile())
			{
				return new File(path);
			}
		}
		return null;
	}

	boolean containsExact(String word)
	{
		return m_exact.contains(word);
	}

	boolean containsIgnoreCase(String word)
	{
		return m_lower.contains(word.toLowerCase(Locale.ROOT));
	}

	/** True when the word matches a listed word with case and accents ignored. */
	synchronized boolean containsIgnoreAccents(String word)
	{
		if (m_folded == null)
		{
			m_folded = new HashSet<>();
			for (String listed : m_words)
			{
				m_folded.add(fold(listed));
			}
		}
		return m_folded.contains(fold(word));
	}

	List<String> words()
	{
		return m_words;
	}

	private static String fold(String word)
	{
		return Normalizer.normalize(word, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}
}
