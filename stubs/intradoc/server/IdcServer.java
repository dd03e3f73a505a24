/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import intradoc.common.DynamicHtmlMerger;
import intradoc.common.LocaleResources;
import intradoc.common.ScriptExtensionsAdaptor;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.jdbc.JdbcWorkspace;
import intradoc.provider.Provider;
import intradoc.provider.Providers;
import intradoc.server.utils.SystemPropertiesEditor;
import intradoc.shared.FilterImplementor;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;

/**
 * The server's part, plainly: start on one data folder (loads the component definition, opens
 * the database, fires the start events), run services by name, evaluate script.
 * <p>
 * The component is the classpath folder "jalvivex/": its definition JalviVex.hda (LocalData =
 * settings; result sets Filters, ServiceHandlers, ScriptExtensions, Services, ServiceActions,
 * LocalizedStrings; every other result set is a shared table), its includes
 * jalvivex_resources.htm, and its files (support/, defaults/), copied at start to
 * &lt;root&gt;/custom/JalviVex/.
 * <p>
 * Command line: {@code IdcServer <root folder> <request>...} where each request is one argument:
 * {@code "IdcService=NAME name=value ..."} (a service; names and values separated by spaces,
 * a value may hold spaces when quoted "like this" inside the argument, and \n, \t, \\ escapes),
 * {@code "script:<text>"} (server script to evaluate), {@code "file:<path>"} (a file whose text
 * is evaluated) or {@code "hda:<path>"} (a request binder in the .hda format, with result sets).
 * Each response binder is printed in the .hda format, each evaluation as text.
 */
public class IdcServer
{
	public static final String COMPONENT_NAME = "JalviVex";

	/** The component's folder on the classpath. */
	public static final String COMPONENT_RESOURCE_DIR = "jalvivex/";

	public static final String DEFINITION_FILE = "JalviVex.hda";

	public static final String RESOURCES_FILE = "jalvivex_resources.htm";

	protected static final String[] REGISTRY_TABLES = { "Filters", "ServiceHandlers", "ScriptExtensions", "Services", "ServiceActions", "LocalizedStrings" };

	protected static File m_root;

	protected static Workspace m_workspace;

	/** Starts the server once on the data folder root (a second call with the same root does nothing). */
	public static synchronized void start(File root) throws DataException, ServiceException
	{
		root = root.getAbsoluteFile();
		if (m_root != null)
		{
			if (m_root.equals(root))
			{
				return;
			}
			throw new IllegalStateException("The server is already started on " + m_root);
		}
		try
		{
			String r = root.getPath().replace('\\', '/');
			if (!r.endsWith("/"))
			{
				r = r + "/";
			}
			String[][] dirs = { { "IntradocDir", "" }, { "VaultDir", "vault/" }, { "WeblayoutDir", "weblayout/" }, { "DataDir", "data/" },
				{ "AppDataDir", "appdata/" }, { "TempDir", "temp/" }, { "ConfigDir", "config/" } };
			for (String[] dir : dirs)
			{
				new File(r + dir[1]).mkdirs();
				SharedObjects.putEnvironmentValue(dir[0], r + dir[1]);
			}
			String componentDir = r + "custom/" + COMPONENT_NAME + "/";
			new File(componentDir).mkdirs();
			// The component's web folder (made by its install in a real server).
			new File(r + "weblayout/websites/").mkdirs();
			putDefault("HttpRelativeWebRoot", "/idc/");
			putDefault("HttpServerAddress", "localhost");
			putDefault("HttpCgiPath", "/idc/idcplg");
			putDefault("IntradocServerPort", "4444");
			putDefault("IdcProductName", "idccs");
			putDefault("InstanceName", "idc");
			putDefault("IsServerMode", "1");
			// The server's configuration file (written at the first start), read into the environment.
			File serverConfig = new File(r + "config/config.cfg");
			if (!serverConfig.isFile())
			{
				Files.write(serverConfig.toPath(), "IDC_Name=idc\nInstanceName=idc\n".getBytes(StandardCharsets.UTF_8));
			}
			Properties serverProps = new Properties();
			SystemPropertiesEditor.readFile(serverProps, new Vector(), new Vector(), serverConfig.getPath(), null);
			putAllEnvironment(serverProps);

			// The component's definition and files.
			copyComponentFiles(componentDir);
			DataBinder definition = new DataBinder();
			try (BufferedReader reader = openResource(DEFINITION_FILE))
			{
				definition.receive(reader);
			}
			putAllEnvironment(definition.getLocalData());
			File config = new File(r + "data/components/" + COMPONENT_NAME + "/config.cfg");
			if (config.isFile())
			{
				Properties props = new Properties();
				SystemPropertiesEditor.readFile(props, new Vector(), new Vector(), config.getPath(), null);
				putAllEnvironment(props);
			}

			// The database.
			m_workspace = new JdbcWorkspace(r + "database/");
			Providers.addProvider("SystemDatabase", new Provider(m_workspace));

			loadDefinition(definition, componentDir);
			try (BufferedReader reader = openResource(RESOURCES_FILE))
			{
				DynamicHtmlMerger.loadResources(reader);
			}
			m_root = root;

			// The start events, in the server's order.
			String[] events = { "extraAfterConfigInit", "createJalviVexTables", "extraAfterServicesLoadInit", "onStartup" };
			for (String event : events)
			{
				Service cxt = ServiceManager.createService("Service", m_workspace, null, new DataBinder(), new ServiceData());
				int result = PluginFilters.filter(event, m_workspace, cxt.getBinder(), cxt);
				if (result != FilterImplementor.CONTINUE)
				{
					throw new ServiceException("The start event " + event + " failed (" + result + ").");
				}
			}
		}
		catch (IOException e)
		{
			throw new ServiceException("Unable to start the server on " + root + ": " + e.getMessage(), e);
		}
	}

