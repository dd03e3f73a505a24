/*
 * Tests page delivery on site pagesite1, which makeSite builds once before all tests. makeSite
 * checks in a page template, a region template, a region definition, a placeholder definition that
 * maps that region definition to that template, a data file and a plain document. It then points
 * the root node's primaryUrl at the page template, with placeholder main bound to the data file.
 * Every test reads this shared state, covering rendered pages, redirects, contributor cookies, XML
 * includes, placeholders, dynamic conversion, template functions, previews and publish-URL ETags.
 */
package jalvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import intradoc.data.DataBinder;
import intradoc.server.IdcServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Page delivery and templates on a site made through the started component,
 * with its page template, region template, definitions and data file checked in.
 */
public class PageDeliveryJobsTest
{
	/**
	 * A temporary folder for the files written before check-in, and for preview and zip files.
	 */
	static File s_dir;

	/**
	 * The root node id of pagesite1.
	 */
	static String s_node;

	@BeforeClass
	public static void makeSite() throws Exception
	{
		s_dir = Files.createTempDirectory("page").toFile();
		s_node = StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=pagesite1").getLocal("initalNodeId");
		// An empty last argument leaves xRegionDefinition empty. PAGE_DOC below also gets an empty
		// object type.
		checkin("PAGE", "page.hcsp", "<html><body><!--$wcmPlaceholder(\"main\")--></body></html>", "Page Template", "");
		// Rendered with PAGE_DATA, this template gives rows="2" and a single li holding "two", as
		// the page test below expects.
		checkin("PAGE_RT", "rt.hcsp", "<h1><!--$wcmElement(\"Title\")--></h1><!--$wcmListStart(\"Items\")--><ul rows=\"<!--$wcmListRowCount()-->\">"
			+ "<li><!--$wcmListElement(\"Name\", 1)--></li></ul><!--$wcmListEnd(\"Items\")-->", "Region Template", "");
		checkin("PAGE_RD", "rd.xml", "<regionDefinition xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
			+ "xsi:noNamespaceSchemaLocation=\"http://www.oracle.com/jalvivex/ss_element_definition.xsd\"><property name=\"title\" value=\"R\"/></regionDefinition>",
			"Region Definition", "");
		checkin("PAGE_PD", "pd.xml", "<placeholderDefinition xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
			+ "xsi:noNamespaceSchemaLocation=\"http://www.oracle.com/jalvivex/ss_placeholder_definition.xsd\"><mappings>"
			+ "<regionDefinition location=\"PAGE_RD\"><regionTemplate location=\"PAGE_RT\" default=\"true\"/></regionDefinition></mappings></placeholderDefinition>",
			"Placeholder Definition", "");
		checkin("PAGE_DATA", "data.xml", "<root><Title>Hello Page</Title><Body>&lt;p&gt;Body&lt;/p&gt;</Body><Items><Name>one</Name><Name>two</Name></Items></root>",
			"Data File", "PAGE_RD");
		checkin("PAGE_DOC", "doc.txt", "Plain text of the doc", "", "");
		// primaryUrl binds placeholder main to PAGE_DATA, and primaryTemplateUrl picks PAGE_RT as
		// main's region template.
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=pagesite1 nodeId=" + s_node + " property=primaryUrl value=PAGE?main=PAGE_DATA");
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=pagesite1 nodeId=" + s_node + " property=primaryTemplateUrl value=main=PAGE_RT");
	}

	/**
	 * Writes the text to a file in s_dir and checks it in. The object type is quoted, so "Page
	 * Template" stays one value.
	 */
	static void checkin(String docName, String file, String text, String type, String regionDef) throws Exception
	{
		File f = new File(s_dir, file);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		StartedServer.ok("IdcService=CHECKIN_UNIVERSAL dDocName=" + docName + " primaryFile:path=" + f.getPath() + " xWebsiteObjectType=\"" + type
			+ "\" xRegionDefinition=" + regionDef);
	}

	@Test
	public void getPageDeliversTheRenderedPageOfAFriendlyUrl() throws Exception
	{
		// /index.htm resolves to the root's primary page. FileToSend is the template file, and
		// ResponseText replaces the placeholder with a div that wraps the region template's
		// output.
		DataBinder b = StartedServer.ok("IdcService=SS_GET_PAGE siteId=pagesite1 siteRelativeUrl=/index.htm");
		assertTrue(b.getLocal("FileToSend").endsWith("page.hcsp"));
		assertEquals("<html><body><div id=\"main\" class=\"ssRegion\"><h1>Hello Page</h1><ul rows=\"2\"><li>two</li></ul></div></body></html>",
			b.getLocal("ResponseText"));
		assertEquals("Page Template", b.getLocal("targetWebsiteObjectType"));
		// A url type that is not a number is warned of and the page still delivered.
		assertEquals(b.getLocal("ResponseText"), StartedServer.ok("IdcService=SS_GET_PAGE siteId=pagesite1 siteRelativeUrl=/index.htm ssUrlType=x")
			.getLocal("ResponseText"));
	}

