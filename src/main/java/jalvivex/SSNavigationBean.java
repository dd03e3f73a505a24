/*
 * Builds an in-memory navigation tree from a site's sitenavigation.xml file. init loads the XML
 * for the given site id, makes the top-level "site" element the root node, and calls
 * AddChildNodes, which recurses through nested "section" elements and adds a child node for each
 * one. Every node keeps its id, its label, its href with the context path prefixed, and its raw
 * attribute map. With an empty site id, no XML is read and the root is a bare node with id "1".
 * getRootNode and getDocument return null until init has built them.
 */
package jalvivex;

import java.io.FileInputStream;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SSNavigationBean implements Serializable
{
	private SSNavigationNode m_rootNode= null;
	private Document m_document= null;

	public SSNavigationNode getRootNode() {
		return m_rootNode;
	}

	public Document getDocument() {
		return m_document;
	}

	/**
	 * Null arguments become empty strings, so the later concatenation and equalsIgnoreCase calls
	 * cannot throw.
	 */
	public void init( String siteId, String contextPath, String useRootAsParent) {
	    if( contextPath == null) contextPath= "";
		if( useRootAsParent == null) useRootAsParent= ""; 
		
		if( contextPath == null) contextPath= "";
	    if (useRootAsParent == null) useRootAsParent= "";
		// With no site id, m_document stays null and the tree is a single parentless node, so its
		// level is 0.
		if( siteId==null || siteId.equals( "")) {
			m_rootNode= new SSNavigationNode( "1", "", "", null, null);
		} else {
			// load xml
			m_document= loadXml( SSCommon.getSiteWeblayoutDir( siteId)+ "sitenavigation.xml");

			// process xml
			if( m_document!= null && m_document.hasChildNodes()) {
				// Only the document's direct children are scanned. An element named "site" becomes
				// the root; comments, processing instructions and other element names are passed
				// over.
				NodeList nl= m_document.getChildNodes();
    			for( int i= 0; i< nl.getLength(); i++) {
    				Node n= nl.item( i);
         			if( n.getNodeType()== Node.ELEMENT_NODE && n.getNodeName().equals( "site")) {
						String id= "";
						String label= "";
						String href= "";
						NamedNodeMap attMap= n.getAttributes();
						if( attMap!=null) {
							Node no= null;
							no= attMap.getNamedItem( "id");
							if( no!=null)
								id= no.getNodeValue();
							no= attMap.getNamedItem( "label");
							if( no!=null)
								label= no.getNodeValue();
							no= attMap.getNamedItem( "href");
							// A missing href leaves href empty, without the context path. With
							// contextPath "/cs" and href "/a.htm" the result is "/cs/a.htm".
							if( no!=null) 
								href= contextPath+ no.getNodeValue();
						}
						// The root gets a null parent, which keeps its level at 0. Each child
						// added below it gets its parent's level plus 1.
						m_rootNode= new SSNavigationNode( id, label, href, null, attMap);
						AddChildNodes( m_rootNode, n, contextPath, useRootAsParent);
        			}
    			}
			}
		}
	}
	
	/**
	 * Depth-first recursion: each accepted section is added under node, and its own children are
	 * then processed under the new node.
	 */
	private void AddChildNodes( SSNavigationNode node, Node n, String contextPath, String useRootAsParent)
	{
		if( n.hasChildNodes()) {
			NodeList nl= n.getChildNodes();
    		for( int i= 0; i< nl.getLength(); i++) {
    			Node n2= nl.item( i);
          		// Only "section" elements are turned into nodes. Any other element is skipped,
          		// together with everything nested inside it.
          		if( n2.getNodeType()== Node.ELEMENT_NODE && n2.getNodeName().equals( "section")) {
					String id= "";
					String label= "";
					String href= "";
					String contributorOnly= "";
					NamedNodeMap attMap= n2.getAttributes();
					if( attMap!=null) {
						Node no= null;
						no= attMap.getNamedItem( "id");
						if( no!=null)
							id= no.getNodeValue();
						no= attMap.getNamedItem( "label");
						if( no!=null)
							label= no.getNodeValue();
						no= attMap.getNamedItem( "href");
						if( no!=null)
							href= contextPath+ no.getNodeValue();
						no = attMap.getNamedItem("contributorOnly");
						if (no != null) 
							contributorOnly = no.getNodeValue();
					}
					// contributor-only sections are skipped unless the last init argument is "true"
					if (!contributorOnly.equalsIgnoreCase("true") || useRootAsParent.equalsIgnoreCase("true"))
		               	 AddChildNodes( node.AddNode( id, label, href, attMap), n2, contextPath, useRootAsParent);
          		}
    		}
		}
	}

	// utility routine to load xml doc from indicated file
	private Document loadXml( String filename)
	{
		Document doc= null;
		// try-with-resources closes the stream. Any failure, such as a missing file or a parse
		// error, is printed and null is returned, so init then builds no tree.
		try( FileInputStream fis= new FileInputStream( filename)) {
			InputSource is= new InputSource( fis);
			DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware( true);
			// do not resolve external entities or DTDs
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc= factory.newDocumentBuilder().parse( is);
		} catch( Exception e) {
			System.out.println( "SSNavigationBean: Failed to load XML file ("+ filename+ "). "+ e.getMessage());
		}
		return( doc);
	}
}
