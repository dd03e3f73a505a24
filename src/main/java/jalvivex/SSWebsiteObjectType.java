/*
 * Defines the names of website object types as public string constants, with values that keep
 * spaces and mixed case, such as "Data File", so each value differs in form from its constant's
 * name.
 */
package jalvivex;

/**
 * Website Object Type names.
 */

public class SSWebsiteObjectType
{
	/**
	 * The constants from here through MANAGER_SETTINGS form one group, separate from the template
	 * and definition group below.
	 */
	public static final String DATA_FILE = "Data File";
	public static final String NATIVE_DOCUMENT = "Native Document";
	public static final String FRAGMENT = "Fragment";
	public static final String IMAGE = "Image";
	public static final String SCRIPT = "Script";
	public static final String STYLESHEET = "Stylesheet";
	public static final String PROJECT = "Project";
	public static final String CUSTOM_ELEMENT_FORM = "Custom Element Form";
	public static final String CUSTOM_CONFIGURATION_SCRIPT = "Custom Configuration Script";
	public static final String VALIDATION_SCRIPT = "Validation Script";
	public static final String MANAGER_SETTINGS = "Manager Settings";
	
	// try to maintain section "ownership" with the object types
	public static final String PAGE_TEMPLATE = "Page Template";
	/**
	 * This group runs from PAGE_TEMPLATE through CONVERSIONS_DEFINITION.
	 */
	public static final String SUBTEMPLATE = "Subtemplate";
	public static final String REGION_TEMPLATE = "Region Template";
	public static final String PLACEHOLDER_DEFINITION = "Placeholder Definition";
	public static final String REGION_DEFINITION = "Region Definition";
	public static final String ELEMENT_DEFINITION = "Element Definition";
	public static final String CONVERSIONS_DEFINITION = "Conversions Definition";
	
	/**
	 * Set apart from both groups.
	 */
	public static final String OTHER = "Other";	
}