	@Test
	public void getPageRedirectsANodeRequestAndRefusesAnUnknownUrl() throws Exception
	{
		// A request by node id answers with a 301 redirect to the friendly URL, which is also sent
		// in an SS_FRIENDLY_URL header.
		DataBinder b = StartedServer.ok("IdcService=SS_GET_PAGE siteId=pagesite1 nodeId=" + s_node);
		assertEquals("http://localhost/pagesite1/index.htm", b.getLocal("RedirectUrl"));
		assertTrue(b.getLocal("ResponseHeaders"), b.getLocal("ResponseHeaders").startsWith("HTTP/1.1 301 Moved Permanently"));
		assertTrue(b.getLocal("ResponseHeaders").contains("SS_FRIENDLY_URL: http://localhost/pagesite1/index.htm"));
		// An unknown URL fails with status -257.
		assertEquals("-257", StartedServer.run("IdcService=SS_GET_PAGE siteId=pagesite1 siteRelativeUrl=/nothere.htm").getLocal("StatusCode"));
		assertTrue(StartedServer.ok("IdcService=SS_GET_PATH_FROM_DOC_NAME ssDocName=PAGE").getLocal("localPath").endsWith("page.hcsp"));
	}


	@Test
	public void contributorRequestsSetCookiesAndLogin() throws Exception
	{
		// The cookie says false, so the contributor request sets wcm.contributor.mode to true and
		// puts previewId in a cookie as well.
		DataBinder b = StartedServer.ok("IdcService=SS_GET_PAGE siteId=pagesite1 siteRelativeUrl=/index.htm SSContributor=true previewId=7 "
			+ "HTTP_COOKIE=\"wcm.contributor.mode=false\"");
		assertTrue(b.getLocal("ResponseHeaders").contains("Set-Cookie: wcm.contributor.mode=true; path=/;"));
		assertTrue(b.getLocal("ResponseHeaders").contains("Set-Cookie: previewId=7; path=/;"));
		assertEquals("1", b.getLocal("SSIntradocLoginState"));
		// An anonymous contributor request gets status -20.
		assertEquals("-20", StartedServer.run("IdcService=SS_FORCE_LOGIN_IF_CONTRIBUTOR SSContributor=true dUser=anonymous HTTP_COOKIE=a=1")
			.getLocal("StatusCode"));
		assertEquals("/idc/idcplg?IdcService=GET_DOC_PAGE&Action=GetTemplatePage&Page=WORKFLOW_REVIEW_FRAMES&dID=3",
			StartedServer.ok("IdcService=WORKFLOW_REVIEW_FRAMES dID=3").getLocal("RedirectUrl"));
	}

	@Test
	public void includeXmlReadsDataFileElements() throws Exception
	{
		// PAGE_DATA has two Name elements under Items.
		assertEquals("Hello Page|2", StartedServer.eval("<$ssIncludeXml(\"PAGE_DATA\", \"root/Title/node()\")$>|<$ssGetXmlNodeCount(\"PAGE_DATA\", \"root/Items/Name\")$>"));
		// An empty xpath yields an HTML comment rather than a failure.
		assertEquals("<!-- ssIncludeXml: the xpath parameter is missing -->", StartedServer.eval("<$ssIncludeXml(\"PAGE_DATA\", \"\")$>"));
		// The escaped markup in Body comes out unescaped.
		assertEquals("<p>Body</p>", StartedServer.ok("IdcService=SS_DO_EXTERNAL_INCLUDE_XML dataFileDocName=PAGE_DATA xPath=root/Body/node()").getLocal("ssIncXml"));
		// An unknown doc still succeeds, with a bold error span as the result.
		assertEquals("<span style=\"font-weight: bold\">Failed to get doc info: PAGE_NONE.</span>",
			StartedServer.ok("IdcService=SS_DO_EXTERNAL_INCLUDE_XML dataFileDocName=PAGE_NONE xPath=root").getLocal("ssIncXml"));
		assertEquals("ok", StartedServer.ok("IdcService=SS_GET_REGION_DATA_ISLAND dataFileDocName=PAGE_DATA regionActions=I").getLocal("dataFileAccess"));
	}

