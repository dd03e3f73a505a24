package jalvivex;
import intradoc.common.DynamicHtmlMerger;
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
import intradoc.resource.ResourceUtils;
import intradoc.server.DirectoryLocator;
import intradoc.server.ServiceHandler;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides basic functionality for generating navigation scripts and data for a site
 * hierarchy, and for managing the overall structure of a site hierarchy.
 */ 

public class SSHierarchyServiceHandler extends ServiceHandler 
{
    static final String[] SS_SITE_ASSETS_FIELD_NAMES = { "Type", "Spec", "ssTargetNodeId" };
    static Hashtable m_htStoppedSiteIdToStoppedSiteInfo = new Hashtable();

    public class NodeIdCollectorHierarchyCallback implements HierarchyWalkerCallback
    {
        Vector m_vNodeIds = null;

        NodeIdCollectorHierarchyCallback (Vector vNodeIds)
        {
            super();
            m_vNodeIds = vNodeIds;
        }   
        
        public int finishLevel (int iCurrentLevel)
        throws ServiceException
        {
            return 0;
        }

        public void finish()
        {
        }

        public int callback (   Node theNode,
                                String sNodePath,
                                int iCurrentLevel,
                                int iOrdinal)
        throws ServiceException
        {
            if (theNode == null)
            {
                return 0;
            }
            
            String sNodeId = getNodePropertyAllowMissing (theNode, "nodeId");            
            if (sNodeId != null)
            {
                m_vNodeIds.add (sNodeId);
            }
            
            return 0;
        }   
    }

    public interface HierarchyWalker
    {
        int walk (Node theNodeStart)
        throws ServiceException;
        
        void setCallback (HierarchyWalkerCallback callback);
    }

    //support for "stopped sites".
    //***********************************************************************************

    public static class StoppedSiteInfo
    {
        String
            m_siteId = null,
            m_siteLabel = null,
            m_dDocName = null,
            m_stoppedErrorPageDocName = null;
    }
    protected DataResultSet loadStoppedSites()
    throws ServiceException
    {
        Object oLock = null;
        try
        {
            assertLock ("projectsDirReserve");

            DataBinder binder = new DataBinder();
            DataResultSet drsetStoppedSites = null;
            if (ResourceUtils.serializeDataBinder (  getTempProjectsPath(), 
                                                        "stopped_sites.hda", 
                                                        binder, 
                                                        false, 
                                                        false))
            {
				drsetStoppedSites = (DataResultSet)binder.getResultSet ("StoppedSites");
            }
            else
            {
                drsetStoppedSites = new DataResultSet (new String[] { "siteId", "siteLabel" });
            }
    
            return drsetStoppedSites;
        }
        catch (ServiceException ex)
        {
            ex.printStackTrace();
			SystemUtils.error (ex, LocaleUtils.encodeMessage ("csFailedToLoadStoppedSites", null, ex.getMessage()));
            throw ex;
        }
    }   
    protected void saveStoppedSites (DataResultSet drsetStoppedSites)
    throws ServiceException
    {
        try
        {
            assertLock ("projectsDirReserve");

            DataBinder binder = new DataBinder();
            binder.addResultSet ("StoppedSites", drsetStoppedSites);
    
            ResourceUtils.serializeDataBinder ( getTempProjectsPath(), 
                                                "stopped_sites.hda", 
                                                binder, 
                                                true, 
                                                false);
        }
        catch (ServiceException ex)
        {
            ex.printStackTrace();
			SystemUtils.error (ex, LocaleUtils.encodeMessage ("csFailedToSaveStoppedSites", null, ex.getMessage()));
            throw ex;
        }
    }   
    public static StoppedSiteInfo getStoppedSiteInfo (String sSiteId)
    {
        StoppedSiteInfo ssinfo = null;

        if (    (sSiteId != null)
        &&      (sSiteId.length() > 0))
        {
            String sLowercaseSiteId = sSiteId.toLowerCase();
            ssinfo = (StoppedSiteInfo)m_htStoppedSiteIdToStoppedSiteInfo.get (sLowercaseSiteId);
        }

        return ssinfo;
    }



