/*
 * Builds a legacy site once: it writes the collection .hda files and checks in a page template and
 * a data file that use the old javascript link forms. It then drives the SS_UPGRADE_WEB_CONTENT
 * service through start, pause and continue. While the upgrade thread runs, holding the work queue
 * keeps it busy, so the pause can be sent and a second start is refused. After the run the test
 * checks the project's sections, the rewritten links in the new revisions, their section metadata
 * and the diff service, plus several refusal messages. Helpers wait for the named upgrade thread,
 * read current document info and web files, and write UTF-8 files.
 */
package jalvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import intradoc.common.FileQueue;
import intradoc.data.DataBinder;
import intradoc.data.ResultSet;
import intradoc.server.DirectoryLocator;
import intradoc.server.IdcServer;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A legacy (collection-based) site, made for the run as the server's collections (the root
 * marked WEBSITES ROOT, the site legacysite, its sections 13001 and 13002) and a page template and
 * a data file checked in to the sections, linking to each other by the old link forms.
 */
public class UpgradeJobsTest
{
	/**
	 * dID of the page template's first revision; later it shows that the upgrade made a new
	 * revision, and the diff is requested for it.
	 */
	static String s_layoutId;

	@BeforeClass
	public static void makeLegacySite() throws Exception
	{
		StartedServer.start();
		// mkdirs is needed because each run starts from a new temporary data folder.
		File dir = new File(DirectoryLocator.getVaultDirectory(), "~collections");
		dir.mkdirs();
		// The chain of parents links root, site and sections: legacysite's parent is legacyroot,
		// and both sections name legacysite.
		collection(dir, "legacyroot", "dCollectionName=Websites\ndCollectionMark=WEBSITES ROOT");
		collection(dir, "legacysite", "dCollectionName=Legacy Site\ndParentCollectionID=legacyroot");
		collection(dir, "13001", "dCollectionName=Home\ndParentCollectionID=legacysite");
		// Only 13002 has a page name; the test later expects it as the section's urlPageName.
		collection(dir, "13002", "dCollectionName=Products\ndParentCollectionID=legacysite\nss_publishPageName=products.htm");
		// The template links by node id (13002) and by content name (legacydata). The data file
		// links to node 13001 inside a wcm element.
		File layout = write(Files.createTempFile("legacy", ".hcsp").toFile(),
			"<html><body>\n<a href=\"javascript:nodelink(13002)\">Products</a>\n<a href=\"javascript:link('legacydata')\">Data</a>\n</body></html>\n");
		File data = write(Files.createTempFile("legacy", ".xml").toFile(),
			"<wcm:root>\n<wcm:element name=\"body\"><a href=\"javascript:nodelink(13001)\">Home</a></wcm:element>\n</wcm:root>\n");
		// The value in quotes keeps its space as a single request value.
		s_layoutId = StartedServer.ok("IdcService=CHECKIN_ARCHIVE_NO_NOTIFY dDocName=legacylayout xWebsiteObjectType=\"Layout File\" "
			+ "xCollectionID=13001 primaryFile:path=" + layout).getLocal("dID");
		StartedServer.ok("IdcService=CHECKIN_ARCHIVE_NO_NOTIFY dDocName=legacydata xWebsiteObjectType=\"Data File\" "
			+ "xCollectionID=13002 primaryFile:path=" + data);
		// The default metadata (Public group, Document type) fixes the weblayout folder that
		// webFile reads from.
		StartedServer.ok("IdcService=SS_SAVE_PROJECT_DEFAULT_METADATA dSecurityGroup=Public dDocType=Document");
	}

