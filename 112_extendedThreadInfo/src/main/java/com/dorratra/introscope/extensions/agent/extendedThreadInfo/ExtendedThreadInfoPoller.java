package com.dorratra.introscope.extensions.agent.extendedThreadInfo;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.event.AgentEventFactory;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.wilyassert.Assertion;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Extended functionality to collect thread metrics of the JVM (thread counts, per-thread details and stack traces)
 * and to report monitor deadlocks.
 * This extension uses the JDK ThreadMXBean for collecting thread statistics. 
 * If the Java virtual machine supports thread CPU time measurement, it is enabled when collection starts.
 */
public class ExtendedThreadInfoPoller implements ITimestampedRunnable {

	//module name for feedback
	private Module module = new Module(super.getClass().getSimpleName());

	//Introscope channel to show notifications, warnings, error messages (with stacktraces)
	private IModuleFeedbackChannel feedbackChannel;

	//Interface to functionality that an Agent must support in order to enable manager-side and agent-side APIs
	private IAgent agent;
	
	// the default monitoring bean contains a ThreadMXBean
	private ThreadMXBean tmxb;

	/**
	 * Property keys re-read on every configuration change. The four match and ignore keys are
	 * passed to getAndCondenseAllTrimmedIndexedProperties as prefixes.
	 */
	private static String INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_ENABLED = "introscope.agent.ext.extendedthread.enable";
	private static String INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_DETAILS_ENABLED = "introscope.agent.ext.extendedthread.details.enable";
	private static String INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_STACKTRACE_ENABLED = "introscope.agent.ext.extendedthread.stacktrace.enable";
	private static String INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_ERROR_DEADLOCK_ENABLED = "introscope.agent.ext.extendedthread.error.deadlock.enable";
	private static String INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_MATCH_THREADNAME_PREFIX = "introscope.agent.ext.extendedthread.match.threadname";
	private static String INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_MATCH_CANONICALNAME_PREFIX = "introscope.agent.ext.extendedthread.match.canonicalname";
	private static String INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_IGNORE_THREADNAME_PREFIX = "introscope.agent.ext.extendedthread.ignore.threadname";
	private static String INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_IGNORE_CANONICALNAME_PREFIX = "introscope.agent.ext.extendedthread.ignore.canonicalname";

	//defines if collection of thread info is enabled
	private boolean bIfExtendedThreadCollectionEnabled = false;

	//defines if collection of thread detail metrics is enabled
	private boolean bIfExtendedThreadDetailsReportingEnabled = false;

	//defines if stack trace info for every thread needs to be reported
	private boolean bIfExtendedThreadStackTraceReportingEnabled = false;
	
	//defines if extended thread dead lock error reporting is enabled
	private boolean bIfExtendedThreadDeadLockErrorReportingEnabled = true;

	/**
	 * Indicates whether or not the poller is started
	 */
	private boolean bIsExtendedThreadInfoPollerStarted = false;

	/**
	 * Every metric name and the deadlock event's resource start with this prefix.
	 */
	private static String EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX ="Extended Thread Info";

	/**
	 * A separator of components that make up metric name
	 * 
	 */
	private static char METRIC_PATH_SEPARATOR ='|';

	/**
	 * Configuration listener instance
	 */
	private IConfigurationListener configListener;

	/**
	 * This builder is shared by every name-building publish method. Each call must start and end
	 * with it empty, so these calls must run one at a time.
	 */
	private StringBuilder metricBuilder = new StringBuilder(512);

	/** 
	 *  This Set stores full metric path names for every general thread metric being collected.
	 *  The information is stored for quick unpublishing metrics from metric cache by giving the set of metric names as parameter
	 *  This cache is cleared whenever thread info collection is disabled
	 */ 
	private Set threadGeneralMetricNamesCache = new HashSet();

	/** 
	 *  This Set stores full metric path names for every thread metric being collected.
	 *  The information is stored for quick unpublishing metrics from metric cache by giving the set of metric names as parameter
	 *  This cache is cleared whenever thread details metric reporting is disabled
	 */ 
	private Set threadDetailsMetricNamesCache = new HashSet();

	/** 
	 *  This Set stores full metric path names for every thread stack trace being collected.
	 *  The information is stored for quick unpublishing metrics from metric cache by giving the set of metric names as parameter
	 *  This cache is cleared whenever stack trace metric reporting is disabled
	 */ 
	private Set threadStackTraceMetricNamesCache = new HashSet();

	/** 
	 *  This Set stores full metric path names for every deadlock metric being collected.
	 *  The information is stored for quick unpublishing metrics from metric cache by giving the set of metric names as parameter
	 *  This cache is cleared whenever deadlock error reporting is disabled
	 */ 
	private Set threadDeadLockMetricNamesCache = new HashSet();
	
	/**
	 * Default Constructor
	 */
	private ExtendedThreadInfoPoller(){}
	
	/**
	 * Constructor taking an an agent instance as a parameter. Starts the poller
	 * @param agent Instance representing Agent
	 */
	public ExtendedThreadInfoPoller(IAgent agent) {

		initialize(agent);
	}

	/**
	 * Initializes the poller. Starts the poller.
	 * @param agent Instance representing Agent
	 */
	private void initialize(IAgent agent){

		Assertion.wilyAssert(Assertion.gEnabled);
		this.agent = agent;
		this.feedbackChannel = agent.IAgent_getModuleFeedback();
		
		//init Matchers
		ThreadMatcher.getInstance().setFeedbackChannel(feedbackChannel);
		// Matchers are initialized before the listener is added, because onChange reads them.
		ThreadMatcher.getInstance().initMatchers();

		// The flag is set before the listener is added so that the first onChange is not ignored.
		bIsExtendedThreadInfoPollerStarted  = true;

		//listen to configuration changes
		this.configListener = new ExtendedThreadInfoConfigurationListener(this);
		agent.addConfigurationListener(configListener);
	}

