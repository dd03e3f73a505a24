/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import intradoc.shared.SharedObjects;

/**
 * Component install locations: a component C lives in IntradocDir/custom/C/ (its definition
 * file C.hda there), and keeps its configuration in DataDir/components/C/config.cfg.
 */
public class CompInstallUtils
{
	/** The keys of the properties, sorted. */
	public static Vector buildVector(Properties props)
	{
		List<String> keys = new ArrayList<String>();
		for (Object key : props.keySet())
		{
			keys.add(key.toString());
		}
		Collections.sort(keys);
		return new Vector<String>(keys);
	}

	public static String computeAbsoluteComponentLocation(String component)
	{
		return dir("IntradocDir") + "custom/" + component + "/" + component + ".hda";
	}

	/** The folder of the component's config.cfg (made if missing). */
	public static String getInstallConfPath(String installId, String component)
	{
		String path = dir("DataDir") + "components/" + component + "/";
		new File(path).mkdirs();
		return path;
	}

	public static String getInstallID(String component)
	{
		return component;
	}

	protected static String dir(String key)
	{
		String dir = SharedObjects.getEnvironmentValue(key);
		if (dir == null)
		{
			dir = "";
		}
		dir = dir.replace('\\', '/');
		if (dir.length() > 0 && !dir.endsWith("/"))
		{
			dir = dir + "/";
		}
		return dir;
	}
}
