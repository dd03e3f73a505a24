/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.jdbc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.Parameters;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.provider.Provider;
import intradoc.shared.SharedObjects;

/**
 * The server's database: an in-process H2 database in a file under the server's data folder
 * (R/database/idc.mv.db), so what a run writes is there at the next start. Raw SQL runs as
 * given; named queries (the server's own and the component's, read from the classpath resource
 * jalvivex/jalvivex_queries.hda) take their parameters by name from a Parameters. Dates travel as
 * ODBC text, {ts 'yyyy-MM-dd HH:mm:ss.SSS'}, both ways.
 */
public class JdbcWorkspace implements Workspace
{
	/** The database file name (H2 adds .mv.db) in the database folder. */
	public static final String DATABASE_NAME = "idc";

	/** Classpath resources holding component query definitions (result set QueryDefinitions). */
	public static final String[] QUERY_RESOURCES = { "jalvivex/jalvivex_queries.hda" };

	protected static final int MAX_IDLE_CONNECTIONS = 8;

	protected static final DateTimeFormatter ODBC_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	protected static final Pattern ODBC_TIMESTAMP = Pattern.compile("\\{\\s*ts\\s*'([^']*)'\\s*\\}");

	protected static final Pattern ODBC_DATE = Pattern.compile("\\{\\s*d\\s*'([^']*)'\\s*\\}");

	protected static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/** A named query: its SQL with ? placeholders and the parameter names bound to them in order. */
	protected static class QueryDefinition
	{
		String m_name;
		String m_sql;
		String[] m_paramNames;
		String[] m_paramTypes;
	}

	protected String m_directory;
	protected String m_url;
	protected JdbcManager m_manager;
	protected final Map<String, QueryDefinition> m_queries = new HashMap<String, QueryDefinition>();
	protected final Deque<Connection> m_idleConnections = new ArrayDeque<Connection>();
	protected final ThreadLocal<Connection> m_tranConnection = new ThreadLocal<Connection>();
	protected final ThreadLocal<int[]> m_tranDepth = new ThreadLocal<int[]>();
	protected boolean m_isClosed;

	/** Opens the database under the server's folder: SharedObjects environment IntradocDir + "database/". */
	public JdbcWorkspace() throws DataException
	{
		this(defaultDirectory());
	}

	/**
	 * Opens (creating when new) the database in the given folder, creates the server's tables
	 * that are missing, and loads the server's and the component's named queries.
	 */
	public JdbcWorkspace(String dbDirectory) throws DataException
	{
		if (dbDirectory == null || dbDirectory.length() == 0)
		{
			throw new DataException("No database folder given.");
		}
		File dir = new File(dbDirectory);
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw new DataException("Unable to create the database folder " + dir.getAbsolutePath() + ".");
		}
		m_directory = dir.getAbsolutePath().replace('\\', '/');
		m_url = "jdbc:h2:file:" + m_directory + "/" + DATABASE_NAME
			+ ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
		m_manager = new JdbcManager();
		m_manager.init(new Provider(this));

