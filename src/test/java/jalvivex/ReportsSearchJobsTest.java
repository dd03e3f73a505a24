/*
 * Builds two sites once for the whole class, with a page template, data files, an image and a
 * zipped fragment library checked in through the started server. It then checks the site and
 * publish reports, document usage and link reports, site-scoped search, page publish marking and
 * hit tracking against that fixture. The root and News section ids made in makeSites are kept in
 * static fields, and most expected rows are built from them. rows turns each result set into
 * |-joined strings, so a whole report compares as one list.
 */
package jalvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Site reports, site-scoped search, pages marked for publishing and access tracking, through
 * the started component on two sites made through it (reportsite, searchsite).
 */
public class ReportsSearchJobsTest
{
	/**
	 * Id of reportsite's root section, read from the initalNodeId local of SS_CREATE_NEW_SITE.
	 */
	static String root;

	/**
	 * Id of the News section under root. REPORT_DATA is filed in this section, and its page url
	 * names REPORT_DATA for region1.
	 */
	static String news;

	/**
	 * Runs once before any test. Every test reads the sites, documents and node settings made
	 * here.
	 */
	@BeforeClass
	public static void makeSites() throws Exception
	{
		StartedServer.start();
		Path dir = Files.createTempDirectory("report");
		// The layout holds logo.gif, fragment frag1 of the REPORT_FRAGLIB library and an include
		// of region1's body. These come back as LayoutAssets, LayoutFragments and the Hello text
		// of the rendered News page.
		Files.write(dir.resolve("layout.hcsp"), ("<html><body><img src=\"logo.gif\"/><fragmentinstance fragmentid=\"frag1\" "
			+ "library=\"server:REPORT_FRAGLIB\"/><!--$ssIncludeXml(region1, \"wcm:root/wcm:element[@name='body']/node()\")--></body></html>").getBytes());
		// The body's inside1.gif is the asset that the publish report lists under DataFileAssets.
		Files.write(dir.resolve("data.xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><wcm:root xmlns:wcm=\"http://www.stellent.com/wcm-data/ns/8.0.0\" "
			+ "version=\"8.0.0.0\"><wcm:element name=\"body\">Hello <img src=\"inside1.gif\"/></wcm:element></wcm:root>").getBytes());
		// Only the GIF signature bytes, enough for a file checked in as an Image.
		Files.write(dir.resolve("logo.gif"), "GIF89a".getBytes());
		// Three one-byte entries in two fragment folders. The layout uses only frag1, and of
		// frag1's files the publish report lists only style.css under FragmentAssets.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("lib.zip"))))
		{
			for (String name : new String[] { "frag1/style.css", "frag1/run.jsp", "frag2/other.css" })
			{
				zip.putNextEntry(new ZipEntry(name));
				zip.write('x');
			}
		}
		// initalNodeId is read as spelled here; it is the root section of the new site.
		root = StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=reportsite").getLocal("initalNodeId");
		StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=searchsite");
		news = StartedServer.ok("IdcService=SS_ADD_NODE siteId=reportsite nodeId=" + root + " newNodeName=News").getLocal("newNodeId");
		checkin("REPORT_LAYOUT", dir.resolve("layout.hcsp"), "\"Page Template\" xWebsites=reportsite");
		// REPORT_DATA belongs to both sites. It is filed in reportsite's News section, given in
		// site:node form.
		checkin("REPORT_DATA", dir.resolve("data.xml"), "\"Data File\" xWebsites=reportsite,searchsite xWebsiteSection=reportsite:" + news);
		// REPORT_SDATA belongs to searchsite only, which makes two data files for the searchsite
		// search.
		checkin("REPORT_SDATA", dir.resolve("data.xml"), "\"Data File\" xWebsites=searchsite");
		// REPORT_HIDDEN is in reportsite but hidden from its lists, so the reportsite search with
		// ssDontShowInLists=1 finds REPORT_DATA alone.
		checkin("REPORT_HIDDEN", dir.resolve("data.xml"), "\"Data File\" xWebsites=reportsite xDontShowInListsForWebsites=reportsite");
		checkin("REPORT_LOGO", dir.resolve("logo.gif"), "Image xWebsites=reportsite");
		checkin("REPORT_FRAGLIB", dir.resolve("lib.zip"), "\"Fragment Library\" xWebsites=reportsite");
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=reportsite nodeId=" + root + " property=primaryUrl value=REPORT_LAYOUT");
		// News's page url passes REPORT_DATA as region1, the region the layout includes.
		// UrlDataFiles and the rendered News page both come from this.
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=reportsite nodeId=" + news + " property=primaryUrl value=REPORT_LAYOUT?region1=REPORT_DATA");
		// News declares a query for reportsite's images. The site report runs it and lists
		// REPORT_LOGO under DeclaredAssets.
		withRows("IdcService=SS_SET_NODE_DECLARED_PAGES siteId=reportsite nodeId=" + news, "SiteAssets", new String[] { "Type", "Spec", "ssTargetNodeId" },
			"Query", "xWebsiteObjectType <matches> `Image` <and> xWebsites <contains> `reportsite`", "");
		// An Image category that the publish report searches within the site. It finds REPORT_LOGO
		// for SiteAssets.
		withRows("IdcService=SS_SET_SITE_ASSET_CATEGORIES siteId=reportsite", "SiteAssetCategories",
			new String[] { "name", "type", "description", "querytext", "metadata" }, "Images", "Image", "", "", "");
	}

