/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.indexer.Indexer;
import intradoc.shared.PluginFilters;

/**
 * The server's document (check-in) handler, plainly: addFiles checks in the binder's primary
 * file as a new revision (of dDocName, or a new document) with its metadata.
 */
public class DocServiceHandler extends ServiceHandler
{
	public DocServiceHandler()
	{
	}

	/** Gives a new revision class id: local dRevClassID = dID when the binder has none. */
	public void makeNewRevClass() throws DataException, ServiceException
	{
		if (m_binder != null && m_binder.getLocal("dRevClassID") == null)
		{
			String id = m_binder.getLocal("dID");
			if (id != null)
			{
				m_binder.putLocal("dRevClassID", id);
			}
		}
	}

	/** Fires onValidateCheckinData (the check of a check-in's data). */
	public void validateCheckinData() throws DataException, ServiceException
	{
		PluginFilters.filter("onValidateCheckinData", m_workspace, m_binder, m_service);
	}

	/** Checks out the revision of local dID for the user (service CHECKOUT); local dIsCheckedOut = 1. */
	public void checkout() throws DataException, ServiceException
	{
		int id = Integer.parseInt(m_binder.get("dID"));
		String user = m_service.getUserData() != null ? m_service.getUserData().m_name : "sysadmin";
		m_workspace.executeSQL("UPDATE Revisions SET dIsCheckedOut = 1, dCheckoutUser = " + quote(user) + " WHERE dID = " + id);
		m_binder.putLocal("dIsCheckedOut", "1");
		m_binder.putLocal("dCheckoutUser", user);
	}

	/** Fires onValidateStandardCheckinParams (the check of the check-in's metadata). */
	public void validateStandard() throws DataException, ServiceException
	{
		PluginFilters.filter("onValidateStandardCheckinParams", m_workspace, m_binder, m_service);
	}

	/**
	 * Checks in the file of local primaryFile:path: a new revision of dDocName (a new document
	 * when dDocName is new or empty; an empty name is made from the revision id). Metadata comes
	 * from the locals (dDocType Document, dSecurityGroup Public, dDocTitle dDocName, dDocAuthor
	 * the user by default; x* fields of DocMeta). The file goes to the vault and the web layout.
	 * Fires onAddFiles before and onPostAddFiles after writing; then the revision is indexed.
	 */
	public void addFiles() throws DataException, ServiceException
	{
		String path = m_binder.getLocal("primaryFile:path");
		if (path == null || path.length() == 0 || !new File(path).isFile())
		{
			throw new ServiceException("!csMissingRequiredParam,primaryFile");
		}
		String fileName = m_binder.getLocal("primaryFile");
		if (fileName == null || fileName.length() == 0)
		{
			fileName = new File(path).getName();
			m_binder.putLocal("primaryFile", fileName);
		}
		int dot = fileName.lastIndexOf('.');
		String ext = dot >= 0 ? fileName.substring(dot + 1).toLowerCase() : "";
		if (ext.length() == 0 && m_binder.getLocal("dExtension") != null)
		{
			// An archive check-in of a file without one keeps the given extension.
			ext = m_binder.getLocal("dExtension");
		}

		int id = nextCounter("RevID");
		String docName = m_binder.getLocal("dDocName");
		if (docName == null || docName.length() == 0)
		{
			docName = String.format("%06d", id);
		}
		ResultSet prev = m_workspace.createResultSetSQL("SELECT dRevClassID, dRevisionID FROM Revisions WHERE dDocName = "
			+ quote(docName) + " ORDER BY dID DESC");
		String revClassId = String.valueOf(id);
		int revision = 1;
		if (prev != null && prev.first())
		{
			revClassId = prev.getStringValue(0);
			revision = Integer.parseInt(prev.getStringValue(1)) + 1;
		}
		defaultLocal("dDocType", "Document");
		defaultLocal("dSecurityGroup", "Public");
		defaultLocal("dDocTitle", docName);
		defaultLocal("dDocAuthor", m_service.getUserData() != null ? m_service.getUserData().m_name : "sysadmin");
		defaultLocal("dDocAccount", "");
		m_binder.putLocal("dID", String.valueOf(id));
		m_binder.putLocal("dDocName", docName);
		m_binder.putLocal("dRevClassID", revClassId);
		m_binder.putLocal("dRevisionID", String.valueOf(revision));
		m_binder.putLocal("dRevLabel", String.valueOf(revision));
		m_binder.putLocal("dExtension", ext);
		m_binder.putLocal("dWebExtension", ext);
		m_binder.putLocal("dFormat", ext.length() > 0 ? "application/" + ext : "application/octet-stream");
		m_binder.putLocal("dReleaseState", "Y");
		m_binder.putLocal("dStatus", "RELEASED");

		PluginFilters.filter("onAddFiles", m_workspace, m_binder, m_service);
		// A filter may switch the file checked in (e.g. to a merged project).
		path = m_binder.getLocal("primaryFile:path");

		String vaultPath = DirectoryLocator.computeVaultPath(DirectoryLocator.computeVaultFileName(m_binder), m_binder);
		String webPath = DirectoryLocator.computeCurrentReleaseWebPath(docName, m_binder);
		copy(path, vaultPath);
		copy(path, webPath);
		// Each revision also keeps its own web file, <docname>~<revision label>.<ext>, served once it is old.
		copy(path, webPath.substring(0, webPath.lastIndexOf('/') + 1) + docName.toLowerCase() + "~" + revision + (ext.length() > 0 ? "." + ext : ""));

		m_workspace.beginTran();
		try
		{
			// The earlier revisions become old ones (release state O).
			m_workspace.executeSQL("UPDATE Revisions SET dReleaseState = 'O' WHERE dDocName = " + quote(docName));
			m_workspace.executeSQL("INSERT INTO Revisions (dID, dDocName, dDocType, dDocTitle, dDocAuthor, dRevClassID, dRevisionID, "
				+ "dRevLabel, dSecurityGroup, dDocAccount, dCreateDate, dInDate, dReleaseDate, dStatus, dReleaseState) VALUES ("
				+ id + ", " + quote(docName) + ", " + local("dDocType") + ", " + local("dDocTitle") + ", " + local("dDocAuthor") + ", "
				+ revClassId + ", " + revision + ", " + quote(String.valueOf(revision)) + ", " + local("dSecurityGroup") + ", "
				+ local("dDocAccount") + ", CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 'RELEASED', 'Y')");
			StringBuilder cols = new StringBuilder("dID");
			StringBuilder values = new StringBuilder(String.valueOf(id));
			ResultSet meta = m_workspace.createResultSetSQL("SELECT * FROM DocMeta WHERE dID = -1");
			for (int i = 0; i < meta.getNumFields(); i++)
			{
				String field = meta.getFieldName(i);
				String value = m_binder.getLocal(field);
				if (!field.equalsIgnoreCase("dID") && value != null)
				{
					cols.append(", ").append(field);
					values.append(", ").append(quote(value));
				}
			}
			m_workspace.executeSQL("INSERT INTO DocMeta (" + cols + ") VALUES (" + values + ")");
			m_workspace.executeSQL("INSERT INTO Documents (dDocID, dID, dIsPrimary, dIsWebFormat, dFormat, dExtension, dWebExtension, "
				+ "dOriginalName, dFileSize, dLocation) VALUES (" + nextCounter("DocID") + ", " + id + ", 1, 0, " + local("dFormat") + ", "
				+ quote(ext) + ", " + quote(ext) + ", " + quote(fileName) + ", " + new File(path).length() + ", " + quote(vaultPath) + ")");
			m_workspace.commitTran();
		}
		catch (DataException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}

		PluginFilters.filter("onPostAddFiles", m_workspace, m_binder, m_service);
		Indexer.indexRevision(m_workspace, String.valueOf(id));
	}

