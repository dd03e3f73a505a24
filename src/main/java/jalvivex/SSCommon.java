package jalvivex;

import intradoc.common.ClassHelper;
import intradoc.common.DateUtils;
import intradoc.common.DynamicHtmlMerger;
import intradoc.common.EnvUtils;
import intradoc.common.ExecutionContext;
import intradoc.common.FileUtils;
import intradoc.common.IdcComparator;
import intradoc.common.IdcDateFormat;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.common.Sort;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.DataSerializeUtils;
import intradoc.data.FieldInfo;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.jdbc.JdbcManager;
import intradoc.jdbc.JdbcWorkspace;
import intradoc.provider.Provider;
import intradoc.provider.Providers;
import intradoc.resource.ResourceCacheInfo;
import intradoc.resource.ResourceCacheState;
import intradoc.resource.ResourceLoader;
import intradoc.resource.ResourceUtils;
import intradoc.server.DirectoryLocator;
import intradoc.server.Service;
import intradoc.server.ServiceData;
import intradoc.server.ServiceManager;
import intradoc.server.utils.CompInstallUtils;
import intradoc.server.utils.SystemPropertiesEditor;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;
import intradoc.shared.workflow.WorkflowScriptUtils;
import intradoc.zip.ZipFunctions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.oro.text.perl.MalformedPerl5PatternException;
import org.apache.oro.text.perl.Perl5Util;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import jalvivex.cache.SSWebsiteObjectCache;

public class SSCommon
{
   public static int HEX					= 16;
   public static String FRAGMENTS_ROOT_FOLDER		= "fragments/";
   public static String WEBSITES_ROOT_FOLDER		= "websites/";
   public static String SUPPORT_ROOT_FOLDER		= "support/";
   public static String ASP_ENTRY_POINT		   	= "get_page.asp";

	static final String nl = "\r\n";
	public static final Boolean TRUE_VALUE = new Boolean(true);
	public static final Boolean FALSE_VALUE = new Boolean(false);

	public static final boolean m_bUseWebsitesSurroundingSeparators = SharedObjects.getEnvValueAsBoolean("SSUseWebsitesSurroundingSeparators", false);
	public static final boolean m_bUseAbsoluteRedirects = SharedObjects.getEnvValueAsBoolean("SSUseAbsoluteRedirects", false);

    public static final String JAXP_SCHEMA_LANGUAGE =
	"http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    public static final String W3C_XML_SCHEMA =
	"http://www.w3.org/2001/XMLSchema";
    public static final String JAXP_SCHEMA_SOURCE =
	"http://java.sun.com/xml/jaxp/properties/schemaSource";
    public static final String XERCES_FEATURE_VALIDATION =
	"http://xml.org/sax/features/validation";
    public static final String XERCES_FEATURE_NAMESPACES =
	"http://xml.org/sax/features/namespaces";
    public static final String XERCES_FEATURE_XML_SCHEMA =
	"http://apache.org/xml/features/validation/schema";
    public static final String XERCES_FEATURE_INCLUDE_WHITESPACE =
	"http://apache.org/xml/features/dom/include-ignorable-whitespace";
    public static final String XERCES_FEATURE_FULL_CHECKING =
	"http://apache.org/xml/features/validation/schema-full-checking";


   	// Constants for dynamic conversion types
   	public static final int DC_CMD_INC = 0;
   	public static final int DC_CMD_INC_INLINE = 1;
   	public static final int DC_CMD_BY_RULE = 2;
   	public static final int DC_CMD_BY_RULES_ENGINE = 3;


	public static Boolean m_isStandAlone = null;


	/*This is a cache to remember component directories:*/
	protected static Properties m_ComponentDirCache = new Properties();

	public static final String    m_httpServerAddress =
		SharedObjects.getEnvironmentValue("HttpServerAddress");
	public static final boolean   m_bUseSSL =
		SharedObjects.getEnvValueAsBoolean("UseSSL", false);
	public static String m_httpServerAddressDomain = m_httpServerAddress;
	public static String m_httpServerAddressPort = null;
	static
	{
		int colonIndex = m_httpServerAddress.indexOf(':');
		if (colonIndex >= 0)
		{
			m_httpServerAddressDomain = m_httpServerAddress.substring(0, colonIndex);
			m_httpServerAddressPort = m_httpServerAddress.substring(colonIndex + 1);
		}
   	}

	public static boolean m_bComputeCacheSize = SharedObjects.getEnvValueAsBoolean("SSComputeDocInfoCacheSize", false);
	public static long m_cacheSizeLowerBound = SharedObjects.getEnvironmentInt("SSDocInfoCacheLowerBound", 2000);
	public static double m_cacheSizeMultiplier = NumberUtils.parseDouble(SharedObjects.getEnvironmentValue("SSDocInfoCacheMultiplier"), (float)0.10);
	public static int m_cacheStringMultiplier = SharedObjects.getEnvironmentInt("SSDocInfoCacheStringMultiplier", 2);
	public static int m_cacheStringOverhead = SharedObjects.getEnvironmentInt("SSDocInfoCacheStringOverhead", 24);
	public static int m_cacheColumnOverhead = SharedObjects.getEnvironmentInt("SSDocInfoCacheColumnOverhead", 40);
	public static int m_cacheRowOverhead = SharedObjects.getEnvironmentInt("SSDocInfoCacheRowOverhead", 24);
	public static int m_cacheCellOverhead = SharedObjects.getEnvironmentInt("SSDocInfoCacheCellOverhead", 12);

	public static final char WEBSITES_FIELD_SEPARATOR = ',';


	public static boolean getDocInfo(String docName, Service s, DataBinder binder, boolean isPreview, String addToBinder) throws DataException
	{
		boolean useLatestDocInfo = computeUseLatestDocInfo(binder);
		return getDocInfoEx(docName, s, binder, isPreview, addToBinder, useLatestDocInfo, true);
	}

    public static boolean computeUseLatestDocInfo(DataBinder binder)
    {
        boolean useLatestDocInfo = false;

		String contributor = binder.getLocal("SSContributor");
		if (contributor != null && contributor.length() > 0)
		{
			useLatestDocInfo = StringUtils.convertToBool(contributor, false);
		}

		if (!useLatestDocInfo)
		{
			String preview = binder.getLocal("previewId");
			if (preview != null && preview.length() > 0 )
			{
				useLatestDocInfo = true;
			}
		}

		if (!useLatestDocInfo)
		{
			String preparePreviewCalling = binder.getLocal("preparePreviewCalling");
			if (preparePreviewCalling != null && preparePreviewCalling.length() > 0 )
			{
				useLatestDocInfo = StringUtils.convertToBool(preparePreviewCalling, false);
			}
		}

		return useLatestDocInfo;
	}

	/**
	 * Looks up the DOC_INFO of the given document (cached for released revisions) and
	 * places it into the binder, optionally along with the web or vault file path.
	 */
	public static boolean getDocInfoEx(String docName, Service s, DataBinder binder, boolean isPreview, String addToBinder, boolean useLatestDocInfo, boolean clearSSLatestID) throws DataException
	{
		// Clear workflow variables
		// Condition vars
		clearWorkflowVariables(s, binder);

		if (clearSSLatestID)
		{
			// The caller does not wish binder.ssLatestId to be set. This variable is used to track the id of the most
			// recently retrieved DOC_INFO resultset when previewing links from SSContentInfo.
			binder.removeLocal("ssLatestID");
		}

		final int increaseTTLAmount = 5000;
        boolean errorFree = true;
        String value = null;
        long ts = (new Date()).getTime();
        String key = new StringBuffer().append("SSDataFile://").append(docName).toString();
        boolean foundInCache = false;
        String webFilePath = null;
        String vaultFilePath = null;
        DataResultSet docInfoRS = null;

        // Look for entry in temporary cache.
        long lastLoaded = 0;
        long origLastLoaded = 0;
        ResourceCacheInfo cacheInfo = null;
        if( !useLatestDocInfo )
        {
			cacheInfo = ResourceCacheState.getTemporaryCache(key, ts);
		}
        if( cacheInfo != null )
        {
            synchronized(cacheInfo)
            {
                if( cacheInfo.m_resourceObj instanceof DataResultSet )
                {
					if( cacheInfo.m_associatedInfo instanceof String[] )
					{
						docInfoRS = (DataResultSet)cacheInfo.m_resourceObj;

						// If the cached DOC_INFO is not accessible to the called, invalidate the cache.
						String contributorCheckAccess = binder.getLocal("contributorCheckAccess");
						if (contributorCheckAccess != null && contributorCheckAccess.equals("1"))
						{
							// We are contributing, so the access must be checked again; drop the cached entry.
							ResourceCacheState.removeTemporaryCache(key);
							foundInCache = false;
						}
						else
						{
							// Use cached web file folder path. No changes there.
							boolean isValidEntry = false;

							String[] paths = (String[])cacheInfo.m_associatedInfo;

							// Check that it is not aged out
							if( cacheInfo.m_agedTS >= ts )
							{
								isValidEntry = true;
								lastLoaded = cacheInfo.m_lastLoaded;   // This lastLoaded is not important later on in this code.
							}

							// Check that the cached web file has not been modified to become newer
							// than the associated entry.
							webFilePath = paths[0];
							if( isValidEntry == false && (new File(webFilePath)).lastModified() == cacheInfo.m_lastLoaded )
							{
								isValidEntry = true;

								// Increase the time to live for the cache entry.
								cacheInfo.m_agedTS = ts + increaseTTLAmount;
							}

							if( isValidEntry )
							{
								vaultFilePath = paths[1];

								foundInCache = true;
							}
						}
					}
				}
			}
        }

        if( foundInCache == false )
        {
			Workspace ws = s.getWorkspace();
			DataBinder query = new DataBinder();
			query.putLocal("dDocName", docName);
			ResultSet rset = null;

			docInfoRS = new DataResultSet();
			boolean rowFound = false;
			boolean fileFound = false;

			if ( !useLatestDocInfo )
			{
				// First, try to assemble web file path for checked in version
				rset = createCachedResultSet("QdocInfoCurrentIndexed", "dDocName", docName, ws, s);
				if( rset != null && ! rset.isEmpty() )
				{
					docInfoRS.copy(rset);
					query.addResultSet("DOC_INFO", docInfoRS);
					webFilePath = DirectoryLocator.computeCurrentReleaseWebPath(docName, query);
					origLastLoaded = (new File(webFilePath)).lastModified();
					if ( origLastLoaded > 0 )   // caching now only if the webFilePath points to a real file. A folder is a file too.
					{
						rowFound = true;
						fileFound = true;
					}
				}
			}

			if (!rowFound)
			{
				// Get the dID
				String dID = null;
				try
				{
					binder.putLocal("SSDocInfoDocName", docName);
					binder.removeLocal("SSDocInfoID");
					PluginFilters.filter("SSGetDocInfoID", ws, binder, s);
					dID = binder.getLocal("SSDocInfoID");
				}
				catch (Exception e)
				{
					SystemUtils.dumpException(null, e);
				}
				finally
				{
					binder.removeLocal("SSDocInfoDocName");
					binder.removeLocal("SSDocInfoID");
				}

				if (dID == null || dID.length() == 0)
				{
					// Plugin didn't determine DocID so try the default way.
					rset = null;

					if (useLatestDocInfo)
					{
						// Get the dID from the dDocName of the latest (in-process, being-edited) revision in the system.
						rset = createCachedResultSet("QlatestIDByName", "dDocName", docName, ws, s);
					}
					else
					{
						// Get the dID from the dDocName of the current released (web-enabled) revision of the named document.
						rset = createCachedResultSet("QlatestReleasedIDByName", "dDocName", docName, ws, s);
					}

					if (rset != null && rset.isRowPresent())
					{
						Integer dIDIndex = ResultSetUtils.getIndexMustExist(rset, "dID");
						dID = rset.getStringValue(dIDIndex.intValue());
					}
					else
					{
						return false;
					}
				}


				// Get the metadata for the current revision.
				if (dID != null && dID.length() > 0)
				{
					query.putLocal("dID", dID);
					// Give DOC_INFO its own copy since next method call will blow it away.
					docInfoRS.copy(createCachedResultSet("QdocInfo", "dID", dID, ws, s));
					query.addResultSet("DOC_INFO", docInfoRS);

					// Add value to "webPath" to be returned to caller */
					webFilePath = DirectoryLocator.computeCurrentReleaseWebPath(docName, query);

					if (useLatestDocInfo)
					{
						// Done so that doRender can track if it is getting the latest dID associated with a dDocName.
						binder.putLocal("ssLatestID", dID);

						errorFree = false;
						// Check that contributor has access.  If not access throws an exception abort the process.
						checkaccess:
						{
							try
							{
								errorFree = s.checkAccess(binder, docInfoRS, 1);
							}
							catch (Exception e){}
						}

						if (!errorFree)
						{
							// No access so try getting the released version
							return getDocInfoEx(docName, s, binder, isPreview, addToBinder, false, false);
						}
						else
						{
							// Compute workflow information, if necessary.
							String docWfState = ResultSetUtils.getValue(docInfoRS, "dWorkflowState");
							if (docWfState != null && docWfState.length() > 0)
							{
								String valueDefined = binder.getLocal("ssComputeDocWorkflowInfo");
								boolean doComputation = StringUtils.convertToBool(valueDefined, false);
								if (doComputation == true)
								{
									doWorkflowComputation(s, docInfoRS, binder);
								}
							}
						}
					}

					rowFound = true;
				}
				else
				{
					return false;
				}
			}

			// Couldn't find an id for the document.
			errorFree = rowFound;

			vaultFilePath = DirectoryLocator.computeVaultPath(DirectoryLocator.computeVaultFileName(query), query);

			// Add value to the temporary cache, only when the web file exists.
			if( fileFound )
			{
				// Place entry into cache if there is a dDocName to be added in.
				cacheInfo = new ResourceCacheInfo(key, "SSDataRecord", webFilePath);

				// Set last loaded timestamp.
				cacheInfo.m_lastLoaded = origLastLoaded;
				cacheInfo.m_size = getResultSetCacheSize(docInfoRS);
				cacheInfo.m_resourceObj = docInfoRS;
				String[] paths = new String[2];
				paths[0] = webFilePath;
				paths[1] = vaultFilePath;
				cacheInfo.m_associatedInfo = paths;

				ResourceCacheState.addTimedTemporaryCache(key, cacheInfo, ts);

				// Timeout and set the TTL value.
				cacheInfo.m_agedTS = ts + increaseTTLAmount;
			}
		}

		if (errorFree)
		{
			// Use vault file location for preview/content manager support.
			value = isPreview ? vaultFilePath : webFilePath;
			if (addToBinder != null)
			{
				binder.putLocal(addToBinder, value);
			}

			// Copy results to the binder... Don't copy result in cache here; callers may change it!
			if (docInfoRS != null)
			{
				binder.addResultSet("DOC_INFO", docInfoRS.shallowClone());
			}

			// Clean up the document dom and web object caches too
			if (foundInCache == false)
			{
				SSIncludeXml.freeCachedDom(value);
				SSWebsiteObjectCache.freeCachedWebsiteObject(value);
			}
		}

		return errorFree;
	}

