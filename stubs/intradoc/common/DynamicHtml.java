/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

/**
 * A parsed server-script template (see DynamicHtmlMerger for the syntax). An empty DynamicHtml
 * outputs nothing.
 */
public class DynamicHtml
{
	protected String m_fileName;

	/** The parsed template; null when nothing was loaded. */
	protected List<DynamicHtmlMerger.Node> m_nodes;

	public DynamicHtml()
	{
	}

	/**
	 * Reads and parses the template. fileName (may be null) is used in error messages; the flag
	 * is accepted and not used by the stand-in.
	 */
	public void loadHtml(Reader reader, String fileName, boolean flag) throws IOException, ParseSyntaxException
	{
		m_fileName = fileName;
		String text = DynamicHtmlMerger.readAll(reader);
		m_nodes = DynamicHtmlMerger.parseTemplate(text, fileName);
	}

	/** Evaluates the template with the merger (its binder and context), writing the output. */
	public void outputHtml(Writer writer, DynamicHtmlMerger merger) throws IOException
	{
		if (m_nodes == null)
		{
			return;
		}
		merger.run(m_nodes, writer);
		writer.flush();
	}
}
