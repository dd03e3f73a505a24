/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.data;

import java.util.Properties;

/**
 * Query parameters backed by a map. A missing parameter is "" when m_allowDefaults is true
 * (the default) and a DataException otherwise.
 */
public class PropParameters implements Parameters
{
	public Properties m_properties;

	public boolean m_allowDefaults = true;

	public PropParameters(Properties props)
	{
		m_properties = (props != null) ? props : new Properties();
	}

	public String get(String name) throws DataException
	{
		String value = (name == null) ? null : m_properties.getProperty(name);
		if (value == null)
		{
			if (m_allowDefaults)
			{
				return "";
			}
			throw new DataException("Unable to find the value of the parameter '" + name + "'.");
		}
		return value;
	}
}
