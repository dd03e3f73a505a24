package jalvivex;

import intradoc.common.ExecutionContext;
import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.resource.ResourceUtils;
import intradoc.server.DirectoryLocator;
import intradoc.server.Service;
import intradoc.server.UserStorage;
import intradoc.server.archive.ArchiveUtils;
import intradoc.server.utils.SystemPropertiesEditor;
import intradoc.shared.FilterImplementor;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * A Site Studio filter implementation class for the "backup" workflow.
 */
public class SSBackupFilters implements FilterImplementor
{
	/**
	 * Performs filter operations required by this extension.
	 *
	 * @param workspace Workspace.
	 * @param binder Datastore binder.
	 * @param cxt Execution context.
	 * @return 0 if the filtering was successful.
	 * @throws DataException If any data operations return errors.
	 * @throws ServiceException If any service operations return errors.
	 */
	public int doFilter( Workspace workspace, DataBinder binder, ExecutionContext cxt )
		throws DataException, ServiceException
	{
		// Without a context the filter parameter can't be read, so CONTINUE is returned and the caller
		// goes on.
		if( null == cxt )
		{
			System.out.println( "JalviVex: Plugin filter called without a context." );
			return CONTINUE;
		}

		// The parameter names the hook that invoked this filter and selects the branch below. A
		// null fails the instanceof test as well.
		Object obj = cxt.getCachedObject( "filterParameter" );
		if( ( null == obj ) || !( obj instanceof String ) )
		{
			System.out.println( "JalviVex: Plugin filter called without filter parameter." );
			return CONTINUE;
		}
		String filterParameter = (String)obj;

		if( filterParameter.equals( "beforeArchiveExport" ) )
		{
			// Determine the archive type of this archive.
			String archiveType = null;
			if( null != binder )
			{
				String collectionName = binder.getLocal( "IDC_Name" );
				String archiveName = binder.getLocal( "aArchiveName" );
				try
				{
					if (  null != collectionName )
					{
						binder.putLocal( "ssCollectionName", collectionName );
					}
					// This is called even when the collection name is null. Any failure only logs
					// a warning and leaves archiveType null, so no configuration is recorded
					// unless forced by the environment setting.
					DataBinder archiveDataBinder = ArchiveUtils.readArchiveFileForCollection( collectionName, archiveName, true );
					if( null != archiveDataBinder )
					{
						archiveType = archiveDataBinder.getLocal( "ssArchiveType" );
					}
				}
				catch( Exception e )
				{
					// This is a non-fatal error record it and continue.
					SystemUtils.warning( e, LocaleUtils.encodeMessage(  "csFailedToReadArchiveData",
												null,
												collectionName,
												archiveName ) );
				}
			}

			// Prepare to record the configuration information into the binder object
			// in the environment, so that the server configuration can be exported as part
			// of this backup.
			boolean recordConfig = false;
			if( ( null != archiveType ) && ( archiveType.equals( "backup" ) == true ) )
			{
				recordConfig = true;
			}
			// Configuration is recorded for "backup" archives or when SSAlwaysRecordServerConfig
			// is true. The cached empty binder is the switch: the after-export step and every
			// record branch below do nothing without it.
			if( ( recordConfig == true ) ||
				( true == SharedObjects.getEnvValueAsBoolean( "SSAlwaysRecordServerConfig", false ) ) )
			{
				if( null != cxt )
				{
					cxt.setCachedObject( "ServerConfigurationBinder", new DataBinder() );
				}
			}
		}
		else if( filterParameter.equals( "afterArchiveExport" ) )
		{
			DataBinder optionsBinder = (DataBinder)cxt.getCachedObject( "ServerConfigurationBinder" );
			if( null != optionsBinder )
			{
				try
				{
					// The hook runs before the save, so whatever it adds to the cached binder is
					// written out.
					PluginFilters.filter( "ssRecordServerConfig", workspace, binder,cxt);
					saveBackupServerConfigBinder( optionsBinder, binder );
				}
				catch( Exception e )
				{
					// This is a non fatal error record it and continue.
					SystemUtils.warning( e, LocaleUtils.encodeMessage( "csConfigRecordException",
																		null, filterParameter ) );
				}
			}
		}
		else
		{
			try
			{
				// A failure in any recording step becomes a warning, so a recording error does not
				// stop the export.
				DataBinder optionsBinder = (DataBinder)cxt.getCachedObject( "ServerConfigurationBinder" );
				if( null != optionsBinder )
				{
					if( filterParameter.equals( "recordMetadataConfig" ) )
					{
						recordConfigInfoViaQuery( optionsBinder, workspace, "DocMetaDefinition" );
					}
					else if( filterParameter.equals( "recordOptionListsConfig" ) )
					{
						recordConfigInfoViaQuery( optionsBinder, workspace, "OptionsList" );
					}
					else if( filterParameter.equals( "recordDocTypesConfig" ) )
					{
						recordConfigInfoViaQuery( optionsBinder, workspace, "QdocTypes" );
					}
					else if( filterParameter.equals( "recordRolesConfig" ) )
					{
						recordConfigInfoViaQuery( optionsBinder, workspace, "Qroles" );
					}
					else if( filterParameter.equals( "recordSecurityGroupsConfig" ) )
					{
						recordConfigInfoViaQuery( optionsBinder, workspace, "QsecurityGroups" );
					}
					else if( filterParameter.equals( "recordContentFormatsConfig" ) )
					{
						recordConfigInfoViaQuery( optionsBinder, workspace, "DocFormats" );
					}
					else if( filterParameter.equals( "recordServerConfig" ) )
					{
						recordServerConfig( optionsBinder, workspace, cxt );
					}
					else if( filterParameter.equals( "recordComponentConfig" ) )
					{
						recordComponentConfig( optionsBinder, workspace );
					}
					else if( filterParameter.equals( "recordProvidersConfig" ) )
					{
						recordProvidersConfig( optionsBinder, workspace );
					}
					else if( filterParameter.equals( "recordSiteDomainMappings" ) &&
								( cxt instanceof Service ) )
					{
						recordSiteDomainMappings( (Service)cxt, optionsBinder, binder );
					}
				}
			}
			catch( Exception e )
			{
				// This is a non fatal error record it and continue.
				SystemUtils.warning( e, LocaleUtils.encodeMessage( "csConfigRecordException",
																	null, filterParameter ) );
			}
		}

		// CONTINUE is returned on every path, including after logged warnings.
		return CONTINUE;
	}

