package jalvivex;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.FilterImplementor;
import intradoc.shared.SharedObjects;

import java.util.Vector;

/**
 * Implementation class for the JalviVex URL mapping solution.
 *
 */

public class SSUrlMapFilter implements FilterImplementor
{
  static public String IDC_AUTH_EXTRA_REQUEST_PARAMS = "IdcAuthExtraRequestParams";
  static public String SS_ORIGINAL_URL = "ssoriginalurl";

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    ResultSet[] resultSetArray = SSUrlMap.getUrlMaps(ws);

    DataResultSet folderMap = (DataResultSet)resultSetArray[0];
    DataResultSet domainMap = (DataResultSet)resultSetArray[1];

    SSUrlMap.removePorts(domainMap);

    binder.addResultSet("ssDomainMap", domainMap);
    binder.addResultSet("ssFolderMap", folderMap);

    String environmentList = SharedObjects.getEnvironmentValue("SSWebFilterIgnoreList");
    if (environmentList == null )
    {
      environmentList = "";
    }
    binder.putLocal("SSWebFilterIgnoreList",environmentList);

    // Flag for conditional processing of URLs after mapping

    binder.putLocal("CHECK_PROCESS_URLS_POST_MAP", "1");

    // Also inject the relative "HttpRelativeWebRoot" value.

    binder.putLocal("HttpRelativeWebRoot", DocumentPathBuilder.getRelativeWebRoot());

    // Add the ssoriginalurl param to the extra request params, parsing the
    // existing list (',' separated, '^' escaped) so it is only added once.

    Vector alreadyUsedParam = StringUtils.parseArray(
      binder.getLocal(IDC_AUTH_EXTRA_REQUEST_PARAMS), ',', '^');
    if (!alreadyUsedParam.contains(SS_ORIGINAL_URL))
    {
      alreadyUsedParam.addElement(SS_ORIGINAL_URL);
      String newParam = StringUtils.createString(alreadyUsedParam, ',', '^');
      binder.putLocal(IDC_AUTH_EXTRA_REQUEST_PARAMS, newParam);
    }

    return CONTINUE;
  }
}
