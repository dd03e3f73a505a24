package jalvivex;

import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.resource.ResourceUtils;
import intradoc.server.FileService;
import intradoc.server.ServiceHandler;
import intradoc.server.archive.ArchiveUtils;
import intradoc.server.archive.ArchiverMonitor;
import intradoc.shared.CollectionData;
import intradoc.shared.SharedObjects;
import intradoc.zip.ZipFunctions;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Handler steps for backing up a collection's archive as a downloadable zip and restoring such a
 * zip into a collection.
 */
public class SSBackupServiceHandler extends SSMigrationServiceHandler
{
	/**
	 * This is the maximum number of files we allow to be included within a zipped
	 * archive.
	 */
	public static final int MAX_ZIP_FILES = 65535;
	
	/**
	 * Stores the backup collection name in the binder.
	 */
	public void setBackupCollectionName()
	{
		String backupCollectionName = getBackupCollectionNameEx();
		m_binder.putLocal("IDC_Name", backupCollectionName);
	}
	
	/**
	 * This method returns the name of the backup collection to use. It uses
	 * backup collection names from the environment, if available; otherwise, it
	 * will return the name of the master collection.
	 */
	public static String getBackupCollectionNameEx()
	{
		// find the name of the master collection
		String masterCollectionName = SharedObjects.getEnvironmentValue(
				"IDC_Name");
		// first, look for the backup collection name in the environment
		String backupCollectionName = SharedObjects.getEnvironmentValue(
				"SSBackupCollectionName");
		
		// A name set in the environment is used as is, without checking that such a collection
		// exists.
		if (backupCollectionName == null)
		{
			try
			{
				// next, look for a generated name
				StringBuffer autoBackupName = new StringBuffer();
				// The generated name is the master name plus a fixed suffix, e.g. master "Main"
				// gives "Main_sitestudiobackupcollection".
				autoBackupName.append(masterCollectionName);
				autoBackupName.append("_sitestudiobackupcollection");
				// The generated name is taken only if that collection exists; a failing lookup is
				// logged as a warning and falls through to the master.
				if (ArchiveUtils.getCollection(autoBackupName.toString()) != null)
				{
					backupCollectionName = autoBackupName.toString();
				}
			}
			catch (Exception ex)
			{
				// no collection specified in environment, no backup
				// collection installed, so use the master as the backup
				SystemUtils.warning(ex, "!csBackupCollectionNotInstalled");
			}
		}		
		// Falls back to the master collection, so the result is null only when IDC_Name is also
		// unset.
		if (backupCollectionName == null)
		{
			backupCollectionName = masterCollectionName;
		}
		return backupCollectionName;	
	}
	
	/**
	 * Prepares the name and description of a backup archive.
	 */
	public void generateBackupArchiveParams() throws ServiceException
	{
		// make sure there is no editing in progress
		SSHierarchyServiceHandler helper = this;
		// Reserving and at once releasing the site info only checks that it can be reserved;
		// nothing stays reserved afterward.
		SiteInfo siteInfo = helper.reserveSiteInfo(false);
		helper.releaseSiteInfo(siteInfo,false);		
		// get admin-entered name
		SSCommon.getResourceInclude("ss_backup_archive_name", m_service);
		// The include runs first so that it can supply aArchiveName before the required lookup.
		SSCommon.getRequiredLocal(m_binder, "aArchiveName");
		// get admin-entered description
		SSCommon.getResourceInclude("ss_backup_archive_description", m_service);
		SSCommon.getRequiredLocal(m_binder, "aArchiveDescription");
	}
	
	/**
	 * Fails if the archiver is already running.
	 */
	public void ssCheckArchiverActive() throws ServiceException
	{
		if (ArchiverMonitor.isActive())
		{
			throw new ServiceException("!csArchiverAlreadyActive");
		}
	}
	
