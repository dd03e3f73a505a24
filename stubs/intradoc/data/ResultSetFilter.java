/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.data;

import java.util.Vector;

/** Chooses the rows DataResultSet.copyFiltered keeps: 0 rejects the row, other values keep it. */
public interface ResultSetFilter
{
	int checkRow(String value, int row, Vector rowValues);
}