	/**
	 * Saves a DataBinder object that contains the server configuration information
	 * distributed among several different files in the default backup directory.
	 *
	 * @param optionsBinder Data binder.
	 * @param binder Datastore binder.
	 */
	void saveBackupServerConfigBinder( DataBinder optionsBinder, DataBinder binder )
	{
		try
		{
			String collectionName = binder.getLocal( "ssCollectionName" );
			// Nothing is written unless the collection name, the collection directory and the
			// archive name are all present.
			if( ( null != collectionName ) && ( 0 < collectionName.length() ) )
			{
				String backupDir = FileUtils.directorySlashes( ArchiveUtils.getCollection( collectionName ).m_location );
				if( FileUtils.checkFile( backupDir, false, false ) >= 0 )
				{
					String archiveName = binder.getLocal( "aArchiveName" );
					if( ( null != archiveName ) && ( 0 < archiveName.length() ) )
					{
						// The archive name is lower-cased, so "SiteBackup" gives the directory
						// "sitebackup" under the collection location.
						String archiveDir = backupDir + archiveName.toLowerCase();
						ResourceUtils.serializeDataBinder( archiveDir, "SSConfigInfo.hda", optionsBinder, true, false );
					}
				}
			}
		}
		catch( Exception e )
		{
			// This is a non fatal error record it and continue.
			SystemUtils.warning( e, LocaleUtils.encodeMessage( "csBackupConfigSave", e.getMessage() ) );
		}
	}

