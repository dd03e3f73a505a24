package jalvivex;

import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.Log;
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
import intradoc.resource.ResourceUtils;
import intradoc.server.DirectoryLocator;
import intradoc.server.ServiceHandler;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SSHierarchyServiceHandler extends ServiceHandler
{
	/**
	 * Cache of loaded site information instances.  The hash table is keyed
	 * by the lowercase site id.
	 */
	static Hashtable				m_htSiteIdToSiteInfo =						new Hashtable();

	/**
	 * Cache of stopped site information for stopped sites, keyed by the
	 * lowercase site id.
	 */
	static Hashtable				m_htStoppedSiteIdToStoppedSiteInfo =		new Hashtable();

	/**
	 * Cache of table information with all of the on demand site information.
	 * The information is keyed by lowercase dDocName.
	 */
	public static Hashtable				m_htOnDemandSitesMap = new Hashtable();
	
	/**
	 * These are the columns of the empty table made when no on demand file exists. The cache reads
	 * only dDocName and siteId from it.
	 */
	public static final String			ON_DEMAND_SITE_FIELD_NAMES[] =	
	{
		"dDocName", "siteId", "siteLabel", "siteType", "urlDirName", "external", "dSecurityGroup",
		"dDocAccount", "xClbraUserList", "xClbraAliasList"
	};
	
	/**
	 * Holds the few values kept for a stopped site in place of its full site information, keyed by
	 * lowercased site id.
	 */
	public static class StoppedSiteInfo 
	{
		String						m_siteId = null;
		String						m_siteLabel = null;
		String						m_dDocName = null;
		String						m_stoppedErrorPageDocName = null;
	}
	
	// load the on demand sites table from the projects directory
	protected DataResultSet getOnDemandSitesTable() throws ServiceException
	{
		DataResultSet drs = null;

		SystemUtils.trace("jalvivex-projects", "Loading OnDemand Sites Table");
		try
		{
			DataBinder binder = new DataBinder();
			// Passing false reads the file, where the same call with true in
			// saveOnDemandSitesTable writes it. A false return means there was nothing to read, so
			// drs stays null.
			if (ResourceUtils.serializeDataBinder(SSHierarchyServiceHandler.getTempProjectsPath(), "on_demand_sites.hda", binder, false,
					false) == true)
			{
				drs = (DataResultSet) binder.getResultSet("SSOnDemandSites");
			}
		}
		catch (ServiceException e)
		{
			SystemUtils.dumpException(null, e);
			throw e;
		}
		finally
		{
			// This runs even when the read throws, but the exception is rethrown, so the empty
			// table is only returned when the file or its SSOnDemandSites result set is absent.
			// Callers therefore never get null.
			if (drs == null) 
			{
			    drs = new DataResultSet(ON_DEMAND_SITE_FIELD_NAMES);
			}
		}

	    SystemUtils.trace("jalvivex-projects", "Finished Loading OnDemand Sites Table");
	    
		return drs;
	}

	// save the on demand sites table
	protected void saveOnDemandSitesTable(DataResultSet onDemandSites) throws ServiceException
	{
		SystemUtils.trace("jalvivex-projects", "Saving OnDemand Sites Table");
		try
		{
			// serialize the on demand site table
			DataBinder binder = new DataBinder();
			binder.addResultSet("SSOnDemandSites", onDemandSites);
			ResourceUtils.serializeDataBinder(SSHierarchyServiceHandler.getTempProjectsPath(), "on_demand_sites.hda", binder, true, false);
		}
		catch (ServiceException e)
		{
			SystemUtils.dumpException(null, e);
			throw e;
		}
		finally
		{
			if (onDemandSites == null) onDemandSites = new DataResultSet(ON_DEMAND_SITE_FIELD_NAMES);
		}
		
	    SystemUtils.trace("jalvivex-projects", "Finished Saving OnDemand Sites Table");

	}

	// add on demand site information to the cache table
	protected void cacheOnDemandSitesTable(DataResultSet onDemandSites) throws ServiceException
	{
		FieldInfo fi_dDocName = new FieldInfo();
		FieldInfo fi_siteId = new FieldInfo();
		// A table lacking either key column adds nothing to the cache, and this is not an error.
		if (!onDemandSites.getFieldInfo("dDocName", fi_dDocName) ||
				!onDemandSites.getFieldInfo("siteId", fi_siteId)) return;
		// The first() and isEmpty() checks keep the do-while from reading a row that isn't there.
		if (onDemandSites.first() && !onDemandSites.isEmpty())
		{
			do
			{
				// make sure it's a valid row containing a site id and document name
				String siteId = onDemandSites.getStringValue(fi_siteId.m_index);
				String dDocName = onDemandSites.getStringValue(fi_dDocName.m_index);
				// Rows with a blank site id or document name are skipped. When two rows share a
				// document name, ignoring case, the later row wins.
				if ((siteId != null && siteId.length() != 0) && (dDocName != null && dDocName.length() != 0))
				{
					Properties props = onDemandSites.getCurrentRowProps();
					m_htOnDemandSitesMap.put(dDocName.toLowerCase(), props);
				}
			}
			while (onDemandSites.next());
		}
	}

	/**
	 * Determines if a site should be loaded on demand instead of loaded at
	 * server startup.
	 * 
	 * @param dDocName name of the site project file
	 * @return true if the site should be loaded on demand
	 */
	public boolean isLoadOnDemandProject(String dDocName)
	{
		// we only care about the document name in this method
		return (getLoadOnDemandInfo(dDocName) != null ? true : false);
	}

	/**
	 * Returns the information for a site that should be loaded on demand instead
	 * of loaded at server startup.
	 * 
	 * @param dDocName name of the site project file
	 * @return the information for the on demand site, or null if no information exists
	 *         for the project file
	 */
	public Properties getLoadOnDemandInfo(String dDocName)
	{
		// The lookup ignores case because keys are stored lowercased. dDocName must not be null,
		// since it is lowercased before the lookup.
		return (Properties)m_htOnDemandSitesMap.get(dDocName.toLowerCase());
	}

	/**
	 * Refreshes the local cache of on demand sites.
	 */
	public void refreshOnDemandSitesCache()
	{
		// The cache is cleared first, so if the table fails to load it stays empty and every
		// project loads in full. The error is only logged.
		m_htOnDemandSitesMap.clear();
		
		try
		{
			DataResultSet drsOnDemandSites = getOnDemandSitesTable();
			cacheOnDemandSitesTable(drsOnDemandSites);
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
	}

	/**
	 * Reload all the known Site Studio projects.
	 */
	public void reloadProjects() throws ServiceException,DataException
	{
		long start = System.currentTimeMillis();
		SystemUtils.trace("jalvivex-projects", "Starting reload of projects");
		
		try
		{
			// reserve the application cached map of site information
			reserveSiteInfoMap(true);
			try
			{
				// clear the local map and force a reload of all the projects
				m_htSiteIdToSiteInfo.clear();
				m_htStoppedSiteIdToStoppedSiteInfo.clear();

				// reserve the projects directory
				reserveProjectsDirectory();
				try
				{
					// get all the projects that are checked in right now that are active
					ResultSet rs = m_service.getWorkspace().createResultSet("QssLatestAllProjects", new DataBinder());
					if (rs != null && !rs.isEmpty())
					{
						String projectDocName = null;
						String projectRevClassID = null;

						// clone the result set to create a data result set
						DataResultSet drs = new DataResultSet();
						drs.copy(rs);

						// create a result set for verifying the state of the site and section folders
						DataResultSet jrs = new DataResultSet(SSUrlMap.SS_URL_MAP_SITE_FOLDER_FIELDS);

						// verify we have the fields we need
						int iDocName = ResultSetUtils.getIndexMustExist(drs, "dDocName");
						int iRevClassID = ResultSetUtils.getIndexMustExist(drs, "dRevClassID");

						// loop through and load each project
						for (drs.first();drs.isRowPresent();drs.next())
						{
							projectDocName = drs.getStringValue(iDocName);
							projectRevClassID = drs.getStringValue(iRevClassID);
							if (projectDocName != null && projectDocName.length() != 0)
							{
								try
								{
									// loadProjectEx reserves both locks again while they are
									// already held here. The arguments mean: use the local copy
									// rather than the vault, allow on demand loading, and collect
									// folder data in jrs.
									loadProjectEx(projectDocName, projectRevClassID, false, true, jrs);
								}
								// if one project fails to load, don't stop the rest of the projects
								// from loading
								catch (Exception e)
								{
									// A failing project is printed and skipped so that the
									// remaining projects still load.
									System.out.println(e.getMessage());
									String msg = LocaleUtils.encodeMessage("csProjectFailedToLoad", null, projectDocName);
									System.out.println(msg);
								}
							}
						}

						// process the site folder information
						if (jrs.first() && !jrs.isEmpty())
						{
							SSUrlMap.checkSiteFolders(m_service, jrs);
						}
					}

					// make sure the folder map is in sync with the loaded projects
					SSUrlMap.verifyFolderMap(m_service);

					// make sure there are no bogus stopped sites
					cleanStoppedSitesList();
				}

				finally
				{
					// release the projects directory
					releaseProjectsDirectory();
				}
			}
			finally
			{
				// release the application cached map of site information
				releaseSiteInfoMap(true);
			}
		}
		catch (DataException e)
		{
			// Only DataException is swallowed here, and ServiceException propagates. The finally
			// blocks have already released both locks before either path is taken.
			SystemUtils.dumpException(null, e);
		}

		long end = System.currentTimeMillis();
		SystemUtils.trace("jalvivex-projects", "Finished reload of projects in " + (end-start) + "ms.");
	}

	/**
	 * Overridden cleanup method.  If a project name was cached for a post
	 * transaction reload, the timestamp of that project is updated here so
	 * that other servers reload it.
	 * @param redirectInProgress See ServiceHandler documentation.
	 */
	public void cleanup(boolean redirectInProgress)
	{
		super.cleanup(redirectInProgress);

		try
		{
			// get the post transaction reload object name.  if it's null,
			// or not a string, there is nothing to do here
			Object obj = m_service.getCachedObject("SSPostTransactionReloadProject");
			if (obj instanceof String && SharedObjects.getEnvValueAsBoolean("SSDoTimestampUpdateOnCleanup", true))
			{
				// clear the cached object so the reload is only initiated once
				m_service.setCachedObject("SSPostTransactionReloadProject", Boolean.FALSE);

				String dDocName = (String)obj;

				SystemUtils.trace("jalvivex-timestamps", "Setting cleanup timestamp for " + dDocName + ".");
				initiateProjectReload(dDocName);
			}
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
	}

	/**
	 * This method is called to force other application servers in the cluster
	 * to reload the specified Site Studio project.
	 * @param dDocName Document name of the checked in Site Studio project.
	 */
	protected void initiateProjectReload(String dDocName) throws ServiceException
	{
		// A null or empty name does nothing.
		if (dDocName == null || dDocName.length() == 0) return;

		if (SharedObjects.getEnvValueAsBoolean("SSDoTimestampUpdateAfterCheckin", true) == true)
		{
			// reserve the application cached map of site information
			reserveSiteInfoMap(true);
			try
			{
				// reserve the project directory name itself while we adjust files
				String projectsPath = getTempProjectsPath();
				FileUtils.reserveDirectory(projectsPath);

				SystemUtils.trace("jalvivex-projects", "Initiating cluster reload for '" + dDocName + "'.");
				try
				{
					// touch the timestamp of the temporary project file to force a cluster reload
					String tempProjectFilePath = SSHierarchyServiceHandler.getTempProjectFilePath(dDocName);
					// A result of 0 means the file check passed. When the temporary copy is
					// missing, nothing is touched and no change is announced.
					if (0 == FileUtils.checkFile(tempProjectFilePath, true, false))
					{
						// get the timestamp of the temporary project file before the update so that it
						// can be compared with the last write time of the cached site information
						long lastModifiedBefore = new File(tempProjectFilePath).lastModified();
	
						// update only the project time stamp
						SSCommon.timestampTouch(tempProjectFilePath, false);
	
						// get the file's timestamp again
						long lastModifiedAfter = new File(tempProjectFilePath).lastModified();
						SystemUtils.trace("jalvivex-timestamps", "Updated project time stamp for '" + tempProjectFilePath + "' from '" + lastModifiedBefore + " to " + lastModifiedAfter);
	
						// if the cached site information matches the old timestamp, move it to the
						// new timestamp so that this server does not reload the project
						SiteInfo siteInfo = getSiteInfoForDocName(dDocName);
						// Moving the cached write time along with the touch keeps this server from
						// reloading its own project. For example, if the file goes from 1000 to
						// 2000 and the cache holds 1000, the cache becomes 2000. A cache holding
						// 900 stays stale and the project is still reloaded.
						if (siteInfo != null && lastModifiedBefore == siteInfo.m_lastWriteTime)
						{
							SystemUtils.trace("jalvivex-timestamps", "Reset project time stamp for '" + tempProjectFilePath + "' from '" + siteInfo.m_lastWriteTime + " to " + lastModifiedAfter);
							siteInfo.m_lastWriteTime = lastModifiedAfter;
						}
	
						// reset the global change count and change flag file
						updateProjectChangeCounter(true);
	
						if (SystemUtils.isActiveTrace("jalvivex-timestamps") == true)
						{
							String changeFilePath = SSHierarchyServiceHandler.getChangeFilePath();
							SystemUtils.trace("jalvivex-timestamps", "Updated change time stamp for '" + changeFilePath + "' to " + new File(changeFilePath).lastModified());
						}
					}
					else
					{
						SystemUtils.trace("jalvivex-projects", "Temporary project '" + tempProjectFilePath + "' does not exist.");
					}
				}
				finally
				{
					// release the project directory name itself
					FileUtils.releaseDirectory(projectsPath);
				}
			}
			finally
			{
				// release the application cached map of site information
				releaseSiteInfoMap(true);
			}
		}
	}

	protected void loadProject(String dDocName) throws ServiceException,DataException
	{
		SystemUtils.trace("jalvivex-projects", "Loading project: "+dDocName);
		loadProjectEx(dDocName, null, false, false, null);
	}

	/**
	 * Loads/reloads the specified project.
	 * 
	 * @param dDocName Name of the Site Studio project file to load/reload
	 * @param dRevClassID revision class ID for the project, may be null
	 * @param bLoadFromVault force flag to re-copy the project from the vault instead of using
	 *        the temporary copy in the projects directory.
	 * @param allowOnDemand true if the project may be loaded as an on demand site
	 * @param siteFolderRs result set collecting site folder information, or null to check
	 *        the site folder right away
	 * @return the site id of the loaded project, or null
	 */
	protected String loadProjectEx(String dDocName, String dRevClassID, boolean bLoadFromVault, boolean allowOnDemand, DataResultSet siteFolderRs) throws ServiceException,DataException
	{
		String siteId = null;
		boolean bLoadOnDemand = false;

		SystemUtils.trace("jalvivex-projects", "Loading project: "+dDocName);
		if (dDocName != null && dDocName.length() > 0)
		{
			// reserve the application cached map of site information
			reserveSiteInfoMap(true);
			try
			{
				// get the existing site information.  at the end of the function, we will
				// check for a change in the site id.  if the old site id is different from
				// the loaded site id, we will unload the project.
				SiteInfo oldSiteInfo = getSiteInfoForDocName(dDocName);

				// reserve the projects directory
				reserveProjectsDirectory();
				try
				{
					try
					{
						// if we're forcing this load to refresh from the vault, remove the
						// local copies and copy the project file from the vault again.
						if (bLoadFromVault == true)
						{
							String tempProjectFilePath = SSHierarchyServiceHandler.getTempProjectFilePath(dDocName);
							String tempProjectInitialChangeTimeFilePath = SSHierarchyServiceHandler.getTempProjectInitialChangeTimeFilePath(dDocName);

							// remove the local caches, including the project file and initial change timestamp file
							SystemUtils.trace("jalvivex-projects", "Forcing load from vault for '" + dDocName + "'.");
							// Both local files are removed, but only the project file is copied
							// back. Without the initial change time file, getActiveProjectFilePath
							// falls back to the vault path.
							FileUtils.deleteFile(tempProjectFilePath);
							FileUtils.deleteFile(tempProjectInitialChangeTimeFilePath);

							// compute the path to the project as it would appear in the vault
							String vaultFilePath = null;
							vaultFilePath = computeLatestVaultFilePath(dDocName);
                            if (vaultFilePath != null)
                            {
                                // copy the vault file
                                assertLock("projectsDirReserve");
                                FileUtils.copyFile(new File(vaultFilePath), new File(tempProjectFilePath), true);
    
                                // reset the change time to force other servers to reload as well
                                updateProjectChangeCounter(true);
    
                                if (SystemUtils.isActiveTrace("jalvivex-timestamps") == true)
                                {
                                    String changeFilePath = SSHierarchyServiceHandler.getChangeFilePath();
                                    SystemUtils.trace("jalvivex-timestamps", "Updated timestamp for '" + changeFilePath + "' to " + new File(changeFilePath).lastModified());
                                }
                            }
                            else SystemUtils.trace("jalvivex-projects", "VAULT LOCATION FOR '" + dDocName + "' COULD NOT BE COMPUTED!");
						}

						// load or reload the project configuration
						SiteInfo newSiteInfo = null;
						if (allowOnDemand && isLoadOnDemandProject(dDocName))
						{
							// only create the site information from the minimal data in the
							// on demand sites table
							newSiteInfo = constructOnDemandSiteInfo(dDocName, dRevClassID);
							bLoadOnDemand = true;
						}

						// load the project from scratch
						if (newSiteInfo == null)
						{
							newSiteInfo = loadProjectToSiteInfo(dDocName, dRevClassID, false);
							bLoadOnDemand = false;
						}

						// determine if the project is in the list of stopped sites
						DataResultSet stoppedRs = loadStoppedSites();
						boolean bStopped = false;
						if (ResultSetUtils.findValueIgnoreCase(stoppedRs, "siteId", newSiteInfo.m_siteId,
							"siteId") != null)		bStopped = true;

						// finally add the new site info to the map
						if (newSiteInfo != null)
						{
							activateSiteInfo(newSiteInfo, bStopped, siteFolderRs);
							siteId = newSiteInfo.m_siteId;
						}
					}

					// check to see if the site ids match
					finally
					{
						// This also runs when the load throws, because siteId is then still null.
						// A failed reload therefore unloads the previously loaded site as well. A
						// changed site id, for example from "a" to "b", unloads "a" so that it
						// does not linger beside "b".
						if (oldSiteInfo != null && (siteId == null || !siteId.equalsIgnoreCase(oldSiteInfo.m_siteId)))
						{
							// site ids don't match, unload the old project so that two project
							// files with the same site id do not conflict.
							SystemUtils.trace("jalvivex-projects", "Unloading project due to site id mismatch: " + dDocName + ", old siteId=" + oldSiteInfo.m_siteId + ", new siteId=" + siteId);
							unloadSite(oldSiteInfo, true);
						}
					}
				}
				finally
				{
					// release the projects directory
					releaseProjectsDirectory();
				}
			}
			finally
			{
				// release the application cached map of site information
				releaseSiteInfoMap(true);
			}

			// The plugin filter runs only after both locks are released, and only for a successful
			// load.
			if (siteId != null)
			{
				callProjectLoadedFilter(siteId);
			}
		}
		SystemUtils.trace("jalvivex-projects", "Finished loading " + (bLoadOnDemand ? "on-demand" : "standard") + " project: " + dDocName + " (" + siteId + ")");
		return siteId;
	}

	/**
	 * Creates the site information for a Site Studio project file from the
	 * currently active copy of the project file.
	 * 
	 * @return the site information created from the project file
	 */
	protected SiteInfo loadProjectToSiteInfo(String dDocName, String dRevClassID, boolean bQuiet) throws ServiceException,DataException
	{
		Document doc = null;

		// get the name of the project file we should load
		String fullProjectFile = getActiveProjectFilePath(dDocName);
		if (SystemUtils.m_verbose == true)
		{
			SystemUtils.trace("jalvivex-projects", "Computed active path for '" + dDocName + "' as " + fullProjectFile);
		}

		// check to see that the project file exists
		if (fullProjectFile != null && 0 == FileUtils.checkFile(fullProjectFile, true, false))
		{
			if (SystemUtils.m_verbose == true)
			{
				SystemUtils.trace("jalvivex-projects", "Loading DOM for project '" + dDocName + "' from " + fullProjectFile);
			}

			// load the project file
			doc = loadProjectDomFromFile(dDocName, fullProjectFile);

			return createSiteInfo(doc, dDocName, fullProjectFile, dRevClassID, bQuiet);			
		}

		SystemUtils.trace("jalvivex-projects", "PROJECT '" + dDocName + "' AT " + fullProjectFile + " COULD NOT BE FOUND!");
		String msg = LocaleUtils.encodeMessage("csProjectFileMissing", null, dDocName);
		throw new ServiceException(msg);
	}

	/**
	 * If a project's information in the cache is stale, this function
	 * can be called to reload it into the current cache record.
	 * 
	 * @param siteInfo information object to refresh
	 */
	protected void reloadStaleProject(SiteInfo siteInfo) throws ServiceException
	{
		try
		{
			// re-create the site info without caching it, so that the site id of the
			// newly loaded version can be compared with the cached version.
			SiteInfo checkSite = loadProjectToSiteInfo(siteInfo.m_dDocName, null, false);
			// The comparison ignores case, matching the lowercased map keys. On a mismatch
			// siteInfo is left unchanged and the exception reports the document, the cached id and
			// the loaded id.
			if (!checkSite.m_siteId.equalsIgnoreCase(siteInfo.m_siteId))
			{
				// the newly loaded version of the site's project contains the wrong
				// site id, so the site stays stale.
				String msg = LocaleUtils.encodeMessage("csSiteIdMismatch", null, new String[] { siteInfo.m_dDocName, siteInfo.m_siteId, checkSite.m_siteId });
				throw new ServiceException(msg);
			}
			// The cached object is updated in place, so references already held to siteInfo see
			// the reloaded data.
			siteInfo.copyShallow(checkSite);
		}
		catch (DataException e)
		{
			// DataException is wrapped so callers only deal with ServiceException.
			throw new ServiceException(e);
		}
	}

	// notifies plugins that a project has been loaded, unless the site is stopped
	void callProjectLoadedFilter(String siteId)
	{
		try
		{
			// Stopped sites are not announced to plugins.
			if (null == getStoppedSiteInfo(siteId)) 
			{
				DataBinder binder = new DataBinder();

				binder.putLocal("siteId", siteId);
			
				// get the list of properties.  This list is a comma delimited string.
				String propertiesList = SharedObjects.getEnvironmentValue("SSAfterProjectLoadedProperties");
				// When unset, the defaults are siteLabel, siteType and external. Items are
				// separated by commas, and a backslash escapes a comma.
				if (propertiesList == null) propertiesList = "siteLabel,siteType,external";
				Vector vProps = StringUtils.parseArray(propertiesList, ',', '\\');
				
				// loop through this list of properties and get each property value, then put that value in the binder
				for (int iProperty = 0; iProperty < vProps.size(); iProperty++)
				{
					String dProperty = (String)vProps.elementAt(iProperty);
					String dValue = null;
	
					dValue = getSiteProperty(siteId, dProperty, false);
					// Properties with no value are left out of the binder rather than stored as
					// empty.
					if (dValue != null)		binder.putLocal(dProperty, dValue);
				}

				PluginFilters.filter("SSAfterProjectLoaded", m_service.getWorkspace(), binder, m_service);
			}
		} 
		catch (Exception e)
		{
			// just log it and move on
			SystemUtils.dumpException("jalvivex", e);
		}
	}

	/**
	 * Unloads the specified site from this application server.
	 * 
	 * @param siteInfo information describing the site to unload
	 * @param bVerifyFolderMap true if the folder map should be refreshed after the site is unloaded
	 */
	void unloadSite(SiteInfo siteInfo, boolean bVerifyFolderMap)
	{
		// unload the site from the site info map
		if (siteInfo != null)
		{
			// remove the site info from the standard site id map
			String siteId = siteInfo.m_siteId.toLowerCase();
			m_htSiteIdToSiteInfo.remove(siteId);
			
			// remove the site from the stopped sites map
			m_htStoppedSiteIdToStoppedSiteInfo.remove(siteId);
			try
			{
				// A stopped entry for the same document may sit under a different site id, so the
				// entries are scanned by document name as well.
				for (Enumeration e = m_htStoppedSiteIdToStoppedSiteInfo.keys(); e.hasMoreElements(); )
				{
					String key = (String)e.nextElement();
					StoppedSiteInfo stoppedSiteInfo = (StoppedSiteInfo)m_htStoppedSiteIdToStoppedSiteInfo.get(key); 
					if (siteInfo.m_dDocName.equalsIgnoreCase(stoppedSiteInfo.m_dDocName))
					{
						m_htStoppedSiteIdToStoppedSiteInfo.remove(key);
					}
				}
			}
			catch (Exception e)
			{
				SystemUtils.info(LocaleUtils.encodeMessage("csFailedToRefreshStoppedSites", null, e.getMessage()));
			}

			if (bVerifyFolderMap && siteInfo != null)
			{
				try
				{
					SSUrlMap.verifyFolderMap(m_service);
				}
				catch (ServiceException e)
				{
					SystemUtils.warning(e, LocaleUtils.encodeMessage("csErrorCleaningFolderMap", null, siteInfo.m_dDocName));
				}
			}
		}
	}

	/**
	 * Get the filename that should currently be used to load the specified Site
	 * Studio project file.  This is the temporary copy in the projects directory
	 * if it and its initial change time file exist, otherwise the latest vault file.
	 * 
	 * @return the path to load Site Studio project
	 */
	String getActiveProjectFilePath(String dDocName) throws ServiceException,DataException
	{
		// get the paths to the files that we need to check for this project
		String tempProjectFilePath = SSHierarchyServiceHandler.getTempProjectFilePath(dDocName);
		String tempProjectInitialChangeTimeFilePath = SSHierarchyServiceHandler.getTempProjectInitialChangeTimeFilePath(dDocName);

		String fullProjectFile = null;
		// The temporary copy is used only when its initial change time file also exists. Otherwise
		// the vault copy is used.
		if (0 == FileUtils.checkFile(tempProjectFilePath, true, false) && 0 == FileUtils.checkFile(tempProjectInitialChangeTimeFilePath, true, false))
		{
			// use the temporary copy of the project file
			fullProjectFile = tempProjectFilePath;
		}

		// otherwise fall back to the latest file in the vault
		else 
		{
			fullProjectFile = computeLatestVaultFilePath(dDocName);		
		}
		return fullProjectFile;
	}

	/**
	 * Returns null when the document has no latest revision or its dID is empty.
	 */
	protected String computeLatestVaultFilePath(String dDocName) throws DataException 
	{
		String fullProjectFile = null;
		DataBinder binder = new DataBinder();
		binder.putLocal("dDocName", dDocName);

		// compute a path directly to the vault file for this project
		Workspace workspace = m_service.getWorkspace();
		ResultSet rs = workspace.createResultSet("QlatestIDByName", binder);
		if (rs != null && rs.isRowPresent())
		{
			// get the dID of the latest revision so that we can get the doc
			// info (to compute the vault file path)
			String dID = rs.getStringValue(ResultSetUtils.getIndexMustExist(rs, "dID"));
			if (dID != null && dID.length() != 0)
			{
				binder.putLocal("dID", dID);

				// copy the result set to populate the DOC_INFO result set
				rs = workspace.createResultSet("QdocInfo", binder);
				DataResultSet drs = new DataResultSet();
				drs.copy(rs);
				binder.addResultSet("DOC_INFO", drs);

				// compute the vault path for this project
				String vaultFile = DirectoryLocator.computeVaultFileName(binder);
				String vaultPath = DirectoryLocator.computeVaultPath(vaultFile, binder);

				fullProjectFile = vaultPath;
			}
		}
		return fullProjectFile;
	}
	
	/** This method returns the URL to the project schema file. */
	public String getProjectSchemaUrl()
	{
		String fullSchemaPath = getProjectSchemaPath();
		return (SSCommon.pathToUrl(fullSchemaPath));
	}
	
	/** This method returns the path to the project schema file. */
	public String getProjectSchemaPath()
	{
		String schemaDirStr = DirectoryLocator.getIntradocDir() + "/custom/JalviVex/support/";
		// This normalizes the separators after the literal forward slashes are appended to the
		// install directory.
		schemaDirStr = FileUtils.directorySlashes(schemaDirStr);

		// build up the filename that we're looking for
		String fullSchemaPath = schemaDirStr + "ss_project_schema.xsd";
		return (fullSchemaPath);
	}
	
	/**
	 * Saves the site information to the local caches for this application
	 * server and checks or records its site folder.
	 * 
	 * @param siteInfo information about the site to load
	 * @param bStopped true if the site should appear as stopped in the cache
	 * @param siteFolderRs result set collecting site folder information, or null to check
	 *        the site folder right away
	 */
	protected void activateSiteInfo(SiteInfo siteInfo, boolean bStopped, DataResultSet siteFolderRs) throws ServiceException,DataException
	{
		String siteId = siteInfo.m_siteId;
		Node rootNode = getProjectRootNode(siteInfo);

		if (bStopped == true)
		{
			// construct a stopped site info object with the cached information
			// needed for stopped sites
			StoppedSiteInfo stoppedSite = new StoppedSiteInfo();
			stoppedSite.m_dDocName = siteInfo.m_dDocName;
			stoppedSite.m_siteId = siteId;
			// The label and error page are read here, while the project node is at hand, because
			// stopped sites are not kept in the main map.
			stoppedSite.m_siteLabel = getSiteLabelAllowMissing(siteInfo);
			stoppedSite.m_stoppedErrorPageDocName = getNodePropertyAllowMissing(rootNode, "stoppedStateDocName");			

			// replace any old object with our new object
			m_htStoppedSiteIdToStoppedSiteInfo.put(siteId.toLowerCase(), stoppedSite);
		}

		else
		{
			// remove the siteId from the stopped sites map
			m_htStoppedSiteIdToStoppedSiteInfo.remove(siteId.toLowerCase());
		}

		// warn if we are adding a duplicate site to the map, which happens when two
		// different site studio projects have the same site id.
		SiteInfo dupeSiteInfo = (SiteInfo)m_htSiteIdToSiteInfo.put(siteId.toLowerCase(), siteInfo);
		if (dupeSiteInfo != null && siteInfo.m_dDocName != null && dupeSiteInfo.m_dDocName != null &&
			!siteInfo.m_dDocName.equalsIgnoreCase(dupeSiteInfo.m_dDocName))
		{
			Log.warnEx(LocaleUtils.encodeMessage("csDuplicateSiteIds", null, new Object[] { siteId, siteInfo.m_dDocName, dupeSiteInfo.m_dDocName }), "Site Studio");
		}

		// get the urlDirName of the section that is the root page of the site
		String urlDirName = getNodePropertyAllowMissing(getFirstChildElementWithName(rootNode, "section"), "urlDirName");

		// Get the site type
		String nodeSiteType = getNodePropertyAllowMissing(rootNode, "siteType");

		// Get the external site flag
		String nodeExternal = getNodePropertyAllowMissing(rootNode, "external");

		// check the site folder now, or record it for a later check
		if (siteFolderRs == null)
			SSUrlMap.checkSiteFolder(m_service, siteId, nodeSiteType, nodeExternal, urlDirName);
		else
			SSUrlMap.addToSiteFolderInfo(siteFolderRs, siteId, nodeSiteType, nodeExternal, urlDirName);

		// stopped sites are kept out of the map of loaded sites
		if (bStopped == true)
		{
			m_htSiteIdToSiteInfo.remove(siteId.toLowerCase());
		}
	}
}
