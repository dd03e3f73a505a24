/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.data;

import java.util.Vector;

public interface ResultSetFilter
{
	int checkRow(String a0, int a1, Vector a2);
}
