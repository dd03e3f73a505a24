/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataException;

/** The server's document (check-in) handler. */
public class DocServiceHandler extends ServiceHandler
{
	public DocServiceHandler()
	{
	}

	/** Gives a new revision class id: local dRevClassID = dID when the binder has none. */
	public void makeNewRevClass() throws DataException, ServiceException
	{
		if (m_binder != null && m_binder.getLocal("dRevClassID") == null)
		{
			String id = m_binder.getLocal("dID");
			if (id != null)
			{
				m_binder.putLocal("dRevClassID", id);
			}
		}
	}
}
