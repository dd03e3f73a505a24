/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * File helpers. Paths use forward slashes. Directory reservations are locks held in this
 * process (one owner thread at a time, reentrant).
 */
public class FileUtils
{
	/** The file or directory does not exist. */
	public static final int FILE_NOT_FOUND = -16;

	/** A directory was found where a file was expected, or the reverse. */
	public static final int FILE_WRONG_KIND = -17;

	/** The file is not writable (when a writable file was asked for). */
	public static final int FILE_NOT_WRITABLE = -18;

	private static final long RESERVE_TIMEOUT = 120000L;

	private static final Map<String, Object[]> s_reservations = new HashMap<String, Object[]>();

	/** 0 when the path is an existing file (isFile) or directory (!isFile), writable if asked; a negative code otherwise. */
	public static int checkFile(String path, boolean isFile, boolean mustBeWritable)
	{
		if (path == null || path.length() == 0)
		{
			return FILE_NOT_FOUND;
		}
		File file = new File(path);
		if (!file.exists())
		{
			return FILE_NOT_FOUND;
		}
		if (isFile ? !file.isFile() : !file.isDirectory())
		{
			return FILE_WRONG_KIND;
		}
		if (mustBeWritable && !file.canWrite())
		{
			return FILE_NOT_WRITABLE;
		}
		return 0;
	}

	/** Makes sure the directory exists, creating it and its missing parents. */
	public static void checkOrCreateDirectory(String path, int depth) throws ServiceException
	{
		if (path == null || path.length() == 0)
		{
			throw new ServiceException(-16, "No directory given.");
		}
		File dir = new File(path);
		if (dir.isDirectory())
		{
			return;
		}
		if (!dir.mkdirs() && !dir.isDirectory())
		{
			throw new ServiceException(-16, "Unable to create the directory " + path + ".");
		}
	}

	public static void checkOrCreateDirectoryWithLock(String path, int depth, boolean isLocked) throws ServiceException
	{
		synchronized (s_reservations)
		{
			checkOrCreateDirectory(path, depth);
		}
	}

