/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

/** A monitor of a subject: checkForChange is polled; handleChange runs when it reports a change. */
public interface SubjectEventMonitor
{
	boolean checkForChange(String subject, long currentTime);

	void handleChange(String subject, boolean isChanged, long previousTime, long currentTime);
}
