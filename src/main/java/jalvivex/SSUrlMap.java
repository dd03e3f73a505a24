package jalvivex;

import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.server.DirectoryLocator;
import intradoc.server.Service;
import intradoc.server.SubjectManager;
import intradoc.server.proxy.OutgoingProviderMonitor;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
  * Maintains the URL map used by the Site Studio Proxy Server Web Filter
  * to look up which Site Studio web site an incoming URL maps to.
  * There are two portions to the URL map: the folder map and the domain map.
  * The folder map stores the first portion of the URL that maps to a site.  Normally
  * the first portion is the site folder name.
  * The domain map contains the domain URL prefixes which map to the site.
  */
public class SSUrlMap
{

protected static Object m_synchObj = new Object();

protected static int  m_changeNumber = 0;

// there is a singleton caches object which maps url and site information.
// the caches object is rebuilt completely and swapped in with a single
// assignment, so readers do not need synchronization and never see a
// partially updated set of caches.
protected static volatile SSSiteMapCaches m_caches = new SSSiteMapCaches();

protected static final String SS_DOMAIN_MAP_RSET_NAME  = "ssDomainMap";
protected static final String SS_FOLDER_MAP_RSET_NAME  = "ssFolderMap";
protected static final String SS_SITE_DOMAINS_RSET_NAME  = "ssSiteDomains";

protected static final String SS_DOMAIN = "ssDomain";

public static final String SS_URL_MAP_KEY      = "ssKey"; // key is server address
public static final String SS_URL_MAP_SITEID   = "ssSiteId";
public static final String SS_URL_MAP_PATTERN  = "ssPattern";
public static final String SS_URL_MAP_DEFAULT = "ssIsDefault";
public static final String SS_URL_MAP_DOMAIN_NUM = "ssDomainNum";
public static final String SS_SITE_ADDRESSES_TABLE_NAME = "SSSiteAddresses";
public static final String SS_SITE_ADDRESSES_COLUMN_ADDRESS = "dAddress";
public static final String SS_SITE_ADDRESSES_COLUMN_SITE_ID = "dSiteId";
public static final String SS_SITE_ADDRESSES_COLUMN_PATTERN = "dPattern";
public static final String SS_SITE_ADDRESSES_COLUMN_DEFAULT = "dIsDefault";

public static final String URLMAP_TRACE_SECTION = "jalvivex-urlmap";

public static String[] SS_URL_MAP_SITE_FOLDER_FIELDS;

// an empty folder map is written when the class is loaded to make sure it exists
static {
	 DataResultSet emptyFolderMap = new DataResultSet(new String[] { SS_URL_MAP_KEY, 
																	 SS_URL_MAP_SITEID, 
																	 SS_URL_MAP_PATTERN });
	 // Runs at class load, so getFolderMap finds a table with ssKey, ssSiteId and ssPattern before
	 // any site has been checked.
	 writeFolderMap(emptyFolderMap);
 
	 // Order matters: addToSiteFolderInfo fills rows by position, and checkSiteFolders reads these
	 // names by index 0 to 3.
	 SS_URL_MAP_SITE_FOLDER_FIELDS = 
		 new String[] { "siteId", 
		 				"siteType",
						"external",
			   			SS_URL_MAP_KEY };
}

public static int  getChangeNumber()
{
    synchronized(m_synchObj)
    {
	   return m_changeNumber;
    }
}

/**
 * The bump happens under m_synchObj like the read. The counter is an int and wraps to a negative
 * value after Integer.MAX_VALUE.
 */
public static int  updateChangeNumber()
{
    synchronized(m_synchObj)
    {
	   return ++m_changeNumber;
    }
}

protected static ResultSet [] getUrlMaps(Workspace ws)
   throws ServiceException
{
	 // Index 0 is the folder map from the shared table and index 1 is the domain map from the
	 // database; rebuildUrlMapCaches depends on this order.
	 ResultSet urlMaps[] = new ResultSet[2];
	 urlMaps[0] = getFolderMap();
	 urlMaps[1] = getDomainMap(ws);

	 return urlMaps;
}

/**
 * Returns a separate result set filled from the shared table. Edits reach the shared table only
 * through writeFolderMap.
 */
protected static DataResultSet getFolderMap()
   throws ServiceException
{
	  DataResultSet folderMap = null;

	  synchronized(m_synchObj)
	  {
		   DataResultSet sharedFolderMap = 
			   SharedObjects.getTable(SS_FOLDER_MAP_RSET_NAME);

		   // get back a copy of the shared table
       folderMap = new DataResultSet();
		   folderMap.copy(sharedFolderMap);
      }
	  return folderMap;
}

protected static void writeFolderMap(DataResultSet folderMap)
{
	 SystemUtils.trace(SSUrlMap.URLMAP_TRACE_SECTION, "Writing Folder Map");

	 if (SystemUtils.isActiveTrace(SSUrlMap.URLMAP_TRACE_SECTION) &&
		 SystemUtils.m_verbose)
		 SystemUtils.trace(SSUrlMap.URLMAP_TRACE_SECTION, SSCommon.dumpDataResultSet(folderMap));

	 synchronized(m_synchObj)
	 {
		   DataResultSet sharedFolderMap = new DataResultSet();
		   sharedFolderMap.copy(folderMap);
			 SharedObjects.putTable(SS_FOLDER_MAP_RSET_NAME, sharedFolderMap);
	 }
}

protected static DataResultSet getDomainMap(Workspace ws) 
   throws ServiceException
{
   try {
     ResultSet drset = ws.createResultSet( "QssSiteAddresses",
	                                          new PropParameters(new Properties()));

	   // rename the fields
	   DataResultSet domainMap = new DataResultSet();
	   domainMap.copy(drset);
     // The domain map takes the folder map's column names so both can be read the same way.
     // addDomainNumToResultSet needs ssKey and fixupDomainPatterns needs ssPattern, so these
     // renames must come before those calls.
     domainMap.renameField(SS_SITE_ADDRESSES_COLUMN_ADDRESS, SS_URL_MAP_KEY);
     domainMap.renameField(SS_SITE_ADDRESSES_COLUMN_SITE_ID, SS_URL_MAP_SITEID);
     domainMap.renameField(SS_SITE_ADDRESSES_COLUMN_PATTERN, SS_URL_MAP_PATTERN);
     domainMap.renameField(SS_SITE_ADDRESSES_COLUMN_DEFAULT, SS_URL_MAP_DEFAULT);

	   addDomainNumToResultSet(domainMap);
	   fixupDomainPatterns(domainMap); // in case the pattern does not have a <!--$ssDomainNum-->

	   return domainMap;
	 }
   catch (DataException de)
   {
     SystemUtils.dumpException(null,de);
     throw new ServiceException(de);
   }
}

/**
  * returns the address and default info, not the pattern
  * @param ws
  * @return a Site addresses result set with addresses for a given site id
  */
protected static DataResultSet getDomainsForSite(Workspace ws, String siteId) 
   throws ServiceException
{
	 ResultSet drset = new DataResultSet(new String[]{SS_DOMAIN, SS_URL_MAP_DEFAULT});
   try 
   {
		   Properties queryparams = new Properties();
		   queryparams.setProperty(SS_SITE_ADDRESSES_COLUMN_SITE_ID, siteId);
       drset = ws.createResultSet("QssSiteAddressesBySite",
			                                         new PropParameters(queryparams));

	     // rename the fields to a neutral name SS_DOMAIN
	     DataResultSet domainsForSite = new DataResultSet();
	     domainsForSite.copy(drset);
	     // The result keeps only ssDomain and ssIsDefault. alterSiteDomains and the domain
	     // callbacks look up exactly these two names.
	     domainsForSite.removeFields(new String[]{SS_SITE_ADDRESSES_COLUMN_PATTERN, 
			 					                      SS_SITE_ADDRESSES_COLUMN_SITE_ID});
       domainsForSite.renameField(SS_SITE_ADDRESSES_COLUMN_ADDRESS, SS_DOMAIN);
       domainsForSite.renameField(SS_SITE_ADDRESSES_COLUMN_DEFAULT, SS_URL_MAP_DEFAULT);

	     return domainsForSite;
	 }
   catch (DataException de)
   {
       SystemUtils.dumpException(null,de);
       throw new ServiceException(de);
   }
}

/**
 * adds a ssDomainNum field to the result set and sets the value to the hex string of a
 * CRC32 (cyclic redundancy check) of the ssKey value.  This is done so that a commonly
 * generated domain num can be written to the SSUrlMap as a replacement 
 * parameter and substituted by a filter to look up the returned value.
 */
protected static void addDomainNumToResultSet(DataResultSet rset) 
 throws DataException
{
	 // Merging a one-column result set appends ssDomainNum to rset's fields. ssKey must already
	 // exist, so the renames in getDomainMap have to run first.
	 DataResultSet domainNumDR = new DataResultSet(new String[]{SS_URL_MAP_DOMAIN_NUM});
	 rset.mergeFields(domainNumDR);

	 int domainNumField = ResultSetUtils.getIndexMustExist(rset,SS_URL_MAP_DOMAIN_NUM);
	 int keyField = ResultSetUtils.getIndexMustExist(rset,SS_URL_MAP_KEY);
	 for (rset.first(); rset.isRowPresent(); rset.next())
	 {
			String key = rset.getStringValue(keyField);
			CRC32 hash = new CRC32();
			hash.update(key.getBytes());
			// CRC32 values lie in 0..2^32-1, and Long.toHexString drops leading zeros, so the num
			// is 1 to 8 lower-case hex digits. The same key bytes always yield the same num.
			String domainNum = Long.toHexString(hash.getValue()).toLowerCase();
			rset.setCurrentValue(domainNumField,domainNum);
	 }
}

/**
 * Update the pattern of the domain map to try to have the pattern 
 * match on the replacement parameter value <!--$ssDomainNum-->
 * This is the replacement value that can be looked up and returned
 * to a URL filter.
 */
protected static void fixupDomainPatterns(DataResultSet rset) 
	 throws DataException
{
	 final String DOMAIN_REPL_PARAM = "<!--" + "$"+ SS_URL_MAP_DOMAIN_NUM + "-->";
	 int patternField = ResultSetUtils.getIndexMustExist(rset,SS_URL_MAP_PATTERN);
	 for (rset.first(); rset.isRowPresent(); rset.next())
	 {
			String pattern = rset.getStringValue(patternField);
			// The marker is appended only when it is absent, so running this again does not add it
			// twice. For example, pattern "P" becomes "P&ssDomainNum=<!--$ssDomainNum-->".
			if (pattern.indexOf(DOMAIN_REPL_PARAM) < 0) // no matched pattern fixup
			{
				 String newPattern = pattern + "&" + SS_URL_MAP_DOMAIN_NUM + "=" + DOMAIN_REPL_PARAM;
				 rset.setCurrentValue(patternField, newPattern);
			}
	 }
}

/**
 * Removes the port specification in the url map key values
 * @param rset
 */
protected static void removePorts(DataResultSet rset)
{
	 FieldInfo keyInfo = new FieldInfo();
	 if (rset != null && rset.getFieldInfo(SS_URL_MAP_KEY, keyInfo))
	 {
			for (rset.first(); rset.isRowPresent(); rset.next())
			{
				 String keyValue = rset.getStringValue(keyInfo.m_index);
				 // portPos > 0 leaves a key that starts with ':' alone. The path after the port is
				 // kept: "host:8080/site" becomes "host/site", and "host:8080" becomes "host".
				 int portPos = keyValue.indexOf(':');
				 if (portPos > 0)
				 {
						 String postAddress = "";
						 int firstSlash = keyValue.indexOf('/',portPos);
						 if (firstSlash != -1)
						 {
								 postAddress = keyValue.substring(firstSlash);
						 }
						 String host = keyValue.substring(0,portPos);
						 String noPortKeyValue = host + postAddress;

						 try 
						 {
								 rset.setCurrentValue(keyInfo.m_index,noPortKeyValue);
						 }
						 catch (DataException de)
						 {
								 de.printStackTrace();
						 }
				 }
			}
	 }
}

/**
 * serviceHandler webservice which fills in the domains used by the site id
 * @param s
 * @param binder
 * @throws ServiceException
 */
protected static void getSiteDomains(Service s, DataBinder binder, String siteId)
	 throws ServiceException
{
	  Workspace ws = s.getWorkspace();
	  DataResultSet siteDomains = getDomainsForSite(ws,siteId);
    
    binder.addResultSet(SS_SITE_DOMAINS_RSET_NAME, siteDomains);
}

/**
 * serviceHandler webservice which sets the domains used by the site id
 * @param s
 * @param binder
 * @throws ServiceException
 */
protected static void setSiteDomains(Service s, DataBinder binder, String siteId)
	 throws ServiceException
{
	  Workspace ws = s.getWorkspace();

    // The passed set replaces the site's list wholesale. It must carry ssDomain and ssIsDefault
    // columns, otherwise alterSiteDomains fails with a bad format error.
    final DataResultSet drsetNewSiteDomains = 
        (DataResultSet) binder.getResultSet(SS_SITE_DOMAINS_RSET_NAME);

    if (drsetNewSiteDomains == null)
       throw new ServiceException(-1, "No " + SS_SITE_DOMAINS_RSET_NAME + 
                                    " result set passed to alterSiteDomains");

	  alterSiteDomains(s, ws, siteId, null, new AlterSiteDomainsCallback() {
				public void callback(DataResultSet domainsForSite)
				{
					  domainsForSite.copy(drsetNewSiteDomains);
				}
	  });
}

/**
 * an interface that allows you to perform a single operation on the 
 * domain map (set of site domains) during an alterSiteDomains call.
 * 
 * This pattern allows you to make a single database call to retrieve the
 * existing domains, perform whatever operations you want to these site domains
 * and then write back the results to the database only if they have been 
 * changed.
 */ 
public interface AlterSiteDomainsCallback
{
	public void callback(DataResultSet siteDomains);
}

/**
 * This function is protected by synchronization and a database transaction.
 * It uses the AlterSiteDomainsCallback to perform whatever operation on the site domains
 * list and then writes back the results to the DB only if has been changed.
 */
protected static void alterSiteDomains(Service s, Workspace ws, String siteId, String idcPluginServerSideFilterRoot,
	 AlterSiteDomainsCallback callback)
	 throws ServiceException
{
	 // The pattern is derived only when the caller passed none. asp sites use the relative web
	 // root plus the websites folder. Any other or missing site type is treated as idoc and uses
	 // the CGI URL.
	 if (idcPluginServerSideFilterRoot == null || idcPluginServerSideFilterRoot.length() == 0)
	 {
	 	   SSHierarchyServiceHandler serviceHandler = 
			     (SSServiceHandler)s.getHandler("jalvivex.SSServiceHandler");
	 	   if (serviceHandler == null)
	 	   	 throw new ServiceException(-1, 
				    "SSUrlMap:alterSiteDomains: Failed to obtain SSServiceHandler");

		   String siteType = serviceHandler.getSiteProperty(siteId, "siteType", false);
		   if (siteType == null || siteType.length()==0)
  			  siteType = "idoc";

      String replRootWebTag = "";
		  String replPostTag = "";

	  	if (siteType != null && siteType.equalsIgnoreCase("asp"))
	  	{
   		replRootWebTag = 
   			DocumentPathBuilder.getRelativeWebRoot() + SSCommon.WEBSITES_ROOT_FOLDER;
   		replPostTag = SSCommon.getResourceInclude("url_map_domain_pattern_asp",s);
   		}
	  	else
	  	{
   		replRootWebTag = DirectoryLocator.getCgiWebUrl(false); // could be in https, some websites will have this
   		replPostTag = SSCommon.getResourceInclude("url_map_domain_pattern_idoc",s);
	  	}
      
      replPostTag = replPostTag.trim();
      idcPluginServerSideFilterRoot = replRootWebTag + replPostTag;
	  }

	  boolean updateHdaFile = false;

		synchronized(m_synchObj)
		{
	      try 
		    {
	  			// This flag is true exactly while a rollback is still owed. It turns true right
	  			// after beginTran and false just before commitTran, so the finally block rolls
	  			// back only when something in between throws, including a runtime exception from
	  			// the callback.
	  			boolean bTranSuccess = false;
	  			try
	  			{
	  			  ws.beginTran();
	  			  bTranSuccess = true;

		  		  // fetch the domains for site in a result set
		  		  DataResultSet oldSiteDomains = getDomainsForSite(ws,siteId);
	
		  		  DataResultSet domainsForSite = new DataResultSet();
		  		  domainsForSite.copy(oldSiteDomains);

      	  		SystemUtils.trace(SSUrlMap.URLMAP_TRACE_SECTION, "Altering Site Domain Map");

  		  		if (SystemUtils.isActiveTrace(SSUrlMap.URLMAP_TRACE_SECTION) &&
  		  		    SystemUtils.m_verbose)
    	  		SystemUtils.trace(SSUrlMap.URLMAP_TRACE_SECTION, 
    	          								  "Original Site Domain Map: " + SSCommon.dumpDataResultSet(domainsForSite));
    		  	// alter the site domains with the callback;
    	  		if (callback != null)
    	  			  callback.callback(domainsForSite);

    	  		if (SystemUtils.isActiveTrace(SSUrlMap.URLMAP_TRACE_SECTION) &&
	  		  		SystemUtils.m_verbose)
    	  			SystemUtils.trace(SSUrlMap.URLMAP_TRACE_SECTION,
    	          								"New Site Domain Map: " + SSCommon.dumpDataResultSet(domainsForSite));

		  		  // check to see if there were any changes made to the domains
		  		  boolean bUpdateNeeded = false;
	
		  		  FieldInfo[] oldFields = null;
		  		  FieldInfo[] newFields = null;
		  		  try {
		  			  oldFields = ResultSetUtils.createInfoList(oldSiteDomains,
					  					new String[]{SS_DOMAIN, SS_URL_MAP_DEFAULT}, true);
				  	  newFields = ResultSetUtils.createInfoList(domainsForSite, 
					  					new String[]{SS_DOMAIN, SS_URL_MAP_DEFAULT}, true);
		  		  }
		  		  catch (DataException de)
		  		  {
			  		  throw new ServiceException(-1,"SSUrlMap:alterSiteDomains: Bad result set format");
		  		  }

		  		  // go through all elements in the old and new result sets, if we ever find
		  		  // one missing, we have to replace the complete list, so that the 
		  		  // default flags and patterns in the database are rewritten as well.
		  		  if (oldSiteDomains.getNumRows() == domainsForSite.getNumRows())
		  		  {
    				   for (domainsForSite.first(); domainsForSite.isRowPresent(); domainsForSite.next())
    				   {
    					    String domainForSite = domainsForSite.getStringValue(newFields[0].m_index);
    					    String defaultForSite = domainsForSite.getStringValue(newFields[1].m_index);

    					    // check in old domains for site
    					    boolean bFound = false;
    			
    					    // The scan restarts over the shrinking old list for each new row.
    					    // Matched old rows are deleted, so each old row is consumed at most
    					    // once.
    					    oldSiteDomains.first();
    					    while (!bFound && oldSiteDomains.isRowPresent())
    					    {
    						     String oldDomainForSite = oldSiteDomains.getStringValue(oldFields[0].m_index);
    						     String oldDefaultForSite = oldSiteDomains.getStringValue(oldFields[1].m_index);
    			
    						     if (domainForSite.equalsIgnoreCase(oldDomainForSite) && 
    							       defaultForSite.equalsIgnoreCase(oldDefaultForSite))
    						     {
    							       // delete the old site domain, so we are left with an empty result set
    							      oldSiteDomains.deleteCurrentRow();
    							      bFound = true;
    						     }
    						     else
    						     {
    							      oldSiteDomains.next();
    						     }
    				  	   }

    					   if (!bFound)
    					   {
    						     bUpdateNeeded = true;
    						     break;
    					   }
    			    }
		  		  }
		  		  else
		  		  {
		  			     bUpdateNeeded = true; // in case an element was deleted
		  		  }

	              if (bUpdateNeeded)
	              {
		  			     // update the database through our workspace
		  			     Properties deleteProps = new Properties();
		  			     deleteProps.setProperty(SS_SITE_ADDRESSES_COLUMN_SITE_ID, siteId);
		  			     // A rewrite replaces every row of the site. Each remaining domain is
		  			     // inserted again with the single pattern computed above, so per-row
		  			     // patterns stored earlier are not kept. An empty new list leaves the site
		  			     // with no addresses.
		  			     ws.execute("DssSiteAddressesBySite", new PropParameters(deleteProps));

		  			     if (!domainsForSite.isEmpty() && domainsForSite.first())
		  			     {
		  			    	 for (domainsForSite.first(); domainsForSite.isRowPresent(); domainsForSite.next())
		  			    	 {
		  		       			String domain = domainsForSite.getStringValue(newFields[0].m_index);
		  		       			String defaultStr = domainsForSite.getStringValue(newFields[1].m_index);
		
		  		       			boolean bDefault = StringUtils.convertToBool(defaultStr,false);
		  		       			Properties insertProps = new Properties();
		  		       			insertProps.setProperty(SS_SITE_ADDRESSES_COLUMN_ADDRESS, domain);
		  		       			insertProps.setProperty(SS_SITE_ADDRESSES_COLUMN_SITE_ID, siteId);
		  		       			insertProps.setProperty(SS_SITE_ADDRESSES_COLUMN_PATTERN, idcPluginServerSideFilterRoot);
		  		       			// Any value that convertToBool does not read as true, including an
		  		       			// empty one, is stored as "0".
		  		       			insertProps.setProperty(SS_SITE_ADDRESSES_COLUMN_DEFAULT, bDefault ? "1" : "0");
		  		       			ws.execute("IssSiteAddress", new PropParameters(insertProps));
		  			     	}
		  			     }
                     
			    	    // set the update flag so that the caches get rebuilt
			    	    updateHdaFile = true;
	              }

				// Cleared before commitTran so the finally block does not roll back once the
				// commit has been issued.
				bTranSuccess = false;
				ws.commitTran();

                // update the change number so listeners know that something has changed with this url map
				if (updateHdaFile)
					updateChangeNumber();
	  			}
	  			finally
	  			{
	  			  if (bTranSuccess)
	  				  ws.rollbackTran();
	  			}
		    }
	  		catch (DataException de)
	  		{
    	  		SystemUtils.dumpException(null,de);
    	  		throw new ServiceException(de);
	  		}

        // reload the maps from the database and update the caches
	  		if (updateHdaFile)
	  		{
	  			// Rebuilt after the commit and while still holding m_synchObj, so the caches are
	  			// read from the committed rows and no other writer in this class interleaves.
	  			rebuildUrlMapCaches(ws);
	  		}

	  	} // end of single domain hash map sync object block

      // update the filter info
      if (updateHdaFile)
      {
           SystemUtils.trace("jalvivex", 
               "SSUrlMap:alterSiteDomains: calling UPDATE_FOLDER_INFO service."); 
           // The notification runs after the lock is released. A failure inside it is printed, not
           // rethrown, so it does not undo the committed change.
           updateFilterInfo(ws);
      }
      else
      {
           if (SystemUtils.m_verbose)
     			 SystemUtils.trace("jalvivex", 
     		     "SSUrlMap:alterSiteDomains: Site Studio Web Filter Plugin Domain map is up-to-date.");
      }

}

protected static void addDomainMapEntry(Service s, Workspace ws, String siteId, 
	 String domain, String pattern, boolean bMakeDefault)
	 throws ServiceException
{
	 final String domainName = domain;
	 final boolean bDefault = bMakeDefault;
	 alterSiteDomains(s, ws, siteId, pattern, new AlterSiteDomainsCallback() {
			public void callback(DataResultSet domainsForSite)
			{
				  // add the domain entry if it does not exist yet
				  FieldInfo defaultFieldInfo = new FieldInfo();
				  FieldInfo domainNameFieldInfo = new FieldInfo();
				  if (domainsForSite != null && 
				  	  domainsForSite.getFieldInfo(SS_URL_MAP_DEFAULT, defaultFieldInfo) &&
				  	  domainsForSite.getFieldInfo(SS_DOMAIN, domainNameFieldInfo))
				  {
			    	 // An existing domain is left as it is, so bMakeDefault does not change its
			    	 // flag. Only a missing domain is added.
			    	 Vector domainRowValue = domainsForSite.findRow(domainNameFieldInfo.m_index, domainName);
			    	 if (domainRowValue == null)
			    	 {
                // add the new domain map entry
			    		  domainRowValue = domainsForSite.createEmptyRow();
			       	  domainRowValue.setElementAt(domainName, domainNameFieldInfo.m_index);
			       	  domainRowValue.setElementAt(bDefault ? "1" : "0", defaultFieldInfo.m_index);
			       	  domainsForSite.addRow(domainRowValue);
			    	 }
				  }

			}
	 });
}

/**
 * sets a single default domain map entry, there can be only one. If this sets one, it 
 * sets the others to not default
 */
protected static void changeDefaultDomainMapEntry(Service s, String siteId, String domain, boolean bMakeDefault)
	 throws ServiceException
{
	 final String domainName = domain;
	 final boolean bDefault = bMakeDefault;
	 alterSiteDomains(s, s.getWorkspace(), siteId, null, new AlterSiteDomainsCallback() {
			public void callback(DataResultSet domainsForSite)
			{
				  FieldInfo defaultFieldInfo = new FieldInfo();
				  FieldInfo domainNameFieldInfo = new FieldInfo();
				  if (domainsForSite != null && 
				  	  domainsForSite.getFieldInfo(SS_URL_MAP_DEFAULT, defaultFieldInfo) &&
				  	  domainsForSite.getFieldInfo(SS_DOMAIN, domainNameFieldInfo))
				  {
					  // go through all domains in the site and change the default
		    	     for (domainsForSite.first(); domainsForSite.isRowPresent(); domainsForSite.next())
		    	     {
		    	    	 String domain = domainsForSite.getStringValue(domainNameFieldInfo.m_index);
		    	    	 // Every other row is set to "0" and the named row to bDefault, so passing
		    	    	 // false clears all defaults of the site. The name match here is
		    	    	 // case-sensitive.
		    	    	 boolean bMakeDefault = false;
		    	    	 if (domain.equals(domainName))
		    	    		 bMakeDefault = bDefault;
		        		 Vector row = domainsForSite.getCurrentRowValues();
		        		 row.setElementAt((bMakeDefault) ? "1" : "0",defaultFieldInfo.m_index);
		    	     }
				  }
			}
	  });

}

protected static void removeDomainMapEntry(Service s, String siteId, String domain)
	 throws ServiceException
{
	 final String domainName = domain;
	 alterSiteDomains(s, s.getWorkspace(), siteId, null, new AlterSiteDomainsCallback() {
			public void callback(DataResultSet domainsForSite)
			{
				  FieldInfo defaultFieldInfo = new FieldInfo();
				  FieldInfo domainNameFieldInfo = new FieldInfo();
				  if (domainsForSite != null && !domainsForSite.isEmpty() && domainsForSite.first() &&
				  	  domainsForSite.getFieldInfo(SS_URL_MAP_DEFAULT, defaultFieldInfo) &&
				  	  domainsForSite.getFieldInfo(SS_DOMAIN, domainNameFieldInfo))
				  {
					  // go through all domains in the site and remove the matching ones
		    	     while (domainsForSite.isRowPresent())
		    	     {
		    	    	 String domain = domainsForSite.getStringValue(domainNameFieldInfo.m_index);
                 if (domain.equalsIgnoreCase(domainName))
                 {
                 	 // delete this domain map entry.
                	domainsForSite.deleteCurrentRow();
                 }
                 else
                 {
		        		   domainsForSite.next();
                 }
		    	     }
				  }
			}
	  });

}


/** 
  * Site Studio Proxy Server Web Filter Plugin caches site information
  * from jalvivex so we need to notify it through the 
  * UPDATE_FILTER_INFO service, which is run as sysadmin.
  *
  * @param ws workspace
  */
protected static void updateFilterInfo(Workspace ws)
    throws ServiceException
{
		// Standalone runs and calls made before the outgoing provider manager exists return
		// without notifying.
		if (SSCommon.isStandAloneApplication())
		{
				  SystemUtils.trace("jalvivex", 
  				          "SSUrlMap:updateFilterInfo: running in a standalone application.");
  			  return;
		}

		// if the outgoing provider manager is not available yet, do not
		// try to notify our filter listeners, we will let the Content Server
		// startup take care of this when the content server is up and running
		if (null == OutgoingProviderMonitor.getOutgoingProviderManager())
		{
				SystemUtils.trace("jalvivex", 
						"SSUrlMap:updateFilterInfo: deferring to Content Server startup.");
				return;
		}

     try
     {
   	     SystemUtils.trace("jalvivex", 
   	         "SSUrlMap:updateFilterInfo: calling UPDATE_FILTER_INFO service.");
         DataBinder executeBinder = new DataBinder();
         executeBinder.putLocal("IdcService", "UPDATE_FILTER_INFO");
         SSHierarchyServiceHandler.executeServiceAsSysadmin(executeBinder, ws);
   
			   // notify users
         boolean isProxiedServer = 
   	       StringUtils.convertToBool(SharedObjects.getEnvironmentValue("IsProxiedServer"), false);
         // Users are notified only when IsProxiedServer reads as true.
         if (isProxiedServer)
   	             SubjectManager.notifyChanged("users");
     }
     catch(Exception e)
     {
        	e.printStackTrace();
     }
}


/*
 * Verify the folder map (table) and remove entries with an empty key and entries
 * for sites that no longer exist (stopped sites are kept).  The folder map is
 * locked, changed and written back; if nothing changed, the filter plugin is not
 * notified.
 */
protected static void verifyFolderMap(Service s)
    throws ServiceException
{
     Vector websiteIds = SSHierarchyServiceHandler.getAllSiteIds();
     SSHierarchyServiceHandler serviceHandler = 
        (SSServiceHandler) s.getHandler("jalvivex.SSServiceHandler");
   	     
     if (serviceHandler == null)
         throw new ServiceException(-1, 
	   			 "SSUrlMap:verifyFolderMap: Failed to obtain SSServiceHandler");
   	     
     // filter out websites that have external site flag
     serviceHandler.filterOutExternalSites(websiteIds);

	   boolean isChanged = false;

	   DataResultSet folderMap = null;
		 synchronized(m_synchObj)
		 {
          // getFolderMap locks m_synchObj again. Java monitors are reentrant, so this nested lock
          // does not block.
          folderMap = getFolderMap();

   	      if (folderMap == null)
   		          throw new ServiceException(-1,
			  		      "SSUrlMap:verifyFolderMap: Failed to get or create the folder map hda file.");

          // check for corrupt hda
          FieldInfo[] folderFields = null;
          try
          {
         	    folderFields = ResultSetUtils.createInfoList(folderMap,
		              new String[]{SS_URL_MAP_KEY, SS_URL_MAP_SITEID},
	                true);
          }
          catch (DataException de)
          {
   	         throw new ServiceException(-1,
			      "SSUrlMap:verifyFolderMap: corrupt result set in ss_urlmap.hda");
          }

   	      // no sites; remove all folder entries
   	      if (websiteIds.size() == 0)
   	      {
   	         if (SystemUtils.m_verbose)
   	            SystemUtils.trace("jalvivex", "SSUrlMap:verifyFolderMap: removing ALL folder map entries" +
                       " as there are no active Site Studio web sites on this server.");
   		        folderMap.removeAll();
	
   		        isChanged = true;
   	      }
   	      else
   	      {
   	          // check entries from folder map table
   		        // make sure there are no null values
   		        if (folderMap.first())
   		        {
   		            while (folderMap.isRowPresent())
   		            {
					           String keyValue  =
						             folderMap.getStringValue(folderFields[0].m_index);
   			               if (keyValue == null || keyValue.length() == 0)
   			               {
	   		    	          // remove this entry
	    		    	        if (SystemUtils.m_verbose)
	   				                SystemUtils.trace("jalvivex", "SSUrlMap:verifyFolderMap: removing folder" +
	   		    	   			       " map entry for site '" + folderMap.getStringValue(folderFields[1].m_index) +
	   		    	   			       "' as the key value was '" + keyValue + "'");
	
		                   folderMap.deleteCurrentRow();
		                   isChanged = true;
   			               }
   			               else
   			                   folderMap.next();
   		            }
   		        }
   	
   		        // make sure every site in the folder list actually exists
   		        if (folderMap.first())
   		        {
   		            while (folderMap.isRowPresent())
   		            {
   			               String siteId = folderMap.getStringValue(folderFields[1].m_index);
   			               int found = SSCommon.findWebsitesFieldValue(websiteIds, siteId);
   			               if (found < 0)
   			               {
   			    	            // do not remove if the site is stopped, the site listener should
   			    	            // be able to resume that site.
   			    	            if (SSHierarchyServiceHandler.getStoppedSiteInfo(siteId) == null)
   			    	            {
	   		    	              // remove this entry
	    		    	            if (SystemUtils.m_verbose)
	    				                SystemUtils.trace("jalvivex", "SSUrlMap:verifyFolderMap: removing folder" +
	   		    	   			            " map entry for site '" + siteId + "' as the site no longer exists.");
	
		                       folderMap.deleteCurrentRow();
		                       isChanged = true;
   			               	}
   			               	else
   			                   folderMap.next();
   			      	   }
   			      	   else
   			                   folderMap.next();
   		            }
   		        }
   	      }

	       if (isChanged)
	       {
	              // Written and followed by the cache rebuild under the same lock, so no other
	              // writer in this class runs between the two.
	              writeFolderMap(folderMap);
	       }

	       if (isChanged) // only when the folder map is actually changed
	       		rebuildUrlMapCaches(s.getWorkspace()); // refetch tables and update caches

      } // end the locking block

		  if (isChanged)
		  {
	     	    // there were changes, so notify the proxy filter plugin to update its site info
            SystemUtils.trace("jalvivex", 
                        "SSUrlMap:verifyFolderMap: calling UPDATE_FOLDER_INFO service."); 
		     		updateFilterInfo(s.getWorkspace());		  	
		  }
		  else
		  {
				if (SystemUtils.m_verbose)
					SystemUtils.trace("jalvivex", 
						"SSUrlMap:verifyFolderMap: Site Studio Web Filter Plugin folder map is up-to-date.");
		  }
}

/*
 * Checks if the site has a valid folder map entry. If not add it in.
 * If there are any changes, this function will notify the Site Studio
 * Proxy Server Filter Plugin through the UPDATE_FILTER_INFO service.
 * @throws ServiceException
 */
protected static void checkSiteFolder(Service s, String siteId)
    throws ServiceException
{
     SSHierarchyServiceHandler serviceHandler = 
        (SSServiceHandler) s.getHandler("jalvivex.SSServiceHandler");

     if (serviceHandler == null)
         throw new ServiceException(-1, 
	   			 "SSUrlMap:checkSiteFolder: Failed to obtain SSServiceHandler");
   	     
     String key = null;
    
     // get the first node id
     String nodeId = serviceHandler.getFirstNodeId(siteId, false);

     // A site with no first node gets no folder entry and no notification.
     if (nodeId == null || nodeId.length() == 0)
     {
			   SystemUtils.trace("jalvivex", 
					   new StringBuffer("SSUrlMap:checkSiteFolder: failed getFirstNodeId for site '").
							       append(siteId).append("'").toString());
			   return;
     }

     // urlDirName may be null or empty; addToSiteFolderInfo then uses the site id as the key.
     key = serviceHandler.getNodeProperty(siteId, nodeId, "urlDirName", false);
     // the site type and external flag decide how the site is handled in the url map
     String siteType = serviceHandler.getSiteProperty(siteId, "siteType", false);
     String external = serviceHandler.getSiteProperty(siteId, "external", false);

     checkSiteFolder(s, siteId, siteType, external,
                                                key);
}

protected static void checkSiteFolder(Service s, String siteId,
                                      String siteType, String external, String key)
    throws ServiceException
{
	   // make an input result set siteId, siteType, external, key
	   DataResultSet siteFolder = new DataResultSet(SS_URL_MAP_SITE_FOLDER_FIELDS);
     addToSiteFolderInfo(siteFolder, siteId, siteType, external, key);

	   // merge into the result set
     try 
     {
   	      checkSiteFolders(s, siteFolder);
     } catch (DataException dex)
     {
        throw new ServiceException("SSUrlMap:checkSiteFolder: invalid result set format.");
     }
}

/**
 * Columns are set by position 0 to 3, so siteFolder must use SS_URL_MAP_SITE_FOLDER_FIELDS in that
 * order. A null siteType or external becomes "". For example, site "site1" with no key gets the
 * key "site1".
 */
public static void addToSiteFolderInfo(DataResultSet siteFolder, String siteId,
                             String siteType, String external, String key)
{
	   if (key == null || key.length() == 0)
		   	key = siteId;

   	if (siteType == null)
    	  siteType = ""; 

   	if (external == null)
    	  external = ""; 
        
   	if (siteFolder != null)
   	{
  	    Vector siteFolderRow = siteFolder.createEmptyRow();
  	    siteFolderRow.setElementAt(siteId, 0);
        // we handle the case that we have internal and asp sites.
  	    siteFolderRow.setElementAt(siteType, 1);
  	    siteFolderRow.setElementAt(external, 2);
  	    siteFolderRow.setElementAt(key, 3);
  	    siteFolder.addRow(siteFolderRow);
	 }
}

/**
 * Compares the site folder names (w/ site id) in the result set to the site folder names in the folder map.
 * If the site folder name for the site does not match what is in the folder map, then update the map with the
 * new and correct site folder location.  If a site is registered as external, then we will remove
 * its entry from the folder map.
 * @throws ServiceException
 * @throws DataException
 */
protected static void checkSiteFolders(Service s, DataResultSet siteFolders)
    throws ServiceException, DataException
{
	   // get the folder map
	   // check if we need to either add a missing entry, or change the key in
	   // the map

     int siteIdField = ResultSetUtils.getIndexMustExist(siteFolders, SS_URL_MAP_SITE_FOLDER_FIELDS[0]);
   	 int siteTypeField = ResultSetUtils.getIndexMustExist(siteFolders, SS_URL_MAP_SITE_FOLDER_FIELDS[1]);
   	 int externalField = ResultSetUtils.getIndexMustExist(siteFolders, SS_URL_MAP_SITE_FOLDER_FIELDS[2]);
     int keyField = ResultSetUtils.getIndexMustExist(siteFolders, SS_URL_MAP_SITE_FOLDER_FIELDS[3]);

	   boolean isChanged = false;

     DataResultSet sharedFolderMap = null;
		 synchronized(m_synchObj)
		 {
          sharedFolderMap = getFolderMap();

	        if (sharedFolderMap == null)
	        {
	  	        throw new ServiceException(-1,
	  			        "SSUrlMap:checkSiteFolder: Failed to get or create the folder map hda file.");
	        }

   	      // check the sites used in the folder hash map table
	      FieldInfo[] sharedFolderFields = null;
	      try
	      {
	    	    sharedFolderFields = ResultSetUtils.createInfoList(sharedFolderMap,
		    		new String[]{ SS_URL_MAP_KEY, SS_URL_MAP_SITEID, SS_URL_MAP_PATTERN },
	    		    true);
	      }
	      catch (DataException de)
	      {
	  	    throw new ServiceException(-1,
	  	    "SSUrlMap:checkSiteFolder: corrupt result set in ss_urlmap.hda");
	      }

		   	// build a map of the folder map rows keyed by lower case site id
			// the old result set will get cleared and re copied from this map
		   	Hashtable joinedFolderMap = new Hashtable();
		   	// Rows are keyed by lower-case site id, so two folder rows for one site collapse into
		   	// the last one read. The row vectors are gathered before removeAll below, which lets
		   	// them be added back.
		   	for (sharedFolderMap.first(); sharedFolderMap.isRowPresent(); sharedFolderMap.next())
		   	{
		   		String siteId = sharedFolderMap.getStringValue(sharedFolderFields[1].m_index);
   		  	Vector folderRow = sharedFolderMap.getCurrentRowValues();
		   		joinedFolderMap.put(siteId.toLowerCase(), folderRow);
		   	}

		   	// go through the site folders result set and compare with the shared folder map
        for (siteFolders.first(); siteFolders.isRowPresent(); siteFolders.next())
        {
    	      String siteId = siteFolders.getStringValue(siteIdField);
    	      String siteIdLwrCase = siteId.toLowerCase();
    	      String siteType = siteFolders.getStringValue(siteTypeField);
    	      String mappedKey = siteFolders.getStringValue(keyField);
    	      boolean bExternal = StringUtils.convertToBool(
    		    		  siteFolders.getStringValue(externalField), false);

    	      boolean bAdd = false;
       	    boolean bRemove = false;

    	      // check if the site is inside the shared folder table
    	      Vector folderRow = (Vector) joinedFolderMap.get(siteIdLwrCase);
    	      // Decision: an absent internal site is added; a present external site is removed; a
    	      // present site whose key differs (ignoring case) is replaced; otherwise nothing
    	      // changes. If a site appears twice in siteFolders, the later row decides.
    	      if (folderRow == null)
    	      {
    		        if (!bExternal)
    		        	 bAdd = true;
    	      }
    	      else
    	      {
                String folderKey = (String) folderRow.elementAt(sharedFolderFields[0].m_index);
                if (bExternal)
                   bRemove = true; // remove if external
                else if (!folderKey.equalsIgnoreCase(mappedKey))
                {
                   bAdd = true;
                   bRemove = true;
                }
            }

            if (bRemove)
            {
              // delete the entry for this site from the folder map
    	        joinedFolderMap.remove(siteIdLwrCase);
             // we have modified the folder map, so we must mark as changed
                isChanged = true;
            }

            if (bAdd)
            {
                SystemUtils.trace("jalvivex", 
                "SSUrlMap:checkSiteFolder: Adding new URL Map entry '" + mappedKey + "' for site '" + siteId + "'"); 

    		// add an entry to the folder map
		            String idcPluginServerSideFilterRoot;
		            String replRootWebTag;
		            String replPostTag;
                // The pattern is built the same way as in alterSiteDomains, but from the folder
                // pattern resources.
                if (siteType == null || siteType.length() == 0)
    		 	      siteType = "idoc";
    		
    		 	      // construct the folder pattern for the filter plugin to identify 
    		 	      // sites
    		          if (siteType.equalsIgnoreCase("asp"))
    		          {
        		  
      			        replRootWebTag = 
      			    	       DocumentPathBuilder.getRelativeWebRoot() + SSCommon.WEBSITES_ROOT_FOLDER;
      			        replPostTag = SSCommon.getResourceInclude("url_map_folder_pattern_asp",s);
      		      }
      		      else
      		      {
      			        replRootWebTag = DirectoryLocator.getCgiWebUrl(false);
      			        replPostTag = SSCommon.getResourceInclude("url_map_folder_pattern_idoc",s);
      		      }
      		
      		      replPostTag = replPostTag.trim();
      		      idcPluginServerSideFilterRoot = replRootWebTag + replPostTag;

   	  	          folderRow = sharedFolderMap.createEmptyRow();
   	             folderRow.setElementAt(mappedKey, sharedFolderFields[0].m_index);
    	             folderRow.setElementAt(siteId, sharedFolderFields[1].m_index);
    	             folderRow.setElementAt(idcPluginServerSideFilterRoot, sharedFolderFields[2].m_index);
    	             joinedFolderMap.put(siteIdLwrCase, folderRow);
    
                isChanged = true;
            } // end of add changes
        } // end of site id loop

			   // if anything has changed, rewrite the folder map
        if (isChanged)
        {
   		      // The folder map is written back in Hashtable enumeration order, so the earlier row
   		      // order is not kept.
   		      sharedFolderMap.removeAll();
   	         for (Enumeration e = joinedFolderMap.elements(); e != null && e.hasMoreElements();)
    	      {
    		        Vector row = (Vector) e.nextElement();
   		          sharedFolderMap.addRow(row);
   	         }

			      // write the folder map
			      writeFolderMap(sharedFolderMap);
        }

        if (isChanged) // only when the folder map is actually changed
        {
	     		 	   rebuildUrlMapCaches(s.getWorkspace()); // refetch tables and update caches
        }

  } // end of folder map change block

	if (isChanged)
	{
	   	 SystemUtils.trace("jalvivex", 
		    "SSUrlMap:checkSiteFolder: calling UPDATE_FOLDER_INFO service."); 
	   	 // there were changes to the folder map, so notify the 
	   	 // web server plug in to update its site info.
	   	 updateFilterInfo(s.getWorkspace());
	}
}

/**
 * Appends c only when it is missing, and null stays null. With c '/': "" gives "/", "a/" stays
 * "a/", and "a" gives "a/".
 */
public static String checkLastChar(String str, char c)
{
	 if (str != null)
	 {
		 if (str.length() == 0)
			 str += c;
		 else if (str.charAt(str.length()-1) != c)
			 str += c;
	 }
	 return str;
}

/* URL Address methods:
 *
 * getSiteIdFromDomain
 * getSiteIdFromFolder
 * getSiteFolderName
 * getSiteDomainName
 * 
 */

/**
 * match a url (domain) to a site
 * domain -> site id
 * The domainNum, when given, is appended to the domain as a further path piece.
 * The part of the url after the matched domain is returned in domainName.
 */
protected static boolean matchDomain(String domain, String domainNum, 
	                                 String[] siteId, String[] domainName)
{
  boolean bMatched = false;
  int bestLen = -1;
  
  String realDomain = domain;
  String searchDomain = realDomain.toLowerCase();
  
  if (domainNum != null && domainNum.length() != 0)
  {
    // append a '/' and the domain num to the url
    realDomain = checkLastChar(realDomain,'/') + domainNum;
    searchDomain = checkLastChar(searchDomain,'/') + domainNum.toLowerCase();
  }
  // look up domain, matched left to right
  Iterator mapKeyItr = m_caches.m_domainToSiteIdMap.keySet().iterator();
  while (mapKeyItr != null && mapKeyItr.hasNext())
  {
  String mapKey = (String) mapKeyItr.next();
  if (searchDomain.startsWith(mapKey))
  {
    String postDomain = "";
    int searchLen = searchDomain.length();
    int mapKeyLen = mapKey.length();
    
    boolean bMatchFound = false;
    
    // entire url matches the domain, or
    	if (searchLen == mapKeyLen)
    	{
    	  bMatchFound = true;
    	}
    	else if (searchLen > mapKeyLen && searchDomain.charAt(mapKeyLen) == '/')
    	{
      /**
       * In this case the url is www.example.com/urlmaptest/pattern2
       * and the map key might only be www.example.com, the domain
       * pieces match up.
       */
        	  postDomain = realDomain.substring(mapKeyLen+1); // will be "urlmaptest/pattern2" for the above example
        	  bMatchFound = true;
    	}
    
    	if (bMatchFound)
    	{
      String lookupSiteId = null;
      
      lookupSiteId = (String)m_caches.m_domainToSiteIdMap.get(mapKey);
      
      // the longest matching domain wins, independent of map order
      if (lookupSiteId != null && mapKeyLen > bestLen)
      {
        siteId[0] = lookupSiteId;
        domainName[0] = postDomain; 
        
        bMatched = true;
        bestLen = mapKeyLen;
      }
    	}
  } // end matching the beginning of the url
  }
  return bMatched;
}

/**
 * Returns the site's domain whose host equals hostPrefix. The default address is tried first;
 * otherwise the cached domains are scanned, limited to siteId unless siteId is null. hostPrefix
 * must not be null.
 */
protected static String getDomainWithHostPrefix(String siteId, String hostPrefix)
{
	  String matchingDomain = null;
	  
	  String lookupDomainName = hostPrefix.toLowerCase();
	  int domainSearchLen = hostPrefix.length();
	  
	  // first check and see if the default domain matches
	  if (siteId != null)
	  {
		 String domain[] = new String[1];
		 boolean isDomain = getDefaultSiteAddress(siteId, domain);
		 String defaultSiteAddr = domain[0];
		 
		 if (isDomain && defaultSiteAddr != null)
		 {
			 // just lookup the host portion
			 int pos = defaultSiteAddr.indexOf('/');

			 if (pos != -1)
			 {
				 defaultSiteAddr = defaultSiteAddr.substring(0,pos);
			 }
			 
			 if (defaultSiteAddr.equalsIgnoreCase(hostPrefix))
			 {
				 matchingDomain = domain[0];
			 }
		 } 
	  }
	  
	  Map mapKeys;
	  if (matchingDomain == null)
	  {
		  // now do the expensive search through the site domains because the 
		  // default site domain did not match, we still have to be sure this
		  // domain matches, through all domains assigned to the site
		  mapKeys = m_caches.m_domainToSiteIdMap;
		  Iterator mapKeyItr = m_caches.m_domainToSiteIdMap.keySet().iterator();
		  while (mapKeyItr != null && mapKeyItr.hasNext())
		  {
			  String mapKey = (String) mapKeyItr.next();
			  String lookupSiteId = (String) mapKeys.get(mapKey);
			  
			  if (siteId != null && (lookupSiteId == null || !lookupSiteId.equalsIgnoreCase(siteId)))
			  	continue; // move on to the next entry
			  	
			  if (mapKey.startsWith(lookupDomainName))
			  {
				  // check if the next character is the end of the site name (domain) or '/'
				  int mapKeyLen = mapKey.length();
				  if (domainSearchLen == mapKeyLen)
				  {
					  return mapKey;
				  }
				  if (mapKeyLen > domainSearchLen && mapKey.charAt(domainSearchLen) == '/')
				  {
					  return mapKey;
				  }
			  }
		  }
	  }
	  
	  return matchingDomain;
}

/**
 * Prefers the cached default address when it is a domain. If the default is a folder or nothing is
 * cached, it returns the first cached domain of the site in iteration order, or null. siteId must
 * not be null.
 */
protected static String getSiteDomain(String siteId)
{
	  String matchingDomain = null;
	  
	  // first check and see if the default site address is a domain
	  String addr[] = new String[1];
	  boolean isDomain = getDefaultSiteAddress(siteId,addr);
	  if (isDomain)
		 matchingDomain = addr[0];
	  
	  Map mapKeys;
	  if (matchingDomain == null)
	  {
		  // now do the expensive search through the site domains because there
		  // is no default site domain, through all domains assigned to the site
		  mapKeys = m_caches.m_domainToSiteIdMap;
		  Iterator mapKeyItr = m_caches.m_domainToSiteIdMap.keySet().iterator();
		  while (mapKeyItr != null && mapKeyItr.hasNext())
		  {
			  String mapKey = (String) mapKeyItr.next();
			  String lookupSiteId = (String) mapKeys.get(mapKey);
			  
			  if (lookupSiteId != null && lookupSiteId.equalsIgnoreCase(siteId))
			  {
				  matchingDomain = mapKey;
				  break;
			  }
		  }
	  }
	  
	  return matchingDomain;
}

protected static String getSiteIdFromDomain(String domain)
   throws ServiceException 
{
   return getSiteId(domain,true);
}

/** 
 * site folder -> site id
 */
protected static String getSiteIdFromFolder(String folderName)
   throws ServiceException
{
   return getSiteId(folderName,false);
}

/**
 * Both lookups lower-case the key, so a null key throws NullPointerException.
 */
private static String getSiteId(String key, boolean bDomain)
   throws ServiceException 
{
  String siteId = null;

  SSSiteMapCaches caches = m_caches; // get a hold of the member variable, so the member variable is not changed by another thread during the processing of this
  if (bDomain)
  {
     siteId = (String)caches.m_domainToSiteIdMap.get(key.toLowerCase());
  }
  else
  {
     siteId = (String)caches.m_folderToSiteIdMap.get(key.toLowerCase());
  }	
	
  return siteId;
}

/**
 * Returns null when the site has no folder row, after tracing the miss.
 */
protected static String getSiteFolderName(String siteId) 
   throws ServiceException
{
	String foundKeyVal = (String)m_caches.m_siteIdToFolderMap.get(siteId.toLowerCase());
	  
	if (foundKeyVal == null)
	{
		SystemUtils.trace("jalvivex", 
		  new StringBuffer("getSiteFolderName: Failed to find site folder name for site '").
		  append(siteId).append("'").toString());
	}
	return foundKeyVal;
}


protected static String getSiteDomainName(String siteId, String domainNum) 
   throws ServiceException
{
	String foundKeyVal = (String)m_caches.m_siteIdDomainNumToDomainMap.get(
			SSSiteMapCaches.getSiteIdDomainNumMapKey(siteId, domainNum));

	if (foundKeyVal == null)
	{
	    SystemUtils.trace("jalvivex", 
		  new StringBuffer("getSiteDomainName: Failed to find site domain entry for site '").
		  append(siteId).append("', domainNum '").append(domainNum).append("'").toString());
	}
	return foundKeyVal;
}

// returns true when there is no cached default address or the default address is a domain
protected static boolean getDefaultSiteAddress(String siteId, String[] address)
{
  // With no cache entry this returns true and leaves address[0] untouched, so callers must check
  // address[0] for null before using it.
  boolean bSuccess =  true;
  SSSiteAddressInfo cachedInfo = (SSSiteAddressInfo)m_caches.m_siteIdToDefaultSiteAddress.get(siteId.toLowerCase());
  if (cachedInfo != null)
  {
	  address[0] = cachedInfo.m_siteAddress;
	  bSuccess = cachedInfo.m_isDomain;
  }

  return bSuccess;
}

public static void rebuildUrlMapCaches(Workspace ws)
throws ServiceException 
{
 ResultSet urlMaps[] = getUrlMaps(ws);
 
 ResultSet folderMap = urlMaps[0];
 ResultSet domainMap = urlMaps[1];
 
 rebuildUrlMapCaches(folderMap, domainMap);
}
 
public static class SSSiteAddressInfo
{
	  public String m_siteAddress;
	  public boolean m_isDomain;
}

/**
 * Holds the five lookups that are swapped together. All keys are stored in lower case.
 */
public static class SSSiteMapCaches
{
	  public Map m_siteIdToFolderMap = new ConcurrentHashMap();
	  public Map m_folderToSiteIdMap = new ConcurrentHashMap();
	  public Map m_domainToSiteIdMap = new ConcurrentHashMap();
	  public Map m_siteIdDomainNumToDomainMap = new ConcurrentHashMap();
	  public Map m_siteIdToDefaultSiteAddress = new ConcurrentHashMap();
  