    //navigation script generation methods
    //*********************************************************************

    public void autoGenerateNavJS()
    throws ServiceException
    {   
        if (StringUtils.convertToBool ((String)m_binder.getLocal ("autoGenerateNav"), false) == false)
        {
            return;
        }
        String sSiteId = (String)m_binder.getLocal ("siteId");
        generateNavJS (sSiteId, false);    //do not verify security - autogeneration process, no user
    }

    public void generateNavJS()
    throws ServiceException
    {        
        String sSiteId = (String)m_binder.getLocal ("siteId");
        generateNavJS (sSiteId, true);   //verify security - invoked explicitly by UI
    }

    public void generateNavJS (String sSiteId, boolean bVerifySecurity)
    throws ServiceException
    {
        SiteInfo siteInfo = null;
        boolean bReadOnlyLockReserved = false;
        try
        {
            siteInfo = reserveSiteInfo (sSiteId, false);  //read-only
            bReadOnlyLockReserved = true;

            if (bVerifySecurity)
            {
                Node theRootNode = getHierarchyRootNode (siteInfo);
                verifyNodeSecurity (theRootNode, 2);
            }

            //generate the navigation JS functions that are used by the node-specific data scripts
            generateNavJSFunctions (siteInfo);

            //generate a "sitenavigation.js" script, and store it in its well-defined place
            generateNavJS (siteInfo, null);

            //in addition to the script, generate the equivalent XML and HDA data for the site.
            generateNavXml (siteInfo, null);
            generateNavHda (siteInfo, null, true);    //contributor-only node-set
            generateNavHda (siteInfo, null, false);   //non-contributor-only node-set
        }
        finally
        {
            if (bReadOnlyLockReserved)
            {
                releaseSiteInfo (siteInfo, false);

                siteInfo = null;
                bReadOnlyLockReserved = false;
            }
        }

        //now that the navigation data has been regenerated, discard the cached
        //navigation result sets.
        //Do this using a write-lock.
        boolean bWriteLockReserved = false;
        try
        {
            siteInfo = reserveSiteInfo (sSiteId, true);  //write
            bWriteLockReserved = true;

            siteInfo.m_drsetSiteNav = null;
            siteInfo.m_drsetSiteNavContribOnly = null;
        }
        finally
        {
            if (bWriteLockReserved)
            {
                releaseSiteInfo (siteInfo, true); //write
                siteInfo = null;
                bWriteLockReserved = false;
            }
        }
    }   

    /**
     * The "sitenavigationfunctions.js" script file contains the JavaScript functions
     * that are used by the generated node data script.
     */
    protected void generateNavJSFunctions (SiteInfo siteInfo)
    throws ServiceException
    {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try
        {
            String sSiteDataDirPath = SSCommon.getSiteWeblayoutDir (siteInfo.m_siteId);
            FileUtils.checkOrCreateDirectory (sSiteDataDirPath, 2);

            //generate the function-based definitions script
            String sTempFunctionsFilePath = sSiteDataDirPath + "_temp_" + "sitenavigationfunctions.js";
            String sPermanentFunctionsFilePath = sSiteDataDirPath + "sitenavigationfunctions.js";

            Node projectRootNode = getProjectRootNode (siteInfo);
            String sSiteType = getNodePropertyAllowMissing (projectRootNode, "siteType");
            if (    (sSiteType != null)
            &&      (sSiteType.length() > 0))
            {
                m_binder.putLocal ("siteType", sSiteType);
            }

            fos = new FileOutputStream (sTempFunctionsFilePath);
            osw = new OutputStreamWriter (fos);
  
            Object oLock = null;
            try
            {
                DynamicHtmlMerger merger = (DynamicHtmlMerger)m_service.getPageMerger();
                String sFunctionsScriptResourceValue = merger.evaluateResourceInclude ("ss_sitenavigation_functions");
                if (sFunctionsScriptResourceValue != null)
                {
                    osw.write (sFunctionsScriptResourceValue);
                }
            }
            catch (IOException ioEx)
            {
                ioEx.printStackTrace();
                throw new ServiceException (ioEx);
            }
            catch (IllegalArgumentException ex)
            {
                throw new ServiceException (ex);
            }

            //close the stream now to flush and free resource.
            osw.close(); osw = null;
  
            FileUtils.renameFileEx (new File (sTempFunctionsFilePath), 
                new File (sPermanentFunctionsFilePath), true);
        }
        catch (IOException ioEx)
        {
            throw new ServiceException (ioEx);
        }
        finally
        {
            try
            {
                if (osw != null)
                {
                    osw.close(); osw = null;
                }
                if (fos != null)
                {
                    fos.close(); fos = null;
                }
            }
            catch (IOException ioEx)
            {
                throw new ServiceException (ioEx);
            }
        }   
    }   

