/*
 * Buffers log records in a single process-wide queue and drains them to their feedback backends
 * from an IntervalHeartbeat behavior, so callers of doLog do not wait on the backend.
 * addAsyncLoggingToHeartbeat reads the delay and disable properties and installs the shared
 * AsyncLoggingBehavior in the static field. It then either schedules the one-second draining
 * behavior at once or first schedules a one-off SimpleDelayBehavior that does so later. Until that
 * static field is set, and whenever async logging is disabled or immediate output is forced, doLog
 * writes straight to the backend. flush drains the queue on the calling thread.
 */
package com.dorratra.util.feedback;

import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.backend.IFeedbackBackend;
import com.dorratra.util.feedback.backend.NativeFeedbackBackendRegistry;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.resource.IResource;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;

public class AsynchFeedbackChannel extends ABufferedApplicationFeedbackChannel
                                implements IAsynchFeedbackChannel {

    /**
     * Handle returned by the heartbeat for the draining behavior; removeAsyncLoggingFromHeartbeat
     * passes it back to remove that behavior.
     */
    private IRegisteredBehavior fAsyncLoggingBehavior;
    /**
     * Set only by the channel whose addAsyncLoggingToHeartbeat call installed the shared behavior;
     * it stays null on any other channel, so their remove call does nothing.
     */
    private IntervalHeartbeat fAsyncLoggingHeartbeat;

    public static final String kDisableAsyncLoggingKey = "com.dorratra.introscope.disableAsyncLogging";
    public static final String kDelayLoggingKey        = "com.dorratra.introscope.delayLoggingInMillis";
    private static final int kLoggingIntervalInMillis = 1000; // 1 second

    /**
     * Maximum queued messages per drain; starts at 50000 and can be replaced by the
     * AsyncLoggingBehavior static initializer.
     */
    private static long floggingClamp = 50000;
    /**
     * Static, so every channel in the class loader feeds one queue; the first successful
     * addAsyncLoggingToHeartbeat call sets it, and nothing shown clears it.
     */
    private static AsyncLoggingBehavior sAsyncLoggingBehavior = null;
    private static boolean sShouldLogAsync = true;

    private IConfigurationListener listener;

    public AsynchFeedbackChannel(String applicationName) {
        super(applicationName);
    }

    public AsynchFeedbackChannel(String applicationName, String defaultOutputTarget) {
        super(applicationName, /* defaultLevel */ null, defaultOutputTarget);
        fAsyncLoggingBehavior = null;
    }

    public final void setConfiguration(ConfigurationWatcher watcher, IResource configurationResource) {
       
        // Replaces the inherited backend with the registry's native one and registers a listener
        // built by that backend, so this overload must run before records need that backend.
        fBackend = NativeFeedbackBackendRegistry.getInstance().getNativeFeedbackBackend();
        listener = fBackend.createConfigurationListener(configurationResource);
        watcher.addConfigurationListener(listener);
    }
    
    
    /**
     * Registers the caller's listener and leaves fBackend unchanged.
     */
    public final void setConfiguration(ConfigurationWatcher watcher, IResource configurationResource,IConfigurationListener listener) {                
        watcher.addConfigurationListener(listener);
    }

    /**
     * Flushes any logs currently in the buffer.
     */
    public void flush()
    {
        // Drains the queue on the caller's thread. Does nothing until the shared behavior is
        // installed by addAsyncLoggingToHeartbeat.
        if (sAsyncLoggingBehavior != null) {
            // Runs the same snapshot-and-write pass the heartbeat runs, with the current time as
            // the timestamp.
            sAsyncLoggingBehavior.ITimestampedRunnable_execute(System.currentTimeMillis());
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.feedback.IAsynchFeedbackChannel#addAsyncLoggingToHeartbeat(com.dorratra.util.heartbeat.IntervalHeartbeat)
     */
    public void addAsyncLoggingToHeartbeat(IntervalHeartbeat heartbeat)
    {
    	
        Assertion.wilyAssert(heartbeat != null);
        
    	long loggingDelayInMillis = 0;
        // A missing property leaves the delay at 0; a non-numeric value is warned about and also
        // leaves 0, so the behavior is scheduled immediately.
        try {
          String delayString = System.getProperty(kDelayLoggingKey);
          if (delayString!=null) {
              loggingDelayInMillis = Long.parseLong(delayString);
          }
        } catch (NumberFormatException e) {
            warn("Invalid numeric value for property " + kDelayLoggingKey + ", ignoring");
        } catch (Exception e) {
            error("setLoggingHeartbeat", e);
        }

        String disableAsyncLoggingStr = null;
        try
        {
            disableAsyncLoggingStr = System.getProperty(kDisableAsyncLoggingKey);
        }
        catch (RuntimeException re)
        {
            error("setLoggingHeartbeat", re);
        }
        // Boolean.parseBoolean returns false for null and for anything but a case-insensitive
        // "true", so async logging stays on unless the property is exactly true in some casing.
        boolean shouldLogAsync = !Boolean.parseBoolean(disableAsyncLoggingStr);

        // Built outside the lock; if another channel already installed a behavior this instance is
        // simply dropped.
        AsyncLoggingBehavior loggingBehavior = new AsyncLoggingBehavior(fBackend);

        // loggingBehavior and shouldLogAsync are set together under the channel lock
        synchronized(getFeedbackChannelLock())
        {
            // A second call, from this or any other channel, changes nothing and leaves this
            // channel's heartbeat fields unset.
            if(sAsyncLoggingBehavior != null) {
                warn("Async Logging Behavior already set.");
                return;
            }
            sShouldLogAsync = shouldLogAsync;
            // When disabled the static behavior stays null, so doLog writes directly and a later
            // call will re-read the properties.
            if(!sShouldLogAsync) {
                debug("Async Logging Disabled");
                return;
            }
            // Once this is set doLog starts queueing, even in the delayed case where draining is
            // not scheduled yet; flush can empty the queue meanwhile.
            sAsyncLoggingBehavior = loggingBehavior;
        }

        fAsyncLoggingHeartbeat = heartbeat;

        // Example: with delayLoggingInMillis=5000 the else branch adds a one-off behavior with a
        // 5000 ms delay, and the draining behavior and setShouldBuffer(false) happen only when it
        // fires.
        if (loggingDelayInMillis <= 0) 
        {
            doAddAsyncLoggingToHeartbeat(heartbeat);
            setShouldBuffer(false);
        }
        else
        {
            SimpleDelayBehavior behavior = new SimpleDelayBehavior(this, heartbeat);
            heartbeat.addBehavior(
                    behavior,
                    "Async Logging Delay",
                    true,
                    loggingDelayInMillis,
                    false,
                    1);
        }
    }

    private void doAddAsyncLoggingToHeartbeat(IntervalHeartbeat heartbeat) 
    {
        // Schedules the shared queue-draining behavior with kLoggingIntervalInMillis as its
        // interval.
        fAsyncLoggingBehavior = fAsyncLoggingHeartbeat.addBehavior(
                sAsyncLoggingBehavior,
                "Async Logging",
                true,
                kLoggingIntervalInMillis,
                false);
    }

    public void removeAsyncLoggingFromHeartbeat()
    {
        try {
            if(fAsyncLoggingHeartbeat != null) {
                fAsyncLoggingHeartbeat.removeBehavior(fAsyncLoggingBehavior);
            }
        } catch (ThreadDeath td){
            throw td;
        } catch (Throwable e) {
        	//ignore
        }
    }

    protected void doLog(
        SeverityLevel severity,
        Module module,
        String message,
        Throwable t,
        boolean forceImmediate) {
        // A null message is replaced by a newline so queued and direct records always carry a
        // string.
        if (message == null){
            message = "\n";
        }

        Object actualLogger = getActualLogger(module);       
        // queue the message for the async logging behavior unless immediate
        // logging is requested or async logging is not active
        if (!forceImmediate && sAsyncLoggingBehavior != null && sShouldLogAsync){
            sAsyncLoggingBehavior.log(fBackend, actualLogger, severity, message, t);
        }
        else {
            fBackend.log(actualLogger, severity, message, t);
        }
    }

    /**
     * One queued record; fBackend is not set by the constructor but assigned by
     * AsyncLoggingBehavior.log before the record is queued.
     */
    private static class LogInfo
    {
        public static final LogInfo[] kZeroLengthArray = new LogInfo[0];
        private Object fLogger;
        private IFeedbackBackend fBackend;
        private SeverityLevel fSeverity;
        private String fMessage;
        private Throwable fThrowable;

        public LogInfo(Object logger, SeverityLevel severity, String message, Throwable t)
        {
            super();
            fLogger = logger;
            fSeverity = severity;
            fMessage = message;
            fThrowable = t;
        }

        public Object getLogger()
        {
            return fLogger;
        }

        public SeverityLevel getSeverity()
        {
            return fSeverity;
        }

        public String getMessage()
        {
            return fMessage;
        }

        public Throwable getThrowable()
        {
            return fThrowable;
        }
    }

    /**
     * One-off heartbeat behavior for the delayed case: when run it installs the draining behavior
     * and calls setShouldBuffer(false) on the owning channel.
     */
    private static class SimpleDelayBehavior implements ITimestampedRunnable {

        private IntervalHeartbeat fHeartbeat;
        private AsynchFeedbackChannel fParent;

        public SimpleDelayBehavior(AsynchFeedbackChannel parent, IntervalHeartbeat heartbeat) {
            fParent = parent;
            fHeartbeat = heartbeat;
        }

        public void ITimestampedRunnable_execute(long nowInMillis) 
        {
            fParent.doAddAsyncLoggingToHeartbeat(fHeartbeat);
            fParent.setShouldBuffer(false);
        }
    }
    
    /**
     * Queue shared by all channels; log appends under the fLogs lock and
     * ITimestampedRunnable_execute drains it.
     */
    private static class AsyncLoggingBehavior implements ITimestampedRunnable {

        private final IFeedbackBackend fBackend;
        ArrayList<LogInfo> fLogs = new ArrayList<LogInfo>();
        static {
        	// Runs once, on first use of this class, and overwrites the outer clamp only with a
        	// positive parsed value; any parse failure keeps 50000.
        	try{
	        	String loggingClamp = System.getProperty("wily.AsyncLoggingClamp");
	            if(loggingClamp != null)
	            {
	                long asyncLoggingClamp = Long.parseLong(loggingClamp);
	                if(asyncLoggingClamp > 0)
	                {
	                    floggingClamp = asyncLoggingClamp;
	                }
	            }
        	} catch (Exception e) {
        		//leave the clamp to the default value
        	}
        }
        
        /**
         * Static count of records queued since the last drain, including the clamp warning;
         * guarded by the fLogs lock.
         */
        static int loggingCount = 0;

        AsyncLoggingBehavior(IFeedbackBackend backend) {
            super();
            fBackend = backend;
        }

        public void ITimestampedRunnable_execute(long nowInMillis) {
            LogInfo[] logs = null;
            
        	// Takes a snapshot and clears the queue under the lock, then writes outside it, so
        	// threads calling log are not blocked by slow backend output; resetting the count
        	// reopens the queue.
        	synchronized (fLogs) {
                  logs = fLogs.toArray(LogInfo.kZeroLengthArray);
                  fLogs.clear();
                  loggingCount = 0;
            }

            if (logs == null) {
                return;
            }
            
            // Each record is written through the backend stored on it when it was queued.
            for (LogInfo log : logs) {
                    log.fBackend.log(log.getLogger(), log.getSeverity(), log.getMessage(), log.getThrowable());
            }
        }

        public void log(IFeedbackBackend backend, Object logger, SeverityLevel severity, String message, Throwable t) {
        	
            Assertion.wilyAssert(logger != null, "null logger in AsyncLoggingBehavior.log");
            LogInfo logInfo = new LogInfo(logger,severity,message,t);
            // written by the backend that made its logger: a channel takes up a backend registered later (the agent's
            // CoreCommonService registers the logback backend) while this behavior keeps the one it was made with
            logInfo.fBackend = backend;
            synchronized (fLogs) {
                // Accept messages up to the clamp, then queue a single warning.
            	// synchronized (fLogs) keeps loggingCount and fLogs.add in sync
                if (loggingCount < floggingClamp) {
                    fLogs.add(logInfo);
                    loggingCount++;
                }
                // Example with a clamp of 50000: the 50000th message raises the count to 50000,
                // this adds one warning and makes it 50001, so later messages match neither test
                // and are dropped until the next drain.
                if(loggingCount == floggingClamp)  {
                    SeverityLevel sevLevel = SeverityLevel.getLevelByName("WARN");
                    String clampMessage = "The clamp limit of " + floggingClamp + " messages has been " +
                            "reached in the asynchronous logging queue. No more new log messages will be added.";
                    Throwable throwable = new Throwable("Clamp limit reached");
                    LogInfo clampLogInfo = new LogInfo(logger, sevLevel, clampMessage, throwable);
                    clampLogInfo.fBackend = backend;
                    fLogs.add(clampLogInfo);
                    loggingCount++;
                }
            }



        }  // end log

    } // end AsyncLoggingBehavior

}