	public void ITimestampedRunnable_execute(long timestamp)
	{
		try
		{	
			// tmxb is non-null only while this flag is true, and collectAndPublishStats relies on
			// that.
			if (bIfExtendedThreadCollectionEnabled)
			{
				collectAndPublishStats();
			}
		}
		catch (Exception e)
		{
			// Exception is caught before Throwable, so Errors reach the second handler. Neither
			// rethrows, so a failing tick does not propagate to the caller.
			feedbackChannel.error(module, "Exception: ", e);
		}
		catch (Throwable t)
		{
			feedbackChannel.error(module, "Thread Monitor Service has stopped because of an unexpected exception", t);
		}
	}

	/**
	 * Get thread metrics from the ThreadMXBean and the running threads and publish them to metric engine
	 */
	private void collectAndPublishStats()
	{
		// get to a list of ALL threads including the system ones:
		// move up the ThreadGroup ladder to the root group
		ThreadGroup tg;
		// The empty loop body climbs to the root ThreadGroup.
		for (tg = Thread.currentThread().getThreadGroup(); tg.getParent() != null; tg = tg.getParent());
		Thread[] ta = new Thread[tg.activeCount()];
		tg.enumerate(ta);
		// This holds every thread of this tick by id, matched or not, so deadlock reporting can
		// look up any thread.
		HashMap threadsMap = new HashMap();
		// Identifiers of the matched threads seen on this tick.
		Set seenThreadIdentifiers = new HashSet();
		// This snapshot fixes the set of threads for the tick. Threads started after this call are
		// first seen on the next tick. Its values may be zero-length arrays.
		Map allStackTracesMap = Thread.getAllStackTraces();

		//generic thread info metrics
		// Total number of threads created and also started since the Java virtual machine started.
		publishAverage(threadGeneralMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX, "Total created and started threads", tmxb.getTotalStartedThreadCount()); //long
		// Returns the current number of live threads including both daemon and non-daemon threads.         
		publishAverage(threadGeneralMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX, "Current thread count", tmxb.getThreadCount()); //int 
		// Returns the peak live thread count since the Java virtual machine started. 
		publishAverage(threadGeneralMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX, "Peak thread count", tmxb.getPeakThreadCount()); //int

		Iterator itr = allStackTracesMap.keySet().iterator();
		while(itr.hasNext()){
			Thread t = (Thread)itr.next();
			threadsMap.put(t.getId(), t);

			//now proceed if the thread is matching
			if (!ThreadMatcher.getInstance().match(t))
			{
				if (feedbackChannel.isVerboseEnabled(module))
				{
					feedbackChannel.verbose(module, new StringBuffer().append("Match for thread ").
							append(t.getName()).append(" is not found! Skipping...").toString());
				}
				//make sure we remove stats from the live registry and skip to the next
				unregisterThread(t);
				// Unmatched threads get no per-thread metrics. Any earlier ones under the same
				// name were dropped just above.
				continue; //next thread
			}
			// Register this thread as alive
			registerThread(t);
			seenThreadIdentifiers.add(getThreadIdentifier(t));

			if (bIfExtendedThreadDetailsReportingEnabled) {
				collectAndPublishMetricPerThread(t);
			}

			if (bIfExtendedThreadStackTraceReportingEnabled) {
				// Metrics are keyed by the sanitized thread name, not the id. Threads whose names
				// are equal after sanitizing share one metric name.
				collectAndPublishThreadStackTrace(getSafeName(t.getName()), (StackTraceElement[]) allStackTracesMap.get(t));
			}
		}

		// Threads registered earlier but not seen on this tick have ended.
		unregisterEndedThreads(seenThreadIdentifiers);

		// This runs after the loop because it needs threadsMap filled with every thread.
		if (bIfExtendedThreadDeadLockErrorReportingEnabled) { 
			collectAndPublishDeadLocks(threadsMap, allStackTracesMap);
		}
	}