    /**
     * The "sitenavigation.js" script file contains the literal definitions of all nodes in the site;
     * once generated, a site's hierarchy will be available to a client browser.
     */
    protected void generateNavJS (SiteInfo siteInfo, HierarchyWalker walker) 
    throws ServiceException
    {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
  
        try
        {
    	    String sSiteDataDirPath = SSCommon.getSiteWeblayoutDir (  siteInfo.m_siteId );
            FileUtils.checkOrCreateDirectory (sSiteDataDirPath, 2);

            //generate the navigation root script
            String sTempNavFilePath = sSiteDataDirPath + "_temp_" + "sitenavigation.js";
            String sPermanentNavFilePath = sSiteDataDirPath + "sitenavigation.js";
			
      	    //this is the URL by which the site navigation script will load - stick it into binder
      	    String sBaseWebRelativePath = SSCommon.getSiteWeblayoutUrl (siteInfo.m_siteId);
            String sSiteNavigationFilePath = sBaseWebRelativePath + "sitenavigation.js";
            m_binder.putLocal ("siteNavUrl", sSiteNavigationFilePath);
         
		    //the root section of the hierarchy.
        	Node theNodeRoot = getHierarchyRootNode (siteInfo);
            
            //the root node must be active.
            boolean bRootNodeActive = StringUtils.convertToBool (getNodePropertyAllowMissing (theNodeRoot, "active"), false);
            if (bRootNodeActive == false)
            {
                String sErrorMsg = LocaleUtils.encodeMessage ("csRootNodeNotActive", null);
                throw new ServiceException (sErrorMsg);
            }
            
      	    fos = new FileOutputStream (sTempNavFilePath);
      	    osw = new OutputStreamWriter (fos);
      	    bw = new BufferedWriter (osw);

            Object oLock = null;
            try
            {
                DynamicHtmlMerger merger = (DynamicHtmlMerger)m_service.getPageMerger();
                String sJSHeaderResourceValue = merger.evaluateResourceInclude ("ss_sitenavigation_js_header");
                if (sJSHeaderResourceValue != null)
                {
                    bw.write (sJSHeaderResourceValue);
                }
            }
            catch (IOException ioEx)
            {
                ioEx.printStackTrace();
                throw new ServiceException (ioEx);
            }
            catch (IllegalArgumentException ex)
            {
                throw new ServiceException (ex);
            }

            //by default, use the standard hierarchy walker.
            if (walker == null)
            {
                walker = new StandardHierarchyWalker (null, false);
            }
    
            walker.setCallback (new NavScriptJSGeneratorHierarchyCallback (   siteInfo,  bw,
																			    "g_navNode_Root",	//root node object var name
																				"g_navNode"));	//all other nodes object var name
        
            walker.walk (theNodeRoot);

      	    //flush output stream, close it.
            bw.close(); bw = null;

            //pass the temp file path so that filters can read the data, if desired.
            m_service.setCachedObject ("navJSTempFilePath", sTempNavFilePath);
            
            //make the site id available to filters.
            m_binder.putLocal ("siteId", siteInfo.m_siteId );
            PluginFilters.filter ("SSAfterGenerateSiteNavJS", m_service.getWorkspace(), m_binder, m_service);

            FileUtils.renameFileEx (new File (sTempNavFilePath), new File (sPermanentNavFilePath), true);  //replace

        }
        catch (DataException dex)
        {
            throw new ServiceException (dex);
        }
        catch (IOException ioEx)
        {
            throw new ServiceException (ioEx);
        }
        finally
        {
            try
            {
                if (bw != null)
                {
                    bw.close(); bw = null;
                }
                if (osw != null)
                {
                    osw.close(); osw = null;
                }
                if (fos != null)
                {
                    fos.close(); fos = null;
                }
            }
            catch (IOException ioEx)
            {
                throw new ServiceException (ioEx);
            }
        }   
        
        //mark the navigation script as up to date.
        setJSOutOfDateFlag (siteInfo.m_siteId, false);
    }
  
