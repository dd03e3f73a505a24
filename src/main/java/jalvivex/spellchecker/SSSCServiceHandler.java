package jalvivex.spellchecker;

import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.ServiceHandler;
import intradoc.server.UserProfileManager;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import oracle.proofreader.service.EditableDictionary;
import oracle.proofreader.service.LanguageDictionary;
import oracle.proofreader.service.ProofReaderSession;
import oracle.proofreader.service.SpellCheckParser;
import oracle.proofreader.service.SpellCheckSession;
import oracle.proofreader.service.SuggestionList;
import oracle.proofreader.service.UnsupportedException;

import jalvivex.SSCommon;

/**
 * The Site Studio spellchecker plugin service handler subclass for processing
 * spell checking requests.
 *
 *
 */
public class SSSCServiceHandler extends ServiceHandler
{
	/** tracing section */
	public static final String SPELLCHECKER_SECTION = "spellchecker";

	/** Environment setting for using user dictionaries (true or false) */
	public static final String SC_ENV_USE_USER_DICTIONARIES = "SSSpellCheckerUseUserDictionaries";

	/** Environment setting for the maximum number of suggestions per word */
	public static final String SC_ENV_MAX_SUGGESTIONS = "SSSpellCheckerMaxSuggestions";

	/**
	 * Mapping for boolean_true value.
	 */
	public static final Boolean TRUE_VALUE = new Boolean(true);
	/**
	 * Mapping for boolean_false value.
	 */
	public static final Boolean FALSE_VALUE = new Boolean(false);

	/**
	 * Environment setting for using user dictionaries (true or false).
	 */
	public final static boolean m_useUserDictionaries = SharedObjects.getEnvValueAsBoolean(SC_ENV_USE_USER_DICTIONARIES, false);

	/**
	 * Both settings are static finals, so they are read once, when the class loads.
	 */
	public final static int m_maxSuggestions = SharedObjects.getEnvironmentInt(SC_ENV_MAX_SUGGESTIONS, 20);

	/** file name for user dictionaries */
	public static final String STR_USER_DICTIONARY_FILENAME = "userdict.xml";

	/** name of the table mapping language IDs to session properties files */
	public static final String SESSION_PROPERTIES_FILE_MAP = "JalviVex_SpellChecker_SessionPropertiesMap";

	/**
	 * Field name for languageId in session properties mapping table
	 */
	public static final String LANGUAGE_ID_FIELD_NAME = "languageId";
	/**
	 * Field name for filePath in session properties mapping table
	 */
	public static final String FILE_PATH_FIELD_NAME = "filePath";
	/**
	 * Field name for componentName in session properties mapping table
	 */
	public static final String COMPONENT_NAME_FIELD_NAME = "componentName";

	/**
	 * Map of session options property to object.
	 */
	protected static final Object[][] SessionOptionMap = {
		{"ALLOW_ACCENTED_CAPS_OPT" , ProofReaderSession.ALLOW_ACCENTED_CAPS_OPT},
		{"CASE_SENSTIVE_OPT" , ProofReaderSession.CASE_SENSTIVE_OPT},
		{"IGNORE_ALL_CAPS_WORD_OPT" , ProofReaderSession.IGNORE_ALL_CAPS_WORD_OPT},
		{"IGNORE_DOMAIN_NAMES_OPT" , ProofReaderSession.IGNORE_DOMAIN_NAMES_OPT},
		{"IGNORE_HTML_TAGS_OPT" , ProofReaderSession.IGNORE_HTML_TAGS_OPT},
		{"IGNORE_MIXED_CASE_OPT" , ProofReaderSession.IGNORE_MIXED_CASE_OPT},
		{"IGNORE_MIXED_DIGITS_OPT" , ProofReaderSession.IGNORE_MIXED_DIGITS_OPT},
		{"IGNORE_NON_ALPHA_WORD_OPT" , ProofReaderSession.IGNORE_NON_ALPHA_WORD_OPT},
		{"REPORT_DOUBLED_WORD_OPT" , ProofReaderSession.REPORT_DOUBLED_WORD_OPT},
		{"SPLIT_CONTRACTED_WORDS_OPT" , ProofReaderSession.SPLIT_CONTRACTED_WORDS_OPT},
		{"SPLIT_WORDS_OPT" , ProofReaderSession.SPLIT_WORDS_OPT},
		{"STRIP_POSSESSIVES_OPT" , ProofReaderSession.STRIP_POSSESSIVES_OPT},
		{"SUGGEST_SPLIT_WORDS_OPT" , ProofReaderSession.SUGGEST_SPLIT_WORDS_OPT}
	};

