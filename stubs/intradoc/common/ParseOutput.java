/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import java.io.IOException;
import java.io.Writer;

/**
 * State of a tag scan by Parser.findAnyTag: text is gathered in m_pendingBuf and flushed to
 * m_writer; the last tag found can be copied to the pending buffer with copyToPending. After
 * findAnyTag returns a tag, m_pendingBuf has room for '<' plus that tag and its '>'.
 */
public class ParseOutput
{
	public boolean m_isXmlLiteralEscape;

	public int m_numPending;

	public ParseLocationInfo m_parseInfo;

	public char[] m_pendingBuf;

	public Writer m_writer;

	/** The text of the last tag found, without its '<' and '>'. */
	String m_lastTag;

	public ParseOutput()
	{
		m_parseInfo = new ParseLocationInfo();
		m_pendingBuf = new char[1024];
		m_numPending = 0;
	}

	/** Drops the pending characters. */
	public void clearPending()
	{
		m_numPending = 0;
	}

	/**
	 * Copies the last tag found, with its closing '>', to the pending buffer (the caller puts the
	 * '<' first). The flags are accepted and not used by the stand-in.
	 */
	public void copyToPending(boolean isEscape, boolean isRaw)
	{
		if (m_lastTag == null)
		{
			return;
		}
		appendPending(m_lastTag);
		appendPending(">");
	}

	void ensurePending(int extra)
	{
		int need = m_numPending + extra;
		if (need > m_pendingBuf.length)
		{
			char[] buf = new char[Math.max(need, m_pendingBuf.length * 2)];
			System.arraycopy(m_pendingBuf, 0, buf, 0, m_numPending);
			m_pendingBuf = buf;
		}
	}

	void appendPending(char ch)
	{
		ensurePending(1);
		m_pendingBuf[m_numPending++] = ch;
	}

	void appendPending(String text)
	{
		ensurePending(text.length());
		text.getChars(0, text.length(), m_pendingBuf, m_numPending);
		m_numPending += text.length();
	}

	/** Writes the pending characters to m_writer (if any) and clears them. */
	void flushPending() throws IOException
	{
		if (m_writer != null && m_numPending > 0)
		{
			m_writer.write(m_pendingBuf, 0, m_numPending);
		}
		m_numPending = 0;
	}
}
