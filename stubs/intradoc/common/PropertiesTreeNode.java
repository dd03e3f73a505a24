/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import java.util.Properties;

/**
 * A parsed tag: its name and its attributes.
 */
public class PropertiesTreeNode
{
	public String m_name;

	public Properties m_properties;

	public PropertiesTreeNode(String name, Properties props)
	{
		m_name = name;
		m_properties = (props != null) ? props : new Properties();
	}
}
