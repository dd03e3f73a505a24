/*
 * Loads a placeholder definition document through SSWebsiteObjectCache and turns its XML into an
 * SSPlaceholderDefinition. The cache is given a converter that builds the object by walking the
 * DOM from the root element with SSDOMHierarchyWalker and DomToPlaceholderDefinitionCallback. The
 * callback sees each element in document order and keeps small state between calls: the region
 * definition and the complex property currently open. That state decides where the following
 * regionTemplate and property elements are stored. A stack of visited elements, pushed in callback
 * and popped in finishLevel, tells when a complex property closes.
 */
package jalvivex.definition;

import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.server.Service;

import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import jalvivex.SSDOMHierarchyWalker;
import jalvivex.SSHierarchyServiceHandler;
import jalvivex.cache.SSDomToWebsiteObjectConverter;
import jalvivex.cache.SSWebsiteObjectCache;

public class SSPlaceholderDefinitionSerializer
{
    public boolean m_bResolveExternalElements = true;
    public boolean m_bEvaluateDefinition = false;

    protected Service m_service = null;
    protected Stack m_definitionLoadStack = new Stack();

    public SSPlaceholderDefinitionSerializer( Service service )
    {
        m_service = service;
    }

    /**
     * dDocName is final so the anonymous converter below can pass it on. bUseCache and the
     * "Placeholder Definition" label go to the cache unchanged.
     */
    public SSPlaceholderDefinition loadDefinition( final String dDocName, boolean bUseCache )
        throws ServiceException
    {
        return (SSPlaceholderDefinition)
                    SSWebsiteObjectCache.loadWebsiteObject( m_service,
                                                            dDocName,
                                                            bUseCache,
                                                            "Placeholder Definition",
                                                            new SSDomToWebsiteObjectConverter()
        {
             public Object convertFromDocument( Document documentDom )
                throws ServiceException
             {
                 return constructPlaceholderDefinitionFromDom( dDocName, documentDom );
             }
        });
    }

    protected SSPlaceholderDefinition constructPlaceholderDefinitionFromDom( String dDocName, Document documentDom)
        throws ServiceException
    {
        SSPlaceholderDefinition placeholderDefinition = null;

        try
        {
            DomToPlaceholderDefinitionCallback domToPlaceholderDefinitionCallback = new DomToPlaceholderDefinitionCallback();

            // The walk starts at the document's first child element, its root.
            new SSDOMHierarchyWalker( domToPlaceholderDefinitionCallback ).walk( SSDOMHierarchyWalker.getFirstChildElement( documentDom ) );

            placeholderDefinition = domToPlaceholderDefinitionCallback.getPlaceholderDefinition();
        }
        catch( Exception e )
        {
            // Any failure, including the ServiceException thrown for an unknown element, is
            // wrapped once more in a new ServiceException.
            throw new ServiceException( e );
        }

        return placeholderDefinition;
    }

    /**
     * Builds one SSPlaceholderDefinition per instance. A new callback is needed for each document,
     * because the built definition and the current region definition are not cleared between
     * walks.
     */
    public class DomToPlaceholderDefinitionCallback implements SSHierarchyServiceHandler.HierarchyWalkerCallback
    {
        SSPlaceholderDefinition m_placeholderDefinition = new SSPlaceholderDefinition();
        Stack m_domStack = new Stack();
        Object m_emptyObject = new Object();
        String m_currentRegionDefinition = null;
        String m_currentPropertyName = null;

        public DomToPlaceholderDefinitionCallback()
        {
        }

