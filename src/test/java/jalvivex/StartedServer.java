package jalvivex;

import intradoc.data.DataBinder;
import intradoc.server.IdcServer;

import java.io.File;
import java.nio.file.Files;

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

	public static String eval(String script) throws Exception
	{
		start();
		return IdcServer.evaluate(script, new DataBinder());
	}
}
