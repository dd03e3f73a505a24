/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.resource.ResourceUtils;

/**
 * The server's collections (folders of documents), plainly: each collection is the file
 * &lt;vault&gt;/~collections/&lt;dCollectionID&gt;.hda whose LocalData holds dCollectionID,
 * dCollectionName, dParentCollectionID (none for a top collection), optionally dCollectionMark
 * and security fields; the component keeps its own ss_* properties in the same file. A request
 * names a collection by dCollectionID (hasCollectionID) or by dCollectionMark (hasCollectionMark).
 */
public class CollectionServiceHandler extends ServiceHandler
{
	protected static final String[] COLUMNS = { "dCollectionID", "dCollectionName", "dParentCollectionID", "dCollectionMark" };

	/** COLLECTION_GET_COLLECTIONS: the child collections of the named collection → result set COLLECTIONS. */
	public void getCollections() throws DataException, ServiceException
	{
		String parentId = findCollection().getLocal("dCollectionID");
		DataResultSet rset = new DataResultSet(COLUMNS);
		for (DataBinder collection : readAll())
		{
			if (parentId.equals(collection.getLocal("dParentCollectionID")))
			{
				Vector<String> row = new Vector<String>();
				for (String column : COLUMNS)
				{
					String value = collection.getLocal(column);
					row.addElement(value == null ? "" : value);
				}
				rset.addRow(row);
			}
		}
		m_binder.addResultSet("COLLECTIONS", rset);
	}

	/** COLLECTION_INFO: the named collection's fields (not the component's ss_* ones) → locals. */
	public void getCollectionInfo() throws DataException, ServiceException
	{
		DataBinder collection = findCollection();
		for (Object key : collection.getLocalData().keySet())
		{
			String name = (String)key;
			if (!name.startsWith("ss_"))
			{
				m_binder.putLocal(name, collection.getLocal(name));
			}
		}
	}

	protected DataBinder findCollection() throws ServiceException
	{
		boolean byId = "true".equals(m_binder.getLocal("hasCollectionID"));
		String key = byId ? "dCollectionID" : "dCollectionMark";
		String value = m_binder.getLocal(key);
		if (byId || "true".equals(m_binder.getLocal("hasCollectionMark")))
		{
			for (DataBinder collection : readAll())
			{
				if (value != null && value.equals(collection.getLocal(key)))
				{
					return collection;
				}
			}
		}
		throw new ServiceException("!csCollectionNotFound," + value);
	}

	/** All collections, in file name order. */
	protected static List<DataBinder> readAll() throws ServiceException
	{
		String dir = DirectoryLocator.getVaultDirectory() + "~collections/";
		String[] names = new File(dir).list();
		List<DataBinder> result = new ArrayList<DataBinder>();
		if (names != null)
		{
			Arrays.sort(names);
			for (String name : names)
			{
				DataBinder binder = new DataBinder();
				if (name.endsWith(".hda") && ResourceUtils.serializeDataBinder(dir, name, binder, false, false)
					&& binder.getLocal("dCollectionID") != null)
				{
					result.add(binder);
				}
			}
		}
		return result;
	}
}