	/**
	 * Zips the archive's directory and sends the zip file to the client.
	 */
	public void createBackupArchiveZip() throws ServiceException, DataException,
			IOException
	{
		String collectionName = SSCommon.getRequiredLocal(m_binder,
				"IDC_Name");
		String archiveName = SSCommon.getRequiredLocal(m_binder,
				"aArchiveName");
		CollectionData collectionData = ArchiveUtils.getCollection(collectionName);
		StringBuffer buf = new StringBuffer();
		buf.append(collectionData.m_location);
		// No separator is inserted, so m_location must end with one; e.g. "/data/coll/" and
		// "Site1" give "/data/coll/site1".
		buf.append(archiveName.toLowerCase());
		String archiveFile = buf.toString();
		// Checked before any file access, so a name that leads out of the collection directory is
		// rejected.
		checkArchiveDirInCollection(collectionData.m_location, archiveFile);
		
		// init temporary zipfile
		String tempDir = FileUtils.directorySlashes(
				DataBinder.getTemporaryDirectory());
		buf.setLength(0);
		buf.append(DataBinder.getNextFileCounter());
		buf.append(".zip");
		String tempFileName = buf.toString();
		buf.setLength(0);
		buf.append(tempDir);
		buf.append(tempFileName);
		String tempFilePath = buf.toString();
		// Registered with the binder as a temporary file before the zip is written.
		m_binder.addTempFile(tempFilePath);
		
		
		archiveFile = FileUtils.directorySlashes(archiveFile);
		// A negative result means the directory is missing.
		if (FileUtils.checkFile(archiveFile,false,false) < 0)
		{
			throw new ServiceException("!csArchiveDirDoesNotExist");
		}
		
		// build list of all files in the archive's backup directory
		DataResultSet drset = new DataResultSet(ZipFunctions.ZIP_FILE_COLUMNS);
		appendToZipFileSet(archiveFile, "", drset);
		// An empty archive directory is refused rather than sent as an empty zip.
		if (drset.getNumRows() == 0)
		{
			String errs = LocaleUtils.encodeMessage(
					"csBackupArchiveEmpty", null);
			throw new ServiceException(errs);
		}
		if (drset.getNumRows() > MAX_ZIP_FILES)
		{
			String errs = LocaleUtils.encodeMessage(
					"csBackupArchiveTooBig", null);
			throw new ServiceException(errs);
		}
		
		// create the zipfile
		ZipFunctions.createZipFile(tempFilePath, drset);
		
		// check the zipfile makes sense
		verifyZipFile(tempFilePath, drset);
		
		// send the zip file to the web browser
		FileService service = (FileService)m_service;
		// The cast requires this handler to run under a FileService.
		service.setSendFile(true);
		service.setFile(tempFilePath);
		// The download keeps the name's original case, while the directory on disk uses the
		// lowercased name.
		service.setDownloadName(new StringBuffer().append(archiveName)
				.append(".zip").toString());
		service.setDownloadFormat("application/zip");
	}	

	/**
	 * This is a utility method to build a ResultSet that contains the list of
	 * files to be zipped. It iterates through the archive directory, adding
	 * one entry for each file it finds. In addition, it uses a recursive algorithm
	 * to include all files underneath that directory tree.
	 */
	public void appendToZipFileSet(String srcDir, String destDir,
			DataResultSet drset) throws ServiceException
	{
		// normalize slashes
		srcDir = FileUtils.directorySlashes(srcDir);
		// Entry names are built relative to the archive directory, starting from "" at the top, so
		// the zip does not hold the collection path; e.g. "<archive>/sub/a.hda" becomes
		// "sub/a.hda".
		destDir = FileUtils.directorySlashes(destDir);
		
		// get the list of all names at this level; subdirectories are
		// processed recursively
		String[] names = FileUtils.getMatchingFileNames(srcDir, "*");
		// A null listing is treated as an empty directory.
		for (int i = 0; (names != null) && (i < names.length); i++)
		{
			StringBuffer buf = new StringBuffer();
			buf.append(srcDir);
			buf.append(names[i]);
			String path = buf.toString();
			buf.setLength(0);
			buf.append(destDir);
			buf.append(names[i]);
			String entry = buf.toString();
			File f = new File(path);
			// Directories get no row of their own, so an empty subdirectory does not appear in the
			// zip.
			if (f.isDirectory())
			{
				// if the resulting path corresponds to a directory, call this method
				// recursively to process its contents
				appendToZipFileSet(path, entry, drset);
			}
			else
			{
				Vector row = drset.createEmptyRow();
				// Column 0 is the entry name inside the zip, column 1 the source file path.
				row.setElementAt(entry, 0);
				row.setElementAt(path, 1);
				drset.addRow(row);
				// limit the number of entries in the zip
				if (drset.getNumRows() > MAX_ZIP_FILES)
				{
					String errs = LocaleUtils.encodeMessage(
							"csBackupArchiveTooBig", null);
					throw new ServiceException(errs);
				}
			}
		}		
	}

	/**
	 * This is a utility method that verifies that a generated zip file has
	 * at least the expected number of entries.
	 */
	public void verifyZipFile(String zipFile, DataResultSet expected)
		throws ServiceException, IOException
	{
		// Only a lower bound: a zip with more entries than expected still passes.
		if (ZipFunctions.readZipFile(zipFile).size() < expected.getNumRows())
		{
			throw new ServiceException("!csBackupArchiveCountTooSmall");
		}
	}
	
