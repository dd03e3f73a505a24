package jalvivex;
import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.server.ServiceHandler;
import intradoc.shared.SharedObjects;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/******************************************************************************
 *
 * Service handler for site hierarchies, their project DOMs and project files.
 *
 *****************************************************************************/
public class SSHierarchyServiceHandler extends ServiceHandler
{
	/** Lock on project checkin process */
	static Object m_oProjectCheckinSync = new Object();

	/** Fields describing an on-demand site. */
	public static final String[] ON_DEMAND_SITE_FIELD_NAMES = {"dDocName", "siteId",
			"siteLabel", "siteType", "urlDirName", "external", "dSecurityGroup",
			"dDocAccount", "xClbraUserList", "xClbraAliasList"};

	public interface HierarchyWalkerCallback
	{
		// New entity callback.
		public int callback(Node nodeCur,String docName, int level, int ordinal)
			throws ServiceException;

		// Some order completion callback.
		public int finishLevel(int level) throws ServiceException;

		// Walk stopped callback.
		public void finish();
	}

	/**
	 * File and project document information for a project waiting to have
	 * its .ood file checked into the site on behalf of a change in the source
	 * project file.
	 */
	public static class ProjectCheckinInfo
	{
		public boolean m_bCheckinOK = false;
		public String m_projectDocName;
		public String m_projectFilePath;
		public String m_oodFilePath;
		public String m_tempProjectPath;				// copy to check-in
		public long m_lProjectCurrentChecksum = 0;		// of the project file
	}

	/**
	 * Construct site in-memory handle structure and validate it.
	 * NOTE: When throwing ServiceException or DataException here, it is
	 *         expected that the caller will implement clean up logic.
	 */
	protected SiteInfo createSiteInfo(Document dom, String projectDocName,
		String projectFilePath, String projectRevClassID, boolean noLoadRegions)
			throws ServiceException, DataException
	{
		SiteInfo siteInfo = new SiteInfo();
		siteInfo.m_projectDom = dom;
		siteInfo.m_dDocName = projectDocName;
		// If no rev class ID is passed, it is looked up from the workspace by dDocName.
		if (projectRevClassID == null || projectRevClassID.length() == 0) {
			projectRevClassID = SSCommon.getRevClassForDocName(m_workspace,
					projectDocName);
		}
		siteInfo.m_dRevClassID = projectRevClassID;
		String projectTempFilePath = getTempProjectFilePath(projectDocName);
		// This timestamp is the baseline that handleProjectReloadMonitorChangeEx compares against.
		// It comes from the temp project copy, not from projectFilePath.
		siteInfo.m_lastWriteTime = new File(projectTempFilePath).lastModified();
		long lToken = computeChangeMonitorToken(projectFilePath);
		siteInfo.m_changeMonitorToken = "" + lToken;
		siteInfo.m_siteId = computeSiteId(dom, projectDocName);
		populateNodeIdMaps(siteInfo);
		populateCustomPropertyTypeMap(siteInfo);
		// When noLoadRegions is set, the region association info gets neither a site id nor a
		// load.
		if (!noLoadRegions) {
			siteInfo.m_regionAssociationInfo.setSiteId(siteInfo.m_siteId);
			siteInfo.m_regionAssociationInfo.load();
		}
		return siteInfo;
	}

	/**
	 * Construct on-demand site info struct for this project name if supported
	 * by the on-demand properties associated with this project.
	 */
	protected SiteInfo constructOnDemandSiteInfo(String oddSiteDocName,
			String oddSiteRevClassID) throws ServiceException, DataException
	{
		SiteInfo siteInfo = null;
		Properties odsProps = getLoadOnDemandInfo(oddSiteDocName);
		if (odsProps != null) {
			siteInfo = new SiteInfo();
			siteInfo.m_isOnDemand = true;
			siteInfo.m_projectDom = createOnDemandSiteInfoProjectDom(odsProps);
			siteInfo.m_dDocName = oddSiteDocName;
			if (oddSiteRevClassID == null||oddSiteRevClassID.length() == 0) {
				oddSiteRevClassID = SSCommon.getRevClassForDocName(m_workspace,
						oddSiteDocName);
			}
			siteInfo.m_dRevClassID = oddSiteRevClassID;
			siteInfo.m_siteId = computeSiteId(siteInfo.m_projectDom, oddSiteDocName);
		}
		return siteInfo;
	}

