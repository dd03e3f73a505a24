package jalvivex;

import intradoc.common.DateUtils;
import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.server.Service;
import intradoc.server.ServiceData;
import intradoc.server.ServiceHandler;
import intradoc.server.ServiceManager;
import intradoc.shared.SharedObjects;
import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import org.w3c.dom.Node;

public class SSHierarchyServiceHandler extends ServiceHandler
{
	static final String[] SITE_IDS_FIELD_NAMES = {"siteId", "label", "siteType", "rootNodeId", "external"};
	
	static Hashtable m_htSiteIdToSiteInfo = new Hashtable();

	static Hashtable m_htStoppedSiteIdToStoppedSiteInfo = new Hashtable();
	
	static public class ProjectCheckinInfo
	{
		public boolean m_bCheckinOK = false;
		public String  m_projectDocName;
		public String  m_projectFilePath;
		public String  m_oodFilePath;
		public String  m_tempProjectPath;
		public long	   m_lProjectCurrentChecksum = 0;
	}

	static public class StoppedSiteInfo
	{
		String m_siteId = null;
		String m_siteLabel = null;
		String m_dDocName = null;
		String m_stoppedErrorPageDocName = null;
	}

	public boolean checkinProjectFile(String dDocName, String dFilePath) 
		throws ServiceException, DataException
	{
		boolean bCheckinOK = false;

		Workspace ws = m_service.getWorkspace();

		DataBinder binder = new DataBinder();
		binder.putLocal("dDocName", dDocName);
		ResultSet rset = ws.createResultSet("QlatestIDByName", binder);

		// If there is no latest revision row, the method throws. If the row has an empty dID, it
		// returns false.
		if (rset != null && rset.first() && rset.isRowPresent()) 
		{
			int index = ResultSetUtils.getIndexMustExist(rset, "dID");
			String dID = rset.getStringValue(index);

			if (dID == null || dID.length() == 0) 
			{
				String errorMessage = LocaleUtils.encodeMessage("csAutoCheckinUnableToObtainDocInfo", null, dDocName);
				SystemUtils.trace("jalvivex-projects", errorMessage);
				return false;
			}

			DataBinder params = new DataBinder();
			params.putLocal("dID", dID);
			rset = ws.createResultSet("QdocInfo", params);
			rset.setDateFormat(LocaleUtils.m_odbcDateFormat);

			DataResultSet drset = new DataResultSet();
			drset.copy(rset);

			// copy the latest revision's metadata into a fresh binder
			binder = new DataBinder();
			SSCommon.mapResultSet(drset, binder, true);

			boolean bOverwriteRevLabel = SharedObjects.getEnvValueAsBoolean("SSOverwriteProjectsUponCheckin", false);
			// By default, dRevLabel is dropped so the check-in carries no label of its own. When
			// SSOverwriteProjectsUponCheckin is set, the latest revision's label is reused.
			if (bOverwriteRevLabel == false) 
			{
				binder.removeLocal("dRevLabel");
			}
			else 
			{
				String dRevLabel = ResultSetUtils.getValue(drset, "dRevLabel");
				if (dRevLabel != null) 
				{
					binder.putLocal("dRevLabel", dRevLabel);
				}
			}

			binder.putLocal("IdcService", "CHECKIN_ARCHIVE");
			binder.putLocal("Action", "update");
			binder.putLocal("ssIsAutoCheckin", "1");
			binder.putLocal("primaryFile:path", dFilePath);

			Date dInDate = ResultSetUtils.getDateValue(drset, "dInDate");
			Date now = DateUtils.getDateXDaysAgo(0);	// get now

			// don't allow a check-in date earlier than the document
			// check-in date.
			if (dInDate != null && ((dInDate.getTime() + 1000L) >= now.getTime())) 
			{
				// Worked example: if the latest revision was checked in at 10:00:00.600 and now is
				// 10:00:01.200, then 600 + 1000 >= 1200, so the new date becomes 10:00:01.600. The
				// new check-in is therefore always at least one second after the latest revision.
				now = new Date(dInDate.getTime() + 1000L);
			}

			binder.putLocal("dInDate", LocaleUtils.formatODBC(now));
			binder.putLocal("doFileCopy", "0");

			String dOutDateStr = ResultSetUtils.getValue(drset, "dOutDate");
			// dOutDate is passed on only when the latest revision has a non-empty value.
			if (dOutDateStr != null && dOutDateStr.length() != 0)
			{
				binder.putLocal("dOutDate", dOutDateStr);
			}

			executeServiceAsSysadmin(binder);

			binder.getLocal("StatusMessage");
			binder.getLocal("StatusCode");
			// Results of the sub-service go back to the caller's binder. Keys the sub-service did
			// not set are left untouched.
			copyBinderValues(binder, m_binder, new String[]{"dDocName","dID","dRevLabel","StatusCode","StatusMessage"});

			bCheckinOK = true;
		}
		else 
		{
			String errorMessage = LocaleUtils.encodeMessage("csAutoCheckinUnableToObtainDocInfo", null, dDocName);
			throw new ServiceException(errorMessage);
		}
		
		return bCheckinOK;
	}

