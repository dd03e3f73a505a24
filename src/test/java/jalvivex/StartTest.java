package jalvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import intradoc.data.DataBinder;
import intradoc.server.DirectoryLocator;
import intradoc.server.IdcServer;
import intradoc.server.SubjectManager;

import java.io.File;
import java.util.Arrays;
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
		assertTrue(tables.toString(), tables.contains("SSPreviewCache") && tables.contains("SSSiteAddresses"));
		assertTrue(new File(DirectoryLocator.getVaultDirectory(), "~ssprojects").isDirectory());
		assertTrue(SubjectManager.hasSubjectMonitor("ss_projectchange"));
	}

	@Test
	public void aRequestReachesItsHandlerMethod() throws Exception
	{
		DataBinder binder = StartedServer.ok("IdcService=SS_GET_VERSION_NUMBER");
		assertEquals("7.7.0.1", binder.getLocal(SSHierarchyServiceHandler.SS_VERSION_NUMBER_LABEL));
		assertEquals("7.7.0.1", binder.getLocal(SSHierarchyServiceHandler.SS_COMPONENT_VERSION_LABEL));
	}
}
