package jalvivex;

import intradoc.common.FileUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.resource.ResourceUtils;

import java.util.Hashtable;
import java.util.Vector;

/*****************************************************************************
 *  Hints:
 *    - Contains a vector table that contain region associations. Here is the
 *      row contents of each entry in this vector table:
 *        [0] - nodeId
 *        [1] - region name
 *        [2] - the association value
 ****************************************************************************/
public class SSRegionAssociationInfo
{
    /** The site id the table is stored and associated with */
    String m_siteId = null;

    /** Defaults column names for the association result set */
    public static String [] ASSOCIATION_RESULT_SET_COLUMNS =
    {
        "nodeId",
        "regionName",
        "associationValue"
    };

    /**
     * Constructor; makes sure the region association directory exists.
     */
    public SSRegionAssociationInfo()
    {
        try
        {
            // A failure is only printed. The object stays usable, and load then yields an empty
            // binder.
            String regAssocDir = getRegionAssocDir();
            FileUtils.checkOrCreateDirectoryWithLock( regAssocDir,
                3, true );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets the site id to retrieve the table stored with that site id.
     */
    public void setSiteId( String siteId )
    {
        // Must be called before any load or save; until then the file name is "null.hda".
        m_siteId = siteId;
    }

    /**
     * Loads the reg association HDA into memory.
     */
    protected DataBinder load()
    {
        DataBinder binder = new DataBinder();

        String dataDir = getRegionAssocDir();
        try
        {
            FileUtils.reserveDirectory( dataDir );
            // A false result is treated like a missing file.
            if ( !ResourceUtils.serializeDataBinder( dataDir,
                getRegionAssocFileName(), binder, false, false ) )
            {
                binder = null;
            }
        }
        catch ( Exception e )
        {
            binder = null;
            e.printStackTrace();
        }
        finally
        {
            FileUtils.releaseDirectory( dataDir );
        }

        // load never returns null: a missing or unreadable file yields an empty binder.
        if ( binder == null )
        {
            binder = new DataBinder();
        }

        return binder;
    }

    /**
     * Saves the dataBinder object to the disk.
     */
    protected void save( DataBinder binder )
    {
        String dataDir = getRegionAssocDir();
        try
        {
            FileUtils.reserveDirectory( dataDir );
            String fileName = getRegionAssocFileName();
            // A null binder writes nothing, but the directory is still reserved and released.
            if ( binder != null )
            {
                ResourceUtils.serializeDataBinder( dataDir, fileName,
                    binder, true, false );
            }
        }
        catch ( Exception e )
        {
            // Write failures are only printed, so callers cannot tell whether the save happened.
            e.printStackTrace();
            return;
        }
        finally
        {
            FileUtils.releaseDirectory( dataDir );
        }
    }

    /**
     * Deletes the entire association file.
     */
    public void clearAll()
    {
        String dataDir = getRegionAssocDir();
        // The lock hook is taken first and the directory reservation inside it, the same order as
        // in addEntry.
        lock( true );

        try
        {
            try
            {
                FileUtils.reserveDirectory( dataDir );

                String fileName = getRegionAssocFileName();
                // The directory already ends with '/', so plain concatenation gives
                // ".../RegionAssociations/site1.hda".
                fileName = dataDir + fileName;
                FileUtils.deleteFile( fileName );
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
        finally
        {
            unlock( true );
        }
    }

    /**
     * Adds an association to the table.
     */
    public void addEntry( String sectionId,
                          String assocRsName,
                          String regionName,
                          String associationValue )
    {
        // Sanity checks
        if ( sectionId == null ||
             assocRsName == null ||
             regionName == null ||
             associationValue == null )
        {
            return;
        }

        // Only the lock hook spans load, modify and save; load and save reserve the directory
        // separately.
        lock( true );

        try
        {
            // Load existing data
            DataBinder data = load();
            if ( data != null )
            {
                DataResultSet assocRs = (DataResultSet)data.getResultSet(
                    assocRsName );

                // Create association result set if it doesn't exist
                if ( null == assocRs )
                {
                    assocRs = new DataResultSet(
                        ASSOCIATION_RESULT_SET_COLUMNS );
                    data.addResultSet( assocRsName, assocRs );
                }

                // If already present, delete
                if ( assocRs != null )
                {
                    // Any row for the same section and region is removed first, so each pair keeps
                    // at most one row. The section id is stored in the nodeId column.
                    removeEntry( assocRs, sectionId, regionName );

                    FieldInfo sectionIdInfo  = new FieldInfo();
                    FieldInfo regionNameInfo = new FieldInfo();
                    FieldInfo arInfo         = new FieldInfo();
                    // Columns are found by name, so a stored file with another column order is
                    // still filled correctly.
                    assocRs.getFieldInfo(
                        ASSOCIATION_RESULT_SET_COLUMNS[ 0 ], sectionIdInfo );
                    assocRs.getFieldInfo(
                        ASSOCIATION_RESULT_SET_COLUMNS[ 1 ], regionNameInfo );
                    assocRs.getFieldInfo(
                        ASSOCIATION_RESULT_SET_COLUMNS[ 2 ], arInfo );

                    Vector row = assocRs.createEmptyRow();

                    row.setElementAt( sectionId, sectionIdInfo.m_index );
                    row.setElementAt( regionName, regionNameInfo.m_index );
                    row.setElementAt( associationValue, arInfo.m_index );

                    assocRs.addRow( row );
                }

                // Save content
                save( data );
            }
        }
        finally
        {
            unlock( true );
        }
    }

    /**
     * Removes all items from the association table for the specified section.
     */
    public void clearEntries( String sectionId, String assocRsName )
    {
        // Sanity checks
        if ( ( null == sectionId ) ||
             ( null == assocRsName ) )
        {
            return;
        }

        // Removes every region of the section, because removeEntry gets a null region name.
        lock( true );

        try
        {
            // Load existing data
            DataBinder data = load();
            if ( null != data )
            {
                DataResultSet assocRs = (DataResultSet)data.getResultSet(
                    assocRsName );

                // Create association result set if it doesn't exist
                if ( null == assocRs )
                {
                    assocRs = new DataResultSet(
                        ASSOCIATION_RESULT_SET_COLUMNS );
                    data.addResultSet( assocRsName, assocRs );
                }

                // A result set created here for a missing name is saved only if a row was removed.
                if ( null != assocRs &&
                    removeEntry( assocRs, sectionId, null ) )
                {
                    // Save content
                    save( data );
                }
            }
        }
        finally
        {
            unlock( true );
        }
    }

    /**
     * Returns a table containing region associations.
     *
     * @return A Java-Hashtable containing region associations, or null. This
     *         hashtable has the following structure:
     *         { nodeId [String] -> { regionName [String] -> associationValue [String] } }
     */
    public Hashtable getRegionAssociations( String assocRsName )
    {
        Hashtable table = null;

        // Sanity checks
        if ( null == assocRsName )
        {
            // Returns null when no name is given, and also when the result set is missing, lacks a
            // column or has no rows.
            return table;
        }

        lock( false );
        try
        {
            // Load existing data
            DataBinder data = load();
            if ( null != data )
            {
                DataResultSet assocRs = (DataResultSet)data.getResultSet(
                    assocRsName );
                FieldInfo sectionIdInfo  = new FieldInfo();
                FieldInfo regionNameInfo = new FieldInfo();
                FieldInfo arInfo         = new FieldInfo();

                if ( ( null != assocRs ) &&
                     ( assocRs.getFieldInfo( ASSOCIATION_RESULT_SET_COLUMNS[ 0 ],
                       sectionIdInfo ) ) &&
                     ( assocRs.getFieldInfo( ASSOCIATION_RESULT_SET_COLUMNS[ 1 ],
                       regionNameInfo ) ) &&
                     ( assocRs.getFieldInfo( ASSOCIATION_RESULT_SET_COLUMNS[ 2 ],
                       arInfo ) ) &&
                     ( assocRs.first() ) )
                {
                    table = new Hashtable();

                    // Rewinds to the first row; the call in the condition only tested for one.
                    assocRs.first();
                    while ( assocRs.isRowPresent() )
                    {
                        // Get section id
                        String sectionId = assocRs.getStringValue(
                            sectionIdInfo.m_index );

                        String regionName = assocRs.getStringValue(
                            regionNameInfo.m_index );
                        String ar         = assocRs.getStringValue(
                            arInfo.m_index );

                        // Get or create Hashtable for section
                        Hashtable regionTable = (Hashtable)
                            table.get( sectionId );
                        if ( null == regionTable )
                        {
                            regionTable = new Hashtable();
                            table.put( sectionId, regionTable );
                        }

                        // Add region to region table
                        regionTable.put( regionName, ar );

                        assocRs.next();
                    }
                }
            }
        }
        finally
        {
            unlock( false );
        }

        return table;
    }

    /**
     * Returns the result set containing region associations.
     *
     * @return The association result set, or null if it does not exist.
     */
    public ResultSet getRegionAssociationsAsResultSet( String assocRsName )
    {
        DataResultSet assocRs = null;

        // Sanity checks
        if ( null == assocRsName )
        {
            return assocRs;
        }

        lock( false );
        try
        {
            // Load existing data
            DataBinder data = load();
            if ( null != data )
            {
                // Comes from a freshly loaded binder, so changes to the returned set are not
                // saved.
                assocRs = (DataResultSet)data.getResultSet( assocRsName );
            }
        }
        finally
        {
            unlock( false );
        }

        return assocRs;
    }

    /**
     * Removes an entry from the association table.
     */
    protected boolean removeEntry( DataResultSet drs,
                                   String sectionId,
                                   String regionName )
    {
        boolean removedAnItem = false;

        FieldInfo sectionIdInfo  = new FieldInfo();
        FieldInfo regionNameInfo = new FieldInfo();

        // An empty, missing or incomplete result set removes nothing and returns false.
        if ( ( null != drs ) &&
             ( !drs.isEmpty() ) &&
             ( drs.first() ) &&
             ( drs.getFieldInfo( ASSOCIATION_RESULT_SET_COLUMNS[ 0 ],
               sectionIdInfo ) ) &&
             ( drs.getFieldInfo( ASSOCIATION_RESULT_SET_COLUMNS[ 1 ],
               regionNameInfo ) ) )
        {
            // The cursor advances only when a row is kept, relying on deleteCurrentRow leaving it
            // on the following row.
            while ( drs.isRowPresent() )
            {
                // Get section id
                String currSectionId = drs.getStringValue(
                    sectionIdInfo.m_index );
                String currRegionName = drs.getStringValue(
                    regionNameInfo.m_index );

                // Found a match, delete row
                if ( ( currSectionId.equals( sectionId ) ) &&
                     ( ( ( null == regionName ) ||
                       ( ( null != regionName ) &&
                         ( currRegionName.equals( regionName ) ) ) ) ) )
                {
                    drs.deleteCurrentRow();
                    removedAnItem = true;
                }
                else
                {
                    drs.next();
                }
            }
        }

        return removedAnItem;
    }

    /**
     * Hook for locking for reading and writing; does nothing by default.
     */
    protected void lock( boolean write )
    {
    }

    /**
     * Hook for unlocking from reading and writing; does nothing by default.
     */
    protected void unlock( boolean write )
    {
    }

    /**
     * Returns the region association directory below the temporary projects path.
     */
    protected String getRegionAssocDir()
    {
        String baseDir = SSHierarchyServiceHandler.getTempProjectsPath();
        // Appended without a separator, so the temp projects path must end with one. The result
        // ends with '/', which clearAll relies on.
        baseDir += "RegionAssociations/";
        return baseDir;
    }

    /**
     * Gets the file name of the region association table.
     */
    protected String getRegionAssocFileName()
    {
        // The site id is used with its case kept, unlike the lower-cased publish info file names.
        return m_siteId + ".hda";
    }
}