		createServerTables();
		addConfiguredDocMetaFields();
		for (String[] query : JdbcServerSchema.QUERIES)
		{
			addQuery(query[0], query[1], query[2]);
		}
		for (String resource : QUERY_RESOURCES)
		{
			loadQueryResources(resource);
		}
	}

	protected static String defaultDirectory()
	{
		String root = SharedObjects.getEnvironmentValue("IntradocDir");
		if (root == null || root.length() == 0)
		{
			return null;
		}
		if (!root.endsWith("/") && !root.endsWith("\\"))
		{
			root += "/";
		}
		return root + "database/";
	}

	public JdbcManager getManager()
	{
		return m_manager;
	}

	/** The folder holding the database file. */
	public String getDirectory()
	{
		return m_directory;
	}

	/** Closes the pooled connections; the database file is released once none is left open. */
	public void close()
	{
		synchronized (m_idleConnections)
		{
			m_isClosed = true;
			for (Connection c : m_idleConnections)
			{
				closeQuietly(c);
			}
			m_idleConnections.clear();
		}
	}

	// ---- Transactions: the thread that begins one keeps its connection until commit or rollback.

	public void beginTran() throws DataException
	{
		int[] depth = m_tranDepth.get();
		if (depth != null)
		{
			depth[0]++;
			return;
		}
		try
		{
			Connection c = acquire();
			c.setAutoCommit(false);
			m_tranConnection.set(c);
			m_tranDepth.set(new int[] { 1 });
		}
		catch (SQLException e)
		{
			throw dataException("Unable to begin a transaction", null, e);
		}
	}

	public void commitTran() throws DataException
	{
		int[] depth = m_tranDepth.get();
		if (depth == null)
		{
			return;
		}
		if (--depth[0] > 0)
		{
			return;
		}
		Connection c = m_tranConnection.get();
		endTran();
		try
		{
			c.commit();
		}
		catch (SQLException e)
		{
			try
			{
				c.rollback();
			}
			catch (SQLException ignore)
			{
			}
			throw dataException("Unable to commit a transaction", null, e);
		}
		finally
		{
			restore(c);
		}
	}

	public void rollbackTran()
	{
		Connection c = m_tranConnection.get();
		if (c == null)
		{
			return;
		}
		endTran();
		try
		{
			c.rollback();
		}
		catch (SQLException e)
		{
			System.err.println("Unable to roll back a transaction: " + e.getMessage());
		}
		finally
		{
			restore(c);
		}
	}

	protected void endTran()
	{
		m_tranConnection.remove();
		m_tranDepth.remove();
	}

	protected void restore(Connection c)
	{
		try
		{
			c.setAutoCommit(true);
			release(c);
		}
		catch (SQLException e)
		{
			closeQuietly(c);
		}
	}

	// ---- Named queries.

	public ResultSet createResultSet(String name, Parameters params) throws DataException
	{
		QueryDefinition def = getQuery(name);
		Connection c = null;
		try
		{
			c = acquire();
			try (PreparedStatement ps = c.prepareStatement(def.m_sql))
			{
				bindParameters(ps, def, params);
				try (java.sql.ResultSet rs = ps.executeQuery())
				{
					return toResultSet(rs);
				}
			}
		}
		catch (SQLException e)
		{
			throw dataException("Unable to run the query " + name, def.m_sql, e);
		}
		finally
		{
			release(c);
		}
	}

	public void execute(String name, Parameters params) throws DataException
	{
		QueryDefinition def = getQuery(name);
		Connection c = null;
		try
		{
			c = acquire();
			try (PreparedStatement ps = c.prepareStatement(def.m_sql))
			{
				bindParameters(ps, def, params);
				ps.execute();
			}
		}
		catch (SQLException e)
		{
			throw dataException("Unable to run the query " + name, def.m_sql, e);
		}
		finally
		{
			release(c);
		}
	}

	public void getQueryParameters(String name) throws DataException
	{
		getQuery(name);
	}

	protected QueryDefinition getQuery(String name) throws DataException
	{
		QueryDefinition def;
		synchronized (m_queries)
		{
			def = (name == null) ? null : m_queries.get(name);
		}
		if (def == null)
		{
			throw new DataException("The query '" + name + "' is not defined.");
		}
		return def;
	}

	/** Defines (or redefines) a named query; params is a comma list of names, each optionally followed by a type. */
	protected void addQuery(String name, String sql, String params)
	{
		QueryDefinition def = new QueryDefinition();
		def.m_name = name;
		def.m_sql = sql.trim();
		List<String> names = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		if (params != null)
		{
			for (String param : params.split(","))
			{
				String[] parts = param.trim().split("\\s+");
				if (parts[0].length() > 0)
				{
					names.add(parts[0]);
					types.add(parts.length > 1 ? parts[1].toLowerCase() : "varchar");
				}
			}
		}
		def.m_paramNames = names.toArray(new String[0]);
		def.m_paramTypes = types.toArray(new String[0]);
		synchronized (m_queries)
		{
			m_queries.put(name, def);
		}
	}

	/** Loads every copy of the named classpath resource (result set QueryDefinitions: name, queryStr, parameters). */
	protected void loadQueryResources(String resource) throws DataException
	{
		ClassLoader loader = JdbcWorkspace.class.getClassLoader();
		Enumeration<URL> urls;
		try
		{
			urls = loader.getResources(resource);
		}
		catch (IOException e)
		{
			throw dataException("Unable to find the query resource " + resource, null, e);
		}
		while (urls.hasMoreElements())
		{
			URL url = urls.nextElement();
			DataBinder binder = new DataBinder();
			try (InputStream in = url.openStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
			{
				binder.receive(reader);
			}
			catch (IOException e)
			{
				throw dataException("Unable to read the query resource " + url, null, e);
			}
			ResultSet rset = binder.getResultSet("QueryDefinitions");
			if (rset == null)
			{
				throw new DataException("The query resource " + url + " has no result set QueryDefinitions.");
			}
			for (rset.first(); rset.isRowPresent(); rset.next())
			{
				String name = rset.getStringValueByName("name");
				String sql = rset.getStringValueByName("queryStr");
				if (name == null || name.length() == 0 || sql == null || sql.length() == 0)
				{
					continue;
				}
				addQuery(name, sql, rset.getStringValueByName("parameters"));
			}
		}
	}

	protected void bindParameters(PreparedStatement ps, QueryDefinition def, Parameters params)
		throws DataException, SQLException
	{
		for (int i = 0; i < def.m_paramNames.length; i++)
		{
			String name = def.m_paramNames[i];
			if (params == null)
			{
				throw new DataException("Unable to find the value of '" + name + "' for the query " + def.m_name + ".");
			}
			String value = params.get(name);
			bindValue(ps, i + 1, value, def.m_paramTypes[i]);
		}
	}

	/** Binds a value as text, ODBC dates as timestamps; an empty value of a number or date type binds NULL. */
	protected void bindValue(PreparedStatement ps, int index, String value, String type) throws SQLException
	{
		if (value == null)
		{
			ps.setNull(index, Types.VARCHAR);
			return;
		}
		Timestamp ts = parseOdbc(value);
		if (ts != null)
		{
			ps.setTimestamp(index, ts);
			return;
		}
		boolean isText = type == null || type.startsWith("varchar") || type.equals("text")
			|| type.equals("string") || type.equals("memo");
		if (!isText && value.trim().length() == 0)
		{
			ps.setNull(index, Types.VARCHAR);
			return;
		}
		ps.setString(index, value);
	}

	/** The timestamp of an ODBC date value ({ts '...'} or {d '...'}), or null for any other value. */
	protected static Timestamp parseOdbc(String value)
	{
		String text = value.trim();
		if (!text.startsWith("{"))
		{
			return null;
		}
		try
		{
			Matcher m = ODBC_TIMESTAMP.matcher(text);
			if (m.matches())
			{
				return Timestamp.valueOf(m.group(1).trim());
			}
			m = ODBC_DATE.matcher(text);
			if (m.matches())
			{
				return Timestamp.valueOf(m.group(1).trim() + " 00:00:00");
			}
		}
		catch (IllegalArgumentException e)
		{
			// Not a date after all: bound as text.
		}
		return null;
	}

	// ---- Raw SQL, run as given.

	public ResultSet createResultSetSQL(String sql) throws DataException
	{
		Connection c = null;
		try
		{
			c = acquire();
			try (Statement st = c.createStatement(); java.sql.ResultSet rs = st.executeQuery(sql))
			{
				return toResultSet(rs);
			}
		}
		catch (SQLException e)
		{
			throw dataException("Unable to run the query", sql, e);
		}
		finally
		{
			release(c);
		}
	}

	public long executeSQL(String sql) throws DataException
	{
		Connection c = null;
		try
		{
			c = acquire();
			try (Statement st = c.createStatement())
			{
				return st.executeLargeUpdate(sql);
			}
		}
		catch (SQLException e)
		{
			throw dataException("Unable to run the statement", sql, e);
		}
		finally
		{
			release(c);
		}
	}

	// ---- Tables.

	public String[] getTableList() throws DataException
	{
		Connection c = null;
		try
		{
			c = acquire();
			List<String> names = new ArrayList<String>();
			DatabaseMetaData md = c.getMetaData();
			try (java.sql.ResultSet rs = md.getTables(null, "PUBLIC", "%", new String[] { "TABLE", "BASE TABLE" }))
			{
				while (rs.next())
				{
					names.add(rs.getString("TABLE_NAME"));
				}
			}
			return names.toArray(new String[0]);
		}
		catch (SQLException e)
		{
			throw dataException("Unable to list the tables", null, e);
		}
		finally
		{
			release(c);
		}
	}

	public void createTable(String table, FieldInfo[] fields, String[] primaryKeys) throws DataException
	{
		checkIdentifier(table);
		if (fields == null || fields.length == 0)
		{
			throw new DataException("No columns given for the table " + table + ".");
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
		for (int i = 0; i < fields.length; i++)
		{
			checkIdentifier(fields[i].m_name);
			if (i > 0)
			{
				sql.append(", ");
			}
			sql.append(fields[i].m_name).append(' ').append(columnType(fields[i]));
		}
		if (primaryKeys != null && primaryKeys.length > 0)
		{
			sql.append(", PRIMARY KEY (");
			for (int i = 0; i < primaryKeys.length; i++)
			{
				checkIdentifier(primaryKeys[i]);
				sql.append(i > 0 ? ", " : "").append(primaryKeys[i]);
			}
			sql.append(')');
		}
		sql.append(')');
		executeSQL(sql.toString());
	}

	/** The column type of a field: 1 boolean, 2 char, 3 int, 4 decimal, 5 date, 6 text, 8 memo. */
	protected static String columnType(FieldInfo fi)
	{
		switch (fi.m_type)
		{
			case FieldInfo.BOOLEAN:
				return "SMALLINT";
			case FieldInfo.INT:
				return "INTEGER";
			case 4:
				return "DECIMAL(38, 10)";
			case FieldInfo.DATE:
				return "TIMESTAMP";
			case 8:
				return "CLOB";
			default:
				return (fi.m_maxLen > 0) ? "VARCHAR(" + fi.m_maxLen + ")" : "VARCHAR";
		}
	}

	public void deleteTable(String table) throws DataException
	{
		checkIdentifier(table);
		executeSQL("DROP TABLE " + table);
	}

	protected static void checkIdentifier(String name) throws DataException
	{
		if (name == null || !IDENTIFIER.matcher(name).matches())
		{
			throw new DataException("'" + name + "' is not a valid table or column name.");
		}
	}

	/** Creates the server's tables that are missing (with their first rows). */
	protected void createServerTables() throws DataException
	{
		String[] existing = getTableList();
		for (String[] table : JdbcServerSchema.TABLES)
		{
			boolean found = false;
			for (String name : existing)
			{
				found |= name.equalsIgnoreCase(table[0]);
			}
			if (found)
			{
				continue;
			}
			executeSQL("CREATE TABLE " + table[0] + " (" + table[1] + ")");
			for (String[] seed : JdbcServerSchema.TABLE_SEEDS)
			{
				if (seed[0].equals(table[0]))
				{
					executeSQL(seed[1]);
				}
			}
		}
	}

	/**
	 * Adds to DocMeta the metadata fields the configuration names (SharedObjects table
	 * DocMetaDefinition, and the SS*FieldName / SSUrlFieldName / CollectionMeta settings) that it
	 * lacks, as text columns.
	 */
	protected void addConfiguredDocMetaFields() throws DataException
	{
		List<String> fields = new ArrayList<String>();
		for (String key : JdbcServerSchema.DOC_META_FIELD_KEYS)
		{
			String value = SharedObjects.getEnvironmentValue(key);
			if (value != null && value.trim().length() > 0)
			{
				fields.add("x" + value.trim());
			}
		}
		String collectionField = SharedObjects.getEnvironmentValue("CollectionMeta");
		if (collectionField != null && collectionField.trim().length() > 0)
		{
			fields.add(collectionField.trim());
		}
		DataResultSet defs = SharedObjects.getTable("DocMetaDefinition");
		if (defs != null)
		{
			for (defs.first(); defs.isRowPresent(); defs.next())
			{
				String name = defs.getStringValueByName("dName");
				if (name != null && name.startsWith("x"))
				{
					fields.add(name);
				}
			}
		}
		for (String field : fields)
		{
			if (IDENTIFIER.matcher(field).matches())
			{
				executeSQL("ALTER TABLE DocMeta ADD COLUMN IF NOT EXISTS " + field + " VARCHAR(255) DEFAULT ''");
			}
		}
	}

	// ---- Results.

	/** Copies a JDBC result into a DataResultSet: column labels as declared, values as text ("" for NULL), dates as ODBC text. */
	protected static DataResultSet toResultSet(java.sql.ResultSet rs) throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		int count = md.getColumnCount();
		String[] fields = new String[count];
		int[] types = new int[count];
		for (int i = 0; i < count; i++)
		{
			fields[i] = md.getColumnLabel(i + 1);
			types[i] = md.getColumnType(i + 1);
		}
		DataResultSet drset = new DataResultSet(fields);
		while (rs.next())
		{
			Vector<String> row = new Vector<String>(count);
			for (int i = 0; i < count; i++)
			{
				String value;
				if (types[i] == Types.TIMESTAMP || types[i] == Types.DATE
					|| types[i] == Types.TIMESTAMP_WITH_TIMEZONE)
				{
					Timestamp ts = rs.getTimestamp(i + 1);
					value = (ts == null) ? null : formatOdbc(ts);
				}
				else
				{
					value = rs.getString(i + 1);
				}
				row.addElement(value == null ? "" : value);
			}
			drset.addRow(row);
		}
		drset.first();
		return drset;
	}

	/** The ODBC text of a time: {ts 'yyyy-MM-dd HH:mm:ss.SSS'}. */
	public static String formatOdbc(Timestamp ts)
	{
		return "{ts '" + ts.toLocalDateTime().format(ODBC_FORMAT) + "'}";
	}

	// ---- Properties and connections.

	public String getProperty(String key)
	{
		if ("DatabaseType".equals(key) || "DatabaseName".equals(key))
		{
			return "H2";
		}
		if ("DatabaseDir".equals(key))
		{
			return m_directory;
		}
		if ("JdbcConnectionString".equals(key))
		{
			return m_url;
		}
		return null;
	}

	/** Connections go back to the pool after each call; nothing is held between calls outside a transaction. */
	public void releaseConnection()
	{
	}

	protected Connection acquire() throws SQLException
	{
		Connection c = m_tranConnection.get();
		if (c != null)
		{
			return c;
		}
		synchronized (m_idleConnections)
		{
			c = m_idleConnections.poll();
		}
		if (c == null || c.isClosed())
		{
			c = DriverManager.getConnection(m_url, "sa", "");
		}
		return c;
	}

	protected void release(Connection c)
	{
		if (c == null || c == m_tranConnection.get())
		{
			return;
		}
		synchronized (m_idleConnections)
		{
			if (!m_isClosed && m_idleConnections.size() < MAX_IDLE_CONNECTIONS)
			{
				m_idleConnections.push(c);
				return;
			}
		}
		closeQuietly(c);
	}

	protected static void closeQuietly(Connection c)
	{
		try
		{
			c.close();
		}
		catch (SQLException e)
		{
			// Already gone.
		}
	}

	protected static DataException dataException(String msg, String sql, Exception e)
	{
		DataException de = new DataException(msg + ": " + e.getMessage() + ((sql != null) ? " [" + sql + "]" : ""));
		de.initCause(e);
		return de;
	}
}
