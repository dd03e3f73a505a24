/*
 * Exercises the site-editing services end to end against one started server: class setup creates a
 * site and checks in a data file, and each test sends service requests and checks the binder
 * fields, result sets and web layout files they produce. State is shared through the temp folder
 * s_dir and the content items that setup and earlier steps of a test check in. Several tests set
 * an environment value through SharedObjects just for one call and then clear it with null.
 * Requests are either one-line parameter strings given to StartedServer, or binders built by
 * request() when a result set must be sent.
 */
package jalvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.server.IdcServer;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Contributor editing, definitions, check-in integration, defaults and configuration. */
public class ContributorJobsTest
{
	/**
	 * Data file with two elements, title "Hello" and body "First body"; the tests expect these
	 * values back from the element services, and "Hello" is replaced to give a second item its own
	 * title.
	 */
	static final String DATA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wcm:root xmlns:wcm=\"http://www.stellent.com/wcm-data/ns/8.0.0\" "
		+ "version=\"8.0.0.0\"><wcm:element name=\"title\">Hello</wcm:element><wcm:element name=\"body\">First body</wcm:element></wcm:root>";

	/**
	 * Namespace attributes for the definition files; the string ends inside an open quote, so each
	 * use appends a schema file name and the closing quote.
	 */
	static final String XSI = " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://www.oracle.com/jalvivex/";

	/**
	 * Folder created once in makeSite(); checkin() and zip() write their files here and pass the
	 * path to the server.
	 */
	static File s_dir;

	/**
	 * Runs once before the tests: it creates site contribsite1 and checks in CONTRIBDATA as a Data
	 * File in section 1 of that site, which the element data, region config and URL mapping tests
	 * read.
	 */
	@BeforeClass
	public static void makeSite() throws Exception
	{
		StartedServer.start();
		s_dir = Files.createTempDirectory("contrib").toFile();
		StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=contribsite1");
		checkin("CONTRIBDATA", "data.xml", DATA, "xWebsiteObjectType=\"Data File\" xWebsiteSection=contribsite1:1");
	}

	/**
	 * Writes the text as UTF-8 to s_dir and checks it in under name; more is appended as extra
	 * name=value parameters, such as metadata fields.
	 */
	static DataBinder checkin(String name, String file, String text, String more) throws Exception
	{
		File f = new File(s_dir, file);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return StartedServer.ok("IdcService=CHECKIN_UNIVERSAL dDocName=" + name + " primaryFile:path=" + f + " " + more);
	}