	/**
	 * Run a spellcheck based on the "text" local variable and store the result in the
	 * "SpellingResults" result set. This method returns the complete list of results
	 * found in the text.
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void scSpellCheck() throws ServiceException, DataException
	{
		String text = m_binder.getLocal("text");
		if (text != null)
		{
			SpellCheckSession session = getSpellingSession();
			SpellCheckParser parser = session.getParser(text);

			StringBuffer passage = new StringBuffer();
			DataResultSet results = new DataResultSet(new String[] { "type", "cursor",
					"word", "otherWord", "suggestions" });
			// The result set is added before checking, so text with no problems still returns an
			// empty SpellingResults.
			m_binder.addResultSet("SpellingResults", results);

			SystemUtils.trace(SPELLCHECKER_SECTION, "Checking: " + text);

			int spellType;
			// a check result of 1 means no further problems were found
			while ((spellType = session.check(parser, passage)) != 1)
			{
				// A value of 0 means none of the known bits were set, so no row is added.
				int resultType = 0;
				if ((spellType & 4) != 0)
				{
					resultType = 'C'; // auto-correct
				}
				else if ((spellType & 8) != 0)
				{
					resultType = 'D';
				}
				else if ((spellType & 2) != 0)
				{
					resultType = 'R'; // repeated word
				}
				else if ((spellType & 0x10) != 0)
				{
					resultType = 'M'; // misspelled word
				}
				if (resultType != 0)
				{
					String suggestions = "";
					if (resultType == 'M')
					{ // get suggestions
						SuggestionList suggest = session.suggest(parser.getWord(), m_maxSuggestions);
						Vector sugVect = new Vector();
						for (int i = 0; i < suggest.size(); i++)
						{
							sugVect.addElement(suggest.wordAt(i));
						}
						// Suggestions are joined into one comma-separated string; ["their",
						// "there"] gives "their,there".
						suggestions = StringUtils.createString(sugVect, ',', '^');
					}
					else if (resultType == 'D')
					{ // no correction
						// For 'D' the passage is cleared, so the otherWord column is empty.
						passage.setLength(0);
					}

					Vector row = results.createEmptyRow();
					// The column order must match the field list given when the result set was
					// created: type, cursor, word, otherWord, suggestions.
					row.setElementAt(new StringBuffer().append("").append((char) resultType).toString( ), 0);
					row.setElementAt(new StringBuffer().append("").append(parser.getCursor()).toString( ), 1);
					row.setElementAt(new StringBuffer().append("").append(parser.getWord()).toString( ), 2);
					row.setElementAt(new StringBuffer().append("").append(passage.toString( )).toString( ), 3);
					row.setElementAt(new StringBuffer().append("").append(suggestions).toString( ), 4);
					results.addRow(row);

					if (SystemUtils.m_verbose)
					{
						SystemUtils.trace(SPELLCHECKER_SECTION, new StringBuffer().append("Spell Check Result:  ")
							.append((char) resultType).append(" ").append(parser.getCursor()).append(" ")
							.append(parser.getWord()).append(" ").append(passage.toString( )).append(" ")
							.append(suggestions).toString( ));
					}
				}
				parser.nextWord();
			}
			SystemUtils.trace(SPELLCHECKER_SECTION, "Found: " + results.getNumRows() + " results");
		}
		else
		{
			String message = LocaleUtils.encodeMessage("syMissingArgument", null, "text");
			throw new ServiceException(message);
		}
	}

	/**
	 * Decodes XML escape sequences in the "escapedText" local variable and
	 * stores the result in the "text" local variable.
	 */
	public void scDecodeSentryServletText() throws ServiceException
	{
		String text = m_binder.getLocal("escapedText");
		if (text != null)
		{ // got text
			// convert xml escape sequence '&lt;', '&amp;', etc if any
			try
			{
				// If decoding fails, the exception is logged and the undecoded text is still
				// stored in "text".
				text = StringUtils.decodeXmlEscapeSequence(text.toCharArray( ), 0, text.length( ));
			}
			catch (Exception e)
			{
				SystemUtils.dumpException(null, e);
			}
			// put corrected text into the Text field
			m_binder.putLocal("text", text);
		}
	}

	/**
	 * Decoding hook for SpellerPages text; does nothing.
	 */
	public void scDecodeSpellerPagesText() throws ServiceException
	{
		// not currently in use by any spell checking providers
	}

