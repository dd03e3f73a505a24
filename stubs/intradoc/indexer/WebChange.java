/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.indexer;

/** A change the indexer publishes: its kind ('+' added, '-' deleted) and the release state. */
public class WebChange
{
	public char m_change;

	public char m_dReleaseState;
}