	/**
	 * Installs an uploaded backup archive zip into the collection directory.
	 */
	public void installBackupArchive() throws ServiceException, DataException
	{
		// find collection's location
		String collectionName = SSCommon.getRequiredLocal(m_binder,
				"IDC_Name");
		CollectionData cd = ArchiveUtils.getCollection(collectionName);
		String collectionDir = FileUtils.directorySlashes(cd.m_location);
		if (FileUtils.checkFile(collectionDir,false,false) < 0)
		{
			throw new ServiceException("!csCollectionDirectoryMissing");
		}
		m_binder.putLocal("ssCollectionDir", collectionDir);
		
		// find uploaded file path
		String zipFile = SSCommon.getRequiredLocal(m_binder,
				"archiveFile:path");
		if ((zipFile == null) || (zipFile.length() == 0))
		{
			throw new ServiceException("!csBackupArchiveFileUnspecified");
		}
		
		// make sure zip file exists
		try
		{
			if (FileUtils.checkFile(zipFile, true, false) < 0)
			{
				throw new ServiceException("!csBackupArchiveFileNotFound");
			}
		}
		catch (Exception ex)
		{
			throw new ServiceException("!csBackupArchiveFileNotFound", ex);
		}
		// make sure zip file has no bad entries
		if (SSCommon.zipFileContainsEntriesWithDots(zipFile))
		{
			throw new ServiceException("!csFailedToReadArchiveBinder");
		}
		
		// init workspace
		String tempDir = FileUtils.directorySlashes(
				DataBinder.getTemporaryDirectory());
		StringBuffer buf = new StringBuffer();
		buf.append(DataBinder.getNextFileCounter());
		buf.append(".hda");
		String tempFileName = buf.toString();
		
		// unzip config data
		buf.setLength(0);
		buf.append(tempDir);
		buf.append(tempFileName);
		String tempFilePath = buf.toString();
		m_binder.addTempFile(tempFilePath);
		// Only archive.hda is pulled out first, so the config can be read before the rest is
		// extracted.
		ZipFunctions.extractFileFromZip(zipFile, "archive.hda",tempFilePath);

		// read config information into a binder
		DataBinder configData = new DataBinder();
		boolean serialized = ResourceUtils.serializeDataBinder(tempDir,tempFileName,
																configData,false,true);
		// A false result means the extracted file could not be read into the binder.
		if (! serialized)
		{
			throw new ServiceException("!csFailedToReadArchiveBinder");
		}
		
		// copy archive data into a result set
		DataResultSet drset = SSCommon.makePropertiesResultSet(
				configData.getLocalData(), true);
		m_binder.addResultSet("archiveData", drset);
		
		// find archive information
		// get admin-entered name
		SSCommon.getResourceInclude("ss_restore_archive_name", m_service);
		String archiveName = SSCommon.getRequiredLocal(m_binder,
				"aArchiveName");
		// ssResetArchive reads ssCollectionDir and ssArchiveNameLower back, so this step must run
		// before it.
		m_binder.putLocal("ssArchiveNameLower", archiveName.toLowerCase());
		// get admin-entered description
		SSCommon.getResourceInclude("ss_restore_archive_description", m_service);
		SSCommon.getRequiredLocal(m_binder, "aArchiveDescription");

		// extract the zip into the archive's directory in the collection
		StringBuffer archiveDirBuf = new StringBuffer();
		archiveDirBuf.append(collectionDir);
		archiveDirBuf.append(archiveName.toLowerCase());
		// Checked before extraction so no file is written outside the collection directory.
		checkArchiveDirInCollection(collectionDir, archiveDirBuf.toString());

		// Extracts into the lowercased name, the same directory that createBackupArchiveZip reads
		// from.
		ZipFunctions.extractZipFiles(zipFile, archiveDirBuf.toString());
	}

	/**
	 * Fails if the given archive directory does not lie within the
	 * collection directory.
	 */
	private static void checkArchiveDirInCollection(String collectionDir,
			String archiveDir) throws ServiceException
	{
		try
		{
			// Canonical paths resolve ".." and links before comparing. The trailing separator
			// stops "/data/coll" from accepting "/data/coll2/x".
			String basePath = new File(collectionDir).getCanonicalPath();
			if (!basePath.endsWith(File.separator))
			{
				basePath = basePath + File.separator;
			}
			String archivePath = new File(archiveDir).getCanonicalPath();
			// The collection directory itself also fails, since its canonical path lacks the
			// trailing separator; the archive must lie strictly inside.
			if (!archivePath.startsWith(basePath))
			{
				throw new ServiceException("!csArchiveDirDoesNotExist");
			}
		}
		catch (IOException ex)
		{
			throw new ServiceException("!csArchiveDirDoesNotExist", ex);
		}
	}
	
