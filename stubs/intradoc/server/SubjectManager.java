/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subjects and their monitors. The server polls the monitors between requests
 * (checkMonitors): a monitor whose checkForChange reports a change, or whose subject was
 * notified since the last poll, gets handleChange (its flag true when the subject was notified).
 */
public class SubjectManager
{
	protected static Map<String, List<SubjectEventMonitor>> m_monitors = new LinkedHashMap<String, List<SubjectEventMonitor>>();

	protected static Set<String> m_notified = new HashSet<String>();

	protected static Map<String, Long> m_lastTimes = new LinkedHashMap<String, Long>();

	public static synchronized void addSubjectMonitor(String subject, SubjectEventMonitor monitor)
	{
		List<SubjectEventMonitor> list = m_monitors.get(subject);
		if (list == null)
		{
			list = new ArrayList<SubjectEventMonitor>();
			m_monitors.put(subject, list);
		}
		list.add(monitor);
	}

	public static synchronized void notifyChanged(String subject)
	{
		m_notified.add(subject);
	}

	/** True when a monitor is registered on the subject (stand-in plumbing). */
	public static synchronized boolean hasSubjectMonitor(String subject)
	{
		List<SubjectEventMonitor> list = m_monitors.get(subject);
		return list != null && !list.isEmpty();
	}

	/** Polls every monitor once (the server does this between requests; stand-in plumbing). */
	public static void checkMonitors()
	{
		Map<String, List<SubjectEventMonitor>> monitors;
		Set<String> notified;
		synchronized (SubjectManager.class)
		{
			monitors = new LinkedHashMap<String, List<SubjectEventMonitor>>();
			for (Map.Entry<String, List<SubjectEventMonitor>> e : m_monitors.entrySet())
			{
				monitors.put(e.getKey(), new ArrayList<SubjectEventMonitor>(e.getValue()));
			}
			notified = new HashSet<String>(m_notified);
			m_notified.clear();
		}
		long now = System.currentTimeMillis();
		for (Map.Entry<String, List<SubjectEventMonitor>> e : monitors.entrySet())
		{
			String subject = e.getKey();
			Long last = m_lastTimes.get(subject);
			long previous = last != null ? last.longValue() : 0;
			for (SubjectEventMonitor monitor : e.getValue())
			{
				boolean changed;
				try
				{
					changed = monitor.checkForChange(subject, now) || notified.contains(subject);
					if (changed)
					{
						monitor.handleChange(subject, notified.contains(subject), previous, now);
					}
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
			m_lastTimes.put(subject, Long.valueOf(now));
		}
	}
}
