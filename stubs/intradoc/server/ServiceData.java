/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import java.util.Vector;

/**
 * A service definition: its name, its class (m_classID: "Service", "FileService",
 * "SearchService", "ArchiveService", "DocService", ...), the access level it requires
 * (1 read, 2 write, 4 delete, 8 admin; 0 none) and its actions in order.
 */
public class ServiceData
{
	public String m_name;

	public String m_classID;

	public int m_accessLevel;

	public Vector<Action> m_actionList = new Vector<Action>();

	public ServiceData()
	{
	}

	public void addAction(Action action)
	{
		m_actionList.addElement(action);
	}
}
