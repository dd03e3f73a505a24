/*
 * Runs a named standard service method, either through the service's own doCodeEx hook or through
 * a separately created handler object. An environment value named SSServiceClassFor plus the
 * method name picks that handler class and skips doCodeEx; otherwise doCodeEx is tried first,
 * falling back to the given class.
 */
package jalvivex;

import intradoc.common.ClassHelper;
import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.server.ServiceHandler;
import intradoc.shared.ComponentClassFactory;
import intradoc.shared.SharedObjects;

public class SSStandardServiceHandler extends ServiceHandler
{
  protected void callStandardMethod(String serviceClass, String methodName)
    throws DataException, ServiceException
  {
    // An environment setting may name the handler class to use for this method.

    String handler = SharedObjects.getEnvironmentValue("SSServiceClassFor" + methodName);

    // With no override, the service's doCodeEx(String, ServiceHandler) is tried with the method
    // name and this handler.
    if (handler == null || handler.length() == 0)
    {
      try
      {
        // Call the appropriate doCode method

        SSClassHelper ch = new SSClassHelper();
        ch.setObject(m_service);
        ch.initWithoutInstatiate(m_service.getClass().getName());

        Class[] parameters = new Class[2];

        parameters[0] = Class.forName("java.lang.String" );
        parameters[1] = Class.forName("intradoc.server.ServiceHandler");

        Object[] args = new Object[2];

        args[0] = methodName;
        args[1] = this;

        if (ch.hasMethod("doCodeEx", parameters, args))
        {
          ch.invoke("doCodeEx", parameters, args);

          // Returning here skips the fallback, so a handler object is built only when doCodeEx is
          // absent or a parameter class fails to load.
          return;
        }
      }
      catch( ClassNotFoundException e )
      {
        e.printStackTrace();
      }
    }
    else
    {
      serviceClass = handler;
    }

    if (serviceClass != null)
    {
      String qualifiedServiceClass;
      // A bare name such as DocServiceHandler becomes intradoc.server.DocServiceHandler, while
      // dotted names are kept as given.
      if (serviceClass.indexOf(".") < 0)
      {
        qualifiedServiceClass = "intradoc.server." + serviceClass;
      }
      else
      {
        qualifiedServiceClass = serviceClass;
      }

      Object serviceObject = ComponentClassFactory.createClassInstance(
          serviceClass, qualifiedServiceClass, "!csServiceHandlerError");

      SSClassHelper ch = new SSClassHelper();
      ch.setObject(serviceObject);
      ch.initWithoutInstatiate(serviceObject.getClass().getName());

      try
      {
        // The new handler receives the current service through init before executeAction runs the
        // method.
        ch.invoke("init", new Class[]{Class.forName("intradoc.server.Service")},
            new Object[]{m_service});
        ch.invoke("executeAction",
            new Class[]{Class.forName("java.lang.String")}, new Object[]{methodName});
      }
      catch( ClassNotFoundException e )
      {
        e.printStackTrace();
      }
    }
  }

}
