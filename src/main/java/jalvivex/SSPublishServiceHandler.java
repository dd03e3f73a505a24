package jalvivex;

import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.resource.ResourceUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Adds services that mark site pages for later publishing, list the marked pages and clear them.
 * Each site keeps its marks in its own HDA file in the publish info directory. That file holds the
 * local nextPageId and the PublishInfo result set.
 */
public class SSPublishServiceHandler extends SSSearchServiceHandler
{
    /** Result set name for the publish info */
    public static final String SS_PUBLISH_INFO_RESULT_SET = "PublishInfo";

    /** The default list of field names for the result set */
    public static final String [] SS_PUBLISH_INFO_FIELDS =
    {
        // The data for each item in the results set is:
        "ssPageId",         // page id used for tracking and or internal display
        "siteRelativeUrl",  // site relative source URL
        "queryString",      // query string containing any search parameters
        "publishTime"       // time the page was marked
    };

    /** Static object used for synchronization */
    protected static final Object m_publishSyncObject = new Object();

    /**
     * Marks the current page so that it can be published at a later time.
     */
    public void ssPublishThisPage()
        throws ServiceException
    {
        String sourceId = SSCommon.getRequiredLocal( m_binder, "nodeId" );
        boolean isSecondaryPage = StringUtils.convertToBool( m_binder.getLocal( "isSecondaryPage" ), false );
        String queryString = m_binder.getLocal( "queryString" );

        // Eliminate a leading '?' from the query string.
        if ( ( null != queryString ) &&
             ( queryString.startsWith( "?" ) ) )
        {
            // Only one leading '?' is removed, so "?a=1" becomes "a=1" and "??a=1" becomes "?a=1".
            queryString = queryString.substring( 1 );
        }

        // Use the LocaleUtils version to produce a normalized ODBC date string
        String publishTime = LocaleUtils.formatODBC( new Date() );
        // Reserved for writing here and released with the same flag in the outer finally, so every
        // exit releases it.
        SiteInfo si = reserveSiteInfo( true );

        try
        {
            // Write permission is required on the node
            verifyNodeSecurity( getNode( si, sourceId ), 2 );

            // First make sure the target site allows publish marking
            String siteId = si.m_siteId;
            // Marking is refused unless the site property is true; a missing property counts as
            // false.
            if ( !StringUtils.convertToBool( getSiteProperty( siteId,
                "siteAllowPagePublishMarking", false ), false ) )
            {
                String msg = LocaleUtils.encodeMessage(
                    "csSitePublishMarkingNowAllowed", null );
                throw new ServiceException( msg );
            }

            String url = getSiteRelativePublishUrl( siteId, sourceId,
                isSecondaryPage, true );

            // Synchronized so that the nextPageId doesn't get allocated twice
            synchronized ( m_publishSyncObject )
            {
                // The directory reservation is taken inside the static lock and released in the
                // inner finally. Both stay held across the read, the id increment and the write,
                // so two requests never get the same page id.
                String dataDir = SSCommon.getPublishInfoDir();
                FileUtils.reserveDirectory( dataDir );

                try
                {
                    // Read existing HDA file or create a new one
                    DataBinder data = new DataBinder();
                    String fileName = getPublishInfoFileName( siteId );
                    // The fourth argument false reads the file; the write below passes true.
                    ResourceUtils.serializeDataBinder( dataDir, fileName,
                        data, false, false );

                    DataResultSet drs = (DataResultSet)data.getResultSet(
                        SS_PUBLISH_INFO_RESULT_SET );

                    // If there is no publish info result set, create it
                    if ( null == drs )
                    {
                        drs = new DataResultSet( SS_PUBLISH_INFO_FIELDS );
                        data.addResultSet( SS_PUBLISH_INFO_RESULT_SET, drs );
                    }

                    // The first page id is 1. If the file stores nextPageId "7", this row gets
                    // ssPageId "7" and the file is saved with "8".
                    long pageId = NumberUtils.parseLong( data.getLocal(
                        "nextPageId" ), 1 );

                    // Add values to result set
                    Vector row = drs.createEmptyRow();

                    // Values are set by position, so these indices must follow the order of
                    // SS_PUBLISH_INFO_FIELDS.
                    row.setElementAt( "" + pageId, 0 );
                    row.setElementAt( url, 1 );
                    // With no query string, column 2 keeps the value from createEmptyRow.
                    if ( null != queryString )
                    {
                        row.setElementAt( queryString, 2 );
                    }
                    row.setElementAt( publishTime, 3 );

                    drs.addRow( row );

                    // Return results
                    m_binder.putLocal( "ssPageId", "" + pageId );

                    // Increment page id and serialize it back to the HDA file
                    data.putLocal( "nextPageId", "" + ( pageId + 1 ) );
                    ResourceUtils.serializeDataBinder( dataDir, fileName,
                        data, true, false );
                }
                catch ( Exception e )
                {
                    // Read or write failures are logged and the request fails with an error.
                    // ssPageId is returned only once the row has been added.
                    SystemUtils.dumpException( null, e );
                    throw new ServiceException( e.getMessage() );
                }
                finally
                {
                    FileUtils.releaseDirectory( dataDir );
                }
            }
        }
        finally
        {
            releaseSiteInfo( si, true );
        }
    }

