/*
 * Holds one element definition as a JSON object of properties plus an optional ordered list of
 * child definitions, which together form a tree. Simple properties are read and written by name.
 * Complex properties are nested JSON objects, addressed by an outer name and an inner name. The
 * whole tree can be copied out as JSON, or as indented JSON text, with children nested under an
 * "elements" array. Name and type come from the "name" and "type" properties, so they exist only
 * once set through setPropertyValue or setJsonProperties, and JSON errors surface as
 * ServiceException.
 */
package jalvivex.definition;

import intradoc.common.ServiceException;
import intradoc.common.StringUtils;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSElementDefinition
{
    protected String m_strName;
    protected String m_strType;

    protected boolean m_isExternal = false;
    protected String m_strDocName;

    protected Vector m_vSubElements = null;
    protected JSONObject m_jsonProperties = new JSONObject();

    public SSElementDefinition()
    {
    }

    /**
     * Reads the "name" property, so the result is null until that key is present in the JSON
     * properties.
     */
    public String getName()
    {
        return getPropertyValue("name");
    }

    public String getType()
    {
        return getPropertyValue("type");
    }

    /**
     * Returns the live list, not a copy, and null until addSubElement has been called at least
     * once.
     */
    public Vector getSubElements()
    {
        return m_vSubElements;
    }

    public void addSubElement( SSElementDefinition element )
    {
        // The list is created lazily, which is why getSubElements callers and getDefinitionAsJson
        // must handle null.
        if ( m_vSubElements == null )
        {
            m_vSubElements = new Vector();
        }

        m_vSubElements.addElement( element );
    }

    public SSElementDefinition getSubElement( String strName )
    {
        SSElementDefinition subElementReturn = null;

        if ( m_vSubElements != null && strName != null )
        {
            int iSize = m_vSubElements.size();
            for( int count = 0; count < iSize; count ++ )
            {
                SSElementDefinition subElement = (SSElementDefinition)m_vSubElements.elementAt( count );
                // Matches on the "name" property that getName reads, so an element without
                // that property never matches. The first match wins, so a
                // later sub element with the same name is unreachable here.
                if ( subElement.getName() != null &&
                     strName.equals( subElement.getName() ) )
                {
                    return subElement;
                }
            }
        }

        return subElementReturn;
    }

    public String getPropertyValue( String strPropName )
    {
        String strPropValue = null;

        // The has check lets a missing key return null, where optString alone would give a default
        // string instead. Values that are not strings come back as their text form.
        if ( m_jsonProperties != null && m_jsonProperties.has( strPropName ) == true )
        {
            strPropValue = m_jsonProperties.optString( strPropName );
        }
        
        return strPropValue;
    }

    public void setPropertyValue( String strPropName, Object strPropValue )
        throws ServiceException
    {
        try {
            if ( m_jsonProperties != null )
            {
                // A non-null value is stored with putOpt, while a null value removes the key
                // rather than storing a JSON null.
                if ( strPropValue != null )
                {
                    m_jsonProperties.putOpt( strPropName, strPropValue );
                }
                else
                {
                    m_jsonProperties.remove( strPropName );
                }
            }
        }
        catch( JSONException e )
        {
            throw new ServiceException( e );
        }
    }

    /**
     * Flattens a nested JSON object into Properties. Strings are copied, booleans become "1" or
     * "0", and arrays keep only their string items, joined by StringUtils.createString with ','
     * and '^'. Other value types, such as numbers or nested objects, are left out. For
     * {"a":true,"b":["x",3,"y"]} the result holds a=1 and b built from x and y only. Returns null
     * when the property is missing or is not an object.
     */
    public Properties getComplexPropertySimpleValues( String strComplexPropName )
    {
        Properties propsReturn = null;

        if ( m_jsonProperties != null && m_jsonProperties.has( strComplexPropName ) == true )
        {
            JSONObject jsonCurrent = m_jsonProperties.optJSONObject( strComplexPropName );
            if ( jsonCurrent != null )
            {
                propsReturn = new Properties();

                Iterator itrKeys = jsonCurrent.keys();
                while( itrKeys != null && itrKeys.hasNext() == true )
                {
                    String strKey = (String)itrKeys.next();
                    Object opValue = jsonCurrent.opt( strKey );
                    if ( opValue instanceof String )
                    {
                        propsReturn.setProperty( strKey, (String)opValue );
                    }
                    else if ( opValue instanceof Boolean )
                    {
                        propsReturn.setProperty( strKey, ((Boolean)opValue).booleanValue() ? "1" : "0" );
                    }
                    else if ( opValue instanceof JSONArray )
                    {
                        JSONArray jsonArray = (JSONArray)opValue;
                        Vector vValues = new Vector();
                        for( int iIndex = 0; iIndex < jsonArray.length(); iIndex++ )
                        {
                            Object opArrayItem = jsonArray.opt( iIndex );
                            // Non-string array items are dropped here, so an array of only numbers
                            // yields an empty joined value.
                            if ( opArrayItem instanceof String )
                            {
                                vValues.addElement( (String)opArrayItem );
                            }
                        }

                        propsReturn.setProperty( strKey, 
                                                 StringUtils.createString( 
                                                    vValues, ',', '^' ) );
                        
                    }
                }
            }
        }

        return propsReturn;
    }
    
    /**
     * The object is kept as given, not copied, so later setPropertyValue calls also change the
     * caller's object.
     */
    public void setJsonProperties( JSONObject json )
    {
        m_jsonProperties = json;
    }

    public String getDefinitionAsJsonText( boolean bIncludeSubElements )
        throws ServiceException
    {
        String strReturn = null;

        try
        {
            JSONObject jsonDefinition = getDefinitionAsJson( bIncludeSubElements );
            // Indents each nesting level by two spaces.
            strReturn = jsonDefinition.toString( 2 );
        }
        catch( JSONException e )
        {
            throw new ServiceException( e );
        }

        return strReturn;
    }

    public JSONObject getDefinitionAsJson( boolean bIncludeSubElements )
        throws ServiceException
    {
        JSONObject json = null;

        try
        {
            // clone the properties by round-tripping through their text form
            String strJsonText = m_jsonProperties.toString();
            json = new JSONObject( strJsonText );

            // The same flag is passed down, so true copies the whole subtree recursively. An
            // "elements" array is added only when addSubElement has run at least once, and it
            // replaces any property of that name in the copy. Because json is a separate object,
            // m_jsonProperties itself stays untouched.
            if ( bIncludeSubElements == true )
            {
                Vector vSubElements = getSubElements();
                if ( vSubElements != null )
                {
                    JSONArray jsonElements = new JSONArray();
                    json.put( "elements", jsonElements );

                    for( int iIndex = 0; iIndex < vSubElements.size(); iIndex++ )
                    {
                        SSElementDefinition subElement = (SSElementDefinition)vSubElements.elementAt( iIndex );

                        jsonElements.put( subElement.getDefinitionAsJson( bIncludeSubElements ) );
                    }
                }
            }
        }
        catch( JSONException e )
        {
            throw new ServiceException( e );
        }

        return json;
    }

    /**
     * Returns the inner value as text, or null when the outer property is missing, is not a JSON
     * object, or lacks the inner key.
     */
    public String getComplexPropertyValue( String strComplexPropName, String strPropName )
    {
        String strReturn = null;
        
        if ( m_jsonProperties != null && m_jsonProperties.has( strComplexPropName ) == true )
        {
            Object opProperty = m_jsonProperties.opt( strComplexPropName );
            if ( opProperty != null && opProperty instanceof JSONObject )
            {
                JSONObject jsonProperty = (JSONObject)opProperty;
                if ( jsonProperty.has( strPropName ) == true )
                {
                    strReturn = jsonProperty.optString( strPropName );
                }
            }
        }

        return strReturn;
    }

    /**
     * Only edits an existing complex property: if the outer key is missing or is not a JSON
     * object, the call does nothing and never creates it. A null value removes the inner key.
     */
    public void setComplexPropertyValue( String strComplexPropName, String strPropName, Object strPropValue )
        throws ServiceException
    {
        try
        {
            if ( m_jsonProperties != null && m_jsonProperties.has( strComplexPropName ) == true )
            {
                Object opProperty = m_jsonProperties.opt( strComplexPropName );
                if ( opProperty != null && opProperty instanceof JSONObject )
                {
                    JSONObject jsonProperty = (JSONObject)opProperty;
                    if ( strPropValue != null )
                    {
                        jsonProperty.putOpt( strPropName, strPropValue );
                    }
                    else
                    {
                        jsonProperty.remove( strPropName );
                    }
                }
            }
        }
        catch( JSONException e )
        {
            throw new ServiceException( e );
        }
    }
}