	/**
	 * Clears the import-specific settings of an installed archive.
	 */
	public void ssResetArchive() throws ServiceException
	{
		// get path to collection directory
		String collectionDir = SSCommon.getRequiredLocal(m_binder,
				"ssCollectionDir");
		// get archive name
		String archiveName = SSCommon.getRequiredLocal(m_binder,
				"ssArchiveNameLower");
		// ssCollectionDir was stored with directorySlashes, so plain concatenation gives a path
		// inside it.
		checkArchiveDirInCollection(collectionDir, collectionDir + archiveName);
		// read the archive binder		
		DataBinder archiveData = ArchiveUtils.readArchiveFile(collectionDir,
				archiveName,false);
		// clear import-specific settings, so that a further import will not be
		// blocked
		String[] clearKeys = {
				"aIsAutomatedExport",
				"aRegisteredImporter",
				"aImportLogonUser",
				"aIsAutomatedTransfer"
		};
		for (int i = 0; i < clearKeys.length; i++)
		{
			// Keys are set to empty rather than removed.
			archiveData.putLocal(clearKeys[i],"");
		}		
		// write the archive binder back
		StringBuffer buf = new StringBuffer();
		buf.append(collectionDir);
		buf.append(archiveName);
		ArchiveUtils.writeArchiveFile(buf.toString(), archiveData, true);
	}
	
	/**
	 * Merges the result sets of the archive's config info into the binder.
	 */
	public void mergeConfigInfoResultSets() throws ServiceException, DataException
	{
		String collectionName = SSCommon.getRequiredLocal(m_binder,
				"IDC_Name");
		String archiveName = SSCommon.getRequiredLocal(m_binder,
				"aArchiveName");
		CollectionData collectionData = ArchiveUtils.getCollection(collectionName);
		// get path to archive directory
		StringBuffer archiveDirBuf = new StringBuffer();
		archiveDirBuf.append(collectionData.m_location);
		archiveDirBuf.append(archiveName.toLowerCase());
		String archiveDir = archiveDirBuf.toString();
		checkArchiveDirInCollection(collectionData.m_location, archiveDir);

		// read config data into a DataBinder
		DataBinder configData = new DataBinder();
		// Any failure leaves configData empty and ssHasConfigInfo unset, so nothing is merged
		// below.
		try
		{
			boolean configDataExists = ResourceUtils.serializeDataBinder(
					archiveDir, "SSConfigInfo.hda",
					configData, false, false);
			// set flag telling whether the config file is present
			if (configDataExists)
			{
				m_binder.putLocal("ssHasConfigInfo","1"); 
			}
		}
		catch (Exception ex)
		{
			// if an error occurs, assume that the file was not found
			ex.printStackTrace();
		}
		// determine whether to merge config info, or discard it
		boolean importConfigInfo = true;
		// The action's first parameter overrides the default of true; a value convertToBool cannot
		// parse keeps true.
		if (m_currentAction.getNumParams() > 0)
		{
			importConfigInfo = StringUtils.convertToBool(m_currentAction.getParamAt(0),
					importConfigInfo);
		}
		if (importConfigInfo)
		{
			// copy config data into existing binder
			for (Enumeration e = configData.getResultSetList(); 
							e.hasMoreElements(); )
			{
				String setName = (String)e.nextElement();
				ResultSet rset = configData.getResultSet(setName);
				if (rset != null)
				{
					// Each result set from the config file is added under its own name.
					m_binder.addResultSet(setName, rset);
				}
			}
		}
	}
	
	/**
	 * Fails if the archive has not been exported yet.
	 */
	public void checkExportFinished() throws ServiceException, DataException
	{
		// find collection's location
		String collectionName = SSCommon.getRequiredLocal(m_binder,
				"IDC_Name");
		String archiveName = SSCommon.getRequiredLocal(m_binder,
				"aArchiveName");
		DataBinder archiveData = ArchiveUtils.readArchiveFileForCollection(
				collectionName, archiveName, true);
		String lastExport = archiveData.getLocal("aLastExport");
		// A missing or empty aLastExport both count as not exported.
		if ((lastExport == null) || (lastExport.length() == 0))
		{
			throw new ServiceException("!csExportNotFinished");
		}
	}
}