	public static long getResultSetCacheSize(DataResultSet rset)
	{
		long size = 0;
		if (m_bComputeCacheSize)
		{
			// Save the current row in the result set.
			int currentRow = rset.getCurrentRow();

			// Compute overhead of columns
			int numCols = rset.getNumFields();
			for (int i = 0; i < numCols; i++)
			{
				String columnName = rset.getFieldName(i);
				if (columnName != null)
				{
					size += (columnName.length() * m_cacheStringMultiplier + m_cacheStringOverhead);
				}
				size += m_cacheColumnOverhead;
			}

			// Compute overhead of rows
			int numRows = rset.getNumRows();
			size += (numRows * m_cacheRowOverhead);

			// Walk the result set and compute size of cells in the rset.
			rset.first();
			while (rset.isRowPresent())
			{
				for (int i = 0; i < numCols; i++)
				{
					String value = rset.getStringValue(i);
					size += (value.length() * m_cacheStringMultiplier + m_cacheStringOverhead) + m_cacheCellOverhead;
				}
				rset.next();
			}

			// Restore the current row
			rset.setCurrentRow(currentRow);
		}

		// Scale the size using multiplier
		long temp = (long)(size * m_cacheSizeMultiplier);

		// Keep the size from being too small
		if (temp < m_cacheSizeLowerBound)
		{
			temp = m_cacheSizeLowerBound;
		}

		if (SystemUtils.isActiveTrace("jalvivex-docinfocache"))
		{
			String dDocName = rset.getStringValueByName("dDocName");
			SystemUtils.trace("jalvivex-docinfocache", "dDocName=" + dDocName + ", CacheSize=" + temp);
		}

		return temp;
	}

	public static String getDocInfoValue(Service s, String docName, String field, boolean useLatestDocInfo)
	{
		String value = null;
		try
		{
			DataBinder binder = new DataBinder();
			if (getDocInfoEx(docName, s, binder, false, "webPath", useLatestDocInfo, true))
			{
				ResultSet docInfo = binder.getResultSet("DOC_INFO");
				if (docInfo != null && !docInfo.isEmpty() && docInfo.first())
				{
					value = ResultSetUtils.getValue(docInfo, field);
				}

				if (value == null)
				{
					value = binder.getLocal(field);
				}
			}
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}

		return value;
	}

	public static String getDocInfoValue(Service s, DataBinder binder, String docName, String field)
	{
		boolean useLatestDocInfo = computeUseLatestDocInfo(binder);
		return getDocInfoValue(s, docName, field, useLatestDocInfo);
	}

    public static String getDocNameFromFriendlyName(Service s, DataBinder binder, String dDocNameOrFriendlyName) throws DataException
    {
		String dDocName = dDocNameOrFriendlyName;
		String canonicalFieldName = getFriendlyNameFieldName();
		if (canonicalFieldName != null && canonicalFieldName.length() != 0)
		{
			boolean useLatestDocInfo = false;

			String contributor = binder.getLocal("SSContributor");
			if (contributor != null && contributor.length() > 0)
			{
				useLatestDocInfo = StringUtils.convertToBool(contributor, false);
			}

			if (!useLatestDocInfo)
			{
				String preview = binder.getLocal("previewId");
				if (preview != null && preview.length() > 0 )
				{
					useLatestDocInfo = true;
				}
			}

			if (!useLatestDocInfo)
			{
				String preparePreviewCalling = binder.getLocal("preparePreviewCalling");
				if (preparePreviewCalling != null && preparePreviewCalling.length() > 0 )
				{
					useLatestDocInfo = StringUtils.convertToBool(preparePreviewCalling, false);
				}
			}

			dDocName = getDocNameFromFriendlyNameEx(s, binder, dDocNameOrFriendlyName, canonicalFieldName, useLatestDocInfo);
        }

        return dDocName;
    }

	public static String getDocNameFromFriendlyNameEx(Service s, DataBinder binder, String dDocNameOrFriendlyName, String canonicalFieldName, boolean useLatestDocInfo) throws DataException
	{
		final int increaseTTLAmount = 5000;
        String value = null;
        long ts = (new Date()).getTime();
        String key = new StringBuffer().append("SSFriendlyDocName://").append(dDocNameOrFriendlyName).toString();
        boolean foundInCache = false;
        String dDocName = dDocNameOrFriendlyName;

        // Look for entry in temporary cache.
        long lastLoaded = 0;
        long origLastLoaded = 0;
        ResourceCacheInfo cacheInfo = null;
        if( !useLatestDocInfo )
        {
			cacheInfo = ResourceCacheState.getTemporaryCache(key, ts);
		}
        if( cacheInfo != null )
        {
            synchronized(cacheInfo)
            {
                if( cacheInfo.m_resourceObj instanceof String )
                {
                    boolean isValidEntry = false;
                    // Check that it is not aged out
                    if( cacheInfo.m_agedTS >= ts )
                    {
                        isValidEntry = true;
                        lastLoaded = cacheInfo.m_lastLoaded;
                    }

                    // Check that the cached web file has not been modified to become newer
                    // than the associated entry.
                    value = cacheInfo.m_filePath;

                    if( isValidEntry == false && (new File(value)).lastModified() == cacheInfo.m_lastLoaded )
                    {
                        isValidEntry = true;

                        // Increase the time to live for the cache entry.
                        cacheInfo.m_agedTS = ts + increaseTTLAmount;
                    }

                    if( isValidEntry )
                    {
                        dDocName = (String)cacheInfo.m_resourceObj;

                        foundInCache = true;
                    }
                }
            }
        }

        if (foundInCache == false)
        {
            // Escape single quote in case it is embedded in the friendly name.
            // Not so great solution since there might be other characters that need to be escaped.
            String dDocFriendlyName = StringUtils.createQuotableString(dDocNameOrFriendlyName != null ? dDocNameOrFriendlyName : "");
            Workspace ws = s.getWorkspace();
            ResultSet rset = null;

            DataResultSet docInfoRS = new DataResultSet();
            boolean rowFound = false;
            boolean fileFound = false;

            value = "";   // Used during calc of webPath

            DataBinder fsBinder = new DataBinder();
            if( !useLatestDocInfo )
            {
				// Look in DocMeta
				String sql = "SELECT DocMeta.*, Documents.*, Revisions.* ";
				sql = sql + "FROM DocMeta, Documents, Revisions ";
				sql = sql + "WHERE (DocMeta.dID = Revisions.dID AND Revisions.dID=Documents.dID) ";
				sql = sql + "AND (" + canonicalFieldName + "='" + dDocFriendlyName + "') ";
				sql = sql + "AND (Revisions.dStatus<>'DELETED') ";
				sql = sql + "AND (Revisions.dReleaseState in ('U', 'I', 'Y')) ";
				sql = sql + "AND Documents.dIsPrimary<>0";
				rset = createCachedResultSetSQL(sql, ws, s); // Only one asset per DocName, so okay (caching is OK).
				if (rset != null && !rset.isEmpty())
				{
					Integer dDocNameIndex = ResultSetUtils.getIndexMustExist(rset, "dDocName");
					dDocName = rset.getStringValue(dDocNameIndex.intValue());

					// Give DOC_INFO its own copy since next method call will blow it away.
					docInfoRS.copy(rset);
					fsBinder.addResultSet("DOC_INFO", docInfoRS);

					// Add value to "webPath" to be returned to caller */
					value = DirectoryLocator.computeCurrentReleaseWebPath(dDocName, fsBinder);
					origLastLoaded = (new File(value)).lastModified();
					if ( origLastLoaded > 0 )   // caching now only if the webFilePath points to a real file. A folder is a file too.
					{
						rowFound = true;
						fileFound = true;
					}
				}
			}

            if ( rowFound == false )
			{
				if( useLatestDocInfo )
				{
					// Need the latest one (for a user who can contribute docs of that dDocName)
					String sql = "SELECT Max(Revisions.dID) AS dID ";
					sql += "FROM Revisions, DocMeta, Documents ";
					sql += "WHERE( Revisions.dID = Documents.dID AND DocMeta.dID = Documents.dID ) ";
					sql += "AND (" + canonicalFieldName + "='" + dDocFriendlyName + "') ";
					sql += "AND (Revisions.dStatus<>'DELETED' AND Revisions.dStatus<>'EXPIRED') ";
					sql += "GROUP BY Revisions.dRevClassID";
					rset = createCachedResultSetSQL(sql, ws, s);
				}
				else
				{
					// Get the dID of the latest released revision for the given slug (for a user who can't contribute docs of that dDocName)
					String sql = "SELECT Max(Revisions.dID) AS dID ";
					sql += "FROM Revisions, DocMeta, Documents ";
					sql += "WHERE( Revisions.dID = Documents.dID AND DocMeta.dID = Documents.dID ) ";
					sql += "AND (" + canonicalFieldName + "='" + dDocFriendlyName + "') ";
					sql += "AND (Revisions.dStatus='RELEASED' OR Revisions.dReleaseState in ('U','I')) ";
					sql += "GROUP BY Revisions.dRevClassID";
					rset = createCachedResultSetSQL(sql, ws, s);
				}

                if (rset != null && rset.isRowPresent())
                {
                    // Get the dDocName of the released document.
                    Integer dIDIndex = ResultSetUtils.getIndexMustExist(rset, "dID");
                    String dID = rset.getStringValue(dIDIndex.intValue());

                    // Now, get the doc info.
                    fsBinder.putLocal("dID", dID);
                    rset = createCachedResultSet("QdocInfo", "dID", dID, ws, s);
                    Integer dDocNameIndex = ResultSetUtils.getIndexMustExist(rset, "dDocName");
                    dDocName = rset.getStringValue(dDocNameIndex.intValue());

                    // Give DOC_INFO its own copy since next method call will blow it away.
                    docInfoRS.copy(rset);
                    fsBinder.addResultSet("DOC_INFO", docInfoRS);

                    // Compute path of web file
                    value = DirectoryLocator.computeCurrentReleaseWebPath(dDocName, fsBinder);

                    if( useLatestDocInfo )
                    {
                        boolean errorFree = false;
                        checkaccess:
                        {
                            try
                            {
                                errorFree = s.checkAccess(binder, docInfoRS, 1);
                            }
                            catch (Exception e)
                            {
                            }
                        }

                        if (!errorFree)
                        {
                            // No access so try getting the released version
                            return getDocNameFromFriendlyNameEx(s, binder, dDocNameOrFriendlyName, canonicalFieldName, false);
                        }
                    }
				}
			}

            // Add value to the temporary cache, only when the web file exists.
            if( fileFound )
            {
				// Place entry into cache if there is a dDocName to be added in.
				cacheInfo = new ResourceCacheInfo(key, "SSFriendlyDocNameRecord", value);

				// Set last loaded timestamp.
				cacheInfo.m_lastLoaded = origLastLoaded;
				cacheInfo.m_size = 300;  // hack, just estimate per entry size at 300 bytes
				cacheInfo.m_resourceObj = dDocName;

				ResourceCacheState.addTimedTemporaryCache(key, cacheInfo, ts);

				// Timeout and set the TTL value.
				cacheInfo.m_agedTS = ts + increaseTTLAmount;
			}
		}

		return dDocName;
	}

    public static String getFriendlyNameFromDocName(Service s, DataBinder binder, String dDocName)
    {
		String result = dDocName;
		try
		{
			if (getDocInfo(dDocName, s, binder, false, null))
			{
				ResultSet docInfoRS = binder.getResultSet("DOC_INFO");

				if (docInfoRS != null && docInfoRS.first() )
				{
					result = getFriendlyNameFromDocName(docInfoRS, dDocName);
				}
			}
		}
		catch (DataException e)
		{
			result = dDocName;
		}

		return result;
	}

    public static String getFriendlyNameFromDocName(ResultSet docInfo, String dDocName)
    {
		String result = dDocName;
		String canonicalFieldName = getFriendlyNameFieldName();

		if (canonicalFieldName != null)
		{
			String dDocFriendlyName = ResultSetUtils.getValue(docInfo, canonicalFieldName);
			if (dDocFriendlyName != null && dDocFriendlyName.length() > 0)
			{
				result = dDocFriendlyName;
				if (SystemUtils.m_verbose)
				{
					SystemUtils.trace("jalvivex-urls", "getFriendlyNameFromDocName: "
								+
								"Mapping dDocName '"
								+
								dDocName
								+
								"' to friendly name '"
								+
								result
								+
								"'");
				}
			}
		}

		return result;
	}

	/**
	 * Clears the value of the workflow variables.
	 */
	protected static void clearWorkflowVariables(Service s, DataBinder binder)
	{
		// Condition vars
		s.setConditionVar("AllowCheckin", false);
		s.setConditionVar("AllowCheckout", false);
		s.setConditionVar("AllowReview", false);
		s.setConditionVar("HasApproved", false);
		s.setConditionVar("IsStaging", false);

		// Binder values
		binder.removeLocal("dWfName");
		binder.removeLocal("dWfStepType");
		binder.removeLocal("dWfStepName");
	}

	/**
	 * Used to copy values resulting from the above computation to the supplied service and binder parameters
	 */
	protected static void copyWorkflowVariables(Service src, DataBinder srcBinder, Service dst, DataBinder dstBinder)
	{
		// Clear old values
		clearWorkflowVariables(dst, dstBinder);

		// Condition vars
		boolean allowCheckin = src.isConditionVarTrue("AllowCheckin");
		boolean allowCheckout = src.isConditionVarTrue("AllowCheckout");
		boolean allowReview = src.isConditionVarTrue("AllowReview");
		boolean hasApproved = src.isConditionVarTrue("HasApproved");
		boolean isStaging = src.isConditionVarTrue("IsStaging");

		// Binder values
		String dWfName = srcBinder.getLocal("dWfName");
		String dWfStepType = srcBinder.getLocal("dWfStepType");
		String dWfStepName = srcBinder.getLocal("dWfStepName");

		// Set dst condition var values
		dst.setConditionVar("AllowCheckin", allowCheckin);
		dst.setConditionVar("AllowCheckout", allowCheckout);
		dst.setConditionVar("AllowReview", allowReview);
		dst.setConditionVar("HasApproved", hasApproved);
		dst.setConditionVar("IsStaging", isStaging);

		// Set dst binder values
		if (dWfName != null)
		{
			dstBinder.putLocal("dWfName", dWfName);
		}
		if (dWfStepType != null)
		{
			dstBinder.putLocal("dWfStepType", dWfStepType);
		}
		if (dWfStepName != null)
		{
			dstBinder.putLocal("dWfStepName", dWfStepName);
		}
	}

