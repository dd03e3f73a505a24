package jalvivex;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.server.ServiceHandler;
import intradoc.shared.PluginFilters;

public class SSStandardDocServiceHandler extends SSStandardServiceHandler
{
  public void addFiles() throws DataException, ServiceException
  {
    try
    {
      callStandardMethod("DocServiceHandler", "addFiles");
    }
    finally
    {
      // Always run the postAddFiles filter, even if the standard call failed.

      PluginFilters.filter("postAddFiles", m_workspace, m_binder, m_service);
    }
  }
}