	/**
	 * Each varargs row becomes one row of the result set rsName, so its length should match
	 * fields. The binder is returned unexecuted, so callers can add locals before
	 * IdcServer.executeService.
	 */
	static DataBinder request(String service, String rsName, String[] fields, String[]... rows) throws Exception
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("IdcService", service);
		DataResultSet rset = new DataResultSet(fields);
		for (String[] row : rows)
		{
			rset.addRow(new Vector<String>(Arrays.asList(row)));
		}
		binder.addResultSet(rsName, rset);
		return binder;
	}

	/**
	 * Every entry holds the one byte "x", since only entry names matter here; try-with-resources
	 * closes the stream so the zip is complete before it is checked in.
	 */
	static File zip(String file, String... entries) throws Exception
	{
		File f = new File(s_dir, file);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f)))
		{
			for (String entry : entries)
			{
				out.putNextEntry(new ZipEntry(entry));
				out.write("x".getBytes());
			}
		}
		return f;
	}

	@Test
	public void contributorReadsSavesAndChecksInElementData() throws Exception
	{
		DataBinder got = StartedServer.ok("IdcService=SS_GET_ELEMENT_DATA dDocName=CONTRIBDATA elementNames=title,body");
		assertTrue(got.getLocal("jsonResponse").startsWith("ElementData = {"));
		assertTrue(got.getLocal("jsonResponse").contains("\"value\": \"First body\""));
		// The revision read here is the one a save names; saving against it checks in a new
		// revision, so the returned dID changes.
		String oldId = got.getLocal("dID");

		DataBinder set = request("SS_SET_ELEMENT_DATA", "SSElementData", new String[] { "element", "value", "isList" }, new String[] { "title", "Saved title", "0" });
		set.putLocal("dDocName", "CONTRIBDATA");
		set.putLocal("dID", oldId);
		String newId = IdcServer.executeService(set).getLocal("dID");
		assertNotEquals(oldId, newId);
		// A contributor's read skips the short-lived doc info cache.
		got = StartedServer.ok("IdcService=SS_GET_ELEMENT_DATA dDocName=CONTRIBDATA elementNames=title contributorCheckAccess=1");
		assertEquals(newId, got.getLocal("dID"));
		assertTrue(got.getLocal("jsonResponse").contains("Saved title"));

		// A save on a revision that is no longer the latest.
		set.putLocal("IdcService", "SS_SET_ELEMENT_DATA");
		// oldId is no longer the latest revision, so the save fails with ssErrorCode -304 and the
		// binder then carries the latest dID.
		set.putLocal("dID", oldId);
		// StatusCode is cleared so that what the test reads afterwards comes from this call and
		// not the earlier one.
		set.removeLocal("StatusCode");
		IdcServer.executeService(set);
		assertEquals("-304", set.getLocal("ssErrorCode"));
		assertEquals(newId, set.getLocal("dID"));

		// The preview service accepts the same binder, still naming the old revision, and returns
		// a previewId.
		set.putLocal("IdcService", "SS_SET_PREVIEW_ELEMENT_DATA");
		set.removeLocal("StatusCode");
		IdcServer.executeService(set);
		assertEquals("0", set.getLocal("StatusCode"));
		assertTrue(set.getLocal("previewId").length() > 0);

		// The new item's metadata goes in the ASSIGN_DOC_INFO result set and its file text in the
		// content local.
		DataBinder add = request("SS_CHECKIN_NEW_CONTENT", "ASSIGN_DOC_INFO", new String[] { "dDocTitle", "xWebsiteObjectType" }, new String[] { "New item", "Data File" });
		add.putLocal("dDocName", "CONTRIBNEW");
		add.putLocal("content", DATA.replace("Hello", "New item"));
		assertEquals("0", IdcServer.executeService(add).getLocal("StatusCode"));
		assertTrue(StartedServer.ok("IdcService=SS_GET_ELEMENT_DATA dDocName=CONTRIBNEW elementNames=title").getLocal("jsonResponse").contains("New item"));
		// CONTRIBNONE has no doc info, so the check-in fails with a message key that names the
		// item.
		assertEquals("!csAutoCheckinUnableToObtainDocInfo,CONTRIBNONE", StartedServer.run("IdcService=SS_CHECKIN_NEW_CONTENT dDocName=CONTRIBNONE content=x").getLocal("StatusMessageKey"));
	}

	@Test
	public void definitionsAndEditorConfiguration() throws Exception
	{
		checkin("CONTRIBCSS", "editor.css", ".title { color: red }", "");
		// The title element's editor CSS points at CONTRIBCSS, and the switch content defaults
		// name CONTRIBDATA with xComments set after the "?".
		checkin("CONTRIBRD", "rd.xml", "<regionDefinition" + XSI + "ss_element_definition.xsd\"><property name=\"title\" value=\"Main\"/>"
			+ "<complexProperty name=\"switchregioncontent\"><property name=\"createnewxml\" value=\"true\"/>"
			+ "<property name=\"defaultmetadata\" value=\"CONTRIBDATA?xComments=From switch\"/></complexProperty><elements>"
			+ "<element name=\"title\"><elementDefinition><property name=\"type\" value=\"text\"/><complexProperty name=\"editorcss\">"
			+ "<property name=\"docname\" value=\"CONTRIBCSS\"/></complexProperty></elementDefinition></element>"
			+ "<element name=\"body\"><elementDefinition><property name=\"type\" value=\"WYSIWYG\"/></elementDefinition></element>"
			+ "</elements></regionDefinition>", "xWebsiteObjectType=\"Region Definition\"");
		// Maps CONTRIBRD to the region template CONTRIBRT and sets the reject flag, which the
		// placeholder config must carry.
		checkin("CONTRIBPD", "pd.xml", "<placeholderDefinition" + XSI + "ss_placeholder_definition.xsd\"><complexProperty name=\"flags\">"
			+ "<property name=\"reject\" value=\"true\"/></complexProperty><mappings><regionDefinition location=\"CONTRIBRD\">"
			+ "<regionTemplate location=\"CONTRIBRT\"/></regionDefinition></mappings></placeholderDefinition>", "xWebsiteObjectType=\"Placeholder Definition\"");

		// The region config is expected to hold the WYSIWYG editor page for body, the CSS text of
		// CONTRIBCSS and the current body of CONTRIBDATA.
		String json = StartedServer.ok("IdcService=SS_GET_CONTRIBUTOR_REGION_CONFIG regionDefinition=CONTRIBRD dDocName=CONTRIBDATA").getLocal("jsonResponse");
		assertTrue(json, json.contains("editors/wysiwyg.htm") && json.contains(".title { color: red }") && json.contains("\"data\": \"First body\""));

		// xWebsiteObjectType and xComments come from the defaultmetadata value
		// "CONTRIBDATA?xComments=From switch"; SS_ELEMENT_CONFIGS has one row per element, two
		// here.
		DataBinder sw = StartedServer.ok("IdcService=SS_GET_REGION_SWITCH_CONTENT_CONFIG regionDefinition=CONTRIBRD");
		assertEquals("Data File", sw.getLocal("xWebsiteObjectType"));
		assertEquals("From switch", sw.getLocal("xComments"));
		assertTrue(sw.getLocal("ssRegionConfig").contains("switchregioncontent"));
		assertEquals(2, ((DataResultSet)sw.getResultSet("SS_ELEMENT_CONFIGS")).getNumRows());

		DataBinder ph = StartedServer.ok("IdcService=SS_GET_PLACEHOLDER_REGION_CONFIG regionDefinition=CONTRIBRD placeholderDefinition=CONTRIBPD");
		assertTrue(ph.getLocal("regionConfig").contains("\"reject\": true"));
		assertEquals("CONTRIBRT", ph.getResultSet("regionDefinitions").getStringValueByName("regionTemplates"));

		assertEquals("{\"name\": \"Main\"}", StartedServer.ok("IdcService=SS_GET_LEGACY_REGION_CONFIG_FROM_DEFINITION "
			+ "regionDefinition=\"<region name=\\\"Main\\\"><element name=\\\"T\\\" type=\\\"text\\\"/></region>\"").getLocal("regionConfig"));
		assertEquals("0", StartedServer.ok("IdcService=SS_GET_SITE_LINK_WIZARD_CONFIG siteId=contribsite1").getLocal("ssIsSiteExternal"));

		// The primaryUrl value uses the same name?field=value form, and the mapping reads back the
		// field value Home.
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=contribsite1 nodeId=1 property=primaryUrl value=\"CONTRIBDATA?xComments=Home\"");
		ResultSet urls = StartedServer.ok("IdcService=SS_GET_NODE_URL_MAPPINGS siteId=contribsite1 nodeId=1").getResultSet("primaryUrl");
		assertEquals("Home", urls.getStringValueByName("value"));

		assertEquals("-1", StartedServer.run("IdcService=SS_GET_CONTRIBUTOR_REGION_CONFIG regionDefinition=CONTRIBNOSUCH").getLocal("StatusCode"));
	}

	@Test
	public void fragmentLibrariesDeployTheirAssets() throws Exception
	{
		// The value StartedServer.start() returns is used as the parent of weblayout, where assets
		// are deployed.
		File web = new File(StartedServer.start(), "weblayout");
		File lib = zip("lib.zip", "contriblib/assets/style.css");
		// Checking in a zip as a Fragment unpacks its entries under weblayout/fragments.
		StartedServer.ok("IdcService=CHECKIN_UNIVERSAL dDocName=CONTRIBFRAG xWebsiteObjectType=Fragment primaryFile:path=" + lib);
		assertTrue(new File(web, "fragments/contriblib/assets/style.css").isFile());
		DataResultSet libs = (DataResultSet)StartedServer.ok("IdcService=SS_GET_EXISTING_FRAGMENT_LIBRARIES").getResultSet("FragmentLibraries");
		assertTrue(libs.findRow(0, "CONTRIBFRAG") != null);

		// One entry points outside the target folder; the assertions expect no entry of this zip
		// to be written, not even the plain one.
		File bad = zip("bad.zip", "contribbad/ok.txt", "../contribescape.txt");
		String id = StartedServer.ok("IdcService=CHECKIN_UNIVERSAL dDocName=CONTRIBBAD primaryFile:path=" + bad).getLocal("dID");
		StartedServer.ok("IdcService=SS_UNZIP_FRAGMENT_ASSETS dExtension=zip dID=" + id);
		assertFalse(new File(web, "fragments/contribbad/ok.txt").exists());
		assertFalse(new File(web, "contribescape.txt").exists());

		// Cleared with null right after the call so that later requests see no JSP groups.
		SharedObjects.putEnvironmentValue("JspEnabledGroups", "Secure");
		StartedServer.ok("IdcService=SS_CONFIGURE_JSP_SUPPORT");
		SharedObjects.putEnvironmentValue("JspEnabledGroups", null);
		assertTrue(new File(web, "groups/secure/WEB-INF/lib/README.txt").isFile());
	}

	@Test
	public void checkinKeepsWebsiteFieldsAndDefaults() throws Exception
	{
		// The site in xWebsiteSection is expected in xWebsites, while siteId goes into the field
		// named by fieldName.
		DataBinder in = checkin("CONTRIBSEC", "sec.xml", DATA, "xWebsiteSection=contribsite1:1 addWebsiteID=1 fieldName=xDontShowInListsForWebsites siteId=contribother");
		assertEquals("contribsite1", in.getLocal("xWebsites"));
		assertEquals("contribother", in.getLocal("xDontShowInListsForWebsites"));
		assertEquals("-1", StartedServer.run("IdcService=CHECKIN_UNIVERSAL dDocName=CONTRIBX addWebsiteID=1 siteId=contribsite1").getLocal("StatusCode"));

		// The primary file comes from the default document and is named after dDocName with the
		// .hcsp extension.
		DataBinder page = StartedServer.ok("IdcService=CHECKIN_UNIVERSAL dDocName=CONTRIBPAGE ssDefaultDocumentToken=ssBlankPage");
		assertEquals("CONTRIBPAGE.hcsp", page.getLocal("primaryFile"));

		// With IsAutoNumber the name is dRevClassID padded with zeros to six digits: 42 gives
		// 000042.
		assertEquals("000042", StartedServer.ok("IdcService=SS_GENERATE_AUTO_ID IsAutoNumber=1 dRevClassID=42").getLocal("dDocName"));

		DataBinder docInfo = StartedServer.ok("IdcService=SS_TOUCH_WEB_FILE dID=" + in.getLocal("dID"));
		File webFile = new File(StartedServer.start(), "weblayout/groups/public/documents/document/contribsec.xml");
		assertEquals("CONTRIBSEC", docInfo.getLocal("dDocName"));
		assertTrue(webFile.isFile());

		// Each row of SS_DOC_NAMES yields a row in SS_DOC_INFOS; a name with no item gets
		// StatusCode -1 in its own row.
		DataBinder batch = request("SS_EXECUTE_BATCH_DOC_INFO_LATEST", "SS_DOC_NAMES", new String[] { "dDocName" }, new String[] { "CONTRIBSEC" }, new String[] { "CONTRIBNOSUCH" });
		DataResultSet infos = (DataResultSet)IdcServer.executeService(batch).getResultSet("SS_DOC_INFOS");
		// findRow moves the current row to the match, so getStringValueByName reads the unknown
		// name's row.
		infos.findRow(0, "CONTRIBNOSUCH");
		assertEquals("-1", infos.getStringValueByName("StatusCode"));
	}

	@Test
	public void defaultDocumentsAssetsAndBinderSteps() throws Exception
	{
		assertEquals(2, ((DataResultSet)StartedServer.ok("IdcService=SS_GET_DEFAULT_DOCUMENTS").getResultSet("SSDefaultDocuments")).getNumRows());
		ResultSet assets = StartedServer.ok("IdcService=SS_GET_DEFAULT_ASSETS consumerFilter=jalvivex websiteObjectTypeFilter=\"Data File\"").getResultSet("SSDefaultAssets");
		assertEquals(1, ((DataResultSet)assets).getNumRows());
		ResultSet cats = StartedServer.ok("IdcService=SS_GET_SITE_ASSET_CATEGORY_QUERIES siteId=contribsite1").getResultSet("SSAssetCategories");
		cats.first();
		// The category query for the site ends with a substring match on the site id.
		assertTrue(cats.getStringValueByName("querytext").endsWith("<substring> `contribsite1`"));

		DataBinder doc = StartedServer.ok("IdcService=SS_GET_DEFAULT_DOCUMENT ssDefaultDocumentToken=ssBlankPage");
		assertEquals("ssBlankPage: Blank page template", doc.getLocal("ssDefaultDocumentLabel"));
		assertEquals("blank_page.hcsp", doc.getLocal("ssDefaultDocumentFile"));
		assertEquals("token,description,primaryFile", doc.getLocal("ssDefaultDocumentFields"));
		assertEquals(null, doc.getLocal("path"));
		assertEquals("!csResultSetRowNotFound,token,nosuch", StartedServer.run("IdcService=SS_GET_DEFAULT_DOCUMENT ssDefaultDocumentToken=nosuch").getLocal("StatusMessageKey"));
		assertEquals("-1", StartedServer.run("IdcService=SS_THROW_SERVICE_EXCEPTION").getLocal("StatusCode"));
	}

	@Test
	public void configurationAndVersionInformation() throws Exception
	{
		// getVersionNumber: StartTest.aRequestReachesItsHandlerMethod.
		assertEquals("/idc/websites/", StartedServer.ok("IdcService=SS_GET_CONFIG_INFO").getLocal("HttpRelativeWebsitesRoot"));
		assertEquals("xWebsiteSection", StartedServer.ok("IdcService=SS_GET_COMPONENT_CONFIG").getLocal("xWebsiteSection"));
		// Set only for this request and cleared with null afterwards, as is DpTriggerField below.
		SharedObjects.putEnvironmentValue("DCTemplateTypeFieldName", "xTemplateType");
		assertEquals("xTemplateType", StartedServer.ok("IdcService=SS_GET_SERVER_ENVIRONMENT_VARS").getLocal("DCTemplateTypeFieldName"));
		SharedObjects.putEnvironmentValue("DCTemplateTypeFieldName", null);
		SharedObjects.putEnvironmentValue("DpTriggerField", "xIdcProfile");
		assertEquals("xIdcProfile", StartedServer.ok("IdcService=SS_ADD_PROFILE_TRIGGER_FIELD_TO_BINDER").getLocal("dpTriggerField"));
		SharedObjects.putEnvironmentValue("DpTriggerField", null);
		assertTrue(StartedServer.ok("IdcService=SS_GET_CURRENT_TIME").getLocal("currentTime").startsWith("{ts '"));
		assertEquals("/idc/idcplg", StartedServer.ok("IdcService=SS_GET_CONTENT_SERVER_INFO").getLocal("aspHttpCgiPath"));

		// The language file is created before the request, and the service is expected to return
		// it as FileToSend for language en.
		File lang = new File(StartedServer.start(), "weblayout/resources/jalvivex/contributor/lang/en.js");
		lang.getParentFile().mkdirs();
		Files.write(lang.toPath(), "var ssStrings = {};".getBytes());
		DataBinder strings = StartedServer.ok("IdcService=SS_GET_CONTRIBUTOR_LANGUAGE_STRINGS");
		assertEquals("en", strings.getLocal("userLanguageId"));
		// Separators are made the same on both sides so the paths compare equal on any platform.
		assertEquals(lang.getPath().replace('\\', '/'), strings.getLocal("FileToSend").replace('\\', '/'));
	}
}