	/**
	 * Collects and publishes information about per-thread.
	 * @param t Thread whose details are to be collected.
	 */
	private void collectAndPublishMetricPerThread(Thread t) { 
		//avoid GC from the following code, by reusing the String builders

		String threadName = getSafeName(t.getName());

		//---------priority(int)------------------------
		publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX, threadName, "Priority", t.getPriority());
		//---------threadId(long)------------------------
		publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX, threadName, "ID", t.getId());

		/*always check if the virtual machine supports cpu time measurement or not*/
		//---------cpu time(long)------------------------
		if (tmxb.isThreadCpuTimeSupported()) {
			// Both values are in nanoseconds. The JDK returns -1 if the thread is no longer alive
			// or CPU time measurement is disabled. The support check above avoids
			// UnsupportedOperationException.
			publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX, threadName, "Cpu time", tmxb.getThreadCpuTime(t.getId()));
			
			//---------user time(long)------------------------		
			publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX, threadName, "User time", tmxb.getThreadUserTime(t.getId()));
		}

		// This is null when the thread has ended since the snapshot, and those five metrics are
		// then skipped for this tick. Waited and blocked times are -1 unless thread contention
		// monitoring is enabled, and this class never enables it.
		ThreadInfo ti = tmxb.getThreadInfo(t.getId());
		if (ti != null){
			//---------waited time(long)------------------------		
			publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX, threadName, "Waited time", ti.getWaitedTime());
			//---------waited count(long)------------------------		
			publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX, threadName, "Waited count", ti.getWaitedCount());
			//---------blocked time(long)------------------------		
			publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX, threadName, "Blocked time", ti.getBlockedTime());
			//---------blocked count(long)------------------------		
			publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX, threadName, "Blocked count", ti.getBlockedCount());
			//---------Thread status(int)------------------------
			publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX, threadName, "Status", t.getState().ordinal());
		}
		
		//---------Canonical Name (string) ------------------------
		if (t.getClass().getCanonicalName() != null) {
			// The canonical name is null for anonymous and local classes, so such threads get no
			// Canonical Name metric.
			publish(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX, threadName, "Canonical Name", t.getClass().getCanonicalName());
		}
		//---------Package (string) ------------------------
		if (t.getClass().getPackage() != null) {
			// getPackage can be null, for example for classes in the default package.
			publish(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX, threadName, "Package", t.getClass().getPackage().getName());
		}
	}

	/**
	 * Publishes a string metric to an appropriate resource
	 * 
	 * @param cacheName set the full metric name is added to
	 * @param metricResourcePrefix resource prefix of the metric
	 * @param metricGroupPrefix metric group, e.g. the thread name
	 * @param metricName metric name
	 * @param value value to be published
	 */
	private void publish(Set cacheName, String metricResourcePrefix,
			String metricGroupPrefix, String metricName, String value) {

		// reuse the builder to form the full metric name
		metricBuilder.append(metricResourcePrefix).append(METRIC_PATH_SEPARATOR);
		// Full name format is "<prefix>|<group>:<metric>", for example "Extended Thread
		// Info|main:Priority". The name is recorded in the cache so it can be unpublished later.
		metricBuilder.append(metricGroupPrefix).append(':').append(metricName);
		String newName = metricBuilder.toString();
		publish(newName, value);

		//add metric to the cache
		cacheName.add(newName);

		// since the builder is reused we need to cleanup the buffer
		metricBuilder.delete(0, metricBuilder.length());
	}

	/**
	 * Publishes a metric to an appropriate resource
	 * 
	 * @param cacheName set the full metric name is added to
	 * @param metricResourcePrefix resource prefix of the metric
	 * @param metricGroupPrefix metric group, e.g. the thread name
	 * @param metricName metric name
	 * @param value value to be published
	 */
	private void publishAverage(Set cacheName, String metricResourcePrefix,
			String metricGroupPrefix, String metricName, long value) {

		// reuse the builder to form the full metric name
		metricBuilder.append(metricResourcePrefix).append(METRIC_PATH_SEPARATOR);
		metricBuilder.append(metricGroupPrefix).append(':').append(metricName);
		String newName = metricBuilder.toString();
		publishAverage(newName, value);

		//add metric to the cache
		cacheName.add(newName);

		// since the builder is reused we need to cleanup the buffer
		metricBuilder.delete(0, metricBuilder.length());
	}

	/**
	 * Publishes a metric to an appropriate resource
	 * 
	 * @param cacheName set the full metric name is added to
	 * @param metricResourcePrefix resource prefix of the metric
	 * @param metricGroupPrefix metric group, e.g. the thread name
	 * @param metricName metric name
	 * @param value value to be published
	 */
	private void publishAverage(Set cacheName, String metricResourcePrefix,
			String metricGroupPrefix, String metricName, int value) {

		// reuse the builder to form the full metric name
		metricBuilder.append(metricResourcePrefix).append(METRIC_PATH_SEPARATOR);
		metricBuilder.append(metricGroupPrefix).append(':').append(metricName);
		String newName = metricBuilder.toString();
		publishAverage(newName, value);

		//add metric to the cache
		cacheName.add(newName);

		// since the builder is reused we need to cleanup the buffer
		metricBuilder.delete(0, metricBuilder.length());
	}

	/**
	 * Publishes a metric directly under the resource
	 * 
	 * @param cacheName set the full metric name is added to
	 * @param metricResourcePrefix resource prefix of the metric
	 * @param metricName metric name
	 * @param value value to be published
	 */
	private void publishAverage(Set cacheName, String metricResourcePrefix,
			String metricName, long value) {

		// reuse the builder to form the full metric name
		metricBuilder.append(metricResourcePrefix).append(':').append(metricName);
		// Names without a group use ':' directly: "Extended Thread Info:Current thread count". The
		// int counts from the ThreadMXBean widen to long here, because this four-argument form
		// exists only for long.
		String newName = metricBuilder.toString();
		publishAverage(newName, value);

		//add metric to the cache
		cacheName.add(newName);

		// since the builder is reused we need to cleanup the buffer
		metricBuilder.delete(0, metricBuilder.length());
	}

	/**
	 * Creates metrics, if thread stack trace is enabled for that thread
	 * @param threadName String that contains thread name whose metrics are to be collected
	 */	
	private void collectAndPublishThreadStackTrace(String threadName, StackTraceElement[] stackTraceElement ) {

		// A zero-length trace publishes nothing, so no "at" metric is created for that thread on
		// this tick.
		if (stackTraceElement.length > 0) {
			StringBuilder strBld = new StringBuilder(1024);
			strBld.append(stackTraceElement[0].toString());
			for (int i=1; i<stackTraceElement.length; i++)
			{
				strBld.append("\n").append(stackTraceElement[i].toString());
			}	
			// Frames are joined with newlines under "Extended Thread Info|<thread>:at", for
			// example "Extended Thread Info|main:at". Each call adds a string to an every-event
			// accumulator.
			publish(threadStackTraceMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX, threadName, "at", strBld.toString());
		}
	}

	/**
	 * Creates metrics and events for the information about a particular deadlock if the option is enabled  
	 */	
	private void collectAndPublishDeadLocks(Map threadsMap, Map allStackTracesMap) {

		//without the ThreadMXBean there is no way to detect deadlocks
		if (tmxb != null) {

			// This returns null, not an empty array, when no thread is deadlocked. The count
			// metric then records 0 and no event is raised. Only object monitor deadlocks are
			// found, not deadlocks on ownable synchronizers.
			long[] deadLockedThreads = tmxb.findMonitorDeadlockedThreads();
			// Number of deadlocked threads
			publishAverage(threadDeadLockMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX, "Threads under a deadlock count", deadLockedThreads != null ? deadLockedThreads.length : 0L); //long
			if (deadLockedThreads != null) {
				//create an error message
				HashMap errorMap = new HashMap();
				StringBuilder errorMapKey = new StringBuilder(256);
				StringBuilder errorMapValue = new StringBuilder(256);
				//message constructed for Errors Detector notification
				StringBuilder threadsLockedErrorMessage = new StringBuilder(1024);

				threadsLockedErrorMessage.append("Deadlock detected affecting ");
				for (int i=0;i<deadLockedThreads.length;i++) {
					// Each getThreadInfo call takes a fresh snapshot, so the name, lock and owner
					// fields of one entry may come from different moments.
					threadsLockedErrorMessage.append(tmxb.getThreadInfo(deadLockedThreads[i]).getThreadName());
					threadsLockedErrorMessage.append(" (id:").append(deadLockedThreads[i]).append(')');					
					//first pair of errorMap: Thread name field
					errorMapKey.append("Thread ").append(tmxb.getThreadInfo(deadLockedThreads[i]).getThreadName());
					errorMapKey.append(" (id:").append(deadLockedThreads[i]).append(')');
					//first pair of errorMap: Thread name value
					errorMapValue.append("waiting for lock ").append(tmxb.getThreadInfo(deadLockedThreads[i]).getLockName()).append(')');
					errorMapValue.append(" owned by ").append(tmxb.getThreadInfo(deadLockedThreads[i]).getLockOwnerName()).append(" (id:");
					errorMapValue.append(tmxb.getThreadInfo(deadLockedThreads[i]).getLockOwnerId()).append(") ");
					errorMap.put(errorMapKey.toString(), errorMapValue.toString());
					// Only the value is cleared here. The key is kept because the second entry's
					// key is the first key plus " Stack trace". Both builders are emptied only
					// after the second put.
					errorMapValue.delete(0, errorMapValue.length());
					//ready with first pair
					//now form the second pair of the Error Map with stack trace of the Thread
					errorMapKey.append(" Stack trace");
					// The map keys were boxed from t.getId(). Long equality is by value, so a new
					// Long with the same id finds the entry. threadsMap holds every thread of this
					// tick, matched or not.
					Thread actualThread = (Thread)threadsMap.get(new Long(deadLockedThreads[i]));
					StackTraceElement[] stackTraceElement = (StackTraceElement[]) allStackTracesMap.get(actualThread);
					// In the event, frames are joined with ", " rather than newlines. A
					// zero-length trace becomes a text that names the thread instead.
					if (stackTraceElement.length > 0) {
						errorMapValue.append(stackTraceElement[0].toString());
						for (int x=1; x<stackTraceElement.length; x++)
						{
							errorMapValue.append(", ").append(stackTraceElement[x].toString());
						}	
					} else {
						errorMapValue.append("No stack trace available for Thread '").append(actualThread.getName()).append('\'');
					}
					errorMap.put(errorMapKey.toString(), errorMapValue.toString());
					errorMapKey.delete(0, errorMapKey.length());
					errorMapValue.delete(0, errorMapValue.length());
					//ready with second pair of extended thread info error map
					if (i < deadLockedThreads.length - 1) {
						threadsLockedErrorMessage.append(" and ");
					}
				}
				errorMap.put("Error Message", threadsLockedErrorMessage.toString());
				try {
					// The timestamp is wall-clock time at insertion, not the tick timestamp. A
					// deadlock that persists raises a new event and warning on every tick.
					AgentEventFactory.insertEvent(EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX, "ErrorSnapshot", new Date().getTime(), errorMap);
				} catch (AgentNotAvailableException e) {
					// A failed insert is only logged. The warning below is still written.
					feedbackChannel.error(module, e.toString());
				}
				feedbackChannel.warn(module, threadsLockedErrorMessage.toString());
			}
		}
	}

	/**
	 * get a "safe" name representation of a string. We need to change colons to
	 * underscore as colons are used in metric names. Also we need to convert
	 * the pipe since we use the pipe in the metric naming scheme to separate
	 * levels.
	 * 
	 * @param metricName
	 * @return the name with colons and pipes replaced by underscores
	 */
	private String getSafeName(String metricName)
	{
		String retVal = ""; //$NON-NLS-1$
		// The colon is escaped for the regex. Colons and pipes both become '_': "pool:1|w" becomes
		// "pool_1_w".
		retVal = metricName.replaceAll("\\:", "_"); //$NON-NLS-1$ //$NON-NLS-2$
		retVal = retVal.replaceAll("\\|", "_"); //$NON-NLS-1$ //$NON-NLS-2$
		return retVal;
	}

	/**
	 * Publishes a value to an appropriate resource
	 * @param metricName String that contains Metric name
	 * @param value Data to be published
	 */
	private void publishAverage (String metricName, int value)
	{
		DataAccumulatorFactory daf = agent.IAgent_getDataAccumulatorFactory();
		IIntegerAverageDataAccumulator da = daf.safeGetIntegerAverageDataAccumulator(metricName);
		da.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
	}

	/**
	 * Publishes a value to an appropriate resource
	 * @param metricName String that contains Metric name
	 * @param value Data to be published
	 */
	private void publishAverage (String metricName, long value)
	{
		DataAccumulatorFactory daf = agent.IAgent_getDataAccumulatorFactory();
		ILongAverageDataAccumulator da = daf.safeGetLongAverageDataAccumulator(metricName);
		da.ILongAggregatingDataAccumulator_recordDataPoint(value);
	}

	/**
	 * Publishes a value to an appropriate resource
	 * @param metricName String that contains Metric name
	 * @param value Data to be published
	 */
	private void publish (String metricName, long value)
	{
		DataAccumulatorFactory daf = agent.IAgent_getDataAccumulatorFactory();
		ILongCounterDataAccumulator da = daf.safeGetLongFluctuatingCounterDataAccumulator(metricName);
		da.ILongCounterDataAccumulator_setValue(value);
	}

	/**
	 * Publishes a value to an appropriate resource
	 * @param metricName String that contains Metric name
	 * @param value Data to be published
	 */
	private void publish (String metricName, String value)
	{
		DataAccumulatorFactory daf = agent.IAgent_getDataAccumulatorFactory();
		IStringEveryEventDataAccumulator iseeda = daf.safeGetStringEveryEventDataAccumulator(metricName);
		iseeda.IStringEveryEventDataAccumulator_addString(value);
	}

	/**
	 * Publishes a value to an appropriate resource
	 * @param metricName String that contains Metric name
	 * @param value Data to be published
	 */
	private void publish (String metricName, int value)
	{
		DataAccumulatorFactory daf = agent.IAgent_getDataAccumulatorFactory();
		IIntegerCounterDataAccumulator da = daf.safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
		da.IIntegerCounterDataAccumulator_setValue(value);
	}

	/**
	 * Helper method to retrieve configuration for the extended thread info and set appropriate flags
	 * that actual changes in configuration occurred
	 * 
	 * @param props Indexed properties for the agent
	 */
	private void updateExtendedThreadCollectionStatus (IndexedProperties props)
	{
		boolean newState = props.safeGetBooleanProperty(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_ENABLED, false, feedbackChannel, agent.IAgent_getStringLocalizer());
		// Acting only on a change keeps repeated onChange calls with the same values from
		// re-logging or re-unpublishing.
		if (this.bIfExtendedThreadCollectionEnabled == newState)
		{
			return;
		}
		feedbackChannel.info(module, new StringBuffer().
				append("The status of Extended Thread Info Poller has been changed. ").
				append("The new status of '").append(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_ENABLED).
				append("' property is ").append(newState).
				toString());
		// Define the state to be stored for later
		this.bIfExtendedThreadCollectionEnabled = newState;
		if (this.bIfExtendedThreadCollectionEnabled)
		{
			// Advanced monitoring enabled
			//obtain a handle of an instance of ThreadMXBean, we will call methods on it
			this.tmxb = ManagementFactory.getThreadMXBean();
			if (tmxb.isThreadCpuTimeSupported()) {
				// CPU time measurement is JVM-wide, and this class never turns it back off.
				tmxb.setThreadCpuTimeEnabled(true);
			}
			feedbackChannel.verbose(module, "Poller has been enabled. Starting collection of metrics...");
		}
		else
		{
			// Stopping extended thread info poller - stop publishing data
			unpublishStats();
			feedbackChannel.verbose(module, "Poller has been disabled. Stopping collection of metrics...");
			// set ThreadMXBean to null - it is not needed while the extended thread info poller is disabled
			this.tmxb = null;
		}
	}

	/**
	 * Helper method to retrieve Thread DeadLock Error reporting configuration for the extended thread info 
	 * and set appropriate flags that actual changes in configuration occurred
	 * 
	 * @param props Indexed properties for the agent
	 */
	private void updateExtendedThreadDeadLockErrorReportingStatus(IndexedProperties props)
	{
		// The default true matches the field initializer, so an absent property leaves deadlock
		// reporting on.
		boolean newState = props.safeGetBooleanProperty(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_ERROR_DEADLOCK_ENABLED, true, feedbackChannel, agent.IAgent_getStringLocalizer());
		if (this.bIfExtendedThreadDeadLockErrorReportingEnabled == newState)
		{
			return;
		}
		feedbackChannel.info(module, new StringBuffer().
				append("The status of Extended Thread DeadLock Error Reporting has been changed. ").
				append("The new status of '").append(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_ERROR_DEADLOCK_ENABLED).
				append("' property is ").append(newState).
				toString());

		// Define the state to be stored for later
		this.bIfExtendedThreadDeadLockErrorReportingEnabled = newState;
		if (this.bIfExtendedThreadDeadLockErrorReportingEnabled)
		{
			// DeadLock error reporting has been enabled
			feedbackChannel.verbose(module, "Extended Thread DeadLock Error Reporting has been enabled. Starting reporting Thread DeadLock Errors via Errors Detector...");
		}
		else
		{
			// DeadLock error reporting has been disabled
			unpublishExtendedThreadDeadLockMetrics();
			feedbackChannel.verbose(module, "Extended Thread DeadLock Error Reporting has been disabled. Stopping reporting Thread DeadLock Errors via Errors Detector...");
		}
	}
	
	/**
	 * Helper method to retrieve Thread StackTrace Information reporting configuration for the extended thread info 
	 * and set appropriate flags that actual changes in configuration occurred
	 * 
	 * @param props Indexed properties for the agent
	 */
	private void updateExtendedThreadStackTraceReportingStatus(IndexedProperties props)
	{
		boolean newState = props.safeGetBooleanProperty(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_STACKTRACE_ENABLED, false, feedbackChannel, agent.IAgent_getStringLocalizer());
		if (this.bIfExtendedThreadStackTraceReportingEnabled == newState)
		{
			return;
		}
		feedbackChannel.info(module, new StringBuffer().
				append("The status of Extended Thread Stack Trace Reporting has been changed. ").
				append("The new status of '").append(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_STACKTRACE_ENABLED).
				append("' property is ").append(newState).
				toString());

		// Define the state to be stored for later
		this.bIfExtendedThreadStackTraceReportingEnabled = newState;
		if (this.bIfExtendedThreadStackTraceReportingEnabled)
		{
			// Stack Trace info reporting has been enabled for EACH thread being monitored
			feedbackChannel.verbose(module, "Extended Thread Stack Trace Reporting has been enabled. Starting reporting Stack Trace metrics...");
		}
		else
		{
			// Stack Trace info reporting has been disabled for every thread being monitored
			unpublishExtendedThreadStackTraceMetrics();
			feedbackChannel.verbose(module, "Extended Thread Stack Trace Reporting has been disabled. Stopping reporting Stack Trace metrics...");
		}
	}

	/**
	 * Helper method to retrieve Thread Details Information reporting configuration for the extended thread info 
	 * and set appropriate flags that actual changes in configuration occurred
	 * 
	 * @param props Indexed properties for the agent
	 */
	private void updateExtendedThreadDetailsReportingStatus( IndexedProperties props)
	{
		boolean newState = props.safeGetBooleanProperty(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_DETAILS_ENABLED, false, feedbackChannel, agent.IAgent_getStringLocalizer());
		if (this.bIfExtendedThreadDetailsReportingEnabled == newState)
		{
			return;
		}
		feedbackChannel.info(module, new StringBuffer().
				append("The status of Extended Thread Details Reporting has been changed. ").
				append("The new status of '").append(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_DETAILS_ENABLED).
				append("' property is ").append(newState).
				toString());

		// Define the state to be stored for later
		this.bIfExtendedThreadDetailsReportingEnabled = newState;
		if (this.bIfExtendedThreadDetailsReportingEnabled)
		{
			// Detailed info reporting has been enabled for EACH thread being monitored
			feedbackChannel.verbose(module, "Extended Thread Details Reporting has been enabled. Starting reporting Thread Details metrics...");
		}
		else
		{
			// Detailed info reporting has been disabled for every thread being monitored
			unpublishExtendedThreadDetailsMetrics();
			feedbackChannel.verbose(module, "Extended Thread Details Reporting has been disabled. Stopping reporting Thread Details metrics...");
		}
	}

	/**
	 * Helper method to retrieve list of thread names to Ignore by for the extended thread info
	 * from properties and change Matcher settings if value changed
	 * 
	 * @param props Indexed properties for the agent
	 */
	private void updateExtendedThreadIgnoreByThreadName( IndexedProperties props)
	{
		String[] newIgnoreByThreadNameProps= props.getAndCondenseAllTrimmedIndexedProperties(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_IGNORE_THREADNAME_PREFIX);

		//Get the value from Matcher
		MatcherByProperties ignoreByThreadNameMatcher = ThreadMatcher.getInstance().getIgnoreByThreadName();
		if (ignoreByThreadNameMatcher.equals(newIgnoreByThreadNameProps) )
		{
			feedbackChannel.verbose(module, "The value of Extended Thread Info Ignore By Thread Name has NOT been changed. Exiting without change");
			return;
		}
		//change value and log a message

		feedbackChannel.info(module, new StringBuffer().
				append("The value of Extended Thread Info Ignore By Thread Name has been changed. ").
				append("The new value of '").append(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_IGNORE_THREADNAME_PREFIX).
				append("' property is ").append(Arrays.toString(newIgnoreByThreadNameProps)).
				toString());
		// The new list is used from the next tick. A thread that no longer matches is then
		// unregistered and its metrics are removed.
		ThreadMatcher.getInstance().changeIgnoreByThreadName(newIgnoreByThreadNameProps);
	}

	/**
	 * Helper method to retrieve list of thread Canonical Names to Ignore by for the extended thread info
	 * from properties and change Matcher settings if value changed
	 * 
	 * @param props Indexed properties for the agent
	 */
	private void updateExtendedThreadIgnoreByCanonicalName( IndexedProperties props)
	{
		String[] newIgnoreByCanonicalNameProps = props.getAndCondenseAllTrimmedIndexedProperties(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_IGNORE_CANONICALNAME_PREFIX);

		//Get the value from Matcher
		MatcherByProperties ignoreByCanonicalNameMatcher = ThreadMatcher.getInstance().getIgnoreByCanonicalName();
		if (ignoreByCanonicalNameMatcher.equals(newIgnoreByCanonicalNameProps) )
		{
			return;
		}
		//change value and log a message

		feedbackChannel.info(module, new StringBuffer().
				append("The value of Extended Thread Info Ignore By Thread Canonical Name has been changed. ").
				append("The new value of '").append(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_IGNORE_CANONICALNAME_PREFIX).
				append("' property is ").append(Arrays.toString(newIgnoreByCanonicalNameProps)).
				toString());
		ThreadMatcher.getInstance().changeIgnoreByCanonicalName(newIgnoreByCanonicalNameProps);
	}

	/**
	 * Helper method to retrieve list of thread canonical names to Match by for the extended thread info
	 * from properties and change Matcher settings if value changed
	 * 
	 * @param props Indexed properties for the agent
	 */
	private void updateExtendedThreadMatchByCanonicalName( IndexedProperties props)
	{
		String[] newMatchByCanonicalNameProps = props.getAndCondenseAllTrimmedIndexedProperties(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_MATCH_CANONICALNAME_PREFIX);

		//Get the value from Matcher
		MatcherByProperties matchByCanonicalNameMatcher = ThreadMatcher.getInstance().getMatchByCanonicalName();
		if (matchByCanonicalNameMatcher.equals(newMatchByCanonicalNameProps) )
		{
			return;
		}
		//change value and log a message
		feedbackChannel.info(module, new StringBuffer().
				append("The value of Extended Thread Info Match By Thread Canonical Name has been changed. ").
				append("The new value of '").append(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_MATCH_CANONICALNAME_PREFIX).
				append("' property is ").append(Arrays.toString(newMatchByCanonicalNameProps)).
				toString());
		ThreadMatcher.getInstance().changeMatchByCanonicalName(newMatchByCanonicalNameProps);
	}
	/**
	 * Helper method to retrieve list of thread names to Match by for the extended thread info
	 * from properties and change Matcher settings if value changed
	 * 
	 * @param props Indexed properties for the agent
	 */
	private void updateExtendedThreadMatchByThreadName( IndexedProperties props)
	{
		String[] newMatchByThreadNameProps = props.getAndCondenseAllTrimmedIndexedProperties(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_MATCH_THREADNAME_PREFIX);

		//Get the value from Matcher
		MatcherByProperties matchByThreadNameMatcher = ThreadMatcher.getInstance().getMatchByThreadName();
		if (matchByThreadNameMatcher.equals(newMatchByThreadNameProps) )
		{
			return;
		}
		//change value and log a message
		feedbackChannel.info(module, new StringBuffer().
				append("The value of Extended Thread Info Match By Thread Name has been changed. ").
				append("The new value of '").append(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_MATCH_THREADNAME_PREFIX).
				append("' property is ").append(Arrays.toString(newMatchByThreadNameProps)).
				toString());
		ThreadMatcher.getInstance().changeMatchByThreadName(newMatchByThreadNameProps);
	}


	/**
	 * Removes thread metrics from metric cache. 
	 */	
	private void unpublishStats() {
		unpublishExtendedThreadGeneralMetrics();
		unpublishExtendedThreadDetailsMetrics();
		unpublishExtendedThreadStackTraceMetrics();
		unpublishExtendedThreadDeadLockMetrics();
	}

	private void unpublishExtendedThreadGeneralMetrics(){
		unpublishMetricsSet(threadGeneralMetricNamesCache);
	}
	
	private void unpublishExtendedThreadDeadLockMetrics(){
		unpublishMetricsSet(threadDeadLockMetricNamesCache);
	}

	private void unpublishExtendedThreadStackTraceMetrics(){
		unpublishMetricsSet(threadStackTraceMetricNamesCache);
	}

	private void unpublishExtendedThreadDetailsMetrics(){
		unpublishMetricsSet(threadDetailsMetricNamesCache);
	}
	/**
	 * Removes metrics from live thread metric reporting if the thread is no longer matched
	 */
	private void unregisterThread(Thread t) {

		String threadIdentifier = getThreadIdentifier(t);
		if (feedbackChannel.isVerboseEnabled(module)) {
			feedbackChannel.verbose(module, new StringBuffer().append("Thread identifier to unregister is '").append(threadIdentifier).append("'").toString());
		}
		if (threadIdentifier != null) {
			// Only a name registered on an earlier tick triggers the cache scan. A thread that
			// never matched costs just a set lookup.
			if (liveThreadRegistry.contains(threadIdentifier)) {
				if (feedbackChannel.isVerboseEnabled(module)) {
					feedbackChannel.verbose(module, new StringBuffer().append("Prepare to unregister thread with identifier = '").append(threadIdentifier).append("'").toString());
				}
				unpublishMetrics(threadIdentifier);
				liveThreadRegistry.remove(threadIdentifier);
			}
		}
	}

	/**
	 * Helper method to unpublish certain metrics for the thread
	 * 
	 * @param threadIdentifier identifier of the thread whose detail and stack trace metrics are removed
	 */
	private void unpublishMetrics(String threadIdentifier) {

		// The set is copied to an array first, because removing entries from the set while
		// iterating it directly would throw ConcurrentModificationException. Only the details and
		// stack trace caches are scanned, since only those hold names that contain a thread name.
		String[] metrics = (String[]) threadDetailsMetricNamesCache.toArray(new String[threadDetailsMetricNamesCache.size()]);
		if (feedbackChannel.isVerboseEnabled(module)) {
			feedbackChannel.verbose(module, new StringBuffer().append("metrics from threadDetailsMetricNamesCache to iterate '").append(metrics.length).append("'").toString());
		}
		for (int i=0;i <metrics.length;i++){
			// Every per-thread metric name starts with "Extended Thread Info", so a match is
			// always past index 0. The identifier carries both delimiters: for thread "a" it is
			// "|a:", which matches "Extended Thread Info|a:Priority" at index 20 but not "Extended
			// Thread Info|ab:Priority". General and deadlock names use ':' straight after the
			// prefix and never contain '|'.
			if (metrics[i].indexOf(threadIdentifier) > 0){
				if (feedbackChannel.isVerboseEnabled(module)) {
					feedbackChannel.verbose(module, new StringBuffer().append("Found metric '").append(metrics[i]).append("' to unpublish...").toString());
				}
				unpublishMetric(metrics[i]);
				threadDetailsMetricNamesCache.remove(metrics[i]);
			} else {
				if (feedbackChannel.isVerboseEnabled(module)) {
					feedbackChannel.verbose(module, new StringBuffer().append("Couldn't find '").append(threadIdentifier).append("' in '").append(metrics[i]).append("'...").toString());
				}
			}
		}
		metrics=null;
		metrics = (String[]) threadStackTraceMetricNamesCache.toArray(new String[threadStackTraceMetricNamesCache.size()]);
		if (feedbackChannel.isVerboseEnabled(module)) {
			feedbackChannel.verbose(module, new StringBuffer().append("metrics from threadStackTraceMetricNamesCache to iterate '").append(metrics.length).append("'").toString());
		}
		for (int i=0;i <metrics.length;i++){
			if (metrics[i].indexOf(threadIdentifier) > 0){
				if (feedbackChannel.isVerboseEnabled(module)) {
					feedbackChannel.verbose(module, new StringBuffer().append("Found metric '").append(metrics[i]).append("' to unpublish...").toString());
				}
				unpublishMetric(metrics[i]);
				threadStackTraceMetricNamesCache.remove(metrics[i]);
			}
		}
		metrics=null;
	}

	/**
	 * Set storing all currently running 'live' threads
	 */
	private Set liveThreadRegistry = new HashSet();

	/**
	 * Inserts threadIdentifier into registry, if not already there. 
	 * @param t Thread to be registered
	 */
	private void registerThread(Thread t) {

		String threadIdentifier = getThreadIdentifier(t);
		// HashSet.add already ignores a duplicate.
		if (!liveThreadRegistry.contains(threadIdentifier))
		{
			liveThreadRegistry.add(getThreadIdentifier(t));
		}
	}


	/**
	 * Removes registry entries and metrics of threads that were not seen on this tick.
	 * @param seenThreadIdentifiers identifiers of the matched threads seen on this tick
	 */
	private void unregisterEndedThreads(Set seenThreadIdentifiers) {
		String[] registered = (String[]) liveThreadRegistry.toArray(new String[liveThreadRegistry.size()]);
		for (int i = 0; i < registered.length; i++) {
			if (!seenThreadIdentifiers.contains(registered[i])) {
				unpublishMetrics(registered[i]);
				liveThreadRegistry.remove(registered[i]);
			}
		}
	}

	/**
	 * Calculates and returns thread identifier for that thread
	 * @param t Thread to be identified
	 * @return identifier of the form "|name:", or an empty string for a null thread
	 */
	private String getThreadIdentifier(Thread t) {
		String result = "";
		if (t != null) {
			// For thread "main" the identifier is "|main:".
			result = new StringBuffer().append('|').append(getSafeName(t.getName())).append(':').toString();
		}
		return result;
	}

	/**
	 * Helper method to remove a set of metrics from metric cache and clear the set after removal is complete
	 * @param metrics Set containing metric names to be removed
	 */
	private void unpublishMetricsSet(Set metrics){
		// Nothing is removed during iteration. The set is cleared only after every name has been
		// passed to unpublishMetric.
		for(Iterator it = metrics.iterator(); it.hasNext();)
		{
			unpublishMetric((String)it.next());
		}
		//all metrics have been unpublished => clear the collection
		metrics.clear();
	}



	/**
	 * Helper method to remove a metric from metric cache.
	 * @param metricName Metric name to be removed
	 */
	private void unpublishMetric(String metricName) {

		if(metricName != null)
		{
			DataAccumulatorFactory daf = agent.IAgent_getDataAccumulatorFactory();
			try
			{
				// Failures are logged rather than rethrown, so one bad name does not stop the rest
				// of a set from being removed.
				daf.removeMetric(metricName);
				if (feedbackChannel.isVerboseEnabled(module)) {
					feedbackChannel.verbose(module, new StringBuffer().append("Removing metric from cache ").append(metricName).toString());
				}
			}
			catch (BadlyFormedNameException e)
			{
				feedbackChannel.error(module, "[ExtendedMemoryInfo] Exception: ", e);
			} catch (MetricNotFoundException e) {
				feedbackChannel.error(module, "[ExtendedMemoryInfo] Exception: ", e);
			}
		}
	}





	/**
	 * Configuration listener for the extended thread information collection 
	 */
	private static class ExtendedThreadInfoConfigurationListener implements IConfigurationListener
	{
		/**
		 * This is a static nested class, so it reaches the poller only through this explicit
		 * reference.
		 */
		ExtendedThreadInfoPoller parent;

		public ExtendedThreadInfoConfigurationListener(ExtendedThreadInfoPoller parent)
		{
			this.parent = parent;
		}

		public void onChange(IndexedProperties props) {

			//do we have the poller started?
			if (!parent.bIsExtendedThreadInfoPollerStarted)
			{
				return;
			}

			//see if status changed
			parent.updateExtendedThreadCollectionStatus(props);
			parent.updateExtendedThreadDetailsReportingStatus(props);
			parent.updateExtendedThreadStackTraceReportingStatus(props);
			parent.updateExtendedThreadDeadLockErrorReportingStatus(props);
			parent.updateExtendedThreadIgnoreByThreadName(props);
			parent.updateExtendedThreadIgnoreByCanonicalName(props);
			parent.updateExtendedThreadMatchByThreadName(props);
			parent.updateExtendedThreadMatchByCanonicalName(props);
		}
	};
}
