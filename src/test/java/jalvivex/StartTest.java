/*
 * Checks what starting the shared server leaves behind: the component's two tables, the
 * ~ssprojects folder in the vault, and a monitor for the ss_projectchange subject. Running the
 * table-creation filter again must keep both the DevUpdate config rows and the rows already in the
 * preview cache. A request for SS_GET_VERSION_NUMBER must come back through the handler with both
 * version labels set.
 */
package jalvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.LocaleUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.server.DirectoryLocator;
import intradoc.server.IdcServer;
import intradoc.server.SubjectManager;
import intradoc.shared.PluginFilters;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The start fires the component's start events and serves a request through its definition. */
public class StartTest
{
	@Test
	public void startLeavesTheComponentReady() throws Exception
	{
		StartedServer.start();
		List<String> tables = Arrays.asList(IdcServer.getWorkspace().getTableList());
		// The table list goes into the failure message so that a missing table shows what was
		// found.
		assertTrue(tables.toString(), tables.contains("SSPreviewCache") && tables.contains("SSSiteAddresses"));
		assertTrue(new File(DirectoryLocator.getVaultDirectory(), "~ssprojects").isDirectory());
		assertTrue(SubjectManager.hasSubjectMonitor("ss_projectchange"));
	}

	@Test
	public void aLaterStartLeavesTheTablesAndTheirConfigRowsAlone() throws Exception
	{
		StartedServer.start();
		Workspace ws = IdcServer.getWorkspace();
		String config = "SELECT dName, dVersion, dValue FROM Config WHERE dSection='DevUpdate' ORDER BY dName";
		DataResultSet before = new DataResultSet();
		before.copy(ws.createResultSetSQL(config));
		// Exactly two DevUpdate rows are expected after the first start; the loop below compares
		// only these two.
		assertEquals(2, before.getNumRows());
		DataBinder row = new DataBinder();
		row.putLocal("dPreviewDir", "kept/");
		row.putLocal("dPreviewId", "kept");
		row.putLocal("dCreateDate", LocaleUtils.formatODBC(new Date()));
		// A row inserted before the filter reruns shows afterwards whether the table was kept or
		// recreated empty.
		ws.execute("IssPreviewCacheItem", row);

		// Runs the same filter a later start would run, on the existing workspace.
		PluginFilters.filter("createJalviVexTables", ws, new DataBinder(), new ExecutionContextAdaptor());

		DataResultSet after = new DataResultSet();
		after.copy(ws.createResultSetSQL(config));
		for (int i = 0; i < 2; i++)
		{
			// Whole-row equality also catches a changed dVersion or dValue, not just a missing
			// row.
			assertEquals(before.getRowValues(i), after.getRowValues(i));
		}
		// The same binder serves as the query parameters, so dPreviewId=kept is looked up.
		assertTrue(ws.createResultSet("QssPreviewCacheById", row).isRowPresent());
	}

	@Test
	public void aRequestReachesItsHandlerMethod() throws Exception
	{
		// ok throws unless StatusCode is "0", so a request that never reached its handler fails
		// here.
		DataBinder binder = StartedServer.ok("IdcService=SS_GET_VERSION_NUMBER");
		assertEquals("7.7.0.1", binder.getLocal(SSHierarchyServiceHandler.SS_VERSION_NUMBER_LABEL));
		assertEquals("7.7.0.1", binder.getLocal(SSHierarchyServiceHandler.SS_COMPONENT_VERSION_LABEL));
	}
}
