package jalvivex;

import intradoc.common.ServiceException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class walks the hierarchy's DOM structure and invokes a callback
 * for each element encountered along the way. It invokes the callback in
 * depth-first order.
 */
public class SSDOMHierarchyWalker implements SSHierarchyServiceHandler.HierarchyWalker
{
	SSHierarchyServiceHandler.HierarchyWalkerCallback m_callback = null;
	
	/**
	 * Constructor which assigns a callback
	 */
	public SSDOMHierarchyWalker(SSHierarchyServiceHandler.HierarchyWalkerCallback callback)
	{
		setCallback(callback);
	}
	
	/**
	 * Changes the callback for subsequent walks
	 */
	public void setCallback(SSHierarchyServiceHandler.HierarchyWalkerCallback callback)
	{
		m_callback = callback;
	}

	/**
	 * Walks the given node and its descendant elements depth-first, then
	 * signals the callback that the walk is finished
	 */	
	public int walk(Node node) throws ServiceException
	{
		// The walk starts at level 0, index 0; finish is called once at the end, even after an
		// abort.
		int resultValue = walk(node,0,0);
		if (m_callback != null)
		{
			m_callback.finish();
		}
		return resultValue;
	}
	
	/**
	 * Walks the hierarchy depth-first. The walk into the children stops when the
	 * callback returns a non-zero value or throws a ServiceException.
	 */
	private int walk(Node node, int level, int index) throws ServiceException
	{
		int resultValue = 0;
		if (m_callback != null)
		{
			// invoke callback
			resultValue = m_callback.callback(node,null,level,index);
		}
		if (resultValue == 0)
		{
			// no abort requested, keep going
			// walk depth-first
			int nextIndex = 0;
			// Stops at the first child whose walk returns non-zero; later siblings are skipped.
			for (Node childNode = getFirstChildElement(node); (childNode != null) &&
					(resultValue == 0); )
			{
				// The next sibling is found before descending, so the loop still reaches it if the
				// callback detaches the child.
				Node siblingNode = getSiblingElement(childNode, true);
				resultValue = walk(childNode, level + 1, nextIndex);
				childNode = siblingNode;
				// Index counts element children only, from 0; text and comment nodes are skipped.
				nextIndex = nextIndex + 1;
			}
		}
		if (m_callback != null)
		{
			// use callback to signal that all child info has been received
			resultValue = m_callback.finishLevel(level);
		}
		return resultValue;
	}
	
	/**
	 * Returns the node's first child element
	 */
	public static Node getFirstChildElement(Node aNode)
	{
		Element firstChild = null;
		// Non-element children such as text and comments are skipped; null if there are none.
		NodeList childList = aNode.getChildNodes();
		int numChildren = childList.getLength();
		for (int i = 0; i < numChildren; i++)
		{
			Node childNode = childList.item(i);
			if (childNode instanceof Element)
			{
				firstChild = (Element)childNode;
				break;
			}
		}
		return firstChild;
	}
	
	/**
	 * Returns the node's next or previous sibling element
	 */
	public static Node getSiblingElement(Node aNode, boolean siblingNext)
	{
		Node sibling = null;
		// The search starts from aNode's neighbour, so aNode itself is never returned.
		for (Node current = aNode; (current != null); )
		{
			current = (siblingNext ? current.getNextSibling() :
				current.getPreviousSibling());
			if (current instanceof Element)
			{
				sibling = current;
				break;
			}
		}
		return sibling;
	}
}
