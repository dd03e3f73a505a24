/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import intradoc.common.LocaleUtils;
import intradoc.common.ParseStringException;

/** Helpers over result sets. */
public class ResultSetUtils
{
	/**
	 * The rows whose first named column equals the filter value, as arrays of the values of
	 * the other named columns (a null filter keeps every row).
	 */
	public static String[][] createFilteredStringTable(ResultSet rset, String[] fields, String filter) throws DataException
	{
		FieldInfo[] infos = createInfoList(rset, fields, true);
		List<String[]> rows = new ArrayList<String[]>();
		for (boolean isRow = rset.first(); isRow; isRow = rset.next())
		{
			if (filter != null && !filter.equals(rset.getStringValue(infos[0].m_index)))
			{
				continue;
			}
			String[] row = new String[infos.length - 1];
			for (int i = 1; i < infos.length; i++)
			{
				row[i - 1] = rset.getStringValue(infos[i].m_index);
			}
			rows.add(row);
		}
		return rows.toArray(new String[rows.size()][]);
	}

	/** A FieldInfo per name; a missing column is a DataException when mustExist, else m_index -1. */
	public static FieldInfo[] createInfoList(ResultSet rset, String[] names, boolean mustExist) throws DataException
	{
		FieldInfo[] infos = new FieldInfo[names.length];
		for (int i = 0; i < names.length; i++)
		{
			infos[i] = new FieldInfo();
			if (!rset.getFieldInfo(names[i], infos[i]))
			{
				if (mustExist)
				{
					throw new DataException(LocaleUtils.encodeMessage("csRequiredFieldMissing", null, names[i]));
				}
				infos[i].m_name = names[i];
				infos[i].m_index = -1;
			}
		}
		return infos;
	}

	/** One row holding the map's values, with a column per key (keys in sorted order). */
	public static DataResultSet createResultSetFromProperties(Properties props)
	{
		List<String> keys = new ArrayList<String>();
		if (props != null)
		{
			for (Object key : props.keySet())
			{
				keys.add(key.toString());
			}
		}
		Collections.sort(keys);
		DataResultSet rset = new DataResultSet(keys.toArray(new String[keys.size()]));
		Vector row = new Vector();
		for (String key : keys)
		{
			Object value = props.get(key);
			row.addElement((value == null) ? "" : value.toString());
		}
		rset.addRow(row);
		rset.first();
		return rset;
	}

	/** The value column of the first row whose key column equals the key; null if none. */
	public static String findValue(ResultSet rset, String keyField, String key, String valueField) throws DataException
	{
		if (rset == null)
		{
			return null;
		}
		int keyIndex = getIndexMustExist(rset, keyField);
		int valueIndex = getIndexMustExist(rset, valueField);
		for (boolean isRow = rset.first(); isRow; isRow = rset.next())
		{
			String value = rset.getStringValue(keyIndex);
			if (value != null && value.equals(key))
			{
				return rset.getStringValue(valueIndex);
			}
		}
		return null;
	}

	/** As findValue, comparing keys without case; null also when a column is missing. */
	public static String findValueIgnoreCase(ResultSet rset, String keyField, String key, String valueField)
	{
		if (rset == null)
		{
			return null;
		}
		FieldInfo keyInfo = new FieldInfo();
		FieldInfo valueInfo = new FieldInfo();
		if (!rset.getFieldInfo(keyField, keyInfo) || !rset.getFieldInfo(valueField, valueInfo))
		{
			return null;
		}
		for (boolean isRow = rset.first(); isRow; isRow = rset.next())
		{
			String value = rset.getStringValue(keyInfo.m_index);
			if (value != null && value.equalsIgnoreCase(key))
			{
				return rset.getStringValue(valueInfo.m_index);
			}
		}
		return null;
	}

	/** The date (ODBC text) in the column of the current row; null when missing or not a date. */
	public static Date getDateValue(ResultSet rset, String field)
	{
		String value = getValue(rset, field);
		if (value == null || value.length() == 0)
		{
			return null;
		}
		try
		{
			return LocaleUtils.m_odbcDateFormat.parseDate(value, null, null);
		}
		catch (ParseStringException e)
		{
			return null;
		}
	}

	public static int getIndexMustExist(ResultSet rset, String field) throws DataException
	{
		FieldInfo fi = new FieldInfo();
		if (rset == null || !rset.getFieldInfo(field, fi))
		{
			throw new DataException(LocaleUtils.encodeMessage("csRequiredFieldMissing", null, field));
		}
		return fi.m_index;
	}

	/** The current row's value of the column; null if the column or the row is missing. */
	public static String getValue(ResultSet rset, String field)
	{
		if (rset == null)
		{
			return null;
		}
		FieldInfo fi = new FieldInfo();
		if (!rset.getFieldInfo(field, fi) || !rset.isRowPresent())
		{
			return null;
		}
		return rset.getStringValue(fi.m_index);
	}

	/** Sorts the rows by the columns in turn, as text without case (then with case). */
	public static void sortResultSet(DataResultSet rset, String[] fields) throws DataException
	{
		final FieldInfo[] infos = createInfoList(rset, fields, true);
		int numRows = rset.getNumRows();
		List<Vector> rows = new ArrayList<Vector>(numRows);
		for (int r = 0; r < numRows; r++)
		{
			rows.add(rset.getRowValues(r));
		}
		Collections.sort(rows, new Comparator<Vector>()
		{
			public int compare(Vector a, Vector b)
			{
				for (FieldInfo fi : infos)
				{
					String va = String.valueOf(a.elementAt(fi.m_index));
					String vb = String.valueOf(b.elementAt(fi.m_index));
					int result = va.compareToIgnoreCase(vb);
					if (result == 0)
					{
						result = va.compareTo(vb);
					}
					if (result != 0)
					{
						return result;
					}
				}
				return 0;
			}
		});
		for (int r = 0; r < numRows; r++)
		{
			rset.setRowValues(rows.get(r), r);
		}
		rset.first();
	}
}