	  public static String getSiteIdDomainNumMapKey(String siteId, String domainNum)
	  {
		   return new StringBuffer(siteId.toLowerCase()).append(",")
			   	  .append(domainNum.toLowerCase()).toString();
	  }
}
 
/**
 * Builds five new maps and publishes them together. A null or empty result set, or one lacking a
 * needed column, leaves its maps empty instead of failing. The folder pass must run before the
 * domain pass: it sets each site's default address to its folder, and a domain row flagged default
 * then replaces it.
 */
protected static void rebuildUrlMapCaches(ResultSet nonLockedFolderMap, 
	ResultSet nonLockedDomainMap)
{
	  // fill in the caches
	  Map newSiteIdToFolderMap = new ConcurrentHashMap();
	  Map newFolderToSiteIdMap = new ConcurrentHashMap();
	  Map newDomainToSiteIdMap = new ConcurrentHashMap();
	  Map newSiteIdDomainNumToDomainMap = new ConcurrentHashMap();
	  Map newSiteIdToDefaultSiteAddress = new ConcurrentHashMap();
  
	  // update caches for folder map, to create a cache of siteId and folder map
	  // the folder map is a cache matching siteId to key, and the key to 
	  // siteId.  this is with the assumption that the folder is always unique
	  // for a site.
	  FieldInfo siteIdFieldInfo = new FieldInfo();
	  FieldInfo keyFieldInfo = new FieldInfo();
	  if (nonLockedFolderMap != null && !nonLockedFolderMap.isEmpty() && 
	  		nonLockedFolderMap.first() &&
		    nonLockedFolderMap.getFieldInfo(SS_URL_MAP_SITEID,siteIdFieldInfo) && 
		    nonLockedFolderMap.getFieldInfo(SS_URL_MAP_KEY, keyFieldInfo))
	  {
		  // cache of existing folder map values that match each siteId. 
		  for (nonLockedFolderMap.first(); nonLockedFolderMap.isRowPresent(); nonLockedFolderMap.next())
		  { 
			  String siteId = nonLockedFolderMap.getStringValue(siteIdFieldInfo.m_index).toLowerCase();
			  String folderKeyMapped = nonLockedFolderMap.getStringValue(keyFieldInfo.m_index);
			  newSiteIdToFolderMap.put(siteId, folderKeyMapped);
			  newFolderToSiteIdMap.put(folderKeyMapped.toLowerCase(),siteId);
			  
			  // the folder is the default site address unless a default
			  // domain is found in the domain map below
			  SSSiteAddressInfo defaultInfo = new SSSiteAddressInfo();
			  defaultInfo.m_siteAddress = folderKeyMapped;
			  defaultInfo.m_isDomain = false;
			  newSiteIdToDefaultSiteAddress.put(siteId, defaultInfo);
		  }
	  }
	  
	  // update caches for domain map
	  // the domain map is a cache matching siteId to the domain, however there
	  // could be multiple domains mapping to a site id.  so only one cache (site id to domain)
	  // will contain self consistent domains.
	  FieldInfo siteIdInfo = new FieldInfo();
	  FieldInfo domainInfo = new FieldInfo();
	  FieldInfo defaultInfo = new FieldInfo();
	  FieldInfo domainNumInfo = new FieldInfo();
	  if (nonLockedDomainMap != null && !nonLockedDomainMap.isEmpty() && nonLockedDomainMap.first() &&
		  nonLockedDomainMap.getFieldInfo(SS_URL_MAP_SITEID, siteIdInfo) &&
		  nonLockedDomainMap.getFieldInfo(SS_URL_MAP_KEY,domainInfo) &&
		  nonLockedDomainMap.getFieldInfo(SS_URL_MAP_DEFAULT,defaultInfo) &&
		  nonLockedDomainMap.getFieldInfo(SS_URL_MAP_DOMAIN_NUM,domainNumInfo))
	  {
		  for (nonLockedDomainMap.first(); nonLockedDomainMap.isRowPresent(); nonLockedDomainMap.next())
		  {
			  String siteId = nonLockedDomainMap.getStringValue(siteIdInfo.m_index).toLowerCase();
			  String domainName = nonLockedDomainMap.getStringValue(domainInfo.m_index);
			  String defaultStr = nonLockedDomainMap.getStringValue(defaultInfo.m_index);
			  String domainNum = nonLockedDomainMap.getStringValue(domainNumInfo.m_index);
			  boolean bDefault = StringUtils.convertToBool(defaultStr, false);
			  
				// If a site has several rows flagged default, the last one read wins. Likewise, a
				// domain listed for two sites maps to whichever row came last.
				if (bDefault)
				{
						SSSiteAddressInfo defaultSiteAddressInfo = new SSSiteAddressInfo();
						defaultSiteAddressInfo.m_siteAddress = domainName;
						defaultSiteAddressInfo.m_isDomain = true;
						newSiteIdToDefaultSiteAddress.put(siteId, defaultSiteAddressInfo);
				}
				
				// Domain keys are stored in lower case. matchDomain, getSiteId and
				// getDomainWithHostPrefix all look them up with lower-case text.
				newDomainToSiteIdMap.put(domainName.toLowerCase(), siteId);
				
				// Key is "siteid,domainnum" in lower case. For example, site "Site1" with domain
				// num "A1B2" gives "site1,a1b2". The value keeps the domain as stored.
				newSiteIdDomainNumToDomainMap.put(
				SSSiteMapCaches.getSiteIdDomainNumMapKey(siteId, domainNum), domainName);
		  }
	  }
	
	  // swap in the new caches object in one single switch
	  SSSiteMapCaches newCaches = new SSSiteMapCaches();
	  newCaches.m_siteIdToFolderMap = newSiteIdToFolderMap;
	  newCaches.m_folderToSiteIdMap = newFolderToSiteIdMap;
	  newCaches.m_domainToSiteIdMap = newDomainToSiteIdMap;
	  newCaches.m_siteIdDomainNumToDomainMap = newSiteIdDomainNumToDomainMap;
	  newCaches.m_siteIdToDefaultSiteAddress = newSiteIdToDefaultSiteAddress;
	  
	  // because this is a volatile member, the new caches object is seen 
	  // by all readers without locking
	  m_caches = newCaches;
}

}