	/** Copies the file, replacing the target and creating its directory. */
	public static void copyFile(File src, File dst, boolean replace) throws ServiceException
	{
		try
		{
			File parent = dst.getAbsoluteFile().getParentFile();
			if (parent != null)
			{
				parent.mkdirs();
			}
			if (replace)
			{
				Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			else
			{
				Files.copy(src.toPath(), dst.toPath());
			}
		}
		catch (IOException e)
		{
			throw new ServiceException("Unable to copy " + src.getPath() + " to " + dst.getPath() + ".", e);
		}
	}

	/** Deletes the contents of the directory, and the directory itself when deleteDir is true. */
	public static void deleteDirectory(File dir, boolean deleteDir) throws ServiceException
	{
		if (dir == null || !dir.exists())
		{
			return;
		}
		File[] children = dir.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (child.isDirectory() && !Files.isSymbolicLink(child.toPath()))
				{
					deleteDirectory(child, true);
				}
				else if (!child.delete())
				{
					throw new ServiceException("Unable to delete " + child.getPath() + ".");
				}
			}
		}
		if (deleteDir && !dir.delete() && dir.exists())
		{
			throw new ServiceException("Unable to delete the directory " + dir.getPath() + ".");
		}
	}

	public static void deleteFile(String path)
	{
		if (path != null)
		{
			new File(path).delete();
		}
	}

	/** Forward slashes with a trailing "/". */
	public static String directorySlashes(String path)
	{
		if (path == null)
		{
			return null;
		}
		path = path.replace('\\', '/');
		if (path.length() > 0 && !path.endsWith("/"))
		{
			path = path + "/";
		}
		return path;
	}

	/** Forward slashes, without a trailing "/" (except for the root "/"). */
	public static String fileSlashes(String path)
	{
		if (path == null)
		{
			return null;
		}
		path = path.replace('\\', '/');
		while (path.length() > 1 && path.endsWith("/"))
		{
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	/** The directory part of the path, without a trailing slash ("" when there is none); "a/b/" gives "a/b". */
	public static String getDirectory(String path)
	{
		if (path == null)
		{
			return null;
		}
		String p = path.replace('\\', '/');
		int index = p.lastIndexOf('/');
		if (index < 0)
		{
			return "";
		}
		if (index == 0)
		{
			return "/";
		}
		return p.substring(0, index);
	}

	/** The extension of the file name, without the dot ("" when there is none). */
	public static String getExtension(String path)
	{
		String name = getName(path);
		if (name == null)
		{
			return "";
		}
		int index = name.lastIndexOf('.');
		return (index < 0) ? "" : name.substring(index + 1);
	}

	/** The names in the directory (files and directories) that match the wildcard ("*", "*.xml"); null if it is no directory. */
	public static String[] getMatchingFileNames(String dir, String pattern)
	{
		if (dir == null)
		{
			return null;
		}
		String[] names = new File(dir).list();
		if (names == null)
		{
			return null;
		}
		Arrays.sort(names);
		List<String> result = new ArrayList<String>();
		for (String name : names)
		{
			if (pattern == null || StringUtils.matchEx(name, pattern, true, false))
			{
				result.add(name);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/** The last segment of the path (the file name). */
	public static String getName(String path)
	{
		if (path == null)
		{
			return null;
		}
		String p = fileSlashes(path);
		int index = p.lastIndexOf('/');
		return (index < 0) ? p : p.substring(index + 1);
	}

	public static void loadProperties(Properties props, String path) throws IOException
	{
		InputStream in = new FileInputStream(path);
		try
		{
			props.load(in);
		}
		finally
		{
			in.close();
		}
	}

	/** A buffered reader on the stream in the encoding (UTF-8 when null or unknown); a leading BOM is skipped. */
	public static BufferedReader openDataReader(InputStream in, String encoding) throws IOException
	{
		Charset charset = StandardCharsets.UTF_8;
		if (encoding != null && encoding.length() > 0)
		{
			try
			{
				charset = Charset.forName(encoding);
			}
			catch (RuntimeException e)
			{
				charset = StandardCharsets.UTF_8;
			}
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
		reader.mark(1);
		int first = reader.read();
		if (first != 0xFEFF)
		{
			reader.reset();
		}
		return reader;
	}

	public static BufferedReader openDataReader(String path) throws IOException
	{
		return openDataReader(new FileInputStream(path), null);
	}

	public static BufferedReader openDataReader(String dir, String fileName) throws IOException
	{
		return openDataReader(new File(dir, fileName).getPath());
	}

	public static void releaseDirectory(String dir)
	{
		if (dir == null)
		{
			return;
		}
		String key = lockKey(dir);
		synchronized (s_reservations)
		{
			Object[] entry = s_reservations.get(key);
			if (entry == null)
			{
				return;
			}
			int count = (Integer)entry[1] - 1;
			if (count <= 0)
			{
				s_reservations.remove(key);
				s_reservations.notifyAll();
			}
			else
			{
				entry[1] = count;
			}
		}
	}

	/** Moves the file, replacing the target when replace is true. */
	public static void renameFileEx(File src, File dst, boolean replace) throws ServiceException
	{
		if (!src.exists())
		{
			throw new ServiceException(-16, "Unable to rename " + src.getPath() + ": it does not exist.");
		}
		try
		{
			File parent = dst.getAbsoluteFile().getParentFile();
			if (parent != null)
			{
				parent.mkdirs();
			}
			if (replace)
			{
				Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			else
			{
				Files.move(src.toPath(), dst.toPath());
			}
		}
		catch (IOException e)
		{
			throw new ServiceException("Unable to rename " + src.getPath() + " to " + dst.getPath() + ".", e);
		}
	}

	/** Takes the lock on the directory for this thread (reentrant); waits while another thread holds it. */
	public static void reserveDirectory(String dir) throws ServiceException
	{
		if (dir == null)
		{
			return;
		}
		String key = lockKey(dir);
		Thread me = Thread.currentThread();
		long end = System.currentTimeMillis() + RESERVE_TIMEOUT;
		synchronized (s_reservations)
		{
			while (true)
			{
				Object[] entry = s_reservations.get(key);
				if (entry == null)
				{
					s_reservations.put(key, new Object[] { me, 1 });
					return;
				}
				if (entry[0] == me)
				{
					entry[1] = (Integer)entry[1] + 1;
					return;
				}
				long wait = end - System.currentTimeMillis();
				if (wait <= 0)
				{
					throw new ServiceException(-18, "Unable to reserve the directory " + dir + ".");
				}
				try
				{
					s_reservations.wait(wait);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					throw new ServiceException("Interrupted while reserving the directory " + dir + ".", e);
				}
			}
		}
	}

	private static String lockKey(String dir)
	{
		return fileSlashes(new File(dir).getAbsolutePath());
	}

	/** Creates the file when missing, else sets its time to now. */
	public static void touchFile(String path)
	{
		if (path == null)
		{
			return;
		}
		File file = new File(path);
		try
		{
			if (!file.exists())
			{
				File parent = file.getAbsoluteFile().getParentFile();
				if (parent != null)
				{
					parent.mkdirs();
				}
				file.createNewFile();
			}
			else
			{
				file.setLastModified(System.currentTimeMillis());
			}
		}
		catch (IOException e)
		{
			// nothing to touch
		}
	}

	/** Writes the byte order mark of the encoding (UTF-8 only; other encodings get none). */
	public static void writeFileEncodingSignatureHeader(String encoding, FileOutputStream out) throws IOException
	{
		if (encoding == null)
		{
			return;
		}
		String enc = encoding.replace("-", "").toUpperCase();
		if (enc.equals("UTF8"))
		{
			out.write(new byte[] { (byte)0xEF, (byte)0xBB, (byte)0xBF });
		}
	}
}
