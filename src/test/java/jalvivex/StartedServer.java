package jalvivex;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.server.IdcServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Starts the component once for the whole test run, on a new data folder, through the server's
 * stand-in, and runs requests on it as the start command does.
 */
public class StartedServer
{
	public static synchronized File start() throws Exception
	{
		if (IdcServer.getRoot() == null)
		{
			IdcServer.start(Files.createTempDirectory("jalvivex-test").toFile());
		}
		return IdcServer.getRoot();
	}

	/** Runs one request, written as on the start's command line: "IdcService=NAME name=value ...". */
	public static DataBinder run(String request) throws Exception
	{
		start();
		DataBinder binder = new DataBinder();
		for (String[] pair : IdcServer.parseRequest(request))
		{
			binder.putLocal(pair[0], pair[1]);
		}
		return IdcServer.executeService(binder);
	}

	/** As run, but fails unless the service succeeded. */
	public static DataBinder ok(String request) throws Exception
	{
		DataBinder binder = run(request);
		if (!"0".equals(binder.getLocal("StatusCode")))
		{
			throw new AssertionError(request + ": " + binder.getLocal("StatusMessage"));
		}
		return binder;
	}

	/** Runs a request that posts one result set: its fields, then the values row by row. */
	public static DataBinder post(String request, String rsName, String[] fields, String... values) throws Exception
	{
		start();
		DataBinder binder = new DataBinder();
		for (String[] pair : IdcServer.parseRequest(request))
		{
			binder.putLocal(pair[0], pair[1]);
		}
		DataResultSet rset = new DataResultSet(fields);
		for (int i = 0; i < values.length; i += fields.length)
		{
			rset.addRow(new Vector<String>(Arrays.asList(values).subList(i, i + fields.length)));
		}
		binder.addResultSet(rsName, rset);
		return IdcServer.executeService(binder);
	}

	/** The values of one field in every row of a result set of the response. */
	public static List<String> column(DataBinder binder, String rsName, String field)
	{
		ResultSet rset = binder.getResultSet(rsName);
		if (rset == null)
		{
			throw new AssertionError("no result set " + rsName);
		}
		List<String> values = new ArrayList<String>();
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			values.add(rset.getStringValueByName(field));
		}
		return values;
	}

	public static String eval(String script) throws Exception
	{
		start();
		return IdcServer.evaluate(script, new DataBinder());
	}
}
