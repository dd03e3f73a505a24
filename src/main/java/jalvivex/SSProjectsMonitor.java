/*
 * Registers Site Studio's change monitors with SubjectManager when an instance is constructed.
 * Each anonymous SubjectEventMonitor pairs checkForChange with handleChange. checkForChange polls
 * a cheap signal, such as a file timestamp, elapsed time or a change counter, and records the
 * value it saw. handleChange creates a new Service, fetches the "jalvivex.SSServiceHandler"
 * handler, calls init on it with that service and then runs the matching refresh. The
 * project-change monitor shares its last-seen timestamp with SSHierarchyServiceHandler through a
 * static field. The auto-checkin and URL-map monitors are registered only when not running as a
 * standalone application.
 */
package jalvivex;

import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataException;
import intradoc.server.Service;
import intradoc.server.SubjectEventMonitor;
import intradoc.server.SubjectManager;
import intradoc.shared.SharedObjects;

import java.io.File;

/**
 * Registers the Site Studio subject monitors.
 */
public class SSProjectsMonitor
{
	/**
	 * Subject names used as keys at registration; each constant goes with exactly one monitor
	 * built below.
	 */
	static final String SUBJECT_PROJECT_CHANGE = "ss_projectchange";
    static final String SUBJECT_AUTO_CHECKIN = "ss_autocheckin";
    static final String SUBJECT_STOP_START = "ss_stopstart";
    static final String SUBJECT_URLMAP_CHANGE = "ss_urlmapchange";
    static final String SUBJECT_ON_DEMAND_CHANGE = "ss_ondemand";
  