	/**
	 * Updates the user dictionary for the current user.
	 *
	 * @throws ServiceException
	 */
	public void scUpdateUserDictionary() throws ServiceException
	{
		if (!m_useUserDictionaries)
		{
			String message = LocaleUtils.encodeMessage("csUserDictionariesNotAllowed", null);
			throw new ServiceException(message);
		}

		ResultSet updates = m_binder.getResultSet("UserDictionaryUpdates");
		// A missing or empty UserDictionaryUpdates result set makes this call a no-op.
		if (updates != null && !updates.isEmpty() && updates.first())
		{
			EditableDictionary dictionary = getUserDictionary();

			updates.first();
			while (dictionary != null && updates.isRowPresent())
			{
				String option = ResultSetUtils.getValue(updates, "option");
				String word = ResultSetUtils.getValue(updates, "word");

				// Only "add" and "delete" are acted on, ignoring case. Rows with other options or
				// an empty word are skipped. A failure on one word is logged and does not stop the
				// rest.
				if (option != null && word != null && word.length() != 0)
				{
					try
					{
						if (option.equalsIgnoreCase("add"))
						{
							dictionary.addWord(word);
						}
						else if (option != null && option.equalsIgnoreCase("delete"))
						{
							dictionary.deleteWord(word);
						}
					}
					catch (Exception e)
					{
						SystemUtils.dumpException(null, e);
					}
				}

				// The dictionary file is written whenever the dictionary holds pending additions
				// or deletions.
				if (!dictionary.getAddedWords().isEmpty() || !dictionary.getDeletedWords().isEmpty())
				{
					saveUserDictionary(dictionary);
				}

				updates.next();
			}
		}
	}

	/**
	 * Returns a configured spell check session for use in processing a single service call.
	 *
	 * @throws ServiceException
	 */
	public SpellCheckSession getSpellingSession() throws ServiceException, DataException
	{
		SpellCheckSession session = null;
		EditableDictionary dictionary = null;

		try
		{
			Map sessionOptions = getSpellingSessionOptions();

			if (SystemUtils.m_verbose)
			{
				SystemUtils.trace(SPELLCHECKER_SECTION, new StringBuffer().append("Creating spelling session: ")
					.append(sessionOptions).toString( ));
			}

			// The user dictionary is attached only when user dictionaries are enabled; otherwise
			// null is passed to the session.
			LanguageDictionary languageDictionary = LanguageDictionary.getDictionary(getLocaleForUser(), null);
			if (m_useUserDictionaries)
			{
				dictionary = getUserDictionary();
			}

			// create a spell check session
			session = new ProofReaderSession(languageDictionary, dictionary, sessionOptions);
		}
		catch (UnsupportedException e)
		{
			SystemUtils.dumpException(null, e);
			throw new ServiceException(e);
		}

		return session;
	}

