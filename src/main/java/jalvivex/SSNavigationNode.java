package jalvivex;

import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * One entry of the navigation tree. The root has no parent and level 0, and each child is one
 * level below its parent.
 */
public class SSNavigationNode
{
	// hold the node's parent node (root node has null)
	private SSNavigationNode m_parent;
	public SSNavigationNode getParent() { return m_parent; }
	
	// hold the node's level
	private int m_level= 0;
    public int getLevel() { return m_level; }

	// hold the node's label to use in substitution
	private String m_label;
	public String getLabel() { return m_label; }

	/**
	 * Set from the same label as m_label in the constructor.
	 */
	private String m_rawlabel;
	public String getRawLabel() { return m_rawlabel; }

	// hold the node's id to identify it
	private String m_id;	
	public String getId() { return m_id; }

	// hold the node's href to use in substitution
	private String m_href;	
	public String getHref() { return m_href; }

	// hold the vector of sub nodes
	private Vector m_subNodes;	
	/**
	 * The live vector is returned, so changes to it change the tree.
	 */
	public Vector getSubNodes() { return m_subNodes; }
	
	private NamedNodeMap m_attMap;
	public NamedNodeMap  getAttMap() { return m_attMap; }
	
	// constructor
	public SSNavigationNode( String m_id, String label, String href, SSNavigationNode parent, NamedNodeMap attMap)
	{
		this.m_parent=  parent;
		if( parent!=null)
			this.m_level= parent.m_level+ 1;
		this.m_id= m_id;
		this.m_rawlabel= label;
		this.m_label= label;
		this.m_href= href;
		m_subNodes= new Vector();
		m_attMap = attMap;
	}
	
	// helper function to add a sub node to a given node
	public SSNavigationNode AddNode( String id, String label, String href, NamedNodeMap attMap)
	{
		SSNavigationNode node= new SSNavigationNode( id, label, href, this, attMap);
		m_subNodes.addElement( node);
		return( node);
	}

    // get property
    public String getNamedProperty( String property)
    {
        String val;
        Node n;
        val = "";
        if ( m_attMap != null)
        {
            n= m_attMap.getNamedItem( property);
            if( n!=null)
            {
                val= n.getNodeValue();
            }
        }
        return( val);
    }    
}
