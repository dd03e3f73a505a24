/*
 * Adapts a byte OutputStream to SimpleWriter by writing each string's characters as one byte
 * apiece.
 */
package jalvivex.contentanalyzer.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SimplePrintStream extends FilterOutputStream implements SimpleWriter
{
	public SimplePrintStream(OutputStream out)
	{
		super(out);
	}

	public void print(String s) throws IOException
	{
		if (s == null) s = "null";
		byte[] abData = new byte[s.length()];
		// This getBytes form copies only the low eight bits of each char into the array.
		s.getBytes(0, s.length(), abData, 0);
		write(abData);
	}
}
