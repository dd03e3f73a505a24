package jalvivex;

import java.util.Hashtable;

/**
 * This class manages JalviVex custom properties, including reserved properties and
 * non-legal environment properties. It provides convenience functions to classify
 * properties.
 */
public class SSCustomProperties
{
	// names of custom properties used by default
	public static final String	SS_PROPERTY_LABEL					= "label";
	public static final String	SS_PROPERTY_NAV_LABEL				= "navLabel";
	public static final String	SS_PROPERTY_ACTIVE					= "active";
	public static final String	SS_PROPERTY_JS_OUTOFDATE			= "jsNavIsOutOfDate";
	public static final String	SS_PROPERTY_SITE_TYPE				= "siteType";
	public static final String	SS_PROPERTY_URL_PAGE_NAME			= "urlPageName";
	public static final String	SS_PROPERTY_URL_DIR_NAME			= "urlDirName";
	public static final String	SS_PROPERTY_PUBLISH_OFFER_ID		= "publishOfferId";
	public static final String	SS_PROPERTY_CONTRIBUTOR_ONLY		= "contributorOnly";
	public static final String	SS_PROPERTY_IS_EXTERNAL				= "external";
	public static final String	SS_PROPERTY_NODE_ID				= "nodeId";

	// Reserved property names mapped to their attributes.
	static Hashtable<String,SSCustomPropertyAttributes> m_htReservedProps = new Hashtable<String,SSCustomPropertyAttributes>();

	/**
	 * Default instance
	 */
	private static SSCustomProperties m_singleton = new SSCustomProperties();	
	
	// private constructor.
	// The first attribute tells whether a property is exposed in the Nav JS,
	// the second whether changing it makes the Nav JS out of date.
	private SSCustomProperties()
	{
		// site-level properties
		m_htReservedProps.put("siteId", new SSCustomPropertyAttributes(false,true));
		// These puts run when the static m_singleton is created, which works only because
		// m_htReservedProps is declared, and so initialized, above m_singleton.
		m_htReservedProps.put("siteLabel", new SSCustomPropertyAttributes(false,true));
		m_htReservedProps.put(SS_PROPERTY_SITE_TYPE, new SSCustomPropertyAttributes(false,true));
		// Attributes (false,false): not in the Nav JS, and changing it does not make the Nav JS
		// out of date.
		m_htReservedProps.put("errorNodeId", new SSCustomPropertyAttributes(false,false));
		m_htReservedProps.put("stoppedStateDocName", new SSCustomPropertyAttributes(false,true));
		m_htReservedProps.put("nextNodeId", new SSCustomPropertyAttributes(false,false));
		m_htReservedProps.put(SS_PROPERTY_IS_EXTERNAL, new SSCustomPropertyAttributes(false,true));
		m_htReservedProps.put("dcConversionsUrl", new SSCustomPropertyAttributes(false,true));

		// node identification and display properties
		m_htReservedProps.put(SS_PROPERTY_NODE_ID, new SSCustomPropertyAttributes(false,true));
		m_htReservedProps.put(SS_PROPERTY_LABEL, new SSCustomPropertyAttributes(false,true));
		m_htReservedProps.put(SS_PROPERTY_NAV_LABEL, new SSCustomPropertyAttributes(false,true));
		m_htReservedProps.put(SS_PROPERTY_ACTIVE, new SSCustomPropertyAttributes(false,true));
		
		// page, template and placeholder definition urls
		m_htReservedProps.put("primaryUrl", new SSCustomPropertyAttributes(false,true));
		m_htReservedProps.put("secondaryUrl", new SSCustomPropertyAttributes(false,true));
		m_htReservedProps.put("primaryTemplateUrl", new SSCustomPropertyAttributes(false,true));
		m_htReservedProps.put("secondaryTemplateUrl", new SSCustomPropertyAttributes(false,true));
		m_htReservedProps.put("primaryPlaceholderDefinitionUrl", new SSCustomPropertyAttributes(false,true));
		m_htReservedProps.put("secondaryPlaceholderDefinitionUrl", new SSCustomPropertyAttributes(false,true));
		
		// url related properties
		m_htReservedProps.put("secondaryUrlVariableField", new SSCustomPropertyAttributes(true,true));
		m_htReservedProps.put(SS_PROPERTY_URL_PAGE_NAME, new SSCustomPropertyAttributes(false,true));
		m_htReservedProps.put(SS_PROPERTY_URL_DIR_NAME, new SSCustomPropertyAttributes(false,true));
		
		// maxAge, contributorOnly and secondaryUrlVariableField are the only reserved properties
		// exposed in the Nav JS.
		m_htReservedProps.put("maxAge", new SSCustomPropertyAttributes(true,true));
		m_htReservedProps.put(SS_PROPERTY_CONTRIBUTOR_ONLY, new SSCustomPropertyAttributes(true,true));
		
		// security related properties
		m_htReservedProps.put("dSecurityGroup", new SSCustomPropertyAttributes(false,false));
		// Security properties are neither exposed nor mark the Nav JS out of date.
		m_htReservedProps.put("dDocAccount", new SSCustomPropertyAttributes(false,false));
		m_htReservedProps.put("xClbraUserList", new SSCustomPropertyAttributes(false,false));
		m_htReservedProps.put("xClbraAliasList", new SSCustomPropertyAttributes(false,false));

		m_htReservedProps.put(SS_PROPERTY_JS_OUTOFDATE, new SSCustomPropertyAttributes(false,true));
		
		m_htReservedProps.put(SS_PROPERTY_PUBLISH_OFFER_ID, new SSCustomPropertyAttributes(false,false));
		
		m_htReservedProps.put("urlSecondaryPageName", new SSCustomPropertyAttributes(false,true));
	}
	
