/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.data;

/** A column of a result set: its name, index (-1 when not found) and type. */
public class FieldInfo
{
	/** Column type: text. */
	public static final int STRING = 6;

	/** Column type: date. */
	public static final int DATE = 5;

	/** Column type: yes/no flag. */
	public static final int BOOLEAN = 1;

	/** Column type: integer. */
	public static final int INT = 3;

	public int m_index = -1;

	public boolean m_isFixedLen;

	public int m_maxLen;

	public String m_name;

	public int m_type = STRING;

	public FieldInfo()
	{
	}
}
