package jalvivex.cache;

import intradoc.common.ServiceException;
import intradoc.resource.ResourceCacheInfo;
import intradoc.resource.ResourceCacheState;
import intradoc.server.Service;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.util.HashMap;

import org.w3c.dom.Document;

import jalvivex.SSCommon;
import jalvivex.SSDomLoader;
import jalvivex.SSScriptExtensions;
import jalvivex.definition.SSRegionDefinition;

/**
 * Class to manage the calls to consistently fetch and cache the 
 * Jalvivex website Web objects
 */
public class SSWebsiteObjectCache
{
	/**
	 * On by default - disable website object caching
	 */
	public static boolean m_bEnableCache = SharedObjects.getEnvValueAsBoolean("SSEnableWebsiteObjectCache", true);

	/**
	 * On by default - disable region definition caching
	 */
	public static boolean m_bEnableRegionDefinitionCaching = SharedObjects.getEnvValueAsBoolean("SSEnableRegionDefinitionCaching", true);

	/**
	 * On by default - disable allowing resolved IDOC tags in Web objects
	 */
	public static boolean m_bAllowDynamicDefinitions = SharedObjects.getEnvValueAsBoolean("SSAllowDynamicDefinitions", true);

	/**
	 * Off by default - Turn on security check when retrieving Web objects.
	 */
	public static boolean m_bCheckWebObjectSecurity = SharedObjects.getEnvValueAsBoolean("SSCheckWebsiteObjectSecurity", false);

	/**
	 * Marker to test IDOC script for dynamic Web objects
	 */
	public static String  m_strIdocMarker = SSCommon.getEnvironmentValue("SSIdocMarker", "!--$");
	
	//website object cache flags
	public static int WOC_FLAG_IS_DOM		 = 0x01;
	/**
	 * WOC_FLAG_IS_DOM and WOC_FLAG_IS_STRING pick the result form. If both are set, the DOM path
	 * wins. If neither is set, the result is null.
	 */
	public static int WOC_FLAG_IS_STRING	 = 0x02;

	/**
	 * WOC_FLAG_CACHE_OBJECT and WOC_FLAG_EVAL_OBJECT are independent high bits. The default
	 * combines DOM, cache and eval, which is 0x301.
	 */
	public static int WOC_FLAG_CACHE_OBJECT  = 0x100;
	public static int WOC_FLAG_EVAL_OBJECT	 = 0x200;
	
	/**
	 * Default flags used when loading website objects
	 */
	public  static int   m_websiteObjectCacheFlags  = SharedObjects.getEnvironmentInt("SSWebsiteObjectCacheFlags", WOC_FLAG_IS_DOM | WOC_FLAG_CACHE_OBJECT | WOC_FLAG_EVAL_OBJECT);

	/**
	 * Cache timeout for region definitions, in ms
	 */
	public static int   m_regionDefinitionCacheTimeout  = SharedObjects.getEnvironmentInt( "SSRegionDefinitionCacheTimeout", 5000);
	
	/**
	 * Fetch a website object from the context of a service.
	 *  
	 * @param service The current service context.
	 * @param docName Name of the document to load
	 * @param bCheckDocExists Check document existance as security precaution before reading file.
	 * @param websiteObjectType The object type (Content Type) of the web object.
	 * @param converter A converter from an XML model of a website object to a Java model.
	 * 
	 * @return Java model object, or null if none exists
	 * @throws ServiceException
	 */
	public static Object loadWebsiteObject(Service service, String docName, boolean bCheckDocExists, String websiteObjectType, SSDomToWebsiteObjectConverter converter) 
		throws ServiceException
	{		
		// Uses the configured default flags rather than caller-supplied ones.
		return loadWebsiteObjectEx( service, docName, bCheckDocExists, websiteObjectType, converter, m_websiteObjectCacheFlags);
	}