	SSProjectsMonitor()
	  throws ServiceException, DataException
	{
		SubjectEventMonitor projectChangeMonitor = new SubjectEventMonitor()
		{
			// The path is resolved once, when the monitor object is created, not on each poll.
			String m_changeFilePath = SSHierarchyServiceHandler.getChangeFilePath();
			public boolean checkForChange( String subject, long curDT)
			{
				boolean isNeedNotify = false;
				File changeFile = null;
				try
				{
					changeFile = new File( m_changeFilePath);
					// File.lastModified returns 0 when the file is absent or cannot be read, so a
					// missing change file shows up as 0 here.
					long currentTime = changeFile.lastModified();
					// Besides verbose mode, the comparison is traced whenever either timestamp is
					// zero or less, as when the file is missing or no write time has been recorded
					// yet.
					if (SystemUtils.m_verbose || currentTime <= 0 || SSHierarchyServiceHandler.m_lastProjectWriteTime <= 0)
					  SystemUtils.trace( "jalvivex-timestamps", "Comparing "+ m_changeFilePath+ " Timestamps: "+ SSHierarchyServiceHandler.m_lastProjectWriteTime+ " to "+ currentTime);
					// The last-seen time is a static on SSHierarchyServiceHandler, not a field of
					// this monitor, so any code that sets it changes whether this poll fires. Any
					// difference counts, including a timestamp that goes backward or drops to 0.
					if( SSHierarchyServiceHandler.m_lastProjectWriteTime != currentTime)
					{
						SystemUtils.trace( "jalvivex-timestamps", "Detected timestamp change with "+ m_changeFilePath+ " Timestamps: "+ SSHierarchyServiceHandler.m_lastProjectWriteTime+ " to "+ currentTime);
						// Recording the new time before returning means the next poll that sees
						// the same timestamp does not notify again.
						SSHierarchyServiceHandler.m_lastProjectWriteTime = currentTime;
						isNeedNotify = true;
					}
				}
				catch( SecurityException e )
				{
					// Only SecurityException, the exception that File.lastModified declares, is
					// caught here.
					System.out.println( "The change.dat file could not be read.  " + e.getMessage());
				}
				finally
				{
					changeFile = null;
				}
				
				return( isNeedNotify);
			}
			
			// this handles a change of the project change file
			public void handleChange( String subject, boolean didProjectsDatFileChange, long previousTime, long currentTime)
			{
				SSHierarchyServiceHandler serviceHandler = null;
				Service service;
				try
				{
					// A new Service is created for each change. If the handler lookup returns
					// null, nothing is done. Any exception is reported through SystemUtils.error
					// with a message key instead of being thrown.
					service = SSCommon.createService();
					serviceHandler = (SSServiceHandler) service.getHandler( "jalvivex.SSServiceHandler");
					if( null != serviceHandler)
					{
						serviceHandler.init( service);
						serviceHandler.handleProjectReloadMonitorChange( subject, didProjectsDatFileChange, previousTime, currentTime);
					}
				}
				catch (Exception e)
				{
					SystemUtils.error( e, "!csHandleChangeFailed");
				}
			}
		};

		SubjectEventMonitor autoCheckinMonitor = new SubjectEventMonitor()
		{
			// The interval is read in seconds from SSProjectAutoCheckinInterval and converted to
			// milliseconds. The default of 600 gives 600000 ms, and a setting of 30 gives 30000
			// ms.
			long m_checkIntervalMillis=
				SharedObjects.getEnvironmentInt( "SSProjectAutoCheckinInterval", 10 * 60) *1000; // 10 minutes by default
			// Starting from 0, the first poll fires as soon as curDT is larger than the interval.
			long m_lastCheckTime = 0;
			/**
			 * Examines what has changed in the system at the set interval
			 */
			public boolean checkForChange( String subject, long curDT)
			{
				boolean isNeedNotify = false;

				// if enough time passed, report a change
				if( (curDT - m_lastCheckTime) > m_checkIntervalMillis)
				{
					m_lastCheckTime = curDT;
					isNeedNotify = true;
				}
				return isNeedNotify;
			}
			
			// this handles the auto checkin of projects at regular intervals
			public void handleChange( String subject, boolean isDatFileChange, long ct, long nowDT)
			{
				SSHierarchyServiceHandler serviceHandler = null;
				Service service;
				// The auto-checkin work is skipped entirely when the second argument passed in is
				// true.
				if (!isDatFileChange)
				{
					try
					{
						service = SSCommon.createService();
						serviceHandler = (SSServiceHandler) service.getHandler( "jalvivex.SSServiceHandler");
						if( null != serviceHandler)
						{
							// process the changes - only if initialized ok
							serviceHandler.init( service);
							serviceHandler.handleAutoCheckinMonitorChange( subject, isDatFileChange, ct, nowDT);
						}
					}
					catch (Exception e)
					{
						SystemUtils.error( e, "!csHandleChangeFailed");
					}
				}
			}
		};
		
        SubjectEventMonitor stopStartMonitor = new SubjectEventMonitor()
        {
            // The starting value of -2 never equals the 0 that lastModified returns for a missing
            // file, so the first poll always notifies, even when the file does not exist.
            String m_changeFilePath = SSHierarchyServiceHandler.getTempProjectsPath() + "stopped_sites.hda";
            long m_changeFileLastModified = -2;

            public boolean checkForChange( String subject, long curDT)
            {
                boolean isNeedNotify = false;
                File changeFile = null;
                try
                {
                    changeFile = new File( m_changeFilePath);
                    long lastModified = changeFile.lastModified();
                    // Any difference notifies, including deletion of the file, when the value
                    // drops to 0.
                    if(  m_changeFileLastModified != lastModified)
                    {
                        m_changeFileLastModified = lastModified;
                        isNeedNotify = true;
                    }
                }
                catch( SecurityException e )
                {
                    System.out.println( "The stopped sites file could not be read.  " + e.getMessage());
                }
                finally
                {
                    changeFile = null;
                }
                
                return( isNeedNotify);
            }
            
            // this handles a change in the stopped sites .hda file
            public void handleChange( String subject, boolean didProjectsDatFileChange, long previousTime, long currentTime)
            {
                SSHierarchyServiceHandler serviceHandler = null;
                Service service;
                try
                {
                    service = SSCommon.createService();
                    serviceHandler = (SSServiceHandler) service.getHandler( "jalvivex.SSServiceHandler");
                    if( null != serviceHandler)
                    {
                        serviceHandler.init( service);
                        serviceHandler.handleStoppedProjectsChange();
                    }
                }
                catch (Exception e)
                {
                    SystemUtils.error( e, "!csHandlePauseResumeChangeFailed");
                }
            }
        };
 
        SubjectEventMonitor onDemandMonitor = new SubjectEventMonitor()
        {
            // Uses the same -2 sentinel as the stopped-sites monitor, so the first poll always
            // triggers a cache refresh.
            String m_onDemandFilePath = SSHierarchyServiceHandler.getTempProjectsPath() + "on_demand_sites.hda";
            long m_onDemandFileLastModified = -2;

            public boolean checkForChange( String subject, long curDT)
            {
                boolean isNeedNotify = false;
                File changeFile = null;
                try
                {
                    changeFile = new File( m_onDemandFilePath);
                    long lastModified = changeFile.lastModified();
                    if(  m_onDemandFileLastModified != lastModified)
                    {
                        m_onDemandFileLastModified = lastModified;
                        isNeedNotify = true;
                    }
                }
                catch( SecurityException e )
                {
                    System.out.println( "The on demand sites file could not be read.  " + e.getMessage());
                }
                finally
                {
                    changeFile = null;
                }
                
                return( isNeedNotify);
            }
            
            // this handles a change in the on demand sites cache .hda file
            public void handleChange( String subject, boolean didProjectsDatFileChange, long previousTime, long currentTime)
            {
                SSHierarchyServiceHandler serviceHandler = null;
                Service service;
                try
                {
                    service = SSCommon.createService();
                    serviceHandler = (SSServiceHandler) service.getHandler( "jalvivex.SSServiceHandler");
                    if( null != serviceHandler)
                    {
                        serviceHandler.init( service);
                        serviceHandler.refreshOnDemandSitesCache();
                    }
                }
                catch (Exception e)
                {
                    SystemUtils.error( e, "!csHandlePauseResumeChangeFailed");
                }
            }
        };
        
        SubjectEventMonitor urlMapMonitor = new SubjectEventMonitor()
        {
            // Starting at -1, the first poll notifies unless SSUrlMap's counter itself reads -1.
            protected int m_lastChangeNumber = -1;
            public boolean checkForChange( String subject, long curDT)
            {
                boolean isNeedNotify = false;

                // Only an in-memory counter is read on each poll; this monitor does no file
                // access.
                int changeNumber = SSUrlMap.getChangeNumber();
                if (m_lastChangeNumber != changeNumber)
                {
                    // detected url map change - set last change number and update caches
                    m_lastChangeNumber = changeNumber;
                    isNeedNotify = true;
                }
                return isNeedNotify;
            }
            
            // this handles a change in the url map table
            public void handleChange( String subject, boolean isChange, long ct, long nowDT)
            {
                // Work runs only when the flag is true. The URL map caches are rebuilt first and
                // the filter info updated second, both against the new service's workspace.
                if (isChange)
                {
                    Service service;
                    try
                    {
                        service = SSCommon.createService();
                        SSUrlMap.rebuildUrlMapCaches (service.getWorkspace());
                        SSUrlMap.updateFilterInfo (service.getWorkspace());
                    }
                    catch (Exception e)
                    {
                        SystemUtils.error( e, "!csHandleUrlMapChangeFailed");
                    }
                }
            }
        };

		// The three file-watching monitors are registered in every mode.
		SubjectManager.addSubjectMonitor( SUBJECT_PROJECT_CHANGE, projectChangeMonitor);
		SubjectManager.addSubjectMonitor( SUBJECT_STOP_START, stopStartMonitor);
		SubjectManager.addSubjectMonitor( SUBJECT_ON_DEMAND_CHANGE, onDemandMonitor);

		// monitors that should only run on a real (non-standalone) Content Server
		if ( !SSCommon.isStandAloneApplication())
		{
			SubjectManager.addSubjectMonitor( SUBJECT_AUTO_CHECKIN, autoCheckinMonitor);
		    SubjectManager.addSubjectMonitor( SUBJECT_URLMAP_CHANGE, urlMapMonitor);
		}
    }
}