	/**
	 * Records the results of the given table query into the given configuration binder.
	 *
	 * @param optionsBinder Data binder.
	 * @param workspace Workspace.
	 * @param tableName Name of the table source.
	 * @throws DataException If any data operations return errors.
	 */
	public void recordConfigInfoViaQuery( DataBinder optionsBinder, Workspace workspace, String tableName ) throws DataException
	{
		// The whole table is copied into a DataResultSet and recorded under the table's own name,
		// such as "OptionsList".
		ResultSet rset = workspace.createResultSet( tableName, null );
		DataResultSet drset = new DataResultSet();
		drset.copy( rset );
		addConfigResultSet( optionsBinder, tableName, drset );
	}

	/**
	 * Writes out information about the server's configuration.
	 *
	 * @param optionsBinder Data binder.
	 * @param workspace Workspace.
	 * @param cxt Execution context.
	 * @throws ServiceException If any service operations return errors.
	 */
	public void recordServerConfig( DataBinder optionsBinder, Workspace workspace, ExecutionContext cxt ) throws ServiceException
	{
		String productVersion = "";
		Properties configCfgProps = new Properties();
		Properties systemProperties = new Properties();
		String configDir = SharedObjects.getEnvironmentValue( "ConfigDir" );
		String filePath = configDir + "config.cfg";
		SystemPropertiesEditor.readFile(systemProperties, new Vector<>(), new Vector<>(), filePath,null);
		DataResultSet exceptionList = SharedObjects.getTable( "SSConfigExceptionList" );

		// Copy the config.cfg entries, skipping comments and those in the exception list.
		Enumeration propsEnum = systemProperties.keys();
		while( propsEnum.hasMoreElements() )
		{
			String searchKey = (String)propsEnum.nextElement();
			// Keys beginning with "#" are comment entries and are not recorded.
			if( searchKey.startsWith( "#" ) )
			{
				continue;
			}

			// Keys listed in the first column of SSConfigExceptionList are left out of the
			// recorded config.cfg values.
			if( exceptionList.findRow( 0, searchKey ) == null )
			{
				setPropertyValue( configCfgProps, searchKey, (String)systemProperties.get( searchKey ) );
			}
		}

		DataResultSet drset = SSCommon.makePropertiesResultSet( configCfgProps, true );
		addConfigResultSet( optionsBinder, "ConfigCfg", drset );

		// Add additional information into a new resultset.
		Properties generalConfigProps = new Properties();
		// Product Version, string
		setPropertyValue( generalConfigProps, "ProductVersion", SystemUtils.getProductVersion() );
		// Product Version Info, string.
		setPropertyValue( generalConfigProps, "ProductVersionInfo", SystemUtils.getProductVersionInfo() );
		// Product copyright, string.
		setPropertyValue( generalConfigProps, "ProductCopyright", LocaleResources.getString( SystemUtils.getProductCopyright(), cxt ) );
		// Product thirdparty, string.
		setPropertyValue( generalConfigProps, "ProductThirdParty", LocaleResources.getString( SystemUtils.getProductThirdParty(), cxt ) );
		// License Serial Number, long.
		String varName = "LicenseSerialNumber";
		// setPropertyValue drops null values, so an unset environment value leaves no row rather
		// than an empty one.
		setPropertyValue( generalConfigProps, varName, SharedObjects.getEnvironmentValue( varName ) );
		// License feature code, string.
		varName = "LicenseFeatureCode";
		setPropertyValue( generalConfigProps, varName, SharedObjects.getEnvironmentValue( varName ) );
		// License signature, string.
		varName = "LicenseSignature";
		setPropertyValue( generalConfigProps, varName, SharedObjects.getEnvironmentValue( varName ) );
		// Max results, integer.
		varName = "MaxResults";
		setPropertyValue( generalConfigProps, varName, SharedObjects.getEnvironmentValue( varName ) );
		// Memo Field Size, integer.
		varName = "MemoFieldSize";
		setPropertyValue( generalConfigProps, varName, SharedObjects.getEnvironmentValue( varName ) );
		drset = SSCommon.makePropertiesResultSet( generalConfigProps, true );
		addConfigResultSet( optionsBinder, "GeneralConfig", drset );

		try
		{
			// A failure here loses only the ServerEnvironment set, because ConfigCfg and
			// GeneralConfig have already been added.
			Properties props = System.getProperties();
			drset = SSCommon.makePropertiesResultSet( props, true );
			addConfigResultSet( optionsBinder, "ServerEnvironment", drset );
		}
		catch( Exception e )
		{
			SystemUtils.warning( e, "!csCouldNotRecordEnvironment" );
		}
	}

