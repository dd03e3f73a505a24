/*
 * Tests site export and import archives and site backup and restore. Most requests go to the
 * server started in this JVM through StartedServer, written as space-separated name=value strings.
 * The migration and restore results are checked in a second, empty data folder, served by a child
 * JVM that runInNewServer launches. In migrateSiteIntoNewDataFolder the order matters: the archive
 * must be exported, then its folder copied into the new root, before the child server can import
 * it. The tests call StartedServer.ok for requests they expect to succeed, and assertRefused for
 * requests whose failure they check.
 */
package jalvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.IdcServer;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Site migration archives and backup/restore, through the started component and a second data folder. */
public class MigrationBackupJobsTest
{
	@Test
	public void migrateSiteIntoNewDataFolder() throws Exception
	{
		File root = StartedServer.start();
		// The service returns the root node id under the local "initalNodeId", spelled that way.
		// The test keeps the id to check that the imported site reuses it.
		String rootId = StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=miga siteLabel=A").getLocal("initalNodeId");
		StartedServer.ok("IdcService=SS_ADD_NODE siteId=miga nodeId=" + rootId + " newNodeName=News");
		File page = File.createTempFile("migpage", ".txt");
		Files.write(page.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		// xWebsites ties the page to site miga, so the export query has to select it.
		StartedServer.ok("IdcService=CHECKIN_ARCHIVE dDocName=migdoc primaryFile:path=" + page + " xWebsites=miga xWebsiteSection=miga:2");
		// Only whole entries of xWebsites count: the item of site miga2 stays out, the one listing both goes in.
		StartedServer.ok("IdcService=CHECKIN_ARCHIVE dDocName=migother primaryFile:path=" + page + " xWebsites=miga2");
		StartedServer.ok("IdcService=CHECKIN_ARCHIVE dDocName=migboth primaryFile:path=" + page + " xWebsites=miga2,miga");

		DataBinder added = StartedServer.ok("IdcService=SS_ADD_SITE_EXPORT_ARCHIVE siteId=miga aArchiveName=mig aArchiveDescription=A");
		// The generated export query has to name the site's project document, SS_PROJECT_miga, or
		// the project would not be exported.
		assertTrue(added.getLocal("aExportQuery"), added.getLocal("aExportQuery").contains("SS_PROJECT_miga"));
		DataBinder exported = StartedServer.ok("IdcService=SS_EXPORT_SITE_ARCHIVE aArchiveName=mig");
		assertEquals("4", exported.getLocal("aTotalExported")); // two project revisions, the page and migboth
		// Once the export has finished, the progress value in the environment reads 100.
		assertEquals("100", SharedObjects.getEnvironmentValue("ssArchiverPercentage"));
		DataResultSet archives = (DataResultSet)StartedServer.ok("IdcService=SS_GET_SITE_ARCHIVES").getResultSet("ssArchiveData");
		// The archive list links archive mig back to site miga through its ssArchiveSiteId column.
		assertEquals("miga", ResultSetUtils.findValue(archives, "aArchiveName", "mig", "ssArchiveSiteId"));

		// Only the archive folder is copied into root2, so the child server starts on an otherwise
		// empty data folder and finds the archive under the same name.
		File root2 = Files.createTempDirectory("migroot2").toFile();
		copyTree(new File(root, "archives/mig").toPath(), new File(root2, "archives/mig").toPath());
		// Both requests run in the one child JVM in the order given, import first and then the
		// site XML dump. The output holds the resulting binder values as name=value text.
		String out = runInNewServer(root2, "IdcService=SS_IMPORT_SITE_ARCHIVE aArchiveName=mig aArchiveDescription=A",
			"IdcService=SS_GET_SITE_AS_XML siteId=miga");
		assertTrue(out, out.contains("aTotalImported=3")); // the import keeps the project's latest revision only
		// The imported root keeps the original root id and has at least one child node, the News
		// section added above.
		assertTrue(out, out.contains("siteXml=<rootSiteNode id=\"" + rootId + "\"><siteNode id="));
		try (Stream<Path> files = Files.walk(new File(root2, "weblayout").toPath()))
		{
			// The page's file is searched for by name anywhere under the new weblayout tree, so
			// the check does not depend on the folder layout.
			assertTrue(files.anyMatch(p -> p.getFileName().toString().equals("migdoc.txt")));
		}
	}

	@Test
	public void importMergesTheProjectAsTheOptionsSay() throws Exception
	{
		StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=migp siteLabel=P");
		// The request is built by hand as a binder because it carries an EnvironmentProperties
		// result set with one "name" row, publishTarget. It runs through IdcServer.executeService,
		// and StatusCode 0 means it was accepted.
		DataBinder env = new DataBinder();
		env.putLocal("IdcService", "SS_SET_ENVIRONMENT_PROPERTIES");
		env.putLocal("siteId", "migp");
		DataResultSet names = new DataResultSet(new String[] { "name" });
		// addRow takes a Vector with one value per column of the result set.
		names.addRow(new java.util.Vector<String>(Arrays.asList("publishTarget")));
		env.addResultSet("EnvironmentProperties", names);
		assertEquals("0", IdcServer.executeService(env).getLocal("StatusCode"));
		// The archive is exported while publishTarget is A, then the live value is changed to B,
		// so the two imports below can show which value wins.
		StartedServer.ok("IdcService=SS_SET_SITE_PROPERTY siteId=migp property=publishTarget value=A");
		StartedServer.ok("IdcService=SS_ADD_SITE_EXPORT_ARCHIVE siteId=migp aArchiveName=migpa aArchiveDescription=P");
		StartedServer.ok("IdcService=SS_EXPORT_SITE_ARCHIVE aArchiveName=migpa");
		StartedServer.ok("IdcService=SS_SET_SITE_PROPERTY siteId=migp property=publishTarget value=B");

		// Environment properties are preserved by default: the live value stays.
		StartedServer.ok("IdcService=SS_IMPORT_SITE_ARCHIVE aArchiveName=migpa aArchiveDescription=P");
		assertEquals("B", StartedServer.ok("IdcService=SS_GET_SITE_PROPERTY siteId=migp property=publishTarget").getLocal("value"));
		// With ssPreserveEnvironmentProperties=0 the import writes the archive's value A over the
		// live B.
		StartedServer.ok("IdcService=SS_IMPORT_SITE_ARCHIVE aArchiveName=migpa aArchiveDescription=P ssPreserveEnvironmentProperties=0");
		assertEquals("A", StartedServer.ok("IdcService=SS_GET_SITE_PROPERTY siteId=migp property=publishTarget").getLocal("value"));
	}

	@Test
	public void backUpAndRestoreIntoNewDataFolder() throws Exception
	{
		StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=migb siteLabel=B");
		DataBinder backup = StartedServer.ok("IdcService=SS_BACKUP_SITE siteId=migb");
		// The backup archive is named ss_backup_ followed by the site id.
		assertEquals("ss_backup_migb", backup.getLocal("aArchiveName"));
		File zip = new File(Files.createTempDirectory("migzip").toFile(), "b.zip");
		// DownloadTo makes the service write the zip to the given file. The reported download name
		// is the archive name plus .zip.
		DataBinder download = StartedServer.ok("IdcService=SS_DOWNLOAD_SITE_BACKUP aArchiveName=ss_backup_migb DownloadTo=" + zip);
		assertEquals("ss_backup_migb.zip", download.getLocal("DownloadName"));
		try (ZipFile z = new ZipFile(zip))
		{
			// Both the configuration info and the archive binder must be present as top-level
			// entries in the zip.
			assertTrue(z.getEntry("SSConfigInfo.hda") != null && z.getEntry("archive.hda") != null);
		}

		// The restore runs in a fresh data folder, and then the child server lists all sites.
		String out = runInNewServer(Files.createTempDirectory("migroot3").toFile(),
			"IdcService=SS_RESTORE_SITE_BACKUP siteId=migb archiveFile:path=" + zip, "IdcService=SS_GET_ALL_SITES");
		// The restore records the archive as ss_restore_ plus the site id and flags that
		// configuration info came with it.
		assertTrue(out, out.contains("aArchiveName=ss_restore_migb") && out.contains("ssHasConfigInfo=1"));
		// Each of these names must appear in the child's output as an HDA "@ResultSet" header
		// line.
		for (String recorded : new String[] { "DocMetaDefinition", "OptionsList", "QdocTypes", "Qroles", "QsecurityGroups", "DocFormats",
			"ConfigCfg", "ComponentConfiguration", "Providers" })
		{
			assertTrue(recorded, out.contains("@ResultSet " + recorded + "\n"));
		}
		// site0=migb shows the restored site listed as the first entry.
		assertTrue(out, out.contains("SystemDatabase") && out.contains("site0=migb"));
	}

	@Test
	public void refusals() throws Exception
	{
		// The quotes keep the space inside one value, so the name reaches the service and is
		// refused for containing it.
		assertRefused("IdcService=SS_ADD_SITE_EXPORT_ARCHIVE aArchiveName=\"bad name\" aArchiveDescription=x", "cannot contain spaces");
		assertRefused("IdcService=SS_ADD_SITE_EXPORT_ARCHIVE aArchiveName=migx", "aArchiveDescription");
		assertRefused("IdcService=SS_IMPORT_SITE_ARCHIVE aArchiveName=mignone aArchiveDescription=x", "csFileNotFound");
		StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=mign siteLabel=N");
		StartedServer.ok("IdcService=SS_ADD_SITE_EXPORT_ARCHIVE siteId=mign aArchiveName=mignotyet aArchiveDescription=N");
		// An archive that was added but never exported cannot be downloaded.
		assertRefused("IdcService=SS_DOWNLOAD_SITE_BACKUP aArchiveName=mignotyet", "csExportNotFinished");

		// The zip holds a single entry whose name climbs out of its folder through "..". The
		// restore must refuse it while reading the archive binder.
		File bad = File.createTempFile("migbad", ".zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(bad)))
		{
			z.putNextEntry(new ZipEntry("../archive.hda"));
			z.closeEntry();
		}
		assertRefused("IdcService=SS_RESTORE_SITE_BACKUP siteId=mign archiveFile:path=" + bad, "csFailedToReadArchiveBinder");
		// Appending .none names a path that does not exist.
		assertRefused("IdcService=SS_RESTORE_SITE_BACKUP siteId=mign archiveFile:path=" + bad + ".none", "csBackupArchiveFileNotFound");
	}

	private static void assertRefused(String request, String expected) throws Exception
	{
		// StartedServer.run is used instead of ok here, since this helper expects the request to
		// fail. The message key and the message text are joined, so the expected text may match
		// either one.
		DataBinder binder = StartedServer.run(request);
		String msg = binder.getLocal("StatusMessageKey") + " " + binder.getLocal("StatusMessage");
		// A refusal needs both a nonzero StatusCode and the expected text.
		assertTrue(request + ": " + msg, !"0".equals(binder.getLocal("StatusCode")) && msg.contains(expected));
	}

	/** The start on another data folder, in its own JVM (the component keeps one server per JVM); returns its output. */
	private static String runInNewServer(File root, String... requests) throws Exception
	{
		// The child runs the same java executable and classpath, with IdcServer as its main class.
		// The data root comes first, and then each request is passed as its own argument.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "intradoc.server.IdcServer", root.getPath()));
		cmd.addAll(Arrays.asList(requests));
		// stderr is merged into stdout, so a failure's trace ends up in the assertion message.
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A nonzero exit fails the test, with the child's output as the message.
		assertEquals(out, 0, process.waitFor());
		return out;
	}

	private static void copyTree(Path from, Path to) throws Exception
	{
		// Files.walk lists a folder before its contents, starting with from itself. Files.copy of
		// a folder creates an empty one, so each parent exists before its files are copied.
		Files.createDirectories(to.getParent());
		try (Stream<Path> files = Files.walk(from))
		{
			for (Path p : (Iterable<Path>)files::iterator)
			{
				// For from itself the relative path is empty and resolves to to. The toString lets
				// the relative path resolve against to.
				Files.copy(p, to.resolve(from.relativize(p).toString()));
			}
		}
	}
}