	/**
	 * Takes property mapping containing on-demand attributes and constructs a dummy
	 * project dom containing minimum site/project information to get the site loaded.
	 * The local data of m_binder is restored afterwards.
	 */
	public Document createOnDemandSiteInfoProjectDom(Properties odsProps)
			throws ServiceException
	{
		DataBinder binder = m_binder;
		// The local data is cloned so the finally block can put it back, even on the throw path.
		// Without this, siteId, siteLabel and the node id keys set below would stay in the
		// request's binder.
		Properties cachedDataBinderProps = (Properties)binder.getLocalData().clone();
		try {
			// Using the iteration below to require specific fields.
			String[] reqFields = { "siteId", "siteLabel" };
			for (int i = 0; i < reqFields.length; i++) {
				String key = reqFields[i];
				String val = odsProps.getProperty(key);
				if (val == null || val.length() == 0) {
					String msg = LocaleUtils.encodeMessage(
						"csMissingVirtualSiteProperty", null, key);
					throw new ServiceException(msg);
				}
				// The required values go into binder local data because the ss_default_project
				// include below is built from the binder. An empty value fails just like a missing
				// one.
				binder.putLocal(key, val);
			}
			// Default the initial node id used by the default project template.
			binder.putLocal("initialNodeId", "0");
			// Also set the misspelled key.
			binder.putLocal("initalNodeId", "0");
			binder.putLocal("rootSectionLabel", "Internal");
			String urlDirName = odsProps.getProperty("urlDirName");
			if (urlDirName != null && urlDirName.length() != 0) {
				binder.putLocal("rootSectionUrlDirName", urlDirName);
			}
			Document projDom = SSDomLoader.loadDomFromString(null,
				SSCommon.getResourceInclude("ss_default_project", m_service),
				"Project");

			// Finally we patch up the project in-memory dom with the
			// on-demand site properties as attributes on the Project.
			Element projElem = (Element)getFirstChildElementWithName(
				projDom, "project");
			Enumeration ksEnum = odsProps.keys();
			while (ksEnum.hasMoreElements()) {
				String propName = (String)ksEnum.nextElement();
				String propVal = odsProps.getProperty(propName);
				// Only the names accepted by isOnDemandSiteProperty become attributes on the
				// project element. dDocName is skipped, and urlDirName reaches the DOM only
				// through rootSectionUrlDirName.
				if (isOnDemandSiteProperty(propName)) {
					projElem.setAttribute(propName, propVal);
				}
			}
			return projDom;
		}
		finally {
			binder.setLocalData(cachedDataBinderProps);
		}
	}

	/**
	 * This accepts every entry of ON_DEMAND_SITE_FIELD_NAMES except index 0 (dDocName) and index 4
	 * (urlDirName). Reordering that array changes the result. A null propName throws
	 * NullPointerException.
	 */
	public static boolean isOnDemandSiteProperty(String propName)
	{
		boolean isProp = false;
		if (propName.equals(ON_DEMAND_SITE_FIELD_NAMES[1]) ||
	 		propName.equals(ON_DEMAND_SITE_FIELD_NAMES[2]) ||
	 		propName.equals(ON_DEMAND_SITE_FIELD_NAMES[3]) ||
	 		propName.equals(ON_DEMAND_SITE_FIELD_NAMES[5]) ||
	 		propName.equals(ON_DEMAND_SITE_FIELD_NAMES[6]) ||
			propName.equals(ON_DEMAND_SITE_FIELD_NAMES[7]) ||
			propName.equals(ON_DEMAND_SITE_FIELD_NAMES[8]) ||
			propName.equals(ON_DEMAND_SITE_FIELD_NAMES[9])) {
				isProp = true;
		}
		return isProp;
	}