	/**
	 * This method handles the invocation of the <code>SS_COMPUTE_WF_INFO</code> service.
	 * The application code should have already called <code>getDocInfo</code> and set
	 * results in the <code>DOC_INFO</code> resultset of <code>binder</code>
	 */
	protected static void doWorkflowComputation(Service s, DataResultSet docInfoRS, DataBinder binder)
	{
		try
		{
			String userName = binder.getActiveValue("dUser");
			Properties binderLocal = docInfoRS.getCurrentRowProps();
			DataBinder wfBinder = new DataBinder();
			wfBinder.setLocalData(binderLocal);
			wfBinder.putLocal("dUser", userName);
			wfBinder.putLocal("IsWorkflowInfo", "1");

			try
			{
				String serviceName = "SS_COMPUTE_WF_INFO";
		        ServiceData serviceDef = ServiceManager.getFullService(serviceName);

				if (serviceDef == null)
				{
					String errMessage = LocaleUtils.encodeMessage("csNoServiceDefined", null, serviceName);
					throw new DataException(errMessage);
				}

				UserData udata = s.getUserData();
				Workspace ws = s.getWorkspace();
				Service wfService = ServiceManager.createService(serviceDef.m_classID, ws, null, wfBinder, serviceDef);
				wfService.setSendFlags(true, true);
				wfService.initDelegatedObjects();
				wfService.setUserData(udata);
				wfService.globalSecurityCheck();
				wfService.doActions();
				copyWorkflowVariables(wfService, wfBinder, s, binder);
			}
			catch (ServiceException e)
			{
				System.out.println(e.getMessage());
			}
			catch (DataException e)
			{
				System.out.println(e.getMessage());
			}
		}
		catch (DataException e)
		{
			System.out.println(e.getMessage());
		}
	}

    public static String preparePreviewFile(Service s, String dDocName, String localFilePath) throws ServiceException, DataException
    {
		/*
		Copies the file specified by localFilePath into a preview folder next to the document's
		web file, creating the folder if necessary. The preview id (the folder name) is stored
		in the binder's "previewId" local value. A supplied preview id is reused; "0" is reserved.
		*/

        String webPath = null;
        String previewPath = null;
        DataBinder binder = s.getBinder();

        // Get the URL of the source file on the web server.
        try
        {
			binder.putLocal("preparePreviewCalling", "1");
			if (getDocInfo(dDocName, s, binder, false, "webPathKey"))
			{
				webPath = binder.getLocal("webPathKey");
			}
        }
        catch (DataException e)
        {
			String errMessage = LocaleUtils.encodeMessage("csFailedPreviewNoWebFile", null, dDocName);
			throw new ServiceException(errMessage);
		}

        String previewID = null;
        if (webPath != null && !webPath.equals(""))
        {
            // Use the pre-supplied preview ID
            previewID = binder.getLocal("previewId");

            // Otherwise, generate a new preview folder name.
            if (null == previewID || 0 == previewID.length())
            {
                StringBuffer sb = new StringBuffer(32);
                previewPath = getPreviewFolderName(sb, webPath, true);
                previewID = sb.toString();
            }
            else if (previewID.equals("0"))
            {
				throw new ServiceException("!csUsingReservedPreviewId");
            }
            else
            {
				// Validate the id
				previewPath = getPreviewFolder(previewID, webPath, true);
            }
            String previewFolder = previewPath;

            // Build the file path.
            previewPath = previewPath + getPreviewFileName(webPath);

            updatePreviewTable(s, previewFolder, previewID);

			FileUtils.copyFile(new File(localFilePath), new File(previewPath), true);

            // Set the binder value for previewId.
            binder.putLocal("previewId", previewID);

            // And make sure we remove any cached DOM associated with this (new) previewPath
            SSIncludeXml.freeCachedDom(previewPath);
            SSWebsiteObjectCache.freeCachedWebsiteObject(previewPath);
        }
        else
        {
			String errMessage = LocaleUtils.encodeMessage("csFailedPreviewNoWebFile", null, dDocName);
			throw new ServiceException(errMessage);
		}

        return previewPath;
    }

    public static void updatePreviewTable(Service s, String dPreviewDir, String dPreviewId) throws DataException
	{
		DataBinder query = new DataBinder();
		query.putLocal("dPreviewDir", dPreviewDir);
		query.putLocal("dPreviewId", dPreviewId);
		query.putLocal("dCreateDate", LocaleUtils.formatODBC(new Date()));
		ResultSet rset = null;

		Workspace ws = s.getWorkspace();
		rset = ws.createResultSet("QssPreviewCacheByDir", query);
		if (rset != null && rset.isRowPresent())
		{
			// Already in database.
			ws.execute("UssPreviewCacheItem", query);
		}
		else
		{
			ws.execute("IssPreviewCacheItem", query);
		}
	}

    protected static String getPreviewFolderName(StringBuffer previewID, String webPath, boolean createDir) throws ServiceException
    {
		String previewDir = null;
		String path = FileUtils.getDirectory(webPath);

		// Validate the supplied id
		checkPreviewIdValidity(previewID.toString());

        // No preview ID present, generate a new one.
        if( previewID.toString().equals("") )
        {
            // Generate new preview file folder name.
            previewID.append("" + System.currentTimeMillis());
            previewDir = path + "/" + previewID;
            File file = new File(previewDir);

			while (file.isDirectory())
			{
				previewID.delete(0, previewID.length());
				previewID.append("" + System.currentTimeMillis());
				previewDir = path + "/" + previewID;
				file = new File(previewDir);
			}
        }

        previewDir = path + "/" + previewID;
        if (createDir)
        {
			FileUtils.checkOrCreateDirectory(previewDir, 1);
		}

        previewDir += "/";
        return previewDir;
	}

	protected static String getPreviewFolder(String previewID, String webPath, boolean createDir) throws ServiceException
	{
		return getPreviewFolderName(new StringBuffer(previewID), webPath, createDir);
	}

    static void removePreviewCacheFolder(ResultSet rset, Workspace ws) throws DataException, ServiceException
    {
		if (rset != null && !rset.isEmpty())
		{
			DataResultSet previewRset = new DataResultSet();
			previewRset.copy(rset);
			previewRset.first();

			while (previewRset.isRowPresent())
			{
				String dir = ResultSetUtils.getValue(previewRset, "dPreviewDir");
				if (dir != null && dir.length() != 0)
				{
					File folder = new File(dir);

					if (folder.isDirectory())
					{
						FileUtils.deleteDirectory(folder, true);
					}

					DataBinder query = new DataBinder();
					query.putLocal("dPreviewDir", dir);

					try
					{
						ws.execute("DssPreviewCacheItem", query);
					}
					catch (DataException e)
					{
						String errMessage =
							LocaleUtils.encodeMessage(
								"csFailedRemovePreviewCacheDir",
								e.getMessage(),
								dir);
						throw new DataException(errMessage);
					}
				}

				previewRset.next();
			}
		}
	}

	public static void checkPreviewIdValidity(String previewID) throws ServiceException
	{
		if (previewID != null && previewID.length() > 0)
		{
			int length = previewID.length();
			if (length > 30)
			{
				throw new ServiceException("!csInvalidPreviewId");
			}

			for (int i=0; i<length; i++)
			{
				char ch = previewID.charAt(i);
				if (ch < '0' || ch > '9')
				{
					throw new ServiceException("!csInvalidPreviewId");
				}
			}
		}
	}

    public static String getPreviewFileName(String filename)
    {
		// For instance, in "filename.ext~123" result is "filename.ext", but in "filename~123" result is "filename".
		// Look only at the file name, not the path.
		String result = FileUtils.getName(filename);

		// This only handles a simple case. Assume no '~' is in the folder path.
		int index = result.indexOf('~');
		if( index >= 0 )
		{
			String base = result.substring(0, index);
			int extIndex = result.indexOf('.', index);
			if( extIndex >= 0 )
			{
				result = base + result.substring(extIndex);
			}
			else
			{
				result = base;
			}
		}
		return result;
	}