    /**
     * This service retrieves the pages that have been marked for publish.
     */
    public void ssGetPublishPages()
        throws ServiceException
    {
        // Listing only reads, so the site info is reserved without the write flag and released the
        // same way.
        SiteInfo si = reserveSiteInfo( false );

        try
        {
            // Security check on the hierarchy root node
            verifyNodeSecurity( getHierarchyRootNode( si ), 1 );

            String siteId = si.m_siteId;

            // Reads take the same lock and reservation as writes, so they never see a file another
            // thread in this process is rewriting.
            synchronized ( m_publishSyncObject )
            {
                String dataDir = SSCommon.getPublishInfoDir();
                FileUtils.reserveDirectory( dataDir );

                try
                {
                    // Read existing HDA file
                    DataBinder data = new DataBinder();
                    String fileName = getPublishInfoFileName( siteId );
                    ResourceUtils.serializeDataBinder( dataDir, fileName,
                        data, false, false );

                    DataResultSet drs = (DataResultSet)data.getResultSet(
                        SS_PUBLISH_INFO_RESULT_SET );

                    // SSUserMarkedPages is added only when the site has at least one mark; callers
                    // must handle its absence.
                    if ( ( null != drs ) &&
                         ( !drs.isEmpty() ) )
                    {
                        DataResultSet drsClone = new DataResultSet();
                        drsClone.copy( drs );
                        m_binder.addResultSet( "SSUserMarkedPages", drsClone );
                    }
                }
                catch ( Exception e )
                {
                    SystemUtils.dumpException( null, e );
                }
                finally
                {
                    FileUtils.releaseDirectory( dataDir );
                }
            }
        }
        finally
        {
            releaseSiteInfo( si, false );
        }
    }

