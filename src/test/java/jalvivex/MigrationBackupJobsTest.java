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
		String rootId = StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=i12a siteLabel=A").getLocal("initalNodeId");
		StartedServer.ok("IdcService=SS_ADD_NODE siteId=i12a nodeId=" + rootId + " newNodeName=News");
		File page = File.createTempFile("i12page", ".txt");
		Files.write(page.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		StartedServer.ok("IdcService=CHECKIN_ARCHIVE dDocName=i12doc primaryFile:path=" + page + " xWebsites=i12a xWebsiteSection=i12a:2");
		// Only whole entries of xWebsites count: the item of site i12a2 stays out, the one listing both goes in.
		StartedServer.ok("IdcService=CHECKIN_ARCHIVE dDocName=i12other primaryFile:path=" + page + " xWebsites=i12a2");
		StartedServer.ok("IdcService=CHECKIN_ARCHIVE dDocName=i12both primaryFile:path=" + page + " xWebsites=i12a2,i12a");

		DataBinder added = StartedServer.ok("IdcService=SS_ADD_SITE_EXPORT_ARCHIVE siteId=i12a aArchiveName=i12mig aArchiveDescription=A");
		assertTrue(added.getLocal("aExportQuery"), added.getLocal("aExportQuery").contains("SS_PROJECT_i12a"));
		DataBinder exported = StartedServer.ok("IdcService=SS_EXPORT_SITE_ARCHIVE aArchiveName=i12mig");
		assertEquals("4", exported.getLocal("aTotalExported")); // two project revisions, the page and i12both
		assertEquals("100", SharedObjects.getEnvironmentValue("ssArchiverPercentage"));
		DataResultSet archives = (DataResultSet)StartedServer.ok("IdcService=SS_GET_SITE_ARCHIVES").getResultSet("ssArchiveData");
		assertEquals("i12a", ResultSetUtils.findValue(archives, "aArchiveName", "i12mig", "ssArchiveSiteId"));

		File root2 = Files.createTempDirectory("i12root2").toFile();
		copyTree(new File(root, "archives/i12mig").toPath(), new File(root2, "archives/i12mig").toPath());
		String out = runInNewServer(root2, "IdcService=SS_IMPORT_SITE_ARCHIVE aArchiveName=i12mig aArchiveDescription=A",
			"IdcService=SS_GET_SITE_AS_XML siteId=i12a");
		assertTrue(out, out.contains("aTotalImported=3")); // the import keeps the project's latest revision only
		assertTrue(out, out.contains("siteXml=<rootSiteNode id=\"" + rootId + "\"><siteNode id="));
		try (Stream<Path> files = Files.walk(new File(root2, "weblayout").toPath()))
		{
			assertTrue(files.anyMatch(p -> p.getFileName().toString().equals("i12doc.txt")));
		}
	}

	@Test
	public void importMergesTheProjectAsTheOptionsSay() throws Exception
	{
		StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=i12p siteLabel=P");
		DataBinder env = new DataBinder();
		env.putLocal("IdcService", "SS_SET_ENVIRONMENT_PROPERTIES");
		env.putLocal("siteId", "i12p");
		DataResultSet names = new DataResultSet(new String[] { "name" });
		names.addRow(new java.util.Vector<String>(Arrays.asList("publishTarget")));
		env.addResultSet("EnvironmentProperties", names);
		assertEquals("0", IdcServer.executeService(env).getLocal("StatusCode"));
		StartedServer.ok("IdcService=SS_SET_SITE_PROPERTY siteId=i12p property=publishTarget value=A");
		StartedServer.ok("IdcService=SS_ADD_SITE_EXPORT_ARCHIVE siteId=i12p aArchiveName=i12pa aArchiveDescription=P");
		StartedServer.ok("IdcService=SS_EXPORT_SITE_ARCHIVE aArchiveName=i12pa");
		StartedServer.ok("IdcService=SS_SET_SITE_PROPERTY siteId=i12p property=publishTarget value=B");

		// Environment properties are preserved by default: the live value stays.
		StartedServer.ok("IdcService=SS_IMPORT_SITE_ARCHIVE aArchiveName=i12pa aArchiveDescription=P");
		assertEquals("B", StartedServer.ok("IdcService=SS_GET_SITE_PROPERTY siteId=i12p property=publishTarget").getLocal("value"));
		StartedServer.ok("IdcService=SS_IMPORT_SITE_ARCHIVE aArchiveName=i12pa aArchiveDescription=P ssPreserveEnvironmentProperties=0");
		assertEquals("A", StartedServer.ok("IdcService=SS_GET_SITE_PROPERTY siteId=i12p property=publishTarget").getLocal("value"));
	}

	@Test
	public void backUpAndRestoreIntoNewDataFolder() throws Exception
	{
		StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=i12b siteLabel=B");
		DataBinder backup = StartedServer.ok("IdcService=SS_BACKUP_SITE siteId=i12b");
		assertEquals("ss_backup_i12b", backup.getLocal("aArchiveName"));
		File zip = new File(Files.createTempDirectory("i12zip").toFile(), "b.zip");
		DataBinder download = StartedServer.ok("IdcService=SS_DOWNLOAD_SITE_BACKUP aArchiveName=ss_backup_i12b DownloadTo=" + zip);
		assertEquals("ss_backup_i12b.zip", download.getLocal("DownloadName"));
		try (ZipFile z = new ZipFile(zip))
		{
			assertTrue(z.getEntry("SSConfigInfo.hda") != null && z.getEntry("archive.hda") != null);
		}

		String out = runInNewServer(Files.createTempDirectory("i12root3").toFile(),
			"IdcService=SS_RESTORE_SITE_BACKUP siteId=i12b archiveFile:path=" + zip, "IdcService=SS_GET_ALL_SITES");
		assertTrue(out, out.contains("aArchiveName=ss_restore_i12b") && out.contains("ssHasConfigInfo=1"));
		for (String recorded : new String[] { "DocMetaDefinition", "OptionsList", "QdocTypes", "Qroles", "QsecurityGroups", "DocFormats",
			"ConfigCfg", "ComponentConfiguration", "Providers" })
		{
			assertTrue(recorded, out.contains("@ResultSet " + recorded + "\n"));
		}
		assertTrue(out, out.contains("SystemDatabase") && out.contains("site0=i12b"));
	}

	@Test
	public void refusals() throws Exception
	{
		assertRefused("IdcService=SS_ADD_SITE_EXPORT_ARCHIVE aArchiveName=\"bad name\" aArchiveDescription=x", "cannot contain spaces");
		assertRefused("IdcService=SS_ADD_SITE_EXPORT_ARCHIVE aArchiveName=i12x", "aArchiveDescription");
		assertRefused("IdcService=SS_IMPORT_SITE_ARCHIVE aArchiveName=i12none aArchiveDescription=x", "csFileNotFound");
		StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=i12n siteLabel=N");
		StartedServer.ok("IdcService=SS_ADD_SITE_EXPORT_ARCHIVE siteId=i12n aArchiveName=i12notyet aArchiveDescription=N");
		assertRefused("IdcService=SS_DOWNLOAD_SITE_BACKUP aArchiveName=i12notyet", "csExportNotFinished");

		File bad = File.createTempFile("i12bad", ".zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(bad)))
		{
			z.putNextEntry(new ZipEntry("../archive.hda"));
			z.closeEntry();
		}
		assertRefused("IdcService=SS_RESTORE_SITE_BACKUP siteId=i12n archiveFile:path=" + bad, "csFailedToReadArchiveBinder");
		assertRefused("IdcService=SS_RESTORE_SITE_BACKUP siteId=i12n archiveFile:path=" + bad + ".none", "csBackupArchiveFileNotFound");
	}

	private static void assertRefused(String request, String expected) throws Exception
	{
		DataBinder binder = StartedServer.run(request);
		String msg = binder.getLocal("StatusMessageKey") + " " + binder.getLocal("StatusMessage");
		assertTrue(request + ": " + msg, !"0".equals(binder.getLocal("StatusCode")) && msg.contains(expected));
	}

	/** The start on another data folder, in its own JVM (the component keeps one server per JVM); returns its output. */
	private static String runInNewServer(File root, String... requests) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "intradoc.server.IdcServer", root.getPath()));
		cmd.addAll(Arrays.asList(requests));
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, process.waitFor());
		return out;
	}

	private static void copyTree(Path from, Path to) throws Exception
	{
		Files.createDirectories(to.getParent());
		try (Stream<Path> files = Files.walk(from))
		{
			for (Path p : (Iterable<Path>)files::iterator)
			{
				Files.copy(p, to.resolve(from.relativize(p).toString()));
			}
		}
	}
}