	/** The data folder the server runs on (null before start). */
	public static File getRoot()
	{
		return m_root;
	}

	public static Workspace getWorkspace()
	{
		return m_workspace;
	}

	/**
	 * Runs the service named by local IdcService as the user of local dUser (default sysadmin)
	 * and returns the binder. On failure the binder gets StatusCode (negative) and StatusMessage
	 * (with StatusMessageKey, the encoded message). Monitors are polled after each request.
	 */
	public static DataBinder executeService(DataBinder binder)
	{
		String name = binder.getLocal("IdcService");
		Service service = null;
		boolean isError = true;
		try
		{
			ServiceData def = ServiceManager.getService(name);
			if (def == null)
			{
				throw new ServiceException(-1, "!csNoServiceDefined," + name);
			}
			String userName = binder.getLocal("dUser");
			if (userName == null || userName.length() == 0)
			{
				userName = "sysadmin";
			}
			UserData user = UserStorage.getUserData(userName);
			// The request's HTTP headers (CGI names HTTP_*, e.g. HTTP_COOKIE) are in the binder's environment.
			for (String key : binder.getLocalData().stringPropertyNames())
			{
				if (key.startsWith("HTTP_"))
				{
					binder.m_environment.setProperty(key, binder.getLocal(key));
				}
			}
			service = ServiceManager.createService(def.m_classID, m_workspace, null, binder, def);
			service.setSendFlags(true, true);
			service.initDelegatedObjects();
			service.setUserData(user);
			service.globalSecurityCheck();
			service.preActions();
			service.doActions();
			service.postActions();
			if (service instanceof FileService)
			{
				((FileService)service).putFileResponse();
			}
			PluginFilters.filter("onEndServiceRequestActions", m_workspace, binder, service);
			if (binder.getLocal("StatusCode") == null)
			{
				binder.putLocal("StatusCode", "0");
			}
			isError = false;
		}
		catch (Throwable t)
		{
			int code = -1;
			if (t instanceof ServiceException && ((ServiceException)t).m_errorCode < 0)
			{
				code = ((ServiceException)t).m_errorCode;
			}
			String msg = t.getMessage();
			if (msg == null)
			{
				msg = t.toString();
			}
			if (!(t instanceof ServiceException) && !(t instanceof DataException))
			{
				t.printStackTrace();
			}
			binder.putLocal("StatusCode", String.valueOf(code));
			binder.putLocal("StatusMessageKey", msg);
			String text = LocaleResources.localizeMessage(msg, service);
			binder.putLocal("StatusMessage", text != null ? text : msg);
		}
		finally
		{
			if (service != null)
			{
				service.cleanUp(isError);
			}
			SubjectManager.checkMonitors();
			checkScheduledEvents();
		}
		return binder;
	}

