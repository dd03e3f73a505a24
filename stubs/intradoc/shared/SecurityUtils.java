/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.shared;

import java.util.Hashtable;
import java.util.Vector;

import intradoc.common.ServiceException;
import intradoc.data.DataResultSet;

/** Security-group checks of the server, plainly: administrators reach every group. */
public class SecurityUtils
{
	/**
	 * Fills groups with the security groups the user may reach with the given privilege
	 * (1 read, 2 write, 4 delete, 8 admin), and privilegedGroups with the same groups (group
	 * name mapped to itself). The groups are Public, Secure, the rows of the shared table
	 * SecurityGroups (first column) and the user's own dSecurityGroups.
	 */
	public static void determineGroupsAccessible(UserData user, int privilege, Vector groups, Hashtable privilegedGroups) throws ServiceException
	{
		if (user == null)
		{
			return;
		}
		Vector<String> candidates = new Vector<String>();
		candidates.addElement("Public");
		candidates.addElement("Secure");
		DataResultSet table = SharedObjects.getTable("SecurityGroups");
		if (table != null)
		{
			for (table.first(); table.isRowPresent(); table.next())
			{
				String g = table.getStringValue(0);
				if (!candidates.contains(g))
				{
					candidates.addElement(g);
				}
			}
		}
		String userGroups = user.getProperty("dSecurityGroups");
		if (userGroups != null)
		{
			for (String g : userGroups.split(","))
			{
				g = g.trim();
				if (g.length() > 0 && !candidates.contains(g))
				{
					candidates.addElement(g);
				}
			}
		}
		for (String group : candidates)
		{
			if (hasGroupAccess(user, group, privilege))
			{
				if (groups != null && !groups.contains(group))
				{
					groups.addElement(group);
				}
				if (privilegedGroups != null)
				{
					privilegedGroups.put(group, group);
				}
			}
		}
	}

	/** True when the user reaches the group with the privilege (stand-in plumbing). */
	public static boolean hasGroupAccess(UserData user, String group, int privilege)
	{
		if (user == null)
		{
			return false;
		}
		if (user.isAdmin() || group == null || group.length() == 0)
		{
			return true;
		}
		if (group.equalsIgnoreCase("Public") && privilege <= 1)
		{
			return true;
		}
		String userGroups = user.getProperty("dSecurityGroups");
		if (userGroups != null)
		{
			for (String g : userGroups.split(","))
			{
				if (g.trim().equalsIgnoreCase(group))
				{
					return true;
				}
			}
		}
		return false;
	}
}