        /**
         * Dispatches on the element name. Every node is pushed before the name check, even the
         * ignored ones, so each pop in finishLevel matches one earlier callback. Names outside the
         * known set fail with the csUnknownSchemaElementType message. Returns 0 in every case that
         * does not throw.
         */
        public int callback( Node node, String strPath, int level, int index )
            throws ServiceException
        {
            Element element = null;

            try
            {
                // A node that is not an Element fails this cast and is reported as a
                // ServiceException.
                element = (Element)node;

                m_domStack.push( element );

                String strNodeName = element.getNodeName();

                if ( strNodeName.equals( "placeholderDefinition" ) == true ||
                     strNodeName.equals( "mappings" ) == true )
                {
                    // ignore these few elements, we handle the other elements within them
                }
                else if ( strNodeName.equals( "regionDefinition" ) == true )
                {
                    addRegionDefinition( element );
                }
                else if ( strNodeName.equals( "regionTemplate" ) == true )
                {
                    addRegionTemplate( element );
                }
                else if ( strNodeName.equals( "property" ) == true )
                {
                    addProperty( element );
                }
                else if ( strNodeName.equals( "complexProperty" ) == true )
                {
                    addComplexProperty( element );
                }
                else if ( strNodeName.equals( "subTemplates" ) == true )
                {
                    // Ignore these
                }
                else if ( strNodeName.equals( "subTemplate" ) == true )
                {
                    addSubTemplate( element );
                }
                else
                {
                    String strMessage = LocaleUtils.encodeMessage( "csUnknownSchemaElementType", null );
                    throw new ServiceException( strMessage );
                }
            }
            catch( Exception e )
            {
                throw new ServiceException( e );
            }

            return 0;
        }

        public int finishLevel( int level )
            throws ServiceException
        {
            Element currentDomElement = (Element)m_domStack.pop();
            if ( currentDomElement != null )
            {
                String strNodeName = currentDomElement.getNodeName();
                if ( strNodeName != null )
                {
                    // Closing a complexProperty clears the group name, so later property elements
                    // outside it go to the top-level properties. The current region definition is
                    // never cleared here, so a regionTemplate that comes after a regionDefinition
                    // closes still attaches to the last one.
                    if ( strNodeName.equals( "complexProperty" ) == true )
                    {
                        m_currentPropertyName = null;
                    }
                }
            }

            return 0;
        }

        public void finish()
        {
        }

        public SSPlaceholderDefinition getPlaceholderDefinition()
        {
            return m_placeholderDefinition;
        }

        public void addRegionDefinition( Element element )
        {
            // Registers the region definition with no template, so it is listed even if no
            // regionTemplate follows. Later regionTemplate elements attach to this location.
            m_currentRegionDefinition = element.getAttribute( "location" );

            m_placeholderDefinition.addRegionDefinitionToRegionTemplateMapping( m_currentRegionDefinition,
                                                                                null,
                                                                                false );
        }

        public void addRegionTemplate( Element element )
        {
            // Passing false means a missing or unreadable default attribute counts as not default.
            boolean bIsDefault = StringUtils.convertToBool( element.getAttribute( "default" ), false );
            String strTemplateFile = element.getAttribute( "location" );
            if ( strTemplateFile != null )
            {
                // Before any regionDefinition has been seen, the key is null and the mapping call
                // ignores the template.
                m_placeholderDefinition.addRegionDefinitionToRegionTemplateMapping( m_currentRegionDefinition,
                                                                                    strTemplateFile,
                                                                                    bIsDefault );
            }
        }

        public void addSubTemplate( Element element )
        {
            String strSubTemplateFile = element.getAttribute( "location" );
            if ( strSubTemplateFile != null )
            {
                m_placeholderDefinition.addSubTemplate( strSubTemplateFile );
            }
        }

        public void addComplexProperty( Element element )
        {
            // This name stays current until finishLevel sees this complexProperty close.
            m_currentPropertyName = element.getAttribute( "name");
        }

        public void addProperty( Element element )
        {
            String strPropertyName = element.getAttribute( "name" );
            String strPropertyValue = element.getAttribute( "value" );

            // Inside a complexProperty the property goes into that named group; for example,
            // name="flags" feeds getActions. Outside one, the group is null and the property goes
            // into the top-level map.
            m_placeholderDefinition.setProperty( m_currentPropertyName, strPropertyName, strPropertyValue );
        }
    }
}
