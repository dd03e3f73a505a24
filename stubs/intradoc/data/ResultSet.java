/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.data;

import intradoc.common.IdcDateFormat;

public interface ResultSet
{
	boolean first();

	boolean getFieldInfo(String a0, FieldInfo a1);

	String getFieldName(int a0);

	int getNumFields();

	String getStringValue(int a0);

	String getStringValueByName(String a0);

	boolean isEmpty();

	boolean isRowPresent();

	boolean next();

	void setDateFormat(IdcDateFormat a0);
}
