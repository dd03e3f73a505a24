/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;
import java.util.Vector;

import intradoc.common.ServiceException;

/**
 * Reads and writes configuration files (config.cfg): one name=value a line; other lines
 * (comments, blank) are kept in the extra list and written first.
 */
public class SystemPropertiesEditor
{
	public static void readFile(Properties props, Vector order, Vector extra, String path, String encoding) throws ServiceException
	{
		String enc = encoding != null ? encoding : "UTF-8";
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), enc)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				int eq = line.indexOf('=');
				if (eq <= 0 || line.trim().startsWith("#"))
				{
					if (extra != null)
					{
						extra.addElement(line);
					}
					continue;
				}
				String key = line.substring(0, eq).trim();
				props.put(key, line.substring(eq + 1));
				if (order != null && !order.contains(key))
				{
					order.addElement(key);
				}
			}
		}
		catch (IOException e)
		{
			throw new ServiceException("Unable to read " + path, e);
		}
	}

	public static void writeFile(Properties props, Vector order, Vector extra, OutputStream out, String encoding) throws ServiceException
	{
		String enc = encoding != null ? encoding : "UTF-8";
		try
		{
			Writer writer = new OutputStreamWriter(out, enc);
			if (extra != null)
			{
				for (Object line : extra)
				{
					writer.write(line + "\n");
				}
			}
			Vector<String> written = new Vector<String>();
			if (order != null)
			{
				for (Object key : order)
				{
					String value = props.getProperty(key.toString());
					if (value != null)
					{
						writer.write(key + "=" + value + "\n");
						written.addElement(key.toString());
					}
				}
			}
			for (Object key : props.keySet())
			{
				if (!written.contains(key.toString()))
				{
					writer.write(key + "=" + props.getProperty(key.toString()) + "\n");
				}
			}
			writer.flush();
		}
		catch (IOException e)
		{
			throw new ServiceException("Unable to write the configuration", e);
		}
	}
}