    protected void generateNavXml (SiteInfo siteInfo, HierarchyWalker walker) 
    throws ServiceException
    {
        try
        {
    	    String sSiteDataDirPath = SSCommon.getSiteWeblayoutDir (  siteInfo.m_siteId );
            FileUtils.checkOrCreateDirectory (sSiteDataDirPath, 2);

            String sPermanentNavFilePath = sSiteDataDirPath + "sitenavigation.xml";
			
		    //the root section of the hierarchy.
        	Node theNodeRoot = getHierarchyRootNode (siteInfo);
            
            //the root node must be active.
            boolean bRootNodeActive = StringUtils.convertToBool (getNodePropertyAllowMissing (theNodeRoot, "active"), false);
            if (bRootNodeActive == false)
            {
                String sErrorMsg = LocaleUtils.encodeMessage ("csRootNodeNotActive", null);
                throw new ServiceException (sErrorMsg);
            }

            //by default, use the standard hierarchy walker.
            if (walker == null)
            {
                walker = new StandardHierarchyWalker (null, false);
            }
    
            PluginFilters.filter ("SSBeforeGenerateSiteNavXml", m_service.getWorkspace(), m_binder, m_service);

            boolean bIncludeInactiveNodes =  SharedObjects.getEnvValueAsBoolean ("SSIncludeInactiveNodesInNavXML", false);
            bIncludeInactiveNodes = StringUtils.convertToBool ((String)m_binder.getLocal ("IncludeInactiveNodes"), bIncludeInactiveNodes);

            NavScriptXmlDomGeneratorCallback callback = new NavScriptXmlDomGeneratorCallback (  siteInfo,
                                                                                               bIncludeInactiveNodes);            
            
            walker.setCallback (callback);            
            walker.walk (theNodeRoot);

            m_service.setCachedObject ("SSNavXmlDom", callback.m_domDoc);
           
            PluginFilters.filter ("SSAfterGenerateSiteNavXml", m_service.getWorkspace(), m_binder, m_service);

            String sNavXmlTempFileName = (DataBinder.getNextFileCounter()) + ".xml";
            String sNavXmlTempFilePath = SSCommon.getSiteWeblayoutDir (siteInfo.m_siteId) + sNavXmlTempFileName;
            m_binder.addTempFile (sNavXmlTempFilePath);

            saveDomToFile (   callback.m_domDoc,
                              sNavXmlTempFilePath);

            FileUtils.renameFileEx (  new File (sNavXmlTempFilePath), 
                                      new File (sPermanentNavFilePath), 
                                      true);  //replace
        }
        catch (DataException dex)
        {
            throw new ServiceException (dex);
        }
    }  
    protected void generateNavHda (   SiteInfo siteInfo, 
                                      HierarchyWalker walker, 
                                      boolean bContributorOnlyNodeSet) 
    throws ServiceException
    {
        try
        {
    	    String sSiteDataDirPath = SSCommon.getSiteWeblayoutDir (  siteInfo.m_siteId );
            FileUtils.checkOrCreateDirectory (sSiteDataDirPath, 2);

            String sSiteNavHdaFileName = bContributorOnlyNodeSet ?
                                            "sitenavigation_co.hda" :
                                            "sitenavigation.hda";
            
            String sSiteNavHdaTempFileName = "_temp_" + sSiteNavHdaFileName;
			
		    //the root section of the hierarchy.
        	Node theNodeRoot = getHierarchyRootNode (siteInfo);
            
            //the root node must be active.
            boolean bRootNodeActive = StringUtils.convertToBool (getNodePropertyAllowMissing (theNodeRoot, "active"), false);
            if (bRootNodeActive == false)
            {
                String sErrorMsg = LocaleUtils.encodeMessage ("csRootNodeNotActive", null);
                throw new ServiceException (sErrorMsg);
            }

            //by default, use the standard hierarchy walker.
            if (walker == null)
            {
                walker = new StandardHierarchyWalker (null, false);
            }
    
            PluginFilters.filter ("SSBeforeGenerateSiteNavResultSet", m_service.getWorkspace(), m_binder, m_service);
            
            //the global env value is the default; the request may override it.
            boolean bIncludeInactiveNodes =  SharedObjects.getEnvValueAsBoolean ("SSIncludeInactiveNodesInNavResultSet", false);
            bIncludeInactiveNodes = StringUtils.convertToBool ((String)m_binder.getLocal ("IncludeInactiveNodes"), bIncludeInactiveNodes);
            
            NavScriptResultSetGeneratorHierarchyCallback callback = new NavScriptResultSetGeneratorHierarchyCallback (  siteInfo,
                                                                                                bContributorOnlyNodeSet,
                                                                                                bIncludeInactiveNodes);     

            walker.setCallback (callback);            
            walker.walk (theNodeRoot);

            m_service.setCachedObject ("SSNavResultSet", callback.m_navResultSet);
            
            PluginFilters.filter ( "SSAfterGenerateSiteNavResultSet", 
                                    m_service.getWorkspace(), 
                                    m_binder, 
                                    m_service);

            DataBinder binder = new DataBinder();
            binder.addResultSet (   "JalviVexNavNodes", 
                                    callback.m_navResultSet);

            ResourceUtils.serializeDataBinder ( sSiteDataDirPath,
                                                sSiteNavHdaTempFileName,
                                                binder, 
                                                true, 
                                                false);

            FileUtils.renameFileEx (  new File (sSiteDataDirPath + sSiteNavHdaTempFileName), 
                                      new File (sSiteDataDirPath + sSiteNavHdaFileName), 
                                      true);  //replace
        }
        catch (DataException dex)
        {
            throw new ServiceException (dex);
        }
    }

