/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import intradoc.common.LocaleUtils;
import intradoc.shared.SharedObjects;

/**
 * The request/response data of the server: local values, named result sets and the
 * environment. Lookups that search (get, getAllowMissing, getActiveAllowMissing,
 * getActiveValue, getSearchAllAllowMissing) all use one order: the local values, then
 * the current row of each result set (in the order they were added), then the
 * environment (the binder's own, then the server configuration).
 */
public class DataBinder implements Parameters
{
	private static final AtomicLong s_fileCounter = new AtomicLong(System.currentTimeMillis());

	public Properties m_environment;

	public boolean m_isJava;

	public String m_javaEncoding;

	public Properties m_localData;

	private Map<String, ResultSet> m_resultSets = new LinkedHashMap<String, ResultSet>();

	private List<String> m_tempFiles = new ArrayList<String>();

	private String m_contentType;

	public DataBinder()
	{
		m_environment = new Properties();
		m_localData = new Properties();
	}

	public static long getNextFileCounter()
	{
		return s_fileCounter.incrementAndGet();
	}

	public static String getTemporaryDirectory()
	{
		String dir = SharedObjects.getEnvironmentValue("TempDir");
		if (dir == null || dir.length() == 0)
		{
			dir = System.getProperty("java.io.tmpdir");
		}
		dir = dir.replace('\\', '/');
		if (!dir.endsWith("/"))
		{
			dir = dir + "/";
		}
		new File(dir).mkdirs();
		return dir;
	}

	public void addResultSet(String name, ResultSet rset)
	{
		synchronized (m_resultSets)
		{
			m_resultSets.remove(name);
			if (rset != null)
			{
				m_resultSets.put(name, rset);
			}
		}
	}

	public void addTempFile(String path)
	{
		if (path != null)
		{
			m_tempFiles.add(path);
		}
	}

	public void cleanUpTempFiles()
	{
		for (String path : m_tempFiles)
		{
			new File(path).delete();
		}
		m_tempFiles.clear();
	}

	public void clearResultSets()
	{
		synchronized (m_resultSets)
		{
			m_resultSets.clear();
		}
	}

	/** A new binder with its own maps holding the same values, result sets and environment. */
	public DataBinder createShallowCopy()
	{
		DataBinder copy = new DataBinder();
		copy.m_localData.putAll(m_localData);
		copy.m_environment = m_environment;
		synchronized (m_resultSets)
		{
			copy.m_resultSets.putAll(m_resultSets);
		}
		copy.m_isJava = m_isJava;
		copy.m_javaEncoding = m_javaEncoding;
		copy.m_contentType = m_contentType;
		return copy;
	}

	public String get(String name) throws DataException
	{
		String value = getAllowMissing(name);
		if (value == null)
		{
			throw new DataException(LocaleUtils.encodeMessage("csUnableToFindValue", null, name));
		}
		return value;
	}

	public String getActiveAllowMissing(String name)
	{
		return getAllowMissing(name);
	}

	public String getActiveValue(String name) throws DataException
	{
		return get(name);
	}

	public String getAllowMissing(String name)
	{
		if (name == null)
		{
			return null;
		}
		String value = m_localData.getProperty(name);
		if (value == null)
		{
			value = getFromSets(name);
		}
		if (value == null)
		{
			value = getEnvironmentValue(name);
		}
		return value;
	}

	public Properties getEnvironment()
	{
		return m_environment;
	}

	/** The binder's environment value, else the server configuration value, else null. */
	public String getEnvironmentValue(String name)
	{
		if (name == null)
		{
			return null;
		}
		String value = (m_environment != null) ? m_environment.getProperty(name) : null;
		if (value == null)
		{
			value = SharedObjects.getEnvironmentValue(name);
		}
		return value;
	}

	/** The value of the field in the current row of the first result set that has both. */
	public String getFromSets(String name)
	{
		if (name == null)
		{
			return null;
		}
		List<ResultSet> sets;
		synchronized (m_resultSets)
		{
			sets = new ArrayList<ResultSet>(m_resultSets.values());
		}
		FieldInfo fi = new FieldInfo();
		for (ResultSet rset : sets)
		{
			if (rset.isRowPresent() && rset.getFieldInfo(name, fi))
			{
				String value = rset.getStringValue(fi.m_index);
				if (value != null)
				{
					return value;
				}
			}
		}
		return null;
	}

