/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

/**
 * Where a parse is: the file name, for error messages.
 */
public class ParseLocationInfo
{
	public String m_fileName;
}
