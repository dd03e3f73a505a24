/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.zip;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import intradoc.common.*;
import intradoc.data.*;
import intradoc.indexer.*;
import intradoc.jdbc.*;
import intradoc.provider.*;
import intradoc.resource.*;
import intradoc.server.*;
import intradoc.server.archive.*;
import intradoc.server.proxy.*;
import intradoc.server.schema.*;
import intradoc.server.script.*;
import intradoc.server.utils.*;
import intradoc.shared.*;
import intradoc.shared.schema.*;
import intradoc.shared.workflow.*;

/** The server's zip files, plainly (java.util.zip). */
public class ZipFunctions
{
	/** The columns of the file list of createZipFile: the entry name in the zip, the file to put there. */
	public static String[] ZIP_FILE_COLUMNS = { "entryName", "filePath" };

	/** Writes the zip of the files listed (rows of ZIP_FILE_COLUMNS). */
	public static void createZipFile(String zipPath, DataResultSet files) throws ServiceException
	{
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(zipPath)))
		{
			for (files.first(); files.isRowPresent(); files.next())
			{
				out.putNextEntry(new java.util.zip.ZipEntry(files.getStringValue(0)));
				java.nio.file.Files.copy(new File(files.getStringValue(1)).toPath(), out);
				out.closeEntry();
			}
		}
		catch (IOException e)
		{
			throw new ServiceException("!csZipCreateError," + zipPath, e);
		}
	}

	/** Writes the one entry of the zip to the file destPath. */
	public static void extractFileFromZip(String zipPath, String entryName, String destPath) throws ServiceException
	{
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(zipPath))
		{
			java.util.zip.ZipEntry entry = zip.getEntry(entryName);
			if (entry == null)
			{
				throw new ServiceException("!csZipEntryNotFound," + entryName);
			}
			new File(destPath).getAbsoluteFile().getParentFile().mkdirs();
			try (InputStream in = zip.getInputStream(entry))
			{
				java.nio.file.Files.copy(in, new File(destPath).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch (IOException e)
		{
			throw new ServiceException("!csZipReadError," + zipPath, e);
		}
	}

	/** Writes every file entry of the zip under the folder destDir (its paths kept). */
	public static void extractZipFiles(String zipPath, String destDir) throws ServiceException
	{
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(zipPath))
		{
			for (Enumeration<? extends java.util.zip.ZipEntry> e = zip.entries(); e.hasMoreElements();)
			{
				java.util.zip.ZipEntry entry = e.nextElement();
				File dest = new File(destDir, entry.getName());
				if (entry.isDirectory())
				{
					dest.mkdirs();
					continue;
				}
				dest.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry))
				{
					java.nio.file.Files.copy(in, dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		catch (IOException e)
		{
			throw new ServiceException("!csZipReadError," + zipPath, e);
		}
	}

	/** The entries of the zip: entry name → java.util.zip.ZipEntry. */
	public static Hashtable readZipFile(String zipPath) throws IOException, ServiceException
	{
		Hashtable entries = new Hashtable();
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(zipPath))
		{
			for (Enumeration<? extends java.util.zip.ZipEntry> e = zip.entries(); e.hasMoreElements();)
			{
				java.util.zip.ZipEntry entry = e.nextElement();
				entries.put(entry.getName(), entry);
			}
		}
		return entries;
	}
}
