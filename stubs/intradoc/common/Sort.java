/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import java.util.Arrays;

/** Sorting with an IdcComparator. */
public class Sort
{
	/** Sorts array[lo..hi] (both inclusive), stably. */
	public static void sort(Object[] array, int lo, int hi, final IdcComparator cmp)
	{
		if (array == null || lo >= hi)
		{
			return;
		}
		Arrays.sort(array, lo, hi + 1, (a, b) -> cmp.compare(a, b));
	}
}
