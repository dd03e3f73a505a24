package jalvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import intradoc.data.DataBinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Navigation files and bean, section URLs, links, link evaluation, site domains, URL maps. */
public class NavigationLinksJobsTest
{
	static String s_root;

	/** Site i9nav: root s_root (page I9_HOME), 10 Products (folder "products"), 11 contributor-only under 10, 12 About (page about.htm). */
	@BeforeClass
	public static void makeSite() throws Exception
	{
		s_root = StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=i9nav siteLabel=\"I9 Site\"").getLocal("initalNodeId");
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=i9nav nodeId=" + s_root + " property=primaryUrl value=I9_HOME");
		StartedServer.ok("IdcService=SS_ADD_NODE siteId=i9nav nodeId=" + s_root + " newNodeId=i9n10 newNodeName=Products property0=urlDirName value0=products property1=active value1=TRUE property2=primaryUrl value2=I9_PROD");
		StartedServer.ok("IdcService=SS_ADD_NODE siteId=i9nav nodeId=i9n10 newNodeId=i9n11 newNodeName=Hidden property0=contributorOnly value0=true property1=active value1=TRUE property2=primaryUrl value2=I9_HID");
		StartedServer.ok("IdcService=SS_ADD_NODE siteId=i9nav nodeId=" + s_root + " newNodeId=i9n12 newNodeName=About property0=active value0=TRUE property1=primaryUrl value1=I9_ABOUT property2=urlPageName value2=about.htm");
	}

	static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void navigationFiles() throws Exception
	{
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=i9nav nodeId=i9n12 property=label value=About");
		StartedServer.ok("IdcService=SS_AUTO_GENERATE_NAV_JS siteId=i9nav");
		assertEquals("1", StartedServer.ok("IdcService=SS_IS_JS_OUT_OF_DATE siteId=i9nav").getLocal("jsNavIsOutOfDate"));
		StartedServer.ok("IdcService=SS_AUTO_GENERATE_NAV_JS siteId=i9nav autoGenerateNav=1");
		assertEquals("0", StartedServer.ok("IdcService=SS_IS_JS_OUT_OF_DATE siteId=i9nav").getLocal("jsNavIsOutOfDate"));

		File dir = new File(StartedServer.start(), "weblayout/websites/i9nav");
		String js = read(new File(dir, "sitenavigation.js"));
		assertTrue(js, js.contains("g_navNode_0=g_navNode_Root.addNode('i9n10','Products',ssUrlPrefix + 'products/index.htm');"));
		assertTrue(js, js.contains("if (SSContributor)\n{\ng_navNode_0_0=g_navNode_0.addNode('i9n11'"));
		assertTrue(read(new File(dir, "sitenavigationfunctions.js")).contains("NavNode.prototype.addNode"));
		assertTrue(read(new File(dir, "sitenavigation.xml")).contains("<section href=\"About/about.htm\" id=\"i9n12\""));
		assertFalse(read(new File(dir, "sitenavigation.hda")).contains("i9n11"));
		assertTrue(read(new File(dir, "sitenavigation_co.hda")).contains("i9n11"));

		DataBinder nav = StartedServer.ok("IdcService=SS_LOAD_SITE_NAV_RESULT_SET siteId=i9nav ssUrlPrefix=/p/");
		assertEquals(Arrays.asList(s_root, "i9n10", "i9n12"), StartedServer.column(nav, "JalviVexNavNodes", "nodeId"));
		assertEquals("/p/products/index.htm", StartedServer.column(nav, "JalviVexNavNodes", "href").get(1));
		assertEquals("yes[i9n10:products/index.htm]", StartedServer.eval("<$if ssLoadSiteNavResultSet(\"i9nav\")$>yes<$endif$>"
			+ "<$loop JalviVexNavNodes$><$if parentNodeId$>[<$nodeId$>:<$href$>]<$endif$><$endloop$>").substring(0, 29));
		assertEquals("no", StartedServer.eval("<$if ssLoadSiteNavResultSet(\"i9none\")$>yes<$else$>no<$endif$>"));

		assertEquals("!csInvalidSiteId,i9none", StartedServer.run("IdcService=SS_GENERATE_NAV_JS siteId=i9none").getLocal("StatusMessageKey"));
	}

	@Test
	public void navigationBean() throws Exception
	{
		StartedServer.ok("IdcService=SS_GENERATE_NAV_JS siteId=i9nav");
		DataBinder page = StartedServer.ok("IdcService=JSP_NAVIGATION_BEAN_PAGE siteId=i9nav contextPath=/cs/");
		assertEquals(Arrays.asList(s_root, "i9n10", "i9n12"), StartedServer.column(page, "NavigationBeanNodes", "id"));
		assertEquals(Arrays.asList("/cs/index.htm", "/cs/products/index.htm", "/cs/About/about.htm"), StartedServer.column(page, "NavigationBeanNodes", "href"));
		page = StartedServer.ok("IdcService=JSP_NAVIGATION_BEAN_PAGE siteId=i9nav useRootAsParent=true");
		assertEquals(Arrays.asList(s_root, "i9n10", "i9n11", "i9n12"), StartedServer.column(page, "NavigationBeanNodes", "id"));
		assertEquals(Arrays.asList("0", "1", "2", "1"), StartedServer.column(page, "NavigationBeanNodes", "level"));
	}

	@Test
	public void sectionUrls() throws Exception
	{
		assertEquals("products/Hidden/", StartedServer.ok("IdcService=SS_GET_SITE_RELATIVE_URL siteId=i9nav nodeId=i9n11").getLocal("siteRelativeUrl"));
		assertEquals("/i9nav/products/", StartedServer.ok("IdcService=SS_GET_SERVER_RELATIVE_URL siteId=i9nav targetSiteId=i9nav targetNodeId=i9n10").getLocal("serverRelativeUrl"));
		assertEquals("About/about.htm", StartedServer.ok("IdcService=SS_GET_SITE_RELATIVE_PUBLISH_URL siteId=i9nav nodeId=i9n12").getLocal("siteRelativePublishUrl"));
		assertEquals("/i9nav/products/index.htm", StartedServer.ok("IdcService=SS_GET_SERVER_RELATIVE_PUBLISH_URL targetSiteId=i9nav targetNodeId=i9n10").getLocal("serverRelativePublishUrl"));
		assertEquals("/i9nav/", StartedServer.ok("IdcService=SS_GET_SERVER_RELATIVE_SITE_ROOT siteId=i9nav").getLocal("serverRelativeSiteRoot"));
		assertEquals("about.htm", StartedServer.ok("IdcService=SS_GET_URL_PAGE_NAME siteId=i9nav nodeId=i9n12").getLocal("urlPageName"));
		assertEquals("I9_HOME", StartedServer.ok("IdcService=SS_MAP_FRIENDLY_NAME direction=fromDocName inputName=I9_HOME").getLocal("outputName"));
		DataBinder friendly = StartedServer.ok("IdcService=SS_GET_FRIENDLY_URL siteId=i9nav ssTargetNodeId=i9n10");
		assertEquals("products/index.htm", friendly.getLocal("ssFriendlyUrl"));
		assertEquals("http://localhost/i9nav/", friendly.getLocal("HttpSiteAddress"));
		assertEquals("/idc/groups/public/documents/document/ss_project_i9nav.xml",
			StartedServer.ok("IdcService=SS_GET_WEBLAYOUT_URL ssWeblayoutParam=SS_PROJECT_i9nav").getLocal("ssWeblayoutUrl"));
		assertEquals("/Products/Hidden", StartedServer.ok("IdcService=SS_GET_NODE_LABEL_PATH siteId=i9nav nodeId=i9n11").getLocal("nodeLabelPath"));
		DataBinder path = StartedServer.ok("IdcService=SS_ADD_NODE_LABEL_PATH_RESULT_SET_TO_BINDER siteId=i9nav nodeId=i9n11");
		assertEquals(Arrays.asList("I9 Site", "Products", "Hidden"), StartedServer.column(path, "NodeLabelPath", "label"));
		assertEquals("/i9nav/products/|/i9nav/About/about.htm|about.htm|/Products/Hidden|/i9nav/", StartedServer.eval(
			"<$siteId=\"i9nav\"$><$ssGetServerRelativePath(\"i9nav\",\"i9n10\")$>|<$ssGetServerRelativeUrl(\"i9nav\",\"i9n12\")$>|"
				+ "<$ssGetUrlPageName(\"i9nav\",\"i9n12\")$>|<$ssGetNodeLabelPath(\"i9nav\",\"i9n11\")$>|<$ssServerRelativeSiteRoot$>"));

		assertEquals("mapFriendlyName direction parameter must be fromDocName or toDocName. Value given was 'up'",
			StartedServer.run("IdcService=SS_MAP_FRIENDLY_NAME direction=up inputName=x").getLocal("StatusMessage"));
		assertEquals("getFriendlyUrl requires a dDocName or a targetNodeId", StartedServer.run("IdcService=SS_GET_FRIENDLY_URL siteId=i9nav").getLocal("StatusMessage"));
		assertTrue(StartedServer.run("IdcService=SS_GET_WEBLAYOUT_URL ssWeblayoutParam=a/b.gif").getLocal("StatusMessage").startsWith("Unrecognized parameter syntax"));
	}

	@Test
	public void decodeLinks() throws Exception
	{
		String[][] cases = { { "ssNODELINK/i9n10", "ssNODELINK", "i9n10", "I9_PROD" }, { "<!--$ssNodeLink(\\\"i9n12\\\")-->", "ssNodeLink", "i9n12", "I9_ABOUT" },
			{ "wcmUrl(\\\"nodelink\\\",\\\"i9n10\\\")", "ssNodeLink", "i9n10", "I9_PROD" }, { "http://localhost/i9nav/products/index.htm", "fullUrl", "i9n10", "I9_PROD" },
			{ "javascript:ssLink(\\\"SS_PROJECT_i9nav\\\")", "ssLink", "", "SS_PROJECT_i9nav" },
			{ "ssJSP.nodeLink(\\\"i9n10\\\")", "ssJSP.nodeLink", "i9n10", "I9_PROD" }, { "ssJSP.link(\\\"SS_PROJECT_i9nav\\\")", "ssJSP.link", "", "SS_PROJECT_i9nav" } };
		for (String[] c : cases)
		{
			DataBinder b = StartedServer.ok("IdcService=SS_DECODE_LINK siteId=i9nav link=\"" + c[0] + "\"");
			assertEquals(c[0], c[1], b.getLocal("linkType"));
			assertEquals(c[0], c[2], b.getLocal("targetNodeId"));
			assertEquals(c[0], c[3], b.getLocal("targetDocName"));
			assertEquals(c[0], "", b.getLocal("errors"));
		}
		DataBinder weblayout = StartedServer.ok("IdcService=SS_DECODE_LINK siteId=i9nav link=\"ssWeblayoutUrl(\\\"groups/public/documents/document/ss_project_i9nav.xml\\\")\"");
		assertEquals("ssWeblayoutUrl", weblayout.getLocal("linkType"));
		assertEquals("SS_PROJECT_I9NAV", weblayout.getLocal("targetDocName").toUpperCase());
		assertEquals("invalidSiteId,invalidNodeId,noDocInfo", StartedServer.ok("IdcService=SS_DECODE_LINK siteId=i9nav link=ssLINK/i9none/7/I9_X").getLocal("errors"));
		assertEquals("!csNodeNotFound,i9nav,i9n99", StartedServer.run("IdcService=SS_DECODE_LINK siteId=i9nav link=ssNODELINK/i9n99").getLocal("StatusMessageKey"));
		assertEquals("!csInvalidSiteId,i9none", StartedServer.run("IdcService=SS_DECODE_LINK siteId=i9nav link=ssNODELINK/i9none/1").getLocal("StatusMessageKey"));

		DataBinder batch = StartedServer.post("IdcService=SS_BATCH_DECODE_LINK", "LINKS", new String[] { "link", "siteId" }, "ssNODELINK/i9n10", "i9nav",
			"[!--$ssServerRelativeSiteRoot--]About/about.htm", "i9nav", "", "i9nav");
		assertEquals("1", batch.getLocal("decodeLinkErrorCount"));
		assertEquals(Arrays.asList("i9n10", "i9n12", ""), StartedServer.column(batch, "LINKS", "targetNodeId"));
		assertEquals("noInputLink", StartedServer.column(batch, "LINKS", "errors").get(2));

		DataBinder parsed = StartedServer.ok("IdcService=SS_PARSE_FRIENDLY_URL ssFriendlyUrl=http://localhost/i9nav/About/about.htm");
		assertEquals("i9n12", parsed.getLocal("ssTargetNodeId"));
		assertEquals("URL has no protocol.", StartedServer.run("IdcService=SS_PARSE_FRIENDLY_URL ssFriendlyUrl=/i9nav/").getLocal("StatusMessage"));
		assertEquals("/i9nav/products/SS_PROJECT_i9nav", StartedServer.ok("IdcService=SS_GET_LINK siteId=i9nav nodeId=i9n10 ssDocName=SS_PROJECT_i9nav").getLocal("ssLink"));
		assertEquals("/i9nav/About/about.htm", StartedServer.ok("IdcService=SS_GET_NODE_LINK siteId=i9nav targetNodeId=i9n12").getLocal("ssNodeLink"));
		assertEquals("No node ID specified in getNodeLink", StartedServer.run("IdcService=SS_GET_NODE_LINK siteId=i9nav").getLocal("StatusMessage"));
	}

	@Test
	public void evaluateLinks() throws Exception
	{
		assertEquals("/i9nav/products/SS_PROJECT_i9nav|/i9nav/About/about.htm|/idc/groups/public/documents/document/ss_project_i9nav.xml|/i9nav/products/index.htm",
			StartedServer.eval("<$siteId=\"i9nav\"$><$nodeId=\"i9n11\"$><$ssLink(\"SS_PROJECT_i9nav\",\"i9n10\")$>|<$ssNodeLink(\"i9n12\")$>|"
				+ "<$ssWeblayoutUrl(\"SS_PROJECT_i9nav\")$>|<$wcmUrl(\"nodelink\",\"i9n10\")$>"));

		File data = new File(StartedServer.start(), "i9data.xml");
		Files.write(data.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root><body>[!--$ssNodeLink(\"i9n10\")--] [!--$ssLink(\"SS_PROJECT_i9nav\",\"i9n12\")--] "
			+ "[!--$ssWeblayoutUrl(\"groups/public/a.gif\")--] [!--$wcmUrl(\"resource\",\"SS_PROJECT_i9nav\")--]</body></root>\n").getBytes(StandardCharsets.UTF_8));
		StartedServer.ok("IdcService=CHECKIN_UNIVERSAL dDocName=I9_DATA dDocTitle=data dDocType=Document dSecurityGroup=Public primaryFile=i9data.xml primaryFile:path=" + data.getPath());
		assertEquals("/i9nav/products/index.htm /i9nav/About/SS_PROJECT_i9nav /idc/groups/public/a.gif /idc/groups/public/documents/document/ss_project_i9nav.xml",
			StartedServer.eval("<$siteId=\"i9nav\"$><$nodeId=\"i9n11\"$><$ssIncludeXml(\"I9_DATA\",\"root/body/node()\")$>"));
	}

	@Test
	public void linkEvaluationFilter() throws Exception
	{
		DataBinder b = StartedServer.ok("IdcService=SS_WCM_EVALUATE_LINKS SSDoLinkEvaluation=1 ssWeblayoutParam=groups/public/a.gif "
			+ "SSLinkUrlEvaluationPrefix=http://cdn.example/ SSLinkUrlEvaluationSuffix=?v=1 SSLinkEvaluationServerRelativeSiteRoot=/ext/");
		assertEquals("http://cdn.example/groups/public/a.gif?v=1", b.getLocal("ssWeblayoutUrl"));
		assertEquals("/ext/", b.getLocal("wcmServerRelativeSiteRoot"));
		b = StartedServer.ok("IdcService=SS_WCM_EVALUATE_LINKS SSDoLinkEvaluation=1 ssWeblayoutParam=SS_PROJECT_i9nav SSLinkDocNameEvaluationPrefix=http://cdn.example/d SSLinkDocNameEvaluationSuffix=#x");
		assertEquals("http://cdn.example/d/idc/groups/public/documents/document/ss_project_i9nav.xml#x", b.getLocal("ssWeblayoutUrl"));
		// Without SSDoLinkEvaluation the filter leaves the links as computed.
		b = StartedServer.ok("IdcService=SS_WCM_EVALUATE_LINKS ssWeblayoutParam=groups/public/a.gif SSLinkUrlEvaluationPrefix=http://cdn.example/");
		assertEquals("/idc/groups/public/a.gif", b.getLocal("ssWeblayoutUrl"));
	}

	@Test
	public void siteDomainsAndUrlMaps() throws Exception
	{
		String root = StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=i9dom").getLocal("initalNodeId");
		StartedServer.ok("IdcService=SS_ADD_SITE_DOMAIN siteId=i9dom ssDomain=www.i9dom.example:8080");
		StartedServer.ok("IdcService=SS_ADD_SITE_DOMAIN siteId=i9dom ssDomain=i9dom.example");
		StartedServer.ok("IdcService=SS_MAKE_SITE_DOMAIN_DEFAULT siteId=i9dom ssDomain=i9dom.example makeDefault=1");
		DataBinder domains = StartedServer.ok("IdcService=SS_GET_SITE_DOMAINS siteId=i9dom");
		assertEquals(Arrays.asList("i9dom.example", "www.i9dom.example:8080"), StartedServer.column(domains, "ssSiteDomains", "ssDomain"));
		assertEquals(Arrays.asList("1", "0"), StartedServer.column(domains, "ssSiteDomains", "ssIsDefault"));
		StartedServer.ok("IdcService=SS_REMOVE_SITE_DOMAIN siteId=i9dom ssDomain=www.i9dom.example:8080");
		DataBinder all = StartedServer.ok("IdcService=SS_GET_ALL_SITE_DOMAINS");
		assertTrue(StartedServer.column(all, "DomainMap", "ssKey").contains("i9dom.example"));
		assertFalse(StartedServer.column(all, "DomainMap", "ssKey").contains("www.i9dom.example:8080"));

		assertEquals("0", StartedServer.post("IdcService=SS_SET_SITE_DOMAINS siteId=i9dom", "ssSiteDomains", new String[] { "ssDomain", "ssIsDefault" },
			"a.i9dom.example:81", "0", "b.i9dom.example", "1").getLocal("StatusCode"));
		assertEquals(Arrays.asList("a.i9dom.example:81", "b.i9dom.example"), StartedServer.column(StartedServer.ok("IdcService=SS_GET_SITE_DOMAINS siteId=i9dom"), "ssSiteDomains", "ssDomain"));

		// The folder map follows the root's urlDirName; UPDATE_FILTER_INFO records the maps the filter gave.
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=i9dom nodeId=" + root + " property=urlDirName value=i9domhome");
		String info = read(new File(StartedServer.start(), "data/webfilter/filterinfo.hda"));
		assertTrue(info, info.contains("\ni9domhome\ni9dom\n/idc/idcplg?IdcService=SS_GET_PAGE"));
		assertTrue(info, info.contains("\na.i9dom.example\ni9dom\n"));
		assertTrue(info, info.contains("CHECK_PROCESS_URLS_POST_MAP=1") && info.contains("IdcAuthExtraRequestParams=ssoriginalurl"));

		// A request the filter builds from a domain's pattern (the number put in) names the site.
		String root2 = StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=i9dom2").getLocal("initalNodeId");
		File page = File.createTempFile("i9dom2", ".hcsp");
		Files.write(page.toPath(), "<html>i9dom2 home</html>".getBytes(StandardCharsets.UTF_8));
		StartedServer.ok("IdcService=CHECKIN_UNIVERSAL dDocName=I9DOM2_HOME primaryFile:path=" + page + " xWebsiteObjectType=\"Page Template\"");
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=i9dom2 nodeId=" + root2 + " property=primaryUrl value=I9DOM2_HOME");
		StartedServer.ok("IdcService=SS_ADD_SITE_DOMAIN siteId=i9dom2 ssDomain=www.i9dom2.example:8080/fa");
		info = read(new File(StartedServer.start(), "data/webfilter/filterinfo.hda"));
		assertTrue(info, info.contains("\nb.i9dom.example\ni9dom\n/idc/idcplg?IdcService=SS_GET_PAGE&siteId=i9dom&ssDomainNum=<!--$ssDomainNum-->\n"));
		String row = info.substring(info.indexOf("\nwww.i9dom2.example/fa\ni9dom2\n") + 1);
		String[] fields = row.split("\n");
		String request = fields[2].substring(fields[2].indexOf('?') + 1).replace("<!--$ssDomainNum-->", fields[4]).replace('&', ' ');
		assertEquals("<html>i9dom2 home</html>", StartedServer.ok(request + " siteRelativeUrl=index.htm").getLocal("ResponseText"));
	}
}
