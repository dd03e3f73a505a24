/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.shared;

import java.util.Properties;

/**
 * A user: name and attributes. Attributes the stand-in uses: "isAdmin" ("1" for an
 * administrator) and "dSecurityGroups" (comma list of the groups the user may read and write).
 */
public class UserData
{
	public String m_name;

	public Properties m_properties = new Properties();

	public UserData()
	{
	}

	public UserData(String name)
	{
		m_name = name;
		if (name != null)
		{
			m_properties.put("dName", name);
		}
	}

	public String getProperty(String key)
	{
		if (key == null)
		{
			return null;
		}
		return m_properties.getProperty(key);
	}

	public void setProperty(String key, String value)
	{
		if (key != null && value != null)
		{
			m_properties.put(key, value);
		}
	}

	public boolean isAdmin()
	{
		return "1".equals(getProperty("isAdmin"));
	}
}