	/**
	 * Returns null when the path cannot be resolved, no result form flag is set, the DOM fails to
	 * load, or the converter is null or yields null.
	 */
	public static Object loadWebsiteObjectEx(Service service, String docName, boolean bCheckDocExists, String websiteObjectType, SSDomToWebsiteObjectConverter converter, int websiteObjectCacheFlags) 
		throws ServiceException
	{		
		Object websiteObject = null;
		// bCacheable is cleared for evaluated content and excluded types.
		boolean bCacheable = true;	
			
		//Get filename from docName and cacheid from filename
		HashMap<String,String> docNameFileMap = (HashMap<String,String>) service.getCachedObject("JalviVexDocNameToWebObjectFileMap");
		// The docName to path map is stored per service and created on first use.
		if (docNameFileMap==null)
		{
			docNameFileMap = new HashMap<String,String>();	// HashMap<docName,filePath>

			//Store in cache
			service.setCachedObject("JalviVexDocNameToWebObjectFileMap", docNameFileMap);
		}

		// A missing or empty path is resolved again and is not stored, so a failed lookup is
		// retried on every call.
		String filePath = docNameFileMap.get(docName);
		if(filePath==null || filePath.length()==0)
		{
			//Convert from docName to filePath, bypass check if configured
			filePath = SSCommon.getFilePathForDocName(service, docName, bCheckDocExists, m_bCheckWebObjectSecurity);
			if ( filePath!=null && filePath.length()!=0 )
			{
				//Store in cache
				docNameFileMap.put(docName, filePath);
			}
		}
		
		if ((filePath!=null) && (filePath.length()!=0))
		{
			//Check the cache
			String cacheID = null;
			long   cacheTS = 0;
			// cacheID stays null unless both the global switch and the cache flag are on. The
			// later add checks the same pair, so it never receives a null id.
			if (m_bEnableCache && ((websiteObjectCacheFlags & WOC_FLAG_CACHE_OBJECT) == WOC_FLAG_CACHE_OBJECT) )
			{
				cacheID = new StringBuffer().append(SSWebsiteObjectCacheEntry.m_cacheIdPrefix).append(filePath).toString();
				// The same timestamp is used for the lookup, the add, and the region definition
				// removal time.
				cacheTS = System.currentTimeMillis();
				ResourceCacheInfo rci = ResourceCacheState.getTemporaryCache(cacheID, cacheTS);
				// An entry of any other type under this id is ignored, and the file is reloaded.
				if (rci != null && rci.m_resourceObj instanceof SSWebsiteObjectCacheEntry)
				{
					SSWebsiteObjectCacheEntry cacheEntry = (SSWebsiteObjectCacheEntry) rci.m_resourceObj;
					if(cacheEntry != null)
						websiteObject = cacheEntry.m_websiteObject;
				}
			}

			if (websiteObject==null)
			{			
				//Load file contents
				String contentText = SSCommon.loadFileContents(service, service, filePath );
				bCacheable = true;

				//If website objects are dynamic then evaluate IDOC script
				if (m_bAllowDynamicDefinitions && ((websiteObjectCacheFlags & WOC_FLAG_EVAL_OBJECT) == WOC_FLAG_EVAL_OBJECT) && (contentText.indexOf(m_strIdocMarker)!=-1))
				{
					// Content with IDOC markers is evaluated per request, so its result must not
					// be cached.
					bCacheable = false;
					contentText = SSScriptExtensions.evaluateIncludeXmlEx(service, contentText, true);
				}

				//Do not cache element definitions, nor region definitions when their caching is disabled
				if (bCacheable && (websiteObjectType!=null) && ( (websiteObjectType.equals("Element Definition")) || 
					(websiteObjectType.equals("Region Definition") && !m_bEnableRegionDefinitionCaching) ))
				{
					bCacheable = false;
				}
				
				//Convert to DOM and Java object, or keep the raw string, depending on the flags
				if ((websiteObjectCacheFlags & WOC_FLAG_IS_DOM) == WOC_FLAG_IS_DOM)
				{
					//Load XMLDocument
					Document doc = SSDomLoader.loadDomFromString(docName,contentText,websiteObjectType);
					if ((doc!=null) && (converter!=null))
					{	
						//Process documentDOM to Java format
						websiteObject = converter.convertFromDocument(doc);
					}
				}
				else if ((websiteObjectCacheFlags & WOC_FLAG_IS_STRING) == WOC_FLAG_IS_STRING)
				{
					//Return string not Java object
					websiteObject =  contentText;
				}

				//If caching enabled and object is cacheable then cache website object				
				if ((websiteObject!=null) && bCacheable && ((websiteObjectCacheFlags & WOC_FLAG_CACHE_OBJECT) == WOC_FLAG_CACHE_OBJECT) && m_bEnableCache)
				{				
					//Add the website object to the cache
					addDefinitionToCache(cacheID, cacheTS, websiteObject, filePath, websiteObjectType);
				}
			}
		}
		
		return websiteObject;
	}
	