	// Delete all initial change files belonging to this site because they have
	// now been successfully checked-in.
	//
	public void removeInitialChangeFiles(Vector checkinInfoList) throws ServiceException
	{
		long lNewProjectChecksum;
		for (int i = 0; checkinInfoList != null && i < checkinInfoList.size(); i++)
		{
			ProjectCheckinInfo checkinInfo = (ProjectCheckinInfo)checkinInfoList.elementAt(i);
			if (checkinInfo.m_bCheckinOK)
			{
				// This is checked for every successfully checked-in entry before its project file
				// is read or its change file deleted.
				assertLock("projectsDirReserve");
				try {
					// now ensure the temporary project has not been modified
					// since the check-in of the initial change.
					lNewProjectChecksum = 
						SSCommon.computeFileChecksum(checkinInfo.m_projectFilePath);
					// The change file is deleted only if the project on disk still matches the
					// checksum recorded at check-in. If the project was edited after the check-in,
					// the change file is kept. A failure on one entry is logged and the loop
					// continues with the next.
					if (lNewProjectChecksum == checkinInfo.m_lProjectCurrentChecksum)
					{
						FileUtils.deleteFile(checkinInfo.m_oodFilePath);
					}
				} catch(Exception ex) {
					SystemUtils.dumpException(null, ex);
				}
			}
		}
	}

	// Delete any temporary projects without an initial change file that are
	// older than the allowed lifetime of a project.
	//
	public void cleanupTempProjectsDir() throws ServiceException
	{
		assertLock("projectsDirReserve");

		String ext = "*.xml";
		// The setting is in seconds and the default of 120 gives 120000 ms. The value is cast to
		// long before multiplying, so large settings cannot overflow int arithmetic.
		long lifetime = (long)(SharedObjects.getEnvironmentInt("SSTempProjectLifetime", 120)) * 1000L;

		String[] fileList = FileUtils.getMatchingFileNames(getTempProjectsPath(), ext);
		String fileName, tempFilePath, tempSignatureFilePath;

		for (int i = 0; fileList != null && i < fileList.length; i++)
		{
			fileName  = SSCommon.getBaseFileName(fileList[i]);
			tempFilePath = getTempProjectFilePath(fileName);
			tempSignatureFilePath = getTempProjectInitialChangeTimeFilePath(fileName);

			// only files that no longer have an initial change time file are deleted 
			File signatureFile = new File(tempSignatureFilePath);
			// A temp project that still has its initial change time file is kept, however old it
			// is.
			if (!signatureFile.exists())
			{
				File tempFile = new File(tempFilePath);
				long lastModified = tempFile.lastModified();
				tempFile = null;
				// File.lastModified() returns 0 for a file that is gone, so such an entry always
				// counts as expired and deletion is attempted.
				if (System.currentTimeMillis() - lastModified > lifetime)
				{
					FileUtils.deleteFile(tempFilePath);
				}
			}
			signatureFile = null;
		}
	}