	/** The server's scheduled events (the checkScheduledEvents filters), checked here after each request. */
	protected static void checkScheduledEvents()
	{
		try
		{
			Service cxt = ServiceManager.createService("Service", m_workspace, null, new DataBinder(), new ServiceData());
			PluginFilters.filter("checkScheduledEvents", m_workspace, cxt.getBinder(), cxt);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Evaluates server script against the binder (as sysadmin, in a plain service). */
	public static String evaluate(String script, DataBinder binder) throws ServiceException, DataException, IOException
	{
		if (binder == null)
		{
			binder = new DataBinder();
		}
		Service service = ServiceManager.createService("Service", m_workspace, null, binder, new ServiceData());
		service.initDelegatedObjects();
		service.setUserData(UserStorage.getUserData("sysadmin"));
		try
		{
			return service.getPageMerger().evaluateScript(script);
		}
		finally
		{
			service.cleanUp(false);
			SubjectManager.checkMonitors();
		}
	}

	/** Args: root folder, then requests (see the class comment). */
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("Usage: IdcServer <root folder> [\"IdcService=NAME name=value ...\" | \"script:<text>\" | \"file:<path>\"]...");
			System.exit(2);
		}
		start(new File(args[0]));
		java.util.Set<Thread> startThreads = Thread.getAllStackTraces().keySet();
		Writer out = new OutputStreamWriter(System.out, StandardCharsets.UTF_8);
		boolean isOk = true;
		for (int i = 1; i < args.length; i++)
		{
			String request = args[i];
			if (request.startsWith("script:") || request.startsWith("file:"))
			{
				String script = request.startsWith("script:") ? request.substring(7)
					: new String(Files.readAllBytes(Paths.get(request.substring(5))), StandardCharsets.UTF_8);
				try
				{
					out.write(evaluate(script, new DataBinder()));
					out.write("\n");
				}
				catch (Exception e)
				{
					out.write("Error: " + e.getMessage() + "\n");
					isOk = false;
				}
			}
			else
			{
				DataBinder binder = new DataBinder();
				if (request.startsWith("hda:"))
				{
					// A request posted as a serialized binder (locals and result sets).
					try (BufferedReader reader = Files.newBufferedReader(Paths.get(request.substring(4)), StandardCharsets.UTF_8))
					{
						binder.receive(reader);
					}
				}
				else
				{
					for (String[] pair : parseRequest(request))
					{
						binder.putLocal(pair[0], pair[1]);
					}
				}
				executeService(binder);
				binder.send(out);
				if (!"0".equals(binder.getLocal("StatusCode")))
				{
					isOk = false;
				}
			}
			out.flush();
		}
		out.flush();
		// The server runs on while the component's background work the requests started (its
		// upgrade thread, "JalviVexUpgradeThread") is alive.
		long end = System.currentTimeMillis() + 600000;
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (!startThreads.contains(thread) && thread.getName().startsWith("JalviVex") && System.currentTimeMillis() < end)
			{
				thread.join(Math.max(1, end - System.currentTimeMillis()));
			}
		}
		System.exit(isOk ? 0 : 1);
	}

	/** Splits "a=1 b=\"two words\" c=x\\ny" into name/value pairs. */
	public static List<String[]> parseRequest(String request)
	{
		List<String[]> pairs = new ArrayList<String[]>();
		int i = 0;
		int n = request.length();
		while (i < n)
		{
			while (i < n && Character.isWhitespace(request.charAt(i)))
			{
				i++;
			}
			if (i >= n)
			{
				break;
			}
			int eq = request.indexOf('=', i);
			int space = i;
			while (space < n && !Character.isWhitespace(request.charAt(space)))
			{
				space++;
			}
			if (eq < 0 || eq > space)
			{
				throw new IllegalArgumentException("Expected name=value at: " + request.substring(i));
			}
			String name = request.substring(i, eq);
			i = eq + 1;
			StringBuilder value = new StringBuilder();
			boolean isQuoted = i < n && request.charAt(i) == '"';
			if (isQuoted)
			{
				i++;
			}
			while (i < n)
			{
				char ch = request.charAt(i);
				if (isQuoted ? ch == '"' : Character.isWhitespace(ch))
				{
					if (isQuoted)
					{
						i++;
					}
					break;
				}
				if (ch == '\\' && i + 1 < n)
				{
					char next = request.charAt(++i);
					value.append(next == 'n' ? '\n' : next == 't' ? '\t' : next == 'r' ? '\r' : next);
				}
				else
				{
					value.append(ch);
				}
				i++;
			}
			pairs.add(new String[] { name, value.toString() });
		}
		return pairs;
	}

	// ----- loading the definition -----

	protected static void loadDefinition(DataBinder def, String componentDir) throws DataException, ServiceException
	{
		// The server's own services (the component's definition may replace them).
		HostServices.load();
		DataResultSet rset = table(def, "Filters");
		if (rset != null)
		{
			for (rset.first(); rset.isRowPresent(); rset.next())
			{
				PluginFilters.registerFilter(value(rset, "event"), value(rset, "class"), value(rset, "parameter"), intValue(rset, "loadOrder"));
			}
		}
		rset = table(def, "ServiceHandlers");
		if (rset != null)
		{
			for (rset.first(); rset.isRowPresent(); rset.next())
			{
				ServiceManager.addServiceHandler(value(rset, "serviceClass"), value(rset, "handler"), intValue(rset, "searchOrder"));
			}
		}
		Map<String, ServiceData> services = new HashMap<String, ServiceData>();
		rset = table(def, "Services");
		if (rset != null)
		{
			for (rset.first(); rset.isRowPresent(); rset.next())
			{
				ServiceData data = new ServiceData();
				data.m_name = value(rset, "serviceName");
				data.m_classID = value(rset, "serviceClass");
				data.m_accessLevel = intValue(rset, "accessLevel");
				services.put(data.m_name, data);
				ServiceManager.addService(data);
			}
		}
		rset = table(def, "ServiceActions");
		if (rset != null)
		{
			// Rows are in order within each service.
			for (rset.first(); rset.isRowPresent(); rset.next())
			{
				ServiceData data = services.get(value(rset, "serviceName"));
				if (data == null)
				{
					throw new DataException("The action row names the unknown service " + value(rset, "serviceName"));
				}
				data.addAction(new Action(value(rset, "type"), value(rset, "function"), value(rset, "parameters"), value(rset, "errorMessage")));
			}
		}
		rset = table(def, "LocalizedStrings");
		if (rset != null)
		{
			for (rset.first(); rset.isRowPresent(); rset.next())
			{
				LocaleResources.m_strings.put(rset.getStringValue(0), rset.getStringValue(1));
			}
		}
		// The server's own tables.
		DataResultSet users = new DataResultSet(new String[] { "dName", "dFullName", "dUserType", "isAdmin" });
		users.addRow(new Vector<String>(java.util.Arrays.asList("sysadmin", "System Administrator", "local", "1")));
		SharedObjects.putTable("Users", users);
		DataResultSet components = new DataResultSet(new String[] { "name", "location", "status" });
		components.addRow(new Vector<String>(java.util.Arrays.asList(COMPONENT_NAME, "custom/" + COMPONENT_NAME + "/" + DEFINITION_FILE, "Enabled")));
		SharedObjects.putTable("Components", components);
		// The server's list of components (its component manager's file).
		DataBinder editComponents = new DataBinder();
		editComponents.addResultSet("EditComponents", components);
		intradoc.resource.ResourceUtils.serializeDataBinder(SharedObjects.getEnvironmentValue("AppDataDir") + "components/", "edit_components.hda", editComponents, true, false);
		// The component's tables.
		for (Enumeration e = def.getResultSetList(); e.hasMoreElements();)
		{
			String name = (String)e.nextElement();
			if (java.util.Arrays.asList(REGISTRY_TABLES).contains(name))
			{
				continue;
			}
			SharedObjects.putTable(name, table(def, name));
		}
		// The server's document converter add-on (its script functions).
		DynamicHtmlMerger.addScriptExtension(new intradoc.server.script.DynamicConverterScriptExtensions());
		// Script extensions last: their constructors may read the tables and settings.
		rset = table(def, "ScriptExtensions");
		if (rset != null)
		{
			for (rset.first(); rset.isRowPresent(); rset.next())
			{
				String className = rset.getStringValue(0);
				try
				{
					DynamicHtmlMerger.addScriptExtension((ScriptExtensionsAdaptor)Class.forName(className).getDeclaredConstructor().newInstance());
				}
				catch (Exception ex)
				{
					throw new ServiceException("Unable to create the script extension " + className, ex);
				}
			}
		}
	}

	protected static DataResultSet table(DataBinder binder, String name)
	{
		ResultSet rset = binder.getResultSet(name);
		if (rset == null || rset instanceof DataResultSet)
		{
			return (DataResultSet)rset;
		}
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		return drset;
	}

	protected static String value(DataResultSet rset, String field)
	{
		String value = rset.getStringValueByName(field);
		return value == null ? "" : value;
	}

	protected static int intValue(DataResultSet rset, String field)
	{
		try
		{
			return Integer.parseInt(value(rset, field).trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	protected static void putDefault(String key, String value)
	{
		if (SharedObjects.getEnvironmentValue(key) == null)
		{
			SharedObjects.putEnvironmentValue(key, value);
		}
	}

	protected static void putAllEnvironment(Properties props)
	{
		for (String key : props.stringPropertyNames())
		{
			SharedObjects.putEnvironmentValue(key, props.getProperty(key));
		}
	}

	// ----- the component's files -----

	protected static BufferedReader openResource(String name) throws IOException
	{
		InputStream in = IdcServer.class.getClassLoader().getResourceAsStream(COMPONENT_RESOURCE_DIR + name);
		if (in == null)
		{
			throw new IOException("The component resource " + COMPONENT_RESOURCE_DIR + name + " is not on the classpath.");
		}
		return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	/** Copies the classpath folder jalvivex/ (a folder or a jar) to the component folder. */
	protected static void copyComponentFiles(String componentDir) throws IOException
	{
		URL url = IdcServer.class.getClassLoader().getResource(COMPONENT_RESOURCE_DIR + DEFINITION_FILE);
		if (url == null)
		{
			throw new IOException("The component definition " + COMPONENT_RESOURCE_DIR + DEFINITION_FILE + " is not on the classpath.");
		}
		Path target = Paths.get(componentDir);
		if (url.getProtocol().equals("file"))
		{
			Path source;
			try
			{
				source = Paths.get(url.toURI()).getParent();
			}
			catch (URISyntaxException e)
			{
				throw new IOException(e.getMessage(), e);
			}
			try (Stream<Path> files = Files.walk(source))
			{
				for (Path file : (Iterable<Path>)files::iterator)
				{
					if (Files.isRegularFile(file))
					{
						Path dest = target.resolve(source.relativize(file).toString());
						Files.createDirectories(dest.getParent());
						Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
		else if (url.getProtocol().equals("jar"))
		{
			JarFile jar = ((JarURLConnection)url.openConnection()).getJarFile();
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();)
			{
				JarEntry entry = e.nextElement();
				if (entry.isDirectory() || !entry.getName().startsWith(COMPONENT_RESOURCE_DIR))
				{
					continue;
				}
				Path dest = target.resolve(entry.getName().substring(COMPONENT_RESOURCE_DIR.length()));
				Files.createDirectories(dest.getParent());
				try (InputStream in = jar.getInputStream(entry))
				{
					Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