	/**
	 * Clear website object from cache.
	 */
	public static void freeCachedWebsiteObject( String filePath )
	{
		// The id is built from the resolved file path, not the docName. The service docName map is
		// left unchanged.
		String cacheID = new StringBuffer().append(SSWebsiteObjectCacheEntry.m_cacheIdPrefix).append(filePath).toString();
		ResourceCacheInfo rci = ResourceCacheState.getTemporaryCache(cacheID, System.currentTimeMillis());
		if (rci != null && rci.m_resourceObj instanceof SSWebsiteObjectCacheEntry) {
			rci.m_resourceObj = null;
			ResourceCacheState.removeTemporaryCache(cacheID);
		}
	}

	/**
	 * Stores only the Java object, never the DOM, under a fixed size estimate of 2000.
	 */
	protected static void addDefinitionToCache(String cacheID, long cacheTS, Object websiteObject, String filePath, String websiteObjectType)
	{	
		//Get last modified date from filepath
		long lastLoadedDate = (new File(filePath)).lastModified();

		//Get object size
		long objSize = 2000;
		
		// cache will hold the Java object only, not the document DOM
		Object documentDOM = null;

		// Add to "resource" cache
		//Set up Java cache entry for website object
		SSWebsiteObjectCacheEntry cacheEntryJO = new SSWebsiteObjectCacheEntry();
		cacheEntryJO.m_websiteObject = websiteObject;
		cacheEntryJO.m_websiteObjectType = websiteObjectType;

		ResourceCacheState.getTemporaryCache(cacheID, cacheTS);
		ResourceCacheInfo cacheEntryInfo = new ResourceCacheInfo( cacheID, "DataRecord", filePath );
		// This is the file's modification time; java.io.File gives 0 when the file does not exist.
		cacheEntryInfo.m_lastLoaded = lastLoadedDate;
		cacheEntryInfo.m_size = objSize;
		cacheEntryInfo.m_resourceObj = cacheEntryJO;
		ResourceCacheState.addTimedTemporaryCache( cacheID, cacheEntryInfo, cacheTS);

		//Set region definition timeout eviction
		if(websiteObject instanceof SSRegionDefinition)
		{
			// For example, cacheTS 1000000 plus the default 5000 ms timeout gives a removal time
			// of 1005000.
			cacheEntryInfo.m_removalTS = cacheTS + m_regionDefinitionCacheTimeout;
		}
	}

	/**
	 * Inner class for entry in system cache for temporarily cached web objects.
	 */
	public static class SSWebsiteObjectCacheEntry
	{
		/**
		 * Identifier for the cache object
		 */
		public static final String m_cacheIdPrefix = "SSwebobjID:";

		/**
		 * Java representation of the website object
		 */
		public Object m_websiteObject = null;
		
		/**
		 * The type of the web object
		 */
		public String m_websiteObjectType = null;
	}

}