	protected void handleStoppedProjectsChange() throws ServiceException
	{
		DataResultSet speakersStopped;

		getTempProjectsPath();

		// acquire a lock that will allow access to project files on disk
		reserveProjectsDirectory();

		try
		{
			// The stopped list is read while the projects directory is reserved. The reservation
			// is released before any site is stopped or reloaded.
			speakersStopped = loadStoppedSites();
		}
		finally
		{
			releaseProjectsDirectory();
		}

		try {
			FieldInfo fi = new FieldInfo();
			if (speakersStopped != null && speakersStopped.getFieldInfo("siteId", fi))
			{
				speakersStopped.first();
				while (speakersStopped.isRowPresent())
				{
					String siteId = speakersStopped.getStringValue(fi.m_index);
					try {
						boolean bStop = false;
						String dDocName = null;
						// If the site cannot be reserved, the exception is swallowed and that site
						// is skipped; otherwise bStop is always set.
						SiteInfo siteInfo = reserveSiteInfo(siteId, false);
						try
						{
							bStop = true;
							dDocName = siteInfo.m_dDocName; 
						}
						finally
						{
							releaseSiteInfo(siteInfo, false);
							siteInfo = null;
						}

						if (bStop)
						{
							SystemUtils.trace("jalvivex-projects", "Unloading stopped project: " + dDocName  + " (" + siteId + ")");
							stopSiteEx(siteId, false);
						}
					} catch (Exception ex) {}

					speakersStopped.next();
				}

				reserveSiteInfoMap(true);
				try {
					// now reload any projects that are no longer stopped
					Enumeration siteIds = m_htStoppedSiteIdToStoppedSiteInfo.keys();
					while (siteIds.hasMoreElements())
					{
						String siteId = (String)siteIds.nextElement();
						StoppedSiteInfo stoppedSiteInfo = 
							(StoppedSiteInfo)m_htStoppedSiteIdToStoppedSiteInfo.get(siteId);
						
						boolean bFound = false;
						speakersStopped.first();
						while (speakersStopped.isRowPresent())
						{
							if (0 == speakersStopped.getStringValue(fi.m_index).compareToIgnoreCase(siteId))
							{
								bFound = true;
								break;
							}
							speakersStopped.next();
						}

						if (!bFound && stoppedSiteInfo != null)
						{
							SystemUtils.trace("jalvivex-projects", "Reloading stopped project: " + stoppedSiteInfo.m_dDocName);
							loadProject(stoppedSiteInfo.m_dDocName);
						}
					}
				} finally {
					releaseSiteInfoMap(true);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}			
	}

	//---------------------------------------------------------------------
	// miscellaneous utilities
	//---------------------------------------------------------------------

	/**
	 * Execute an Idoc service using the current binder, but with the
	 * requesting user temporarily set to sysadmin for the scope of
	 * the service.
	 * WARNING: The caller must ensure that the user this service was called
	 * from has permission to execute the service and access all data on
	 * which the service performs an action from within this function
	 */
	public void executeServiceAsSysadmin(DataBinder binder) throws ServiceException
	{
		executeServiceAsSysadmin(binder, m_workspace);
	}

	public static void executeServiceAsSysadmin(DataBinder binder, Workspace ws) throws ServiceException
	{
		// check that sysadmin is available
		if (SharedObjects.getTable("Users") == null)
		{
			// if there is no user table, then idoc is not setup yet;
			// log this
			SystemUtils.dumpException(null, new ServiceException("Users table is not available.  Cannot execute an authenticated service."));
		}

		String idcService = (String)binder.getLocal("IdcService");
		Properties currentEnv = binder.getEnvironment();

		// Temporarily switch user to sysadmin
		binder.setEnvironment((Properties)SharedObjects.getEnvironment().clone());

		try
		{
			binder.setEnvironmentValue("HTTP_INTERNETUSER", "sysadmin");

			// get the service definition
			ServiceData serviceData = ServiceManager.getFullService(idcService);

			// Create a service
			Service subService = ServiceManager.createService(
				serviceData.m_classID, ws, null, binder, serviceData);

			subService.setSendFlags(true, true);
			// Make sure that any delegated objects are created.
			subService.initDelegatedObjects();

			// Perform user security checking.
			// Note that this is a service created directly
			// rather than through a service manager, so the security check
			// must be performed directly.
			subService.globalSecurityCheck();
			subService.preActions();
			subService.doActions();
			subService.postActions();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Every failure, checked or not, reaches the caller as a ServiceException that carries
			// only the original message.
			throw new ServiceException(e.getMessage());
		}
		finally
		{
			// Restore old user
			binder.setEnvironment((Properties)currentEnv);
		}
	}

	protected void copyBinderValues(DataBinder binderSrc, DataBinder binderDest, String[] keys)
	{
		// If any argument is null, nothing is copied. A key whose value is null, or whose lookup
		// throws DataException, is skipped, so the destination keeps its earlier value for that
		// key.
		if (binderSrc == null || binderDest == null || keys == null)
		{
			return;
		}

		for (int i = 0; i < keys.length; i++)
		{
			try
			{
				String key = keys[i];
				String val = binderSrc.get(key);
				if (val != null)
				{
					binderDest.putLocal(key, val);
				}
			}
			catch (DataException de)
			{
			}
		}
	}

	public void commitSiteChanges() throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		commitSiteChanges(siteId);
	}

	public void commitSiteChanges(String siteId) throws ServiceException
	{
		String dDocName = null;

		SiteInfo siteInfo = reserveSiteInfo(siteId, true);
		try
		{
			dDocName = siteInfo.m_dDocName; 
		}
		finally
		{
			releaseSiteInfo(siteInfo, true);
			siteInfo = null;
		}

		// The doc name is read while the site is reserved. The auto check-in runs only after the
		// reservation is released.
		if (dDocName != null)
		{
			handleAutoCheckinForProjects(dDocName);
		}
	}

	protected void commitSiteChangesByDocName(String dDocName) throws ServiceException
	{
		SiteInfo siteInfo = getSiteInfoForDocName(dDocName);
		// A doc name with no loaded site is ignored silently.
		if (siteInfo != null)
		{
			commitSiteChanges(siteInfo.m_siteId);
		}
	}

	//---------------------------------------------------------------------
	// Site information
	//---------------------------------------------------------------------

	protected static void populateRevClassIDToDocNameMap(Hashtable htRevClassIDToDocName) 
		throws ServiceException
	{
		reserveSiteInfoMap(false);
		try 
		{
			Enumeration siteIds = m_htSiteIdToSiteInfo.elements();
			SiteInfo siteInfo = null;

			while (siteIds != null && siteIds.hasMoreElements())
			{
				siteInfo = (SiteInfo)siteIds.nextElement();
				// Entries missing a siteInfo, a revision class id or a doc name are skipped. When
				// two sites share a revision class id, the later one overwrites the earlier.
				if (siteInfo == null || siteInfo.m_dRevClassID == null || siteInfo.m_dDocName == null)
				{
					continue;
				}
				htRevClassIDToDocName.put(siteInfo.m_dRevClassID, siteInfo.m_dDocName);
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		finally
		{
			releaseSiteInfoMap(false);
		}	
	}

	// Get all project meta data associated with a site.  This service
	// works for projects that have been loaded into the on-disk project
	// repository.
	//
	public void getSiteMetaInfo() throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			Node rootNode = getProjectRootNode(siteInfo);

			verifyNodeSecurity(rootNode, 1);

			m_binder.putLocal("dDocName", siteInfo.m_dDocName);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}

	public void getAllSites() throws ServiceException, DataException
	{
		boolean newClient = false;
		int maxNumParams = m_currentAction.getNumParams();

		// The first action parameter marks a new client. Such a client is refused here because
		// this service produces the old-style prefixed keys.
		if (maxNumParams > 0)
		{
			newClient = StringUtils.convertToBool(m_currentAction.getParamAt(0), false);
		}

		if (newClient == true)
		{
			String errorMessage = LocaleUtils.encodeMessage("csFailedGetAllSitesOldClient", null);
			throw new ServiceException(errorMessage);
		}

		String prefix = (String)m_binder.getLocal("ssSitesLocalPrefix");
		if (prefix == null || prefix.length() == 0)
		{
			prefix = "site";
		}

		getAllUserSites(prefix);
	}

	/**
	 * Gets all of the sites for the current user.
	 */
	public void getAllUserSites() throws ServiceException, DataException
	{
		getAllUserSites(null);
	}

	public void getAllUserSites(String _prefix) throws ServiceException, DataException
	{
		String resultSetName = (String)m_binder.getLocal("ssSitesResultSet");
		if (resultSetName == null || resultSetName.length() == 0)
		{
			resultSetName = "SiteIds";
		}
		boolean bSort = StringUtils.convertToBool((String)m_binder.getLocal("sort"), true);;
		// bit 1: internal sites, bit 2: external sites
		int flags = 3;
		
		if (StringUtils.convertToBool((String)m_binder.getLocal("externalSitesOnly"), false))
		{
			flags &= ~1;
		}
		if (StringUtils.convertToBool((String)m_binder.getLocal("internalSitesOnly"), false))
		{
			flags &= ~2;
		}

		getAllUserSitesEx(resultSetName, bSort, flags, _prefix, "numSites");
	}
	
	public void getAllUserSitesEx(String resultSetName, boolean sort, int flags, String _prefix, String keyNumSites) throws ServiceException, DataException
	{	
		DataResultSet resultSet = getAllUserSitesResultSet(flags);

		// The result set is added before sorting. It is the same object, so the sort order is what
		// the binder sees.
		m_binder.addResultSet(resultSetName, resultSet);
		if (sort)
		{
			SSCommon.sortResultSet(resultSet, new String[] { SITE_IDS_FIELD_NAMES[1] }, true);
		}
		
		String prefix = null;
		if (_prefix != null && _prefix.length() > 0)
		{
			prefix = _prefix;
		}

		// if old-style
		if (prefix != null && prefix.length() > 0)
		{
			FieldInfo fi = new FieldInfo();
			if (resultSet.getFieldInfo(SITE_IDS_FIELD_NAMES[0], fi))
			{
				int count = 0;
				resultSet.first();
				while (resultSet.isRowPresent())
				{
					String value = resultSet.getStringValue(fi.m_index);
					// Old-style clients get one key per row in sorted order, for example site0,
					// site1, site2 when the prefix is "site".
					String key = prefix + count;
					m_binder.putLocal(key, value);
					++count;
					
					// move to the next row.
					resultSet.next();
				}
				// The cursor is reset to the first row so later readers of the result set start at
				// the top.
				resultSet.first();
			}
		}

		if (keyNumSites != null && keyNumSites.length() > 0)
		{
			String key = keyNumSites;
			// The count is taken after flag filtering, so it matches the rows in the result set,
			// not the total number of sites.
			String val = "" + resultSet.getNumRows();
			m_binder.putLocal(key, val);
		}
	}
	
	protected DataResultSet getAllUserSitesResultSet(int flags) throws ServiceException
	{
		Vector userSiteIds = getAllSiteIdsForUser();
		DataResultSet resultSet = new DataResultSet(SITE_IDS_FIELD_NAMES);
		String siteId;

		for (int i = 0; i < userSiteIds.size(); i++)
		{
			siteId = (String)userSiteIds.elementAt(i);

			SiteInfo siteInfo = reserveSiteInfo(siteId, false, m_workspace, true);
			try
			{
				// Column positions follow SITE_IDS_FIELD_NAMES: 0 siteId, 1 label, 2 siteType, 3
				// rootNodeId, 4 external.
				Vector row = resultSet.createEmptyRow();
				row.setElementAt(siteId, 0);
				String siteLabel = getSiteLabelAllowMissing(siteInfo);
				if (siteLabel == null || siteLabel.length() == 0)
				{
					siteLabel = siteId;
				}
				row.setElementAt(siteLabel, 1);
	
				Node projectRootNode = getProjectRootNode(siteInfo);
				String siteType = getNodePropertyAllowMissing(projectRootNode, "siteType");
				if (siteType != null)
				{
					row.setElementAt(siteType, 2);
				}
	
				// On-demand sites get no rootNodeId, so column 3 stays empty for them.
				if (!siteInfo.m_isOnDemand)
				{
					String rootNodeId = null;
					Node rootNode = getHierarchyRootNode(siteInfo);
					rootNodeId = getNodePropertyAllowMissing(rootNode, "nodeId");
					if (rootNodeId != null)
					{
						row.setElementAt(rootNodeId, 3);
					}
				}

				// include external sites, if specified
				String sExternal = getNodePropertyAllowMissing(projectRootNode, "external");
				boolean bExternal = StringUtils.convertToBool(sExternal, false);
				
				row.setElementAt((bExternal ? "1" : "0"), 4);

				// is the site external and we want external sites?
				if (bExternal && ((flags & 2) == 2))
				{
					resultSet.addRow(row);
				}
				// is the site an internal site (external != 1)
				// and we want internal sites?
				else if (!bExternal && ((flags & 1) == 1))
				{
					resultSet.addRow(row);
				}
			}
			finally
			{
				releaseSiteInfo(siteInfo, false);
			}
		}

		return resultSet;
	}

	// Return all siteIds for a user.
	Vector getAllSiteIdsForUser() throws ServiceException
	{
		Vector userSiteIds = new Vector();
		reserveSiteInfoMap(false);
		try
		{
			Vector allSiteIds = getAllSiteIds();
			String siteId;
			for (int i = 0; i < allSiteIds.size(); i++)
			{
				siteId = (String)allSiteIds.elementAt(i);

				// The siteId can be verified by just attempting to get a site
				// property and catching the exception if the site property
				// can't be obtained.  All site's have a 'siteId' site property.
				try
				{
					getSiteProperty(siteId, "siteId");
					userSiteIds.addElement(siteId);
				}
				catch (ServiceException ex)
				{
					SystemUtils.trace("jalvivex", ex.getMessage());
					continue;
				}
			}
		}
		finally
		{
			releaseSiteInfoMap(false);
		}
		return userSiteIds;
	}

	// Return all siteIds.
	static public Vector getAllSiteIds() throws ServiceException
	{
		Vector v = new Vector();

		reserveSiteInfoMap(false);
		try
		{
			Enumeration en = m_htSiteIdToSiteInfo.elements();

			// The order follows Hashtable enumeration and is unspecified. If enumeration fails,
			// the ids collected so far are returned.
			while (en.hasMoreElements())
			{
				SiteInfo siteInfo = (SiteInfo)en.nextElement();
				v.addElement(siteInfo.m_siteId);
			}
		}
		catch (Exception ex)
		{
			System.out.println("Failed to enumerate siteId Hashtable.");
			ex.printStackTrace();
		}
		finally
		{
			releaseSiteInfoMap(false);
		}

		return v;
	}

	protected void filterOutExternalSites(Vector siteIds)
	{
		if (siteIds != null)
		{
			String siteId;
			// Iterating from the end keeps removeElementAt from shifting entries that have not
			// been visited yet. A site whose property lookup fails stays in the list.
			for (int i = siteIds.size()-1; i >= 0; i--)
			{
				try
				{
					siteId = (String)siteIds.elementAt(i);
					String val = getSiteProperty(siteId, "external", false);
					if (StringUtils.convertToBool(val, false))
					{
						siteIds.removeElementAt(i);
					}
				}
				catch (Exception de)
				{
					SystemUtils.dumpException("jalvivex", de);
				}
			}
		}
	}

	//---------------------------------------------------------------------
	// Node information and manipulation
	//---------------------------------------------------------------------

	// Get the first node id in the tree.
	//
	public void getFirstNodeId() throws ServiceException
	{
		String nodeId = null;
		String siteId = m_binder.getLocal("siteId");
		nodeId = getFirstNodeId(siteId, true);
		m_binder.putLocal("firstId", nodeId);
	}

	// Get the first node id in the tree.
	//
	public String getFirstNodeId(String siteId, boolean authCheck) throws ServiceException
	{
		String nodeId = null;

		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			Node rootNode = getHierarchyRootNode(siteInfo);
			if (authCheck)
			{
				verifyNodeSecurity(rootNode, 1);
			}
			nodeId = getNodePropertyMustExist(rootNode, "nodeId");
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}

		return nodeId;
	}

	// Get the relative node.
	//
	public void getRelativeNodeIdExternal() throws ServiceException
	{
		String relativeNodeId;
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");
		String relative = m_binder.getLocal("relative");
		boolean bRespectContribOnly = StringUtils.convertToBool(m_binder.getLocal("ssRespectContribOnlyFlags"), true);

		relativeNodeId = getRelativeNodeId(siteId, nodeId, relative, bRespectContribOnly, true);

		m_binder.putLocal("relativeId", relativeNodeId);
	}
	
	public String getRelativeNodeIdInternal(String siteId, String nodeId, String relative) throws ServiceException
	{
		return getRelativeNodeId(siteId, nodeId, relative, false, false);
	}

	// Get the relative node (an id)
	//
	protected String getRelativeNodeId(String siteId, String nodeId, String relative, boolean bRespectContribOnly, boolean verifyAccess) 
		throws ServiceException
	{
		String relativeNodeId = null;

		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			Node node = getNode(siteInfo, nodeId);

			if (verifyAccess)
			{
				verifyNodeSecurity(node, 1);
			}

			Node relativeNode = null;

			// Only child, parent, prior and next are accepted values.
			if (relative == null || 
				(!relative.equals("child") && !relative.equals("parent") &&
				 !relative.equals("prior") && !relative.equals("next"))) 
			{
				String errorMessage = LocaleUtils.encodeMessage("csInvalidParam", null, "relative");
				m_service.createServiceException(null, errorMessage);
			}

			if (relative.equals("child")) 
			{
				relativeNode = getFirstChildSectionEx(node, bRespectContribOnly);
				// Children the user cannot read are skipped until a readable sibling is found or
				// none remain.
				while (verifyAccess && relativeNode != null && !userHasNodeAccess(relativeNode, 1))
				{
					relativeNode = getSiblingSectionEx(relativeNode, true, bRespectContribOnly);
				}
			}
			else if (relative.equals("parent")) 
			{
				relativeNode = getParentSection(node);
				// An unreadable parent yields no result rather than a walk further up the tree.
				if (verifyAccess && relativeNode != null && !userHasNodeAccess(relativeNode, 1))
				{
					relativeNode = null;
				}
			}
			else if (relative.equals("prior")) 
			{
				relativeNode = getSiblingSectionEx(node, false, bRespectContribOnly);
				while (verifyAccess && relativeNode != null && !userHasNodeAccess(relativeNode, 1))
				{
					relativeNode = getSiblingSectionEx(relativeNode, false, bRespectContribOnly);
				}
			}
			else if (relative.equals("next")) 
			{
				relativeNode = getSiblingSectionEx(node, true, bRespectContribOnly);
				while (verifyAccess && relativeNode != null && !userHasNodeAccess(relativeNode, 1))
				{
					relativeNode = getSiblingSectionEx(relativeNode, true, bRespectContribOnly);
				}
			}

			if (relativeNode != null) 
			{
				relativeNodeId = getNodePropertyAllowMissing(relativeNode, "nodeId");
			}
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}

		// A missing relative is returned as an empty string, so callers always receive a non-null
		// id.
		if (relativeNodeId == null) 
		{
			// don't want to return null
			relativeNodeId = "";
		}

		return relativeNodeId;
	}

