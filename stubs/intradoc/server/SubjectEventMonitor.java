/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

/**
 * A monitor of a subject: checkForChange is polled; handleChange runs when it reports a change
 * or when the subject was notified (isNotified: true only in the latter case).
 */
public interface SubjectEventMonitor
{
	boolean checkForChange(String subject, long currentTime);

	void handleChange(String subject, boolean isNotified, long previousTime, long currentTime);
}
