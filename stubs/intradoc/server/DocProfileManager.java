/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import intradoc.shared.SharedObjects;

/** Content profiles: the trigger field (env DpTriggerField), or null when none. */
public class DocProfileManager
{
	public static String getTriggerField()
	{
		String field = SharedObjects.getEnvironmentValue("DpTriggerField");
		return (field == null || field.length() == 0) ? null : field;
	}
}