    /**
     * Writes the node's custom properties that are exposed in the navigation data, either as
     * attributes of an element, or as name-value pairs to a writer.
     */
	protected void writeCustomNodeProperties (  Object oOutput,
                                                SiteInfo siteInfo,
								                Node theNode,
                                                boolean bUseXmlEncoding)
    throws IOException
    {
		Writer bw = null;
		Element elNode = null;
		if (oOutput instanceof BufferedWriter)
		{
			bw = (BufferedWriter)oOutput;
		}
		else if (oOutput instanceof Element)
		{
			elNode = (Element)oOutput;
		}

        //for each exposed custom property, we generate one (1) name-value pair.
        NamedNodeMap mapPropertyNodes = theNode.getAttributes();
          
        int iPropertyCount = mapPropertyNodes.getLength();
        for (int iProperty = 0; iProperty < iPropertyCount; ++iProperty)
        {
          Node nodeProperty = mapPropertyNodes.item (iProperty);
          String sPropertyName = nodeProperty.getNodeName();

          if (SSCustomProperties.exposeInNavJS (sPropertyName))
		  {
			  String sPropertyValue = nodeProperty.getNodeValue();
			  sPropertyValue = evaluateCustomPropertyValue (  siteInfo, 
													          sPropertyName,	
													          sPropertyValue);

			  if (elNode != null)
			  {
				  elNode.setAttribute (sPropertyName, sPropertyValue);	 
			  }
			  else if (bUseXmlEncoding)
			  {
				  bw.write (" " + SSCommon.encodeXmlEscapeSequence (sPropertyName) + "=\"" + SSCommon.encodeXmlEscapeSequence (sPropertyValue) + "\"");	
			  }
			  else
			  {
                  //write out the name-value pair in the format - Name==Value
				  bw.write ( ",'" + SSCommon.encodeStringAsJavaScript (sPropertyName, true) + "==" 
                      + SSCommon.encodeStringAsJavaScript (sPropertyValue, true) + "'");
			  }
		  }
        }
    }