	@Test
	public void placeholdersFindTheirTemplateThroughTheDefinitions() throws Exception
	{
		// Script variables named after the placeholder give its data file and its placeholder
		// definition. The chosen template and region definition are then left in SS_TEMPLATE and
		// SS_REGION_DEFINITION.
		assertEquals("<div id=\"main\" class=\"ssRegion\"><h1>Hello Page</h1><ul rows=\"2\"><li>two</li></ul></div>|PAGE_RT|PAGE_RD",
			StartedServer.eval("<$main=\"PAGE_DATA\"$><$placeholderdefinition_main=\"PAGE_PD\"$><$wcmPlaceholder(\"main\")$>|<$SS_TEMPLATE$>|<$SS_REGION_DEFINITION$>"));
		assertTrue(StartedServer.ok("IdcService=SS_WCM_PLACEHOLDER dataFileDocName=PAGE_DATA templateDocName=PAGE_RT").getLocal("placeholderContent")
			.contains("<h1>Hello Page</h1>"));
		// The markup service returns the wrapper div's opening tag.
		DataBinder b = StartedServer.ok("IdcService=SS_WCM_PLACEHOLDER_MARKUP siteId=pagesite1 nodeId=" + s_node + " placeholderName=main ssDocName=PAGE_DATA");
		assertEquals("PAGE_RD", b.getLocal("SS_REGION_DEFINITION"));
		assertEquals("<div id=\"main\" class=\"ssRegion\">", b.getLocal("ssMarkupBefore"));
	}

	@Test
	public void dynamicConversionIncludesTheDocument() throws Exception
	{
		// Both conversion functions include the plain text of PAGE_DOC.
		assertEquals("Plain text of the doc|Plain text of the doc", StartedServer.eval("<$ssIncInlineDynamicConversion(\"PAGE_DOC\")$>|"
			+ "<$wcmDynamicConversion(\"c\", \"dataFileDocName=PAGE_DOC\", \"conversionType=engine\")$>"));
		// dcUrl joins ssUrlPrefix and the site-relative URL without its leading slash. It adds a
		// page-number parameter named after SS_REGIONID.
		DataBinder b = StartedServer.ok("IdcService=SS_GET_DYNAMIC_CONVERSION ssDcCommand=\"<$ssIncDynamicConversionByRule(\\\"PAGE_DOC\\\", \\\"r\\\")$>\" "
			+ "SS_REGIONID=main siteRelativeUrl=/index.htm ssUrlPrefix=/pagesite1/");
		assertEquals("Plain text of the doc", b.getLocal("dcResult"));
		assertEquals("/pagesite1/index.htm?main_dcPageNum=1", b.getLocal("dcUrl"));
		// Script other than one dynamic conversion call is not evaluated.
		assertEquals("!csInvalidParam,ssDcCommand", StartedServer.run("IdcService=SS_GET_DYNAMIC_CONVERSION ssDcCommand=\"<$dDocName$>\" dDocName=X").getLocal("StatusMessageKey"));
		// In contributor mode a doc that cannot be converted yields an error paragraph.
		assertEquals("<p class=\"ssDynamicConversionError\">The document could not be converted.</p>",
			StartedServer.eval("<$SSContributor=1$><$ssIncInlineDynamicConversion(\"PAGE_NONE\")$>"));
		assertTrue(StartedServer.ok("IdcService=SS_GET_DC_RULES").getResultSet("DCConversions") != null);
	}

	@Test
	public void templateUtilitiesAndTheirArgumentChecks() throws Exception
	{
		// ssSplitString returns the count 3 and fills result set pageparts, one value per row in
		// column String. The root's node type reads 2, and ssIsNativeDoc reads 1 for PAGE.
		assertEquals("3:a;b;c;|2|1", StartedServer.eval("<$ssSplitString(\"a,b,c\", \",\", \"pageparts\")$>:<$loop pageparts$><$String$>;<$endloop$>|"
			+ "<$ssGetWebsiteNodeType(\"pagesite1\", \"" + s_node + "\")$>|<$ssIsNativeDoc(\"PAGE\")$>"));
		assertEquals("http://localhost/idc/websites/|/idc/fragments/|/pagesite1/",
			StartedServer.eval("<$HttpWebsitesRoot$>|<$HttpRelativeFragmentsRoot$>|<$siteId=\"pagesite1\"$><$ssServerRelativeSiteRoot$>"));
		try
		{
			// eval throws IllegalArgumentException carrying the message key and its arguments.
			StartedServer.eval("<$ssRandom(1)$>");
			fail();
		}
		catch (IllegalArgumentException e)
		{
			assertEquals("!csScriptEvalNotEnoughArgs,ssRandom,0", e.getMessage());
		}
	}

