/*
 * Single-method string sink shared by the stream and writer adapters.
 */
package jalvivex.contentanalyzer.util;

import java.io.IOException;

public interface SimpleWriter
{
	void print(String s) throws IOException;
}