	public void getNodeProperty() throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");
		String propName = m_binder.getLocal("property");
		String value;

		value = getNodeProperty(siteId, nodeId, propName, true);

		// add to data binder
		if (value != null) 
		{
			m_binder.putLocal("value", value);
		}
		else 
		{
			m_binder.removeLocal("value");
		}
	}
	
	public String getNodeProperty(String siteId, String nodeId, String _propName, boolean authCheck) throws ServiceException
	{
		// Custom property evaluation is on unless the request turns it off.
		boolean bEvaluateProps = StringUtils.convertToBool(
			(String)m_binder.getLocal("evaluateProperties"), true);

		Node node = null;
		String value = null;

		if (_propName == null || _propName.equals("")) 
		{
			String errorMessage = LocaleUtils.encodeMessage("csInvalidPropertyName", null, _propName);
			m_service.createServiceException(null, errorMessage);
		}

		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			node = getNode(siteInfo, nodeId);
			if (authCheck)
			{
				verifyNodeSecurity(node, 1);
			}

			value = getNodePropertyAllowMissing(node, _propName);
			if (bEvaluateProps)
			{
				value = evaluateCustomPropertyValue(siteInfo, _propName, value);
			}
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}

		return value;
	}

	public void setNodeProperty() throws ServiceException
	{
		setNodePropertyEx(m_binder);
	}
}
