/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import java.util.Arrays;
import java.util.Vector;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import jalvivex.SSNavigationBean;
import jalvivex.SSNavigationNode;

/**
 * The server's JSP pages, plainly: the one page of the stand-in does what a site's JSP page does
 * with the component's public navigation bean (useBean jalvivex.SSNavigationBean, then
 * init(siteId, contextPath, useRootAsParent)) and lists the bean's tree in result set
 * NavigationBeanNodes (id, parentId, level, label, href, contributorOnly), depth first.
 */
public class JspPageServiceHandler extends ServiceHandler
{
	public void navigationBeanPage() throws DataException, ServiceException
	{
		SSNavigationBean bean = new SSNavigationBean();
		bean.init(m_binder.getLocal("siteId"), m_binder.getLocal("contextPath"), m_binder.getLocal("useRootAsParent"));
		DataResultSet rset = new DataResultSet(new String[] { "id", "parentId", "level", "label", "href", "contributorOnly" });
		addNode(rset, bean.getRootNode());
		m_binder.addResultSet("NavigationBeanNodes", rset);
	}

	protected void addNode(DataResultSet rset, SSNavigationNode node)
	{
		if (node == null)
		{
			return;
		}
		String parentId = node.getParent() != null ? node.getParent().getId() : "";
		rset.addRow(new Vector<String>(Arrays.asList(node.getId(), parentId, String.valueOf(node.getLevel()), node.getLabel(), node.getHref(),
			node.getNamedProperty("contributorOnly"))));
		for (Object child : node.getSubNodes())
		{
			addNode(rset, (SSNavigationNode)child);
		}
	}
}
