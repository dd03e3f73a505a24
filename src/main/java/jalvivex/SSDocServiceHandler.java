package jalvivex;

import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataException;
import intradoc.server.DocServiceHandler;

/**
 * SSDocServiceHandler is the customized object for executing document related
 * services. This customization traps calls to makeNewRevClass() to only
 * increment the revision class if the service call indicates to increment it
 * (the local value incrementRevClassID, which defaults to true).
 */
public class SSDocServiceHandler extends DocServiceHandler
{
	public void makeNewRevClass()
		throws ServiceException, DataException
	{
		// A missing incrementRevClassID counts as true. Only an explicit false skips creating a
		// new revision class.
		boolean doIncrement = StringUtils.convertToBool(m_binder.getLocal("incrementRevClassID"), true);
		if (!doIncrement)
		{
			return;
		}
		super.makeNewRevClass();
	}
}