	/**
	 * Checks return status to determine if command failed or not.
	 */
    public static boolean commandSucceeded(DataBinder binder)
    {
		boolean result = false;

		if (binder != null)
		{
			int statusCode = NumberUtils.parseInteger(binder.getLocal("StatusCode"), 0);
			if (statusCode < 0)
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		return result;
	}

	public static String getWeblayoutDir()
	{
		String dir = SharedObjects.getEnvironmentValue("WeblayoutDir");
		return FileUtils.directorySlashes(dir);
	}

	/*Returns: weblayout\websites\ */
	public static String getWebsitesWeblayoutDir()
	{
		return getWeblayoutDir() + WEBSITES_ROOT_FOLDER;
	}

	/*Returns: weblayout\websites\mainsite\ */
	public static String getSiteWeblayoutDir(String siteName)
	{
		String dir = getWebsitesWeblayoutDir();

		return FileUtils.directorySlashes(dir + siteName);
	}

	/*Returns: http://host/weblayout/websites/mainsite/ */
	public static String getSiteWeblayoutUrl(String siteName)
	{
		String temp;

		temp = DirectoryLocator.getWebRoot(true);
		temp = FileUtils.directorySlashes(temp);

		temp += WEBSITES_ROOT_FOLDER;
		temp += siteName;
		temp += "/";

		return temp;
	}

	public static String getComponentDir()
	{
		return getComponentDir("JalviVex");
	}
	public static String getComponentDir(String componentname)
	{
		String absolutePath = m_ComponentDirCache.getProperty(componentname);

		if( absolutePath == null )
		{
			try
			{
				/*Get the absolute component location, strip off the filename*/
				absolutePath = CompInstallUtils.computeAbsoluteComponentLocation(componentname);
				absolutePath = FileUtils.getDirectory(absolutePath);
				absolutePath = FileUtils.directorySlashes(absolutePath);
				m_ComponentDirCache.setProperty(componentname, absolutePath);
			}
			catch (Exception e)
			{
				absolutePath = null;
	            SystemUtils.dumpException(null, e);
			}
		}

		return absolutePath;
	}

	public static String getComponentSchemaDir()
	{
		return FileUtils.directorySlashes(FileUtils.directorySlashes(getComponentDir()) + "support/");
	}

	public static String getComponentDataDir()
	{
		String dir = DirectoryLocator.getAppDataDirectory();
		dir += "JalviVex/";
		return dir;
	}

	public static String getPublishInfoDir()
	{
		String dir = DirectoryLocator.getAppDataDirectory();
		dir += "JalviVex/publishinfo/";
		return dir;
	}

	public static String encodeUrlAsJavaScript(String url)
	{
		return encodeStringAsJavaScript(url, false);
	}

	public static String encodeStringAsJavaScript(String value, boolean isBlock)
	{
		String result = "";
		for( int i = 0; i < value.length(); ++i )
		{
			char ch = value.charAt(i);
			if( (ch >= 'A' && ch <= 'Z') ||
				(ch >= 'a' && ch <= 'z') ||
				(ch >= '0' && ch <= '9') ||
				ch == '.' || ch == ',' || ch == '_' || ch == '-' || ch == '?' || ch == '/' || ch == ' ' )
			{
				result = result + ch;
			}
			else if (ch == '\'' && !isBlock)
			{
				result = result + "\\'";
			}
			else if (ch == '\"')
			{
				result = result + "\\\"";
			}
			else if (ch == '\\' && !isBlock)
			{
				result = result + "\\\\";
			}
			else if (ch <= 255)
			{
				String temp = Integer.toString(ch, HEX);
				for( int j = temp.length(); j < 2; ++j )
				{
					temp = "0" + temp;
				}
				if (isBlock && (ch == '\n' || ch == '\r' || ch == '\'' || ch == '\\'))
				{
					result += "\\";
				}
				result += "\\x" + temp;
			}
			else
			{
				String temp = Integer.toString(ch, HEX);
				for( int j = temp.length(); j < 4; ++j )
				{
					temp = "0" + temp;
				}
				result += "\\u" + temp;
			}
		}

		return result;
	}

	public static boolean isDocInfoForLatest(DataBinder binder)
	{
		boolean isLatest = true;

		// DOC_INFO is produced by getDocInfo
		String dID = binder.getLocal("ssLatestID");
		if (dID != null)
		{
			ResultSet docInfo = binder.getResultSet("DOC_INFO");
			if (docInfo != null && docInfo.first())
			{
				String currentdID = ResultSetUtils.getValue(docInfo, "dID");
				if (currentdID != null)
				{
					if (currentdID.equals(dID) == false)
					{
						isLatest = false;
					}
				}
			}
		}

		return isLatest;
	}

    protected static String getCustomCollectionIDName()
    {
		String collectionID = SharedObjects.getEnvironmentValue("CollectionMeta");

		if( collectionID == null )
		{
			collectionID = "xCollectionID";
		}
		return collectionID;
	}

    protected static String getWebsiteIDName()
    {
		String siteID = SharedObjects.getEnvironmentValue("SSWebsiteIDFieldName");

		if (siteID == null)
		{
			siteID = "xWebsiteID";
		}
		else
		{
			siteID = "x" + siteID;
		}

		return siteID;
	}

	public static String getWebsiteObjectTypeName()
    {
		String objectType = SharedObjects.getEnvironmentValue("SSObjectTypeFieldName");

		if (objectType == null)
		{
			objectType = "xWebsiteObjectType";
		}
		else
		{
			objectType = "x" + objectType;
		}

		return objectType;
	}

	public static String getWebsitesName()
    {
		String websites = SharedObjects.getEnvironmentValue("SSWebsitesFieldName");

		if (websites == null)
		{
			websites = "xWebsites";
		}
		else
		{
			websites = "x" + websites;
		}

		return websites;
	}

	public static String getDontShowInListsForWebsitesName()
    {
		String dontShow = SharedObjects.getEnvironmentValue("SSDontShowInListsForWebsitesFieldName");

		if (dontShow == null)
		{
			dontShow = "xDontShowInListsForWebsites";
		}
		else
		{
			dontShow = "x" + dontShow;
		}

		return dontShow;
	}

	public static String getWebsiteSectionName()
    {
		String section = SharedObjects.getEnvironmentValue("SSWebsiteSectionFieldName");

		if (section == null)
		{
			section = "xWebsiteSection";
		}
		else
		{
			section = "x" + section;
		}

		return section;
	}

	public static String getRegionDefinitionName()
    {
		String regionDef = SharedObjects.getEnvironmentValue("SSRegionDefinitionFieldName");

		if (regionDef == null)
		{
			regionDef = "xRegionDefinition";
		}
		else
		{
			regionDef = "x" + regionDef;
		}

		return regionDef;
	}

	protected static String getFriendlyNameFieldName()
    {
		String fieldName = SharedObjects.getEnvironmentValue("SSUrlFieldName");

		if (fieldName != null)
		{
			fieldName = "x" + fieldName;
		}

		return fieldName;
	}

	protected static boolean isLegalCustomPropertyName(String name)
	{
        boolean result = false;
        if( name != null && name.length() > 0 )
        {
            result = true;
            for( int i = 0; i < name.length(); ++i )
            {
                char ch = name.charAt(i);
                if( (ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z') && (ch < '0' || ch > '9') && ch != '_' )
                {
                    return false;
                }
            }
        }
        return result;
	}

	public static String checkAccessPrepareMenu(UserData uData, Service s, DataBinder binder, String fileName, String nodeApAccess) throws ServiceException
	{
		String result = "no";
		binder.putLocal("contributorImage", "StellentDot_edit.gif");
		binder.removeLocal("useEditApproveService");
		binder.removeLocal("isDataFileInWorkflow");
		binder.removeLocal("isDataFileCheckedOut");

		ResultSet docInfo = null;
		boolean errorFree = false;

		if (fileName != null && fileName.length() > 0)
		{
			binder.putLocal("contributorCheckAccess", "1");

			try
			{
				// maintain docInfo in global scope so can put data island
				binder.putLocal("ssComputeDocWorkflowInfo", "1");

				if (SSCommon.getDocInfo(fileName, s, binder, false, null) == true)
				{
					docInfo = binder.getResultSet("DOC_INFO");
					if (docInfo != null && docInfo.first() )
					{
						try
						{
							errorFree = s.checkAccess(binder, docInfo, 1);
						}
						catch (Exception ee)
						{
							errorFree = false;
						}
					}
				}
				else
				{
					errorFree = false;
				}
			}
			catch (DataException e)
			{
				errorFree = false;
			}
			finally
			{
				binder.removeLocal("ssComputeDocWorkflowInfo");
			}
		}

		try
		{
			if (errorFree == false)
			{
				String actionCodes = "";
				if (nodeApAccess.indexOf("S") >= 0)
				{
					actionCodes += "S";
				}
				if (nodeApAccess.indexOf('V') >= 0)
				{
					actionCodes += 'V';
				}
				if (actionCodes.length() != 0)
				{
					String result1 = createActionsDataIsland(s, binder, "", actionCodes, new boolean[1]);
					binder.putLocal("actionsXmlDataIsland", result1);
					if (result1.length() > 0)
					{
						result = "ok";
					}
				}
			}
			else
			{
				// Check if file is checked out so can use that info to change conditionally add "edit" and "cancel edit" actions and also
				// change the contributor image
				boolean fileCheckedOut = StringUtils.convertToBool(ResultSetUtils.getValue(docInfo, "dIsCheckedOut"), false);

				if (fileCheckedOut & uData.m_name.equals(ResultSetUtils.getValue(docInfo, "dCheckoutUser")))
				{
					// Checked out by same user. Pretend that it isn't checked out.
					fileCheckedOut = false;
				}

				if( fileCheckedOut )
				{
					binder.putLocal("contributorImage", "StellentDot_locked.gif");
					result = "locked";
					binder.putLocal("isDataFileCheckedOut", "1");

					// Only the info action is offered when a document is checked out.
					// "actionsXmlDataIsland" is accessed by get_page.htm.
					if (nodeApAccess.indexOf('I') >= 0)
					{
						String result1 = createActionsDataIsland(s, binder, fileName, "I", new boolean[1]);
						binder.putLocal("actionsXmlDataIsland", result1);
						if (result1.length() > 0)
						{
							result = "ok";
						}
					}
				}
				else
				{
					boolean[] inWorkflow = new boolean[1];
					String result1 = createActionsDataIsland(s, binder, fileName, nodeApAccess, inWorkflow);
					binder.putLocal("actionsXmlDataIsland", result1);
					if (result1.length() > 0)
					{
						result = "ok";
					}

					// Document is checked in. Use the workflow dot when a workflow action is offered.
					if (inWorkflow[0])
					{
						binder.putLocal("contributorImage", "StellentDot_workflow.gif");
						binder.putLocal("isDataFileInWorkflow", "1");
					}
					else
					{
						binder.putLocal("contributorImage", "StellentDot_edit.gif");
					}
				}
			}
		}
		catch (DataException e)
		{
			System.out.println(e.getMessage());
		}

		return result;
	}

	public static String createActionsDataIsland(Service s, DataBinder binder, String fileName, String nodeApAccess, boolean[] inWorkflow) throws DataException
	{
		String prefix = nl;
		int numEnabled = 0;
        inWorkflow[0] = false;   // Default value

		int useCheckoutLink = 0;
		int useEditLink = 0;
		boolean userCanSwitch = false;
		boolean userCanEdit = false;

		// Check if user can edit.  This action changes with user type, content_review, or access level.
		if (nodeApAccess.indexOf("E") >= 0)
		{
			userCanEdit = canEdit(s, binder);
			if (userCanEdit)
			{
				// Compute if have to use checkout and open. Only applies to non-Data File websites.
				String objTypeName = SSCommon.getWebsiteObjectTypeName();
				boolean isNotDataFile = true;
				String temp = null;

				ResultSet docInfo = binder.getResultSet("DOC_INFO");
				if (docInfo != null && docInfo.first())
				{
					temp = ResultSetUtils.getValue(docInfo, objTypeName);
					if (temp != null && temp.equals("Data File"))
					{
						isNotDataFile = false;
					}
				}

				if (isNotDataFile)
				{
					useCheckoutLink = 1;
				}
				else
				{
					useEditLink = 1;
				}
			}
		}

		// Set value in binder for use in menu conditionals in get_page.htm
		binder.putLocal("userCanEdit", (userCanEdit ? "1" : "0"));

		if (useCheckoutLink != 0)
		{
			String str = "ss_checkoutandopen_info";
			String info = createAction(str, s);
			prefix += info;
		}

		String divId = binder.getLocal("SS_REGIONID");
		String result = "";
		result += prefix + "<xml id=\"" + divId + "_actions_menu\">" + nl;
		result += "<actions>" + nl;

		String actionIds = "";
		if( useCheckoutLink != 0 )
		{
			numEnabled += 1;
			result += createAction("ss_checkoutandopen_link", s);

			// Add the action to the action id list.
			actionIds += "C";
		}
		else if( useEditLink != 0 )
		{
			// Only one link can be provided with this option.
			numEnabled += 1;
			result += createAction("ss_edit_link", s);

			// Add the action to the action id list.
			actionIds += "E";
		}

		// Info
		if (nodeApAccess.indexOf("I") >= 0)
		{
			numEnabled += 1;
			result += createAction("ss_info_link", s);
			actionIds += "I";
		}

        // Update metadata.  "M" indicates "metadata update page".  If
        // the document is checked out, the user should not be able to
        // update the metadata.
		if( nodeApAccess.indexOf("M") >= 0 )
		{
			// See if doc is checked out
			ResultSet rset = binder.getResultSet("DOC_INFO");
			if (rset != null && rset.first())
			{
                        boolean isCheckedOut = StringUtils.convertToBool(ResultSetUtils.getValue(rset, "dIsCheckedOut"), false);
				if( !isCheckedOut )
				{
					// Check the workflow state to see if genwww
					String wfState = ResultSetUtils.getValue(rset, "dWorkflowState");
					boolean doUpdate = SharedObjects.getEnvValueAsBoolean("AllowUpdateForGenwww", false);
					if (doUpdate || !wfState.equalsIgnoreCase("E"))
					{
						numEnabled += 1;
						result += createAction("ss_update_metadata_link", s);
						actionIds += "M";
					}
				}
			}
		}

		// Navigate within site
		if (nodeApAccess.indexOf('V') >= 0)
		{
			String siteId = binder.getLocal("siteId");
			String nodeId = binder.getLocal("nodeId");
			if (siteId != null && nodeId != null && siteId.length() != 0 && nodeId.length() != 0)
			{
				numEnabled++;
				actionIds += 'V';
			}
		}

		// Approve: Display approve link if user has apAccess, item is in workflow, and workflow step is "controller"
		// Note that there is no actual requirements as to approving or rejecting where step is
		if (nodeApAccess.indexOf("P") >= 0 && isDocInWorkflow(binder))
		{
			boolean allowReview = s.isConditionVarTrue("AllowReview");
			String stepType = binder.getLocal("dWfStepType");
			String upgradedStepType = WorkflowScriptUtils.getUpgradedStepType(stepType);
			boolean isAutoContributor =  WorkflowScriptUtils.isAutoContributorStep(upgradedStepType);

			if (allowReview == false && isAutoContributor &&
				(s.isConditionVarTrue("AllowCheckin") || s.isConditionVarTrue("AllowCheckout")) &&
				SSCommon.serviceExists("WORKFLOW_EDIT_APPROVE"))
			{
				allowReview = true;
				DataBinder localBinder = s.getBinder();
				localBinder.putLocal("useEditApproveService", "1");
			}

			if (allowReview)
			{
				numEnabled += 1;
				result += createAction("ss_approve_link", s);
				actionIds += "P";
				inWorkflow[0] = true;
			}
		}

		// Reject: condition var allowReview must be true
		if (nodeApAccess.indexOf("R") >= 0)
		{
			if (s.isConditionVarTrue("AllowReview"))
			{
				numEnabled += 1;
				result += createAction("ss_reject_link", s);
				actionIds += "R";
				inWorkflow[0] = true;
			}
		}

		// See other data files on this page
		if (nodeApAccess.indexOf("S") >= 0)
		{
			String siteId = binder.getLocal("siteId");
			String nodeId = binder.getLocal("nodeId");
			boolean hasSiteAndNode = siteId != null && nodeId != null && siteId.length() != 0 && nodeId.length() != 0;
			boolean secondaryPageError = false;

			// Check that using secondary page (data files are always on primary pages so won't need to do the check)
			// If on secondary page
			if (StringUtils.convertToBool(binder.getLocal("isSecondaryPage"), false))
			{
				String variantName = "";

				// Get reference to handler
				SSHierarchyServiceHandler handler = (SSServiceHandler)s.getHandler("jalvivex.SSServiceHandler");
				if (handler != null)
				{
					// Save binder values
					Properties localData = (Properties)binder.getLocalData().clone();
					try
					{
						// Add values to binder
						binder.putLocal("property", "secondaryUrlVariableField");
						handler.getNodeProperty();
						variantName = binder.getLocal("value");
					}
					catch (ServiceException e)
					{
						if (nodeId == null || nodeId.length() == 0)
						{
							nodeId = "<missing nodeId>";
						}
						System.out.println("Failed to get node property secondaryUrlVariableField for nodeId " + nodeId);
					}
					finally
					{
						// Restore binder values
						binder.setLocalData(localData);
					}
				}

				if (variantName != null && variantName.length() > 0)
				{
					// Have a variant name.
					String regionId = binder.getLocal("SS_REGIONID");
					if (regionId.compareToIgnoreCase(variantName) == 0)
					{
						secondaryPageError = true;
					}
				}
			}

			if (secondaryPageError == false)
			{
				// Check that the user has access to the node
				if (!hasSiteAndNode)
				{
					userCanSwitch = false;
				}
				else
				{
					userCanSwitch = true;

					// Get reference to handler
					SSHierarchyServiceHandler handler = (SSServiceHandler)s.getHandler("jalvivex.SSServiceHandler");
					if (handler != null)
					{
						// Save binder values
						Properties localData = (Properties)binder.getLocalData().clone();
						try
						{
							if (nodeId != null && siteId != null)
							{
								try
								{
									userCanSwitch = handler.userHasNodeAccess(siteId, nodeId, 2);
								}
								catch (ServiceException e)
								{
									userCanSwitch = false;
								}
							}
						}
						finally
						{
							// Restore binder values
							binder.setLocalData(localData);
						}
					}
				}

				if (userCanSwitch)
				{
					numEnabled += 1;
					result += createAction("ss_switch_data_file_link", s);
					actionIds += "S";
				}
			}

			// Set value in binder for use in menu conditionals in get_page.htm
			binder.putLocal("userCanSwitch", (userCanSwitch ? "1" : "0"));
		}

		// Usage
		if (nodeApAccess.indexOf("U") >= 0)
		{
			numEnabled += 1;
			result += createAction("ss_document_usage_link", s);
			actionIds += "U";
		}

		// Page Usage
		if (nodeApAccess.indexOf("T") >= 0 &&
			componentEnabled("ContentTrackerReports", "JalviVexSupport"))
		{
			numEnabled += 1;
			IdcDateFormat ds = LocaleResources.getUserDateFormat(s);
			Date date = new Date();
			String toDate = ds.formatDateOnly(date,null);
			String fmtToDate = StringUtils.urlEncode(LocaleUtils.formatODBC(date));
			binder.putLocal("toDate", toDate);
			binder.putLocal("fmtToDate", fmtToDate);

			int trackerDaysToUse = 30;
			try
			{
				trackerDaysToUse = Integer.parseInt(SharedObjects.getEnvironmentValue("SSTrackerReportNumDaysBack"));
			}
			catch (NumberFormatException e) {}	// Keeps the default of 30 for a missing or bad value.

			date = DateUtils.getDateXDaysAgo(trackerDaysToUse);
			String fromDate = ds.formatDateOnly(date,null);
			String fmtFromDate = StringUtils.urlEncode(LocaleUtils.formatODBC(date));
			binder.putLocal("fromDate", fromDate);
			binder.putLocal("fmtFromDate", fmtFromDate);

			result += createAction("ss_tracker_link", s);
			actionIds += "T";
		}

		result += "</actions>" + nl + "</xml>" + nl;

		// Empty menu causes problems in transform menu.
		if (numEnabled == 0)
		{
			result = "";
		}

		binder.putLocal("WCMRegion_Actions", actionIds);

		return result;
	}


	// Checks whether the given component's definition lists the feature in its featureExtensions.
	public static boolean componentEnabled(String componentName, String featureName)
	{
		boolean result = false;

		try
		{
			String contentRelPath = ResultSetUtils.findValue(SharedObjects.getTable("Components"), "name", componentName, "location");
			if (contentRelPath != null)
			{
				String contentPath = DirectoryLocator.getIntradocDir() + contentRelPath;
				DataBinder binder = new DataBinder();
				ResourceUtils.serializeDataBinder(FileUtils.getDirectory(contentPath), FileUtils.getName(contentPath), binder, false, true);
				String extensions = binder.getLocal("featureExtensions");
				if (extensions != null)
				{
					if (extensions.indexOf(featureName) >= 0)
					{
						result = true;
					}
				}
			}
		}
		catch (DataException e)
		{
			result = false;
		}
		catch (ServiceException e)
		{
			result = false;
		}

		return result;
	}


   /**
   * User can edit the file if the document is not in workflow (or the workflow step allows
   * checkin/checkout), is not checked out by another user, the DOC_INFO is for the latest
   * revision, and the user has write access to it.
   */
  public static boolean canEdit(Service s, DataBinder binder) {

	  // See if doc is checked out or is in workflow.
	  boolean isEditable = true;

	  // Do this logic directly to avoid getting docInfo twice
	  boolean isDocInWorkflow = isDocInWorkflow(binder);
	  if (isDocInWorkflow)
	  {
		  if (s.isConditionVarTrue("AllowCheckin") || s.isConditionVarTrue("AllowCheckout"))
		  {
			  // yes
		  }
		  else
		  {
			  isEditable = false;
		  }
	  }
	  else if (StringUtils.convertToBool(binder.getLocal("dIsCheckedOut"), false))
	  {
			// It is checked out. Check that it is checked out by the user.
			String checkOutUser = binder.getLocal("dCheckoutUser");
			if( checkOutUser != null)
			{
				String dUser = binder.getLocal("dUser");
				if( dUser != null && checkOutUser.equals(dUser) )
				{
					// Editable since it is checked out by the same user.
				}
				else
				{
					isEditable = false;
				}
			}
	  }
	  else if (!isDocInfoForLatest(binder))
	  {
		  isEditable = false;
	  }

	  // Check for security by trying to ci page and seeing if security blocks it.
	  if( isEditable )
	  {
		  // Make sure the contributor can edit this page
		   try
		   {
			   binder.putLocal("SecurityProfileResultSet", "DOC_INFO");
		       if( !s.checkAccess(binder, 2) )   // Write access includes contributing
		       {
				   isEditable = false;
			   }
		   }
		   catch(Exception e)
		   {
			   isEditable = false;
			   e.printStackTrace();
		   }
	  }

	  return isEditable;
  }

	public static boolean isDocInWorkflow(DataBinder binder)
	{
		boolean isDocInWorkflow = false;

		// If dWfName is null, there must not be a workflow.
		String wfName = binder.getLocal("dWfName");
		if( wfName != null )
		{
			isDocInWorkflow = true;
		}

		return isDocInWorkflow;
	}


	public static String createAction(String resourceName, Service service)
	{
		return getResourceInclude(resourceName, service);
	}

	public static String getResourceInclude(String resourceName, Service service)
	{
		String result = "";
		try
		{
			result = ((DynamicHtmlMerger)service.getPageMerger()).evaluateResourceInclude(resourceName);
		}
		catch (IOException e)
		{
			System.out.println(e.getMessage());
		}
		catch (IllegalArgumentException e)
		{
			System.out.println(e.getMessage());
		}

		if (result == null)
		{
			result = "";
		}

		return result;
	}

	/**
	 * Builds and evaluates the dynamic conversion include for the document.
	 */
	public static String getConversion(Service s, DataBinder binder, String docName, String renderOption, String wsCode, String passthrough, int conversionType, String dcPageNum) throws ServiceException
	{
		String revisionSelectionMethod = "LatestReleased";
		boolean useCachedDocInfo = false;

		// Set the page to be converted, if specified.
		if (dcPageNum != null)
		{
			binder.putLocal("dcPageNum", dcPageNum);
		}

		// Contributors get the latest revision when the doc info is for the latest one.
		if (StringUtils.convertToBool(binder.getLocal("SSContributor"), false))
		{
			try
			{
				if (SSCommon.getDocInfo(docName, s, binder, false, null))
				{
					useCachedDocInfo = true;
					if (isDocInfoForLatest(binder))
					{
						revisionSelectionMethod = "latest";
					}
				}
			}
			catch (DataException e)
			{
				System.out.println(e.getMessage());
			}
		}

		try
		{
			// Tracking. _not_ done for ASP.
			String wsType = binder.getLocal("ssSiteType");
			boolean isAsp = false;
			if (wsType != null)
			{
				if (wsType.equalsIgnoreCase("asp"))
				{
					isAsp = true;
				}
			}

			if( !isAsp && SharedObjects.getEnvValueAsBoolean("SSTrackContentAccess", true) )
			{
				// document id
				String objectType = null;

				if (useCachedDocInfo == false)
				{
					SSCommon.getDocInfo(docName, s, binder, false, null);
				}
				ResultSet docInfo = binder.getResultSet("DOC_INFO");
				if (docInfo != null && docInfo.first())
				{
					objectType = ResultSetUtils.getValue(docInfo, SSCommon.getWebsiteObjectTypeName());
				}
				if (objectType == null)
				{
					objectType = "";
				}
				binder.putLocal("targetWebsiteObjectType", objectType);

				// document id (dDocName)
				binder.putLocal("targetContentId", docName);
				String val = ResultSetUtils.getValue(docInfo, "dID");
				binder.putLocal("targetdID", val);

				if (SystemUtils.isActiveTrace("jalvivex-tracker"))
				{
					String temp = "(SS/CT) Web Content Access: ";
					temp += "targetContentId='" + docName + "' ";
					temp += "targetdID='" + val + "' ";
					temp += "targetSiteId='" + binder.getLocal("targetSiteId") + "' ";
					temp += "targetNodeId='" + binder.getLocal("targetNodeId") + "' ";
					temp += "targetIsSecondary='" + binder.getLocal("targetIsSecondary") + "' ";
					temp += "targetWebsiteObjectType='" + objectType + "' ";
					temp += "SSContributor='" + (binder.getLocal("SSContributor") == null ? "false" : binder.getLocal("SSContributor")) + "' ";
					temp += "targetPage='" + binder.getLocal("targetPage") + "' ";
					temp += "siteRelativeUrl='" + binder.getLocal("siteRelativeUrl") + "' ";
					temp += "pageNumber='" + dcPageNum + "' ";
					SystemUtils.trace("jalvivex-tracker", temp);
				}

				// Call a filter, so external systems can associate Site Studio-related data with this information.
				binder.removeLocal("SctEventSequenceKey");
				PluginFilters.filter("SSSiteContentAccess", s.getWorkspace(), binder, s);
			}
		}
		catch (DataException e)
		{
			// Tracking failures are ignored.
		}

		// Choose how to invoke/include the conversion of the dDocName to SS format.
		// The arguments are passed as binder values so they are treated as data by the script.
		DataBinder scriptBinder = s.getBinder();
		scriptBinder.putLocal("ssDcDocName", String.valueOf(docName));
		scriptBinder.putLocal("ssDcRenderOption", String.valueOf(renderOption));
		scriptBinder.putLocal("ssDcWebsiteCode", String.valueOf(wsCode));
		scriptBinder.putLocal("ssDcPassthrough", String.valueOf(passthrough));

		String serviceParm = "";
		switch( conversionType )
		{
		case DC_CMD_INC:
			serviceParm = "<$incDynamicConversion(ssDcDocName," + "\"" + revisionSelectionMethod + "\"," + "ssDcRenderOption," + "ssDcWebsiteCode" + ")$>";
			break;
		case DC_CMD_INC_INLINE:
			serviceParm = "<$incInlineDynamicConversion(ssDcDocName," + "\"" + revisionSelectionMethod + "\"" + ")$>";
			break;
		case DC_CMD_BY_RULE:
			serviceParm = "<$incDynamicConversionByRule2(ssDcDocName," + "ssDcPassthrough," + "\"" + revisionSelectionMethod +"\"" + ")$>";
			break;
		case DC_CMD_BY_RULES_ENGINE:
			serviceParm = "<$incDynamicConversion2(ssDcDocName," + "\"" + revisionSelectionMethod +"\"" + ")$>";
			break;
		}

		String result = "";
		try
		{
			result = ((DynamicHtmlMerger)s.getPageMerger()).evaluateScript(serviceParm);
		}
		catch (IOException e)
		{
			if( StringUtils.convertToBool(binder.getLocal("SSContributor"), false) )
			{
				result = getResourceInclude("dynamic_conversion_failed_error", s);
			}
		}
		finally
		{
			scriptBinder.removeLocal("ssDcDocName");
			scriptBinder.removeLocal("ssDcRenderOption");
			scriptBinder.removeLocal("ssDcWebsiteCode");
			scriptBinder.removeLocal("ssDcPassthrough");
		}

		return result;
	}

	public static String getHttpAspPath() throws ServiceException
	{
		String htmlPath = DocumentPathBuilder.getRelativeWebRoot()
						+ WEBSITES_ROOT_FOLDER
						+ ASP_ENTRY_POINT;
		return htmlPath;
	}

	public static String getHttpAbsoluteAspPath() throws ServiceException
	{
		String htmlPath = DocumentPathBuilder.getAbsoluteWebRoot()
						+ WEBSITES_ROOT_FOLDER
						+ ASP_ENTRY_POINT;
		return htmlPath;
   	}

	public static String getHttpWebsitesRoot() throws ServiceException
	{
		String temp2 = DocumentPathBuilder.getAbsoluteWebRoot()
					+ WEBSITES_ROOT_FOLDER;
		return temp2;
	}

	public static String getHttpRelativeWebsitesRoot() throws ServiceException
	{
		String temp2 = DocumentPathBuilder.getRelativeWebRoot()
					+ WEBSITES_ROOT_FOLDER;
		return temp2;
	}

	public static String getHttpFragmentsRoot() throws ServiceException
	{
		String temp2 = DocumentPathBuilder.getAbsoluteWebRoot()
					+ FRAGMENTS_ROOT_FOLDER;
		return temp2;
	}

	public static String getHttpRelativeFragmentsRoot(String previewid) throws ServiceException
	{
		String temp2 = DocumentPathBuilder.getRelativeWebRoot()
					+ FRAGMENTS_ROOT_FOLDER;

		if (previewid != null && previewid.length() > 0)
		{
			SSCommon.checkPreviewIdValidity(previewid);

			String weblayout = FileUtils.directorySlashes(SharedObjects.getEnvironmentValue("WeblayoutDir"));
			String physpath = weblayout
							+ FRAGMENTS_ROOT_FOLDER;
			physpath += previewid;
			physpath += "/";

			File file = new File(physpath);
			if (file.isDirectory() && file.exists())
			{
				temp2 += previewid;
				temp2 += "/";
			}
		}

		return temp2;
   	}

	/**
	 * Gets the string starting with http:// or https:// up to and including the domain name
	 * and optional port.
	 * <br><br>
	 * Evaluates in order the environment entries:
	 * <ul>
	 * <li> SSBaseServerAddress</li>
	 * <li> <SERVER_PROTOCOL>://<HTTP_HOST></li>
	 * <li> <SERVER_PROTOCOL>://<SERVER_NAME>[:<SERVER_PORT>]</li>
	 * </ul>
	 */
	public static String getFullServerName(DataBinder binder) throws ServiceException
	{
		String result = null;

		// Override value for the server address.
		String baseServerAddress = binder.getEnvironmentValue("SSBaseServerAddress");
		if (baseServerAddress != null && baseServerAddress.length() > 0)
		{
			// Note that no validation is done, so baseServerAddress must be complete
			// URL up to and include the server and optional :<port>. Example: http://host.example:85.
			result = baseServerAddress;
			return result;
		}

		// Values are like HTTP/1.0, and HTTP/1.1
		String serverProtocol = binder.getEnvironmentValue("SERVER_PROTOCOL");
		if (serverProtocol == null)
		{
			// Fall back to the configured server address.
			String httpServerAddress = SharedObjects.getEnvironmentValue("HttpServerAddress");
			String protocol = StringUtils.convertToBool(SharedObjects.getEnvironmentValue("UseSSL"), false) ? "https://" : "http://";
			result = protocol + httpServerAddress;
			return result;
		}

		int index = serverProtocol.indexOf('/');
		String serverProtocolStr = "";
		if (index > 0)
		{
			serverProtocolStr = serverProtocol.substring(0, index);
		}
		else
		{
			serverProtocolStr = "http";
		}

		serverProtocolStr = serverProtocolStr.toLowerCase();
		boolean isUsingSSL = SharedObjects.getEnvValueAsBoolean("UseSSL", false);
		if (isUsingSSL && serverProtocolStr.equals("http"))
		{
			serverProtocolStr = "https";
		}

		serverProtocolStr += "://";
		result = serverProtocolStr;

		String httpServerName = binder.getEnvironmentValue("HTTP_HOST");
		if (httpServerName == null)
		{
			httpServerName = binder.getEnvironmentValue("SERVER_NAME");
		}

		if (httpServerName != null)
		{
			result += httpServerName;
		}

		boolean appendPort = (httpServerName != null && httpServerName.indexOf(":") > 0) ? false : true;
		String httpServerPort = null;

		if (appendPort)
		{
			httpServerPort = null;
			boolean ignoreInternalPort = SharedObjects.getEnvValueAsBoolean("HttpIgnoreWebServerInternalPortNumber", false);
			if (!ignoreInternalPort)
			{
				httpServerPort = binder.getEnvironmentValue("SERVER_PORT");
			}

			if (httpServerPort != null && httpServerPort.length() > 0)
			{
				// Remove the default ports 80 (http) and 443 (https).
				boolean removePort = false;
				if (!isUsingSSL && httpServerPort.equals("80"))
				{
					removePort = true;
				}
				if (isUsingSSL && httpServerPort.equals("443"))
				{
					removePort = true;
				}
				if (removePort)
				{
					httpServerPort = null;
				}
			}
			else
			{
				String temp = binder.getAllowMissing("HttpServerAddress");
				int colonIndex = temp.indexOf(":");
				if (colonIndex > 0)
				{
					// The server port is included
					httpServerPort = temp.substring(colonIndex+1);
					int slashIndex = httpServerPort.indexOf('/');
					if (slashIndex > 0)
					{
						httpServerPort = httpServerPort.substring(0, slashIndex);
					}
				}
			}
		}


		if (httpServerPort != null)
		{
			result += ":";
			result += httpServerPort;
		}

		return result;
	}

	public static String parseNodeUrl(String input, Map props)
	{
		String nodeUrl = null;
		if (input != null && input.length() > 0)
		{
			String paramsStr = null;
			int index = input.lastIndexOf('?');
			if (index != -1)
			{
				paramsStr = input.substring(index+1);
				nodeUrl = input.substring(0, index);
			}
			else // No '?' so maybe a URL wasn't specified?
			{
				index = input.indexOf('=');
				if (index != -1)
				{
					paramsStr = input;
				}
				else
				{
					nodeUrl = input;
				}
			}

			if (paramsStr != null && paramsStr.length() > 0)
			{
				if (props != null)
				{
					List params = StringUtils.appendListFromSequence(new ArrayList(), paramsStr, 0, paramsStr.length(), '&', '&', 0);
					if (params != null)
					{
						int num = params.size();
						for (int i=0; i<num; i++)
						{
							String param = (String)params.get(i);
							index = param.indexOf("=");
							if (index >=0 && index < param.length())
							{
								String key = param.substring(0, index);
								String value = param.substring(index + 1);
								if (key != null && key.length() > 0 && value != null)
								{
									props.put(key, value);
								}
							}
						}
					}
				}
			}
		}
		return nodeUrl;
	}

	public static String assembleNodeUrl(String nodeUrl, Properties props)
	{
		return assembleNodeUrl(nodeUrl, props, true);
	}

	public static String assembleNodeUrl(String nodeUrl, Properties props, boolean nodeUrlOnly)
	{
		StringBuffer buff = new StringBuffer();

		// Process url
		if (nodeUrlOnly == true && nodeUrl != null)
		{
			buff.append(nodeUrl);
		}

		// Process properties
		if (props != null && props.size() > 0)
		{
			boolean appending = false;
			Enumeration keys = props.keys();
			while (keys != null && keys.hasMoreElements())
			{
				String str = (String)keys.nextElement();
				if (str != null && str.length() > 0)
				{
					String value = props.getProperty(str);
					if (value != null && value.length() > 0)
					{
						// Add value to URL
						if (appending)
						{
							buff.append('&');
						}
						else
						{
							if (nodeUrlOnly == true)
							{
								buff.append('?');
							}
							appending = true;
						}
						buff.append(str);
						buff.append('=');
						buff.append(value);
					}
				}
			}
		}

		return  buff.toString();
	}

	public static int getCoreMajorVersion()
	{
		int result = 0;

		String versionInfo = SystemUtils.getProductVersionInfo();

		if (versionInfo != null && versionInfo.length() > 0)
		{
			int index = versionInfo.indexOf('.');
			if (index > 0)
			{
				String majorVers = versionInfo.substring(0, index);
				if (majorVers != null && majorVers.length() > 0)
				{
					result = NumberUtils.parseInteger(majorVers, 0);
				}
			}
		}

		return result;
	}

	public static int getMaxResults()
	{
		int result = 200;
		String maxResults = SharedObjects.getEnvironmentValue("MaxResults");
		result = NumberUtils.parseInteger(maxResults, result);
		return result;
	}

	/**
	 * This method sorts the rows of a result set.
	 *
	 * @param rset - The DataResultSet to be acted upon.
	 * @param fields - An array of field names in the order to be used to sort.
	 * @param ignoreCase - value used to indicate whether the comparison ignores case.
	 */
	public static void sortResultSet(DataResultSet rset, String[] fields, boolean ignoreCase) throws DataException
	{
		if (rset == null)
		{
			return;
		}

		// Determine what fields are used for sorting.
		final FieldInfo[] sortInfos = ResultSetUtils.createInfoList(rset, fields, true);


		// Define the comparator method.
		IdcComparator comparator = new IdcComparator()
			{
				public int compare(Object vec1Object, Object vec2Object)
				{
					Vector vec1 = (Vector) vec1Object;
					Vector vec2= (Vector) vec2Object;
					String el1 = null;
					String el2 = null;

					int size = fields.length;

					int result = 0;
					for (int i = 0; i < size; ++i )
					{
						el1 = (String) vec1.elementAt(sortInfos[i].m_index);
						el2 = (String) vec2.elementAt(sortInfos[i].m_index);
						if (ignoreCase)
						{
							el1 = el1.toUpperCase();
							el2 = el2.toUpperCase();
						}
						result = el1.compareTo(el2);
						if (result != 0)
						{
							break;
						}
					}


					return (result);
				}
			};



		// Sort the rows.
		int size = rset.getNumRows();
		Object[] rows = new Object[size];
		int i = 0;
		for (i = 0; i < size; i++)
		{
			rows[i] = rset.getRowValues(i);
		}
		Sort.sort(rows, 0, size - 1, comparator);
		for (i = 0; i < size; i++)
		{
			rset.setRowValues((Vector) rows[i], i);
		}
	}

	public static String doIncludeXml(Service s, String dDocName, String xpath) throws ServiceException
	{
		String result = "";
		DataBinder binder = s.getBinder();

		SSIncludeXml includer = new SSIncludeXml();
		includer.init(s, binder, dDocName);
		result = includer.getXml(xpath);

		return result;
	}

	public static int doXmlNodeCount(Service s, String dDocName, String xpath) throws ServiceException
	{
		int result = -1;
		DataBinder binder = s.getBinder();

		SSIncludeXml includer = new SSIncludeXml();
		includer.init(s, binder, dDocName);
		result = includer.getNodeCount(xpath);

		return result;
	}

	public static String encodeXmlEscapeSequence(String str)
	{
		return StringUtils.encodeXmlEscapeSequence(str, "Full");
	}

	/**
	 * Create a new Service object for doing workspace operations.
     */
    public static Service createService() throws ServiceException, DataException
	{
		// Setup system service.
		Service serviceObj = null;
		ServiceData def = null;

		Provider dbProvider = Providers.getProvider("SystemDatabase");
		if (dbProvider != null)
		{
			Workspace ws = (Workspace)dbProvider.getProvider();
			def = new ServiceData();
			DataBinder binder = new DataBinder();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			serviceObj = ServiceManager.createService(def.m_classID, ws, baos, binder, def);
			serviceObj.initDelegatedObjects();
			return serviceObj;
		}
		return null;
	}

	/**
	 * Converts a local file path to a file:// URL.
	 */
	public static String pathToUrl(String path)
	{
		String url = "file://";
		String deslashPath = FileUtils.fileSlashes(path);

		int len = deslashPath.length();
		if (len > 0)
		{
			char ch = deslashPath.charAt(0);
			if (ch != '/' && ch != '\\')
			{
				// A / is needed even before drive:\path
				url += '/';
			}
		}

		url +=  deslashPath;

		return url;
	}

	/**
	 * Forces the file's time stamp to change (moves it 2001 milliseconds forward, or rewrites
	 * the first byte on the Microsoft VM).
	 */
	public static void timestampTouch(String fileName, boolean createFile) throws ServiceException
	{
		long tslong = (new File(fileName)).lastModified();

		if (tslong <= 0)
		{
			// 0 means either that the file does not exist, or the underlying platform does not support
			// modifying the time. So, no point in trying to touch the time.
			if (createFile)
			{
				FileUtils.touchFile(fileName);
			}
			return;
		}

		File tempFile = null;

		if (!EnvUtils.isMicrosoftVM())
		{
			// Use ClassHelper to invoke the method via reflection.
			tempFile = new File(fileName);
			ClassHelper help = new ClassHelper();
			help.m_class = tempFile.getClass();
			help.m_obj = tempFile;
			help.invoke("setLastModified",new Object[] {new Long(tslong+2001)});
		}
		else
		{
			// Rewrite the first byte so the file's time stamp is updated.
			try
			{
				RandomAccessFile file = new RandomAccessFile(fileName, "rw");
				try
				{
					byte aByte = file.readByte();
				    file.seek(0);
				    file.writeByte(aByte);
				}
				finally
				{
				    file.close();
				}
			}
			catch (IOException ioe)
			{
				throw new ServiceException(ioe);
			}
		}
	}

	/**
	 * Gets the base file name of the supplied path: up to but excluding
	 * any extension.
	 */
	public static String getBaseFileName(String fileName)
	{
		String result = "";
		File file = new File(fileName);
		if (file != null)
		{
			result = file.getName();

			int index = result.lastIndexOf('.');
			if (index >= 0)
			{
				result = result.substring(0, index);
			}
		}
		return result;
	}

	/**
	 * Adds the value of each field in the current row of the resultset to the binder.
	 * @param d_fields_only indicates whether d-fields other than a few selected ones
	 * should be skipped
	 */
	public static void mapResultSet(ResultSet rset, DataBinder binder, boolean d_fields_only)
	{
		if (rset == null || !rset.isRowPresent() || rset.isEmpty())
		{
			// Nothing to do.
			return;
		}

		int numFields = rset.getNumFields();
		for (int i=0; i<numFields; i++)
		{
			String name = rset.getFieldName(i);
			String value = rset.getStringValue(i);
			if (name != null && value != null && name.length() > 0)
			{
				// Indicates whether the field should be included
				boolean include = true;

				// If the d_fields_only flag is set, don't map in any d_ fields except the
				// ones which contain data of interest.
				if (d_fields_only && name.charAt(0) == 'd')
				{
					String fields = "|dDocName|dDocType|dDocTitle|dDocAuthor|dSecurityGroup|dInDate|dDocAccount|dExtension|";
					if (fields.indexOf("|" + name + "|") < 0)
					{
						include = false;
					}
				}

				if (include)
				{
					binder.putLocal(name,value);
				}
			}
		}
	}

	public static void executeService(DataBinder data, Workspace ws, UserData ud) throws ServiceException
	{
		executeService(data, ws, ud, null, true);
	}

	public static void executeService(DataBinder data, Workspace ws, UserData ud, Object locale, boolean isVerbose) throws ServiceException
	{
		String name = data.getLocal("IdcService");
		Service mySvc = null;
		boolean isError = true;
		try
		{
			// Construct the service and execute it
			ServiceData serviceDef = ServiceManager.getService(name);
			mySvc = ServiceManager.createService(serviceDef.m_classID, ws, null, data, serviceDef);
			mySvc.setSendFlags(true, true);
			mySvc.initDelegatedObjects();
			mySvc.setUserData(ud);
			if( locale != null )
			{
				if( mySvc.getCachedObject("UserLocale") == null )
				{
					mySvc.setCachedObject("UserLocale", locale);
				}
			}
			mySvc.globalSecurityCheck();
			mySvc.preActions();
			mySvc.doActions();
			mySvc.postActions();
			isError = SharedObjects.getEnvValueAsBoolean("SSServiceExecutionSuccessValue", false);
		}
		catch (Exception e)
		{
			if (isVerbose)
			{
				e.printStackTrace();
			}
			throw new ServiceException(e.getMessage());
		}
		finally
		{
			if( mySvc != null )
			{
				if( SharedObjects.getEnvValueAsBoolean("SSDoServiceExecutionCleanup", true) == true )
				{
					mySvc.cleanUp(isError);
				}
			}
		}
	}

	static String createCompositeId(String nodeSegmentId, String versionId)
	{
		return nodeSegmentId + ":" + versionId;
	}

	/*  Set a single value in the config.cfg file.  The file is read and then written back out.
		Since it is rewritten, the value replaces whatever was previously in the file, and
		the file is left in its original state modulo changing the given or adding it. Use
		this only for key value pairs that are not secure. This is based on a Java prop file;
		the key value pair is as follows "key=value"
	*/
	static void setComponentConfigValue(String key, String value)
	{
		try
		{
			setComponentConfigValueEx(key, value);
		}
		catch( Exception e )
		{
			SystemUtils.error(e, "!csSetComponentConfigValueFailed");
		}
	}

	static void setComponentConfigValueEx(String key, String value) throws ServiceException, DataException, IOException
	{
		String component = "JalviVex";
		String id = CompInstallUtils.getInstallID(component);
		String storageDir = CompInstallUtils.getInstallConfPath(id, component);

		// Read the file
		Properties localData = new Properties();
		String filePath = storageDir + "config.cfg";
		if (FileUtils.checkFile(filePath, true, false) >= 0)
		{
			SystemPropertiesEditor.readFile(localData, new Vector(), new Vector(), filePath, null);
		}

		// Set the local data value
		localData.put(key, value);

		// Write the file
		OutputStream os = null;
		try
		{
			Vector order = CompInstallUtils.buildVector(localData);
			os = new BufferedOutputStream(new FileOutputStream(filePath));
			SystemPropertiesEditor.writeFile(localData, order, new Vector(), os, null);
		}
		finally
		{
			if (os != null)
			{
				os.close();
			}
		}

		// Cause changes to be stored in memory
		SharedObjects.putEnvironmentValue(key, value);
	}

	/**
	 * Checks binder for required param and returns its value.
	 * In a typical use the caller itself catches the exception.
	 */
	public static String getRequiredLocal(DataBinder binder, String fieldName) throws ServiceException
	{
		String value = null;
		if (fieldName != null && fieldName.length() > 0 && binder != null)
		{
			value = binder.getLocal(fieldName);
			if (value == null || value.length() == 0)
			{
				String errMsg = LocaleUtils.encodeMessage("csMissingRequiredParam", null, fieldName);
				throw new ServiceException(errMsg);
			}
		}
		else
		{
			String errMsg = LocaleUtils.encodeMessage("csIllegalCallParams", null);
			throw new ServiceException(errMsg);
		}

		return value;
	}

	public static String getLatestDocumentID(Workspace ws, String dDocName) throws DataException
	{
		String latestID = null;

		if (ws != null && dDocName != null && dDocName.length() > 0)
		{
			Properties props = new Properties();
			props.setProperty("dDocName", dDocName);
			PropParameters params = new PropParameters(props);
			params.m_allowDefaults = false;
			ResultSet rset = ws.createResultSet("QlatestIDByName", params);
			if (rset != null && !rset.isEmpty() && rset.first())
			{
				latestID = ResultSetUtils.getValue(rset, "dID");
				if (latestID != null && latestID.length() == 0)
				{
					latestID = null;
				}
			}
		}

		return latestID;
	}

	/**
	 * Gets the dRevClassID.
	 */
	public static String getRevClassForDocName(Workspace ws, String dDocName) throws ServiceException, DataException
	{
		String revClassID = null;

		if (ws != null && dDocName != null && dDocName.length() > 0)
		{
			// Get the dRevClassID
			Properties props = new Properties();
			props.setProperty("dDocName", dDocName);
			PropParameters params = new PropParameters(props);
			params.m_allowDefaults = false;
			ResultSet rset = ws.createResultSet("QssRevClassForDocName", params);
			if (rset != null && !rset.isEmpty() && rset.first())
			{
				revClassID = ResultSetUtils.getValue(rset, "dRevClassID");
			}
		}

		return revClassID;
	}

	/**
	 * Creates a DataResultSet from the given Properties object.
	 */
	public static DataResultSet makePropertiesResultSet(Properties props, boolean sort)
	{
		// Create the resultset
		String[] fieldNames = { "property", "value" };
		DataResultSet prop = new DataResultSet(fieldNames);

		if (props != null)
		{
			// Iterate over the enum and convert name/value pairs to rows
			Enumeration enm = props.keys();
			while (enm != null && enm.hasMoreElements())
			{
				String nm = (String) enm.nextElement();
				String value = props.getProperty(nm);

				if (nm != null && value != null)
				{
					Vector row = prop.createEmptyRow();
					row.setElementAt(nm, 0);
					row.setElementAt(value, 1);
					prop.addRow(row);
				}
			}
		}

		if (sort)
		{
			try
			{
				ResultSetUtils.sortResultSet(prop, fieldNames);
			}
			catch (DataException e)
			{
			}
		}

		return prop;
	}

	/**
	 * Determines if this application is running standalone or is in server mode.
	 */
	public static boolean isStandAloneApplication()
	{
		if (m_isStandAlone == null)
		{
			boolean isStandAlone = !SharedObjects.getEnvValueAsBoolean("IsServerMode", false);
			m_isStandAlone = new Boolean(isStandAlone);
		}
		return m_isStandAlone.booleanValue();
	}

	public static long computeFileChecksum(String fileName) throws IOException
	{
		// Open the file
		CRC32 csummer = new CRC32();
		File checkMe = new File(fileName);
		FileInputStream fis = null;

		try
		{
			fis = new FileInputStream(checkMe);

			// Compute the checksum of the file
			byte[] unzippedData = new byte[1000];
			int nLenRead = 0;
			while ((nLenRead = fis.read(unzippedData)) > 0)
			{
				csummer.update(unzippedData, 0, nLenRead);
			}

			return csummer.getValue();
		}
		finally
		{
			// Close the file
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Checks if a service of the given name is defined in the system.
	 */
	public static boolean serviceExists(String serviceName)
	{
        	boolean result = false;
        	if (serviceName != null)
        	{
	            ServiceData sdata = ServiceManager.getService(serviceName);
        	    if (sdata != null)
        	    {
        	    	result = true;
        	    }
        	}
        	return result;
	}

	/**
	 * Checks if a ZipFile contains entries with '..' either in the
	 * encoded name (as found in the file) or in the decoded name (after
	 * passing the file name through StringUtils.decodeHttpHeaderStyle().
	 * A zip file that cannot be read counts as containing such entries.
	 */
	public static boolean zipFileContainsEntriesWithDots(String tempFileName) 
	{
		// Check all zip file entries to see if they contain .. bit
		boolean badNameFound = false;
		try
		{
			// Attempt to load all the files from the zip file
			Hashtable zipItems = ZipFunctions.readZipFile(tempFileName);
			if (zipItems != null)
			{
				Enumeration enm = zipItems.elements();
				while (enm.hasMoreElements())
				{
					ZipEntry zipItem = (ZipEntry)enm.nextElement();
					String name = zipItem.getName();
					String decodedName = StringUtils.decodeHttpHeaderStyle(name);
					if (name.indexOf("..") >= 0 || decodedName.indexOf("..") >= 0)
					{
						badNameFound = true;
						break;
					}
				}
			}
		}
		catch (ServiceException ex)
		{
			ex.printStackTrace();
			badNameFound = true;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			badNameFound = true;
		}

		return badNameFound;
	}



	/**
	 * Create or retrieve a cached ResultSet. The ResultSet is cached in the execution context under the
	 * query name and key value. If such an entry is found, the cached copy is returned; otherwise the query
	 * is run against the database and, when an execution context is given, a copy of the result is cached.
	 *
	 * @param queryName the name of the query to run
	 * @param keyName the name of the query parameter
	 * @param keyValue the value of the parameter, also used as the cache key
	 * @param ws the workspace used to run the query
	 * @param ecObj the execution context holding the cache (may be null)
	 * @return the ResultSet retrieved from the cache or the database query
	 * @throws DataException
	 * @see #clearCachedResultSets
	 */
	public static ResultSet createCachedResultSet(String queryName, String keyName, String keyValue, Workspace ws, ExecutionContext ecObj) throws DataException
	{
		ResultSet rs = null;
		if (queryName != null && ws != null)
		{
			// Determine if there is a cached ResultSet
			String cacheName = queryName;
			String key = keyValue != null ? keyValue : "";
			Map cache = null;
			boolean cacheResultSet = true;

			if (ecObj != null)
			{
				Map resultSets = (Map)ecObj.getCachedObject("JalviVexCachedQueries");
				if (resultSets == null)
				{
					resultSets = new HashMap();
					ecObj.setCachedObject("JalviVexCachedQueries", resultSets);
				}

				cache = (Map)resultSets.get(cacheName);
				if (cache == null)
				{
					cache = new HashMap();
					resultSets.put(cacheName, cache);
				}
				rs = (ResultSet)cache.get(key);
			}

			// If no cached ResultSet was found, create one and possibly cache it
			if (rs != null)
			{
				cacheResultSet = false;
				rs.first();
			}
			else
			{
				Properties props = new Properties();
				if (keyName != null && keyValue != null)
				{
					props.setProperty(keyName, keyValue);
				}
				PropParameters parms = new PropParameters(props);
				rs = ws.createResultSet(queryName, parms);
			}

			if (cacheResultSet && rs != null && ecObj != null)
			{
				// Save a copy of the ResultSet
				DataResultSet drs = new DataResultSet();
				drs.copy(rs);
				rs = drs;
				drs.first();
				cache.put(key, rs);
			}
		}

		return rs;
	}


	/**
	 * Create or retrieve a cached ResultSet. The ResultSet is cached in the execution context under the
	 * SQL statement. If such an entry is found, the cached copy is returned; otherwise the statement is run
	 * against the database and, when an execution context is given, a copy of the result is cached.
	 *
	 * @param sqlStatement the SQL statement used to create a resultset.
	 * @param ws the workspace used to run the statement
	 * @param ecObj the execution context holding the cache (may be null)
	 * @return the ResultSet retrieved from the cache or the database query
	 * @throws DataException
	 * @see #clearCachedResultSets
	 */
	public static ResultSet createCachedResultSetSQL(String sqlStatement, Workspace ws, ExecutionContext ecObj) throws DataException
	{
		ResultSet rs = null;

		if (sqlStatement != null && ws != null)
		{
			// Determine if there is a cached ResultSet
			String cacheName = "JalviVexCachedSQLQueries";
			String key = sqlStatement != null ? sqlStatement : "";
			Map cache = null;
			boolean cacheResultSet = true;

			if (ecObj != null)
			{
				cache = (Map)ecObj.getCachedObject(cacheName);
				if (cache == null)
				{
					cache = new HashMap();
					ecObj.setCachedObject(cacheName, cache);

				}
				rs = (ResultSet)cache.get(key);
			}

			// If no cached ResultSet was found, create one and possibly cache it
			if (rs != null)
			{
				cacheResultSet = false;
				rs.first();
			}
			else
			{
				rs = ws.createResultSetSQL(sqlStatement);
			}

			if (cacheResultSet && rs != null && ecObj != null)
			{
				// Save a copy of the ResultSet
				DataResultSet drs = new DataResultSet();
				drs.copy(rs);
				rs = drs;
				drs.first();
				cache.put(key, rs);
			}
		}

		return rs;
	}

	/**
	 * Clears cached ResultSets. These include those objects cached by invocations to
	 * #createCachedResultSet, #createCachedResultSetSQL
	 */
	public static void clearCachedResultSets(ExecutionContext ecObj)
	{
		ecObj.setCachedObject("JalviVexCachedQueries", new HashMap());
		ecObj.setCachedObject("JalviVexCachedSQLQueries", new HashMap());
	}

	/**
	 * Performs a regular expression match against a string and returns the matched groups.
	 * The match uses Perl5 syntax.  This method may return null if there are no matches,
	 * so callers should code conditionals accordingly.
	 *
	 * @param line the line to be matched against
	 * @param expression the regular expression
	 * @return a List of matched groups, including the whole match at offset 0, null if there are no matches
	 */
	public static List getRegExpMatchGroups(String line, String expression) throws ServiceException
	{
		List groupVec = null;
		try
		{
			Perl5Util perl = new Perl5Util();
			boolean res = perl.match(expression, line);
			if (res)
			{
				int numGroups = perl.groups();
				groupVec = new ArrayList(numGroups);
				for (int i = 0; i < numGroups; i++)
				{
					String str = perl.group(i);
					groupVec.add(str);
				}
			}
		}
		catch (MalformedPerl5PatternException mpe)
        {
        	SystemUtils.dumpException(null, mpe);
        	throw new ServiceException(mpe);
        }
        return groupVec;
	}

	protected static boolean isUtf8Xml(String fileName)
	{
		boolean returnBool = false;
		boolean detect = SharedObjects.getEnvValueAsBoolean("SSAssumeXmlIsUtf8", true);
		if (detect)
		{
			String ext = FileUtils.getExtension(fileName);
			returnBool = (ext != null && ext.equalsIgnoreCase("xml")) ? true : false;
		}
		return returnBool;
	}

	public static String determineFileEncoding(String fileName)
	{
		String returnEncoding = null;
		boolean detect = SharedObjects.getEnvValueAsBoolean("SSDetectIncludeFileEncoding", false);
		if (detect)
		{
			InputStream is = null;
			try
			{
				// Read the first 512 bytes, looking for idcFileEncoding specification
				is = new FileInputStream(fileName);
				byte[] bytes = new byte[512];
				int length = is.read(bytes, 0, bytes.length);
				StringBuffer sb = new StringBuffer(length);
				for (int i=0; i<length; i++)
				{
					sb.append((char)bytes[i]);
				}
				String str = sb.toString();

				// Search for idcFileEncoding in the following formats
				// <!--$ idcFileEncoding="iso-8859-1" -->
				// <$ idcFileEncoding="iso-8859-1" $>
				// [!--$ idcFileEncoding="iso-8859-1" --]
				String patt = "/(?:\\[!--\\$|<!--\\$|<\\$)\\s*?idcFileEncoding\\s*?=\\s*?[\"']([^\"']*?)[\"']\\s*?(?:--]|-->|\\$>)/s";
				List groupList = getRegExpMatchGroups(str, patt);
				if (groupList != null && groupList.size() >= 2)
				{
					String encoding = (String) groupList.get(1);
					// Found the encoding, so convert to Java equivalent
					if (encoding != null)
					{
						returnEncoding = DataSerializeUtils.getJavaEncoding(encoding);
					}
				}
			}
			catch (Exception ex)
			{
				SystemUtils.dumpException(null, ex);
			}
			finally
			{
				closeIO(is);
				is = null;
			}
		}
		return returnEncoding;
	}

	public static String loadFileContents(Service s, ExecutionContext ctx, String fileToInspect) throws ServiceException
	{
		String contentStr = null;
		DataBinder db = new DataBinder();
		try
		{
			db.putLocal("ssLoadFile", fileToInspect);
			PluginFilters.filter("ssLoadFileContents", s.getWorkspace(), db, ctx);
		}
		catch (DataException e)
		{
			throw new ServiceException(e);
		}

		contentStr = db.getLocal("ssFileContents");
		db.removeLocal("ssFileContents");
		if (contentStr == null)
		{
			Reader fileStream = null;
			BufferedInputStream is = null;
			StringBuffer sb = new StringBuffer();

			try
			{
				is = null;
				String encoding = null;
				if (isUtf8Xml(fileToInspect))
				{
					encoding = "UTF8";
				}
				else
				{
					encoding = determineFileEncoding(fileToInspect);
				}

				if (encoding != null)
				{
					is = new BufferedInputStream(new FileInputStream(fileToInspect));
					fileStream = FileUtils.openDataReader(is, encoding);
				}

				if (fileStream == null)
				{
					// Will try to determine encoding and use it
					String[] encodingArray = new String[1];
					encodingArray[0] = "";
					fileStream = ResourceLoader.openResourceReader(new File(fileToInspect), encodingArray);
				}

				char[] bytes = new char[512];
				int nLenRead = 0;
				while ((nLenRead = fileStream.read(bytes)) > 0)
				{
					sb.append(bytes, 0, nLenRead);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				throw new ServiceException(ex);
			}
			finally
			{
				closeIO(is);
				closeIO(fileStream);

				is = null;
				fileStream = null;
			}
			contentStr = sb.toString();
		}
		return contentStr;
	}

	public static void saveStringToFile(String contentStr, String fileToSave, String encoding) throws ServiceException
	{
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(fileToSave);
			os.write(StringUtils.getBytes(contentStr, encoding));
		}
		catch (Exception ex)
		{
			throw new ServiceException(ex);
		}
		finally
		{
			closeIO(os);
			os = null;
		}
	}

	public static void closeIO(Object obj)
	{
		if (obj != null)
		{
			try
			{
				if (obj instanceof InputStream)
				{
					((InputStream)obj).close();
				}
				else if (obj instanceof OutputStream)
				{
					((OutputStream)obj).close();
				}
				else if (obj instanceof Reader)
				{
					((Reader)obj).close();
				}
				else if (obj instanceof Writer)
				{
					((Writer)obj).close();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Pushes an object onto the stack associated with <code>key</code>. If the
	 * stack in question is empty or does not exist, it will be created and the
	 * object added.
	 */
	public static void pushEvaluationData(Service s, String key, Object data)
	{
		// Get stack and push object
		List stack = (List)s.getCachedObject(key);
		if (stack == null)
		{
			stack = new ArrayList();
			s.setCachedObject(key, stack);
		}
		stack.add(data);
	}

	/**
	 * Gets the top-level object on the stack associated with <code>key</code>.
	 * If the stack is empty or does not exist, null will be returned.
	 */
	protected static Object getEvaluationData(Service s, String key, boolean pop)
	{
		Object data = null;

		// Get stack and remove top-level entry
		List stack = (List)s.getCachedObject(key);
		if (stack != null && !stack.isEmpty())
		{
			int stackPos = stack.size() - 1;
			data = stack.get(stackPos);
			if (pop)
			{
				stack.remove(stackPos);
			}
		}
		return data;
	}

	/**
	 * @see #getEvaluationData
	 */
	public static Object popEvaluationData(Service s, String key)
	{
		return getEvaluationData(s, key, true);
	}

	/**
	 * @see #getEvaluationData
	 */
	public static Object peekEvaluationData(Service s, String key)
	{
		return getEvaluationData(s, key, false);
	}


	/**
	 * Determines the size of an evaluation data stack.
	 *
	 * @see #getEvaluationData
	 */
	public static int getEvaluationDataStackSize(Service s, String key)
	{
		int size = 0;
		List stack = (List)s.getCachedObject(key);
		if (stack != null)
		{
			size = stack.size();
		}
		return size;
	}

	/**
	 * Obtains the list of objects on a stack associated with <code>key</code>.
	 *
	 * @see #getEvaluationData
	 */
	public static List getEvaluationDataStack(Service s, String key)
	{
		return (List)s.getCachedObject(key);
	}

	public static boolean serverSupportsWeblayoutPublishing()
	{
		return SSCommon.serviceExists("PUBLISH_STATIC_FILES");
	}

	public static boolean isRunningCurrentComponentCode()
	{
		return true;
	}

	public static String getAssociatedRegionDefinition(Service s, String docName, boolean isContributor)
		throws ServiceException, DataException
	{
		String fieldName = SSCommon.getRegionDefinitionName();
		return getDocInfoValue(s, docName, fieldName, isContributor);
	}

	public static String getFilePathForDocName(Service s, String dDocName, boolean isLiveContent, boolean checkAccess) throws ServiceException
	{
		String filePath = null;
        boolean accessOK = false;
		DataBinder binder = new DataBinder();
        try
        {
			accessOK = SSCommon.getDocInfoEx(dDocName, s, binder, false, "filePath", isLiveContent, true);
		}
		catch (Exception ex)
		{
			throw new ServiceException(ex);
		}

		if (accessOK)
        {
			filePath = binder.getLocal("filePath");

			// Check for proper access
			if (checkAccess)
			{
				ResultSet rs = binder.getResultSet("DOC_INFO");
				if (rs != null && rs.first() )
				{
					accessOK = false;
					checkaccess:
					{
						try
						{
							accessOK = s.checkAccess(binder, rs, 1);
						}
						catch (Exception e){}
					}

					if (accessOK == false)
					{
						String errMsg = LocaleUtils.encodeMessage("csUserNoAccess", null, dDocName);
						throw new ServiceException(errMsg);
					}
				}
			}
		}
		else
		{
			String errMsg = LocaleUtils.encodeMessage("csFilePathForDocNameFailed", null, dDocName);
			throw new ServiceException(errMsg);
		}

		return filePath;
	}

    public static Document loadXmlFromString(String xmlString) throws ServiceException
    {
        Document domDoc = null;
        try
        {
			StringReader strReader = null;
			InputSource isource = null;

            strReader = new StringReader(xmlString);
            isource = new InputSource(strReader);

			/* For obtaining DOM document node. */
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setNamespaceAware(false);

			// Do not resolve external entities or external DTDs.
			try
			{
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (ParserConfigurationException pce)
			{
				// The parser does not support these features; continue with its defaults.
			}

			/* Parse the contents of the XML file. */
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			domDoc = docBuilder.parse(isource);
        }
        catch (Exception ex)
        {
			SystemUtils.dumpException(null, ex);
			throw new ServiceException(ex);
		}

		return domDoc;
	}

	/**
	 * Gets string representation of node's contents
	 */
    public static String getTextContent(Node node)
    {
		String content = null;
		try
		{
			if (node != null)
			{
				NodeList nList = node.getChildNodes();
				for (int i=0; nList != null && i<nList.getLength(); i++)
				{
					Node nd = nList.item(i);
					if (nd != null)
					{
						String str = getTextContentFromNode(nd);
						if (str != null)
						{
							if (content == null)
							{
								content = "";
							}

							content = new StringBuffer().append(content).append(str).toString();
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			SystemUtils.dumpException(null, ex);
		}

		return content;
	}

    public static String getTextContentFromNode(Node node)
    {
		String textContent = null;

		try
		{
			short nodeType = node.getNodeType();
			if( nodeType == Node.TEXT_NODE || nodeType == Node.CDATA_SECTION_NODE )
			{
				textContent = node.getNodeValue();
			}
		}
		catch (Exception ex)
		{
			SystemUtils.dumpException(null, ex);
		}

		return textContent;
	}



    public static String filterEvaluateLink(Service service, String type, String site, String node, String dDocName, String link)
    	throws ServiceException
    {
	    String result = null;

	    if (useExternalLinkEvaluation(service))
	    {
	   		try
	    	{
				DataBinder binder = service.getBinder();

				// Initialize values and invoke call back service
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationResult", null);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationType", type);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationSiteId", site);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationNodeId", node);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationDocName", dDocName);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationPath", link);
				PluginFilters.filter("wcmLinkEvaluation", service.getWorkspace(), service.getBinder(), service);
				result = binder.getLocal("wcmLinkEvaluationResult");
			}
		    catch (DataException e)
		    {
				throw new ServiceException(e);
			}
		}

		return result;
	}

    public static String filterPreEvaluateLink(Service service, String type, String link) throws ServiceException
    {
	    String result = link;

	    if (useExternalLinkEvaluation(service))
	    {
	   		DataBinder binder = service.getBinder();

	    	try
	    	{
				// Initialize values and invoke call back service
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationResult", null);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationType", type);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationLink", link);
				PluginFilters.filter("wcmPreLinkEvaluation", service.getWorkspace(), service.getBinder(), service);
				String preLink = binder.getLocal("wcmLinkEvaluationResult");
				if (preLink != null)
				{
					// Use the value from the filter when it supplied one.
					result = preLink;
				}
			}
		    catch (DataException e)
		    {
				throw new ServiceException(e);
			}
			finally
			{
				// Clear values
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationResult", null);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationType", null);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationLink", null);
			}
		}

		return result;
	}

	public static String filterPostEvaluateLink(Service service, String type, String site,String node, String link)
		throws ServiceException
    {
	    String result = link;

	    if (useExternalLinkEvaluation(service))
	    {
	   		DataBinder binder = service.getBinder();

	    	try
	    	{
				// Initialize values and invoke call back service
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationResult", null);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationType", type);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationSiteId", site);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationNodeId", node);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationLink", link);
				PluginFilters.filter("wcmPostLinkEvaluation", service.getWorkspace(), service.getBinder(), service);
				String postLink = binder.getLocal("wcmLinkEvaluationResult");
				if (postLink != null)
				{
					// Use the value from the filter when it supplied one.
					result = postLink;
				}
			}
		    catch (DataException e)
		    {
				throw new ServiceException(e);
			}
			finally
			{
				// Clear values
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationResult", null);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationType", null);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationSiteId", null);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationNodeId", null);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationDocName", null);
				addOrRemoveBinderValue(binder, "wcmLinkEvaluationLink", null);
			}
		}

		return result;
	}

	public static boolean useExternalLinkEvaluation(Service service)
	{
		return true;
    }

    public static void addOrRemoveBinderValue(DataBinder binder, String key, String value)
    {
		if (value != null)
		{
			binder.putLocal(key, value);
		}
		else
		{
			binder.removeLocal(key);
		}
	}

	/**
	 * Parses a websites field value into a Vector of sites.
	 */
    public static Vector parseWebsitesFieldValue(String websiteValue)
    {
		Vector sites = StringUtils.parseArrayEx(websiteValue, WEBSITES_FIELD_SEPARATOR, '^', true);
		// Drop empty entries.
		for (int i=sites.size()-1; i>=0; i--)
		{
			if (((String)sites.elementAt(i)).length() == 0)
			{
				sites.removeElementAt(i);
			}
		}
		return sites;
	}

	/**
	 * Formats a string of websites separated by WEBSITES_FIELD_SEPARATOR.  Takes a websites field value as input.
	 */
    public static String formatWebsitesFieldValue(String websiteValue)
    {
		String result = "";
		if (websiteValue != null)
		{
			Vector sites = parseWebsitesFieldValue(websiteValue);
			result = formatWebsitesFieldValue(sites);
		}
		return result;
	}

	/**
	 * Takes a sequence of Strings and combines them into a single String separated by WEBSITES_FIELD_SEPARATOR.
	 */
    public static String formatWebsitesFieldValue(Vector websites)
    {
		return formatCharSeparatedValues(websites, WEBSITES_FIELD_SEPARATOR, true, true);
	}

	/**
	 * Finds a website in a vector.
	 */
    public static int findWebsitesFieldValue(Vector websites, String website)
    {
		int result = -1;
		if (websites != null && website != null)
		{
			int size = websites.size();
			for (int i=0; i<size; i++)
			{
				String name = (String)websites.elementAt(i);
				if (name.equalsIgnoreCase(website))
				{
					result = i;
					break;
				}
			}
		}
		return result;
	}

    public static String formatCharSeparatedValues(Vector values, char separator, boolean trim, boolean removeBlanks)
    {
		String result = "";
		for (int i=0; values != null && i<values.size(); i++)
		{
			String str = (String)values.elementAt(i);

			if (trim)
			{
				str = str.trim();
			}

			if (!removeBlanks || (removeBlanks && str.length() > 0))
			{
				if (result.length() > 0)
				{
					result += separator;
				}

				result += str;
			}
		}

		if (m_bUseWebsitesSurroundingSeparators && result.length() != 0)
		{
			if (result.charAt(0) != separator)
			{
				result = separator + result;
			}
			if (result.charAt(result.length()-1) != separator)
			{
				result += separator;
			}
		}

		return result;
	}

	public static DataResultSet convertPropertiesToResultSet(Map props)
	{
		DataResultSet result = new DataResultSet(new String[]
			{"name", "value"});

		Set keys = props.keySet();
		Iterator iter = keys.iterator();
		while (iter != null && iter.hasNext())
		{
			String key = (String)iter.next();
			if (key != null)
			{
				String value = (String)props.get(key);

				if (value != null)
				{
					Vector row = result.createEmptyRow();
					row.setElementAt(key, 0);
					row.setElementAt(value, 1);
					result.addRow(row);
				}
			}
		}

		return result;
	}

	public static String dumpDataResultSet(DataResultSet propList)
	{
		// CSV: row number followed by the values; the first line holds the field names.
		StringBuffer sb = new StringBuffer();
		char commaSep = ',';
		char lineSep = '\n';
		int oldCurrentRow = propList.getCurrentRow();

		int rowNum = 0;
		FieldInfo fs = new FieldInfo();
		sb.append(rowNum++);
		int numFields = propList.getNumFields();
		for(int i = 0; i < numFields; i++)
		{
			sb.append(commaSep);
			propList.getIndexFieldInfo(i, fs);
			sb.append(fs.m_name);
		}
		sb.append(lineSep);

		for(propList.first(); propList.isRowPresent(); propList.next())
		{
			sb.append(rowNum++);
			for(int i = 0; i < numFields; i++)
			{
				sb.append(commaSep);
				sb.append(propList.getStringValue(i));
			}
			sb.append(lineSep);
		}

		propList.setCurrentRow(oldCurrentRow);
		return sb.toString();
	}

	public static String stringReplace(String str, String search, String replacement)
	{
		// Convert to buffer for more efficient processing.
		StringBuffer buff = new StringBuffer(str);
		int index = -1;
		int start = 0;
		while ((index = buff.indexOf(search, start)) >= 0)
		{
			buff = buff.replace(index, index + search.length(), replacement);
			start = index + replacement.length();
		}
		return buff.toString();
	}


	/**
	 * Gets a configuration parameter and if it is not set, returns defaultValue.
	 */
	public static String getEnvironmentValue(String key, String defaultValue)
	{
		String result = SharedObjects.getEnvironmentValue(key);
		if (result == null)
		{
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Checks if the current db type matches the given database type.
	 */
	public static boolean isDatabaseType(Workspace ws, String databaseType)
	{
		try
		{
			final String workspaceUtilsClassName = "intradoc.data.WorkspaceUtils";
			/* Reflection avoids a compile-time dependency on WorkspaceUtils. */
			final Class[] goodMethodSignature = {Class.forName("intradoc.data.Workspace"), Class.forName("java.lang.String")};

			SSClassHelper classHelper = new SSClassHelper();
			classHelper.initWithoutInstatiate(workspaceUtilsClassName);

			Object result = classHelper.invoke("isDatabaseType", goodMethodSignature,
											   new Object[] {ws, databaseType});
			if(result instanceof Boolean)
			{
				return ((Boolean)result).booleanValue();
			}
		}
		catch(Exception exp)
		{
			Throwable t = exp.getCause();

			if(t instanceof ClassNotFoundException)
			{
				SystemUtils.trace("jalvivex-support", t.getMessage());
			}
			else
			{
				SystemUtils.dumpException(null, exp);
			}
		}

		if (databaseType == null)
		{
			return false;
		}

		boolean isDatabaseType = false;
		if (ws.getProperty("DatabaseType").equalsIgnoreCase(databaseType))
		{
			isDatabaseType = true;
		}
		else
		{
			// Check if it is an more explicit database type.
			String dbName = ws.getProperty("DatabaseName");
			if (dbName == null)
			{
				// Not defined, so determine it.
				dbName = getDatabaseName(ws);
			}

			if (dbName != null && dbName.equalsIgnoreCase(databaseType))
			{
				isDatabaseType = true;
			}
		}
		return isDatabaseType;
	}

    /**
     * Determines the name of the database.
     */
    public static String getDatabaseName(Workspace ws)
    {
        String databaseName = null;
        try
        {
			if (ws instanceof JdbcWorkspace)
			{
				JdbcManager manager = ((JdbcWorkspace)ws).getManager();
				if (manager != null)
				{
					if (manager.isOracle())
					{
						databaseName = "Oracle";
					}
					else if (manager.isDB2())
					{
						databaseName = "DB2";
					}
					else if (manager.isSybase())
					{
						databaseName = "Sybase";
					}
					else if (manager.isPostgreSQL())
					{
						databaseName = "PostgreSQL";
					}
					else if (manager.isSqlServer())
					{
						databaseName = "MSSQLServer";
					}
				}
			}
        }
        catch (Exception e)
        {
        	SystemUtils.dumpException(null, e);
        }

        return databaseName;
	}

	/**
	 * This method will populate array with browser protocol, domain, port, and domain:port. It
	 * will also return this value as the method value in the form of [protocol]://[domain][:port]
	 */
	public static String getBrowserProtocolDomainPort(Service s, String[] parts)
	{
		String protocol = null;
		String domain = null;
		String port = null;
		String domainPort = null;
		String rv = "";

		try
		{
			String cgiPath = (String)s.getCachedObject("HttpBrowserFullCgiPath");
			if (cgiPath == null || cgiPath.length() == 0)
			{
				cgiPath = ((DynamicHtmlMerger)s.getPageMerger()).evaluateScript("<$HttpBrowserFullCgiPath$>");
				s.setCachedObject("HttpBrowserFullCgiPath", (cgiPath!=null?cgiPath:""));
			}

			if (cgiPath != null && cgiPath.length() != 0)
			{
				// parse out protocol
				int index = cgiPath.indexOf("://");
				if (index >= 0)
				{
					protocol = cgiPath.substring(0, index).trim();
					int start = index + "://".length();
					index = cgiPath.indexOf('/', start);
					if (index >= 0)
					{
						// extract value for rv
						rv = cgiPath.substring(0, index);
						domainPort = cgiPath.substring(start, index);

						// parse out domain name and port (optional)
						domain = domainPort;
						port = null;
						index = domainPort.indexOf(':');
						if (index >= 0)
						{
							domain = domainPort.substring(0, index);
							port = domainPort.substring(index+1);
						}
					}

					// Use the appropriate port value from configuration, if supplied
					if ((protocol.equalsIgnoreCase("https") && SSCommon.m_bUseSSL)
							||
						(protocol.equalsIgnoreCase("http") && !SSCommon.m_bUseSSL))
					{
						port = m_httpServerAddressPort;
					}
				}
			}
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}

		if (parts != null)
		{
			parts[0] = protocol;
			parts[1] = domain;
			parts[2] = port;
			parts[3] = domainPort;
		}

		return rv;
	}
}
