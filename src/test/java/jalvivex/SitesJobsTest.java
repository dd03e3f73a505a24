/*
 * Creates sites and edits their section trees, properties, definitions, region associations and
 * default metadata through the started server's SS_ services. It checks both the responses and the
 * files kept under the vault's ~ssprojects folder. site creates a site labelled from its id, root
 * returns only its root section id, and refusal runs a request that must fail and returns its
 * message key. Each test creates its own site ids, because a second SS_CREATE_NEW_SITE for an
 * existing id is refused on the shared server.
 */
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
	/**
	 * The label is quoted so that its space stays inside the one value, "Label " plus the id.
	 */
	static DataBinder site(String siteId) throws Exception
	{
		return StartedServer.ok("IdcService=SS_CREATE_NEW_SITE siteId=" + siteId + " siteLabel=\"Label " + siteId + "\"");
	}

	/** Creates the site; its root section id (unique over the sites, from the Counters row). */
	static String root(String siteId) throws Exception
	{
		return site(siteId).getLocal("initalNodeId");
	}

	/**
	 * Uses run, not ok, and fails the test on status 0, with the request text as the assertion
	 * message. Callers compare the returned StatusMessageKey either whole, with its arguments
	 * after a comma, or by its start.
	 */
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
		DataBinder created = site("site1");
		// The site is kept as a checked-in project named SS_PROJECT_ plus the site id, with its
		// xml in the projects folder.
		assertEquals("SS_PROJECT_site1", created.getLocal("dDocName"));
		assertTrue(new File(projects(), "SS_PROJECT_site1.xml").isFile());
		// The key is followed by the site id as its argument.
		assertEquals("!csSiteIdAlreadyExists,site1", refusal("IdcService=SS_CREATE_NEW_SITE siteId=site1"));
		// The semicolon makes the id invalid; only the start of the message is checked.
		assertTrue(refusal("IdcService=SS_CREATE_NEW_SITE siteId=sitebad;id").startsWith("Invalid site name"));
		StartedServer.ok("IdcService=SS_RELOAD_PROJECT dDocName=SS_PROJECT_site1");
		StartedServer.ok("IdcService=SS_RELOAD_PROJECTS");
		assertEquals("SS_PROJECT_site1", StartedServer.ok("IdcService=SS_GET_SITE_META_INFO siteId=site1").getLocal("dDocName"));
		DataBinder states = StartedServer.ok("IdcService=SS_GET_PROJECTS_STATES_RESULT_SET");
		assertTrue(StartedServer.column(states, "SiteProjectStates", "siteId").contains("site1"));
	}

	@Test
	public void editedProjectIsCheckedInAndChangedProjectReloaded() throws Exception
	{
		// dID of the project's first revision, compared after the commit.
		DataBinder created = site("site2");
		String firstId = created.getLocal("dID");
		String root = created.getLocal("initalNodeId");
		StartedServer.ok("IdcService=SS_ADD_NODE siteId=site2 nodeId=" + root + " newNodeName=Edited");
		File ood = new File(projects(), "SS_PROJECT_site2.ood");
		// Adding a node leaves an .ood file beside the project until the changes are committed.
		assertTrue(ood.isFile());
		// The auto check-in of the site's edited project (CHECKIN_ARCHIVE as the system user).
		DataBinder commit = StartedServer.ok("IdcService=SS_COMMIT_SITE_CHANGES siteId=site2");
		// The commit checks the project in as a new revision and removes the .ood file.
		assertNotEquals(firstId, commit.getLocal("dID"));
		assertFalse(ood.exists());

		// Another run edits the temp project (with its change file): the change monitor reloads it.
		assertTrue(ood.createNewFile());
		File project = new File(projects(), "SS_PROJECT_site2.xml");
		String xml = new String(Files.readAllBytes(project.toPath()), StandardCharsets.UTF_8);
		Files.write(project.toPath(), xml.replace("label=\"Edited\"", "label=\"Elsewhere\"").getBytes(StandardCharsets.UTF_8));
		// The project and change.dat are both set 5 seconds ahead, so their times are later than
		// any the server has already seen. The label is read only after another request to the
		// site.
		long later = System.currentTimeMillis() + 5000;
		project.setLastModified(later);
		new File(projects(), "change.dat").setLastModified(later);
		StartedServer.ok("IdcService=SS_GET_FIRST_NODE_ID siteId=site2");
		// The root's only child is the section added above, now labelled Elsewhere.
		String newNodeId = StartedServer.ok("IdcService=SS_GET_RELATIVE_NODE_ID_EXTERNAL siteId=site2 nodeId=" + root + " relative=child").getLocal("relativeId");
		assertEquals("Elsewhere", StartedServer.ok("IdcService=SS_GET_NODE_PROPERTY siteId=site2 nodeId=" + newNodeId + " property=label").getLocal("value"));
	}

	@Test
	public void onDemandSitesTableIsKeptAndListed() throws Exception
	{
		site("siteod");
		site("siteod2");
		// action=update with siteIdList marks siteod as on demand. The stored hda file holds the
		// site id on a line of its own, which the contains check relies on.
		StartedServer.ok("IdcService=SS_UPDATE_ON_DEMAND_SITES_TABLE action=update siteIdList=siteod");
		String stored = new String(Files.readAllBytes(new File(projects(), "on_demand_sites.hda").toPath()), StandardCharsets.UTF_8);
		assertTrue(stored, stored.contains("\nsiteod\n"));
		StartedServer.ok("IdcService=SS_REFRESH_ON_DEMAND_SITES_CACHE");
		DataBinder sites = StartedServer.ok("IdcService=SS_GET_ON_DEMAND_SITES");
		List<String> ids = StartedServer.column(sites, "SSOnDemandSites", "siteId");
		// The isOnDemand and siteId columns come from the same result set, so the index found for
		// siteod picks its row.
		assertEquals("1", StartedServer.column(sites, "SSOnDemandSites", "isOnDemand").get(ids.indexOf("siteod")));
		// A site not in the table is added as a potential one (not on demand).
		assertEquals("", StartedServer.column(sites, "SSOnDemandSites", "isOnDemand").get(ids.indexOf("siteod2")));
		// remove is refused as an invalid action, with the action echoed after the key.
		assertEquals("!csInvalidActionParam,remove", refusal("IdcService=SS_UPDATE_ON_DEMAND_SITES_TABLE action=remove"));
	}

	@Test
	public void stoppedSiteAnswersWithItsStoppedPage() throws Exception
	{
		String root = root("sitestop");
		File page = File.createTempFile("sitestopped", ".htm");
		Files.write(page.toPath(), "<p>Stopped</p>".getBytes(StandardCharsets.UTF_8));
		// The stopped-state page is an ordinary checked-in document; the site names it by
		// dDocName.
		StartedServer.ok("IdcService=CHECKIN_ARCHIVE dDocName=sitestoppage primaryFile:path=" + page.getPath());
		StartedServer.ok("IdcService=SS_SET_SITE_PROPERTY siteId=sitestop property=stoppedStateDocName value=sitestoppage");
		StartedServer.ok("IdcService=SS_STOP_SITE siteId=sitestop");
		String stoppedSites = "IdcService=SS_GET_STOPPED_SITES_RESULT_SET";
		assertTrue(StartedServer.column(StartedServer.ok(stoppedSites), "StoppedSites", "siteId").contains("sitestop"));
		// While the site is stopped, a page request answers with isSiteStopped=1 and the stopped
		// page's url in place of the section's page.
		DataBinder pageResponse = StartedServer.ok("IdcService=SS_GET_PAGE siteId=sitestop nodeId=" + root);
		assertEquals("1", pageResponse.getLocal("isSiteStopped"));
		assertTrue(pageResponse.getLocal("fileUrl").endsWith("/sitestoppage.htm"));
		// After a restart, cleaning the list drops the site from SS_GET_STOPPED_SITES_RESULT_SET.
		StartedServer.ok("IdcService=SS_RESTART_SITE siteId=sitestop");
		StartedServer.ok("IdcService=SS_CLEAN_STOPPED_SITES_LIST");
		assertFalse(StartedServer.column(StartedServer.ok(stoppedSites), "StoppedSites", "siteId").contains("sitestop"));
	}

	@Test
	public void sitesAreListedForTheUser() throws Exception
	{
		site("sitelist");
		StartedServer.ok("IdcService=SS_SET_SITE_PROPERTY siteId=sitelist property=external value=true");
		// ssSitesResultSet names the result set, so external sites come back in Ext.
		// internalSitesOnly uses the default SiteIds, which leaves out the site marked external.
		DataBinder external = StartedServer.ok("IdcService=SS_GET_ALL_USER_SITES externalSitesOnly=1 sort=1 ssSitesResultSet=Ext");
		assertTrue(StartedServer.column(external, "Ext", "siteId").contains("sitelist"));
		DataBinder internal = StartedServer.ok("IdcService=SS_GET_ALL_USER_SITES internalSitesOnly=1");
		assertFalse(StartedServer.column(internal, "SiteIds", "siteId").contains("sitelist"));
		// This service puts the site ids into locals named with the prefix s, so only the values
		// are checked.
		DataBinder legacy = StartedServer.ok("IdcService=SS_GET_ALL_SITES ssSitesLocalPrefix=s");
		assertTrue(legacy.getLocalData().containsValue("sitelist"));
		// The idoc function fills SiteIds for the loop, and each id prints in brackets.
		assertTrue(StartedServer.eval("<$ssGetAllSites()$><$loop SiteIds$>[<$siteId$>]<$endloop$>").contains("[sitelist]"));
	}

	@Test
	public void sectionTreeIsEdited() throws Exception
	{
		String root = root("sitetree");
		String a = StartedServer.ok("IdcService=SS_ADD_NODE siteId=sitetree nodeId=" + root + " newNodeName=A").getLocal("newNodeId");
		String b = StartedServer.ok("IdcService=SS_ADD_NODE siteId=sitetree nodeId=" + root + " newNodeName=B").getLocal("newNodeId");
		// newNodeId sets the id of the new section, sitec, in place of a generated one.
		StartedServer.ok("IdcService=SS_ADD_NODE siteId=sitetree nodeId=" + a + " newNodeName=C newNodeId=sitec");
		// The site is found from the node id alone.
		assertEquals("sitetree", StartedServer.ok("IdcService=SS_GET_UNIQUE_NODE_SITE_ID nodeId=" + b).getLocal("siteId"));
		// insertAfterId must name a child of newParentId. sitec is under A, not under root, so the
		// move of B is refused.
		assertEquals("Invalid insertAfterId.", refusal("IdcService=SS_MOVE_NODE siteId=sitetree nodeId=" + b + " newParentId=" + root + " insertAfterId=sitec"));
		// Moving C from under A to after A under root changes its site-relative url from A/C/ to
		// C/.
		DataBinder moved = StartedServer.ok("IdcService=SS_MOVE_NODE siteId=sitetree nodeId=sitec newParentId=" + root + " insertAfterId=" + a);
		assertEquals("A/C/", moved.getLocal("oldSiteRelativeUrl"));
		assertEquals("C/", moved.getLocal("siteRelativeUrl"));
		String relative = "IdcService=SS_GET_RELATIVE_NODE_ID_EXTERNAL siteId=sitetree nodeId=";
		assertEquals("sitec", StartedServer.ok(relative + a + " relative=next").getLocal("relativeId"));
		assertEquals(a, StartedServer.ok(relative + "sitec relative=prior").getLocal("relativeId"));
		assertEquals(root, StartedServer.ok(relative + b + " relative=parent").getLocal("relativeId"));
		assertEquals(a, StartedServer.ok(relative + root + " relative=child").getLocal("relativeId"));
		assertEquals(root, StartedServer.ok("IdcService=SS_GET_FIRST_NODE_ID siteId=sitetree").getLocal("firstId"));
		// Deleting A removes only A, since C was moved out of it.
		DataBinder deleted = StartedServer.ok("IdcService=SS_DELETE_NODE siteId=sitetree nodeId=" + a);
		assertEquals(Arrays.asList(a), StartedServer.column(deleted, "RemovedNodes", "nodeId"));
		// C was placed after A, so once A is gone the root's children read sitec, then B.
		assertEquals("<rootSiteNode id=\"" + root + "\"><siteNode id=\"sitec\"></siteNode><siteNode id=\"" + b + "\"></siteNode></rootSiteNode>",
			StartedServer.ok("IdcService=SS_GET_SITE_AS_XML siteId=sitetree").getLocal("siteXml"));
	}

	@Test
	public void nodeAndSitePropertiesAreKept() throws Exception
	{
		String root = root("siteprop");
		// The token is read before any edits and compared at the end, after the edits have changed
		// it.
		String token = StartedServer.ok("IdcService=SS_GET_SITE_CHANGE_MONITOR_TOKEN siteId=siteprop").getLocal("ssChangeMonitorToken");
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=siteprop nodeId=" + root + " property=dSecurityGroup value=Public");
		assertEquals("Public", StartedServer.ok("IdcService=SS_GET_NODE_PROPERTY siteId=siteprop nodeId=" + root + " property=dSecurityGroup").getLocal("value"));
		// The indexed nodeIdN, propertyN and valueN fields form one row each; rowsProcessed counts
		// the two rows.
		DataBinder set = StartedServer.ok("IdcService=SS_SET_NODES_PROPERTIES siteId=siteprop nodeId0=" + root + " property0=color value0=blue nodeId1=" + root + " property1=label value1=Home");
		assertEquals("2", set.getLocal("rowsProcessed"));
		DataBinder all = StartedServer.ok("IdcService=SS_GET_ALL_NODE_PROPERTIES siteId=siteprop nodeId=" + root);
		// JalviVexProperties holds one column per property name, with the section's value in it.
		assertEquals(Arrays.asList("blue"), StartedServer.column(all, "JalviVexProperties", "color"));
		assertEquals(Arrays.asList("Home"), StartedServer.column(all, "JalviVexProperties", "label"));
		assertEquals("Public", StartedServer.ok("IdcService=SS_GET_NODE_SECURITY_VALUES siteId=siteprop nodeId=" + root).getLocal("dSecurityGroup"));
		StartedServer.ok("IdcService=SS_SET_SITE_PROPERTIES siteId=siteprop property0=siteLabel value0=Renamed property1=theme value1=dark");
		assertEquals("Renamed", StartedServer.ok("IdcService=SS_GET_SITE_PROPERTY siteId=siteprop property=siteLabel").getLocal("value"));
		DataBinder siteProps = StartedServer.ok("IdcService=SS_GET_ALL_SITE_PROPERTIES siteId=siteprop");
		assertEquals(Arrays.asList("dark"), StartedServer.column(siteProps, "JalviVexProperties", "theme"));
		assertNotEquals(token, StartedServer.ok("IdcService=SS_GET_SITE_CHANGE_MONITOR_TOKEN siteId=siteprop").getLocal("ssChangeMonitorToken"));
		// An unknown site is refused with its id after the key.
		assertEquals("!csInvalidSiteId,sitenone", refusal("IdcService=SS_GET_NODE_PROPERTY siteId=sitenone nodeId=1 property=label"));
	}

	@Test
	public void siteDefinitionsAreSetAndReadBack() throws Exception
	{
		String root = root("sitedefs");
		String[] defFields = { "name", "type", "description" };
		String setDefs = "IdcService=SS_SET_CUSTOM_NODE_PROPERTY_DEFS siteId=sitedefs";
		// The result of each post is read without ok, because the next two posts are expected to
		// be refused.
		assertEquals("0", StartedServer.post(setDefs, "CustomNodePropDefs", defFields, "color", "text", "Colour").getLocal("StatusCode"));
		// label is a reserved property name, and a hyphen makes a-b invalid. Neither refused post
		// replaces the stored definitions, so only color is read back.
		assertTrue(StartedServer.post(setDefs, "CustomNodePropDefs", defFields, "label", "text", "").getLocal("StatusMessageKey").startsWith("!csInvalidPropertyReserved"));
		assertTrue(StartedServer.post(setDefs, "CustomNodePropDefs", defFields, "a-b", "text", "").getLocal("StatusMessageKey").startsWith("!csInvalidPropertyName"));
		assertEquals(Arrays.asList("color"), StartedServer.column(StartedServer.ok("IdcService=SS_GET_CUSTOM_NODE_PROPERTY_DEFS siteId=sitedefs"), "CustomNodePropDefs", "name"));

		StartedServer.post("IdcService=SS_SET_ENVIRONMENT_PROPERTIES siteId=sitedefs", "EnvironmentProperties", new String[] { "name" }, "ssServer");
		assertEquals(Arrays.asList("ssServer"), StartedServer.column(StartedServer.ok("IdcService=SS_GET_ENVIRONMENT_PROPERTIES siteId=sitedefs"), "EnvironmentProperties", "name"));
		StartedServer.post("IdcService=SS_SET_SITE_ASSET_CATEGORIES siteId=sitedefs", "SiteAssetCategories", new String[] { "name", "type", "description", "querytext", "metadata" },
			"images", "query", "Images", "dDocType <matches> `Image`", "");
		assertEquals(Arrays.asList("images"), StartedServer.column(StartedServer.ok("IdcService=SS_GET_SITE_ASSET_CATEGORIES siteId=sitedefs"), "SiteAssetCategories", "name"));
		StartedServer.post("IdcService=SS_SET_NODE_DECLARED_PAGES siteId=sitedefs nodeId=" + root, "SiteAssets", new String[] { "Type", "Spec", "ssTargetNodeId" }, "doc", "sitepage", root);
		assertEquals(Arrays.asList("sitepage"), StartedServer.column(StartedServer.ok("IdcService=SS_GET_NODE_DECLARED_PAGES siteId=sitedefs nodeId=" + root), "SiteAssets", "Spec"));

		// color has a definition and stray has none. Cleaning removes stray from the stored site
		// xml and keeps color="red".
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=sitedefs nodeId=" + root + " property=color value=red");
		StartedServer.ok("IdcService=SS_SET_NODE_PROPERTY siteId=sitedefs nodeId=" + root + " property=stray value=x");
		StartedServer.ok("IdcService=SS_CLEAN_NODE_PROPERTIES_IN_SITE siteId=sitedefs");
		String xml = StartedServer.ok("IdcService=SS_GET_SITE_AS_RAW_XML siteId=sitedefs").getLocal("siteXml");
		assertTrue(xml, xml.contains("color=\"red\"") && !xml.contains("stray="));
	}

	@Test
	public void regionAssociationsAreStoredPerSite() throws Exception
	{
		String root = root("sitereg");
		// The association is stored per site in its own hda file under RegionAssociations.
		StartedServer.ok("IdcService=SS_SWITCH_REGION_ASSOCIATION siteId=sitereg nodeId=" + root + " region=main primaryUrl=sitedata");
		DataBinder assoc = StartedServer.ok("IdcService=SS_GET_REGION_ASSOCIATIONS_FOR_SITE siteId=sitereg");
		assertEquals(Arrays.asList("sitedata"), StartedServer.column(assoc, "Primary", "associationValue"));
		assertTrue(new File(projects(), "RegionAssociations/sitereg.hda").isFile());
		// Clearing empties the Primary associations. The node's primaryUrl keeps the
		// ?main=sitedata value that the switch wrote, with no page before the ?.
		StartedServer.ok("IdcService=SS_CLEAR_REGION_ASSOCIATIONS siteId=sitereg nodeId=" + root + " property=primaryUrl");
		assertTrue(StartedServer.column(StartedServer.ok("IdcService=SS_GET_REGION_ASSOCIATIONS_FOR_SITE siteId=sitereg"), "Primary", "nodeId").isEmpty());
		assertEquals("?main=sitedata", StartedServer.ok("IdcService=SS_GET_NODE_PROPERTY siteId=sitereg nodeId=" + root + " property=primaryUrl").getLocal("value"));
	}

	@Test
	public void siteIsExportedAsXml() throws Exception
	{
		String root = root("sitexml");
		StartedServer.ok("IdcService=SS_ADD_NODE siteId=sitexml nodeId=" + root + " newNodeId=sitex2 newNodeName=Two");
		// includeProperties adds a JalviVexProperties row for each section, root first, while
		// siteXml itself stays the bare tree.
		DataBinder withProps = StartedServer.ok("IdcService=SS_GET_SITE_AS_XML siteId=sitexml includeProperties=1");
		assertEquals("<rootSiteNode id=\"" + root + "\"><siteNode id=\"sitex2\"></siteNode></rootSiteNode>", withProps.getLocal("siteXml"));
		assertEquals(Arrays.asList("Label sitexml", "Two"), StartedServer.column(withProps, "JalviVexProperties", "label"));
		String raw = StartedServer.ok("IdcService=SS_GET_SITE_AS_RAW_XML siteId=sitexml").getLocal("siteXml");
		// The raw form is the stored project xml, which keeps the site id and each section's label
		// and id as attributes.
		assertTrue(raw, raw.contains("siteId=\"sitexml\"") && raw.contains("<section label=\"Two\" nodeId=\"sitex2\"/>"));

		// The readable form leaves out the sections the user can't read.
		StartedServer.ok("IdcService=SS_ADD_NODE siteId=sitexml nodeId=" + root + " newNodeId=sitex3 newNodeName=Secret property0=dSecurityGroup value0=Secure");
		// Read as joe, the section in the Secure group is left out. The request without dUser, on
		// the next line, still shows it.
		String readable = StartedServer.ok("IdcService=SS_GET_SITE_AS_RAW_XML_READABLE siteId=sitexml dUser=joe").getLocal("siteXml");
		assertTrue(readable, readable.contains("nodeId=\"sitex2\"") && !readable.contains("Secret"));
		assertTrue(StartedServer.ok("IdcService=SS_GET_SITE_AS_RAW_XML_READABLE siteId=sitexml").getLocal("siteXml").contains("Secret"));
	}

	@Test
	public void projectDefaultMetadataIsSavedCheckedAndMerged() throws Exception
	{
		// An empty dDocType leaves the saved defaults incomplete, so the check is refused.
		StartedServer.ok("IdcService=SS_SAVE_PROJECT_DEFAULT_METADATA dSecurityGroup=Public dDocType=");
		assertEquals("!csNoProjectDefaultMetadata", refusal("IdcService=SS_CHECK_PROJECT_DEFAULT_METADATA"));
		StartedServer.ok("IdcService=SS_SAVE_PROJECT_DEFAULT_METADATA dSecurityGroup=Public dDocType=Document xComments=sitedefault");
		StartedServer.ok("IdcService=SS_CHECK_PROJECT_DEFAULT_METADATA");
		assertEquals("sitedefault", StartedServer.ok("IdcService=SS_LOAD_PROJECT_DEFAULT_METADATA").getLocal("xComments"));
		// Values in the request win over the saved ones: dDocType becomes Other, while xComments
		// is filled from the saved defaults.
		DataBinder merged = StartedServer.ok("IdcService=SS_MERGE_PROJECT_DEFAULT_METADATA dDocType=Other");
		assertEquals("Other", merged.getLocal("dDocType"));
		assertEquals("sitedefault", merged.getLocal("xComments"));
		// A site created after the save picks up the saved defaults too.
		assertEquals("sitedefault", site("sitemeta").getLocal("xComments"));
	}
}
