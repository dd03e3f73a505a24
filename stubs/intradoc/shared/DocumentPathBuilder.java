/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.shared;

import intradoc.data.DataBinder;

/**
 * Web URLs of the server. The web layout folder (env WeblayoutDir) is served at the relative
 * web root (env HttpRelativeWebRoot, default "/idc/"); a document's web folder is
 * groups/&lt;security group&gt;/documents/&lt;doc type&gt;/ under it (both lower case).
 */
public class DocumentPathBuilder
{
	/** The web folder of the document in the binder (dSecurityGroup, dDocType from locals or DOC_INFO). */
	public static String computeWebUrlDir(DataBinder binder, boolean isAbsolute)
	{
		String root = isAbsolute ? getAbsoluteWebRoot() : getRelativeWebRoot();
		return root + computeWebRelativeDir(binder);
	}

	/** groups/&lt;group&gt;/documents/&lt;type&gt;/ for the document in the binder (stand-in plumbing). */
	public static String computeWebRelativeDir(DataBinder binder)
	{
		String group = null;
		String docType = null;
		if (binder != null)
		{
			group = binder.getAllowMissing("dSecurityGroup");
			docType = binder.getAllowMissing("dDocType");
		}
		if (group == null || group.length() == 0)
		{
			group = "Public";
		}
		if (docType == null || docType.length() == 0)
		{
			docType = "Document";
		}
		return "groups/" + group.toLowerCase() + "/documents/" + docType.toLowerCase() + "/";
	}

	public static String getAbsoluteWebRoot()
	{
		return getBaseAbsoluteRoot() + getRelativeWebRoot();
	}

	/** http(s)://&lt;HttpServerAddress&gt; (default localhost). */
	public static String getBaseAbsoluteRoot()
	{
		String address = SharedObjects.getEnvironmentValue("HttpServerAddress");
		if (address == null || address.length() == 0)
		{
			address = "localhost";
		}
		String protocol = SharedObjects.getEnvValueAsBoolean("UseSSL", false) ? "https://" : "http://";
		return protocol + address;
	}

	public static String getRelativeWebRoot()
	{
		String root = SharedObjects.getEnvironmentValue("HttpRelativeWebRoot");
		if (root == null || root.length() == 0)
		{
			root = "/idc/";
		}
		if (!root.endsWith("/"))
		{
			root = root + "/";
		}
		return root;
	}
}
