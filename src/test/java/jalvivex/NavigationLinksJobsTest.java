/*
 * Tests navigation output, section and page URLs, link decoding and evaluation, and site domains
 * and URL maps. Most tests share the site "nav", which makeSite builds once before all tests on
 * the running server, so a change made by one test can be seen by another. navigationFiles, for
 * example, sets navn12's label. siteDomainsAndUrlMaps makes its own sites, navdom and navdom2.
 * Results are read from binder locals, from result set columns through StartedServer.column, and
 * from Idoc script evaluated by StartedServer.eval.
 */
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
	/**
	 * Holds the root node id returned when the site was created. Tests use it in their expected
	 * node lists.
	 */
	static String s_root;

	/** Site nav: root s_root (page NAV_HOME), 10 Products (folder "products"), 11 contributor-only under 10, 12 About (page about.htm). */
	@BeforeClass
	public static void makeSite() throws Exception
	{
		// The local "initalNodeId", spelled that way, is the name under which the service returns
		// the root node id.
		s_root = StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=nav siteLabel=\"Nav Site\"").getLocal("initalNodeId");
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=nav nodeId=" + s_root + " property=primaryUrl value=NAV_HOME");
		// Node properties are passed as numbered pairs, propertyN and valueN, in the one add
		// request.
		StartedServer.ok("IdcService=SS_ADD_NODE siteId=nav nodeId=" + s_root + " newNodeId=navn10 newNodeName=Products property0=urlDirName value0=products property1=active value1=TRUE property2=primaryUrl value2=NAV_PROD");
		StartedServer.ok("IdcService=SS_ADD_NODE siteId=nav nodeId=navn10 newNodeId=navn11 newNodeName=Hidden property0=contributorOnly value0=true property1=active value1=TRUE property2=primaryUrl value2=NAV_HID");
		StartedServer.ok("IdcService=SS_ADD_NODE siteId=nav nodeId=" + s_root + " newNodeId=navn12 newNodeName=About property0=active value0=TRUE property1=primaryUrl value1=NAV_ABOUT property2=urlPageName value2=about.htm");
	}

	/**
	 * Reads the whole file as UTF-8 text.
	 */
	static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void navigationFiles() throws Exception
	{
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=nav nodeId=navn12 property=label value=About");
		// A plain generate request leaves the navigation JavaScript reported as out of date. Only
		// the request with autoGenerateNav=1 brings the flag to 0.
		StartedServer.ok("IdcService=SS_AUTO_GENERATE_NAV_JS siteId=nav");
		assertEquals("1", StartedServer.ok("IdcService=SS_IS_JS_OUT_OF_DATE siteId=nav").getLocal("jsNavIsOutOfDate"));
		StartedServer.ok("IdcService=SS_AUTO_GENERATE_NAV_JS siteId=nav autoGenerateNav=1");
		assertEquals("0", StartedServer.ok("IdcService=SS_IS_JS_OUT_OF_DATE siteId=nav").getLocal("jsNavIsOutOfDate"));

		// The generated navigation files sit under weblayout/websites/ followed by the site id,
		// inside the data root that start() returns.
		File dir = new File(StartedServer.start(), "weblayout/websites/nav");
		String js = read(new File(dir, "sitenavigation.js"));
		// navn10's href joins ssUrlPrefix, its urlDirName and index.htm.
		assertTrue(js, js.contains("g_navNode_0=g_navNode_Root.addNode('navn10','Products',ssUrlPrefix + 'products/index.htm');"));
		// The contributor-only node navn11 is written only inside an if (SSContributor) block.
		assertTrue(js, js.contains("if (SSContributor)\n{\ng_navNode_0_0=g_navNode_0.addNode('navn11'"));
		assertTrue(read(new File(dir, "sitenavigationfunctions.js")).contains("NavNode.prototype.addNode"));
		// navn12 has no urlDirName, so its folder comes from its label About, and its page name is
		// urlPageName.
		assertTrue(read(new File(dir, "sitenavigation.xml")).contains("<section href=\"About/about.htm\" id=\"navn12\""));
		// The plain HDA file leaves out the contributor-only node, and the _co file keeps it.
		assertFalse(read(new File(dir, "sitenavigation.hda")).contains("navn11"));
		assertTrue(read(new File(dir, "sitenavigation_co.hda")).contains("navn11"));

		// The result set prefixes each href with ssUrlPrefix and leaves out navn11.
		DataBinder nav = StartedServer.ok("IdcService=SS_LOAD_SITE_NAV_RESULT_SET siteId=nav ssUrlPrefix=/p/");
		assertEquals(Arrays.asList(s_root, "navn10", "navn12"), StartedServer.column(nav, "JalviVexNavNodes", "nodeId"));
		assertEquals("/p/products/index.htm", StartedServer.column(nav, "JalviVexNavNodes", "href").get(1));
		// Only rows with a parentNodeId are printed. The substring(0, 30) keeps "yes" plus the
		// first such entry: 3 + 8 + 18 + 1 = 30 characters. Without ssUrlPrefix the hrefs stay
		// relative.
		assertEquals("yes[navn10:products/index.htm]", StartedServer.eval("<$if ssLoadSiteNavResultSet(\"nav\")$>yes<$endif$>"
			+ "<$loop JalviVexNavNodes$><$if parentNodeId$>[<$nodeId$>:<$href$>]<$endif$><$endloop$>").substring(0, 30));
		assertEquals("no", StartedServer.eval("<$if ssLoadSiteNavResultSet(\"navnone\")$>yes<$else$>no<$endif$>"));

		// Message keys come back as "!key,argument".
		assertEquals("!csInvalidSiteId,navnone", StartedServer.run("IdcService=SS_GENERATE_NAV_JS siteId=navnone").getLocal("StatusMessageKey"));
	}

	@Test
	public void navigationBean() throws Exception
	{
		StartedServer.ok("IdcService=SS_GENERATE_NAV_JS siteId=nav");
		// contextPath prefixes every href, and the root's href is index.htm.
		DataBinder page = StartedServer.ok("IdcService=JSP_NAVIGATION_BEAN_PAGE siteId=nav contextPath=/cs/");
		assertEquals(Arrays.asList(s_root, "navn10", "navn12"), StartedServer.column(page, "NavigationBeanNodes", "id"));
		assertEquals(Arrays.asList("/cs/index.htm", "/cs/products/index.htm", "/cs/About/about.htm"), StartedServer.column(page, "NavigationBeanNodes", "href"));
		// With useRootAsParent=true the list also holds navn11, in depth-first order with levels
		// 0, 1, 2 and 1.
		page = StartedServer.ok("IdcService=JSP_NAVIGATION_BEAN_PAGE siteId=nav useRootAsParent=true");
		assertEquals(Arrays.asList(s_root, "navn10", "navn11", "navn12"), StartedServer.column(page, "NavigationBeanNodes", "id"));
		assertEquals(Arrays.asList("0", "1", "2", "1"), StartedServer.column(page, "NavigationBeanNodes", "level"));
	}

	@Test
	public void sectionUrls() throws Exception
	{
		// navn11's site-relative URL is its parent's folder, products, followed by its label, and
		// ends in a slash.
		assertEquals("products/Hidden/", StartedServer.ok("IdcService=SS_GET_SITE_RELATIVE_URL siteId=nav nodeId=navn11").getLocal("siteRelativeUrl"));
		// A server-relative URL adds "/" plus the site id in front.
		assertEquals("/nav/products/", StartedServer.ok("IdcService=SS_GET_SERVER_RELATIVE_URL siteId=nav targetSiteId=nav targetNodeId=navn10").getLocal("serverRelativeUrl"));
		// Publish URLs add the page name: about.htm for navn12 and index.htm for navn10.
		assertEquals("About/about.htm", StartedServer.ok("IdcService=SS_GET_SITE_RELATIVE_PUBLISH_URL siteId=nav nodeId=navn12").getLocal("siteRelativePublishUrl"));
		assertEquals("/nav/products/index.htm", StartedServer.ok("IdcService=SS_GET_SERVER_RELATIVE_PUBLISH_URL targetSiteId=nav targetNodeId=navn10").getLocal("serverRelativePublishUrl"));
		assertEquals("/nav/", StartedServer.ok("IdcService=SS_GET_SERVER_RELATIVE_SITE_ROOT siteId=nav").getLocal("serverRelativeSiteRoot"));
		assertEquals("about.htm", StartedServer.ok("IdcService=SS_GET_URL_PAGE_NAME siteId=nav nodeId=navn12").getLocal("urlPageName"));
		assertEquals("NAV_HOME", StartedServer.ok("IdcService=SS_MAP_FRIENDLY_NAME direction=fromDocName inputName=NAV_HOME").getLocal("outputName"));
		// The friendly URL is site-relative, while HttpSiteAddress carries the host and site
		// folder.
		DataBinder friendly = StartedServer.ok("IdcService=SS_GET_FRIENDLY_URL siteId=nav ssTargetNodeId=navn10");
		assertEquals("products/index.htm", friendly.getLocal("ssFriendlyUrl"));
		assertEquals("http://localhost/nav/", friendly.getLocal("HttpSiteAddress"));
		// A doc name resolves to a lower-cased weblayout path under /idc/.
		assertEquals("/idc/groups/public/documents/document/ss_project_nav.xml",
			StartedServer.ok("IdcService=SS_GET_WEBLAYOUT_URL ssWeblayoutParam=SS_PROJECT_nav").getLocal("ssWeblayoutUrl"));
		// The label path uses node labels, Products, where URLs use folder names, products.
		assertEquals("/Products/Hidden", StartedServer.ok("IdcService=SS_GET_NODE_LABEL_PATH siteId=nav nodeId=navn11").getLocal("nodeLabelPath"));
		// The label path result set starts with the site's label.
		DataBinder path = StartedServer.ok("IdcService=SS_ADD_NODE_LABEL_PATH_RESULT_SET_TO_BINDER siteId=nav nodeId=navn11");
		assertEquals(Arrays.asList("Nav Site", "Products", "Hidden"), StartedServer.column(path, "NodeLabelPath", "label"));
		// The script functions give the same values as the services. ssServerRelativeSiteRoot
		// takes the siteId set earlier in the same script.
		assertEquals("/nav/products/|/nav/About/about.htm|about.htm|/Products/Hidden|/nav/", StartedServer.eval(
			"<$siteId=\"nav\"$><$ssGetServerRelativePath(\"nav\",\"navn10\")$>|<$ssGetServerRelativeUrl(\"nav\",\"navn12\")$>|"
				+ "<$ssGetUrlPageName(\"nav\",\"navn12\")$>|<$ssGetNodeLabelPath(\"nav\",\"navn11\")$>|<$ssServerRelativeSiteRoot$>"));

		// Bad or missing arguments are refused with plain-text messages.
		assertEquals("mapFriendlyName direction parameter must be fromDocName or toDocName. Value given was 'up'",
			StartedServer.run("IdcService=SS_MAP_FRIENDLY_NAME direction=up inputName=x").getLocal("StatusMessage"));
		assertEquals("getFriendlyUrl requires a dDocName or a targetNodeId", StartedServer.run("IdcService=SS_GET_FRIENDLY_URL siteId=nav").getLocal("StatusMessage"));
		assertTrue(StartedServer.run("IdcService=SS_GET_WEBLAYOUT_URL ssWeblayoutParam=a/b.gif").getLocal("StatusMessage").startsWith("Unrecognized parameter syntax"));
	}

	@Test
	public void decodeLinks() throws Exception
	{
		// Each case lists the input link, the expected linkType, targetNodeId and targetDocName.
		// Inner quotes are backslash-escaped because the link sits inside a quoted request value.
		// Node links resolve to the node's primaryUrl doc, so navn10 gives NAV_PROD. ssLink forms
		// carry only a doc name, which leaves targetNodeId empty.
		String[][] cases = { { "ssNODELINK/navn10", "ssNODELINK", "navn10", "NAV_PROD" }, { "<!--$ssNodeLink(\\\"navn12\\\")-->", "ssNodeLink", "navn12", "NAV_ABOUT" },
			{ "wcmUrl(\\\"nodelink\\\",\\\"navn10\\\")", "ssNodeLink", "navn10", "NAV_PROD" }, { "http://localhost/nav/products/index.htm", "fullUrl", "navn10", "NAV_PROD" },
			{ "javascript:ssLink(\\\"SS_PROJECT_nav\\\")", "ssLink", "", "SS_PROJECT_nav" },
			{ "ssJSP.nodeLink(\\\"navn10\\\")", "ssJSP.nodeLink", "navn10", "NAV_PROD" }, { "ssJSP.link(\\\"SS_PROJECT_nav\\\")", "ssJSP.link", "", "SS_PROJECT_nav" } };
		for (String[] c : cases)
		{
			DataBinder b = StartedServer.ok("IdcService=SS_DECODE_LINK siteId=nav link=\"" + c[0] + "\"");
			assertEquals(c[0], c[1], b.getLocal("linkType"));
			assertEquals(c[0], c[2], b.getLocal("targetNodeId"));
			assertEquals(c[0], c[3], b.getLocal("targetDocName"));
			// A decodable link reports no errors.
			assertEquals(c[0], "", b.getLocal("errors"));
		}
		DataBinder weblayout = StartedServer.ok("IdcService=SS_DECODE_LINK siteId=nav link=\"ssWeblayoutUrl(\\\"groups/public/documents/document/ss_project_nav.xml\\\")\"");
		assertEquals("ssWeblayoutUrl", weblayout.getLocal("linkType"));
		// Compared in upper case because the weblayout path holds the doc name in lower case.
		assertEquals("SS_PROJECT_NAV", weblayout.getLocal("targetDocName").toUpperCase());
		// A link whose site, node and doc are all unknown still succeeds, with the three problems
		// listed together in errors.
		assertEquals("invalidSiteId,invalidNodeId,noDocInfo", StartedServer.ok("IdcService=SS_DECODE_LINK siteId=nav link=ssLINK/navnone/7/NAV_X").getLocal("errors"));
		// An ssNODELINK with an unknown node, or with an unknown site as its first segment, fails
		// the whole request.
		assertEquals("!csNodeNotFound,nav,navn99", StartedServer.run("IdcService=SS_DECODE_LINK siteId=nav link=ssNODELINK/navn99").getLocal("StatusMessageKey"));
		assertEquals("!csInvalidSiteId,navnone", StartedServer.run("IdcService=SS_DECODE_LINK siteId=nav link=ssNODELINK/navnone/1").getLocal("StatusMessageKey"));

		// post sends a LINKS result set with columns link and siteId, one row per two values
		// given: three rows. The second row starts with a site-root marker, and the third has an
		// empty link.
		DataBinder batch = StartedServer.post("IdcService=SS_BATCH_DECODE_LINK", "LINKS", new String[] { "link", "siteId" }, "ssNODELINK/navn10", "nav",
			"[!--$ssServerRelativeSiteRoot--]About/about.htm", "nav", "", "nav");
		// Only the empty link counts as an error, and it is reported as noInputLink.
		assertEquals("1", batch.getLocal("decodeLinkErrorCount"));
		assertEquals(Arrays.asList("navn10", "navn12", ""), StartedServer.column(batch, "LINKS", "targetNodeId"));
		assertEquals("noInputLink", StartedServer.column(batch, "LINKS", "errors").get(2));

		// A full URL is parsed back to the node whose page it names.
		DataBinder parsed = StartedServer.ok("IdcService=SS_PARSE_FRIENDLY_URL ssFriendlyUrl=http://localhost/nav/About/about.htm");
		assertEquals("navn12", parsed.getLocal("ssTargetNodeId"));
		assertEquals("URL has no protocol.", StartedServer.run("IdcService=SS_PARSE_FRIENDLY_URL ssFriendlyUrl=/nav/").getLocal("StatusMessage"));
		// With a node given, ssLink puts the doc name under that node's folder.
		assertEquals("/nav/products/SS_PROJECT_nav", StartedServer.ok("IdcService=SS_GET_LINK siteId=nav nodeId=navn10 ssDocName=SS_PROJECT_nav").getLocal("ssLink"));
		assertEquals("/nav/About/about.htm", StartedServer.ok("IdcService=SS_GET_NODE_LINK siteId=nav targetNodeId=navn12").getLocal("ssNodeLink"));
		assertEquals("No node ID specified in getNodeLink", StartedServer.run("IdcService=SS_GET_NODE_LINK siteId=nav").getLocal("StatusMessage"));
	}

	@Test
	public void evaluateLinks() throws Exception
	{
		// In script, ssLink uses the node argument's folder, not the current nodeId, and
		// wcmUrl("nodelink") gives navn10's publish URL.
		assertEquals("/nav/products/SS_PROJECT_nav|/nav/About/about.htm|/idc/groups/public/documents/document/ss_project_nav.xml|/nav/products/index.htm",
			StartedServer.eval("<$siteId=\"nav\"$><$nodeId=\"navn11\"$><$ssLink(\"SS_PROJECT_nav\",\"navn10\")$>|<$ssNodeLink(\"navn12\")$>|"
				+ "<$ssWeblayoutUrl(\"SS_PROJECT_nav\")$>|<$wcmUrl(\"nodelink\",\"navn10\")$>"));

		File data = new File(StartedServer.start(), "navdata.xml");
		// The data file holds [!--$...--] markers. ssIncludeXml evaluates them when the body is
		// included, so each marker comes out as a URL.
		Files.write(data.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root><body>[!--$ssNodeLink(\"navn10\")--] [!--$ssLink(\"SS_PROJECT_nav\",\"navn12\")--] "
			+ "[!--$ssWeblayoutUrl(\"groups/public/a.gif\")--] [!--$wcmUrl(\"resource\",\"SS_PROJECT_nav\")--]</body></root>\n").getBytes(StandardCharsets.UTF_8));
		StartedServer.ok("IdcService=CHECKIN_UNIVERSAL dDocName=NAV_DATA dDocTitle=data dDocType=Document dSecurityGroup=Public primaryFile=navdata.xml primaryFile:path=" + data.getPath());
		// ssLink with navn12 puts the doc under About, a weblayout path gets /idc/ in front, and
		// wcmUrl("resource") gives the doc's weblayout URL.
		assertEquals("/nav/products/index.htm /nav/About/SS_PROJECT_nav /idc/groups/public/a.gif /idc/groups/public/documents/document/ss_project_nav.xml",
			StartedServer.eval("<$siteId=\"nav\"$><$nodeId=\"navn11\"$><$ssIncludeXml(\"NAV_DATA\",\"root/body/node()\")$>"));
	}

	@Test
	public void linkEvaluationFilter() throws Exception
	{
		// With SSDoLinkEvaluation=1, a path-form weblayout link gets the Url prefix and suffix,
		// and the site root is replaced by the given value.
		DataBinder b = StartedServer.ok("IdcService=SS_WCM_EVALUATE_LINKS SSDoLinkEvaluation=1 ssWeblayoutParam=groups/public/a.gif "
			+ "SSLinkUrlEvaluationPrefix=http://cdn.example/ SSLinkUrlEvaluationSuffix=?v=1 SSLinkEvaluationServerRelativeSiteRoot=/ext/");
		assertEquals("http://cdn.example/groups/public/a.gif?v=1", b.getLocal("ssWeblayoutUrl"));
		assertEquals("/ext/", b.getLocal("wcmServerRelativeSiteRoot"));
		// A doc-name weblayout link takes the DocName prefix and suffix around the full computed
		// URL, /idc/ included.
		b = StartedServer.ok("IdcService=SS_WCM_EVALUATE_LINKS SSDoLinkEvaluation=1 ssWeblayoutParam=SS_PROJECT_nav SSLinkDocNameEvaluationPrefix=http://cdn.example/d SSLinkDocNameEvaluationSuffix=#x");
		assertEquals("http://cdn.example/d/idc/groups/public/documents/document/ss_project_nav.xml#x", b.getLocal("ssWeblayoutUrl"));
		// Without SSDoLinkEvaluation the filter leaves the links as computed.
		b = StartedServer.ok("IdcService=SS_WCM_EVALUATE_LINKS ssWeblayoutParam=groups/public/a.gif SSLinkUrlEvaluationPrefix=http://cdn.example/");
		assertEquals("/idc/groups/public/a.gif", b.getLocal("ssWeblayoutUrl"));
	}

	@Test
	public void siteDomainsAndUrlMaps() throws Exception
	{
		String root = StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=navdom").getLocal("initalNodeId");
		StartedServer.ok("IdcService=SS_ADD_SITE_DOMAIN siteId=navdom ssDomain=www.navdom.example:8080");
		StartedServer.ok("IdcService=SS_ADD_SITE_DOMAIN siteId=navdom ssDomain=navdom.example");
		// After makeDefault, navdom.example is listed first with ssIsDefault 1.
		StartedServer.ok("IdcService=SS_MAKE_SITE_DOMAIN_DEFAULT siteId=navdom ssDomain=navdom.example makeDefault=1");
		DataBinder domains = StartedServer.ok("IdcService=SS_GET_SITE_DOMAINS siteId=navdom");
		assertEquals(Arrays.asList("navdom.example", "www.navdom.example:8080"), StartedServer.column(domains, "ssSiteDomains", "ssDomain"));
		assertEquals(Arrays.asList("1", "0"), StartedServer.column(domains, "ssSiteDomains", "ssIsDefault"));
		StartedServer.ok("IdcService=SS_REMOVE_SITE_DOMAIN siteId=navdom ssDomain=www.navdom.example:8080");
		// DomainMap spans all sites and is keyed by domain. The removed domain is gone from it.
		DataBinder all = StartedServer.ok("IdcService=SS_GET_ALL_SITE_DOMAINS");
		assertTrue(StartedServer.column(all, "DomainMap", "ssKey").contains("navdom.example"));
		assertFalse(StartedServer.column(all, "DomainMap", "ssKey").contains("www.navdom.example:8080"));

		// Setting the domains replaces the whole list. After the two rows are posted,
		// navdom.example is no longer listed.
		assertEquals("0", StartedServer.post("IdcService=SS_SET_SITE_DOMAINS siteId=navdom", "ssSiteDomains", new String[] { "ssDomain", "ssIsDefault" },
			"a.navdom.example:81", "0", "b.navdom.example", "1").getLocal("StatusCode"));
		assertEquals(Arrays.asList("a.navdom.example:81", "b.navdom.example"), StartedServer.column(StartedServer.ok("IdcService=SS_GET_SITE_DOMAINS siteId=navdom"), "ssSiteDomains", "ssDomain"));

		// The folder map follows the root's urlDirName; UPDATE_FILTER_INFO records the maps the filter gave.
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=navdom nodeId=" + root + " property=urlDirName value=navdomhome");
		// In filterinfo.hda a folder row maps navdomhome to navdom and an SS_GET_PAGE request. The
		// domain row for a.navdom.example is keyed without its :81 port.
		String info = read(new File(StartedServer.start(), "data/webfilter/filterinfo.hda"));
		assertTrue(info, info.contains("\nnavdomhome\nnavdom\n/idc/idcplg?IdcService=SS_GET_PAGE"));
		assertTrue(info, info.contains("\na.navdom.example\nnavdom\n"));
		assertTrue(info, info.contains("CHECK_PROCESS_URLS_POST_MAP=1") && info.contains("IdcAuthExtraRequestParams=ssoriginalurl"));

		// A request the filter builds from a domain's pattern (the number put in) names the site.
		String root2 = StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=navdom2").getLocal("initalNodeId");
		File page = File.createTempFile("navdom2", ".hcsp");
		Files.write(page.toPath(), "<html>navdom2 home</html>".getBytes(StandardCharsets.UTF_8));
		StartedServer.ok("IdcService=CHECKIN_UNIVERSAL dDocName=NAVDOM2_HOME primaryFile:path=" + page + " xWebsiteObjectType=\"Page Template\"");
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=navdom2 nodeId=" + root2 + " property=primaryUrl value=NAVDOM2_HOME");
		StartedServer.ok("IdcService=SS_ADD_SITE_DOMAIN siteId=navdom2 ssDomain=www.navdom2.example:8080/fa");
		info = read(new File(StartedServer.start(), "data/webfilter/filterinfo.hda"));
		// The request pattern carries the site id and an ssDomainNum placeholder.
		assertTrue(info, info.contains("\nb.navdom.example\nnavdom\n/idc/idcplg?IdcService=SS_GET_PAGE&siteId=navdom&ssDomainNum=<!--$ssDomainNum-->\n"));
		// The row starts at its key line, and its fields are the row's lines. fields[2] is the
		// request pattern, and fields[4] is the value put in place of the placeholder.
		String row = info.substring(info.indexOf("\nwww.navdom2.example/fa\nnavdom2\n") + 1);
		String[] fields = row.split("\n");
		// The query part after '?' gets its placeholder filled, and '&' becomes a space, giving a
		// request string that StartedServer.ok accepts.
		String request = fields[2].substring(fields[2].indexOf('?') + 1).replace("<!--$ssDomainNum-->", fields[4]).replace('&', ' ');
		// The delivered text is NAVDOM2_HOME's, which shows the request named site navdom2.
		assertEquals("<html>navdom2 home</html>", StartedServer.ok(request + " siteRelativeUrl=index.htm").getLocal("ResponseText"));
	}
}