	/**
	 * typeAndSites is appended right after xWebsiteObjectType=, so a quoted type such as "Data
	 * File" keeps its space, and the rest of the string adds further fields.
	 */
	static void checkin(String name, Path file, String typeAndSites) throws Exception
	{
		StartedServer.ok("IdcService=SS_ADD_FILES dDocName=" + name + " primaryFile:path=\"" + file + "\" xWebsiteObjectType=" + typeAndSites);
	}

	/** Runs a request with one result set (the start takes these as hda: requests). */
	static DataBinder withRows(String request, String rsName, String[] fields, String... values) throws Exception
	{
		DataBinder binder = StartedServer.post(request, rsName, fields, values);
		// StatusMessage is the assertion message, so a failed request shows the server's reason.
		assertEquals(binder.getLocal("StatusMessage"), "0", binder.getLocal("StatusCode"));
		return binder;
	}

	/** The rows of a result set, each as its values joined by "|". */
	static List<String> rows(DataBinder binder, String name)
	{
		List<String> rows = new ArrayList<String>();
		ResultSet rset = binder.getResultSet(name);
		// A missing result set gives an empty list, not a failure; a present but empty one also
		// yields no rows, because first() is false.
		for (boolean isRow = rset != null && rset.first(); isRow; isRow = rset.next())
		{
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < rset.getNumFields(); i++)
			{
				// Empty values keep their place, so a root row whose label is empty reads id|0|.
				row.append(i > 0 ? "|" : "").append(rset.getStringValue(i));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	public void siteAndPublishReports() throws Exception
	{
		DataBinder report = StartedServer.ok("IdcService=SS_GET_SITE_REPORT siteId=reportsite");
		// The root's row ends in an empty label, and only News carries its name.
		assertEquals(Arrays.asList(root + "|0|", news + "|1|News"), rows(report, "SiteHierarchy"));
		assertEquals(Arrays.asList(root + "|REPORT_LAYOUT|1", news + "|REPORT_LAYOUT|1"), rows(report, "NodeLayouts"));
		assertEquals(Arrays.asList(news + "|REPORT_DATA|1"), rows(report, "UrlDataFiles"));
		// Each row is layout, library and fragment id, taken from the fragmentinstance element in
		// the layout.
		assertEquals(Arrays.asList("REPORT_LAYOUT|REPORT_FRAGLIB|frag1"), rows(report, "LayoutFragments"));
		assertEquals(Arrays.asList("REPORT_LAYOUT|img|logo.gif"), rows(report, "LayoutAssets"));
		// The declared query runs through the server's GET_SEARCH_RESULTS.
		assertEquals(Arrays.asList(news + "|REPORT_LOGO|"), rows(report, "DeclaredAssets"));

		DataBinder publish = StartedServer.ok("IdcService=SS_GET_SITE_PUBLISH_REPORT siteId=reportsite");
		assertEquals(Arrays.asList("frag1/style.css|REPORT_FRAGLIB|frag1"), rows(publish, "FragmentAssets"));
		// The asset category's search runs through SS_GET_SEARCH_RESULTS, limited to the site.
		assertEquals(Arrays.asList("REPORT_LOGO|/idc/groups/public/documents/document/report_logo.gif"), rows(publish, "SiteAssets"));
		// Site-relative publish paths: the root gets index.htm, and a section gets its label as a
		// folder, so News becomes News/index.htm.
		assertEquals(Arrays.asList(root + "|index.htm", news + "|News/index.htm"), rows(publish, "PublishInfo"));
		// REPORT_DATA is both filed in News and named by its page url: parsed once.
		assertEquals(Arrays.asList("REPORT_DATA|img|inside1.gif"), rows(publish, "DataFileAssets"));
		String page = "/idc/idcplg?IdcService=SS_GET_PAGE&nodeId=";
		// Each page url is the SS_GET_PAGE prefix with the node id appended.
		assertEquals(Arrays.asList(page + root + "|REPORT_LAYOUT|", page + news + "|REPORT_LAYOUT|"), rows(publish, "PublishReport"));
		// An asp site's node urls take the site and the node as two parameters.
		String aspRoot = StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=reportasp").getLocal("initalNodeId");
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=reportasp nodeId=" + aspRoot + " property=siteType value=asp");
		assertEquals("/idc/websites/get_page.asp?siteId=reportasp&nodeId=",
			StartedServer.ok("IdcService=SS_GET_SITE_PUBLISH_REPORT siteId=reportasp").getLocal("NodeUrlPrefix"));
	}

	@Test
	public void documentUsageAndLinkManagement() throws Exception
	{
		// SiteUsage follows xWebsites, which lists both sites. NodeUsage shows only reportsite's
		// News, the one section the document is filed in.
		DataBinder usage = StartedServer.ok("IdcService=SS_GET_DOCUMENT_WEBSITE_USAGE dDocName=REPORT_DATA");
		assertEquals(Arrays.asList("reportsite", "searchsite"), rows(usage, "SiteUsage"));
		assertEquals(Arrays.asList("reportsite|" + news + "|1"), rows(usage, "NodeUsage"));
		// An unknown document leaves no SiteUsage result set at all, not an empty one.
		assertNull(StartedServer.ok("IdcService=SS_GET_DOCUMENT_WEBSITE_USAGE dDocName=REPORT_NONE").getResultSet("SiteUsage"));

		DataBinder links = StartedServer.ok("IdcService=SS_GET_LINK_MANAGEMENT_REPORT");
		String site = null;
		// The Manifest has one row per site. The reportsite row's second and third fields name
		// other result sets in the same binder. The loop keeps the last row that starts with
		// reportsite|.
		for (String row : rows(links, "Manifest"))
		{
			site = row.startsWith("reportsite|") ? row : site;
		}
		String[] names = site.split("\\|");
		assertEquals(Arrays.asList(news + "|REPORT_DATA|1"), rows(links, names[2]));
		assertEquals(2, rows(links, names[1]).size());
	}

	@Test
	public void siteScopedSearch() throws Exception
	{
		// ssLimitScope=1 restricts the search to siteId, and ssDontShowInLists=1 drops documents
		// hidden from that site's lists.
		DataBinder hits = StartedServer.ok("IdcService=SS_GET_SEARCH_RESULTS siteId=reportsite ssLimitScope=1 "
			+ "ssWebsiteObjectType=\"Data File\" ssDontShowInLists=1");
		// The built query ANDs the site scope, the hidden-from-lists exclusion and the object
		// type, each wrapped in parentheses.
		assertEquals("(((xWebsites <contains> `reportsite`)) <and> <not> (xDontShowInListsForWebsites <contains> `reportsite`)) <and> "
			+ "(xWebsiteObjectType <matches> `Data File`)", hits.getLocal("QueryText"));
		DataResultSet results = (DataResultSet)hits.getResultSet("SearchResults");
		assertEquals(1, results.getNumRows());
		assertEquals("REPORT_DATA", results.getStringValueByName("dDocName"));
		// ssUrl is the site id, the section's path and the document name: REPORT_DATA is filed in
		// reportsite's News.
		assertEquals("/reportsite/News/REPORT_DATA", results.getStringValueByName("ssUrl"));

		// With no ssDontShowInLists, only scope and type are applied, and both searchsite data
		// files come back in the order checked below.
		hits = StartedServer.ok("IdcService=SS_GET_SEARCH_RESULTS siteId=searchsite ssLimitScope=1 ssWebsiteObjectType=\"Data File\"");
		List<String> names = new ArrayList<String>();
		results = (DataResultSet)hits.getResultSet("SearchResults");
		for (results.first(); results.isRowPresent(); results.next())
		{
			names.add(results.getStringValueByName("dDocName"));
		}
		assertEquals(Arrays.asList("REPORT_SDATA", "REPORT_DATA"), names);
	}

	@Test
	public void pagesMarkedForPublishing() throws Exception
	{
		// Marking is refused until the site property siteAllowPagePublishMarking is set to true.
		// The key is checked as spelled.
		DataBinder refused = StartedServer.run("IdcService=SS_PUBLISH_THIS_PAGE siteId=reportsite nodeId=" + news);
		assertEquals("!csSitePublishMarkingNowAllowed", refused.getLocal("StatusMessageKey"));

		StartedServer.ok("IdcService=SS_SET_SITE_PROPERTY siteId=reportsite property=siteAllowPagePublishMarking value=true");
		// Page ids count up from 1. The stored query string loses its leading ?, so a=1 appears in
		// the row.
		assertEquals("1", StartedServer.ok("IdcService=SS_PUBLISH_THIS_PAGE siteId=reportsite nodeId=" + news + " queryString=?a=1").getLocal("ssPageId"));
		assertEquals("2", StartedServer.ok("IdcService=SS_PUBLISH_THIS_PAGE siteId=reportsite nodeId=" + root).getLocal("ssPageId"));
		List<String> marked = rows(StartedServer.ok("IdcService=SS_GET_PUBLISH_PAGES siteId=reportsite"), "SSUserMarkedPages");
		// A marked row is id, site-relative page, query and a timestamp in {ts '...'} form.
		assertTrue(marked.get(0), marked.get(0).startsWith("1|News/index.htm|a=1|{ts '"));
		// start() also returns the server root here, and the marks are kept per site in this
		// appdata file.
		assertTrue(new File(StartedServer.start(), "appdata/JalviVex/publishinfo/reportsite.hda").isFile());

		// Clearing by id 1 leaves only the root's mark, which has an empty query.
		withRows("IdcService=SS_CLEAR_PUBLISH_PAGES siteId=reportsite", "PageIds", new String[] { "ssPageId" }, "1");
		marked = rows(StartedServer.ok("IdcService=SS_GET_PUBLISH_PAGES siteId=reportsite"), "SSUserMarkedPages");
		assertEquals(1, marked.size());
		assertTrue(marked.get(0).startsWith("2|index.htm||"));
	}

	@Test
	public void accessTrackingAndHitCounts() throws Exception
	{
		// Two requests by site-relative url count as the News section's two hits.
		assertTrue(StartedServer.ok("IdcService=SS_GET_PAGE siteId=reportsite siteRelativeUrl=News/index.htm").getLocal("ResponseText").contains("Hello"));
		StartedServer.ok("IdcService=SS_GET_PAGE siteId=reportsite siteRelativeUrl=News/index.htm");
		// A request by node id is a redirect: not counted.
		StartedServer.ok("IdcService=SS_GET_PAGE siteId=reportsite nodeId=" + news);

		// trackerData rows are node id and hit count. The primary and secondary views agree on 2
		// for News.
		assertEquals(Arrays.asList(root + "|0", news + "|2"), rows(StartedServer.ok("IdcService=SS_GET_CT_HIT_DATA siteId=reportsite primary=1"), "trackerData"));
		assertEquals(Arrays.asList(root + "|0", news + "|2"), rows(StartedServer.ok("IdcService=SS_GET_CT_HIT_DATA siteId=reportsite secondary=1"), "trackerData"));
		// A date range before any of these requests counts nothing, so both rows show 0.
		assertEquals(Arrays.asList(root + "|0", news + "|0"),
			rows(StartedServer.ok("IdcService=SS_GET_CT_HIT_DATA siteId=reportsite primary=1 startDate=1/1/2020 endDate=1/1/2021"), "trackerData"));
		assertEquals("2", StartedServer.ok("IdcService=SS_GET_CT_HIT_COUNT siteId=reportsite siteRelativeUrl=News/index.htm").getLocal("hitCount"));
		// numDaysToCount=7 covers today's requests, so nodeHitCount shows the same 2 hits.
		DataBinder props = StartedServer.ok("IdcService=SS_GET_ALL_NODE_PROPERTIES siteId=reportsite nodeId=" + news + " showTrackerHitCounts=1 numDaysToCount=7");
		DataResultSet nodeProps = (DataResultSet)props.getResultSet("JalviVexProperties");
		nodeProps.first();
		assertEquals("2", nodeProps.getStringValueByName("nodeHitCount"));
		// A site-relative url with a space is refused with status -1.
		assertEquals("-1", StartedServer.run("IdcService=SS_GET_CT_HIT_COUNT siteId=reportsite siteRelativeUrl=\"a b\"").getLocal("StatusCode"));

		// ASP callback tracking: recorded only when SSUseCallbackTrackingForASP is on.
		String[] fields = { "dDocName", "websiteObjectType", "targetdID" };
		String request = "IdcService=SS_DO_RECORD_DATA_FILE_ACCESS siteId=reportsite nodeId=" + root;
		// Posted once with the flag off, then once with it on. Only the second call adds the
		// root's single secondary hit, taking it from 0 to 1.
		withRows(request, "SS_ASP_DATA_FILE_USAGE", fields, "REPORT_DATA", "Data File", "1");
		SharedObjects.putEnvironmentValue("SSUseCallbackTrackingForASP", "true");
		try
		{
			withRows(request, "SS_ASP_DATA_FILE_USAGE", fields, "REPORT_DATA", "Data File", "1");
		}
		finally
		{
			// Resets the shared environment value even if the post fails, so later tests run with
			// callback tracking off.
			SharedObjects.putEnvironmentValue("SSUseCallbackTrackingForASP", "false");
		}
		assertFalse(rows(StartedServer.ok("IdcService=SS_GET_CT_HIT_DATA siteId=reportsite secondary=1"), "trackerData").contains(root + "|0"));
		assertTrue(rows(StartedServer.ok("IdcService=SS_GET_CT_HIT_DATA siteId=reportsite secondary=1"), "trackerData").contains(root + "|1"));
	}
}