	/**
	 * @return True if the property is a required property
	 */
	static boolean isRequiredProperty(String prop)
	{
		boolean isRequired = false;
		// prop must not be null here, unlike in getReservedPropertyAttributes.
		if (prop.equals("siteId") ||
			prop.equals("siteLabel") ||
			prop.equals(SS_PROPERTY_NODE_ID) ||
			prop.equals(SS_PROPERTY_LABEL))
		{
			isRequired = true;
		}
		return isRequired;
	}

	/**
	 * @return True if the property may be used as an environment property.
	 */
	static boolean isLegalEnvironmentProperty(String prop)
	{
		boolean isLegal = true;
		// Only siteId and nodeId are barred; every other name is legal, reserved ones included.
		if (prop.equals("siteId") || prop.equals(SS_PROPERTY_NODE_ID))
		{
			isLegal = false;
		}
		return isLegal;
	}
	
	/**
	 * @return True if the property is a reserved property.
	 */
	static boolean isReservedProperty(String prop)
	{
		boolean isReserved = false;
		if (null != getReservedPropertyAttributes(prop))
		{
			isReserved = true;
		}
		return isReserved;
	}

	/**
	 * @return The property attributes for the requested reserved property.
	 * If it does not exist, then it will return null.
	 */
	static SSCustomPropertyAttributes getReservedPropertyAttributes(String prop)
	{
		SSCustomPropertyAttributes props = null;
		if (prop != null)
		{
			// A null name yields null, so it counts as not reserved, exposed and dirtying.
			props = m_htReservedProps.get(prop);
		}
		return props;
	}

	/**
	 * @return Returns exposeInNavJS from the requested reserved property,
	 * or true if the property is not reserved.
	 */
	static boolean exposeInNavJS(String prop)
	{
		// Non-reserved properties are exposed by default.
		boolean isExposed = true;
		SSCustomPropertyAttributes props =  getReservedPropertyAttributes(prop);
		if (props != null)
		{
			isExposed = props.m_bExposeInNavJS;
		}
		return isExposed;
	}

	/**
	 * 
	 * @return Returns dirtiesNavJS from the requested reserved property,
	 * or true if the property is not reserved.
	 */
	static boolean dirtiesNavJS(String prop)
	{
		// Non-reserved properties mark the Nav JS out of date by default.
		boolean isExposed = true;
		SSCustomPropertyAttributes props =  getReservedPropertyAttributes(prop);
		if (props != null)
		{
			isExposed = props.m_bDirtiesNavJS;
		}
		return isExposed;
	}	
	
	// inner class to store attributes for each reserved property
	class SSCustomPropertyAttributes
	{
		boolean m_bExposeInNavJS;
		boolean m_bDirtiesNavJS;
		
		/**
		 * As a non-static inner class, each instance needs an enclosing SSCustomProperties, which
		 * the constructor supplies as this.
		 */
		SSCustomPropertyAttributes(boolean expose, boolean dirties)
		{
			m_bExposeInNavJS = expose;
			m_bDirtiesNavJS = dirties;
		}
	}

}
