/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

/** Filled by the FileQueue reads: the id of the message read. */
public class FileMessageHeader
{
	public String m_id;

	public FileMessageHeader()
	{
	}
}
