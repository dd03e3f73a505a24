/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

/** Compares two objects for Sort.sort. */
public interface IdcComparator
{
	int compare(Object a, Object b);
}
