/*
 * Checks in XML data files and a region template through the started server, then asks
 * SS_QD_GET_RENDITION to render a chosen revision of the data file inside that template, and
 * checks the refusal when no template can be found. It also evaluates ssCreateLanguageStringsTable
 * in a script and reads the LocaleStrings result set back into a map to check its texts per
 * language. checkin and strings each call StartedServer.start first, so either can be the first
 * step of a test.
 */
package jalvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import intradoc.data.DataBinder;
import intradoc.data.ResultSet;
import intradoc.server.IdcServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** QuickDiff renditions of data file revisions and the schema language strings. */
public class QuickDiffStringsJobsTest
{
	/**
	 * String.format fills %s with the content of the body element. The region template's
	 * ssIncludeXml path selects that element's child nodes, so whatever text goes in here is
	 * exactly the text expected inside the rendition.
	 */
	static final String DATA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wcm:root xmlns:wcm=\"http://www.stellent.com/wcm-data/ns/8.0.0\" "
		+ "version=\"8.0.0.0\"><wcm:element name=\"body\">%s</wcm:element></wcm:root>\n";

	/**
	 * Writes the text as UTF-8 under the server root's temp folder, checks it in with SS_ADD_FILES
	 * and returns the new revision's dID. Calling it twice with one docName, as the first test
	 * does, gives two revisions of one document, and each dID picks its own text.
	 */
	static String checkin(String docName, String fileName, String text) throws Exception
	{
		StartedServer.start();
		File file = new File(IdcServer.getRoot(), "temp/" + fileName);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return StartedServer.ok("IdcService=SS_ADD_FILES dDocName=" + docName + " primaryFile:path=" + file.getPath()).getLocal("dID");
	}

	@Test
	public void eachRevisionOfADataFileIsRenderedInTheRegionTemplate() throws Exception
	{
		String first = checkin("qddata", "qdr1.xml", String.format(DATA, "First text"));
		String second = checkin("qddata", "qdr2.xml", String.format(DATA, "Second text"));
		// The template takes the body's child nodes from the document named by SS_DATAFILE, so
		// each rendition below is only the data text wrapped in <p>.
		checkin("qdtmpl", "qdtmpl.hcsp", "<p><!--$ssIncludeXml(SS_DATAFILE, \"wcm:root/wcm:element[@name='body']/node()\")--></p>");

		// dID comes last so that one request string can render either revision.
		String request = "IdcService=SS_QD_GET_RENDITION dDocName=qddata regionTemplate=qdtmpl SSContributor=true dID=";
		DataBinder binder = StartedServer.ok(request + first);
		assertEquals("<p>First text</p>", binder.getLocal("ResponseText"));
		assertEquals("/idc/groups/public/documents/document/qdtmpl.hcsp", binder.getLocal("fileUrl"));
		assertEquals("qddata", binder.getLocal("SS_DATAFILE"));
		assertEquals("<p>Second text</p>", StartedServer.ok(request + second).getLocal("ResponseText"));
	}

	@Test
	public void aMissingRegionTemplateIsRefused() throws Exception
	{
		String id = checkin("qddata2", "qdd2.xml", String.format(DATA, "Text"));
		// No regionTemplate and no SSQuickDiffDefaultRegionTemplate: SS_DEFAULT_REGION_TEMPLATE, not checked in.
		DataBinder binder = StartedServer.run("IdcService=SS_QD_GET_RENDITION dDocName=qddata2 SSContributor=true dID=" + id);
		assertEquals("-1", binder.getLocal("StatusCode"));
		assertEquals("Quick diff region template unavailable.", binder.getLocal("StatusMessage"));
		assertNull(binder.getLocal("ResponseText"));

		// Without SSContributor the request also fails, and SS_DATAFILE is left unset.
		binder = StartedServer.run("IdcService=SS_QD_GET_RENDITION dDocName=qddata2");
		assertEquals("-1", binder.getLocal("StatusCode"));
		assertNull(binder.getLocal("SS_DATAFILE"));
	}

	/**
	 * Evaluates the idoc function with a fresh binder and reads the LocaleStrings rows into a map
	 * from lcKey to lcValue. If a key repeats, the later row wins. prefixes is a |-separated list,
	 * as the calls below pass it.
	 */
	static Map<String, String> strings(String lang, String prefixes) throws Exception
	{
		DataBinder binder = new DataBinder();
		StartedServer.start();
		// The script's output is not used; only the result set the function leaves in the binder
		// is read.
		IdcServer.evaluate("<$x=ssCreateLanguageStringsTable(\"" + lang + "\", \"" + prefixes + "\")$>", binder);
		ResultSet rset = binder.getResultSet("LocaleStrings");
		Map<String, String> map = new HashMap<String, String>();
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			map.put(rset.getStringValueByName("lcKey"), rset.getStringValueByName("lcValue"));
		}
		return map;
	}

	@Test
	public void languageStringsTableHoldsTheLanguagesTextsOfTheKeysWithThePrefixes() throws Exception
	{
		Map<String, String> de = strings("de", "csQuickDiff|wwYes");
		assertEquals(3, de.size());
		assertEquals("Vorlage der Region für QuickDiff fehlt.", de.get("csQuickDiffRegionTemplateMissing"));
		assertEquals("Ja", de.get("wwYes"));

		Map<String, String> en = strings("en", "csQuickDiff|wwYes");
		assertEquals("Quick diff region template unavailable.", en.get("csQuickDiffRegionTemplateUnavailable"));
		assertEquals("Yes", en.get("wwYes"));
		// A prefix that matches no key gives an empty table, so the map is empty.
		assertEquals(0, strings("en", "qdnone").size());
	}
}
