package jalvivex.spellchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.server.Service;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSSCServiceHandlerTest
{
	static final String USER = "sctester";

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/** A profile folder the handler might create relative to the working directory; removed after the test. */
	File m_strayProfile = new File("sc");
	boolean m_strayExisted;

	@BeforeClass
	public static void serverConfig()
	{
		// read once when the handler class loads
		SharedObjects.putEnvironmentValue("SSSpellCheckerUseUserDictionaries", "true");
		SharedObjects.putEnvironmentValue("HttpServerAddress", "localhost");
	}

	@Before
	public void serverFolders() throws Exception
	{
		m_strayExisted = m_strayProfile.exists();
		File idc = m_tmp.newFolder("idc");
		SharedObjects.putEnvironmentValue("IntradocDir", idc.getPath());
		SharedObjects.putEnvironmentValue("DataDir", new File(idc, "data").getPath());
		SharedObjects.putTable(SSSCServiceHandler.SESSION_PROPERTIES_FILE_MAP, null);
	}

	@After
	public void removeStrayProfile() throws Exception
	{
		if (!m_strayExisted && m_strayProfile.exists())
		{
			Files.walk(m_strayProfile.toPath()).map(p -> p.toFile()).sorted((a, b) -> b.getPath().length() - a.getPath().length()).forEach(File::delete);
		}
	}

	static SSSCServiceHandler handler(String languageId)
	{
		final DataBinder binder = new DataBinder();
		if (languageId != null)
		{
			binder.putLocal("UserLanguageID", languageId);
		}
		Service service = new Service() {{ m_binder = binder; }};
		service.setUserData(new UserData(USER));
		SSSCServiceHandler handler = new SSSCServiceHandler();
		handler.m_service = service;
		handler.m_binder = binder;
		return handler;
	}

	static DataResultSet check(SSSCServiceHandler handler, String text) throws Exception
	{
		handler.m_binder.putLocal("text", text);
		handler.scSpellCheck();
		return (DataResultSet) handler.m_binder.getResultSet("SpellingResults");
	}

	static String row(DataResultSet rs, int i)
	{
		Vector row = rs.getRowValues(i);
		return row.subList(0, 4).toString();
	}

	@Test
	public void reportsMisspeltAndDoubledWordsWithCursorAndSuggestions() throws Exception
	{
		DataResultSet rs = check(handler(null), "This is a sentance. It is is fine. The cat sat on the mat.");

		assertEquals(2, rs.getNumRows());
		assertEquals("[M, 10, sentance, ]", row(rs, 0));
		assertTrue(rs.getRowValues(0).elementAt(4).toString(),
			Arrays.asList(rs.getRowValues(0).elementAt(4).toString().split(",")).contains("sentence"));
		assertEquals("[R, 26, is, is]", row(rs, 1));
		assertEquals("", rs.getRowValues(1).elementAt(4));
	}

	@Test
	public void wordAddedToTheUserDictionaryIsAcceptedLaterAndKeptInTheServersFolders() throws Exception
	{
		assertEquals(1, check(handler(null), "Jalvivex works").getNumRows());

		SSSCServiceHandler update = handler(null);
		DataResultSet updates = new DataResultSet(new String[] { "option", "word" });
		updates.addRow(new Vector(Arrays.asList("add", "jalvivex")));
		update.m_binder.addResultSet("UserDictionaryUpdates", updates);
		update.scUpdateUserDictionary();

		assertEquals(0, check(handler(null), "Jalvivex works").getNumRows());
		String idc = SharedObjects.getEnvironmentValue("IntradocDir");
		assertTrue("the user dictionary must be stored under the server's folder " + idc,
			Files.walk(new File(idc).toPath()).anyMatch(p -> p.endsWith("userdict.xml")));
	}

	@Test
	public void sessionOptionsComeFromTheNearestLanguageRowNotTheDefault() throws Exception
	{
		File en = m_tmp.newFile("en.properties");
		Files.write(en.toPath(), "REPORT_DOUBLED_WORD_OPT=false\n".getBytes());
		File all = m_tmp.newFile("default.properties");
		Files.write(all.toPath(), "REPORT_DOUBLED_WORD_OPT=true\n".getBytes());
		DataResultSet map = new DataResultSet(new String[] { "languageId", "filePath", "componentName" });
		map.addRow(new Vector(Arrays.asList("", all.getPath(), "")));
		map.addRow(new Vector(Arrays.asList("en", en.getPath(), "")));
		SharedObjects.putTable(SSSCServiceHandler.SESSION_PROPERTIES_FILE_MAP, map);

		assertEquals(0, check(handler("en.us"), "It is is fine.").getNumRows());
	}
}
