/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.shared;

/** An archiver collection: its name and folder. */
public class CollectionData
{
	public String m_name;

	public String m_location;
}
