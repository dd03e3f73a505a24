/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.SharedObjects;

/**
 * The server's folders (from the environment: IntradocDir, VaultDir, WeblayoutDir,
 * AppDataDir, all with a trailing slash) and document paths:
 * vault file = VaultDir/&lt;doc type&gt;/&lt;dID&gt;.&lt;dExtension&gt;,
 * web file = WeblayoutDir/groups/&lt;group&gt;/documents/&lt;doc type&gt;/&lt;docname&gt;.&lt;dWebExtension&gt;
 * (of an old revision, dReleaseState O: &lt;docname&gt;~&lt;dRevLabel&gt;.&lt;dWebExtension&gt;)
 * (folder names and doc name lower case; values from the binder: locals, then DOC_INFO).
 */
public class DirectoryLocator
{
	public static String computeCurrentReleaseWebPath(String docName, DataBinder binder) throws DataException
	{
		if (docName == null || docName.length() == 0)
		{
			docName = binder.get("dDocName");
		}
		String ext = binder.getAllowMissing("dWebExtension");
		if (ext == null || ext.length() == 0)
		{
			ext = binder.getAllowMissing("dExtension");
		}
		String path = getWeblayoutDir() + DocumentPathBuilder.computeWebRelativeDir(binder) + docName.toLowerCase();
		if ("O".equals(binder.getAllowMissing("dReleaseState")))
		{
			// An old revision's web file: <docname>~<revision label>.
			path = path + "~" + binder.getAllowMissing("dRevLabel");
		}
		if (ext != null && ext.length() > 0)
		{
			path = path + "." + ext.toLowerCase();
		}
		return path;
	}

	public static String computeVaultFileName(DataBinder binder) throws DataException
	{
		String id = binder.get("dID");
		String ext = binder.getAllowMissing("dExtension");
		if (ext == null || ext.length() == 0)
		{
			return id;
		}
		return id + "." + ext.toLowerCase();
	}

	public static String computeVaultPath(String fileName, DataBinder binder) throws DataException
	{
		String docType = binder.getAllowMissing("dDocType");
		if (docType == null || docType.length() == 0)
		{
			docType = "Document";
		}
		return getVaultDirectory() + docType.toLowerCase() + "/" + fileName;
	}

	public static String getAppDataDirectory()
	{
		return getDir("AppDataDir");
	}

	/** The server's CGI URL: &lt;relative web root&gt;idcplg (absolute: with http://host). */
	public static String getCgiWebUrl(boolean isAbsolute)
	{
		String url = DocumentPathBuilder.getRelativeWebRoot() + "idcplg";
		if (isAbsolute)
		{
			url = DocumentPathBuilder.getBaseAbsoluteRoot() + url;
		}
		return url;
	}

	public static String getIntradocDir()
	{
		return getDir("IntradocDir");
	}

	public static String getVaultDirectory()
	{
		return getDir("VaultDir");
	}

	public static String getWebGroupRootDirectory(String group)
	{
		return getWeblayoutDir() + "groups/" + (group == null ? "public" : group.toLowerCase()) + "/";
	}

	/** The URL of the web layout folder (absolute: with http://host). */
	public static String getWebRoot(boolean isAbsolute)
	{
		return isAbsolute ? DocumentPathBuilder.getAbsoluteWebRoot() : DocumentPathBuilder.getRelativeWebRoot();
	}

	protected static String getWeblayoutDir()
	{
		return getDir("WeblayoutDir");
	}

	protected static String getDir(String key)
	{
		String dir = SharedObjects.getEnvironmentValue(key);
		if (dir == null)
		{
			return null;
		}
		dir = dir.replace('\\', '/');
		if (!dir.endsWith("/"))
		{
			dir = dir + "/";
		}
		return dir;
	}
}
