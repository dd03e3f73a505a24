package jalvivex;

import intradoc.common.ServiceException;

/**
 * Exception for a JalviVex site operation that fails because of a site lock.
 *
 */
public class SSSiteLockServiceException
  extends ServiceException
{
  public SSSiteLockServiceException(String strMessage, Throwable cause)
  {
    super(strMessage, cause);
  }
}
