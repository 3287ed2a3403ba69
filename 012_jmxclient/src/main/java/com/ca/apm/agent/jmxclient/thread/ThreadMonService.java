/*
 * Holds the remote connection, node info and agent used for thread monitoring, and reads the
 * thread-name include and exclude regex lists from the node's metric info. It registers two hot
 * configuration properties, the enabled flag and the thread clamp, whose set callbacks update
 * volatile fields read through the getters. It also offers the name normalization and filtering
 * the profiler applies to each sampled thread, and passes fetchAndProcessThreads on to a
 * ThreadMonMetricsProcess built with this service.
 */
package com.ca.apm.agent.jmxclient.thread;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;

public class ThreadMonService {
	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();
	MBeanServerConnection mbeanServer;
	JmxNodeInfo jmxNode;
	String metricPrefix="Threads";
	IAgent agent;
	private List<String> includeList = new ArrayList<String>();
	private List<String> excludeList = new ArrayList<String>();
	
	private ThreadMonMetricsProcess threadProcessMetrics;
	
	/**
	 * Volatile so a write by a property callback is seen by any thread that later reads the clamp.
	 */
	private volatile int numOfThreadsToMonitor = 5;
	private PositiveIntegerConfigurationProperty numOfThreadsToMonitorProperty;

	private volatile boolean isThreadMonitoringEnabled = true;
	private BooleanConfigurationProperty isThreadMonitoringEnabledProperty;

	/**
	 * Leaves agent, connection and the metrics process null and both pattern lists empty, so
	 * includeThread returns false for every name.
	 */
	public ThreadMonService() {
	}
	
	public ThreadMonService(IAgent agent, MBeanServerConnection mbeanServer, JmxNodeInfo jmxNode) {
		this.agent = agent;
		this.mbeanServer = mbeanServer;
		this.jmxNode = jmxNode;
		this.threadProcessMetrics = new ThreadMonMetricsProcess(this);
		this.includeList = jmxNode.getMetricInfo().getThreadNameIncludeList();
		this.excludeList = jmxNode.getMetricInfo().getThreadNameExcludeList();
		initializeThreadMonitoringEnabledProperty();
		initializeNoOfThreadClamp();
	}
	
	/** 
	 * Fetch/Process Threads 
	 */
	public void fetchAndProcessThreads(){
		threadProcessMetrics.fetchAndProcessThreads();
	}
	
	public void initializeThreadMonitoringEnabledProperty() {
        boolean defaultIsThreadMonitoringEnabled = true;
        // An absent property keeps the hot property's default of true; any other value but
        // "true" (any case) yields false.
        String enabledValue = agent.IAgent_getConfigurationManager().getProperty("introscope.agent.remotejmx.threadMonitor.enabled");
        isThreadMonitoringEnabled = enabledValue == null ? defaultIsThreadMonitoringEnabled : Boolean.parseBoolean(enabledValue);

        isThreadMonitoringEnabledProperty = new BooleanConfigurationProperty("introscope.agent.remotejmx.threadMonitor.enabled", defaultIsThreadMonitoringEnabled, "", agent.IAgent_getModuleFeedback(), Configuration.getModule(), agent.IAgent_getStringLocalizer()) {
            public void set(Object value) {
                Boolean temp = (Boolean) value;
                if (temp == null) {
                	ThreadMonService.this.isThreadMonitoringEnabled = ThreadMonService.this.isThreadMonitoringEnabled;
                } else {
                	ThreadMonService.this.isThreadMonitoringEnabled = temp.booleanValue();
                }
            }
        };
        agent.IAgent_getConfigurationManager().add(isThreadMonitoringEnabledProperty, true);
    }

	public void initializeNoOfThreadClamp() {
		int defaultThreadToMonitor = 5;
        try {
        	// Integer.parseInt throws NumberFormatException both for a missing (null) property and
        	// for non-numeric text, so either case falls back to 5 with an error log.
        	numOfThreadsToMonitor = Integer.parseInt(agent.IAgent_getConfigurationManager().getProperty("introscope.agent.remotejmx.threadMonitor.numOfThreadsToMonitor"));
        } catch(NumberFormatException nfe){
        	LOGGER.logError("Invalid value for introscope.agent.remotejmx.threadMonitor.numOfThreadsToMonitor. Setting with default value:" + defaultThreadToMonitor);
        	numOfThreadsToMonitor = defaultThreadToMonitor;
        }
        numOfThreadsToMonitorProperty = new PositiveIntegerConfigurationProperty("introscope.agent.remotejmx.threadMonitor.numOfThreadsToMonitor", defaultThreadToMonitor, "", agent.IAgent_getModuleFeedback(), Configuration.getModule(), agent.IAgent_getStringLocalizer()) {
            public void set(Object value) {
                Integer temp = (Integer) value;
                if (temp == null) {
                    ThreadMonService.this.numOfThreadsToMonitor = defaultThreadToMonitor;
                } else if (temp.intValue() >= 0) {
                    ThreadMonService.this.numOfThreadsToMonitor = temp.intValue();
                }
            }
        };
        agent.IAgent_getConfigurationManager().add(numOfThreadsToMonitorProperty, true);
	}
	
	/**
	 * 
	 * @param threadName
	 * @return normalized thread name
	 */
	public String getNormalizedThreadName(String threadName){
		//If thread name contains numbers at the end - remove it (may be thread pool)
		String normalizedThreadName = threadName.replaceAll("[\\d\\s]+$", "");
		// Example: "Worker 12" loses its trailing " 12" and becomes "Worker", and "db:pool|7"
		// becomes "db_pool_", so the name adds no extra segment to a Threads|name path.
		normalizedThreadName = normalizedThreadName.replaceAll("[:|]", "_");
		return normalizedThreadName;
	}
	
	/**
	 * Match thread-name pattern
	 * @param threadName
	 * @return include pattern
	 */
	public boolean includeThread(String threadName){
		// Each pattern must match the whole name and is compiled again on every call; an empty
		// list includes nothing, and an invalid pattern throws PatternSyntaxException to the
		// caller.
		for(String regex : includeList){
			   Pattern pattern = Pattern.compile(regex);
			   Matcher matcher = pattern.matcher(threadName);
			   if(matcher.matches()) {
				   return true;
			   }
		}
		return false;
	}
	
	/**
	 * Match thread-name pattern
	 * @param threadName
	 * @return exclude pattern
	 */
	public boolean excludeThread(String threadName){
		// Same whole-name rule as includeThread; an empty list excludes nothing.
		for(String regex : excludeList){
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(threadName);
			if(matcher.matches()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * En-force clamp for number of thread need to be sampled
	 * @return array containing thread ids 
	 */
	public long[] threadIdsToMonitor(long[] ids){
		if(numOfThreadsToMonitor > 0) {
			 // The caller's array is sorted in place and the n smallest ids are kept: {9, 3, 7}
			 // with a clamp of 2 gives {3, 7}. Arrays no longer than the clamp come back unsorted,
			 // as the same array.
			 if(ids.length > numOfThreadsToMonitor) {
				 //Get first n threads
				 Arrays.sort(ids);
				 ids = Arrays.copyOfRange(ids, 0, numOfThreadsToMonitor);
			 }
		} else {
			return new long[0];
		}
		return ids;
	}
	
	public int getNumOfThreadsToMonitor() {
		return numOfThreadsToMonitor;
	}

	public boolean isThreadMonitoringEnabled() {
		return isThreadMonitoringEnabled;
	}


}
