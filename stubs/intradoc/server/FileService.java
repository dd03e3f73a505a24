/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import java.io.File;
import java.util.Vector;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

/**
 * A service that answers with a file: the file to send, its name and format (reported by
 * putFileResponse as locals FileToSend, DownloadName, DownloadFormat). Handlers may add response
 * header lines ("Name: value") to the cached Vector "CustomHttpHeaders".
 */
public class FileService extends Service
{
	protected String m_file;

	protected String m_downloadName;

	protected String m_downloadFormat;

	protected boolean m_sendFile;

	public FileService()
	{
		setCachedObject("CustomHttpHeaders", new Vector<String>());
	}

	/**
	 * GET_FILE: the revision of local dID, else the latest of dDocName, into result set DOC_INFO;
	 * refused when there is none.
	 */
	public void getFileDocInfo() throws DataException, ServiceException
	{
		String id = m_binder.getLocal("dID");
		if (id == null || id.length() == 0)
		{
			ResultSet latest = m_workspace.createResultSet("QlatestIDByName", m_binder);
			id = (latest != null && latest.first()) ? latest.getStringValue(0) : "0";
			m_binder.putLocal("dID", id);
		}
		DataResultSet docInfo = new DataResultSet();
		docInfo.copy(m_workspace.createResultSet("QdocInfo", m_binder));
		if (!docInfo.first())
		{
			throw new ServiceException(-16, "!csGetFileNoRevision," + m_binder.getLocal("dDocName"));
		}
		m_binder.addResultSet("DOC_INFO", docInfo);
	}

	/** Sends the file of the revision on the current row of the result set the action names (its vault file). */
	public void createFileName() throws DataException, ServiceException
	{
		ResultSet docInfo = m_binder.getResultSet(m_currentAction.getParamAt(0));
		setFile(ResultSetUtils.getValue(docInfo, "dLocation"));
		setDownloadName(ResultSetUtils.getValue(docInfo, "dOriginalName"));
		setDownloadFormat(ResultSetUtils.getValue(docInfo, "dFormat"));
		setSendFile(true);
	}

	/** Maps the relative web URL in local fileUrl to the file under the web layout folder. */
	public void createWebFileNameFromRelativeUrl() throws DataException, ServiceException
	{
		String url = m_binder.getLocal("fileUrl");
		if (url == null || url.length() == 0)
		{
			throw new ServiceException("!csFileUrlMissing");
		}
		int query = url.indexOf('?');
		if (query >= 0)
		{
			url = url.substring(0, query);
		}
		String root = DocumentPathBuilder.getRelativeWebRoot();
		if (!url.startsWith(root))
		{
			throw new ServiceException("!csFileUrlNotInWebLayout," + url);
		}
		String path = SharedObjects.getEnvironmentValue("WeblayoutDir") + url.substring(root.length());
		if (!new File(path).isFile())
		{
			throw new ServiceException(-16, "!csFileNotFound," + url);
		}
		setFile(path);
		setSendFile(true);
	}

	/** After the actions: fires updateFileTimestamps (web files whose timestamps the request queued). */
	public void postActions() throws ServiceException
	{
		try
		{
			PluginFilters.filter("updateFileTimestamps", m_workspace, m_binder, this);
		}
		catch (DataException e)
		{
			throw new ServiceException(e.getMessage(), e);
		}
	}

	public void setDownloadFormat(String format)
	{
		m_downloadFormat = format;
	}

	public void setDownloadName(String name)
	{
		m_downloadName = name;
	}

	public void setFile(String path)
	{
		m_file = path;
	}

	public void setSendFile(boolean isSend)
	{
		m_sendFile = isSend;
	}

	/**
	 * Puts the file answer in the binder: locals FileToSend, DownloadName, DownloadFormat (stand-in
	 * plumbing). A dynamic server page (.hcsp, .hcst) is evaluated as script against the request,
	 * as the server does when it sends one; its text goes to local ResponseText.
	 */
	public void putFileResponse() throws java.io.IOException, DataException, ServiceException
	{
		putResponseHeaders();
		if (m_sendFile && m_file != null)
		{
			m_binder.putLocal("FileToSend", m_file);
			String downloadTo = m_binder.getLocal("DownloadTo");
			if (downloadTo != null && downloadTo.length() > 0)
			{
				// The client's copy, where the request asks for it (the file sent may be a temporary one).
				new File(downloadTo).getAbsoluteFile().getParentFile().mkdirs();
				java.nio.file.Files.copy(new File(m_file).toPath(), new File(downloadTo).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			String lower = m_file.toLowerCase();
			if (lower.endsWith(".hcsp") || lower.endsWith(".hcst"))
			{
				String text = new String(java.nio.file.Files.readAllBytes(new File(m_file).toPath()), java.nio.charset.StandardCharsets.UTF_8);
				m_binder.putLocal("ResponseText", getPageMerger().evaluateScript(text));
			}
			if (m_downloadName != null)
			{
				m_binder.putLocal("DownloadName", m_downloadName);
			}
			if (m_downloadFormat != null)
			{
				m_binder.putLocal("DownloadFormat", m_downloadFormat);
			}
		}
	}

	/**
	 * The HTTP response headers of the answer (303 See other with Location for local RedirectUrl,
	 * else the environment's HTTP_DEFAULT_RESPONSE_HEADER or 200 OK; then CustomHttpHeaders),
	 * cached as "responseBuffer" with the "HttpImplementor" and handed to the
	 * editHttpResponseHeader filters, as the server does before it sends them; the result goes to
	 * local ResponseHeaders.
	 */
	protected void putResponseHeaders() throws DataException, ServiceException
	{
		String redirect = m_binder.getLocal("RedirectUrl");
		StringBuffer headers = new StringBuffer();
		if (redirect != null && redirect.length() > 0)
		{
			headers.append("HTTP/1.1 303 See other\r\nLocation: ").append(redirect).append("\r\n");
		}
		else
		{
			String status = m_binder.getEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER");
			headers.append(status != null && status.length() > 0 ? status : "HTTP/1.1 200 OK\r\n");
		}
		for (Object header : (Vector<?>)getCachedObject("CustomHttpHeaders"))
		{
			headers.append(header).append("\r\n");
		}
		headers.append("Content-Type: text/html; charset=UTF-8\r\n\r\n");
		setCachedObject("HttpImplementor", new ServiceHttpImplementor() {});
		setCachedObject("responseBuffer", headers);
		intradoc.shared.PluginFilters.filter("editHttpResponseHeader", m_workspace, m_binder, this);
		m_binder.putLocal("ResponseHeaders", headers.toString());
	}
}
