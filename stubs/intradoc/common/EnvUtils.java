/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

/** Facts about the runtime. */
public class EnvUtils
{
	/** Never the Microsoft VM here. */
	public static boolean isMicrosoftVM()
	{
		return false;
	}
}
