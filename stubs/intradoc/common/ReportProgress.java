/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

/** Receives progress reports of a long task. */
public interface ReportProgress
{
	void reportProgress(int phase, String msg, float current, float total);
}
