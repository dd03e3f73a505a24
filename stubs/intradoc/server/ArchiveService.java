/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.server.archive.ArchiveHandler;
import intradoc.server.archive.ArchiveUtils;
import intradoc.server.archive.ArchiverMonitor;
import intradoc.shared.CollectionData;
import intradoc.shared.ComponentClassFactory;
import intradoc.shared.SharedObjects;

/**
 * An archiver service (import/export of collections): its actions work on the archive named by
 * the locals IDC_Name (collection) and aArchiveName (see ArchiveHandler for the files).
 */
public class ArchiveService extends Service
{
	/** Writes the archive's archive.hda: its earlier data with the request's a* and ss* locals. */
	public void addOrEditArchive() throws DataException, ServiceException
	{
		writeArchiveData(false);
	}

	/** As addOrEditArchive, for an archive that must exist. */
	public void editArchiveData() throws DataException, ServiceException
	{
		writeArchiveData(true);
	}

	protected void writeArchiveData(boolean mustExist) throws DataException, ServiceException
	{
		CollectionData collection = getCollection();
		String name = m_binder.get("aArchiveName");
		DataBinder data = ArchiveUtils.readArchiveFile(collection.m_location, name, mustExist);
		for (Enumeration e = m_binder.getLocalData().keys(); e.hasMoreElements();)
		{
			String key = (String)e.nextElement();
			if (key.matches("(a|ss)[A-Z].*"))
			{
				data.putLocal(key, m_binder.getLocal(key));
			}
		}
		ArchiveUtils.writeArchiveFile(collection.m_location + name.toLowerCase(), data, true);
	}

	/** Result set ArchiveData of the collection's archives: aArchiveName, aArchiveDescription, aArchiveData (archive.hda's LocalData as .hda text). */
	public void getArchives() throws DataException, ServiceException
	{
		CollectionData collection = getCollection();
		DataResultSet archives = new DataResultSet(new String[] { "aArchiveName", "aArchiveDescription", "aArchiveData" });
		String[] names = new File(collection.m_location).list();
		Arrays.sort(names);
		for (String dir : names)
		{
			if (!new File(collection.m_location + dir + "/archive.hda").isFile())
			{
				continue;
			}
			DataBinder data = new DataBinder();
			data.setLocalData(ArchiveUtils.readArchiveFile(collection.m_location, dir, true).getLocalData());
			StringWriter text = new StringWriter();
			try
			{
				data.send(text);
			}
			catch (java.io.IOException e)
			{
				throw new ServiceException(e.getMessage(), e);
			}
			String name = data.getLocal("aArchiveName");
			archives.addRow(new Vector(Arrays.asList(name != null ? name : dir, String.valueOf(data.getLocal("aArchiveDescription")), text.toString())));
		}
		m_binder.addResultSet("ArchiveData", archives);
	}

	/** Exports the archive (locals aTotalExported, aLastExport). */
	public void exportArchive() throws DataException, ServiceException
	{
		ArchiveHandler handler = runArchiver(true);
		m_binder.putLocal("aTotalExported", String.valueOf(handler.getCount()));
		m_binder.putLocal("aLastExport", handler.getArchiveData().getLocal("aLastExport"));
	}

	/** Imports the archive's batches (local aTotalImported). */
	public void importArchive() throws DataException, ServiceException
	{
		ArchiveHandler handler = runArchiver(false);
		m_binder.putLocal("aTotalImported", String.valueOf(handler.getCount()));
	}

	/** Runs the archive handler (class alias ArchiveHandler, in table ClassAliases) while the archiver is marked active. */
	protected ArchiveHandler runArchiver(boolean isExport) throws DataException, ServiceException
	{
		String className = null;
		DataResultSet aliases = SharedObjects.getTable("ClassAliases");
		if (aliases != null)
		{
			Vector row = aliases.findRow(0, "ArchiveHandler");
			className = row != null ? (String)row.elementAt(1) : null;
		}
		ArchiveHandler handler = (ArchiveHandler)ComponentClassFactory.createClassInstance("intradoc.server.archive.ArchiveHandler", className, null);
		ArchiverMonitor.setActive(true);
		try
		{
			handler.init(m_workspace, m_binder, this);
			if (isExport)
			{
				handler.doExport();
			}
			else
			{
				handler.doImport();
			}
		}
		finally
		{
			ArchiverMonitor.setActive(false);
		}
		return handler;
	}

	protected CollectionData getCollection() throws DataException, ServiceException
	{
		CollectionData collection = ArchiveUtils.getCollection(m_binder.get("IDC_Name"));
		if (collection == null)
		{
			throw new ServiceException("!csArchiverCollectionNotFound," + m_binder.getLocal("IDC_Name"));
		}
		return collection;
	}
}
