/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

/** User profile folders (under data/users/profiles/). */
public class UserProfileManager
{
	/** The absolute profile folder of a user: data/users/profiles/, its first two characters (lower case), the name (lower case), with a trailing slash. */
	public static String makeUserProfileDirectoryNameEx(String userName)
	{
		if (userName == null)
		{
			return null;
		}
		String name = userName.toLowerCase();
		String prefix = name.length() >= 2 ? name.substring(0, 2) : name;
		return DirectoryLocator.getDir("DataDir") + "users/profiles/" + prefix + "/" + name + "/";
	}
}
