package jalvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import intradoc.data.DataBinder;
import intradoc.server.IdcServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Sites and their section hierarchy, through the started component. */
public class SitesJobsTest
{
	static DataBinder site(String siteId) throws Exception
	{
		return StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=" + siteId + " siteLabel=\"Label " + siteId + "\"");
	}

	/** Creates the site; its root section id (unique over the sites, from the Counters row). */
	static String root(String siteId) throws Exception
	{
		return site(siteId).getLocal("initalNodeId");
	}

	static String refusal(String request) throws Exception
	{
		DataBinder binder = StartedServer.run(request);
		assertNotEquals(request, "0", binder.getLocal("StatusCode"));
		return binder.getLocal("StatusMessageKey");
	}

	static File projects()
	{
		return new File(IdcServer.getRoot(), "vault/~ssprojects");
	}

	@Test
	public void createdSiteIsCheckedInLoadedAndKept() throws Exception
	{
		DataBinder created = site("i8site1");
		assertEquals("SS_PROJECT_i8site1", created.getLocal("dDocName"));
		assertTrue(new File(projects(), "SS_PROJECT_i8site1.xml").isFile());
		assertEquals("!csSiteIdAlreadyExists,i8site1", refusal("IdcService=SS_CREATE_NEW_SITE siteId=i8site1"));
		assertTrue(refusal("IdcService=SS_CREATE_NEW_SITE siteId=i8bad;id").startsWith("Invalid site name"));
		StartedServer.ok("IdcService=SS_RELOAD_PROJECT dDocName=SS_PROJECT_i8site1");
		StartedServer.ok("IdcService=SS_RELOAD_PROJECTS");
		assertEquals("SS_PROJECT_i8site1", StartedServer.ok("IdcService=SS_GET_SITE_META_INFO siteId=i8site1").getLocal("dDocName"));
		DataBinder states = StartedServer.ok("IdcService=SS_GET_PROJECTS_STATES_RESULT_SET");
		assertTrue(StartedServer.column(states, "SiteProjectStates", "siteId").contains("i8site1"));
	}

	@Test
	public void editedProjectIsCheckedInAndChangedProjectReloaded() throws Exception
	{
		DataBinder created = site("i8site2");
		String firstId = created.getLocal("dID");
		String root = created.getLocal("initalNodeId");
		StartedServer.ok("IdcService=SS_ADD_NODE siteId=i8site2 nodeId=" + root + " newNodeName=Edited");
		File ood = new File(projects(), "SS_PROJECT_i8site2.ood");
		assertTrue(ood.isFile());
		// The auto check-in of the site's edited project (CHECKIN_ARCHIVE as the system user).
		DataBinder commit = StartedServer.ok("IdcService=SS_COMMIT_SITE_CHANGES siteId=i8site2");
		assertNotEquals(firstId, commit.getLocal("dID"));
		assertFalse(ood.exists());

		// Another run edits the temp project (with its change file): the change monitor reloads it.
		assertTrue(ood.createNewFile());
		File project = new File(projects(), "SS_PROJECT_i8site2.xml");
		String xml = new String(Files.readAllBytes(project.toPath()), StandardCharsets.UTF_8);
		Files.write(project.toPath(), xml.replace("label=\"Edited\"", "label=\"Elsewhere\"").getBytes(StandardCharsets.UTF_8));
		long later = System.currentTimeMillis() + 5000;
		project.setLastModified(later);
		new File(projects(), "change.dat").setLastModified(later);
		StartedServer.ok("IdcService=SS_GET_FIRST_NODE_ID siteId=i8site2");
		String newNodeId = StartedServer.ok("IdcService=SS_GET_RELATIVE_NODE_ID_EXTERNAL siteId=i8site2 nodeId=" + root + " relative=child").getLocal("relativeId");
		assertEquals("Elsewhere", StartedServer.ok("IdcService=SS_GET_NODE_PROPERTY siteId=i8site2 nodeId=" + newNodeId + " property=label").getLocal("value"));
	}

	@Test
	public void onDemandSitesTableIsKeptAndListed() throws Exception
	{
		site("i8od");
		site("i8od2");
		StartedServer.ok("IdcService=SS_UPDATE_ON_DEMAND_SITES_TABLE action=update siteIdList=i8od");
		String stored = new String(Files.readAllBytes(new File(projects(), "on_demand_sites.hda").toPath()), StandardCharsets.UTF_8);
		assertTrue(stored, stored.contains("\ni8od\n"));
		StartedServer.ok("IdcService=SS_REFRESH_ON_DEMAND_SITES_CACHE");
		DataBinder sites = StartedServer.ok("IdcService=SS_GET_ON_DEMAND_SITES");
		List<String> ids = StartedServer.column(sites, "SSOnDemandSites", "siteId");
		assertEquals("1", StartedServer.column(sites, "SSOnDemandSites", "isOnDemand").get(ids.indexOf("i8od")));
		// A site not in the table is added as a potential one (not on demand).
		assertEquals("", StartedServer.column(sites, "SSOnDemandSites", "isOnDemand").get(ids.indexOf("i8od2")));
		assertEquals("!csInvalidActionParam,remove", refusal("IdcService=SS_UPDATE_ON_DEMAND_SITES_TABLE action=remove"));
	}

	@Test
	public void stoppedSiteAnswersWithItsStoppedPage() throws Exception
	{
		String root = root("i8stop");
		File page = File.createTempFile("i8stopped", ".htm");
		Files.write(page.toPath(), "<p>Stopped</p>".getBytes(StandardCharsets.UTF_8));
		StartedServer.ok("IdcService=CHECKIN_ARCHIVE dDocName=i8stoppage primaryFile:path=" + page.getPath());
		StartedServer.ok("IdcService=SS_SET_SITE_PROPERTY siteId=i8stop property=stoppedStateDocName value=i8stoppage");
		StartedServer.ok("IdcService=SS_STOP_SITE siteId=i8stop");
		String stoppedSites = "IdcService=SS_GET_STOPPED_SITES_RESULT_SET";
		assertTrue(StartedServer.column(StartedServer.ok(stoppedSites), "StoppedSites", "siteId").contains("i8stop"));
		DataBinder pageResponse = StartedServer.ok("IdcService=SS_GET_PAGE siteId=i8stop nodeId=" + root);
		assertEquals("1", pageResponse.getLocal("isSiteStopped"));
		assertTrue(pageResponse.getLocal("fileUrl").endsWith("/i8stoppage.htm"));
		StartedServer.ok("IdcService=SS_RESTART_SITE siteId=i8stop");
		StartedServer.ok("IdcService=SS_CLEAN_STOPPED_SITES_LIST");
		assertFalse(StartedServer.column(StartedServer.ok(stoppedSites), "StoppedSites", "siteId").contains("i8stop"));
	}

	@Test
	public void sitesAreListedForTheUser() throws Exception
	{
		site("i8list");
		StartedServer.ok("IdcService=SS_SET_SITE_PROPERTY siteId=i8list property=external value=true");
		DataBinder external = StartedServer.ok("IdcService=SS_GET_ALL_USER_SITES externalSitesOnly=1 sort=1 ssSitesResultSet=Ext");
		assertTrue(StartedServer.column(external, "Ext", "siteId").contains("i8list"));
		DataBinder internal = StartedServer.ok("IdcService=SS_GET_ALL_USER_SITES internalSitesOnly=1");
		assertFalse(StartedServer.column(internal, "SiteIds", "siteId").contains("i8list"));
		DataBinder legacy = StartedServer.ok("IdcService=SS_GET_ALL_SITES ssSitesLocalPrefix=s");
		assertTrue(legacy.getLocalData().containsValue("i8list"));
		assertTrue(StartedServer.eval("<$ssGetAllSites()$><$loop SiteIds$>[<$siteId$>]<$endloop$>").contains("[i8list]"));
	}

	@Test
	public void sectionTreeIsEdited() throws Exception
	{
		String root = root("i8tree");
		String a = StartedServer.ok("IdcService=SS_ADD_NODE siteId=i8tree nodeId=" + root + " newNodeName=A").getLocal("newNodeId");
		String b = StartedServer.ok("IdcService=SS_ADD_NODE siteId=i8tree nodeId=" + root + " newNodeName=B").getLocal("newNodeId");
		StartedServer.ok("IdcService=SS_ADD_NODE siteId=i8tree nodeId=" + a + " newNodeName=C newNodeId=i8c");
		assertEquals("i8tree", StartedServer.ok("IdcService=SS_GET_UNIQUE_NODE_SITE_ID nodeId=" + b).getLocal("siteId"));
		assertEquals("Invalid insertAfterId.", refusal("IdcService=SS_MOVE_NODE siteId=i8tree nodeId=" + b + " newParentId=" + root + " insertAfterId=i8c"));
		DataBinder moved = StartedServer.ok("IdcService=SS_MOVE_NODE siteId=i8tree nodeId=i8c newParentId=" + root + " insertAfterId=" + a);
		assertEquals("A/C/", moved.getLocal("oldSiteRelativeUrl"));
		assertEquals("C/", moved.getLocal("siteRelativeUrl"));
		String relative = "IdcService=SS_GET_RELATIVE_NODE_ID_EXTERNAL siteId=i8tree nodeId=";
		assertEquals("i8c", StartedServer.ok(relative + a + " relative=next").getLocal("relativeId"));
		assertEquals(a, StartedServer.ok(relative + "i8c relative=prior").getLocal("relativeId"));
		assertEquals(root, StartedServer.ok(relative + b + " relative=parent").getLocal("relativeId"));
		assertEquals(a, StartedServer.ok(relative + root + " relative=child").getLocal("relativeId"));
		assertEquals(root, StartedServer.ok("IdcService=SS_GET_FIRST_NODE_ID siteId=i8tree").getLocal("firstId"));
		DataBinder deleted = StartedServer.ok("IdcService=SS_DELETE_NODE siteId=i8tree nodeId=" + a);
		assertEquals(Arrays.asList(a), StartedServer.column(deleted, "RemovedNodes", "nodeId"));
		assertEquals("<rootSiteNode id=\"" + root + "\"><siteNode id=\"i8c\"></siteNode><siteNode id=\"" + b + "\"></siteNode></rootSiteNode>",
			StartedServer.ok("IdcService=SS_GET_SITE_AS_XML siteId=i8tree").getLocal("siteXml"));
	}

	@Test
	public void nodeAndSitePropertiesAreKept() throws Exception
	{
		String root = root("i8prop");
		String token = StartedServer.ok("IdcService=SS_GET_SITE_CHANGE_MONITOR_TOKEN siteId=i8prop").getLocal("ssChangeMonitorToken");
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=i8prop nodeId=" + root + " property=dSecurityGroup value=Public");
		assertEquals("Public", StartedServer.ok("IdcService=SS_GET_NODE_PROPERTY siteId=i8prop nodeId=" + root + " property=dSecurityGroup").getLocal("value"));
		DataBinder set = StartedServer.ok("IdcService=SS_SET_NODES_PROPERTIES siteId=i8prop nodeId0=" + root + " property0=color value0=blue nodeId1=" + root + " property1=label value1=Home");
		assertEquals("2", set.getLocal("rowsProcessed"));
		DataBinder all = StartedServer.ok("IdcService=SS_GET_ALL_NODE_PROPERTIES siteId=i8prop nodeId=" + root);
		assertEquals(Arrays.asList("blue"), StartedServer.column(all, "JalviVexProperties", "color"));
		assertEquals(Arrays.asList("Home"), StartedServer.column(all, "JalviVexProperties", "label"));
		assertEquals("Public", StartedServer.ok("IdcService=SS_GET_NODE_SECURITY_VALUES siteId=i8prop nodeId=" + root).getLocal("dSecurityGroup"));
		StartedServer.ok("IdcService=SS_SET_SITE_PROPERTIES siteId=i8prop property0=siteLabel value0=Renamed property1=theme value1=dark");
		assertEquals("Renamed", StartedServer.ok("IdcService=SS_GET_SITE_PROPERTY siteId=i8prop property=siteLabel").getLocal("value"));
		DataBinder siteProps = StartedServer.ok("IdcService=SS_GET_ALL_SITE_PROPERTIES siteId=i8prop");
		assertEquals(Arrays.asList("dark"), StartedServer.column(siteProps, "JalviVexProperties", "theme"));
		assertNotEquals(token, StartedServer.ok("IdcService=SS_GET_SITE_CHANGE_MONITOR_TOKEN siteId=i8prop").getLocal("ssChangeMonitorToken"));
		assertEquals("!csInvalidSiteId,i8none", refusal("IdcService=SS_GET_NODE_PROPERTY siteId=i8none nodeId=1 property=label"));
	}

	@Test
	public void siteDefinitionsAreSetAndReadBack() throws Exception
	{
		String root = root("i8defs");
		String[] defFields = { "name", "type", "description" };
		String setDefs = "IdcService=SS_SET_CUSTOM_NODE_PROPERTY_DEFS siteId=i8defs";
		assertEquals("0", StartedServer.post(setDefs, "CustomNodePropDefs", defFields, "color", "text", "Colour").getLocal("StatusCode"));
		assertTrue(StartedServer.post(setDefs, "CustomNodePropDefs", defFields, "label", "text", "").getLocal("StatusMessageKey").startsWith("!csInvalidPropertyReserved"));
		assertTrue(StartedServer.post(setDefs, "CustomNodePropDefs", defFields, "a-b", "text", "").getLocal("StatusMessageKey").startsWith("!csInvalidPropertyName"));
		assertEquals(Arrays.asList("color"), StartedServer.column(StartedServer.ok("IdcService=SS_GET_CUSTOM_NODE_PROPERTY_DEFS siteId=i8defs"), "CustomNodePropDefs", "name"));

		StartedServer.post("IdcService=SS_SET_ENVIRONMENT_PROPERTIES siteId=i8defs", "EnvironmentProperties", new String[] { "name" }, "ssServer");
		assertEquals(Arrays.asList("ssServer"), StartedServer.column(StartedServer.ok("IdcService=SS_GET_ENVIRONMENT_PROPERTIES siteId=i8defs"), "EnvironmentProperties", "name"));
		StartedServer.post("IdcService=SS_SET_SITE_ASSET_CATEGORIES siteId=i8defs", "SiteAssetCategories", new String[] { "name", "type", "description", "querytext", "metadata" },
			"images", "query", "Images", "dDocType <matches> `Image`", "");
		assertEquals(Arrays.asList("images"), StartedServer.column(StartedServer.ok("IdcService=SS_GET_SITE_ASSET_CATEGORIES siteId=i8defs"), "SiteAssetCategories", "name"));
		StartedServer.post("IdcService=SS_SET_NODE_DECLARED_PAGES siteId=i8defs nodeId=" + root, "SiteAssets", new String[] { "Type", "Spec", "ssTargetNodeId" }, "doc", "i8page", root);
		assertEquals(Arrays.asList("i8page"), StartedServer.column(StartedServer.ok("IdcService=SS_GET_NODE_DECLARED_PAGES siteId=i8defs nodeId=" + root), "SiteAssets", "Spec"));

		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=i8defs nodeId=" + root + " property=color value=red");
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=i8defs nodeId=" + root + " property=stray value=x");
		StartedServer.ok("IdcService=SS_CLEAN_NODE_PROPERTIES_IN_SITE siteId=i8defs");
		String xml = StartedServer.ok("IdcService=SS_GET_SITE_AS_RAW_XML siteId=i8defs").getLocal("siteXml");
		assertTrue(xml, xml.contains("color=\"red\"") && !xml.contains("stray="));
	}

	@Test
	public void regionAssociationsAreStoredPerSite() throws Exception
	{
		String root = root("i8reg");
		StartedServer.ok("IdcService=SS_SWITCH_REGION_ASSOCIATION siteId=i8reg nodeId=" + root + " region=main primaryUrl=i8data");
		DataBinder assoc = StartedServer.ok("IdcService=SS_GET_REGION_ASSOCIATIONS_FOR_SITE siteId=i8reg");
		assertEquals(Arrays.asList("i8data"), StartedServer.column(assoc, "Primary", "associationValue"));
		assertTrue(new File(projects(), "RegionAssociations/i8reg.hda").isFile());
		StartedServer.ok("IdcService=SS_CLEAR_REGION_ASSOCIATIONS siteId=i8reg nodeId=" + root + " property=primaryUrl");
		assertTrue(StartedServer.column(StartedServer.ok("IdcService=SS_GET_REGION_ASSOCIATIONS_FOR_SITE siteId=i8reg"), "Primary", "nodeId").isEmpty());
		assertEquals("?main=i8data", StartedServer.ok("IdcService=SS_GET_NODE_PROPERTY siteId=i8reg nodeId=" + root + " property=primaryUrl").getLocal("value"));
	}

	@Test
	public void siteIsExportedAsXml() throws Exception
	{
		String root = root("i8xml");
		StartedServer.ok("IdcService=SS_ADD_NODE siteId=i8xml nodeId=" + root + " newNodeId=i8x2 newNodeName=Two");
		DataBinder withProps = StartedServer.ok("IdcService=SS_GET_SITE_AS_XML siteId=i8xml includeProperties=1");
		assertEquals("<rootSiteNode id=\"" + root + "\"><siteNode id=\"i8x2\"></siteNode></rootSiteNode>", withProps.getLocal("siteXml"));
		assertEquals(Arrays.asList("Label i8xml", "Two"), StartedServer.column(withProps, "JalviVexProperties", "label"));
		String raw = StartedServer.ok("IdcService=SS_GET_SITE_AS_RAW_XML siteId=i8xml").getLocal("siteXml");
		assertTrue(raw, raw.contains("siteId=\"i8xml\"") && raw.contains("<section label=\"Two\" nodeId=\"i8x2\"/>"));

		// The readable form leaves out the sections the user can't read.
		StartedServer.ok("IdcService=SS_ADD_NODE siteId=i8xml nodeId=" + root + " newNodeId=i8x3 newNodeName=Secret property0=dSecurityGroup value0=Secure");
		String readable = StartedServer.ok("IdcService=SS_GET_SITE_AS_RAW_XML_READABLE siteId=i8xml dUser=joe").getLocal("siteXml");
		assertTrue(readable, readable.contains("nodeId=\"i8x2\"") && !readable.contains("Secret"));
		assertTrue(StartedServer.ok("IdcService=SS_GET_SITE_AS_RAW_XML_READABLE siteId=i8xml").getLocal("siteXml").contains("Secret"));
	}

	@Test
	public void projectDefaultMetadataIsSavedCheckedAndMerged() throws Exception
	{
		StartedServer.ok("IdcService=SS_SAVE_PROJECT_DEFAULT_METADATA dSecurityGroup=Public dDocType=");
		assertEquals("!csNoProjectDefaultMetadata", refusal("IdcService=SS_CHECK_PROJECT_DEFAULT_METADATA"));
		StartedServer.ok("IdcService=SS_SAVE_PROJECT_DEFAULT_METADATA dSecurityGroup=Public dDocType=Document xComments=i8default");
		StartedServer.ok("IdcService=SS_CHECK_PROJECT_DEFAULT_METADATA");
		assertEquals("i8default", StartedServer.ok("IdcService=SS_LOAD_PROJECT_DEFAULT_METADATA").getLocal("xComments"));
		DataBinder merged = StartedServer.ok("IdcService=SS_MERGE_PROJECT_DEFAULT_METADATA dDocType=Other");
		assertEquals("Other", merged.getLocal("dDocType"));
		assertEquals("i8default", merged.getLocal("xComments"));
		assertEquals("i8default", site("i8meta").getLocal("xComments"));
	}
}
