/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.data;

import java.util.Properties;
import java.util.Vector;

import intradoc.common.IdcDateFormat;

/**
 * A result set held in memory: fields (FieldInfo with m_index/m_name), rows (Vectors of
 * String in field order) and a cursor on the current row.
 */
public class DataResultSet implements ResultSet
{
	protected Vector<FieldInfo> m_fields = new Vector<FieldInfo>();

	protected Vector<Vector> m_rows = new Vector<Vector>();

	protected int m_currentRow = 0;

	protected IdcDateFormat m_dateFormat;

	public DataResultSet()
	{
	}

	public DataResultSet(String[] fieldNames)
	{
		if (fieldNames != null)
		{
			for (String name : fieldNames)
			{
				addField(name);
			}
		}
	}

	private FieldInfo addField(String name)
	{
		FieldInfo fi = new FieldInfo();
		fi.m_name = name;
		fi.m_index = m_fields.size();
		m_fields.addElement(fi);
		return fi;
	}

	private int findFieldIndex(String name)
	{
		if (name == null)
		{
			return -1;
		}
		int size = m_fields.size();
		for (int i = 0; i < size; i++)
		{
			if (name.equals(m_fields.elementAt(i).m_name))
			{
				return i;
			}
		}
		for (int i = 0; i < size; i++)
		{
			if (name.equalsIgnoreCase(m_fields.elementAt(i).m_name))
			{
				return i;
			}
		}
		return -1;
	}

	private static void copyFieldInfo(FieldInfo from, FieldInfo to)
	{
		to.m_name = from.m_name;
		to.m_index = from.m_index;
		to.m_type = from.m_type;
		to.m_isFixedLen = from.m_isFixedLen;
		to.m_maxLen = from.m_maxLen;
	}

	/** Pads a short row with empty values up to the field count. */
	private Vector fitRow(Vector row)
	{
		int numFields = m_fields.size();
		while (row.size() < numFields)
		{
			row.addElement("");
		}
		return row;
	}

	public void addRow(Vector row)
	{
		if (row == null)
		{
			return;
		}
		m_rows.addElement(fitRow(row));
	}

	/** Adds the columns (FieldInfo) that are not yet present; sets each m_index to its column. */
	public void appendFields(Vector fields)
	{
		if (fields == null)
		{
			return;
		}
		for (Object obj : fields)
		{
			FieldInfo fi = (FieldInfo)obj;
			int index = findFieldIndex(fi.m_name);
			if (index < 0)
			{
				FieldInfo added = addField(fi.m_name);
				added.m_type = fi.m_type;
				added.m_isFixedLen = fi.m_isFixedLen;
				added.m_maxLen = fi.m_maxLen;
				index = added.m_index;
			}
			fi.m_index = index;
		}
		for (Vector row : m_rows)
		{
			fitRow(row);
		}
	}

	/** Replaces the content with a copy of the fields and rows of any result set. */
	public void copy(ResultSet rset)
	{
		copyFiltered(rset, null, null);
	}

	/**
	 * Replaces the content with the rows of the source that the filter accepts (checkRow
	 * not 0); the filter gets the row's value of the named field (null when no field is
	 * named), the row index and the row values.
	 */
	public void copyFiltered(ResultSet rset, String fieldName, ResultSetFilter filter)
	{
		if (rset == null || rset == this)
		{
			return;
		}
		Vector<FieldInfo> fields = new Vector<FieldInfo>();
		int numFields = rset.getNumFields();
		for (int i = 0; i < numFields; i++)
		{
			FieldInfo fi = new FieldInfo();
			if (rset instanceof DataResultSet)
			{
				copyFieldInfo(((DataResultSet)rset).m_fields.elementAt(i), fi);
			}
			else
			{
				fi.m_name = rset.getFieldName(i);
			}
			fi.m_index = i;
			fields.addElement(fi);
		}
		int filterIndex = -1;
		if (fieldName != null)
		{
			FieldInfo fi = new FieldInfo();
			if (rset.getFieldInfo(fieldName, fi))
			{
				filterIndex = fi.m_index;
			}
		}
		Vector<Vector> rows = new Vector<Vector>();
		if (rset instanceof DataResultSet)
		{
			DataResultSet drset = (DataResultSet)rset;
			int numRows = drset.m_rows.size();
			for (int r = 0; r < numRows; r++)
			{
				Vector row = new Vector(drset.m_rows.elementAt(r));
				if (accept(filter, filterIndex, r, row))
				{
					rows.addElement(row);
				}
			}
		}
		else
		{
			int r = 0;
			for (boolean isRow = rset.first(); isRow; isRow = rset.next())
			{
				Vector row = new Vector(numFields);
				for (int i = 0; i < numFields; i++)
				{
					String value = rset.getStringValue(i);
					row.addElement((value == null) ? "" : value);
				}
				if (accept(filter, filterIndex, r, row))
				{
					rows.addElement(row);
				}
				r++;
			}
		}
		m_fields = fields;
		m_rows = rows;
		m_currentRow = 0;
	}