	/**
	 * Sets a property in the properties object.
	 * Set the property if the $name and $value are not null.
	 * @param props Properties object.
	 * @param name Property name to set.
	 * @param value Variable to store.
	 */
	public static void setPropertyValue( Properties props, String name, String value )
	{
		// Properties rejects null keys and values, so a null name or value is ignored here
		// instead.
		if( ( null != props) && ( null != name ) && ( null != value ) )
		{
			props.setProperty( name, value );
		}
	}

	/**
	 * Records information about installed and/or disabled components in the
	 * current server instance.
	 *
	 * @param optionsBinder Data binder.
	 * @param workspace Workspace.
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void recordComponentConfig( DataBinder optionsBinder, Workspace workspace ) throws ServiceException, DataException
	{
        DataBinder componentBinder = new DataBinder();
        String appFoldername = DirectoryLocator.getAppDataDirectory() + "components/";
        String file = "edit_components.hda";
        // Passing false reads edit_components.hda into componentBinder. The save in
        // saveBackupServerConfigBinder passes true to write.
        ResourceUtils.serializeDataBinder(appFoldername, file, componentBinder, false, true);
		DataResultSet components = (DataResultSet)componentBinder.getResultSet( "EditComponents" );
		DataResultSet drset = new DataResultSet();
		// Working on a copy keeps the added column out of the loaded set.
		drset.copy( components );

		// Add the result set with the new columns for additional information.
		DataResultSet addedSet = new DataResultSet( new String[] { "version" } );
		// Merging an empty one-column set appends the "version" column to every row.
		drset.mergeFields( addedSet );
		int vcol = ResultSetUtils.getIndexMustExist( drset, "version" );

		String intradocDir = SharedObjects.getEnvironmentValue( "IntradocDir" );

		// Process each row.  Read the location of the component's definition file
		// and copy its "version" value into the version column.
		for( drset.first(); drset.isRowPresent(); drset.next() )
		{
			String location = ResultSetUtils.getValue( drset, "location" );
			ResultSetUtils.getValue( drset, "name" );
			// The component location is treated as relative to IntradocDir and appended to it
			// directly.
			String versionCfgFilePath = intradocDir + location;
			DataBinder versionBinder = new DataBinder();
			// If the definition file can't be read or has no version, the row's version cell stays
			// as merged.
			if( ResourceUtils.serializeDataBinder( FileUtils.getDirectory( versionCfgFilePath ),
                    FileUtils.getName( versionCfgFilePath ), versionBinder, false, false ) == true )
			{
				String versionString = versionBinder.getLocal( "version" );
				if( versionString != null )
				{
					drset.setCurrentValue( vcol, versionString );
				}
			}
		}
		// Add all this to the recorded binder.
		addConfigResultSet( optionsBinder, "ComponentConfiguration", drset );

	}

	/**
	 * Records all the provider definitions currently in the system.
	 *
	 * @param optionsBinder Data binder.
	 * @param workspace Workspace.
	 * @throws ServiceException If any service operations return errors.
	 * @throws DataException If any data operations return errors.
	 */
	public void recordProvidersConfig( DataBinder optionsBinder, Workspace workspace ) throws ServiceException, DataException
	{
		// Use the GET_ALL_PROVIDERS service.
		DataBinder binder = new DataBinder();
		binder.putLocal( "IdcService", "GET_ALL_PROVIDERS" );
		// The service runs with the sysadmin user's data, not the caller's.
		SSCommon.executeService( binder, workspace, UserStorage.getUserData("sysadmin") );

		// A failed service call records nothing and logs no warning.
		if( SSCommon.commandSucceeded( binder ) )
		{
			// Provider information is recorded in the "Providers" result set.
			ResultSet providers = binder.getResultSet( "Providers" );
			if( null != providers )
			{
				addConfigResultSet( optionsBinder, "Providers", providers );
			}
		}
	}

