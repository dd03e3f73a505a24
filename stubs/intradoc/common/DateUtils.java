/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import java.util.Calendar;
import java.util.Date;

/** Date helpers. */
public class DateUtils
{
	/** Now minus the number of days (0 gives now). */
	public static Date getDateXDaysAgo(int days)
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -days);
		return cal.getTime();
	}
}
