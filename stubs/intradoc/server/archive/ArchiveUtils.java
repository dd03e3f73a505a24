/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server.archive;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import intradoc.common.*;
import intradoc.data.*;
import intradoc.indexer.*;
import intradoc.jdbc.*;
import intradoc.provider.*;
import intradoc.resource.*;
import intradoc.server.*;
import intradoc.server.proxy.*;
import intradoc.server.schema.*;
import intradoc.server.script.*;
import intradoc.server.utils.*;
import intradoc.shared.*;
import intradoc.shared.schema.*;
import intradoc.shared.workflow.*;
import intradoc.zip.*;

/**
 * The archiver's files. The server has one collection, named by IDC_Name, in the folder
 * &lt;IntradocDir&gt;/archives/; an archive is its subfolder named by the archive name in lower case.
 */
public class ArchiveUtils
{
	/** {batch folder (full path, with a slash), batch file name} of a batch file path relative to the archive. */
	public static String[] breakUpBatchPath(String archiveDir, String batchFile) throws ServiceException
	{
		String path = FileUtils.directorySlashes(archiveDir) + batchFile;
		return new String[] { FileUtils.getDirectory(path) + "/", FileUtils.getName(path) };
	}

	/** The collection of that name, or null. */
	public static CollectionData getCollection(String name) throws ServiceException
	{
		if (name == null || !name.equals(SharedObjects.getEnvironmentValue("IDC_Name")))
		{
			return null;
		}
		CollectionData data = new CollectionData();
		data.m_name = name;
		data.m_location = SharedObjects.getEnvironmentValue("IntradocDir") + "archives/";
		new File(data.m_location).mkdirs();
		return data;
	}

	/** The archive.hda of the archive in the collection folder (empty when missing and not mustExist). */
	public static DataBinder readArchiveFile(String collectionDir, String archiveName, boolean mustExist) throws ServiceException
	{
		DataBinder binder = new DataBinder();
		ResourceUtils.serializeDataBinder(FileUtils.directorySlashes(collectionDir) + archiveName.toLowerCase(), "archive.hda", binder, false, mustExist);
		return binder;
	}

	public static DataBinder readArchiveFileForCollection(String collection, String archiveName, boolean mustExist) throws ServiceException
	{
		CollectionData data = getCollection(collection);
		if (data == null)
		{
			throw new ServiceException("!csArchiverCollectionNotFound," + collection);
		}
		return readArchiveFile(data.m_location, archiveName, mustExist);
	}

	public static DataBinder readBatchData(String archiveDir, String batchFile) throws ServiceException
	{
		DataBinder binder = new DataBinder();
		ResourceUtils.serializeDataBinder(FileUtils.directorySlashes(archiveDir), batchFile, binder, false, true);
		return binder;
	}

	/** Writes archive.hda into the archive folder. */
	public static void writeArchiveFile(String archiveDir, DataBinder binder, boolean isLocked) throws ServiceException
	{
		ResourceUtils.serializeDataBinder(archiveDir, "archive.hda", binder, true, false);
	}
}
