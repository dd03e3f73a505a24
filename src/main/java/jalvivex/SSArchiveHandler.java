package jalvivex;

import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.server.DataUtils;
import intradoc.server.archive.ArchiveHandler;
import intradoc.server.archive.ArchiveUtils;
import intradoc.shared.PluginFilters;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Handles the export and import of Site Studio content.
 */
public class SSArchiveHandler extends ArchiveHandler
{
	/**
	 * Sets the filtering environment for an export.
	 * @throws DataException If an error occurs while performing a data operation.
	 * @throws ServiceException If an error occurs while setting up the filtering environment.
	 */
	@Override
	public void doExport() throws DataException, ServiceException
	{
		// The before and after hooks bracket the whole export: the backup filter's before hook
		// caches the configuration binder that its after hook saves, so this order must stay.
		PluginFilters.filter( "beforeArchiveExport", m_workspace, m_binder, m_cxt );
		super.doExport();
		PluginFilters.filter( "afterArchiveExport", m_workspace, m_binder, m_cxt );
	}

	/**
	 * Get the list of all documents that will be included in this export.  Cache this in
	 * for use on export to hook up existing dependent links.
	 * @return Data result set.
	 * @throws ServiceException If there is an error fetching the resource definition.
	 * @throws DataException If a data error occurs.
	 */
	@Override
	protected DataResultSet doExportQuery() throws ServiceException, DataException
	{
		DataResultSet ret = super.doExportQuery();
		if( null != ret )
		{
			// The set is cached only when the query returns one, but the hook below runs even on
			// null.
			m_cxt.setCachedObject( "batchMasterSet", ret );
		}
		PluginFilters.filter( "afterExecuteExportQuery", m_workspace, m_binder, m_cxt );
		return ret;
	}

	/**
	 * Executes a command.
	 * Sets up the command binder for use with site studio filters.
	 * @param cmd Command string.
	 * @param binder Binder containing the parameters for the command.
	 * @throws DataException If a data operation error occurs.
	 * @throws ServiceException If a service operation error occurs.
	 */
	@Override
	public void executeCommand( String cmd, DataBinder binder ) throws DataException, ServiceException
	{
		// Identify this binder as part of an archive operation.
		binder.setEnvironmentValue( "ssIsArchiveOperation", "1" );

		// Propagate the collection name.
		String collection = m_binder.getLocal( "IDC_Name" );
		if( null != collection )
		{
			binder.setEnvironmentValue( "ssCollectionName", collection );

			// Propagate environment variables from the archive binder.
			String archiveName = m_binder.getLocal( "aArchiveName" );
			// The ss fields are copied only when both the collection name and the archive name are
			// set.
			if( null != archiveName )
			{
				binder.setEnvironmentValue( "ssArchiveName", archiveName );
				binder.getLocal( "Action" );
				DataBinder archiveBinder = getArchiveData();
				if( null != archiveBinder )
				{
					Enumeration keys = archiveBinder.m_localData.keys();
					while( keys.hasMoreElements() )
					{
						// Propagate any archive data field begining with "ss" as
						// an environment variable of the command binder.
						String key = (String)keys.nextElement();
						// Only keys starting with "ss" are copied, so other archive settings never
						// reach the command's environment.
						if( ( null != key ) && ( key.length() > 0 ) && key.startsWith( "ss" ) )
						{
							String value = archiveBinder.getLocal( key );
							if( null != value )
							{
								binder.setEnvironmentValue( key, value );
							}
						}
					}
				}

			}
		}

		// Process the command binder.
		super.executeCommand( cmd, binder );
	}

	/**
	 * Preprocesses a batch of files to import.
	 *
	 * Reports an error and returns an empty set when the batch result set is missing,
	 * then lets the plugins filter the newly preprocessed documents.
	 *
	 * @param batchFileName Batch file name to process.
	 * @param prevBatchName Name of the previous batch of files processed.
	 * @param metaDefsName Meta definitions name.
	 * @return Import document set.
	 * @throws ServiceException If a service operation error occurs.
	 * @throws DataException If a data operation error occurs.
	 */
	@Override
	protected Vector preprocessBatch( String batchFileName, String prevBatchName,
								String metaDefsName )
		throws ServiceException, DataException
	{
		Vector newImportDocs = new Vector<>();

		// Unpack the pieces of the batch file name into a temporary array.
		String[] batchFileArr = ArchiveUtils.breakUpBatchPath( m_archiveDir, batchFileName );

		// Read the batch data from the .HDA file.
		DataBinder fileData = ArchiveUtils.readBatchData( m_archiveDir, batchFileName );
		// A table archive yields an empty set before ExportResults is read, so m_isLastFile keeps
		// its old value and no import filter runs.
		if( DataUtils.getBoolean( fileData, "isTableArchive", false ) )
		{
			return newImportDocs;
		}
		DataResultSet fileRSet = (DataResultSet)fileData.getResultSet( "ExportResults" );

		// If the result set doesn't exist.
		if (fileRSet == null)
		{
			String errorStr = LocaleUtils.encodeMessage( "csBatchFileNotFound", null, batchFileName );
			reportError( null, errorStr );
			// Site Studio always returns the newImportDocs here.
			return newImportDocs;
		}

		// A missing or unparsable IsLastFile counts as false.
		m_isLastFile = StringUtils.convertToBool( fileData.getLocal( "IsLastFile" ),
													false );

		// Compute the import flags.
		if ( computeImportFlags( fileData, prevBatchName, metaDefsName ) == false )
		{
			return newImportDocs;
		}

		// Process each row in the batch.
		while( fileRSet.isRowPresent() )
		{
			// This is checked once per row, so an abort stops between documents.
			checkForAbort();

			// Prepare the document's DataBinder object and add the current row from the
			// top-level file's internal result set object.
			m_importState.preprocessDoc( fileRSet, newImportDocs, batchFileArr[0] );

			// Go to the next row in the top-level result set.
			fileRSet.next();
		}

		// Prepare the context to filter a newly imported batch of documents.
		String fileNum = fileData.getLocal( "ContentFileNumber" );
		// This passes "docmetadefinition.hda" as the meta file name.
		prepareContextForFilter( batchFileName, "DocMetaDefinition".toLowerCase() + ".hda", fileNum );

		// Add the new import documents to the cached objects.
		m_cxt.setCachedObject("currentImportDocs", newImportDocs );

		// Perform the filters specific to this extension.
		PluginFilters.filter( "afterPreprocessImportBatch", m_workspace, fileData, m_cxt );

		return newImportDocs;
	}

	/**
	 * Sets the context variables used by the filters.
	 * @param batchFileName Name of batch file.
	 * @param metaFileName Name of the meta definition file.
	 * @param fileNumber Content file number.
	 */
	protected void prepareContextForFilter( String batchFileName, String metaFileName, String fileNumber )
	{
		m_cxt.setCachedObject( "archiveName", m_archiveName );
		// Null or empty values are not written, so a value already cached under that key is not
		// replaced.
		if( null != m_curContentDir )
		{
			m_cxt.setCachedObject( "batchDir", m_curContentDir );
		}
		if( ( null != batchFileName ) && ( 0 != batchFileName.length() ) )
		{
			m_cxt.setCachedObject( "batchFileName", batchFileName );
		}
		if( ( null != metaFileName ) && ( 0 != metaFileName.length() ) )
		{
			m_cxt.setCachedObject( "metaFileName", metaFileName );
		}
		if( ( null != fileNumber ) && ( 0 != fileNumber.length() ) )
		{
			m_cxt.setCachedObject( "fileNumber", fileNumber );
		}
	}
}