	public String getLocal(String name)
	{
		if (name == null)
		{
			return null;
		}
		return m_localData.getProperty(name);
	}

	public Properties getLocalData()
	{
		return m_localData;
	}

	public ResultSet getResultSet(String name)
	{
		synchronized (m_resultSets)
		{
			return m_resultSets.get(name);
		}
	}

	public Enumeration getResultSetList()
	{
		synchronized (m_resultSets)
		{
			return Collections.enumeration(new ArrayList<String>(m_resultSets.keySet()));
		}
	}

	public String getSearchAllAllowMissing(String name)
	{
		return getAllowMissing(name);
	}

	/** Copies the other binder's local values and result sets into this one. */
	public void merge(DataBinder other)
	{
		if (other == null || other == this)
		{
			return;
		}
		m_localData.putAll(other.m_localData);
		List<String> names;
		synchronized (other.m_resultSets)
		{
			names = new ArrayList<String>(other.m_resultSets.keySet());
		}
		for (String name : names)
		{
			addResultSet(name, other.getResultSet(name));
		}
	}

	public void putLocal(String name, String value)
	{
		if (name == null)
		{
			return;
		}
		if (value == null)
		{
			m_localData.remove(name);
		}
		else
		{
			m_localData.put(name, value);
		}
	}

	/** Stores the date in the ODBC format ({ts '...'}), the form named queries read. */
	public void putLocalDate(String name, Date date)
	{
		putLocal(name, (date == null) ? null : LocaleUtils.formatODBC(date));
	}

	/** Reads serialized binder text (see the .hda contract) into this binder. */
	public void receive(BufferedReader reader) throws IOException
	{
		String line;
		while ((line = reader.readLine()) != null)
		{
			String trimmed = line.trim();
			if (trimmed.length() == 0 || trimmed.startsWith("#") || trimmed.startsWith("<?"))
			{
				continue;
			}
			if (trimmed.startsWith("@Properties"))
			{
				String blockName = trimmed.substring("@Properties".length()).trim();
				boolean isLocal = blockName.length() == 0 || blockName.equals("LocalData");
				readProperties(reader, isLocal ? m_localData : null);
			}
			else if (trimmed.startsWith("@ResultSet"))
			{
				String setName = trimmed.substring("@ResultSet".length()).trim();
				addResultSet(setName, readResultSet(reader));
			}
			else if (trimmed.startsWith("@"))
			{
				skipBlock(reader);
			}
		}
	}

	private void readProperties(BufferedReader reader, Properties props) throws IOException
	{
		String line;
		while ((line = reader.readLine()) != null)
		{
			if (line.trim().equals("@end"))
			{
				return;
			}
			int index = line.indexOf('=');
			if (index < 0 || props == null)
			{
				continue;
			}
			props.put(unescape(line.substring(0, index)), unescape(line.substring(index + 1)));
		}
	}

	private DataResultSet readResultSet(BufferedReader reader) throws IOException
	{
		String line = reader.readLine();
		while (line != null && line.trim().length() == 0)
		{
			line = reader.readLine();
		}
		if (line == null)
		{
			throw new IOException("Unexpected end of data in a result set.");
		}
		if (line.trim().equals("@end"))
		{
			return new DataResultSet();
		}
		int numFields;
		try
		{
			numFields = Integer.parseInt(line.trim());
		}
		catch (NumberFormatException e)
		{
			throw new IOException("Bad field count in a result set: " + line);
		}
		String[] fields = new String[numFields];
		for (int i = 0; i < numFields; i++)
		{
			line = reader.readLine();
			if (line == null)
			{
				throw new IOException("Unexpected end of data in a result set.");
			}
			String field = line.trim();
			int space = field.indexOf(' ');
			if (space > 0)
			{
				field = field.substring(0, space);
			}
			fields[i] = unescape(field);
		}
		DataResultSet rset = new DataResultSet(fields);
		Vector row = null;
		while ((line = reader.readLine()) != null)
		{
			if (line.trim().equals("@end"))
			{
				if (row != null)
				{
					rset.addRow(row);
				}
				break;
			}
			if (numFields == 0)
			{
				continue;
			}
			if (row == null)
			{
				row = new Vector(numFields);
			}
			row.addElement(unescape(line));
			if (row.size() == numFields)
			{
				rset.addRow(row);
				row = null;
			}
		}
		rset.first();
		return rset;
	}

