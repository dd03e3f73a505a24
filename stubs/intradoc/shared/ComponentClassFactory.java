/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.shared;

/** Creates the server's (overridable) classes by name. */
public class ComponentClassFactory
{
	/**
	 * Instantiates defaultClass (or name when no default class is given) with its no-arg
	 * constructor; null when neither names a class that can be created.
	 */
	public static Object createClassInstance(String name, String defaultClass, String errMsg)
	{
		String className = defaultClass;
		if (className == null || className.length() == 0)
		{
			className = name;
		}
		if (className == null || className.length() == 0)
		{
			return null;
		}
		try
		{
			return Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Throwable t)
		{
			System.out.println("Unable to create class " + className + ": " + t + (errMsg != null ? " (" + errMsg + ")" : ""));
			return null;
		}
	}
}
