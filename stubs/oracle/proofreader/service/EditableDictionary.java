/* Small replacement for the oracle.proofreader.service spell-checking package, which can't be had here. */
package oracle.proofreader.service;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A user dictionary: words the user added (accepted) and deleted (rejected). Saved as
 * &lt;dictionary locale="en-US"&gt;&lt;added&gt;word&lt;/added&gt;&lt;deleted&gt;word&lt;/deleted&gt;&lt;/dictionary&gt;.
 */
public class EditableDictionary
{
	private Locale m_locale;
	private final Set<String> m_added = new LinkedHashSet<>();
	private final Set<String> m_deleted = new LinkedHashSet<>();

	/** Loads a dictionary written by save. The stream is left open. */
	public EditableDictionary(FileInputStream in) throws IOException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Element root = builder.parse(new org.xml.sax.InputSource(in)).getDocumentElement();
			m_locale = Locale.forLanguageTag(root.getAttribute("locale"));
			readWords(root.getElementsByTagName("added"), m_added);
			readWords(root.getElementsByTagName("deleted"), m_deleted);
		}
		catch (Exception e)
		{
			throw new IOException("Cannot read user dictionary: " + e.getMessage(), e);
		}
	}

	/** Creates a dictionary for the locale holding the given words as added words. */
	public EditableDictionary(Locale locale, String[] words)
	{
		m_locale = locale;
		for (String word : words)
		{
			addWord(word);
		}
	}

	public void addWord(String word)
	{
		m_deleted.remove(word);
		m_added.add(word);
	}

	public void deleteWord(String word)
	{
		m_added.remove(word);
		m_deleted.add(word);
	}

	public Collection getAddedWords()
	{
		return Collections.unmodifiableSet(m_added);
	}

	public Collection getDeletedWords()
	{
		return Collections.unmodifiableSet(m_deleted);
	}

	/** Writes the dictionary as XML. The stream is flushed and left open. */
	public void save(FileOutputStream out) throws IOException
	{
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		writer.write("<dictionary locale=\"" + escape(m_locale == null ? "" : m_locale.toLanguageTag()) + "\">\n");
		for (String word : m_added)
		{
			writer.write("\t<added>" + escape(word) + "</added>\n");
		}
		for (String word : m_deleted)
		{
			writer.write("\t<deleted>" + escape(word) + "</deleted>\n");
		}
		writer.write("</dictionary>\n");
		writer.flush();
	}

	/** True when the word was added; case is ignored unless caseSensitive. */
	boolean isAdded(String word, boolean caseSensitive)
	{
		return contains(m_added, word, caseSensitive);
	}

	/** True when the word was deleted, case ignored. */
	boolean isDeleted(String word)
	{
		return contains(m_deleted, word, false);
	}

	Set<String> addedWords()
	{
		return m_added;
	}

	private static boolean contains(Set<String> words, String word, boolean caseSensitive)
	{
		return words.stream().anyMatch(listed -> caseSensitive ? listed.equals(word) : listed.equalsIgnoreCase(word));
	}

	private static void readWords(NodeList nodes, Set<String> words)
	{
		for (int i = 0; i < nodes.getLength(); i++)
		{
			String word = nodes.item(i).getTextContent().strip();
			if (!word.isEmpty())
			{
				words.add(word);
			}
		}
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
