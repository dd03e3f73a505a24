/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.resource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/** Opens resource files. */
public class ResourceLoader
{
	/**
	 * A reader on the file in the encoding its byte order mark shows (UTF-8, UTF-16BE/LE; the
	 * mark is skipped), else UTF-8. The Java name of the encoding is put in encoding[0]
	 * (when the array is given).
	 */
	public static Reader openResourceReader(File file, String[] encoding) throws IOException
	{
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		in.mark(4);
		int b0 = in.read();
		int b1 = in.read();
		int b2 = in.read();
		String name;
		int skip;
		if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF)
		{
			name = "UTF8";
			skip = 3;
		}
		else if (b0 == 0xFE && b1 == 0xFF)
		{
			name = "UTF-16BE";
			skip = 2;
		}
		else if (b0 == 0xFF && b1 == 0xFE)
		{
			name = "UTF-16LE";
			skip = 2;
		}
		else
		{
			name = "UTF8";
			skip = 0;
		}
		in.reset();
		for (int i = 0; i < skip; i++)
		{
			in.read();
		}
		if (encoding != null && encoding.length > 0)
		{
			encoding[0] = name;
		}
		return new InputStreamReader(in, name);
	}
}
