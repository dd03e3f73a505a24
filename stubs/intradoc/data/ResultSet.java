/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.data;

import intradoc.common.IdcDateFormat;

/** Rows of named columns with a cursor on the current row (DataResultSet is the plain one). */
public interface ResultSet
{
	/** Moves to the first row; true if there is one. */
	boolean first();

	/** True and fills fi (m_index, m_name...) when the column exists; else m_index -1. */
	boolean getFieldInfo(String name, FieldInfo fi);

	String getFieldName(int index);

	int getNumFields();

	/** The current row's value at the column index (null when there is no current row). */
	String getStringValue(int index);

	/** The current row's value of the named column (null when the column is missing). */
	String getStringValueByName(String name);

	boolean isEmpty();

	boolean isRowPresent();

	/** Moves to the next row; true if there is one. */
	boolean next();

	void setDateFormat(IdcDateFormat format);
}
