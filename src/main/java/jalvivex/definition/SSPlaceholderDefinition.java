/*
 * Collects what a placeholder definition parsed from XML contains: the templates allowed for each
 * region definition, a list of sub template locations, and properties grouped by name. Region
 * definition keys are matched without regard to case through a lower-cased map. A second map keeps
 * each key as first given, for listing, and both maps point at the same template list. The "flags"
 * property group is turned either into an action string or into a JSON object of booleans.
 */
package jalvivex.definition;

import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class SSPlaceholderDefinition
{
    Map m_hmProperties = new HashMap();
    /**
     * Maps each lower-cased region definition key to its ordered template list, where element 0 is
     * the default.
     */
    Map m_hmRegionDefinitionToRegionTemplateMappings = new HashMap();
    /**
     * Maps each region definition key, as first given, to the same Vector held in the map above,
     * so a template added through either map is seen by both.
     */
    Map m_hmRegionDefinitionMap = new HashMap();
    List m_subTemplates = new ArrayList();
    
    public SSPlaceholderDefinition()
    {
    }
    
    public void addRegionDefinitionToRegionTemplateMapping( String strRegionDefinitionKey, String strRegionTemplate, boolean bIsDefault )
    {
        if ( strRegionDefinitionKey != null )
        {
            String strMapKey = getMapKey( strRegionDefinitionKey );
            Vector vRegionTemplateMappings = (Vector)m_hmRegionDefinitionToRegionTemplateMappings.get( strMapKey );
            // A second key that differs only in case finds this existing list, so only the first
            // spelling is recorded for getMappedRegionDefinitions.
            if ( vRegionTemplateMappings == null )
            {
                vRegionTemplateMappings = new Vector();
                m_hmRegionDefinitionToRegionTemplateMappings.put( strMapKey, vRegionTemplateMappings );
                m_hmRegionDefinitionMap.put( strRegionDefinitionKey, vRegionTemplateMappings );
            }

            // A null template just registers the region definition, so it is listed even when it
            // has no templates.
            if ( strRegionTemplate != null )
            {
                // Defaults go to the front, so getRegionTemplateMapping returns the most recently
                // added default. Adding A, then B as default, then C gives [B, A, C].
                if ( bIsDefault == true )
                {
                    vRegionTemplateMappings.insertElementAt( strRegionTemplate, 0 );
                }
                else
                {
                    vRegionTemplateMappings.addElement( strRegionTemplate );
                }
            }
        }
    }

    /**
     * Lists keys in the spelling first registered; the order follows the hash map, not insertion
     * order.
     */
    public List getMappedRegionDefinitions()
    {
        List lstDefinitions = new ArrayList();

        Iterator itrDefinitions = m_hmRegionDefinitionMap.keySet().iterator();
        while( itrDefinitions != null && itrDefinitions.hasNext() == true )
        {
            lstDefinitions.add( (String)itrDefinitions.next() );
        }

        return lstDefinitions;
    }

    protected String getMapKey( String strRegionDefinitionKey )
    {
        return strRegionDefinitionKey.toLowerCase();
    }

    public String getRegionTemplateMapping( String strRegionDefinitionKey )
    {
        String strRegionTemplate = null;

        if ( strRegionDefinitionKey != null )
        {
            String strMapKey = getMapKey( strRegionDefinitionKey );
            Vector vRegionTemplateMappings = (Vector)m_hmRegionDefinitionToRegionTemplateMappings.get( strMapKey );
            // An empty list, from a region definition registered without templates, gives null
            // just like an unknown key.
            if ( vRegionTemplateMappings != null && vRegionTemplateMappings.size() != 0 )
            {
                strRegionTemplate = (String)vRegionTemplateMappings.elementAt( 0 );
            }
        }

        return strRegionTemplate;
    }

    public Vector getRegionTemplateMappings( String strRegionDefinitionKey )
    {
        Vector vReturn = null;

        if ( strRegionDefinitionKey != null )
        {
            String strMapKey = getMapKey( strRegionDefinitionKey );
            Vector vRegionTemplateMappings = (Vector)m_hmRegionDefinitionToRegionTemplateMappings.get( strMapKey );
            if ( vRegionTemplateMappings != null && vRegionTemplateMappings.size() != 0 )
            {
                // The clone lets callers change the returned Vector without changing the stored
                // mappings.
                vReturn = (Vector)vRegionTemplateMappings.clone();
            }
        }

        return vReturn;
    }

    public void addSubTemplate( String strSubTemplate )
    {
        if ( strSubTemplate != null )
        {
            m_subTemplates.add( strSubTemplate );
        }
    }

    public List getSubTemplates()
    {
        List lstSubTemplates = new ArrayList();

        Iterator itrSubTemplates = m_subTemplates.iterator();
        while( itrSubTemplates != null && itrSubTemplates.hasNext() == true )
        {
            lstSubTemplates.add( (String)itrSubTemplates.next() );
        }

        return lstSubTemplates;
    }

    /**
     * A null group writes straight into m_hmProperties, so that map mixes plain string values with
     * the Map of each named group.
     */
    public void setProperty( String strGroupName, String strPropertyName, String strPropertyValue )
    {
        Map hmGroup = m_hmProperties;
        if ( strGroupName != null )
        {
            hmGroup = (Map)m_hmProperties.get( strGroupName );
            if ( hmGroup == null )
            {
                hmGroup = new HashMap();
                m_hmProperties.put( strGroupName, hmGroup );
            }
        }
        hmGroup.put( strPropertyName, strPropertyValue );
    }

    /**
     * Joins the action flag of each entry in the "flags" group whose value converts to true.
     * Values that do not convert count as false, and flags for which SSDefinitionFlags gives null
     * add nothing. The order of the result follows the map's iteration order.
     */
    public String getActions()
    {
        String strActions = "";
        
        Object opFlags = m_hmProperties.get( "flags" );
        // A top-level property named "flags" is a String, not a Map, so it is ignored here.
        if ( opFlags != null && opFlags instanceof Map )
        {
            Map hmFlags = (Map)opFlags;

            Iterator itrFlags = hmFlags.keySet().iterator();
            while( itrFlags != null && itrFlags.hasNext() == true )
            {
                String strFlagName = (String)itrFlags.next();
                if ( StringUtils.convertToBool( (String)hmFlags.get( strFlagName ), 
                                               false ) == true )
                {
                    String strActionFlag = SSDefinitionFlags.getActionFlag( strFlagName );
                    if ( strActionFlag != null )
                    {
                        strActions = strActions + strActionFlag;
                    }
                }
            }
        }

        return strActions;
    }

    /**
     * Unlike getActions, this includes every flag in the group, the false ones too.
     */
    public JSONObject getDefinitionFlagsAsJson()
    {
        JSONObject jsonFlags = new JSONObject();
        
        Object opFlags = m_hmProperties.get( "flags" );
        if ( opFlags != null && opFlags instanceof Map )
        {
            Map hmFlags = (Map)opFlags;

            Iterator itrFlags = hmFlags.keySet().iterator();
            while( itrFlags != null && itrFlags.hasNext() == true )
            {
                String strFlagName = (String)itrFlags.next();
                boolean bFlagValue = StringUtils.convertToBool( (String)hmFlags.get( strFlagName ), false );
                try
                {
                    jsonFlags.put( strFlagName, bFlagValue );
                }
                catch( Exception e )
                {
                    // A flag that cannot be put is logged and skipped, and the remaining flags are
                    // still returned.
                    SystemUtils.dumpException( null, e );
                }
            }
        }

        return jsonFlags;
    }
}
