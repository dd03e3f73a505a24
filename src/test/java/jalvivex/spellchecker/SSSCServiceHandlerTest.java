/*
 * Spell-check services are driven through StartedServer, which starts the component once per test
 * run, and each test reads the SpellingResults result set of the response. One test checks the
 * reported rows, one adds a word to a user's dictionary and checks both that it is then accepted
 * and that the dictionary file lands under the server root, and one swaps the shared session
 * properties map for a single call and restores it afterwards.
 */
package jalvivex.spellchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.server.IdcServer;
import intradoc.shared.SharedObjects;
import jalvivex.StartedServer;
import org.junit.Test;

/** Spell-check services run through the started component. */
public class SSSCServiceHandlerTest
{
	static DataResultSet check(String user, String text) throws Exception
	{
		DataBinder binder = StartedServer.ok("IdcService=SS_SC_SPELL_CHECK dUser=" + user + " text=\"" + text + "\"");
		return (DataResultSet) binder.getResultSet("SpellingResults");
	}

	static String row(DataResultSet rs, int i)
	{
		// Keeps only the first four columns, so the suggestions in the fifth column are checked
		// apart, by membership.
		return rs.getRowValues(i).subList(0, 4).toString();
	}

	@Test
	public void reportsMisspeltAndDoubledWordsWithCursorAndSuggestions() throws Exception
	{
		DataResultSet rs = check("sysadmin", "This is a sentance. It is is fine. The cat sat on the mat.");

		assertEquals(2, rs.getNumRows());
		// The cursor counts from 0: "This is a " is 10 characters, so "sentance" starts at 10.
		assertEquals("[M, 10, sentance, ]", row(rs, 0));
		assertTrue(Arrays.asList(rs.getRowValues(0).elementAt(4).toString().split(",")).contains("sentence"));
		// "This is a sentance. It " is 23 characters, so the first "is" is at 23 and the repeated
		// one at 26.
		assertEquals("[R, 26, is, is]", row(rs, 1));
	}

	@Test
	public void wordAddedToTheUserDictionaryIsAcceptedLaterAndKeptInTheServersFolders() throws Exception
	{
		assertEquals(1, check("sctester", "Jalvivex works").getNumRows());

		DataBinder update = new DataBinder();
		update.putLocal("IdcService", "SS_SC_UPDATE_USER_DICTIONARY");
		update.putLocal("dUser", "sctester");
		DataResultSet updates = new DataResultSet(new String[] { "option", "word" });
		updates.addRow(new Vector(Arrays.asList("add", "jalvivex")));
		update.addResultSet("UserDictionaryUpdates", updates);
		assertEquals(update.getLocal("StatusMessage"), "0", IdcServer.executeService(update).getLocal("StatusCode"));

		assertEquals(0, check("sctester", "Jalvivex works").getNumRows());
		assertTrue(Files.walk(IdcServer.getRoot().toPath()).anyMatch(p -> p.endsWith("sctester/dictionary/userdict.xml")));
	}

	@Test
	public void sessionOptionsComeFromTheNearestLanguageRowNotTheDefault() throws Exception
	{
		File dir = Files.createTempDirectory("sc").toFile();
		File en = new File(dir, "en.properties");
		Files.write(en.toPath(), "REPORT_DOUBLED_WORD_OPT=false\n".getBytes());
		File all = new File(dir, "default.properties");
		Files.write(all.toPath(), "REPORT_DOUBLED_WORD_OPT=true\n".getBytes());
		DataResultSet map = new DataResultSet(new String[] { "languageId", "filePath", "componentName" });
		map.addRow(new Vector(Arrays.asList("", all.getPath(), "")));
		map.addRow(new Vector(Arrays.asList("en", en.getPath(), "")));
		StartedServer.start();
		// Kept so that the finally block can put it back; later tests would otherwise see this
		// test's map.
		DataResultSet defined = SharedObjects.getTable(SSSCServiceHandler.SESSION_PROPERTIES_FILE_MAP);
		SharedObjects.putTable(SSSCServiceHandler.SESSION_PROPERTIES_FILE_MAP, map);
		try
		{
			// "en.us" has no row of its own, so the "en" row applies, and its false option keeps
			// "is is" from being reported.
			DataBinder binder = StartedServer.ok("IdcService=SS_SC_SPELL_CHECK UserLanguageID=en.us text=\"It is is fine.\"");
			assertEquals(0, ((DataResultSet) binder.getResultSet("SpellingResults")).getNumRows());
		}
		finally
		{
			SharedObjects.putTable(SSSCServiceHandler.SESSION_PROPERTIES_FILE_MAP, defined);
		}
	}
}
