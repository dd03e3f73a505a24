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
 * The server's archiver, plainly. An archive is the folder &lt;collection&gt;/&lt;archive name in
 * lower case&gt;/ holding archive.hda (LocalData: the archive's definition and data, aExportQuery
 * the SQL selecting the dIDs to export, aLastExport; result set BatchFiles: aBatchFile,
 * aNumDocuments). An export writes one batch folder &lt;batch&gt;/ with &lt;batch&gt;.hda (result set
 * ExportResults: the documents' info and aVaultFile, their file in the batch folder; IsLastFile,
 * ContentFileNumber) and the files. An import checks each batch's documents in (CHECKIN_ARCHIVE).
 * The service creates the handler (class alias ArchiveHandler), then init, then doExport or doImport.
 */
public class ArchiveHandler
{
	public ArchiveHandler()
	{
	}

	public String m_archiveDir;

	public String m_archiveName;

	/** The archive binder: the request's IDC_Name and aArchiveName with the archive's data. */
	public DataBinder m_binder;

	public String m_curContentDir;

	public ExecutionContext m_cxt;

	public ImportState m_importState;

	public boolean m_isLastFile;

	public Workspace m_workspace;

	/** The archive's definition (archive.hda). */
	protected DataBinder m_archiveData;

	protected int m_count;

	/** Opens the archive named by the request's IDC_Name and aArchiveName (stand-in plumbing). */
	public void init(Workspace ws, DataBinder request, ExecutionContext cxt) throws DataException, ServiceException
	{
		CollectionData collection = ArchiveUtils.getCollection(request.getLocal("IDC_Name"));
		if (collection == null)
		{
			throw new ServiceException("!csArchiverCollectionNotFound," + request.getLocal("IDC_Name"));
		}
		m_archiveName = request.get("aArchiveName");
		m_archiveDir = collection.m_location + m_archiveName.toLowerCase() + "/";
		m_archiveData = ArchiveUtils.readArchiveFile(collection.m_location, m_archiveName, true);
		m_binder = new DataBinder();
		m_binder.merge(m_archiveData);
		m_binder.putLocal("IDC_Name", collection.m_name);
		m_binder.putLocal("aArchiveName", m_archiveName);
		m_workspace = ws;
		m_cxt = cxt;
		m_importState = new ImportState();
		cxt.setCachedObject("ArchiveHandler", this);
	}

	/** Nothing aborts the stand-in's archiver. */
	public void checkForAbort() throws DataException, ServiceException
	{
	}

	/** Every batch is imported. */
	public boolean computeImportFlags(DataBinder batchData, String prevBatch, String metaDefs) throws DataException, ServiceException
	{
		return true;
	}

	/** Exports the documents of the export query into a new batch, replacing the earlier batches. */
	public void doExport() throws DataException, ServiceException
	{
		ArchiverMonitor.reportProgress(-1, "!csArchiverExportStarted", 0, 0);
		DataResultSet docs = doExportQuery();
		if (docs == null)
		{
			docs = new DataResultSet(new String[] { "dID" });
		}
		DataResultSet oldBatches = (DataResultSet)m_archiveData.getResultSet("BatchFiles");
		for (oldBatches = oldBatches != null ? oldBatches : new DataResultSet(), oldBatches.first(); oldBatches.isRowPresent(); oldBatches.next())
		{
			FileUtils.deleteDirectory(new File(m_archiveDir + FileUtils.getDirectory(oldBatches.getStringValue(0))), true);
		}
		String batch = "batch" + DataBinder.getNextFileCounter();
		String batchDir = m_archiveDir + batch + "/";
		DataResultSet results = new DataResultSet();
		results.copy(docs);
		results.mergeFields(new DataResultSet(new String[] { "aVaultFile" }));
		int fileIndex = ResultSetUtils.getIndexMustExist(results, "aVaultFile");
		int n = 0;
		for (results.first(); results.isRowPresent(); results.next())
		{
			checkForAbort();
			String location = results.getStringValueByName("dLocation");
			if (location != null && new File(location).isFile())
			{
				String file = results.getStringValueByName("dID") + "." + results.getStringValueByName("dExtension");
				FileUtils.copyFile(new File(location), new File(batchDir + file), true);
				results.setCurrentValue(fileIndex, file);
			}
			ArchiverMonitor.reportProgress(1, "!csArchiverExporting", ++n, results.getNumRows());
		}
		DataBinder batchData = new DataBinder();
		batchData.putLocal("IsLastFile", "1");
		batchData.putLocal("ContentFileNumber", String.valueOf(n));
		batchData.addResultSet("ExportResults", results);
		ResourceUtils.serializeDataBinder(batchDir, batch + ".hda", batchData, true, false);

		DataResultSet batches = new DataResultSet(new String[] { "aBatchFile", "aNumDocuments" });
		batches.addRow(new Vector(Arrays.asList(batch + "/" + batch + ".hda", String.valueOf(n))));
		m_archiveData.addResultSet("BatchFiles", batches);
		m_archiveData.putLocalDate("aLastExport", new Date());
		m_archiveData.putLocal("aTotalLastExported", String.valueOf(n));
		ArchiveUtils.writeArchiveFile(m_archiveDir, m_archiveData, true);
		m_count = n;
		ArchiverMonitor.reportProgress(2, "!csArchiverExportFinished", n, n);
	}

