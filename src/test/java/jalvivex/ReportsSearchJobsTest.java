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
 * the started component on two sites made through it (i14r, i14s).
 */
public class ReportsSearchJobsTest
{
	static String root;

	static String news;

	@BeforeClass
	public static void makeSites() throws Exception
	{
		StartedServer.start();
		Path dir = Files.createTempDirectory("i14");
		Files.write(dir.resolve("layout.hcsp"), ("<html><body><img src=\"logo.gif\"/><fragmentinstance fragmentid=\"frag1\" "
			+ "library=\"server:I14_FRAGLIB\"/><!--$ssIncludeXml(region1, \"wcm:root/wcm:element[@name='body']/node()\")--></body></html>").getBytes());
		Files.write(dir.resolve("data.xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><wcm:root xmlns:wcm=\"http://www.stellent.com/wcm-data/ns/8.0.0\" "
			+ "version=\"8.0.0.0\"><wcm:element name=\"body\">Hello <img src=\"inside1.gif\"/></wcm:element></wcm:root>").getBytes());
		Files.write(dir.resolve("logo.gif"), "GIF89a".getBytes());
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("lib.zip"))))
		{
			for (String name : new String[] { "frag1/style.css", "frag1/run.jsp", "frag2/other.css" })
			{
				zip.putNextEntry(new ZipEntry(name));
				zip.write('x');
			}
		}
		root = StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=i14r").getLocal("initalNodeId");
		StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=i14s");
		news = StartedServer.ok("IdcService=SS_ADD_NODE siteId=i14r nodeId=" + root + " newNodeName=News").getLocal("newNodeId");
		checkin("I14_LAYOUT", dir.resolve("layout.hcsp"), "\"Page Template\" xWebsites=i14r");
		checkin("I14_DATA", dir.resolve("data.xml"), "\"Data File\" xWebsites=i14r,i14s xWebsiteSection=i14r:" + news);
		checkin("I14_SDATA", dir.resolve("data.xml"), "\"Data File\" xWebsites=i14s");
		checkin("I14_HIDDEN", dir.resolve("data.xml"), "\"Data File\" xWebsites=i14r xDontShowInListsForWebsites=i14r");
		checkin("I14_LOGO", dir.resolve("logo.gif"), "Image xWebsites=i14r");
		checkin("I14_FRAGLIB", dir.resolve("lib.zip"), "\"Fragment Library\" xWebsites=i14r");
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=i14r nodeId=" + root + " property=primaryUrl value=I14_LAYOUT");
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=i14r nodeId=" + news + " property=primaryUrl value=I14_LAYOUT?region1=I14_DATA");
		withRows("IdcService=SS_SET_NODE_DECLARED_PAGES siteId=i14r nodeId=" + news, "SiteAssets", new String[] { "Type", "Spec", "ssTargetNodeId" },
			"Query", "xWebsiteObjectType <matches> `Image` <and> xWebsites <contains> `i14r`", "");
		withRows("IdcService=SS_SET_SITE_ASSET_CATEGORIES siteId=i14r", "SiteAssetCategories",
			new String[] { "name", "type", "description", "querytext", "metadata" }, "Images", "Image", "", "", "");
	}

	static void checkin(String name, Path file, String typeAndSites) throws Exception
	{
		StartedServer.ok("IdcService=SS_ADD_FILES dDocName=" + name + " primaryFile:path=\"" + file + "\" xWebsiteObjectType=" + typeAndSites);
	}

	/** Runs a request with one result set (the start takes these as hda: requests). */
	static DataBinder withRows(String request, String rsName, String[] fields, String... values) throws Exception
	{
		DataBinder binder = StartedServer.post(request, rsName, fields, values);
		assertEquals(binder.getLocal("StatusMessage"), "0", binder.getLocal("StatusCode"));
		return binder;
	}

	/** The rows of a result set, each as its values joined by "|". */
	static List<String> rows(DataBinder binder, String name)
	{
		List<String> rows = new ArrayList<String>();
		ResultSet rset = binder.getResultSet(name);
		for (boolean isRow = rset != null && rset.first(); isRow; isRow = rset.next())
		{
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < rset.getNumFields(); i++)
			{
				row.append(i > 0 ? "|" : "").append(rset.getStringValue(i));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	public void siteAndPublishReports() throws Exception
	{
		DataBinder report = StartedServer.ok("IdcService=SS_GET_SITE_REPORT siteId=i14r");
		assertEquals(Arrays.asList(root + "|0|", news + "|1|News"), rows(report, "SiteHierarchy"));
		assertEquals(Arrays.asList(root + "|I14_LAYOUT|1", news + "|I14_LAYOUT|1"), rows(report, "NodeLayouts"));
		assertEquals(Arrays.asList(news + "|I14_DATA|1"), rows(report, "UrlDataFiles"));
		assertEquals(Arrays.asList("I14_LAYOUT|I14_FRAGLIB|frag1"), rows(report, "LayoutFragments"));
		assertEquals(Arrays.asList("I14_LAYOUT|img|logo.gif"), rows(report, "LayoutAssets"));
		// The declared query runs through the server's GET_SEARCH_RESULTS.
		assertEquals(Arrays.asList(news + "|I14_LOGO|"), rows(report, "DeclaredAssets"));

		DataBinder publish = StartedServer.ok("IdcService=SS_GET_SITE_PUBLISH_REPORT siteId=i14r");
		assertEquals(Arrays.asList("frag1/style.css|I14_FRAGLIB|frag1"), rows(publish, "FragmentAssets"));
		// The asset category's search runs through SS_GET_SEARCH_RESULTS, limited to the site.
		assertEquals(Arrays.asList("I14_LOGO|/idc/groups/public/documents/document/i14_logo.gif"), rows(publish, "SiteAssets"));
		assertEquals(Arrays.asList(root + "|index.htm", news + "|News/index.htm"), rows(publish, "PublishInfo"));
		// I14_DATA is both filed in News and named by its page url: parsed once.
		assertEquals(Arrays.asList("I14_DATA|img|inside1.gif"), rows(publish, "DataFileAssets"));
		String page = "/idc/idcplg?IdcService=SS_GET_PAGE&nodeId=";
		assertEquals(Arrays.asList(page + root + "|I14_LAYOUT|", page + news + "|I14_LAYOUT|"), rows(publish, "PublishReport"));
	}

	@Test
	public void documentUsageAndLinkManagement() throws Exception
	{
		DataBinder usage = StartedServer.ok("IdcService=SS_GET_DOCUMENT_WEBSITE_USAGE dDocName=I14_DATA");
		assertEquals(Arrays.asList("i14r", "i14s"), rows(usage, "SiteUsage"));
		assertEquals(Arrays.asList("i14r|" + news + "|1"), rows(usage, "NodeUsage"));
		assertNull(StartedServer.ok("IdcService=SS_GET_DOCUMENT_WEBSITE_USAGE dDocName=I14_NONE").getResultSet("SiteUsage"));

		DataBinder links = StartedServer.ok("IdcService=SS_GET_LINK_MANAGEMENT_REPORT");
		String site = null;
		for (String row : rows(links, "Manifest"))
		{
			site = row.startsWith("i14r|") ? row : site;
		}
		String[] names = site.split("\\|");
		assertEquals(Arrays.asList(news + "|I14_DATA|1"), rows(links, names[2]));
		assertEquals(2, rows(links, names[1]).size());
	}

	@Test
	public void siteScopedSearch() throws Exception
	{
		DataBinder hits = StartedServer.ok("IdcService=SS_GET_SEARCH_RESULTS siteId=i14r ssLimitScope=1 "
			+ "ssWebsiteObjectType=\"Data File\" ssDontShowInLists=1");
		assertEquals("(((xWebsites <contains> `i14r`)) <and> <not> (xDontShowInListsForWebsites <contains> `i14r`)) <and> "
			+ "(xWebsiteObjectType <matches> `Data File`)", hits.getLocal("QueryText"));
		DataResultSet results = (DataResultSet)hits.getResultSet("SearchResults");
		assertEquals(1, results.getNumRows());
		assertEquals("I14_DATA", results.getStringValueByName("dDocName"));
		assertEquals("/i14r/News/I14_DATA", results.getStringValueByName("ssUrl"));

		hits = StartedServer.ok("IdcService=SS_GET_SEARCH_RESULTS siteId=i14s ssLimitScope=1 ssWebsiteObjectType=\"Data File\"");
		List<String> names = new ArrayList<String>();
		results = (DataResultSet)hits.getResultSet("SearchResults");
		for (results.first(); results.isRowPresent(); results.next())
		{
			names.add(results.getStringValueByName("dDocName"));
		}
		assertEquals(Arrays.asList("I14_SDATA", "I14_DATA"), names);
	}

	@Test
	public void pagesMarkedForPublishing() throws Exception
	{
		DataBinder refused = StartedServer.run("IdcService=SS_PUBLISH_THIS_PAGE siteId=i14r nodeId=" + news);
		assertEquals("!csSitePublishMarkingNowAllowed", refused.getLocal("StatusMessageKey"));

		StartedServer.ok("IdcService=SS_SET_SITE_PROPERTY siteId=i14r property=siteAllowPagePublishMarking value=true");
		assertEquals("1", StartedServer.ok("IdcService=SS_PUBLISH_THIS_PAGE siteId=i14r nodeId=" + news + " queryString=?a=1").getLocal("ssPageId"));
		assertEquals("2", StartedServer.ok("IdcService=SS_PUBLISH_THIS_PAGE siteId=i14r nodeId=" + root).getLocal("ssPageId"));
		List<String> marked = rows(StartedServer.ok("IdcService=SS_GET_PUBLISH_PAGES siteId=i14r"), "SSUserMarkedPages");
		assertTrue(marked.get(0), marked.get(0).startsWith("1|News/index.htm|a=1|{ts '"));
		assertTrue(new File(StartedServer.start(), "appdata/JalviVex/publishinfo/i14r.hda").isFile());

		withRows("IdcService=SS_CLEAR_PUBLISH_PAGES siteId=i14r", "PageIds", new String[] { "ssPageId" }, "1");
		marked = rows(StartedServer.ok("IdcService=SS_GET_PUBLISH_PAGES siteId=i14r"), "SSUserMarkedPages");
		assertEquals(1, marked.size());
		assertTrue(marked.get(0).startsWith("2|index.htm||"));
	}

	@Test
	public void accessTrackingAndHitCounts() throws Exception
	{
		assertTrue(StartedServer.ok("IdcService=SS_GET_PAGE siteId=i14r siteRelativeUrl=News/index.htm").getLocal("ResponseText").contains("Hello"));
		StartedServer.ok("IdcService=SS_GET_PAGE siteId=i14r siteRelativeUrl=News/index.htm");
		// A request by node id is a redirect: not counted.
		StartedServer.ok("IdcService=SS_GET_PAGE siteId=i14r nodeId=" + news);

		assertEquals(Arrays.asList(root + "|0", news + "|2"), rows(StartedServer.ok("IdcService=SS_GET_CT_HIT_DATA siteId=i14r primary=1"), "trackerData"));
		assertEquals(Arrays.asList(root + "|0", news + "|2"), rows(StartedServer.ok("IdcService=SS_GET_CT_HIT_DATA siteId=i14r secondary=1"), "trackerData"));
		assertEquals(Arrays.asList(root + "|0", news + "|0"),
			rows(StartedServer.ok("IdcService=SS_GET_CT_HIT_DATA siteId=i14r primary=1 startDate=1/1/2020 endDate=1/1/2021"), "trackerData"));
		assertEquals("2", StartedServer.ok("IdcService=SS_GET_CT_HIT_COUNT siteId=i14r siteRelativeUrl=News/index.htm").getLocal("hitCount"));
		DataBinder props = StartedServer.ok("IdcService=SS_GET_ALL_NODE_PROPERTIES siteId=i14r nodeId=" + news + " showTrackerHitCounts=1 numDaysToCount=7");
		DataResultSet nodeProps = (DataResultSet)props.getResultSet("JalviVexProperties");
		nodeProps.first();
		assertEquals("2", nodeProps.getStringValueByName("nodeHitCount"));
		assertEquals("-1", StartedServer.run("IdcService=SS_GET_CT_HIT_COUNT siteId=i14r siteRelativeUrl=\"a b\"").getLocal("StatusCode"));

		// ASP callback tracking: recorded only when SSUseCallbackTrackingForASP is on.
		String[] fields = { "dDocName", "websiteObjectType", "targetdID" };
		String request = "IdcService=SS_DO_RECORD_DATA_FILE_ACCESS siteId=i14r nodeId=" + root;
		withRows(request, "SS_ASP_DATA_FILE_USAGE", fields, "I14_DATA", "Data File", "1");
		SharedObjects.putEnvironmentValue("SSUseCallbackTrackingForASP", "true");
		try
		{
			withRows(request, "SS_ASP_DATA_FILE_USAGE", fields, "I14_DATA", "Data File", "1");
		}
		finally
		{
			SharedObjects.putEnvironmentValue("SSUseCallbackTrackingForASP", "false");
		}
		assertFalse(rows(StartedServer.ok("IdcService=SS_GET_CT_HIT_DATA siteId=i14r secondary=1"), "trackerData").contains(root + "|0"));
		assertTrue(rows(StartedServer.ok("IdcService=SS_GET_CT_HIT_DATA siteId=i14r secondary=1"), "trackerData").contains(root + "|1"));
	}
}