    //node-related content declaration.
    //*********************************************************************

    /**
     * Returns all "declared pages" (ie. "site assets") declared in a given node.
     */ 
    public void getNodeDeclaredPages() throws ServiceException
    {
        SiteInfo siteInfo = null;
        boolean bReadOnlyLockReserved = false;
        try
        {
            siteInfo = reserveSiteInfo ((String)m_binder.getLocal ("siteId"), false);  //read-only
            bReadOnlyLockReserved = true;

            Node theNode = getNode (   siteInfo, 
                                       (String)m_binder.getLocal ("nodeId"));
            verifyNodeSecurity (theNode, 1);
    
            ResultSet rsetDeclaredPages = getNodeDeclaredPages (theNode);
            if (rsetDeclaredPages == null)
            {
                rsetDeclaredPages = new DataResultSet (SS_SITE_ASSETS_FIELD_NAMES);
            }
    
            m_binder.addResultSet ("SiteAssets", rsetDeclaredPages);
        }
        finally
        {
            if (bReadOnlyLockReserved)
            {
                releaseSiteInfo (siteInfo, false);   //read-only lock
                siteInfo = null;
                bReadOnlyLockReserved = false;
            }
        }

        return;
    }

    protected ResultSet getNodeDeclaredPages (Node theNodeParent)
    throws ServiceException
    {
        DataResultSet drsetDeclaredPages = null;

        Node nodeDeclaredPages = getFirstChildElementWithName (   
                                                               theNodeParent, 
                                                               "declaredPages");
        if (nodeDeclaredPages != null)
        {
            drsetDeclaredPages = new DataResultSet (SS_SITE_ASSETS_FIELD_NAMES);
            populateResultSetFromChildElements (  drsetDeclaredPages,
                                                  nodeDeclaredPages);
            return drsetDeclaredPages;
        }

        return drsetDeclaredPages;
    }
   
