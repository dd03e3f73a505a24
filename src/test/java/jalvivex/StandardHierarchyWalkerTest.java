/*
 * Tests how the handler's StandardHierarchyWalker goes through a project's XML. It visits the root
 * and its section elements depth first and passes each one's depth and sibling index to a
 * recording callback. After each visited node and its subtree it calls finishLevel with that
 * node's depth, and it calls finish once at the end. The tests also check that a section the
 * anonymous user cannot read is left out with its subtree, and that a non-zero callback result
 * skips only that node's children.
 */
package jalvivex;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import intradoc.data.DataBinder;
import intradoc.server.Service;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class StandardHierarchyWalkerTest
{
	/**
	 * The customPropertyDefinitions element and the newline text never appear in any expected
	 * walk, and D still gets index 2, so only section elements count as siblings. Section 4 has no
	 * label.
	 */
	static final String PROJECT = "<project siteId=\"s\">"
		+ "<section nodeId=\"1\" label=\"A\"><section nodeId=\"2\" label=\"B\"/></section>\n"
		+ "<customPropertyDefinitions/>"
		+ "<section nodeId=\"3\" label=\"C\" dSecurityGroup=\"Secure\"><section nodeId=\"4\"/></section>"
		+ "<section nodeId=\"5\" label=\"D\"/>"
		+ "</project>";

	/**
	 * StartedServer.start only starts the server when it has no root yet, so every test class can
	 * call it.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		StartedServer.start();
	}

	/** Records the walk; returns 1 ("node removed": skip its children) for the node id given. */
	static class Recorder implements SSHierarchyServiceHandler.HierarchyWalkerCallback
	{
		/**
		 * One entry per call, in call order; the tests compare its toString with the expected
		 * trace.
		 */
		List<String> m_calls = new ArrayList<String>();
		String m_skipChildrenOf;

		Recorder(String skipChildrenOf)
		{
			m_skipChildrenOf = skipChildrenOf;
		}

		/**
		 * The root element has no nodeId, so it is recorded by its element name, giving
		 * "project@0#0".
		 */
		public int callback(Node node, String nodeId, int depth, int index)
		{
			String id = SSHierarchyServiceHandler.getNodePropertyAllowMissing(node, "nodeId");
			m_calls.add((id == null ? node.getNodeName() : id) + "@" + depth + "#" + index);
			// A return of 1 for the chosen id makes the walker go on to the next sibling without
			// entering the children.
			return id != null && id.equals(m_skipChildrenOf) ? 1 : 0;
		}

		public int finishLevel(int depth)
		{
			m_calls.add("end" + depth);
			return 0;
		}

		public void finish()
		{
			m_calls.add("finish");
		}
	}

	/**
	 * Each walk uses a new handler, binder and parsed document, so no state carries over from one
	 * test to the next.
	 */
	static List<String> walk(boolean respectSecurity, String skipChildrenOf) throws Exception
	{
		SSHierarchyServiceHandler handler = new SSHierarchyServiceHandler();
		handler.m_binder = new DataBinder();
		handler.m_service = new Service(); // anonymous: no access to group Secure
		Document dom = SSCommon.loadXmlFromString(PROJECT);
		Recorder recorder = new Recorder(skipChildrenOf);
		// StandardHierarchyWalker is an inner class, so it is created through the handler instance
		// whose binder and service it uses.
		handler.new StandardHierarchyWalker(recorder, respectSecurity).walk(dom.getDocumentElement());
		return recorder.m_calls;
	}

	@Test
	public void walksSectionsDepthFirstWithLevelsAndSiblingIndexes() throws Exception
	{
		// Trace: A (1) holds B (2) at depth 2, then end2 and end1 close B and A. C (3) is sibling
		// #1 with child 4. D (5) is #2. Finally end0 closes the root, and finish runs last.
		assertEquals("[project@0#0, 1@1#0, 2@2#0, end2, end1, 3@1#1, 4@2#0, end2, end1, 5@1#2, end1, end0, finish]",
			walk(false, null).toString());
	}

	@Test
	public void unreadableSectionIsSkippedWithItsSubtreeButKeepsItsIndex() throws Exception
	{
		// With security respected, C (group Secure) and its child 4 produce no calls at all, not
		// even end1, yet D keeps index 2.
		assertEquals("[project@0#0, 1@1#0, 2@2#0, end2, end1, 5@1#2, end1, end0, finish]",
			walk(true, null).toString());
	}

	@Test
	public void nonZeroCallbackSkipsOnlyThatNodesChildren() throws Exception
	{
		// Skipping under A drops B and its end2 but still records end1 for A itself.
		assertEquals("[project@0#0, 1@1#0, end1, 3@1#1, 4@2#0, end2, end1, 5@1#2, end1, end0, finish]",
			walk(false, "1").toString());
	}
}
