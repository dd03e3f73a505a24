/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

/** An error of a service; m_errorCode holds the code given (-1 when none was). */
public class ServiceException extends Exception
{
	public int m_errorCode = -1;

	public ServiceException(String msg)
	{
		super(msg);
	}

	public ServiceException(int errorCode, String msg)
	{
		super(msg);
		m_errorCode = errorCode;
	}

	public ServiceException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public ServiceException(Throwable cause)
	{
		super((cause == null) ? null : cause.getMessage(), cause);
	}
}
