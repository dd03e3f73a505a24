/*
 * Adapts a character Writer to SimpleWriter, handing each string straight to the wrapped writer's
 * write.
 */
package jalvivex.contentanalyzer.util;

import java.io.IOException;
import java.io.Writer;

public class SimplePrintWriter implements SimpleWriter
{
	Writer m_writer = null;

	public SimplePrintWriter(Writer writer)
	{
		m_writer = writer;
	}

	public void print(String s) throws IOException
	{
		m_writer.write(s);
	}
}