	/**
	 * Compute the siteId from Project/@siteId, defaulting
	 * to the project dDocName.
	 */
	protected String computeSiteId(Document dom, String docName)
	{
		Node projElem = getFirstChildElementWithName(
				dom, "project");
		String siteId = getNodePropertyAllowMissing(projElem, "siteId");
		// An empty siteId attribute counts as absent, so the doc name is used.
		if (siteId == null || siteId.length() == 0) {
			siteId = docName;
		}
		return siteId;
	}

	/**
	 * Load project DOM from disk, with default parse error handling
	 * and inclusion of docName in error messages.
	 *
	 * @LOCKS projectsDirReserve
	 */
	protected Document loadProjectDomFromFile(String docName,
		String projectFilePath) throws ServiceException
	{
		if (SystemUtils.m_verbose) {
			String msg = "Loading project '" + docName + "' DOM from "
					+ projectFilePath;
			SystemUtils.trace("jalvivex-projects", msg);
		}
		// Callers must already hold the projects directory reservation.
		assertLock("projectsDirReserve");

		return SSDomLoader.loadDomFromFile(m_service, docName,
			projectFilePath, "Project");
	}

	/**
	 * Validation handler mapping the projectFile:path upload field
	 * to the website object parameters.
	 */
	public void mapProjectValidationParams() throws ServiceException
	{
		String projectPath = SSCommon.getRequiredLocal(
			m_binder, "projectFile:path");
		m_binder.putLocal("websiteObject:path", projectPath);
		// Here is where we hard-code the expected websiteObjectType
		// for any variation on Website project.
		m_binder.putLocal("websiteObjectType", "Project");
	}

	/**
	 * Validation handler parsing the website object file.
	 */
	public void validateWebsiteObject()
			throws ServiceException
	{
		String fname = SSCommon.getRequiredLocal(m_binder, "websiteObject:path");
		String type = SSCommon.getRequiredLocal(m_binder, "websiteObjectType");

		SSDomLoader.loadDomFromFile(m_service, null, fname, type);
	}

	/**
	 * Populate the sections nodeId to node map.
	 */
	void populateNodeIdMaps(SiteInfo f_siteInfo) throws ServiceException
	{
		Document dom = f_siteInfo.m_projectDom;
		NodeList nodes;
		Node nodeCur;
		String sNodeId;

		nodes = dom.getElementsByTagName("section");
		if (nodes != null) {
			for (int i = 0, len = nodes.getLength(); i < len; i++) {
				nodeCur = nodes.item(i);
				if (nodeCur == null) {
					continue;
				}
				sNodeId = getNodePropertyMustExist(nodeCur, "nodeId");

				// Every section needs a nodeId. On a duplicate the map already holds the later
				// node when the exception is thrown, and createSiteInfo leaves cleanup to its
				// caller.
				Node prev = (Node)f_siteInfo.m_htNodeIdToNode.put(sNodeId,
														nodeCur);
				if (prev != null) {
					String msg = LocaleUtils.encodeMessage(
						"csDuplicateNodeIds", null, sNodeId);
					throw new ServiceException(msg);
				}
			}
		}
	}

	/**
	 * Remove nodeId to node map entries for everything below given anchor node
	 */
	void unPopulateNodeIdMaps(final SiteInfo f_siteInfo,
		Node anchorNode, final DataResultSet f_drsetRemovedNodes)
			throws ServiceException
	{
		HierarchyWalkerCallback exec = new HierarchyWalkerCallback() {
			// New node callback.
			public int callback(Node nodeCur, String docName, int level,
					int ordinal) throws ServiceException
			{
				// Nodes without a nodeId are skipped. For the others, the removed id goes into
				// column 0 of a new row.
				String sNodeId = getNodePropertyAllowMissing(nodeCur, "nodeId");
				if (sNodeId != null) {
					f_siteInfo.m_htNodeIdToNode.remove(sNodeId);
					if (f_drsetRemovedNodes != null) {
						Vector rowVect = f_drsetRemovedNodes.createEmptyRow();
						rowVect.setElementAt(sNodeId, 0);
						f_drsetRemovedNodes.addRow(rowVect);
					}
				}
				return 0;
			}

			// Some order completion callback.
			public int finishLevel(int level) throws ServiceException
			{
				// Nothing to do here.
				return 0;
			}

			// Walk stopped callback.
			public void finish()
			{
				// Nothing to do here.
			}
		};
		new StandardHierarchyWalker(exec, false).walk(anchorNode);
	}

