package jalvivex;
import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.resource.ResourceUtils;
import intradoc.server.ServiceHandler;
import intradoc.server.SubjectManager;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SSHierarchyServiceHandler extends ServiceHandler
{
	/**
	 * One process-wide reentrant lock guards the site config directory. Every
	 * reserveSiteConfigDirectory() must be paired with releaseSiteConfigDirectory() in a finally
	 * block.
	 */
	static Lock m_siteConfigDirectorySync = new ReentrantLock();
	
	public static class StoppedSiteInfo
	{
		String m_siteId = null;
		String m_siteLabel = null;
		String m_dDocName = null;
		String m_stoppedErrorPageDocName = null;
	}
	
	/**
	 * Maps a site id to its StoppedSiteInfo. It is read under reserveSiteInfoMap(false).
	 */
	static Hashtable m_htStoppedSiteIdToStoppedSiteInfo = new Hashtable();
	
	/**
	 * Answers "1" unless the site's config binder holds a false jsNavIsOutOfDate value. A missing
	 * or unparseable value counts as out of date.
	 */
	public void isJSOutOfDate()
		throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		validateSiteId(siteId);

		String out = "1";

		reserveSiteConfigDirectory();
		try
		{
			DataBinder dataBinder = loadSiteConfigBinder(siteId);
			if (dataBinder != null)
			{
				String flag = dataBinder.getLocal("jsNavIsOutOfDate");
				boolean bFlag = StringUtils.convertToBool(flag, true);
				out = bFlag ? "1" : "0";
			}
		}
		finally
		{
			releaseSiteConfigDirectory();
		}
		
		m_binder.putLocal("jsNavIsOutOfDate", out);
	}
	
	/**
	 * Rewrites the site config file only when the stored flag differs from bFlag. Failures,
	 * including failure to take the lock, are printed and swallowed so the caller continues.
	 */
	void setJSOutOfDateFlag(String siteId, boolean bFlag)
	{
		try
		{
			reserveSiteConfigDirectory();
			try
			{
				DataBinder dataBinder = loadSiteConfigBinder(siteId);
				if (dataBinder != null)
				{
					String flag = dataBinder.getLocal("jsNavIsOutOfDate");
					boolean bCurFlag = StringUtils.convertToBool(flag, true);
					if (bCurFlag != bFlag)
					{
						String out = bFlag ? "1" : "0";
						dataBinder.putLocal("jsNavIsOutOfDate", out);
						saveSiteConfigBinder(siteId, dataBinder);
					}
				}
			}
			finally
			{
				releaseSiteConfigDirectory();
			}
		}
		catch(ServiceException e)
		{
			e.getMessage();
			e.printStackTrace();
		}		
	}
	
	public static void reserveSiteConfigDirectory()
		throws ServiceException
	{
		try
		{
			m_siteConfigDirectorySync.lock();
		}
		// lock() is not expected to throw here
		catch(Exception e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * ReentrantLock.unlock() throws IllegalMonitorStateException if the calling thread does not
	 * hold the lock.
	 */
	public static void releaseSiteConfigDirectory()
	{
		m_siteConfigDirectorySync.unlock();
	}

	/**
	 * Never returns null. If reading fails, the exception is printed and the empty or partly
	 * filled binder is returned, so callers see a missing jsNavIsOutOfDate.
	 */
	static DataBinder loadSiteConfigBinder(String siteId)
	{
		DataBinder dataBinder = new DataBinder();
		try
		{			
			String strFileName = siteId + ".hda";
				
			String siteConfigDir = getSiteConfigDir();
			String strPath = siteConfigDir + strFileName;
				
			ResourceUtils.serializeDataBinder(siteConfigDir, strFileName, dataBinder, false, false);
		}
		catch(Exception e)
		{
			e.getMessage();
			e.printStackTrace();
		}
		return dataBinder;
	}

	/**
	 * A null binder deletes the site's ".hda" file instead of writing it. The directory is created
	 * first when absent.
	 */
	protected static void saveSiteConfigBinder(String siteId, DataBinder dataBinder)
         throws ServiceException
	{
		String strFileName = siteId + ".hda";

		String siteConfigDir = getSiteConfigDir();
		FileUtils.checkOrCreateDirectory(siteConfigDir, 2);
		String strPath = siteConfigDir + strFileName;

		if (dataBinder == null)
		{
			FileUtils.deleteFile(strPath);
		}
		else
		{
			ResourceUtils.serializeDataBinder(siteConfigDir, strFileName, dataBinder, true, true);
		}
	}

	/**
	 * Saves first, then drops the cached navigation result sets so they are rebuilt from the new
	 * DOM. If the save throws, the caches are kept.
	 */
	protected void setProjectOutOfDate(SiteInfo siteInfo)
         throws ServiceException
	{
		saveTempProjectFile(siteInfo);

		siteInfo.m_drsetSiteNav = null;
		siteInfo.m_drsetSiteNavContribOnly = null;
	}

	/**
	 * Writes the in-memory project DOM to the temp project file. The caller must already hold the
	 * "projectsDirReserve" lock. Each successful save refreshes m_lastWriteTime, the change
	 * monitor token, the initial-change file and the project change counter, then runs the
	 * JalviVexProjectChange filter.
	 */
	protected void saveTempProjectFile(SiteInfo siteInfo)
         throws ServiceException
	{
		assertLock("projectsDirReserve");
		String projectFilePath = getTempProjectFilePath(siteInfo.m_dDocName);
		File projectFile = new File(projectFilePath);
		long lastChange = projectFile.lastModified();
		//Check if file might have been altered independent of memory objects
		if (lastChange != 0 && (siteInfo.m_lastWriteTime != lastChange))
		{
			SystemUtils.trace("jalvivex", "Write Fault - Project: " + siteInfo.m_dDocName + " Current: " + siteInfo.m_lastWriteTime + " Found: " + lastChange + ".");
			generateWriteFaultInfo(siteInfo);
			SubjectManager.notifyChanged("ss_projectchange");
			String msg = LocaleUtils.encodeMessage("csProjectWriteFault", null,
				siteInfo.m_siteId, siteInfo.m_dDocName);
			m_service.createServiceException(null, msg);
		}
		
		String projectsDir = getTempProjectsPath();
		String strPathBase = projectsDir + siteInfo.m_dDocName;
		// Writing to a ".tmp" file and renaming it over the project file keeps a half-written DOM
		// from replacing the previous file.
		String tempProjectFilePath = strPathBase + ".tmp";

		int retrySaveCounter = 0;		
		
		long tsStartTime = System.currentTimeMillis();
		long tsLastTryTime = tsStartTime;
		long lastModifiedBeforeWrite = projectFile.lastModified();
		
		// The outer loop repeats the whole write if the file's modified time has not moved. This
		// makes each save show up as a timestamp change. Retries sleep one second and stop once
		// five seconds have passed since the first attempt.
		while (true)
		{
			if (retrySaveCounter > 0)
			{
				threadSleep(1000);
			}
			int retryWriteCounter = 1;
			// Up to four write attempts (cnt 0 to 3), 500 ms apart. The fourth failure is rethrown
			// as a ServiceException.
			for (int cnt = 0; retryWriteCounter != 0; cnt++)
			{
				retryWriteCounter = 0;
				try
				{
					saveDomToFile(siteInfo.m_projectDom, tempProjectFilePath);
					FileUtils.renameFileEx(new File(tempProjectFilePath), projectFile, true);	
					siteInfo.m_lastWriteTime = projectFile.lastModified();						
				}
				catch (Exception e)
				{
					if (cnt >= 3)
					{
						throw new ServiceException(e);
					}
					else
					{
						retryWriteCounter = 1;
						threadSleep(500);
					}
				}
			}

			retrySaveCounter++;
			
			// Rewrite while the file timestamp has not changed, for up to five seconds
			long tsCurTime = System.currentTimeMillis();
			// A lastModifiedBeforeWrite of 0 means the file did not exist before this save, so any
			// new timestamp counts as a change and no rewrite is done.
			if ((lastModifiedBeforeWrite > 0) &&
				(lastModifiedBeforeWrite == siteInfo.m_lastWriteTime) &&
				(tsCurTime - tsStartTime < 5000))
			{
				continue;
			}
			
			
			String oldChangeMonitorToken = siteInfo.m_changeMonitorToken;				
			
			// Within one request, the first saved token is kept as ssOldChangeMonitorToken. It is
			// replaced only when the request's ssChangeMonitorToken differs from the current one.
			if (m_binder.getLocal("ssOldChangeMonitorToken") == null)
			{
				m_binder.putLocal("ssOldChangeMonitorToken", oldChangeMonitorToken);				
			}
			else
			{
				String monitorToken = m_binder.getLocal("ssChangeMonitorToken"); 
				if (monitorToken != null &&
					!monitorToken.equals(siteInfo.m_changeMonitorToken))
				{
					m_binder.putLocal("ssOldChangeMonitorToken", oldChangeMonitorToken);
				}
			}
			
			long changeMonitorToken;
			// The token is the project file checksum, so it changes only when the content does. If
			// the checksum fails, a random value is used instead.
			changeMonitorToken = computeChangeMonitorToken(projectFilePath);
			siteInfo.m_changeMonitorToken = "" + changeMonitorToken;

			if (!oldChangeMonitorToken.equals(siteInfo.m_changeMonitorToken))
			{
			}
			
			addSiteChangeTokenToBinder(siteInfo);
			
			setInitialChangeFile(siteInfo.m_dDocName);
			updateProjectChangeCounter(true);
			if (SystemUtils.isActiveTrace("jalvivex-timestamps"))
			{
				String changeFileName = getChangeFilePath();
				File changeFile = new File(changeFileName);
				SystemUtils.trace("jalvivex-timestamps", "Updating time stamp for '" + changeFileName + "' to " + changeFile.lastModified());
			}
			// Filter failures are dumped, not propagated, because the file is already saved. Only
			// the project path is removed afterwards; the site id and doc name stay in the binder.
			try 
			{
				m_binder.putLocal("JalviVex_siteId", siteInfo.m_siteId);
				m_binder.putLocal("JalviVex_dDocName", siteInfo.m_dDocName);
				m_binder.putLocal("JalviVex_projectFilePath", projectFilePath);
				Node projectRootNode = getProjectRootNode(siteInfo);
				String external = getNodePropertyAllowMissing(projectRootNode, "external");
				if (external != null)
				{
					m_binder.putLocal("JalviVex_external", external);
				}
				PluginFilters.filter("JalviVexProjectChange", m_service.getWorkspace(), m_binder, m_service);
			}
			catch (Exception e)
			{
				SystemUtils.dumpException(null, e);
			}
			finally
			{
				m_binder.removeLocal("JalviVex_projectFilePath");
			}
			break;
		}					
	}

	public static void threadSleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
	}

	protected long computeChangeMonitorToken(String projectFilePath)
	{
		long changeMonitorToken = 0;	

		try
		{
			changeMonitorToken = SSCommon.computeFileChecksum(projectFilePath);
		}
		catch(Exception e)
		{
				e.printStackTrace();
				changeMonitorToken =  (new Random(System.currentTimeMillis())).nextLong();
		}
		
		return changeMonitorToken;		
	}
	
	/**
	 * The file is only touched when absent, so its timestamp records the first change after it was
	 * last removed. Later saves leave it alone.
	 */
	void setInitialChangeFile(String dDocName)
		throws ServiceException
	{
		String initialChangeTimestampFilePath = getTempProjectInitialChangeTimeFilePath(dDocName);
		File initialChangeFile = new File(initialChangeTimestampFilePath);
	
		if(! initialChangeFile.exists())
		{
			FileUtils.touchFile(initialChangeTimestampFilePath);
			if (SystemUtils.isActiveTrace("jalvivex-timestamps"))
			{
				SystemUtils.trace("jalvivex-timestamps", "Updated time stamp for '" + initialChangeTimestampFilePath + "' to " + initialChangeFile.lastModified());
			}
		}
	}

	/**
	 * The stream is closed in the finally block even when the transform fails. Close errors are
	 * only dumped.
	 */
	public static void saveDomToFile(Document dom, String strFilePath) throws ServiceException
	{
		FileOutputStream fileOut = null;
		try
		{
			fileOut = new FileOutputStream(strFilePath);
			saveDom(dom, new StreamResult(fileOut));
		}
		catch(Exception e)
		{
			SystemUtils.dumpException(null, e);
			throw new ServiceException(e);
		}
		finally
		{
			if (fileOut != null)
			{
				try
				{
					fileOut.close();
				}
				catch(Exception ce)
				{
					SystemUtils.dumpException(null, ce);
				}
			}
			fileOut = null;
		}
	}

	public static void saveDom(Node node, StreamResult outStream) throws ServiceException 
	{
		saveDom(node, outStream, false);
	}

	/**
	 * Omitting the declaration also turns indenting off, overriding the "indent" value set just
	 * before. The indent-amount key is processor-specific, so it is skipped where unsupported.
	 */
	public static void saveDom(Node node, StreamResult outStream, 
							   boolean bOmitXMLDeclaration) throws ServiceException 
	{
		Transformer transformer = null;
		try
		{
			transformer =
			  TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty("indent", "yes");
			if (bOmitXMLDeclaration)
			{
				transformer.setOutputProperty("omit-xml-declaration", "yes");
				transformer.setOutputProperty("method", "xml");
				transformer.setOutputProperty("indent", "no");
			}
			try
			{
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");				
			} 
			catch (IllegalArgumentException iae)
			{
				//we just don't set it if the transformer doesn't support it
			}
			transformer.transform(new DOMSource (node), outStream);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ServiceException(e);
		}
	}

	/**
	 * The first action parameter names the result set. With no parameter, nothing is added.
	 */
	public void getProjectsStatesResultSet()
		throws ServiceException, DataException
	{
		if (m_currentAction.getNumParams() > 0)
		{
			String projectsStatesResultSetName = m_currentAction.getParamAt(0);
			if (projectsStatesResultSetName != null)
			{
				ResultSet rsetProjectsStates = getProjectsStatesResultSetEx();				
				m_binder.addResultSet(projectsStatesResultSetName, rsetProjectsStates);
			}
		}
	}
	
	/**
	 * Parameter 0 names the in-memory stopped-site list. Parameter 1 names the stopped-site log,
	 * which is read under the projects directory lock and added only when it loads.
	 */
	public void getStoppedSitesResultSet()
		throws ServiceException, DataException
	{
		int paramCnt = m_currentAction.getNumParams();
		
		if (paramCnt >= 1)
		{
			String stoppedSitesResultSetName = m_currentAction.getParamAt(0);
			if (stoppedSitesResultSetName != null)
			{
				DataResultSet rsetStoppedSites = 
					new DataResultSet(new String[] 
						{ 	"siteId",
							"siteLabel",
							"projectDocName"
						});				

				reserveSiteInfoMap(false);
				try
				{
					Enumeration eStoppedSites = m_htStoppedSiteIdToStoppedSiteInfo.elements();
					while (eStoppedSites != null && eStoppedSites.hasMoreElements())
					{
						StoppedSiteInfo stoppedSiteInfo = (StoppedSiteInfo)eStoppedSites.nextElement();
						Vector row = rsetStoppedSites.createEmptyRow();
						row.setElementAt(stoppedSiteInfo.m_siteId, 0);
						row.setElementAt(stoppedSiteInfo.m_siteLabel, 1);
						row.setElementAt(stoppedSiteInfo.m_dDocName, 2);
						rsetStoppedSites.addRow(row);
					}
				}
				finally
				{
					releaseSiteInfoMap(false);
				}
				m_binder.addResultSet(stoppedSitesResultSetName, rsetStoppedSites);
			}
		}
		if (paramCnt >= 2)
		{
			String stoppedSitesLogName = m_currentAction.getParamAt(1);
			if (stoppedSitesLogName != null)
			{
				DataResultSet rsetStoppedSitesLog = null;
				reserveProjectsDirectory();			
				try
				{
					rsetStoppedSitesLog = loadStoppedSites();
				}
				finally
				{
					releaseProjectsDirectory();
				}			
				if (rsetStoppedSitesLog != null)
				{
					m_binder.addResultSet(stoppedSitesLogName, rsetStoppedSitesLog);
				}			
			}
		}
	}
	
	/**
	 * Diagnostics only; this never throws. It copies the request binder plus one project-state row
	 * into "writeFault.dat", overwriting the previous copy, unless SSSaveWriteFaultInfo (default
	 * true) is false.
	 */
	public void generateWriteFaultInfo(SiteInfo siteInfo)
	{
		try
		{
			DataResultSet drsetProjectsState = getProjectStatesResultSet();

			Vector singleProjectState = getProjectStateResultSetRow(siteInfo, drsetProjectsState);
			drsetProjectsState.addRow(singleProjectState);
			DataBinder dbWriteFaultInfo = new DataBinder();
			dbWriteFaultInfo.merge(m_binder);
			dbWriteFaultInfo.addResultSet("ProjectsState", drsetProjectsState);
			
			if (SharedObjects.getEnvValueAsBoolean("SSSaveWriteFaultInfo", true))
			{
				try
				{
					String strFileName = "writeFault.dat";
					ResourceUtils.serializeDataBinder(getSiteConfigDir(), strFileName, dbWriteFaultInfo, true, true);
				}
				catch(ServiceException e)
				{
					String msg = LocaleUtils.encodeMessage("csErrorSavingWriteFaultInfo", null);
					SystemUtils.errorEx(e, msg, "jalvivex");
				}
			}
		}
		catch(Exception e)
		{
			SystemUtils.dumpException(null, e);
		}		
	}
	
	/**
	 * One row per site. A site that cannot be reserved is logged and left out, not fatal.
	 */
	public ResultSet getProjectsStatesResultSetEx()
		throws ServiceException
	{
		DataResultSet drsetProjectsStates = getProjectStatesResultSet();
		Vector siteIds = getAllSiteIds();
		
		for (int i = 0; i < siteIds.size(); i++)
		{
			String siteId = (String)siteIds.elementAt(i);
			try
			{
				SiteInfo siteInfo = reserveSiteInfo(siteId, false, m_workspace, true);
				try
				{
					Vector singleProjectState = 
						getProjectStateResultSetRow(siteInfo, drsetProjectsStates);
					drsetProjectsStates.addRow(singleProjectState);				
				}
				finally
				{
					releaseSiteInfo(siteInfo, false);
				}
			}
			catch(ServiceException e)
			{
				String errMsg = LocaleUtils.encodeMessage("csErrorGeneratingWriteFaultInfo", null, siteId);
				SystemUtils.errorEx(e, errMsg, "jalvivex");
			}
		}
		
		return drsetProjectsStates;
	}
	
	/**
	 * Column positions must match the indexes used in getProjectStateResultSetRow.
	 */
	public DataResultSet getProjectStatesResultSet()
	{
		DataResultSet drsetProjectsState = 
			new DataResultSet(new String[] 
			{ 
				//0
				"siteId", 
				//1
				"siteLabel", 
				//2
				"dDocName",
				//3
				"dRevClassID",
				//4
				"nodeCount",
				//5
				"nextNodeId",
				//6
				"lastWriteTime",
				//7
				"lastWriteTime2",
				//8
				"xmlFileExists",
				//9
				"xmlFileTimestamp",
				//10
				"xmlFileTimestamp2",
				//11
				"oodFileExists",
				//12
				"oodFileTimestamp",
				//13
				"oodFileTimestamp2",
				//14
				"currentTime",
				//15
				"currentTime2",
				//16
				"ssChangeMonitorToken",
				//17
				"isOnDemand",
			});
		return drsetProjectsState;		
	}

	/**
	 * Missing values leave their columns empty. An exception stops filling, and the partial row is
	 * still returned. A missing file gives timestamp 0, which is formatted as the epoch.
	 */
	public Vector getProjectStateResultSetRow(SiteInfo siteInfo, DataResultSet drsetProjectsStates)
	{
		Vector singleProjectState = drsetProjectsStates.createEmptyRow();

		try
		{
			singleProjectState.setElementAt(siteInfo.m_siteId, 0);
			String siteLabel = getSiteLabelAllowMissing(siteInfo);
			if (siteLabel != null)
			{
				singleProjectState.setElementAt(siteLabel, 1);
			}
			singleProjectState.setElementAt(siteInfo.m_dDocName, 2);
			if (siteInfo.m_dRevClassID != null)
			{
				singleProjectState.setElementAt(siteInfo.m_dRevClassID, 3);
			}
			singleProjectState.setElementAt("" + siteInfo.m_htNodeIdToNode.size(), 4);
			singleProjectState.setElementAt("" + siteInfo.m_nextNodeId, 5);
			singleProjectState.setElementAt("" + siteInfo.m_lastWriteTime, 6);
			singleProjectState.setElementAt(LocaleUtils.formatODBC(new Date(siteInfo.m_lastWriteTime)), 7);
			
			boolean bFileExists = false;
			String projectFilePath = getTempProjectFilePath(siteInfo.m_dDocName);
			int result = FileUtils.checkFile(projectFilePath, true, false);				
			if (result == 0) 
			{
				bFileExists = true;
			}
			singleProjectState.setElementAt((bFileExists ? "1" : "0"), 8);
			File projectFile = new File(projectFilePath);
			long timeStamp1 = projectFile.lastModified();
			singleProjectState.setElementAt("" + timeStamp1, 9);		
			singleProjectState.setElementAt(LocaleUtils.formatODBC(new Date(timeStamp1)), 10);		

			bFileExists = false;
			String initialChangeTimestampFilePath = getTempProjectInitialChangeTimeFilePath(siteInfo.m_dDocName);
			result = FileUtils.checkFile(initialChangeTimestampFilePath, true, false);				
			if (result == 0) 
			{
				bFileExists = true;
			}			
			singleProjectState.setElementAt((bFileExists ? "1" : "0"), 11);
			File initialChangeFile = new File(initialChangeTimestampFilePath);
			long timeStamp2 = initialChangeFile.lastModified();
			singleProjectState.setElementAt("" + timeStamp2, 12);	
			singleProjectState.setElementAt(LocaleUtils.formatODBC(new Date(timeStamp2)), 13);
			// timeStamp1 is reused here for the current time.
			timeStamp1 = System.currentTimeMillis();

			singleProjectState.setElementAt("" + timeStamp1, 14);	
			singleProjectState.setElementAt(LocaleUtils.formatODBC(new Date(timeStamp1)), 15);
			singleProjectState.setElementAt(siteInfo.m_changeMonitorToken, 16);
			singleProjectState.setElementAt((siteInfo.m_isOnDemand ? "1" : "0"), 17);
		}
		catch(Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
		return singleProjectState;		
	}		


	/**
	 * Phase one, under a read reservation, checks security and decides whether to take a global
	 * id. The global id is fetched after the reservation is released. Phase two takes a write
	 * reservation and checks security again, because the site may have changed in between.
	 */
	public void addNode()
		throws ServiceException, DataException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		String nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");
		String newNodeId = m_binder.getLocal("newNodeId");
		String newNodeLabel = m_binder.getLocal("newNodeName");
		
		boolean bUseGlobalCounter = false;
		if (newNodeLabel == null || newNodeLabel.length() == 0)
		{
			newNodeLabel = LocaleResources.getString("wwSSDefaultNewSectionName", m_service);
		}
		
		if (newNodeId == null)
		{
			SiteInfo siteInfo = reserveSiteInfo(siteId, false);
			try
			{
				Node parentNode = getNode(siteInfo, nodeId);
				
				verifyNodeSecurity(parentNode, 2);

				bUseGlobalCounter = useGlobalNodeIdCounter(siteInfo);
			}
			finally
			{
				releaseSiteInfo(siteInfo, false);
			}
			if (bUseGlobalCounter)
			{
				newNodeId = getNextNodeId();
			}
		}
		
		SiteInfo siteInfo = reserveSiteInfo(siteId, true);
		try
		{
			Node parentNode = getNode(siteInfo, nodeId);
				
			verifyNodeSecurity(parentNode, 2);

			Document projectDom = getProjectDom(siteInfo);
			if (projectDom != null)
			{
				
				if (newNodeId == null)
				{
					newNodeId = generateProjectBasedNodeId(siteInfo);
				}
				validateCustomNodePropertyValue("nodeId", newNodeId);
				// A site with its own nextNodeId counter only needs ids unique within the project.
				// Otherwise isNodeIdUnique is used instead.
				if (getSiteNodeCounter(siteInfo) != null)
				{
					if (siteInfo.m_htNodeIdToNode.containsKey(newNodeId))
					{
						String msg = LocaleUtils.encodeMessage("csNodeIdIsNotUnique", null, newNodeId);
						throw new ServiceException(msg);
					}
				}
				else if (!isNodeIdUnique(newNodeId))
				{
					String msg = LocaleUtils.encodeMessage("csNodeIdIsNotUnique", null, newNodeId);
					throw new ServiceException(msg);			
				}

				Element newNodeElement = projectDom.createElement("section");
				newNodeElement.setAttribute("nodeId", newNodeId);				
				newNodeElement.setAttribute("label", newNodeLabel);
				String urlPageName;
				Node rootNode = getProjectRootNode(siteInfo);
				if (rootNode != null)
				{
					urlPageName = getNodePropertyAllowMissing(rootNode, "defaultUrlPageName");
					if (urlPageName != null && urlPageName.length() != 0)
					{
						newNodeElement.setAttribute("urlPageName", urlPageName);
						m_binder.putLocal("urlPageName", urlPageName);
					}
				}
				// The node is registered in m_htNodeIdToNode before the save, so lookups by id see
				// it at once.
				Node newNode = parentNode.appendChild(newNodeElement);
				siteInfo.m_htNodeIdToNode.put(newNodeId, newNode);
				
				setProjectOutOfDate(siteInfo);
				
				m_binder.putLocal("newNodeId", newNodeId);				
				m_binder.putLocal("newNodeName", newNodeLabel);
			}
		}
		finally
		{
			releaseSiteInfo(siteInfo, true);
		}
		
		setJSOutOfDateFlag(siteId, true);
		
		PluginFilters.filter("JalviVexAddNode", 
			m_service.getWorkspace(), m_binder, m_service);

		if (newNodeId != null)
		{
			setAddedNodeProperties(siteId, newNodeId);
		}
	}

	/**
	 * Reads property0/value0, property1/value1, and so on, stopping at the first missing property.
	 * rowsProcessed is set even on failure and counts the pairs applied before it.
	 * ssOldChangeMonitorToken is put back so the value from before these updates remains.
	 */
	protected void setAddedNodeProperties(String siteId, String nodeId)
		throws ServiceException
	{
		int paramIndex;
		String oldChangeMonitorToken = m_binder.getLocal("ssOldChangeMonitorToken");
		paramIndex = 0;
		try
		{
			DataBinder binder = null;
			String property = null;
			String value = null;
			for (; (property = m_binder.getLocal("property" + paramIndex)) != null; paramIndex++)
			{
				value = m_binder.getLocal("value" + paramIndex);				
				
				binder = new DataBinder();					
				
				binder.putLocal("siteId", siteId);
				binder.putLocal("nodeId", nodeId);
				binder.putLocal("property", property);
				// A missing value leaves "value" out of the per-property binder.
				if (value != null)
				{
					binder.putLocal("value", value);
				}
				setNodePropertyEx(binder);
			}
		}
		finally
		{
			m_binder.putLocal("rowsProcessed", "" + paramIndex);
			if (oldChangeMonitorToken != null)
			{
				m_binder.putLocal("ssOldChangeMonitorToken", oldChangeMonitorToken);
			}
		}
	}
	
	protected String getSiteNodeCounter(SiteInfo siteInfo)
		throws ServiceException
	{
		String siteNodeCounter = null;
		Node rootNode = getProjectRootNode(siteInfo);
		if (rootNode != null)
		{
			siteNodeCounter = getNodePropertyAllowMissing(rootNode, "nextNodeId");
		}
		return siteNodeCounter;
	}
	
	/**
	 * The global counter is used only when the project root has no nextNodeId and
	 * SSGenerateUniqueNodeIds (default true) is set.
	 */
	protected boolean useGlobalNodeIdCounter(SiteInfo siteInfo)
		throws ServiceException
	{
		boolean bUseGlobal = false;
		
		String strNextCounter = getSiteNodeCounter(siteInfo);
		if ((strNextCounter == null || strNextCounter.length() == 0) && SharedObjects.getEnvValueAsBoolean("SSGenerateUniqueNodeIds", true))
		{
			bUseGlobal = true;
		}
		
		return bUseGlobal;
	}
	
}