	private static boolean accept(ResultSetFilter filter, int filterIndex, int row, Vector values)
	{
		if (filter == null)
		{
			return true;
		}
		String value = (filterIndex >= 0) ? (String)values.elementAt(filterIndex) : null;
		return filter.checkRow(value, row, values) != 0;
	}

	public Vector createEmptyRow()
	{
		int numFields = m_fields.size();
		Vector row = new Vector(numFields);
		for (int i = 0; i < numFields; i++)
		{
			row.addElement("");
		}
		return row;
	}

	/** Removes the current row; the cursor then points at the row that followed it. */
	public void deleteCurrentRow()
	{
		deleteRow(m_currentRow);
	}

	public void deleteRow(int index)
	{
		if (index < 0 || index >= m_rows.size())
		{
			return;
		}
		m_rows.removeElementAt(index);
		if (index < m_currentRow)
		{
			m_currentRow--;
		}
	}

	/** The first row whose column equals the value, with the cursor moved to it; null if none. */
	public Vector findRow(int colIndex, String value)
	{
		if (colIndex < 0 || colIndex >= m_fields.size())
		{
			return null;
		}
		int numRows = m_rows.size();
		for (int r = 0; r < numRows; r++)
		{
			Vector row = m_rows.elementAt(r);
			Object cell = row.elementAt(colIndex);
			if ((value == null && cell == null) || (value != null && value.equals(cell)))
			{
				m_currentRow = r;
				return row;
			}
		}
		return null;
	}

	public int getCurrentRow()
	{
		return m_currentRow;
	}

	public Properties getCurrentRowProps()
	{
		Properties props = new Properties();
		if (!isRowPresent())
		{
			return props;
		}
		Vector row = m_rows.elementAt(m_currentRow);
		int numFields = m_fields.size();
		for (int i = 0; i < numFields; i++)
		{
			Object value = row.elementAt(i);
			props.put(m_fields.elementAt(i).m_name, (value == null) ? "" : value);
		}
		return props;
	}

	public Vector getCurrentRowValues()
	{
		return isRowPresent() ? m_rows.elementAt(m_currentRow) : null;
	}

	public void getIndexFieldInfo(int index, FieldInfo fi)
	{
		if (index >= 0 && index < m_fields.size())
		{
			copyFieldInfo(m_fields.elementAt(index), fi);
		}
		else
		{
			fi.m_index = -1;
		}
	}

	public int getNumRows()
	{
		return m_rows.size();
	}

	public Vector getRowValues(int index)
	{
		if (index < 0 || index >= m_rows.size())
		{
			return null;
		}
		return m_rows.elementAt(index);
	}

	public void insertRowAt(Vector row, int index)
	{
		if (row == null)
		{
			return;
		}
		if (index < 0)
		{
			index = 0;
		}
		if (index > m_rows.size())
		{
			index = m_rows.size();
		}
		m_rows.insertElementAt(fitRow(row), index);
	}

	/**
	 * Adds the rows of the source, mapping its columns to this set's by name (columns this
	 * set lacks are dropped; call mergeFields first to keep them). With a key field, a row
	 * whose key is already present replaces that row when replace is true and is skipped
	 * otherwise; without a key field every row is appended.
	 */
	public void merge(String keyField, DataResultSet src, boolean replace)
	{
		if (src == null || src == this)
		{
			return;
		}
		int numFields = m_fields.size();
		int[] map = new int[numFields];
		for (int i = 0; i < numFields; i++)
		{
			map[i] = src.findFieldIndex(m_fields.elementAt(i).m_name);
		}
		int keyIndex = findFieldIndex(keyField);
		int numRows = src.m_rows.size();
		for (int r = 0; r < numRows; r++)
		{
			Vector srcRow = src.m_rows.elementAt(r);
			Vector row = createEmptyRow();
			for (int i = 0; i < numFields; i++)
			{
				if (map[i] >= 0 && map[i] < srcRow.size())
				{
					Object value = srcRow.elementAt(map[i]);
					row.setElementAt((value == null) ? "" : value, i);
				}
			}
			int existing = -1;
			if (keyIndex >= 0)
			{
				Object key = row.elementAt(keyIndex);
				for (int k = 0; k < m_rows.size(); k++)
				{
					if (key.equals(m_rows.elementAt(k).elementAt(keyIndex)))
					{
						existing = k;
						break;
					}
				}
			}
			if (existing < 0)
			{
				m_rows.addElement(row);
			}
			else if (replace)
			{
				m_rows.setElementAt(row, existing);
			}
		}
	}