	/**
	 * Returns the appropriate spell checker session options for the current locale
	 * of the current user. Checks the user locale hierarchy in order of precedence.
	 * E.g. if the user's language ID was "en.us", will first attempt to load session options
	 * for "en.us", and then for "en", falling back on the default installation session
	 * properties for "" if no overrides are specified for either.
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public Map getSpellingSessionOptions() throws ServiceException, DataException
	{
		// retrieve the complete set of session options
		Properties sessionProperties = new Properties( );
		boolean success = false;

		String languageId = getUserLanguageId( );
		String currentLanguageId = languageId;
		// The language ID is shortened one dot-segment at a time. For example, "en.us" tries
		// "en.us", then "en". The loop stops at the first ID whose properties file loads.
		while (!success && currentLanguageId != null &&
			   currentLanguageId.length( ) != 0)
		{
			success = loadSpellingSessionProperties(currentLanguageId, sessionProperties);

			int pos = currentLanguageId.lastIndexOf('.');
			// With no '.', pos is -1 and the ID becomes "", which ends the loop.
			currentLanguageId = currentLanguageId.substring(0, pos > 0 ? pos : 0);
		}

		// fall back on the default session properties if no overrides were loaded
		if (!success)
		{
			// The "" row holds the defaults. They are loaded only when no language-specific file
			// was found, so they are never merged under an override.
			loadSpellingSessionProperties("", sessionProperties);
		}

		// permit service filter to alter the properties
		m_service.setCachedObject("SpellCheckerSessionProperties", sessionProperties);
		PluginFilters.filter("SpellCheckerGetSessionProperties", m_service.getWorkspace( ),
			m_binder, m_service);

		if (SystemUtils.m_verbose)
		{
			SystemUtils.trace(SPELLCHECKER_SECTION,
				new StringBuffer().append("Loaded spelling session options for ").append(languageId)
					.append(": ").append(sessionProperties).toString( ));
		}

		return mapSessionPropertiesToSessionOptions(sessionProperties);
	}

	/**
	 * Loads the spell checker session properties for the given language ID, using the
	 * session properties mapping table. First checks for filePath being a full path,
	 * and then checks in the directory of the row's component if it is not.
	 * The property entries are copied into the <code>properties</code> object.
	 * @param languageId language ID to load properties for
	 * @param properties object to copy properties into
	 * @return <code>true</code> if a row was found and its properties file was found and
	 *    loaded, or <code>false</code> otherwise
	 */
	protected boolean loadSpellingSessionProperties(String languageId, Properties properties)
		throws ServiceException, DataException
	{
		boolean resultFlag = false;

		// check for row with the given language ID
		DataResultSet rows = SharedObjects.getTable(SESSION_PROPERTIES_FILE_MAP);
		if (rows != null)
		{
			// The table needs languageId and filePath columns. A missing table means nothing is
			// loaded and false is returned.
			Vector row = rows.findRow(ResultSetUtils.getIndexMustExist(rows, LANGUAGE_ID_FIELD_NAME), languageId);

			// check if found
			if (row != null)
			{
				// get the file name of the properties file
				String filePath = (String) row.elementAt(ResultSetUtils.getIndexMustExist(rows, FILE_PATH_FIELD_NAME));

				// we try checking for a fully specified filePath first, then
				// assume it is missing the path/ and check for componentName
				// and fill out the full path ourselves
				boolean fileFound = (0 == FileUtils.checkFile(filePath, true, false));
				// A filePath that is not a file as given is retried relative to the row's
				// component directory. The idcComponentName column is preferred over
				// componentName.
				if (!fileFound)
				{
					FieldInfo fi = new FieldInfo( );
					boolean componentInfoFound = rows.getFieldInfo("idcComponentName", fi);
					if (!componentInfoFound)
					{
						componentInfoFound = rows.getFieldInfo(COMPONENT_NAME_FIELD_NAME, fi);
					}

					if (componentInfoFound)
					{
						String componentName = (String) row.elementAt(fi.m_index);
						String prefix = SSCommon.getComponentDir(componentName);
						filePath = new StringBuffer().append(prefix).append(filePath).toString( );
						fileFound = (0 == FileUtils.checkFile(filePath, true, false));
					}
				}

				if (fileFound)
				{
					try
					{
						FileUtils.loadProperties(properties, filePath);
						resultFlag = true;
					}
					catch (IOException e)
					{
						// A read failure aborts the request rather than falling back to a less
						// specific language.
						throw new ServiceException(e);
					}
				}
			}
		}

		return resultFlag;
	}

	/**
	 * Maps the given set of session properties into a map of strongly
	 * typed spell check session option map entries that can be used to
	 * create a new spell checking session.
	 *
	 * @param properties Properties object containing all of the
	 *        spell checker session properties to use for a new session
	 * @return map whose keys are ProofReaderSession.*_OPT values
	 */
	protected Map mapSessionPropertiesToSessionOptions(Properties properties)
		throws ServiceException, DataException
	{
		Map sessionMap = new HashMap();

		Enumeration keys = properties.keys( );
		while (keys != null && keys.hasMoreElements( ))
		{
			String key = (String) keys.nextElement( );

			Object optionObject = getSessionOptionObject(key);
			if (optionObject != null)
			{
				// Keys that are not known option names are ignored. Values that do not convert to
				// a boolean become false.
				boolean value = StringUtils.convertToBool(properties.getProperty(key), false);
				sessionMap.put(optionObject, value ? TRUE_VALUE : FALSE_VALUE);
			}
		}

		// allow service-level filters to modify the map of options
		m_service.setCachedObject("SpellCheckerSessionOptions", sessionMap);
		PluginFilters.filter("SpellCheckerGetSessionOptions", m_service.getWorkspace( ),
			m_binder, m_service);

		return sessionMap;
	}

	/**
	 * Returns the Object that maps to the given session option
	 * name String from a map of options to their corresponding
	 * spell checker session option Object.
	 *
	 * @param option option property entry to map to a known option
	 * @return option Object value
	 */
	public static Object getSessionOptionObject(String option)
	{
		Object optionObject = null;

		// loop through known set of options and return Object if found
        		int i=0;
        		for (i=0; i < SessionOptionMap.length; i++)
        		{
				// Option names must match exactly, including case.
				if (option.equals(SessionOptionMap[i][0]))
				{
					optionObject = SessionOptionMap[i][1];
					break;
				}
        		}

		return optionObject;
	}

