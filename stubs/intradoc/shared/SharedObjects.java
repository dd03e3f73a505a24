/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.shared;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import intradoc.common.NumberUtils;
import intradoc.common.StringUtils;
import intradoc.data.DataResultSet;

/**
 * The server's shared configuration: the environment (configuration values) and the named
 * tables loaded from the component definitions. One set per process.
 */
public class SharedObjects
{
	protected static Properties m_environment = new Properties();

	protected static Map<String, DataResultSet> m_tables = new Hashtable<String, DataResultSet>();

	public static boolean getEnvValueAsBoolean(String key, boolean defaultValue)
	{
		return StringUtils.convertToBool(getEnvironmentValue(key), defaultValue);
	}

	public static Properties getEnvironment()
	{
		return m_environment;
	}

	public static int getEnvironmentInt(String key, int defaultValue)
	{
		return NumberUtils.parseInteger(getEnvironmentValue(key), defaultValue);
	}

	public static String getEnvironmentValue(String key)
	{
		if (key == null)
		{
			return null;
		}
		return m_environment.getProperty(key);
	}

	public static DataResultSet getTable(String name)
	{
		if (name == null)
		{
			return null;
		}
		return m_tables.get(name);
	}

	public static void putEnvironmentValue(String key, String value)
	{
		if (key == null)
		{
			return;
		}
		if (value == null)
		{
			m_environment.remove(key);
		}
		else
		{
			m_environment.put(key, value);
		}
	}

	public static void putTable(String name, DataResultSet table)
	{
		if (name == null)
		{
			return;
		}
		if (table == null)
		{
			m_tables.remove(name);
		}
		else
		{
			m_tables.put(name, table);
		}
	}
}