	private void skipBlock(BufferedReader reader) throws IOException
	{
		String line;
		while ((line = reader.readLine()) != null)
		{
			if (line.trim().equals("@end"))
			{
				return;
			}
		}
	}

	/** Undoes the escaping of a serialized value: \n, \r and \\. */
	private static String unescape(String value)
	{
		if (value.indexOf('\\') < 0)
		{
			return value;
		}
		StringBuilder buf = new StringBuilder(value.length());
		int len = value.length();
		for (int i = 0; i < len; i++)
		{
			char ch = value.charAt(i);
			if (ch == '\\' && i + 1 < len)
			{
				char next = value.charAt(++i);
				switch (next)
				{
				case 'n':
					buf.append('\n');
					break;
				case 'r':
					buf.append('\r');
					break;
				case '\\':
					buf.append('\\');
					break;
				default:
					buf.append(ch).append(next);
					break;
				}
			}
			else
			{
				buf.append(ch);
			}
		}
		return buf.toString();
	}

	/** Escapes a value for one line of serialized text: \n, \r and \\. */
	private static String escape(String value)
	{
		if (value == null)
		{
			return "";
		}
		StringBuilder buf = new StringBuilder(value.length() + 8);
		int len = value.length();
		for (int i = 0; i < len; i++)
		{
			char ch = value.charAt(i);
			switch (ch)
			{
			case '\n':
				buf.append("\\n");
				break;
			case '\r':
				buf.append("\\r");
				break;
			case '\\':
				buf.append("\\\\");
				break;
			default:
				buf.append(ch);
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * Writes this binder as serialized text (see the .hda contract): the local values,
	 * then every result set in name order.
	 */
	public void send(Writer writer) throws IOException
	{
		writer.write("@Properties LocalData\n");
		List<String> keys = new ArrayList<String>();
		for (Object key : m_localData.keySet())
		{
			keys.add(key.toString());
		}
		Collections.sort(keys);
		for (String key : keys)
		{
			writer.write(escape(key) + "=" + escape(m_localData.getProperty(key)) + "\n");
		}
		writer.write("@end\n");
		List<String> names;
		synchronized (m_resultSets)
		{
			names = new ArrayList<String>(m_resultSets.keySet());
		}
		Collections.sort(names);
		for (String name : names)
		{
			ResultSet rset = getResultSet(name);
			if (rset == null)
			{
				continue;
			}
			writer.write("@ResultSet " + name + "\n");
			int numFields = rset.getNumFields();
			writer.write(numFields + "\n");
			for (int i = 0; i < numFields; i++)
			{
				writer.write(escape(rset.getFieldName(i)) + "\n");
			}
			if (rset instanceof DataResultSet)
			{
				DataResultSet drset = (DataResultSet)rset;
				int numRows = drset.getNumRows();
				for (int r = 0; r < numRows; r++)
				{
					Vector row = drset.getRowValues(r);
					for (int i = 0; i < numFields; i++)
					{
						Object value = (i < row.size()) ? row.elementAt(i) : null;
						writer.write(escape((value == null) ? "" : value.toString()) + "\n");
					}
				}
			}
			else
			{
				for (boolean isRow = rset.first(); isRow; isRow = rset.next())
				{
					for (int i = 0; i < numFields; i++)
					{
						writer.write(escape(rset.getStringValue(i)) + "\n");
					}
				}
			}
			writer.write("@end\n");
		}
		writer.flush();
	}

	public void removeLocal(String name)
	{
		if (name != null)
		{
			m_localData.remove(name);
		}
	}

	public void removeResultSet(String name)
	{
		synchronized (m_resultSets)
		{
			m_resultSets.remove(name);
		}
	}

	public void setContentType(String type)
	{
		m_contentType = type;
	}

	/** The content type set for the response (null when none was set). */
	public String getContentType()
	{
		return m_contentType;
	}

	public void setEnvironment(Properties env)
	{
		m_environment = (env != null) ? env : new Properties();
	}

	public void setEnvironmentValue(String name, String value)
	{
		if (name == null)
		{
			return;
		}
		if (value == null)
		{
			m_environment.remove(name);
		}
		else
		{
			m_environment.put(name, value);
		}
	}

	public void setLocalData(Properties props)
	{
		m_localData = (props != null) ? props : new Properties();
	}
}