	/** Adds the columns of the other set that this one lacks (empty values in existing rows). */
	public void mergeFields(DataResultSet other)
	{
		if (other == null)
		{
			return;
		}
		Vector fields = new Vector();
		for (FieldInfo fi : other.m_fields)
		{
			FieldInfo copy = new FieldInfo();
			copyFieldInfo(fi, copy);
			fields.addElement(copy);
		}
		appendFields(fields);
	}

	public void removeAll()
	{
		m_rows.removeAllElements();
		m_currentRow = 0;
	}

	/** Drops the named columns; rows are rebuilt (rows shared with a clone are not changed). */
	public void removeFields(String[] names)
	{
		if (names == null || names.length == 0)
		{
			return;
		}
		int numFields = m_fields.size();
		boolean[] keep = new boolean[numFields];
		boolean any = false;
		for (int i = 0; i < numFields; i++)
		{
			keep[i] = true;
			String fieldName = m_fields.elementAt(i).m_name;
			for (String name : names)
			{
				if (fieldName.equals(name))
				{
					keep[i] = false;
					any = true;
					break;
				}
			}
		}
		if (!any)
		{
			return;
		}
		Vector<FieldInfo> fields = new Vector<FieldInfo>();
		for (int i = 0; i < numFields; i++)
		{
			if (keep[i])
			{
				FieldInfo fi = m_fields.elementAt(i);
				fi.m_index = fields.size();
				fields.addElement(fi);
			}
		}
		Vector<Vector> rows = new Vector<Vector>(m_rows.size());
		for (Vector row : m_rows)
		{
			Vector newRow = new Vector(fields.size());
			for (int i = 0; i < numFields; i++)
			{
				if (keep[i])
				{
					newRow.addElement(row.elementAt(i));
				}
			}
			rows.addElement(newRow);
		}
		m_fields = fields;
		m_rows = rows;
	}

	public void renameField(String oldName, String newName)
	{
		int index = findFieldIndex(oldName);
		if (index >= 0)
		{
			m_fields.elementAt(index).m_name = newName;
		}
	}

	public void setCurrentRow(int index)
	{
		m_currentRow = index;
	}

	public void setCurrentValue(int index, String value) throws DataException
	{
		if (!isRowPresent())
		{
			throw new DataException("No current row in the result set.");
		}
		if (index < 0 || index >= m_fields.size())
		{
			throw new DataException("No column at index " + index + " in the result set.");
		}
		m_rows.elementAt(m_currentRow).setElementAt((value == null) ? "" : value, index);
	}

	public void setRowValues(Vector row, int index)
	{
		if (row == null || index < 0 || index >= m_rows.size())
		{
			return;
		}
		m_rows.setElementAt(fitRow(row), index);
	}

	/** A new set with its own field list and row list, sharing the row Vectors. */
	public DataResultSet shallowClone()
	{
		DataResultSet clone = new DataResultSet();
		for (FieldInfo fi : m_fields)
		{
			FieldInfo copy = new FieldInfo();
			copyFieldInfo(fi, copy);
			clone.m_fields.addElement(copy);
		}
		clone.m_rows.addAll(m_rows);
		clone.m_dateFormat = m_dateFormat;
		return clone;
	}

	public boolean first()
	{
		m_currentRow = 0;
		return !m_rows.isEmpty();
	}

	public boolean getFieldInfo(String name, FieldInfo fi)
	{
		int index = findFieldIndex(name);
		if (index < 0)
		{
			fi.m_index = -1;
			return false;
		}
		copyFieldInfo(m_fields.elementAt(index), fi);
		return true;
	}

	public String getFieldName(int index)
	{
		if (index < 0 || index >= m_fields.size())
		{
			return null;
		}
		return m_fields.elementAt(index).m_name;
	}

	public int getNumFields()
	{
		return m_fields.size();
	}

	public String getStringValue(int index)
	{
		if (!isRowPresent() || index < 0)
		{
			return null;
		}
		Vector row = m_rows.elementAt(m_currentRow);
		if (index >= row.size())
		{
			return null;
		}
		Object value = row.elementAt(index);
		return (value == null) ? null : value.toString();
	}

	public String getStringValueByName(String name)
	{
		int index = findFieldIndex(name);
		if (index < 0)
		{
			return null;
		}
		return getStringValue(index);
	}

	public boolean isEmpty()
	{
		return m_rows.isEmpty();
	}

	public boolean isRowPresent()
	{
		return m_currentRow >= 0 && m_currentRow < m_rows.size();
	}

	public boolean next()
	{
		if (m_currentRow < m_rows.size())
		{
			m_currentRow++;
		}
		return isRowPresent();
	}

	public void setDateFormat(IdcDateFormat format)
	{
		m_dateFormat = format;
	}
}
