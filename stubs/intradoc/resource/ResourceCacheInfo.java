/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.resource;

/** An entry of the temporary resource cache (see ResourceCacheState). */
public class ResourceCacheInfo
{
	public String m_id;

	public String m_type;

	public long m_agedTS;

	public String[] m_associatedInfo;

	public String m_filePath;

	public long m_lastLoaded;

	/** When set (not 0), the time at and after which the entry is dropped. */
	public long m_removalTS;

	public Object m_resourceObj;

	public long m_size;

	public ResourceCacheInfo(String id, String type, String filePath)
	{
		m_id = id;
		m_type = type;
		m_filePath = filePath;
	}
}