	@Test
	public void previewsAreServedAndOldOnesCleared() throws Exception
	{
		File preview = new File(s_dir, "preview.hcsp");
		Files.write(preview.toPath(), "PREVIEW <!--$wcmPlaceholder(\"main\")-->".getBytes(StandardCharsets.UTF_8));
		// The preview file stands in for PAGE in any request that carries the returned previewId.
		String id = StartedServer.ok("IdcService=SS_PREPARE_PREVIEW ssDocName=PAGE previewFile:path=" + preview).getLocal("previewId");
		DataBinder b = StartedServer.ok("IdcService=SS_GET_PAGE siteId=pagesite1 siteRelativeUrl=/index.htm previewId=" + id);
		assertTrue(b.getLocal("ResponseText"), b.getLocal("ResponseText").startsWith("PREVIEW <div id=\"main\" class=\"ssRegion\"><h1>Hello Page</h1>"));
		assertTrue(StartedServer.ok("IdcService=SS_GET_SITE_ASSET_PREVIEW ssDocName=PAGE previewId=" + id).getLocal("fileUrl").contains("/" + id + "/"));
		// The preview file sits in its own folder, which clearing the preview cache deletes.
		File folder = new File(b.getLocal("FileToSend")).getParentFile();
		StartedServer.ok("IdcService=SS_CLEAR_PREVIEW_CACHE previewId=" + id);
		assertFalse(folder.exists());

		// A preview older than a day goes at the server's next check of its scheduled events.
		id = StartedServer.ok("IdcService=SS_PREPARE_PREVIEW ssDocName=PAGE previewFile:path=" + preview).getLocal("previewId");
		// Moves the preview's creation date two days back in SSPreviewCache, using the date
		// function of the database in use.
		IdcServer.getWorkspace().executeSQL("UPDATE SSPreviewCache SET dCreateDate = DATEADD('DAY', -2, CURRENT_TIMESTAMP) WHERE dPreviewId = '" + id + "'");
		// Any cheap request gives the server a turn to run its scheduled check.
		StartedServer.ok("IdcService=SS_GET_VERSION_NUMBER");
		// Each preview folder is named by its id under one shared parent, and both the folder and
		// the table row are gone.
		assertFalse(new File(folder.getParentFile(), id).exists());
		assertFalse(IdcServer.getWorkspace().createResultSetSQL("SELECT * FROM SSPreviewCache WHERE dPreviewId = '" + id + "'").isRowPresent());

		// A fragment asset preview whose zip climbs out of its folder is refused.
		File zip = new File(s_dir, "dots.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			// Closing the stream finishes the open entry as well.
			out.putNextEntry(new ZipEntry("../x.txt"));
		}
		b = StartedServer.run("IdcService=SS_PREPARE_FRAGMENT_ASSET_PREVIEW previewFile:path=" + zip);
		assertEquals("-1", b.getLocal("StatusCode"));
		assertTrue(b.getLocal("StatusMessage"), b.getLocal("StatusMessage").contains("'..' entries"));
	}

	@Test
	public void publishUrlFileRequestsAnswerNotModifiedForTheirETag() throws Exception
	{
		// The first GET_FILE supplies the dID that serves as the ETag.
		String id = StartedServer.ok("IdcService=GET_FILE dDocName=PAGE_DOC").getLocal("dID");
		// When IFNOTSSPETAG equals the dID, the answer is 304 with no file to send.
		DataBinder b = StartedServer.ok("IdcService=GET_FILE IS_SSPU=1 IFNOTSSPETAG=" + id + " dID=" + id + " dDocName=PAGE_DOC");
		assertTrue(b.getLocal("ResponseHeaders"), b.getLocal("ResponseHeaders").startsWith("HTTP/1.1 304 Not Modified\r\nSSPETAG: \"" + id + "\""));
		assertEquals(null, b.getLocal("FileToSend"));
		// Prefixing "1" makes the tag differ, so the file is sent with 200 and the current ETag.
		b = StartedServer.ok("IdcService=GET_FILE IS_SSPU=1 IFNOTSSPETAG=1" + id + " dID=" + id + " dDocName=PAGE_DOC");
		assertTrue(b.getLocal("ResponseHeaders"), b.getLocal("ResponseHeaders").startsWith("HTTP/1.1 200 OK\r\nSSPETAG: \"" + id + "\""));
		assertEquals("Plain text of the doc", new String(Files.readAllBytes(new File(b.getLocal("FileToSend")).toPath()), StandardCharsets.UTF_8));
	}
}
