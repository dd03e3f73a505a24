/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;

/** Reading and writing serialized binders (.hda files, UTF-8). */
public class ResourceUtils
{
	/**
	 * Writes the binder to dir/file (isWrite; the directory is created; the file is replaced
	 * through a temporary file) or reads the file into the binder. Reading a missing file
	 * returns false, or throws a ServiceException when mustExist. Returns true when done.
	 */
	public static boolean serializeDataBinder(String dir, String file, DataBinder binder, boolean isWrite, boolean mustExist)
		throws ServiceException
	{
		String dirPath = (dir == null || dir.length() == 0) ? "" : FileUtils.directorySlashes(dir);
		File target = new File(dirPath + file);
		if (isWrite)
		{
			FileUtils.checkOrCreateDirectory(target.getAbsoluteFile().getParent(), 3);
			File temp = new File(target.getPath() + "." + DataBinder.getNextFileCounter() + ".tmp");
			try
			{
				Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8);
				try
				{
					binder.send(writer);
				}
				finally
				{
					writer.close();
				}
				FileUtils.renameFileEx(temp, target, true);
			}
			catch (IOException e)
			{
				temp.delete();
				throw new ServiceException(LocaleUtils.encodeMessage("csUnableToWriteFile", e.getMessage(), target.getPath()), e);
			}
			return true;
		}
		if (!target.isFile())
		{
			if (mustExist)
			{
				throw new ServiceException(-16, LocaleUtils.encodeMessage("csFileNotFound", null, target.getPath()));
			}
			return false;
		}
		try
		{
			BufferedReader reader = FileUtils.openDataReader(target.getPath());
			try
			{
				binder.receive(reader);
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException e)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csUnableToReadFile", e.getMessage(), target.getPath()), e);
		}
		return true;
	}
}