	/** Updates the metadata of the revision dID: each DocMeta field given in the locals. */
	public void updateDocInfo() throws DataException, ServiceException
	{
		String id = m_binder.getLocal("dID");
		ResultSet meta = m_workspace.createResultSetSQL("SELECT * FROM DocMeta WHERE dID = " + Integer.parseInt(id));
		if (meta == null || !meta.first())
		{
			throw new ServiceException("!csUnableToFindRevision," + id);
		}
		StringBuilder sets = new StringBuilder();
		for (int i = 0; i < meta.getNumFields(); i++)
		{
			String field = meta.getFieldName(i);
			String value = m_binder.getLocal(field);
			if (!field.equalsIgnoreCase("dID") && value != null)
			{
				sets.append(sets.length() > 0 ? ", " : "").append(field).append(" = ").append(quote(value));
			}
		}
		if (sets.length() > 0)
		{
			m_workspace.executeSQL("UPDATE DocMeta SET " + sets + " WHERE dID = " + Integer.parseInt(id));
		}
	}

	protected int nextCounter(String name) throws DataException
	{
		m_workspace.executeSQL("UPDATE Counters SET dNextIndex = dNextIndex + 1 WHERE dCounterName = " + quote(name));
		ResultSet rset = m_workspace.createResultSetSQL("SELECT dNextIndex FROM Counters WHERE dCounterName = " + quote(name));
		if (rset == null || !rset.first())
		{
			m_workspace.executeSQL("INSERT INTO Counters (dCounterName, dNextIndex) VALUES (" + quote(name) + ", 2)");
			return 1;
		}
		return Integer.parseInt(rset.getStringValue(0)) - 1;
	}

	protected void defaultLocal(String name, String value)
	{
		String current = m_binder.getLocal(name);
		if (current == null || current.length() == 0)
		{
			m_binder.putLocal(name, value);
		}
	}

	protected String local(String name)
	{
		String value = m_binder.getLocal(name);
		return quote(value == null ? "" : value);
	}

	protected static String quote(String value)
	{
		return "'" + value.replace("'", "''") + "'";
	}

	protected static void copy(String from, String to) throws ServiceException
	{
		try
		{
			File dest = new File(to);
			dest.getParentFile().mkdirs();
			Files.copy(new File(from).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new ServiceException("Unable to copy " + from + " to " + to, e);
		}
	}
}
