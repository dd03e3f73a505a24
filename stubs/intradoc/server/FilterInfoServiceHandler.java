/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.resource.ResourceUtils;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

/**
 * The server's UPDATE_FILTER_INFO, plainly: gathers the information for the web-server filter
 * plugins (filter event updateFilterInfo) and, as the stand-in has no web-server plugin, records
 * what it was given in &lt;DataDir&gt;webfilter/filterinfo.hda.
 */
public class FilterInfoServiceHandler extends ServiceHandler
{
	public void updateFilterInfo() throws DataException, ServiceException
	{
		PluginFilters.filter("updateFilterInfo", m_workspace, m_binder, m_service);
		DataBinder record = new DataBinder();
		record.setLocalData(m_binder.getLocalData());
		for (String name : new String[] { "ssDomainMap", "ssFolderMap" })
		{
			if (m_binder.getResultSet(name) != null)
			{
				record.addResultSet(name, m_binder.getResultSet(name));
			}
		}
		ResourceUtils.serializeDataBinder(SharedObjects.getEnvironmentValue("DataDir") + "webfilter/", "filterinfo.hda", record, true, false);
	}
}