    /**
     * Replaces all "declared pages" (ie. "site assets") in the given node.
     */ 
    public void setNodeDeclaredPages() throws ServiceException
    {
        SiteInfo siteInfo = null;
        boolean bWriteLockReserved = false;

        try
        {
            siteInfo = reserveSiteInfo ((String)m_binder.getLocal ("siteId"), true);  //write
            bWriteLockReserved = true;

            Node theNode = getNode (   siteInfo, 
                                       (String)m_binder.getLocal ("nodeId"));
            verifyNodeSecurity (theNode, 2);
    
            ResultSet rsetDeclaredPages = (ResultSet)m_binder.getResultSet ("SiteAssets");
            if (rsetDeclaredPages == null)
            {
                String sErrorMessage = LocaleUtils.encodeMessage ("csInvalidSiteAssetsFormat", null);
                throw new ServiceException (sErrorMessage);
            }
        
            FieldInfo fi = new FieldInfo();
            if (rsetDeclaredPages.getFieldInfo (SS_SITE_ASSETS_FIELD_NAMES[0], fi) == false
            ||  rsetDeclaredPages.getFieldInfo (SS_SITE_ASSETS_FIELD_NAMES[1], fi) == false
            ||  rsetDeclaredPages.getFieldInfo (SS_SITE_ASSETS_FIELD_NAMES[2], fi) == false)
            {
                String sErrorMessage = LocaleUtils.encodeMessage ("csInvalidSiteAssetsFormat", null);
                throw new ServiceException (sErrorMessage);
            }
                  
            setDeclaredPages (   theNode, 
                                 rsetDeclaredPages);
        
            setProjectOutOfDate (siteInfo);
        }
        finally
        {
            if (bWriteLockReserved)
            {
                releaseSiteInfo (siteInfo, true);  //write
                siteInfo = null;
                bWriteLockReserved = false;
            }   
        }
        
        return;
    }
   
  
    void setDeclaredPages (   org.w3c.dom.Node theNodeParent, 
                              ResultSet rsetDeclaredPages)
    {
        populateElementFromResultSet (   theNodeParent,
                                         rsetDeclaredPages,
                                         "declaredPages",
                                         "declaredItem",
                                         "section",
                                         false);
    }
   
	
    //project/control file i/o methods, utility methods.
    //*********************************************************************
    
    static String getTempProjectFilePath (String sProjectName)
    throws ServiceException
    {
        String sTempProjectsPath = getTempProjectsPath();
        FileUtils.checkOrCreateDirectory (sTempProjectsPath, 3);
      
        String sTempProjectFilePath = sTempProjectsPath + sProjectName;
        return sTempProjectFilePath + ".xml";
    }
    static String getTempProjectInitialChangeTimeFilePath (String sProjectName)
    throws ServiceException
    {
        String sTempProjectsPath = getTempProjectsPath();
        FileUtils.checkOrCreateDirectory (sTempProjectsPath, 3);
      
        String sTempProjectFilePath = sTempProjectsPath + sProjectName;
        return sTempProjectFilePath + ".ood";
    }
    public static String getAutoCheckinBusyFilePath() throws ServiceException
    {
        String sTempProjectsPath = getTempProjectsPath();
        return sTempProjectsPath + "AutoCheckinBusy.dat";
    }
    
    public static String getTempProjectsPath()
    {
        String sVaultRoot = FileUtils.directorySlashes (DirectoryLocator.getVaultDirectory());
        return sVaultRoot + "~ssprojects/";
    }
    public static String getChangeFilePath()
    throws ServiceException
    {
        String sTempProjectsPath = getTempProjectsPath();
        FileUtils.checkOrCreateDirectory (sTempProjectsPath, 3);
      
        return sTempProjectsPath + "change.dat";
    }
 
    public static String getSiteConfigDir()
    {
        return SSCommon.getComponentDataDir();
    }

    protected void getNodeFriendlyUrls (String sSiteId, String sNodeId, Properties props)
    throws ServiceException
    {
        String sFriendlyUrl = getFriendlyUrl (sSiteId, sNodeId, false);
        String sFriendlySecondaryUrl = getFriendlyUrl (sSiteId, sNodeId, true);

        props.put ("ssFriendlyPrimaryUrl", sFriendlyUrl);
        props.put ("ssFriendlySecondaryUrl", sFriendlySecondaryUrl);
    }

    protected static Properties getNodeAttributesAsProperties (Node theNode)
    {
        //copy all attributes of the node itself
        Properties props = new Properties();
        NamedNodeMap mapAttrs = theNode.getAttributes();
        int iAttrCount = mapAttrs.getLength();
        for (int i = 0; i < iAttrCount; ++i)
        {
            Node attrNode = mapAttrs.item (i);
            props.put (attrNode.getNodeName(), attrNode.getNodeValue());
        }

        return props;
    }

