/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import intradoc.data.DataResultSet;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;

/**
 * The users of the server. "sysadmin" is the administrator; other users come from the shared
 * table Users (dName, dFullName, dEmail, isAdmin, dSecurityGroups) when listed there, else are
 * plain users of group Public.
 */
public class UserStorage
{
	public static UserData getUserData(String name)
	{
		if (name == null || name.length() == 0)
		{
			return null;
		}
		UserData user = new UserData(name);
		if (name.equals("sysadmin"))
		{
			user.setProperty("dFullName", "System Administrator");
			user.setProperty("isAdmin", "1");
			user.setProperty("dUserType", "local");
		}
		DataResultSet users = SharedObjects.getTable("Users");
		if (users != null && users.getNumFields() > 0)
		{
			for (users.first(); users.isRowPresent(); users.next())
			{
				if (name.equals(users.getStringValue(0)))
				{
					for (int i = 0; i < users.getNumFields(); i++)
					{
						user.setProperty(users.getFieldName(i), users.getStringValue(i));
					}
					break;
				}
			}
		}
		return user;
	}
}