    /**
     * This service clears the pages that have been marked for publish for
     * a given collection of page ids.
     */
    public void ssClearPublishPages()
        throws ServiceException
    {
        SiteInfo si = reserveSiteInfo( true );

        try
        {
            // Security check on the hierarchy root node
            verifyNodeSecurity( getHierarchyRootNode( si ), 2 );

            // Parse the user marked page ids
            Map pageIds = new HashMap();

            // Page ids to clear come from the ssPageId column of the PageIds result set. If that
            // set is missing or empty, or lacks that column, nothing is cleared.
            ResultSet pageIdsRS = m_binder.getResultSet( "PageIds" );
            FieldInfo pageIdInfo = new FieldInfo();

            if ( ( null != pageIdsRS ) &&
                 ( !pageIdsRS.isEmpty() ) &&
                 ( pageIdsRS.first() ) &&
                 ( pageIdsRS.getFieldInfo( "ssPageId", pageIdInfo ) ) )
            {
                // The map is used as a set, so duplicate ids in the request collapse into one
                // entry.
                Object pageIdPresent = new Object();
                // Rewinds to the first row before the loop; the call inside the condition only
                // tested for one.
                pageIdsRS.first();
                while ( pageIdsRS.isRowPresent() )
                {
                    pageIds.put( pageIdsRS.getStringValue(
                        pageIdInfo.m_index ), pageIdPresent );
                    pageIdsRS.next();
                }
            }

            // Now that we basically have a copy of parameter as a map, iterate
            // over all of our existing page ids and remove them if
            // their page ids exist in the param map
            if ( pageIds.size() > 0 )
            {
                // The file is opened only when at least one id was requested.
                String siteId = si.m_siteId;

                synchronized ( m_publishSyncObject )
                {
                    String dataDir = SSCommon.getPublishInfoDir();
                    FileUtils.reserveDirectory( dataDir );

                    try
                    {
                        // Read existing HDA file
                        DataBinder data = new DataBinder();
                        String fileName = getPublishInfoFileName( siteId );
                        ResourceUtils.serializeDataBinder( dataDir, fileName,
                            data, false, false );

                        DataResultSet drs = (DataResultSet) data.getResultSet(
                            SS_PUBLISH_INFO_RESULT_SET );
                        FieldInfo pageIdFieldInfo = new FieldInfo();
                        FieldInfo urlFieldInfo = new FieldInfo();

                        // Both columns must exist in the stored result set; otherwise nothing is
                        // removed.
                        if ( ( null != drs ) &&
                             ( !drs.isEmpty() ) &&
                             ( drs.first() ) &&
                             ( drs.getFieldInfo( SS_PUBLISH_INFO_FIELDS[ 0 ],
                             pageIdFieldInfo ) ) &&
                             ( drs.getFieldInfo( SS_PUBLISH_INFO_FIELDS[ 1 ],
                             urlFieldInfo ) ) )
                        {
                            boolean removedItem = false;

                            // The cursor advances only when a row is kept. The loop relies on
                            // deleteCurrentRow leaving the cursor on the following row.
                            while ( drs.isRowPresent() )
                            {
                                String currentPageId = drs.getStringValue(
                                    pageIdFieldInfo.m_index );
                                // Ids are compared as strings, so "07" does not clear page "7".
                                if ( pageIds.containsKey( currentPageId ) )
                                {
                                    drs.deleteCurrentRow();
                                    removedItem = true;
                                }
                                else
                                {
                                    drs.next();
                                }
                            }

                            // If we removed any item, then write the result
                            // set back to the hda file
                            if ( removedItem == true )
                            {
                                // The file is rewritten only when a row was actually removed.
                                ResourceUtils.serializeDataBinder( dataDir,
                                    fileName, data, true, false );
                            }
                        }
                    }
                    catch ( Exception e )
                    {
                        SystemUtils.dumpException( null, e );
                        throw new ServiceException( e.getMessage() );
                    }
                    finally
                    {
                        FileUtils.releaseDirectory( dataDir );
                    }
                }
            }
        }
        finally
        {
            releaseSiteInfo( si, true );
        }
    }

    /**
     * Performs server startup tasks: makes sure the publish info directory
     * exists.
     */
    protected boolean doStartupTasks()
        throws ServiceException
    {
        try
        {
            // A failure to create the directory is logged and startup continues; the superclass
            // tasks always run.
            FileUtils.checkOrCreateDirectoryWithLock(
                SSCommon.getPublishInfoDir(),
                4, true );
        }
        catch ( Exception e )
        {
            SystemUtils.dumpException( null, e );
        }

        return super.doStartupTasks();
    }

    /**
     * Gets the file name for the table that keeps the content pages
     * that have been marked by the Site Studio user for later publishing.
     */
    public String getPublishInfoFileName( String siteId )
    {
        // The file name uses the lower-cased site id
        String fileSpec = siteId.toLowerCase();
        // "MySite" maps to "mysite.hda". toLowerCase uses the default locale, and a null site id
        // throws.
        fileSpec += ".hda";
        return fileSpec;
    }
}
