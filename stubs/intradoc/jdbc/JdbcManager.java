/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.jdbc;

import intradoc.data.DataException;
import intradoc.provider.Provider;

/** The database manager of a provider. The stand-in database is H2, none of the named vendors. */
public class JdbcManager
{
	protected Provider m_provider;

	public JdbcManager()
	{
	}

	public void init(Provider provider) throws DataException
	{
		if (provider == null)
		{
			throw new DataException("No database provider given.");
		}
		m_provider = provider;
	}

	public boolean isDB2()
	{
		return false;
	}

	public boolean isOracle()
	{
		return false;
	}

	public boolean isPostgreSQL()
	{
		return false;
	}

	public boolean isSqlServer()
	{
		return false;
	}

	public boolean isSybase()
	{
		return false;
	}
}
