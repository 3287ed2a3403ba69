/*
 * Polls the JVM's threads at a fixed interval and publishes thread metrics through the agent's
 * data accumulators, removing them again when reporting is switched off or a thread stops
 * matching. run sleeps and then calls execute, which, while collection is enabled, calls
 * collectAndPublishStats. That method records JVM-wide counts, walks every thread in a
 * Thread.getAllStackTraces snapshot and filters each through the ThreadMatcher singleton. Matched
 * threads get detail and stack-trace metrics, and a monitor-deadlock check follows the loop. A
 * configuration listener registered at construction turns property changes into the enable flags
 * and matcher lists; the ThreadMXBean is only obtained when the collection property turns on.
 * Every published name is kept in one of four sets so a whole category can later be unpublished.
 */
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
 * Runs as the body of a polling thread; the configuration listener writes the enable flags and the
 * ThreadMXBean reference held here, and the poll loop reads them on each pass.
 */
public class ExtendedThreadInfoPollerWorker implements Runnable 
{

    //Class Identification
    private Module module = new Module(super.getClass().getSimpleName());

    private IModuleFeedbackChannel feedbackChannel;
    private IAgent agent;
    /**
     * Stays null until the collection property is turned on and is set back to null when it is
     * turned off, so per-thread and JVM-wide reads depend on collection being enabled.
     */
    private ThreadMXBean tmxb;
    
    // Configuration properties
    private static String INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_ENABLED = "introscope.agent.ext.extendedthread.enable";
    private static String INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_DETAILS_ENABLED = "introscope.agent.ext.extendedthread.details.enable";
    private static String INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_STACKTRACE_ENABLED = "introscope.agent.ext.extendedthread.stacktrace.enable";
    private static String INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_ERROR_DEADLOCK_ENABLED = "introscope.agent.ext.extendedthread.error.deadlock.enable";
    /**
     * These four keys are prefixes of indexed property lists, gathered into string arrays by
     * getAndCondenseAllTrimmedIndexedProperties and passed to the ThreadMatcher.
     */
    private static String INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_MATCH_THREADNAME_PREFIX = "introscope.agent.ext.extendedthread.match.threadname";
    private static String INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_MATCH_CANONICALNAME_PREFIX = "introscope.agent.ext.extendedthread.match.canonicalname";
    private static String INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_IGNORE_THREADNAME_PREFIX = "introscope.agent.ext.extendedthread.ignore.threadname";
    private static String INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_IGNORE_CANONICALNAME_PREFIX = "introscope.agent.ext.extendedthread.ignore.canonicalname";
    
    // Class properties
    private boolean bIfExtendedThreadCollectionEnabled = false;
    /**
     * Detail and stack-trace reporting start off, while deadlock reporting starts on, matching the
     * true default used when its property is read; only the update methods called by the listener
     * change these flags.
     */
    private boolean bIfExtendedThreadDetailsReportingEnabled = false;
    private boolean bIfExtendedThreadStackTraceReportingEnabled = false;
    private boolean bIfExtendedThreadDeadLockErrorReportingEnabled = true;
    /**
     * Set once in initialize; the listener ignores every change until it is true.
     */
    private boolean bIsExtendedThreadInfoPollerStarted = false;
    /**
     * Root segment of every published metric name.
     */
    private static String EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX = "Extended Thread Info";
    /**
     * Separates the root from the thread name; getSafeName replaces this character in thread
     * names, so it cannot appear inside the thread segment.
     */
    private static char METRIC_PATH_SEPARATOR = '|';
    private IConfigurationListener configListener;

    /**
     * Shared scratch buffer for metric names; each name-building publish method empties it after
     * use, so the next call starts from an empty buffer.
     */
    private StringBuilder metricBuilder = new StringBuilder(512);

    // Metric cache, so they can later be unpublished
    private Set threadGeneralMetricNamesCache = new HashSet();
    /**
     * Along with the general set above, these sets hold every name published in each category; a
     * Set keeps one entry per name however many polls republish it, and unpublishMetricsSet
     * removes and clears a whole category at once.
     */
    private Set threadDetailsMetricNamesCache = new HashSet();
    private Set threadStackTraceMetricNamesCache = new HashSet();
    private Set threadDeadLockMetricNamesCache =new HashSet();

    /**
     * Pause in milliseconds before each poll; the initializer sets 7500, so polls start about 7.5
     * seconds apart plus the time each poll takes.
     */
    private long sleepIntervalInMillies;

    {
		sleepIntervalInMillies = 7500l;
    }

    /**
     * Private, so an instance can only be made with an agent, which initialize needs for feedback,
     * metrics and configuration.
     */
    @SuppressWarnings("unused")
	private ExtendedThreadInfoPollerWorker() { }
    
    public ExtendedThreadInfoPollerWorker(IAgent agent) {
        initialize(agent);
    }