	/**
	 * Retrieves the user's current locale language ID.
	 *
	 * @return the user's current locale language ID
	 */
	protected String getUserLanguageId( )
	{
		// use the current UI locale language ID
		String languageId = (String) m_service.getLocaleResource(1);
		if (languageId == null)
		{ // use the system locale language ID if none is available
			// If no UI locale language ID is set, the system locale's ID is used.
			languageId = LocaleResources.getSystemLocale( ).m_languageId;
		}
		return languageId;
	}

	/**
	 * Returns the dictionary for the current user.
	 *
	 * @return Editable dictionary for the current user
	 */
	public EditableDictionary getUserDictionary( )
	{
		EditableDictionary dictionary = null;
		try
		{
			// get user, open user dictionary
			String dictionaryDir = getUserDictionaryDir();
			String dictionaryFile = new StringBuffer().append(dictionaryDir).append(STR_USER_DICTIONARY_FILENAME).toString( );

			// A result of 0 means the dictionary file check passed.
			if (0 == FileUtils.checkFile(dictionaryFile, true, false))
			{
				FileInputStream dictionaryStream = null;
				try
				{
					// read and return dictionary
					dictionaryStream = new FileInputStream(dictionaryFile);
					dictionary = new EditableDictionary(dictionaryStream);
				}
				catch (Exception e)
				{
					SystemUtils.dumpException(null, e);
				}
				finally
				{
					if (dictionaryStream != null)
					{
						try
						{
							dictionaryStream.close();
						}
						catch (Exception e)
						{
							SystemUtils.dumpException(null, e);
						}
					}
				}
			}
			else
			{
				// create an empty user dictionary to use if no user dictionary is found
				Locale locale = getLocaleForUser( );
				// A user with no dictionary file gets an empty dictionary in their locale. Any
				// failure is logged and null is returned.
				dictionary = new EditableDictionary(locale, new String[] {});
			}
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}

		return dictionary;
	}

	/**
	 * Saves a new user dictionary, saving it into the user profile directory.
	 *
	 * @param dictionary EditableDictionary to save
	 * @throws ServiceException
	 */
	public void saveUserDictionary(EditableDictionary dictionary) throws ServiceException
	{
		String dictionaryDir = getUserDictionaryDir( );

		// write out editable dictionary
		String dictionaryFile = new StringBuffer().append(dictionaryDir).append(STR_USER_DICTIONARY_FILENAME).toString( );
		FileOutputStream dictionaryStream = null;
		try
		{
			// FileOutputStream replaces the whole file with the saved dictionary.
			dictionaryStream = new FileOutputStream(dictionaryFile);
			dictionary.save(dictionaryStream);
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
			// A write failure is logged and surfaced to the caller as a ServiceException.
			throw new ServiceException(e);
		}
		finally
		{
			if (dictionaryStream != null)
			{
				try
				{
					dictionaryStream.close( );
				}
				catch (Exception e)
				{
					SystemUtils.dumpException(null, e);
					throw new ServiceException(e);
				}
			}
		}
	}

	/**
	 * Retrieves the dictionary directory for the current user.
	 *
	 * @return absolute directory for the current user's dictionary
	 * @throws ServiceException
	 */
	public String getUserDictionaryDir() throws ServiceException
	{
		String dictionaryDir = null;

		// get the current user's profile directory
		String user = null;
		// The profile directory name is built from the lowercased user name, so names differing
		// only in case share one dictionary.
		String userProfile = m_service.getUserData().m_name.toLowerCase( );
		user = UserProfileManager.makeUserProfileDirectoryNameEx(userProfile);

		// check for or create the dictionary/ directory under the user profile
		dictionaryDir = new StringBuffer().append(user).append("dictionary/").toString( );

		FileUtils.checkOrCreateDirectoryWithLock(dictionaryDir, 4, true);

		return dictionaryDir;
	}

	/**
	 * Returns a Locale object for the current user.
	 *
	 * @return new Locale object specifying the type of
	 * locale to use to perform a user dictionary-specific
	 * spell check
	 */
	public Locale getLocaleForUser( )
	{
		Locale locale;

		// get the user's locale language ID
		String languageId = null;
		languageId = getUserLanguageId( );

		// parse language ID into language, country parts
		int pos = languageId.indexOf('.');
		if (pos == -1)
		{ // language only
			locale = new Locale(languageId);
		}
		else
		{ // language, country
			String language = languageId.substring(0, pos);
			String country = languageId.substring(pos + 1);
			locale = new Locale(language, country);
		}
		return locale;
	}

}
