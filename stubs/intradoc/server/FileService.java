/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import java.io.File;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

/**
 * A service that answers with a file: the file to send, its name and format (reported by
 * putFileResponse as locals FileToSend, DownloadName, DownloadFormat).
 */
public class FileService extends Service
{
	protected String m_file;

	protected String m_downloadName;

	protected String m_downloadFormat;

	protected boolean m_sendFile;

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
	 * else 200 OK), cached as "responseBuffer" with the "HttpImplementor" and handed to the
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
			headers.append("HTTP/1.1 200 OK\r\n");
		}
		headers.append("Content-Type: text/html; charset=UTF-8\r\n\r\n");
		setCachedObject("HttpImplementor", new ServiceHttpImplementor() {});
		setCachedObject("responseBuffer", headers);
		intradoc.shared.PluginFilters.filter("editHttpResponseHeader", m_workspace, m_binder, this);
		m_binder.putLocal("ResponseHeaders", headers.toString());
	}
}