    /**
     * Takes the feedback channel, prepares the shared ThreadMatcher, marks the poller started and
     * registers the listener; the flag is set before the listener is added, so no change delivered
     * to the listener is ignored for arriving too early.
     */
    private void initialize(IAgent agent) {
		Assertion.wilyAssert(Assertion.gEnabled);
        this.agent = agent;
        this.feedbackChannel = agent.IAgent_getModuleFeedback();
        
        // The matcher is a singleton, so its channel and matchers are set here before any poll
        // calls match.
        ThreadMatcher.getInstance().setFeedbackChannel(feedbackChannel);
        ThreadMatcher.getInstance().initMatchers();
        
        bIsExtendedThreadInfoPollerStarted = true;
        configListener = new ExtendedThreadInfoConfigurationListener(this);
        agent.addConfigurationListener(configListener);
    }
    
    /**
     * Sleeps before polling, so the first poll comes one interval after the thread starts; an
     * interrupt only cuts the current sleep short, and the loop goes on to poll.
     */
    public void run() { 
        try {
            while(true) {
                try {
                    Thread.sleep(sleepIntervalInMillies);
                } catch (InterruptedException e) {
                }
                // execute catches every Exception and Throwable itself, so the outer catch only
                // sees what escapes that handling, after which the thread ends.
                execute();
            }
        }
        catch(Throwable t) {
            feedbackChannel.error(module, "Info Poller Thread has stopped because of an unexpected exception", t);
        }
    }
    
    /**
     * Does nothing while collection is disabled; a failure in one poll is logged and the next poll
     * still runs.
     */
    public void execute(){
      try{
        if(bIfExtendedThreadCollectionEnabled) 
            collectAndPublishStats();
      }catch(Exception e){
        feedbackChannel.error(module, "Exception: ", e);
      }catch(Throwable t){
        feedbackChannel.error(module, "Thread Monitor Service has stopped because of an unexpected exception", t);
      }
    }
    
    /**
     * Publishes the three JVM-wide counts, then for each thread in the stack-trace snapshot
     * records it by id, either removes its old metrics when it fails the match or registers it and
     * publishes details and trace per the flags, and finally checks for deadlocks.
     */
    private void collectAndPublishStats(){
    	
        // Get top-most ThreadGroup
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        while(tg.getParent() != null) {
          tg = tg.getParent();
        }
    	
        Thread[] ta = new Thread[tg.activeCount()];
        tg.enumerate(ta);
        Thread t;
        // Maps thread id to Thread so deadlock reporting can turn the ids returned by the
        // ThreadMXBean back into keys of the stack-trace snapshot.
        HashMap threadsMap = new HashMap(); // this is needed for deadlocks reporting logistics
        
        //Get all threads from the mapping
        Map allStackTracesMap = Thread.getAllStackTraces();
        
        
        //Publish (un)matched threads
        //Publish Thread Details
        //Publish Thread Stack Trace
        publishAverage(threadGeneralMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX,
        		"Total created and started threads",
        		tmxb.getTotalStartedThreadCount());
        
        // Uses the four-argument overload, so the int counts widen to long and the names have no
        // thread segment, for example "Extended Thread Info:Current thread count".
        publishAverage(threadGeneralMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX,
        		"Current thread count",
        		tmxb.getThreadCount());

        publishAverage(threadGeneralMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX,
        		"Peak thread count",
        		tmxb.getPeakThreadCount());
        
        // Iterates the keys of the stack-trace snapshot, so the thread set and the traces
        // published below come from the same moment.
        Iterator itr = allStackTracesMap.keySet().iterator();
        while (itr.hasNext()) {
        	// Every thread goes into threadsMap before the match test, so a deadlocked thread can
        	// still be traced when it is filtered out of per-thread metrics.
        	t = (Thread) itr.next();
        	
        	//Feed the Mapping
        	threadsMap.put(new Long(t.getId()), t);
        	
        	// A thread that fails the match has its earlier metrics removed if it was matched on a
        	// previous poll; registerThread records matched threads so that removal can find them.
        	if (!ThreadMatcher.getInstance().match(t)) {
        		// Thread doesn't match, continue to the next Thread
                if (feedbackChannel.isVerboseEnabled(module)) {
                	feedbackChannel.verbose(module, new StringBuffer()
                		.append("Match for thread ")
                		.append(t.getName())
                		.append(" is not found! Skipping...")
                		.toString());
                }
                unregisterThread(t);
        		continue;
        	}else{
        		registerThread(t);
        	}
        	
        	if (bIfExtendedThreadDetailsReportingEnabled){
        		collectAndPublishMetricPerThread(t);
        	}
        	
        	if (bIfExtendedThreadStackTraceReportingEnabled){
        		// The trace comes from the same snapshot, looked up by the Thread key; the safe
        		// name keeps the metric name in the form getThreadIdentifier searches for.
        		collectAndPublishThreadStackTrace(getSafeName(t.getName()), (StackTraceElement[])allStackTracesMap.get(t));
        	}
        }
        
        // Runs once per poll, after the loop, because it needs threadsMap filled with every thread
        // in the snapshot.
        if (bIfExtendedThreadDeadLockErrorReportingEnabled){
        	collectAndPublishDeadLocks(threadsMap, allStackTracesMap);
        }
    }
    
    
    /**
     * Names follow "Extended Thread Info|<safe name>:<metric>", for example "Extended Thread
     * Info|main:Priority"; int values such as priority go to the int average overload and long
     * values such as the id to the long one.
     */
    private void collectAndPublishMetricPerThread(Thread t) {

        String threadName = getSafeName(t.getName());

        publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX,
        		threadName,
        		"Priority",
        		t.getPriority());
        
        publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX,
        		threadName,
        		"ID",
        		t.getId());

        // CPU and user times are nanoseconds from the ThreadMXBean, read only when the JVM
        // supports per-thread CPU time, which the collection switch also turns on; a thread that
        // died since the snapshot reports -1.
        if(tmxb.isThreadCpuTimeSupported()){
            publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX,
            		threadName,
            		"Cpu time",
            		tmxb.getThreadCpuTime(t.getId()));

            publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX,
            		threadName,
            		"User time",
            		tmxb.getThreadUserTime(t.getId()));
        }

        //From ThreadInfo
        ThreadInfo ti = tmxb.getThreadInfo(t.getId());
        if(ti != null){ //Null when the thread is no longer alive
            // Waited and blocked times read -1 while thread contention monitoring is disabled; the
            // counts are reported either way.
            publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX,
            		threadName,
            		"Waited time",
            		ti.getWaitedTime());

            publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX,
            		threadName,
            		"Waited count",
            		ti.getWaitedCount());

            publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX,
            		threadName,
            		"Blocked time",
            		ti.getBlockedTime());

            publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX,
            		threadName,
            		"Blocked count",
            		ti.getBlockedCount());

            // Status is the Thread.State ordinal: NEW 0, RUNNABLE 1, BLOCKED 2, WAITING 3,
            // TIMED_WAITING 4, TERMINATED 5, so a thread blocked on a monitor records 2; it sits
            // inside the ThreadInfo check, so it is skipped when ThreadInfo is null.
            publishAverage(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX,
            		threadName,
            		"Status",
            		t.getState().ordinal());
        }
        
        if(t.getClass().getCanonicalName() != null){ //Can be null for anonymous classes
            // String values go to the every-event string accumulator, one string per poll.
            publish(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX,
            		threadName,
            		"Canonical Name",
            		t.getClass().getCanonicalName());
        }
        
        if(t.getClass().getPackage() != null){ //Can be null when the class loader defines no package
            publish(threadDetailsMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX,
            		threadName,
            		"Package",
            		t.getClass().getPackage().getName());
        }
    }
    
    /**
     * Builds "prefix|thread:metric", records the string value and then adds the name to the given
     * cache so its category can be removed later; the shared buffer is emptied last.
     */
    private void publish(Set cache, String metricResourcePrefix, String threadName, String metricName, String value){
    	metricBuilder.append(metricResourcePrefix).append(METRIC_PATH_SEPARATOR);
    	metricBuilder.append(threadName).append(':').append(metricName);
        String fullMetricName = metricBuilder.toString();	
        publish(fullMetricName, value);
        cache.add(fullMetricName);
        metricBuilder.delete(0, metricBuilder.length());
    }

    /**
     * Same name building as the string version, recording a long data point into the average
     * accumulator.
     */
    private void publishAverage(Set cache, String metricResourcePrefix, String threadName, String metricName, long value){
    	metricBuilder.append(metricResourcePrefix).append(METRIC_PATH_SEPARATOR);
    	metricBuilder.append(threadName).append(':').append(metricName);
        String fullMetricName = metricBuilder.toString();	
        publishAverage(fullMetricName, value);
        cache.add(fullMetricName);
        metricBuilder.delete(0, metricBuilder.length());
    }
    
    private void publishAverage(Set cache, String metricResourcePrefix, String threadName, String metricName, int value){
    	metricBuilder.append(metricResourcePrefix).append(METRIC_PATH_SEPARATOR);
    	metricBuilder.append(threadName).append(':').append(metricName);
        String fullMetricName = metricBuilder.toString();	
        publishAverage(fullMetricName, value);
        cache.add(fullMetricName);
        metricBuilder.delete(0, metricBuilder.length());
    }
    
    /**
     * JVM-wide form with ':' directly after the prefix and no '|' segment, so the "|name:"
     * identifier never occurs in these names and unpublishMetrics leaves them in place.
     */
    private void publishAverage(Set cache, String metricResourcePrefix, String metricName, long value){
    	metricBuilder.append(metricResourcePrefix).append(':');
    	metricBuilder.append(metricName);
        String fullMetricName = metricBuilder.toString();	
        publishAverage(fullMetricName, value);
        cache.add(fullMetricName);
        metricBuilder.delete(0, metricBuilder.length());
    }
    
    /*
     * This method collects the stack trace for a given
     * thread passed in parameter
     */
    private void collectAndPublishThreadStackTrace(String threadName, StackTraceElement[] stackTraceElement){

    	
		// An empty trace publishes nothing, rather than an empty string; otherwise the frames are
		// joined by newlines under the metric "…|<name>:at".
		if (stackTraceElement.length>0) {
			StringBuilder strBld = new StringBuilder(1024);
	    	strBld.append(stackTraceElement[0].toString());
	        
	        for (int i=1; i<stackTraceElement.length; i++){
	        	strBld.append('\n');
	        	strBld.append(stackTraceElement[i].toString());
	        }
	        
	        publish(threadStackTraceMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX,
	        		threadName,
	        		"at",
	        		strBld.toString());
		}
    	
    } 
    
    /*
     * Collects Thread Deadlocks information by using the appropriate
     * methods of the ThreadMXBean.
     * The threadsMap contains mappings of Thread Id and Thread objects.
     * For reporting purposes, in case of a deadlock it is necessary to have the stack trace
     * per actual blocked thread, so the method also takes all the stack traces mapped
     * to actual threads (collected earlier by a call to Thread.getAllStackTraces()).
     * Having the stack traces enriches metrical data with relevant diagnostics.
     */
    private void collectAndPublishDeadLocks(Map threadsMap, Map allStackTracesMap){
    	// Skips the whole check when no ThreadMXBean is held.
    	if (tmxb!=null){
        	// find deadlocks with threads just identifiers analysis
    		// NOTE: it is possible that 2 threads calls will return
    		// different results because of the nature of the
    		// multi-threaded java environment.
        	long[] deadLockedThreads = tmxb.findMonitorDeadlockedThreads();
        	int i = 0;
        	
        	// Published on every poll, recording 0 when findMonitorDeadlockedThreads returns null
        	// because no thread is deadlocked.
        	publishAverage(threadDeadLockMetricNamesCache, EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX,
        			"Threads under a deadlock count",
        			(deadLockedThreads!=null ? deadLockedThreads.length : 0));
        	
        	// If deadlocks exist, take advanced measures to check all details
        	if (deadLockedThreads!=null){
        		/*
        		 * Error Insertion starts
        		 */
        		HashMap errorMap = new HashMap();        		
        		// The key buffer is reused: it first names the thread, then gets " Stack trace"
        		// appended for a second entry, and is only emptied after both puts.
        		StringBuilder errorMapKey = new StringBuilder(256); // 1st item of entry
        		StringBuilder errorMapValue = new StringBuilder(256); // 2nd item of entry
        		StringBuilder threadsLockedErrorMessage = new StringBuilder(1024); // Error message to be added
        		        		
        		threadsLockedErrorMessage.append("Deadlock detected affecting ");
    			// For threads A (id 11) and B (id 12) locked on each other, thread A yields
    			// "Thread A (id:11)" mapped to "waiting for lock <lock>) owned by B (id:12) " and
    			// "Thread A (id:11) Stack trace" mapped to its frames; the message grows to
    			// "Deadlock detected affecting A (id:11) and B (id:12)".
    			while (i<deadLockedThreads.length){
            		threadsLockedErrorMessage.append(tmxb.getThreadInfo(deadLockedThreads[i]).getThreadName()).append(" (id:").append(deadLockedThreads[i]).append(')');
            		errorMapKey.append("Thread ").append(tmxb.getThreadInfo(deadLockedThreads[i]).getThreadName()).append(" (id:").append(deadLockedThreads[i]).append(')');
            		errorMapValue.append("waiting for lock ").append(tmxb.getThreadInfo(deadLockedThreads[i]).getLockName()).append(')').append(" owned by ").append(tmxb.getThreadInfo(deadLockedThreads[i]).getLockOwnerName()).append(" (id:").append(tmxb.getThreadInfo(deadLockedThreads[i]).getLockOwnerId()).append(") ");
            		errorMap.put(errorMapKey.toString(), errorMapValue.toString());
            		errorMapValue.delete(0,errorMapValue.length());
            		
            		errorMapKey.append(" Stack trace");
            		
            		// The id is turned back into its Thread through threadsMap and then into the
            		// stack trace captured earlier in this poll.
            		Thread actualThread = (Thread)threadsMap.get(new Long(deadLockedThreads[i]));
            		StackTraceElement[] stackTraceElement = ((StackTraceElement[])allStackTracesMap.get(actualThread));
    				// Frames are joined by ", " here, unlike the newline join of the stack-trace
    				// metric; an empty trace gets a placeholder naming the thread.
    				if (stackTraceElement.length>0){
    					errorMapValue.append(stackTraceElement[0].toString());
    			        
    			        for (int x=1; x<stackTraceElement.length; x++){
    			        	errorMapValue.append(", ").append(stackTraceElement[x].toString());
    			        }					
    				}else{
    					errorMapValue.append("No stack trace available for Thread '").append(actualThread.getName()).append('\'');
    				}
    				errorMap.put(errorMapKey.toString(), errorMapValue.toString());
        			errorMapKey.delete(0, errorMapKey.length());
        			errorMapValue.delete(0, errorMapValue.length());
        			
        			// Puts " and " between threads only, never after the last one.
        			if (i < deadLockedThreads.length-1){
        				threadsLockedErrorMessage.append(" and ");
        			}
            		i++;
            	}
            	
        		// The summary line goes in under its own fixed key beside the per-thread entries.
        		errorMap.put("Error Message", threadsLockedErrorMessage.toString());
        		
        		try {						
    				// Sends the whole map as one event stamped with the current time; if the agent
    				// is unavailable the failure is logged and the warning below is still written.
    				AgentEventFactory.insertEvent(EXTENDED_THREAD_INFO_METRIC_RESOURCE_PREFIX,"ErrorSnapshot", new java.util.Date().getTime(), errorMap);	

        		} catch (AgentNotAvailableException e) {
					feedbackChannel.error(module, e.toString());
				}
 				        		
        		feedbackChannel.warn(module, threadsLockedErrorMessage.toString());
        	}
    	}
    }
    
    /**
     * Replace the unwanted characters in a metric name
     * (resource path, metric type or attribute name)
     * @param metricName the name of the metric to be cleaned 
     * @return the name with ':' and '|' replaced by '_'
     */
    private String getSafeName(String metricName){
    	String retVal="";
    	
		// Both replaceAll calls use regular expressions, so the characters are escaped; for
		// example "pool-1:worker|2" becomes "pool-1_worker_2".
		retVal = metricName.replaceAll("\\:", "_");
    	retVal = retVal.replaceAll("\\|", "_");
        
    	return retVal;
    }
    /**
     * Fetches the int average accumulator for the name on each call and records one data point;
     * the long version below does the same with long values.
     */
    private void publishAverage(String metricName, int value) {
        DataAccumulatorFactory daf = agent.IAgent_getDataAccumulatorFactory();
        IIntegerAverageDataAccumulator da = daf.safeGetIntegerAverageDataAccumulator(metricName);
        da.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
    }

    private void publishAverage(String metricName, long value) {
        DataAccumulatorFactory daf = agent.IAgent_getDataAccumulatorFactory();
        ILongAverageDataAccumulator da = daf.safeGetLongAverageDataAccumulator(metricName);
        da.ILongAggregatingDataAccumulator_recordDataPoint(value);
    }
    
    private void publish(String metricName, long value){
    	DataAccumulatorFactory daf = agent.IAgent_getDataAccumulatorFactory();
    	ILongCounterDataAccumulator da = daf.safeGetLongFluctuatingCounterDataAccumulator(metricName);
        da.ILongCounterDataAccumulator_setValue(value);
    }
    
	private void publish(String metricName, String value){
		DataAccumulatorFactory daf = agent.IAgent_getDataAccumulatorFactory();
		IStringEveryEventDataAccumulator iseeda = daf.safeGetStringEveryEventDataAccumulator(metricName);
		iseeda.IStringEveryEventDataAccumulator_addString(value);
    }
    
    private void publish(String metricName, int value) {
        DataAccumulatorFactory daf = agent.IAgent_getDataAccumulatorFactory();
        IIntegerCounterDataAccumulator da = daf.safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
        da.IIntegerCounterDataAccumulator_setValue(value);
    }
    
    
    private void updateExtendedThreadCollectionStatus(IndexedProperties props) {

    	// Defaults to false when the property is absent; an unchanged value returns early, so
    	// repeated notifications do nothing.
    	boolean newState = props.safeGetBooleanProperty(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_ENABLED, false, feedbackChannel, agent.IAgent_getStringLocalizer());

    	if (bIfExtendedThreadCollectionEnabled == newState) { 
            // no change detected, no action is required
        	return;
        }
    	
    	feedbackChannel.info(module, new StringBuffer()
    		.append("The status of Extended Thread Info Poller has been changed.")
    		.append(" The new status of '")
    		.append(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_ENABLED)
    		.append("' property is ")		
    		.append(newState)
    		.toString());

    	
    	bIfExtendedThreadCollectionEnabled = newState;

        if(bIfExtendedThreadCollectionEnabled){
        	// Turning collection on fetches the platform ThreadMXBean and switches on per-thread
        	// CPU time measurement where supported, so the Cpu time and User time metrics get real
        	// values.
        	tmxb = ManagementFactory.getThreadMXBean();
        	
        	if(tmxb.isThreadCpuTimeSupported()){
        		tmxb.setThreadCpuTimeEnabled(true);
        	}
        	feedbackChannel.verbose(module, "Poller has been enabled. Starting collection of metrics...");
        }else{
        	// Turning collection off removes every category of published metric before dropping
        	// the bean; the other reporting flags keep their values but have no effect while polls
        	// skip collection.
        	unpublishStats();
        	feedbackChannel.verbose(module, "Poller has been disabled. Stopping collection of metrics...");
        	tmxb = null;
        }
    }

    private void updateExtendedThreadDeadLockErrorReportingStatus(IndexedProperties props) {

    	// Same pattern as the collection switch, but defaults to true; turning it off removes only
    	// the deadlock count metric names.
    	boolean newState = props.safeGetBooleanProperty(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_ERROR_DEADLOCK_ENABLED, true, feedbackChannel, agent.IAgent_getStringLocalizer());

    	if (bIfExtendedThreadDeadLockErrorReportingEnabled == newState) { 
            // no change detected, no action is required
        	return;
        }
    	
    	feedbackChannel.info(module, new StringBuffer()
    		.append("The status of Extended Thread DeadLock Error Reporting has been changed.")
    		.append(" The new status of '")
    		.append(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_ERROR_DEADLOCK_ENABLED)
    		.append("' property is ")		
    		.append(newState)
    		.toString());

    	
    	bIfExtendedThreadDeadLockErrorReportingEnabled = newState;

        if(bIfExtendedThreadDeadLockErrorReportingEnabled){
        	feedbackChannel.verbose(module, "Extended Thread DeadLock Error Reporting has been enabled. Starting reporting Thread DeadLock Errors via Errors Detector...");
        }else{
        	unpublishExtendedThreadDeadLockMetrics();
        	feedbackChannel.verbose(module, "Extended Thread DeadLock Error Reporting has been disabled. Stopping reporting Thread DeadLock Errors via Errors Detector...");
        }
    }

    private void updateExtendedThreadStackTraceReportingStatus(IndexedProperties props) {

    	// Turning this off removes the stack-trace metrics; turning it on only sets the flag,
    	// which the next poll picks up.
    	boolean newState = props.safeGetBooleanProperty(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_STACKTRACE_ENABLED, false, feedbackChannel, agent.IAgent_getStringLocalizer());

    	if (bIfExtendedThreadStackTraceReportingEnabled == newState) { 
            // no change detected, no action is required
        	return;
        }
    	
    	feedbackChannel.info(module, new StringBuffer()
    		.append("The status of Extended Thread Stack Trace Reporting has been changed.")
    		.append(" The new status of '")
    		.append(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_STACKTRACE_ENABLED)
    		.append("' property is ")		
    		.append(newState)
    		.toString());

    	
    	bIfExtendedThreadStackTraceReportingEnabled = newState;

        if(bIfExtendedThreadStackTraceReportingEnabled){
        	feedbackChannel.verbose(module, "Extended Thread Stack Trace Reporting has been enabled. Starting reporting Stack Trace metrics...");
        }else{
        	unpublishExtendedThreadStackTraceMetrics();
        	feedbackChannel.verbose(module, "Extended Thread Stack Trace Reporting has been disabled. Stopping reporting Stack Trace metrics...");
        }
    }
    
    private void updateExtendedThreadDetailsReportingStatus(IndexedProperties props) {

    	// Turning this off removes the detail metrics; turning it on only sets the flag, which the
    	// next poll picks up.
    	boolean newState = props.safeGetBooleanProperty(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_DETAILS_ENABLED, false, feedbackChannel, agent.IAgent_getStringLocalizer());

    	if (bIfExtendedThreadDetailsReportingEnabled == newState) { 
            // no change detected, no action is required
        	return;
        }
    	
    	feedbackChannel.info(module, new StringBuffer()
    		.append("The status of Extended Thread Details Reporting has been changed.")
    		.append(" The new status of '")
    		.append(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_DETAILS_ENABLED)
    		.append("' property is ")		
    		.append(newState)
    		.toString());

    	
    	bIfExtendedThreadDetailsReportingEnabled = newState;

        if(bIfExtendedThreadDetailsReportingEnabled){
        	feedbackChannel.verbose(module, "Extended Thread Details Reporting has been enabled. Starting reporting Thread Details metrics...");
        }else{
        	unpublishExtendedThreadDetailsMetrics();
        	feedbackChannel.verbose(module, "Extended Thread Details Reporting has been disabled. Stopping reporting Thread Details metrics...");
        }
    }

    private void updateExtendedThreadIgnoreByThreadName(IndexedProperties props ) {

    	// Reads every indexed property under this prefix into a trimmed array; the matcher's own
    	// equals against that array decides whether anything changed, and only this update logs
    	// the unchanged case.
    	String[] newIgnoreByThreadNameProps = props.getAndCondenseAllTrimmedIndexedProperties(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_IGNORE_THREADNAME_PREFIX);
    	
    	MatcherByProperties ignoreByThreadNameMatcher = ThreadMatcher.getInstance().getIgnoreByThreadName();

    	if ( ignoreByThreadNameMatcher.equals(newIgnoreByThreadNameProps) ) { 
            // no change detected, no action is required
        	feedbackChannel.verbose(module, "The value of Extended Thread Info Ignore By Thread Name has NOT been changed. Exiting without change");
        	return;
        }

    	feedbackChannel.info(module, new StringBuffer()
    		.append("The value of Extended Thread Info Ignore By Thread Name has been changed.")
    		.append(" The new value of '")
    		.append(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_IGNORE_THREADNAME_PREFIX)
    		.append("' property is ")		
    		.append(Arrays.toString(newIgnoreByThreadNameProps))
    		.toString());

		// Hands the new list to the shared ThreadMatcher, so it applies from the next poll's match
		// calls.
		ThreadMatcher.getInstance().changeIgnoreByThreadName(newIgnoreByThreadNameProps);
    }

    private void updateExtendedThreadIgnoreByCanonicalName(IndexedProperties props ) {

    	// Same check-then-replace pattern for the ignore-by-canonical-name list, with no log when
    	// nothing changed.
    	String[] newIgnoreByCanonicalNameProps = props.getAndCondenseAllTrimmedIndexedProperties(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_IGNORE_CANONICALNAME_PREFIX);
    	
    	MatcherByProperties ignoreByCanonicalNameMatcher = ThreadMatcher.getInstance().getIgnoreByCanonicalName();

    	if ( ignoreByCanonicalNameMatcher.equals(newIgnoreByCanonicalNameProps) ) { 
            // no change detected, no action is required
        	return;
        }

    	feedbackChannel.info(module, new StringBuffer()
    		.append("The value of Extended Thread Info Ignore By Thread Canonical Name has been changed.")
    		.append(" The new value of '")
    		.append(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_IGNORE_CANONICALNAME_PREFIX)
    		.append("' property is ")		
    		.append(Arrays.toString(newIgnoreByCanonicalNameProps))
    		.toString());

		ThreadMatcher.getInstance().changeIgnoreByCanonicalName(newIgnoreByCanonicalNameProps);
    }

    private void updateExtendedThreadMatchByCanonicalName(IndexedProperties props ) {

    	// Same check-then-replace pattern for the match-by-canonical-name list.
    	String[] newMatchByCanonicalNameProps = props.getAndCondenseAllTrimmedIndexedProperties(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_MATCH_CANONICALNAME_PREFIX);
    	
    	MatcherByProperties matchByCanonicalNameMatcher = ThreadMatcher.getInstance().getMatchByCanonicalName();

    	if ( matchByCanonicalNameMatcher.equals(newMatchByCanonicalNameProps) ) { 
            // no change detected, no action is required
        	return;
        }

    	feedbackChannel.info(module, new StringBuffer()
    		.append("The value of Extended Thread Info Match By Thread Canonical Name has been changed.")
    		.append(" The new value of '")
    		.append(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_MATCH_CANONICALNAME_PREFIX)
    		.append("' property is ")		
    		.append(Arrays.toString(newMatchByCanonicalNameProps))
    		.toString());

		ThreadMatcher.getInstance().changeMatchByCanonicalName(newMatchByCanonicalNameProps);
    }

    private void updateExtendedThreadMatchByThreadName(IndexedProperties props ) {

    	// Same check-then-replace pattern for the match-by-thread-name list.
    	String[] newMatchByThreadNameProps = props.getAndCondenseAllTrimmedIndexedProperties(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_MATCH_THREADNAME_PREFIX);
    	
    	MatcherByProperties matchByThreadNameMatcher = ThreadMatcher.getInstance().getMatchByThreadName();

    	if ( matchByThreadNameMatcher.equals(newMatchByThreadNameProps) ) { 
            // no change detected, no action is required
        	return;
        }

    	feedbackChannel.info(module, new StringBuffer()
    		.append("The value of Extended Thread Info Match By Thread Name has been changed.")
    		.append(" The new value of '")
    		.append(INTROSCOPE_AGENT_EXT_EXTENDEDTHREAD_MATCH_THREADNAME_PREFIX)
    		.append("' property is ")		
    		.append(Arrays.toString(newMatchByThreadNameProps))
    		.toString());

		ThreadMatcher.getInstance().changeMatchByThreadName(newMatchByThreadNameProps);
    }
    
    /**
     * Removes all four categories; called when collection as a whole is switched off.
     */
    private void unpublishStats(){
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
    
	/*
	 * This method gets triggered when a Thread is no longer matched,
	 * so its metrics have to be removed because they might waste metric ids from a Thread 
	 * that is not active anymore.
	 * It won't be possible to unpublish metrics from threads that were matched
	 * but ended between 2 following polls, since they simply 
	 * won't be reported anymore.
	 */
	private void unregisterThread(Thread t){
		// The identifier "|<safe name>:" is exactly the segment the publish methods place between
		// the prefix and the metric name.
		String threadIdentifier = getThreadIdentifier(t);
		
        if (feedbackChannel.isVerboseEnabled(module)) {
            feedbackChannel.verbose(module, new StringBuffer()
                    .append("Thread identifier to unregister is '")
                    .append(threadIdentifier)
            		.append("'")
                    .toString());
        }
        // Only threads that passed the match on an earlier poll are in the registry, so a thread
        // that never matched costs only this lookup.
        if (threadIdentifier!=null && liveThreadRegistry.contains(threadIdentifier)){
            if (feedbackChannel.isVerboseEnabled(module)) {
                feedbackChannel.verbose(module, new StringBuffer()
                        .append("Prepare to unregister thread with identifier = '")
                        .append(threadIdentifier)
                		.append("'")
                        .toString());
            }
			// Metrics are removed before the registry entry, and the entry goes only after both
			// caches are scanned.
			unpublishMetrics(threadIdentifier);
			liveThreadRegistry.remove(threadIdentifier);
		}
	}
	
	private void unpublishMetrics(String threadIdentifier){
		// Each cache is copied to an array first, so names can be removed from the set while
		// looping over the copy.
		String[] metrics = (String[]) threadDetailsMetricNamesCache.toArray(new String[threadDetailsMetricNamesCache.size()]);
		
        if (feedbackChannel.isVerboseEnabled(module)) {
            feedbackChannel.verbose(module, new StringBuffer()
                    .append("metrics from threadDetailsMetricNamesCache to iterate '")
                    .append(metrics.length)
            		.append("'")
                    .toString());
        }
		for(int i = 0; i < metrics.length ; i++){
			// The identifier must be found after position 0: in "Extended Thread
			// Info|main:Priority" the segment "|main:" starts at index 20, right after the
			// 20-character prefix, so that name is removed.
			if(metrics[i].indexOf(threadIdentifier) > 0){
		        if (feedbackChannel.isVerboseEnabled(module)) {
		            feedbackChannel.verbose(module, new StringBuffer()
		                    .append("Found metric '")
		                    .append(metrics[i])
		            		.append("' to unpublish...")
		                    .toString());
		        }
				unpublishMetric(metrics[i]);
				threadDetailsMetricNamesCache.remove(metrics[i]);
			}else{
		        if (feedbackChannel.isVerboseEnabled(module)) {
		            feedbackChannel.verbose(module, new StringBuffer()
		                    .append("Couldn't find '")
		                    .append(threadIdentifier)
		                    .append("' in '")
		                    .append(metrics[i])
		            		.append("'...")
		                    .toString());
		        }
			}	
		}
		metrics = null;
		
		metrics = (String[]) threadStackTraceMetricNamesCache.toArray(new String[threadStackTraceMetricNamesCache.size()]);
		
        if (feedbackChannel.isVerboseEnabled(module)) {
            feedbackChannel.verbose(module, new StringBuffer()
                    .append("metrics from threadStackTraceMetricNamesCache to iterate '")
                    .append(metrics.length)
            		.append("'")
                    .toString());
        }
		for(int i = 0; i < metrics.length ; i++){
			// Same test on stack-trace names, for example "Extended Thread Info|main:at".
			if(metrics[i].indexOf(threadIdentifier) > 0){
		        if (feedbackChannel.isVerboseEnabled(module)) {
		            feedbackChannel.verbose(module, new StringBuffer()
		                    .append("Found metric '")
		                    .append(metrics[i])
		            		.append("' to unpublish...")
		                    .toString());
		        }
				unpublishMetric(metrics[i]);
				threadStackTraceMetricNamesCache.remove(metrics[i]);
			}	
		}
		metrics = null;
	}
	
	/*
	 * Class level lifecycle control of Threads that are alive
	 */
	private Set liveThreadRegistry = new HashSet();
	
	/**
	 * Records a matched thread's identifier; unregisterThread uses this set to find threads whose
	 * metrics need removing.
	 */
	private void registerThread(Thread t){
		
		String threadIdentifier = getThreadIdentifier(t);
		if(!liveThreadRegistry.contains(threadIdentifier)){
			liveThreadRegistry.add(getThreadIdentifier(t));
		}
	}
	
	/**
	 * Returns "" for a null thread; otherwise a thread named "worker:1" gives "|worker_1:".
	 */
	private String getThreadIdentifier(Thread t){
		String result = "";
		if(t != null){
			result = new StringBuffer()
				.append('|')
				.append(getSafeName(t.getName()))
				.append(':')
				.toString();
		}
		return result;
	}
	
    /**
     * Removes each name from the agent and then empties the set, so later polls rebuild it from
     * the names they publish again.
     */
    private void unpublishMetricsSet(Set metrics){
        for (Iterator it = metrics.iterator(); it.hasNext(); ) {
        	String metricName = (String)it.next();
        	unpublishMetric(metricName);
        }
    	metrics.clear();
    }
    
    /**
     * A removal failure is logged and does not stop the caller's loop over the remaining names.
     */
    private void unpublishMetric(String metricName){
        if (metricName != null) {
            DataAccumulatorFactory daf = agent.IAgent_getDataAccumulatorFactory();
            try {
                daf.removeMetric(metricName);
                if (feedbackChannel.isVerboseEnabled(module)) {
                    feedbackChannel.verbose(module, new StringBuffer()
                            .append("Removing metric from cache ")
                            .append(metricName)
                            .toString());
                }
            } catch (BadlyFormedNameException e) {
                feedbackChannel.error(module, "[ExtendedMemoryInfo] Exception: ", e);
            } catch (MetricNotFoundException e) {
                feedbackChannel.error(module, "[ExtendedMemoryInfo] Exception: ", e);
            }
        }
    	
    }
    

    
	//private inner class
    private static class ExtendedThreadInfoConfigurationListener implements IConfigurationListener{
        /**
         * Back-reference to the worker whose private update methods and started flag it uses.
         */
        ExtendedThreadInfoPollerWorker parent;
        
        //Constructors
        public ExtendedThreadInfoConfigurationListener(ExtendedThreadInfoPollerWorker parent){
            this.parent = parent;
        }
        
        /**
         * Ignores notifications until the worker is started, then applies the collection switch
         * first, the three reporting flags next and the four matcher lists last; each update
         * returns early when its value has not changed.
         */
        public void onChange(IndexedProperties props){
            if(!parent.bIsExtendedThreadInfoPollerStarted) {
                return; 
            }
            
            // Changes the state of hosting feature for Extended Thread info
            parent.updateExtendedThreadCollectionStatus(props);
            
            // Changes the state of reporting feature of Extended Thread Info Details
            parent.updateExtendedThreadDetailsReportingStatus(props);
            
            // Changes the state of reporting feature of Extended Thread Info StackTrace Information
            parent.updateExtendedThreadStackTraceReportingStatus(props);

            // Changes the state of reporting feature of Extended Thread Info DeadLock Error Messages Information
            parent.updateExtendedThreadDeadLockErrorReportingStatus(props);

            // Changes the parameter for Extended Thread Info Ignore By Thread Name
            parent.updateExtendedThreadIgnoreByThreadName(props);

            // Changes the parameter for Extended Thread Info Ignore By CanonicalName of threads
            parent.updateExtendedThreadIgnoreByCanonicalName(props);

            // Changes the parameter for Extended Thread Info Match By Thread Name
            parent.updateExtendedThreadMatchByThreadName(props);

            // Changes the parameter for Extended Thread Info Match By CanonicalName of threads
            parent.updateExtendedThreadMatchByCanonicalName(props);
        }
    }

    
}