	/**
	 * Update the node-id keyed hash
	 */
	void refreshNodeIdMaps(SiteInfo f_siteInfo,
		String oldNodeId, String newNodeId, Node newNode)
	{
		if (oldNodeId != null) {
			f_siteInfo.m_htNodeIdToNode.remove(oldNodeId);
		}
		// A null or empty new id only removes the old entry. A null node also adds nothing.
		if (newNodeId != null && newNodeId.length() != 0) {
			if (newNode != null) {
				f_siteInfo.m_htNodeIdToNode.put(newNodeId, newNode);
			}
		}
	}

	/**
	 * Build up map of custom node property name to type from the
	 * custom node property definitions.
	 */
	protected void populateCustomPropertyTypeMap(SiteInfo siteInfo)
	{
		try {
			siteInfo.m_customPropertiesTypeMap.clear();
			ResultSet rset = getCustomNodePropertyDefs(siteInfo, false);
			FieldInfo infoName = new FieldInfo();
			FieldInfo infoType = new FieldInfo();
			// Rows missing a name or a type are skipped. On a ServiceException the map stays
			// cleared or partly filled.
			if (rset != null && !rset.isEmpty() && rset.first()) {
				boolean bSuccess = rset.getFieldInfo("name", infoName)
						&& rset.getFieldInfo("type", infoType);
				if (bSuccess) {
					rset.first();
					while (rset.isRowPresent()) {
						String name = rset.getStringValue(infoName.m_index);
						String type = rset.getStringValue(infoType.m_index);
						if (name != null && type != null) {
							siteInfo.m_customPropertiesTypeMap.setProperty(name, type);
						}
						rset.next();
					}
				}
			}
		}
		catch (ServiceException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Verify that the provided siteId is free for use.
	 */
	public void validateSiteUniqueness() throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		// A stopped site also holds its siteId, not only a site that can be reserved.
		if (siteExists(siteId) ||
				(null != getStoppedSiteInfo(siteId))) {
			String msg = LocaleUtils.encodeMessage(
					"csSiteIdAlreadyExists", null, siteId);
			throw new ServiceException(msg);
		}
	}

	/**
	 * Check whether a site with the given siteId can be reserved.
	 */
	protected boolean siteExists(String siteId)
	{
		boolean exists = false;
		try {
			// The site counts as existing only if reserving it succeeds. It is released at once.
			// Any ServiceException is taken to mean the site does not exist.
			SiteInfo siteInfo = reserveSiteInfo(siteId, false, null, true);
			exists = true;
			releaseSiteInfo(siteInfo, false, null);
		}
		catch (ServiceException e) {
			// Ignore.
		}
		return exists;
	}

	/**
	 * Write the default project to a temp file and set it as the primary file.
	 */
	public void generateDefaultProjectFile()
		throws ServiceException
	{
		String buf = SSCommon.getResourceInclude(
			"ss_default_project", m_service);

		// The file counter keeps the temp file name distinct per call. Both the bare name and the
		// full path are published for the primary file fields.
		String fileName = DataBinder.getNextFileCounter() + ".xml";
		String fpath = DataBinder.getTemporaryDirectory() + fileName;

		try {
			FileOutputStream fos = new FileOutputStream(fpath);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF8");
			osw.write(buf);
			osw.close();
		}
		catch (Exception e) {
			m_service.createServiceException(null, e.getMessage());
		}
		m_binder.addTempFile(fpath);
		m_binder.putLocal("primaryFile", fileName);
		m_binder.putLocal("primaryFile:path", fpath);
	}

	/**
	 * Reload the project with given project dDocName.
	 */
	public void reloadProject() throws ServiceException, DataException
	{
		String projectDocName = m_binder.getLocal("dDocName");
		// Without a dDocName nothing is reloaded.
		if (projectDocName != null) {
			loadProject(projectDocName);
		}
	}

	/**
	 * Handler for reloading changed projects, triggered by change.dat
	 * timestamp change.
	 */
	public void handleProjectReloadMonitorChange(String monitorDocName,
			boolean created, long oldStamp, long newStamp) throws ServiceException
	{
		if (SystemUtils.m_verbose) {
			String msg = "Detected change.dat timestamp change, checking projects.";
			SystemUtils.trace("jalvivex-projects", msg);
		}
		// The first pass holds the site info map shared and reloads stale projects in place. It
		// returns true only when some project needs loadProject, and the second pass then does
		// that under an exclusive reservation.
		if (handleProjectReloadMonitorChangeEx(false)) {
			// Projects need loading; redo the check holding the
			// site info map exclusively.
			reserveSiteInfoMap(true);
			try {
				handleProjectReloadMonitorChangeEx(true);
			}
			finally {
				releaseSiteInfoMap(true);
			}
		}
	}

	/**
	 * Check the temp project files for changes. Returns true when projects
	 * need to be loaded with the site info map reserved exclusively.
	 */
	public boolean handleProjectReloadMonitorChangeEx(boolean bSiteInfoMapReserved)
			throws ServiceException
	{
		reserveSiteInfoMap(false);
		try {
			String path = getTempProjectsPath();
			reserveProjectsDirectory();
			try {
				String[] list = FileUtils.getMatchingFileNames(path, "*.xml");
				for (int i = 0; (list != null) && (i < list.length); i++) {
					String projectDocName = SSCommon.getBaseFileName(list[i]);
					String fpath = getTempProjectFilePath(projectDocName);

					boolean bNeedsReload = false;
					SiteInfo siteInfo = getSiteInfoForDocName(projectDocName);
					if (siteInfo != null) {
						long lLatestWriteTime = new File(fpath).lastModified();
						String msg = "Comparing " + fpath + " Timestamps: " +
							siteInfo.m_lastWriteTime + " to " + lLatestWriteTime;
						SystemUtils.trace("jalvivex-timestamps", msg);
						// Any difference in the timestamp triggers a reload, whether the file is
						// newer or older. A missing file reads as 0 and also differs.
						if (lLatestWriteTime != siteInfo.m_lastWriteTime) {
							if (!bSiteInfoMapReserved) {
								try {
									msg = "Reloading stale project: " +
										siteInfo.m_dDocName + " ("
										+ siteInfo.m_siteId + ")";
									SystemUtils.trace("jalvivex-projects", msg);
									reloadStaleProject(siteInfo);
								}
								catch (Exception e) {
									SystemUtils.dumpException(null, e);
									// If a reload fails, the shared pass stops here and returns
									// true. Projects not yet checked are left to the exclusive
									// pass.
									return true;
								}
							}
							else {
								bNeedsReload = true;
							}
						}
					}
					else {
						try {
							String docId = SSCommon.getLatestDocumentID(
									m_service.getWorkspace(), projectDocName);
							// This is a temp project with no loaded SiteInfo. It needs a load only
							// if the repository has a latest revision for it.
							if (docId != null) {
								bNeedsReload = true;
							}
						}
						catch (DataException e) {
							// Project not in the repository.
						}
					}

					if (bNeedsReload) {
						if (!bSiteInfoMapReserved) {
							// The shared pass stops at the first project that needs a load. The
							// finally blocks still release the projects directory and the map.
							return true;
						}
						else {
							try {
								loadProject(projectDocName);
							}
							catch (Exception e) {
								// In the exclusive pass, one failed load is printed and the loop
								// goes on to the next project.
								System.out.println("Unable to reload project: " +
									projectDocName + ".  " + e.getMessage());
							}
						}
					}
				}
			}
			catch (Exception e) {
				// Any other failure ends the scan. The method then returns false, so no exclusive
				// pass follows.
				e.printStackTrace();
			}
			finally {
				releaseProjectsDirectory();
			}
		}
		finally {
			releaseSiteInfoMap(false);
		}
		return false;
	}

	/**
	 * Handler for AutoCheckinMonitor. Call checkin method,
	 * ignoring event metadata.
	 */
	public void handleAutoCheckinMonitorChange(String monitorDocName,
			boolean created, long oldStamp, long newStamp) throws ServiceException
	{
		handleAutoCheckinForProjects(null);
	}

	/**
	 * Check in changed projects. A busy file, when enabled, keeps this
	 * from running again until it is stale.
	 *
	 * @param docName	Null for all files, file name to check that one active
	 *			source file only.
	 */
	public void handleAutoCheckinForProjects(String docName)
			throws ServiceException
	{
		Vector vectProjToCheckin = null;
		try {
			// Don't allow multiple checkin processes.
			synchronized (m_oProjectCheckinSync) {
				reserveProjectsDirectory();
				try {
					// Create copy of project files to checkin
					// and touch the busy file.
					vectProjToCheckin =
						copyProjectFilesToTempCheckinDir(docName);
				}
				catch (Exception e) {
					SystemUtils.dumpException(null, e);
				}
				finally {
					// Checkins below run without holding the lock.
					releaseProjectsDirectory();
				}
				// Send the copied project files to repository.
				checkinProjectFiles(vectProjToCheckin);
				reserveProjectsDirectory();
				try {
					try {
						removeInitialChangeFiles(vectProjToCheckin);
						cleanupTempProjectsDir();
					}
					finally {
						// Get rid of the busy file in any
						// failure mode.
						String busyFile =
							m_binder.getLocal("SS_autoCheckinBusyFile");
						if (busyFile != null) {
							// The busy file is deleted only while the projects directory is
							// reserved, the same reservation under which it was touched.
							assertLock("projectsDirReserve");
							FileUtils.deleteFile(busyFile);
						}
					}
				}
				catch (Exception e) {
					SystemUtils.dumpException(null, e);
				}
				finally {
					releaseProjectsDirectory();
				}
			}
		}
		finally {
			// This runs on every path. The busy file key and the temp checkin directory never
			// outlive this call, even when the copy or checkin step throws.
			m_binder.removeLocal("SS_autoCheckinBusyFile");
			// Remove the temp checkin directory.
			String chinDir = m_binder.getLocal("SS_tempProjectCheckinDir");
			m_binder.removeLocal("SS_tempProjectCheckinDir");
			if (chinDir != null) {
				try {
					File chinDirFile = new File(chinDir);
					FileUtils.deleteDirectory(chinDirFile, true);
				}
				catch (Exception e) {
					SystemUtils.dumpException(null, e);
				}
			}
		}
	}

	/**
	 * Create copy of project files to checkin.
	 *
	 * @LOCK projectsDirReserve
	 * @param filterDocName	Null for all files, file name to check that one active
	 *			source file only.
	 * @return	Vector of ProjectCheckinInfo data.
	 */
	public Vector copyProjectFilesToTempCheckinDir(String filterDocName)
			throws ServiceException
	{
		assertLock("projectsDirReserve");
		Vector vectProjToCheckin = null;

		// Get list of ood files.
		String projectsPath = getTempProjectsPath();
		// With no filter every .ood file matches. A doc name narrows the pattern to that one file,
		// e.g. "proj1" gives "proj1.ood".
		String filterName = "*";
		if (filterDocName != null && filterDocName.length() > 0) {
			filterName = filterDocName;
		}
		String[] oodFiles = FileUtils.getMatchingFileNames(projectsPath,
				filterName + ".ood");
		// With no matching .ood files the method returns null. When the busy check blocks the run,
		// it returns an empty Vector.
		if (oodFiles != null && oodFiles.length > 0) {
			vectProjToCheckin = new Vector();
			// A value of -1 means the busy check is off. lastModified returns 0 for a missing
			// file. Either way the test below lets the copy proceed.
			long busyFileTime = -1;
			String busyFilePath = null;
			boolean bBusyFileCheck = SharedObjects.getEnvValueAsBoolean(
					"SSUseBusyFileCheck", true);
			if (bBusyFileCheck) {
				busyFilePath = SSHierarchyServiceHandler.getAutoCheckinBusyFilePath();
				File busyFile = new File(busyFilePath);
				busyFileTime = busyFile.lastModified();
				busyFile = null;
			}
			long curTimeMsec = System.currentTimeMillis();
			long busyTimeoutMsec = SharedObjects.getEnvironmentInt(
					"SSAutoCheckinBusyTimeout", 30);
			// The environment value is in seconds. The default 30 gives 30000 ms, so a busy file
			// touched 20 s ago (20000 <= 30000) blocks this run, and one touched 31 s ago does
			// not.
			busyTimeoutMsec *= 1000L;
			// Proceed when there is no busy file or it is stale.
			if (busyFileTime <= 0 ||
					((curTimeMsec - busyFileTime) > busyTimeoutMsec)) {
				// set busy flag file date/time. No need for content right now.
				if (busyFilePath != null) {
					// This is touched before copying. A run that starts from here on sees a fresh
					// busy file until the timeout passes.
					SSCommon.timestampTouch(busyFilePath, true);
					m_binder.putLocal("SS_autoCheckinBusyFile", busyFilePath);
				}
				// Create a temp directory as the destination of the
				// project files for checkin, and make copies in it.
				String baseCheckinDir =
					FileUtils.directorySlashes(DataBinder.getTemporaryDirectory());
				// The file counter gives each run its own subdirectory under the temp directory.
				// The finally in handleAutoCheckinForProjects deletes that subdirectory.
				baseCheckinDir = FileUtils.directorySlashes(baseCheckinDir +
					DataBinder.getNextFileCounter());
				FileUtils.checkOrCreateDirectory(baseCheckinDir, 3);
				m_binder.putLocal("SS_tempProjectCheckinDir", baseCheckinDir);
				for (int i = 0; i < oodFiles.length; i++) {
					String oodFile = oodFiles[i];
					ProjectCheckinInfo projCheckinInfo = new ProjectCheckinInfo();
					projCheckinInfo.m_oodFilePath = projectsPath + oodFile;
					String projectDocName = SSCommon.getBaseFileName(oodFile);
					String projectFilePath = getTempProjectFilePath(projectDocName);
					projCheckinInfo.m_projectDocName = projectDocName;
					projCheckinInfo.m_projectFilePath = projectFilePath;
					File fileProjCurrent = null;
					File fileProjCheckin = null;
					try {
						fileProjCurrent = new File(projCheckinInfo.m_projectFilePath);
						// The checksum is read from the live file before the copy is made.
						projCheckinInfo.m_lProjectCurrentChecksum =
							SSCommon.computeFileChecksum(
							projCheckinInfo.m_projectFilePath);
						String checkinFilePath = baseCheckinDir + projectDocName + ".xml";
						fileProjCheckin = new File(checkinFilePath);
						FileUtils.copyFile(fileProjCurrent, fileProjCheckin, true);
						fileProjCurrent = null;
						fileProjCheckin = null;
						projCheckinInfo.m_tempProjectPath = checkinFilePath;
						vectProjToCheckin.add(projCheckinInfo);
					}
					catch (Exception e) {
						// A failed copy is logged, and that project is left out of the returned
						// Vector. The remaining files are still processed.
						SystemUtils.errorEx(e,
								LocaleUtils.encodeMessage("csAutoCheckinFailed",
								null, projectDocName),
								"Site Studio");
					}
					finally {
						fileProjCurrent = null;
						fileProjCheckin = null;
					}
				}
			}
		}
		return vectProjToCheckin;
	}

	/**
	 * Check in the copied project files, marking each successful checkin.
	 */
	public void checkinProjectFiles(Vector vectProjToCheckin)
			throws ServiceException
	{
		try {
			for (int i = 0; vectProjToCheckin != null &&
					i < vectProjToCheckin.size(); i++) {
				ProjectCheckinInfo projInfo =
					(ProjectCheckinInfo)vectProjToCheckin.elementAt(i);
				// m_bCheckinOK is only ever set to true here. A DataException ends the loop, so
				// every later entry keeps false.
				if (checkinProjectFile(projInfo.m_projectDocName,
						projInfo.m_tempProjectPath)) {
					projInfo.m_bCheckinOK = true;
				}
			}
		}
		catch (DataException e) {
			throw new ServiceException(e);
		}
	}

}
