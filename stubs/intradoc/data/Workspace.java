/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.data;

/**
 * The server's database: named queries (parameters taken by name from a Parameters), raw SQL,
 * tables and transactions. intradoc.jdbc.JdbcWorkspace is the stand-in's implementation.
 */
public interface Workspace
{
	void beginTran() throws DataException;

	void commitTran() throws DataException;

	/** Runs the named query with its parameters taken from params (null when it has none). */
	ResultSet createResultSet(String queryName, Parameters params) throws DataException;

	/** Runs a SELECT as given. */
	ResultSet createResultSetSQL(String sql) throws DataException;

	/** Creates a table: its columns and the names of its primary-key columns (may be empty). */
	void createTable(String table, FieldInfo[] fields, String[] primaryKeys) throws DataException;

	void deleteTable(String table) throws DataException;

	/** Runs the named update (insert, update or delete) with its parameters taken from params. */
	void execute(String queryName, Parameters params) throws DataException;

	/** Runs an update statement as given; the number of rows it changed. */
	long executeSQL(String sql) throws DataException;

	/** A database property: "DatabaseType", "DatabaseName". */
	String getProperty(String key);

	/** Looks up the named query; DataException when it is not defined. */
	void getQueryParameters(String queryName) throws DataException;

	String[] getTableList() throws DataException;

	void releaseConnection();

	void rollbackTran();
}