    protected Node getHierarchyRootNode (SiteInfo siteInfo) throws ServiceException
    {
        Node theNodeRoot = null;
            
        //be robust with the definition - only return a section node.
        Node theNodeProjectRoot = getProjectRootNode (siteInfo);
        if (theNodeProjectRoot != null)
        {
            theNodeRoot = getFirstChildSection (theNodeProjectRoot);
        }
        if (theNodeRoot == null)
        {
            String sErrorMsg = LocaleUtils.encodeMessage ("csRootSectionNotFound", null, siteInfo.m_siteId);
            throw new ServiceException (sErrorMsg);
        }   
        return theNodeRoot;
    }
    protected void getAllNodeIdsInSite (  String sSiteId, 
                                          Vector vNodeIds,
                                          boolean bVerifySecurity)
    throws ServiceException
    {
        SiteInfo siteInfo = null;
        boolean bReadOnlyLockReserved = false;
        try
        {
            siteInfo = reserveSiteInfo (sSiteId, false);  //read lock
            bReadOnlyLockReserved = true;

            Node theNodeRoot = getHierarchyRootNode (siteInfo);
            if (bVerifySecurity)
            {
                verifyNodeSecurity (theNodeRoot, 1);
            }
            
            HierarchyWalker walker = new StandardHierarchyWalker (null, false);
            NodeIdCollectorHierarchyCallback callback = new NodeIdCollectorHierarchyCallback (vNodeIds);
            walker.setCallback (callback);
            walker.walk (theNodeRoot);
        }
        finally
        {
            if (bReadOnlyLockReserved)
            {
                releaseSiteInfo (siteInfo, false);

                siteInfo = null;
                bReadOnlyLockReserved = false;
            }
        }
    }

    protected Node getProjectRootNode (SiteInfo siteInfo) 
    throws ServiceException
    {
    	Node theDom = siteInfo.m_projectDom;
        Object oLock = null;
      	return getFirstChildElementWithName (     theDom, 
                                                  "project");
    }
    protected Node getFirstChildElementWithName (   org.w3c.dom.Node theNodeParent, 
                                                    String sChildElementName)
    {
        return getFirstChildElementWithNameEx (theNodeParent, sChildElementName, false);
    }

    Node getFirstChildElementWithNameEx (   org.w3c.dom.Node theNodeParent, 
                                            String sChildElementName,
                                            boolean bCheckNodeContribOnlyWhenSection)
    {
        Element elmntResult = null;
        NodeList listNodes = theNodeParent.getChildNodes();
        int iNodeCount = listNodes.getLength();
        for (int iNode = 0; iNode < iNodeCount; ++iNode)
        {
            Node theNode = listNodes.item (iNode);
            if (theNode instanceof Element)
            {
                if (    bCheckNodeContribOnlyWhenSection == false
                ||      sChildElementName.equals ("section") == false
                ||      okAccessContribOnlyNode (theNode))
                {
                    String sNodeName = theNode.getNodeName();
                    if (    sNodeName != null
                    &&      sNodeName.equals (sChildElementName))
                    {
                        return ((Element)theNode);
                    }
                }
            }
        }

        return elmntResult;
    }
    protected boolean okAccessContribOnlyNode (Node theNodeSection)
    {   
        //only access contribute-only nodes if the local SSContributor variable has been set to true.
        boolean bAllowAccess = true;
        boolean bNodeIsContribOnly = StringUtils.convertToBool (getNodePropertyAllowMissing (theNodeSection, "contributorOnly"), false);

        boolean bContributor = StringUtils.convertToBool ((String)m_binder.getLocal ("SSContributor"), false);

        if (    bNodeIsContribOnly
        &&      bContributor == false)
        {
            bAllowAccess = false;
        }

        return bAllowAccess;
    }

    
}