	/** The documents the archive's export query (SQL giving dIDs) selects, each with its full info (QdocInfo). */
	protected DataResultSet doExportQuery() throws DataException, ServiceException
	{
		String query = m_archiveData.getLocal("aExportQuery");
		if (query == null || query.trim().length() == 0)
		{
			throw new ServiceException("!csArchiverNoExportQuery," + m_archiveName);
		}
		ResultSet ids = m_workspace.createResultSetSQL(query);
		DataResultSet docs = null;
		for (ids.first(); ids.isRowPresent(); ids.next())
		{
			DataBinder params = new DataBinder();
			params.putLocal("dID", ids.getStringValue(0));
			ResultSet info = m_workspace.createResultSet("QdocInfo", params);
			if (docs == null)
			{
				docs = new DataResultSet();
				docs.copy(info);
			}
			else
			{
				for (info.first(); info.isRowPresent(); info.next())
				{
					docs.addRow(((DataResultSet)info).getCurrentRowValues());
				}
			}
		}
		return docs;
	}

	/** Checks the archive's batches in, batch by batch: preprocessBatch, a CHECKIN_ARCHIVE per document, afterImportBatch. */
	public void doImport() throws DataException, ServiceException
	{
		ArchiverMonitor.reportProgress(-1, "!csArchiverImportStarted", 0, 0);
		DataResultSet batches = (DataResultSet)m_archiveData.getResultSet("BatchFiles");
		String prevBatch = null;
		int n = 0;
		for (batches = batches != null ? batches : new DataResultSet(), batches.first(); batches.isRowPresent(); batches.next())
		{
			String batchFile = batches.getStringValue(0);
			Vector docs = preprocessBatch(batchFile, prevBatch, "docmetadefinition.hda");
			for (int i = 0; i < docs.size(); i++)
			{
				checkForAbort();
				Properties doc = (Properties)docs.elementAt(i);
				DataBinder binder = new DataBinder();
				for (String key : doc.stringPropertyNames())
				{
					binder.putLocal(key, doc.getProperty(key));
				}
				executeCommand("CHECKIN_ARCHIVE", binder);
				ArchiverMonitor.reportProgress(1, "!csArchiverImporting", ++n, docs.size());
			}
			PluginFilters.filter("afterImportBatch", m_workspace, m_binder, m_cxt);
			prevBatch = batchFile;
		}
		m_archiveData.putLocalDate("aLastImport", new Date());
		ArchiveUtils.writeArchiveFile(m_archiveDir, m_archiveData, true);
		m_count = n;
		ArchiverMonitor.reportProgress(2, "!csArchiverImportFinished", n, n);
	}

	/** Runs the server's service cmd on the binder (as the system user); a refusal is thrown. */
	public void executeCommand(String cmd, DataBinder binder) throws DataException, ServiceException
	{
		binder.putLocal("IdcService", cmd);
		IdcServer.executeService(binder);
		if (!"0".equals(binder.getLocal("StatusCode")))
		{
			throw new ServiceException(binder.getLocal("StatusMessageKey"));
		}
	}

	public DataBinder getArchiveData()
	{
		return m_archiveData;
	}

	public DataBinder getDataBinder()
	{
		return m_binder;
	}

	/** The number of documents the last export or import handled (stand-in plumbing). */
	public int getCount()
	{
		return m_count;
	}

	/** The documents of a batch to check in. */
	protected Vector preprocessBatch(String batchFile, String prevBatch, String metaDefs) throws DataException, ServiceException
	{
		Vector docs = new Vector();
		DataResultSet rset = (DataResultSet)ArchiveUtils.readBatchData(m_archiveDir, batchFile).getResultSet("ExportResults");
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			m_importState.preprocessDoc(rset, docs, ArchiveUtils.breakUpBatchPath(m_archiveDir, batchFile)[0]);
		}
		return docs;
	}

	public void reportError(Throwable t, String msg)
	{
		SystemUtils.error(t, msg);
	}
}
