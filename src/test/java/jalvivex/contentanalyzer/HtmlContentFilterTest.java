/*
 * Runs HtmlContentFilter on in-memory pages with SiteUpgradeContentCallback, set up to fix links
 * in the functions format for a page template. The tests expect each link into the content server
 * to be rewritten and every other byte to come out unchanged. The filter's return value must
 * report whether anything was rewritten: true for pages with links to fix, false for a page
 * without them.
 */
package jalvivex.contentanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import intradoc.data.DataBinder;
import org.junit.Test;

/** The site upgrade's link fixup: HtmlContentFilter with SiteUpgradeContentCallback, set up as SSUpgradeServiceHandler does. */
public class HtmlContentFilterTest
{
	/**
	 * Idoc prefix that stands in for "/idc/" or goes in front of a relative "groups/" path.
	 */
	static final String ROOT = "<!--$HttpRelativeWebRoot-->";

	/**
	 * Returns filterContent's result, which reports whether any link was rewritten; the filtered
	 * bytes go to out.
	 */
	static boolean upgrade(String page, ByteArrayOutputStream out) throws Exception
	{
		FilterContext context = new FilterContext();
		context.setFixupLinks(true);
		// The functions format turns javascript:link and javascript:nodelink into ssLink and
		// ssNodeLink calls.
		context.setLinkFormat(FilterContext.LINK_FORMAT_FUNCTIONS);
		DataBinder docInfo = new DataBinder();
		// The file info marks the document as a page template, as the upgrade sets it for each
		// file it filters.
		docInfo.putLocal("xWebsiteObjectType", "Page Template");
		context.setFileInfo("PAGE", "/vault/page.hcsp", docInfo);
		ContentCallback callback = new SiteUpgradeContentCallback();
		callback.setFilterContext(context);
		ContentFilter filter = new HtmlContentFilter();
		filter.setContentCallback(callback);
		filter.setFilterContext(context);
		return filter.filterContent(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)), out);
	}

	@Test
	public void rewritesEveryKindOfLinkAndNothingElse() throws Exception
	{
		// The page mixes CRLF, entities, unquoted attributes, a script body with "<" and a quoted
		// tag, comments, non-ASCII text and an external link. Each of these must pass through
		// unchanged.
		String page = "<!DOCTYPE html>\r\n<html><head><title>T &amp; U</title>\n"
			+ "<script src=\"/idc/groups/public/documents/js/a.js\"></script>\n"
			+ "<script type=text/javascript>if (a < b) { x = \"<p>\"; }</SCRIPT>\n"
			+ "<!-- note --></head>\n"
			+ "<body style=\"background: url('groups/public/documents/img/bg.gif')\">\n"
			+ "<p class=intro>Caf\u00e9 3 &lt; 4 <a href=\"/idc/groups/public/documents/page/p.htm\" title=\"P\">P</a>\n"
			+ "<img src=\"groups/public/documents/img/i.gif\" alt=\"\u00e9t\u00e9\">\n"
			+ "<a href=\"javascript:link('faq.htm')\">FAQ</a>\n"
			+ "<div onclick=\"javascript:nodelink('12');\">home</div>\n"
			+ "<a href='http://example.com/x'>ext</a><br/>\n"
			+ "</body></html>\n";
		// Each replace is on an exact substring, so any other difference between output and page
		// fails the test. For example, "javascript:link('faq.htm')" becomes
		// '<!--$ssLink("faq.htm")-->', in single quotes because the call holds double quotes. The
		// trailing ";" of the nodelink attribute is dropped.
		String expected = page
			.replace("\"/idc/groups/public/documents/js/a.js\"", "\"" + ROOT + "groups/public/documents/js/a.js\"")
			.replace("url('groups/public/documents/img/bg.gif')", "url('" + ROOT + "groups/public/documents/img/bg.gif')")
			.replace("\"/idc/groups/public/documents/page/p.htm\"", "\"" + ROOT + "groups/public/documents/page/p.htm\"")
			.replace("\"groups/public/documents/img/i.gif\"", "\"" + ROOT + "groups/public/documents/img/i.gif\"")
			.replace("\"javascript:link('faq.htm')\"", "'<!--$ssLink(\"faq.htm\")-->'")
			.replace("\"javascript:nodelink('12');\"", "'<!--$ssNodeLink(\"12\")-->'");
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		assertTrue(upgrade(page, out));
		assertEquals(expected, new String(out.toByteArray(), StandardCharsets.UTF_8));
	}

	@Test
	public void aRewrittenScriptTagWithABodyCountsAsAChange() throws Exception
	{
		// The src is rewritten even though the script has a body, and that body must stay as it
		// was.
		String page = "<script src=\"/idc/groups/public/documents/js/a.js\">var a = 1;</script>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		assertTrue(upgrade(page, out));
		assertEquals(page.replace("/idc/", ROOT), new String(out.toByteArray(), StandardCharsets.UTF_8));
	}

	@Test
	public void pageWithoutLinksComesOutIdenticalAndUnchanged() throws Exception
	{
		// No link here points into the content server: raw "<" and ">" in text, a CDATA section
		// and an absolute external URL all must be left alone.
		String page = "<html><head><style>p { color: red }</style><script></script></head>\n"
			+ "<body class=x><!-- c --><p>Caf\u00e9 &amp; <b>bold</b> a < b > c</p>"
			+ "<a href=\"http://example.com/\">x</a><![CDATA[ raw <i> ]]></body></html>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// false means no change was reported, and the bytes must match exactly.
		assertFalse(upgrade(page, out));
		assertEquals(page, new String(out.toByteArray(), StandardCharsets.UTF_8));
	}
}