	@Test
	public void upgradePausedThenContinuedMakesTheProjectAndRewritesTheLinks() throws Exception
	{
		DataBinder sites = StartedServer.ok("IdcService=SS_GET_LEGACY_SITES");
		// Only the first row is read, and it must be the site, not the root collection.
		assertEquals("legacysite", sites.getResultSet("LegacySites").getStringValueByName("dCollectionID"));
		StartedServer.ok("IdcService=SS_SET_SITE_UPGRADE_OPTIONS ssUpgradeSites=1 ssUpgradeLayouts=1 ssUpgradeDataFiles=1 "
			+ "ssPopulateWebsiteSection=1 ssUpdateLinks=1 ssLinkType=functions");
		// Reading the options back shows that ssLinkType was stored.
		assertEquals("functions", StartedServer.ok("IdcService=SS_GET_SITE_UPGRADE_OPTIONS").getLocal("ssLinkType"));

		// Hold the work queues so that the thread is still running when it is paused.
		FileQueue queues = SSUpgradeServiceHandler.createWorkQueue();
		// While the queue is reserved the upgrade thread cannot get past it, so it is still
		// running when the pause arrives.
		queues.reserve();
		try
		{
			StartedServer.ok("IdcService=SS_UPGRADE_WEB_CONTENT Action=start");
			// Polls every 10 ms until the thread has marked itself running in the shared
			// environment.
			while (SharedObjects.getEnvironmentValue("SSUpgradeThreadRunning") == null)
			{
				Thread.sleep(10);
			}
			// A start while the thread runs must be refused.
			assertRefused("Invalid upgrade call: start", "IdcService=SS_UPGRADE_WEB_CONTENT Action=start");
			StartedServer.ok("IdcService=SS_UPGRADE_WEB_CONTENT Action=pause");
		}
		finally
		{
			// Released in finally so the thread can go on and end even when an assertion above
			// fails.
			queues.release();
		}
		// A pause seen in the site phase ends the run as paused; the work stays queued.
		assertEquals("5", waitForUpgrade());
		DataBinder counts = StartedServer.ok("IdcService=SS_GET_UPGRADE_ITEM_COUNT");
		// The paused run still counts one site to upgrade and at least three queued items.
		assertEquals("1", counts.getLocal("ssSiteUpgradesCount"));
		assertTrue(Integer.parseInt(counts.getLocal("upgradeItemCount")) >= 3);

		StartedServer.ok("IdcService=SS_UPGRADE_WEB_CONTENT Action=continue");
		// A continued run must end in state "0" with the queue empty, unlike the paused state "5".
		assertEquals("0", waitForUpgrade());
		assertEquals("0", StartedServer.ok("IdcService=SS_GET_UPGRADE_ITEM_COUNT").getLocal("upgradeItemCount"));

		// The site is a project with the collections as sections.
		assertEquals("products.htm", StartedServer.ok("IdcService=SS_GET_NODE_PROPERTY siteId=legacysite nodeId=13002 property=urlPageName")
			.getLocal("value"));
		// The generated site document name equals the site id.
		assertEquals("legacysite", StartedServer.ok("IdcService=SS_GENERATE_SITE_DOC_NAME siteId=legacysite").getLocal("dDocName"));
		// New revisions with the new link forms, in their sections.
		assertEquals("<html><body>\n<a href='<!--$ssNodeLink(\"13002\")-->'>Products</a>\n<a href='<!--$ssLink(\"legacydata\")-->'>Data</a>\n"
			+ "</body></html>\n", webFile("legacylayout.hcsp"));
		// Inside the data file the link uses the [!--$ ... --] form with a single-quoted argument,
		// keeping the double-quoted attribute.
		assertTrue(webFile("legacydata.xml"), webFile("legacydata.xml").contains("<a href=\"[!--$ssNodeLink('13001')--]\">"));
		// The section value is "siteId:collectionId", taken from the collection the file was
		// checked in to.
		assertEquals("legacysite:13002", latest("legacydata", "xWebsiteSection"));
		assertTrue(!latest("legacylayout", "dID").equals(s_layoutId));

		// What the upgrade changed in the page template's first revision.
		DataBinder diff = StartedServer.ok("IdcService=SS_GET_UPGRADE_DIFF dDocName=legacylayout dID=" + s_layoutId);
		ResultSet rows = diff.getResultSet("UpgradeDiff");
		// The layout file was checked in to collection 13001, so its section is legacysite:13001.
		assertEquals("legacysite:13001", diff.getResultSet("DOC_INFO").getStringValueByName("xWebsiteSection"));
		assertEquals("changed", rows.getStringValueByName("diffType"));
		assertEquals("<a href='<!--$ssNodeLink(\"13002\")-->'>Products</a>", rows.getStringValueByName("fixedLine"));
		// The second diff row belongs to the link('legacydata') line; only its original text is
		// checked.
		rows.next();
		assertEquals("<a href=\"javascript:link('legacydata')\">Data</a>", rows.getStringValueByName("originalLine"));
	}

	@Test
	public void refusals() throws Exception
	{
		// An unknown action and a missing action both give the same message.
		assertRefused("Invalid action parameter", "IdcService=SS_UPGRADE_WEB_CONTENT Action=restart");
		assertRefused("Invalid action parameter", "IdcService=SS_UPGRADE_WEB_CONTENT");
		// A pause with no upgrade thread running is refused as an invalid call.
		assertRefused("Invalid upgrade call: pause", "IdcService=SS_UPGRADE_WEB_CONTENT Action=pause");
		// The diff service needs dDocName, and the message has to name it.
		assertRefused("dDocName", "IdcService=SS_GET_UPGRADE_DIFF dID=" + s_layoutId);
	}

	static void assertRefused(String message, String request) throws Exception
	{
		// run, not ok, so that a failing status can be inspected instead of thrown.
		DataBinder binder = StartedServer.run(request);
		assertTrue(request, !"0".equals(binder.getLocal("StatusCode")));
		assertTrue(binder.getLocal("StatusMessage"), binder.getLocal("StatusMessage").contains(message));
	}

	/** Waits for the upgrade thread to end; returns the upgrade state it left. */
	static String waitForUpgrade() throws Exception
	{
		// Looks for the upgrade thread by name among all live threads and waits at most 60 s for
		// each match. If none is running, it returns right away.
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread.getName().equals("JalviVexUpgradeThread"))
			{
				thread.join(60000);
			}
		}
		// The state is read by evaluating the Idoc variable in a fresh binder.
		return StartedServer.eval("<$SSLegacySiteUpgradeState$>");
	}

	static String latest(String docName, String field) throws Exception
	{
		DataBinder params = new DataBinder();
		params.putLocal("dDocName", docName);
		// Reads the current indexed revision of the document, so it reflects the newest check-in.
		ResultSet rset = IdcServer.getWorkspace().createResultSet("QdocInfoCurrentIndexed", params);
		return rset.getStringValueByName(field);
	}

	static String webFile(String name) throws Exception
	{
		// The path follows from the Public group and the Document type set as project defaults.
		File file = new File(IdcServer.getRoot(), "weblayout/groups/public/documents/document/" + name);
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void collection(File dir, String id, String fields) throws Exception
	{
		// Writes a minimal .hda with one LocalData section: dCollectionID followed by the given
		// name=value lines.
		write(new File(dir, id + ".hda"), "@Properties LocalData\ndCollectionID=" + id + "\n" + fields + "\n@end\n");
	}

	static File write(File file, String text) throws Exception
	{
		// Files.write replaces any existing content.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
