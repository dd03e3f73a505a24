/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

/** A locale of the server: its name and language id (e.g. "English-US", "en"). */
public class IdcLocale
{
	public String m_name;

	public String m_languageId;

	public IdcLocale()
	{
	}

	public IdcLocale(String name, String languageId)
	{
		m_name = name;
		m_languageId = languageId;
	}

	public String toString()
	{
		return m_name;
	}
}
