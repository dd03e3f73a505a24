/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

/** User profile folders (under data/users/profiles/). */
public class UserProfileManager
{
	/** The profile folder name of a user: its first two characters (lower case) / the name (lower case). */
	public static String makeUserProfileDirectoryNameEx(String userName)
	{
		if (userName == null)
		{
			return null;
		}
		String name = userName.toLowerCase();
		String prefix = name.length() >= 2 ? name.substring(0, 2) : name;
		return prefix + "/" + name;
	}
}