	/**
	 * Records the domain mappings of the archived site.
	 *
	 * @param service Site Studio service
	 * @param optionsBinder Data binder.
	 * @param archiveBinder Archive binder.
	 * @throws ServiceException If any service operations return errors.
	 */
	protected void recordSiteDomainMappings( Service service, DataBinder optionsBinder, DataBinder archiveBinder ) throws ServiceException
	{
		if( ( null == optionsBinder ) || ( null == archiveBinder ) )
		{
			return;
		}

		// Determine the site id.
		String siteId = archiveBinder.getLocal( "ssArchiveSiteId" );
		// Without a site id there are no mappings to record.
		if( ( null == siteId) || ( siteId.length() <= 0 ) )
		{
			return;
		}

		try
		{
			// Get the domain map results for specific site id.
			DataBinder binder = new DataBinder();
			SSUrlMap.getSiteDomains( service, binder, siteId );
			// Get the 'ssSiteDomains' result set.
			ResultSet rset = binder.getResultSet( "ssSiteDomains" );
			if( null != rset )
			{
				// Go to the first record of the result set if there is not an
				// empty result set.
				if( !rset.isEmpty() && rset.first() )
				{
						addConfigResultSet( optionsBinder, "ssSiteDomains", rset );
				}
			}
		}
		catch( ServiceException e )
		{
			// This is a non-fatal error record it and continue.
			SystemUtils.warning( e, LocaleUtils.encodeMessage( "csFailedToRecordDomainMap", null ) );
		}
	}

	/**
	 * Adds a result set into the option binder.
	 *
	 * @param optionsBinder Data binder.
	 * @param resultSetName Name of the result set like "ssSiteDomains"
	 * @param resultSet Results.
	 */
	public void addConfigResultSet( DataBinder optionsBinder, String resultSetName, ResultSet resultSet )
	{
		// Null arguments are ignored silently, so no entry is added to ConfigResultSets.
		if( ( optionsBinder == null) || ( resultSetName == null ) || ( resultSet == null) )
		{
			return;
		}

		// Add the server config results, keyed by the resultSetName.
		optionsBinder.addResultSet( resultSetName, resultSet );

		// Update the ResultSets table within the optionsBinder to include a
		// reference to the result set name saved above.
		addEntryToConfigResultSet( optionsBinder, resultSetName );
	}

	/**
	 * Adds the "resultsSetName" to a record in the "ConfigResultSets" result
	 * set within the given optionsBinder.
	 *
	 * @param optionsBinder Data binder.
	 * @param resultSetName Name of the result set like "ssSiteDomains"
	 */
	public void addEntryToConfigResultSet( DataBinder optionsBinder, String resultSetName )
	{
		if( ( optionsBinder == null ) || ( resultSetName == null ) )
		{
			return;
		}

		// ConfigResultSets is created on first use and lists each recorded set by name in the
		// order added. Each call adds one row, so a name added twice is listed twice.
		DataResultSet resultSets = (DataResultSet)optionsBinder.getResultSet( "ConfigResultSets" );
		if( null == resultSets )
		{
			resultSets = new DataResultSet( new String[]{ "ResultSetName" } );
			optionsBinder.addResultSet( "ConfigResultSets", resultSets );
		}

		// Update the resultSets result set.
		Vector v = resultSets.createEmptyRow();
		v.setElementAt( resultSetName, 0 );
		resultSets.addRow( v );
	}
}
