/*
 * Reads z/OS system and address-space figures on each heartbeat and publishes them as agent
 * metrics under the nodes "System Overview" and "Process Overview". Two hot boolean configuration
 * properties control the metrics. Their set overrides store a static flag and then create or
 * remove the matching data accumulators. ITimestampedRunnable_execute builds a fresh SystemInfo,
 * passes it to a shared TimerDeltaCalculator, and writes long values into whichever accumulators
 * exist. It then calls rememberValuesForNextPass last. String metrics receive their value only
 * when their accumulator is created, so heartbeats never update them.
 */
package com.dorratra.powerpack.zos;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.IStringConstantDataAccumulator;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;

public final class SystemInfoPoller implements ITimestampedRunnable {

    /**
     * Static, so each constructor call overwrites it for every instance; both update methods take
     * the data accumulator factory from it.
     */
    private static IAgent agent;
    // Process Node metrics
    
    private static final String PROCESS_NODE = "Process Overview";
    
    // Process Node String Metrics
    private static final String HEX_ASID_METRIC = "Process ASCB Id (Hex)";
    /**
     * String accumulators like this one get their value once, from SystemInfo, when they are
     * created; the heartbeat never writes them again.
     */
    private IStringConstantDataAccumulator hexAsidMetric;
    private static final String JOB_NAME_METRIC = "Process Job Name";
    private IStringConstantDataAccumulator jobNameMetric;
    
    // Process Node Private Memory metrics
    private static final String LSQA_PRIVATE_ABOVE_16MB_METRIC = "Process OS Memory Allocated above 16MB (kb) High water mark";
    /**
     * Null until the process property's set override has run with true; recordLongValue skips it
     * while null.
     */
    private ILongFluctuatingCounterDataAccumulator lsqaPrivateAbove16MBMetric;
    private static final String LSQA_PRIVATE_BELOW_16MB_METRIC = "Process OS Memory Allocated below 16MB (kb) High water mark";
    private ILongFluctuatingCounterDataAccumulator lsqaPrivateBelow16MBMetric;
    
    // Process Node SRB CPU Time metrics
    private static final String SRB_PROCESSOR_TIME_METRIC = "Process SRB CPU Time Cumulative (usecs)";
    /**
     * Cumulative and delta values for SRB, TCB, total, zAAP and zIIP time come from the
     * calculator, not straight from SystemInfo; memory figures come from SystemInfo directly.
     */
    private ILongFluctuatingCounterDataAccumulator srbProcessorTimeMetric;
    private static final String SRB_PROCESSOR_TIME_DELTA_METRIC = "Process SRB CPU Time Interval Delta (usecs)";
    private ILongFluctuatingCounterDataAccumulator srbProcessorTimeDeltaMetric;
    
    // Process Node TCB CPU Time metrics
    private static final String TCB_PROCESSOR_TIME_METRIC = "Process TCB CPU Time Cumulative (usecs)";
    private ILongFluctuatingCounterDataAccumulator tcbProcessorTimeMetric;
    private static final String TCB_PROCESSOR_TIME_DELTA_METRIC = "Process TCB CPU Time Interval Delta (usecs)";
    private ILongFluctuatingCounterDataAccumulator tcbProcessorTimeDeltaMetric;
    
    // Process Node Total CPU Time metrics
    private static final String TOTAL_PROCESSOR_TIME_METRIC = "Process Total CPU Time Cumulative (usecs)";
    private ILongFluctuatingCounterDataAccumulator totalProcessorTimeMetric;
    private static final String TOTAL_PROCESSOR_TIME_DELTA_METRIC = "Process Total CPU Time Interval Delta (usecs)";
    private ILongFluctuatingCounterDataAccumulator totalProcessorTimeDeltaMetric;
    
    // Process Node User Memory metrics
    private static final String USER_PRIVATE_ABOVE_16MB_METRIC = "Process User Memory Allocated above 16MB (kb) High water mark";
    private ILongFluctuatingCounterDataAccumulator userPrivateAbove16MBMetric;
    private static final String USER_PRIVATE_BELOW_16MB_METRIC = "Process User Memory Allocated below 16MB (kb) High water mark";
    private ILongFluctuatingCounterDataAccumulator userPrivateBelow16MBMetric;
    
    // Process zAAP CPU Time Metrics
    private static final String TOTAL_ZAAP_TIME_METRIC = "Process zAAP Time Cumulative (usecs)";
    private ILongFluctuatingCounterDataAccumulator totalZaapTimeMetric;
    private static final String TOTAL_ZAAP_TIME_DELTA_METRIC = "Process zAAP Time Interval Delta (usecs)";
    private ILongFluctuatingCounterDataAccumulator totalZaapTimeDeltaMetric;
    
    // Process zIIP CPU Time Metrics
    private static final String TOTAL_ZIIP_TIME_METRIC = "Process zIIP Time Cumulative (usecs)";
    private ILongFluctuatingCounterDataAccumulator totalZiipTimeMetric;
    private static final String TOTAL_ZIIP_TIME_DELTA_METRIC = "Process zIIP Time Interval Delta (usecs)";
	private ILongFluctuatingCounterDataAccumulator totalZiipTimeDeltaMetric;
    
    
    // System Node Metrics
   
    private static final String SYSTEM_NODE = "System Overview";
   
    // System Node String Metrics
    
    private static final String LPAR_NAME_METRIC = "LPAR Name";
    private IStringConstantDataAccumulator lparNameMetric;   
    private static final String OS_NAME_METRIC = "Operating System";
    private IStringConstantDataAccumulator osNameMetric;
    private static final String OS_VERSION_METRIC = "Operating System Version Level";
    private IStringConstantDataAccumulator osVersionMetric;
    private static final String SYSID_METRIC = "Sys Id";
    private IStringConstantDataAccumulator sysidMetric;
    private static final String SYSPLEX_NAME_METRIC = "Sysplex Name";
    private IStringConstantDataAccumulator sysplexNameMetric; 
    
    // System Node MIPs Metric
    
    private static final String MIPS_METRIC = "System Approximate MIPs Capacity";
    /**
     * One of eight long system accumulators created in updateSysMetricsTest even when SystemInfo
     * could not be built.
     */
    private ILongFluctuatingCounterDataAccumulator mipsMetric;
    
    // System Node CPU Usage Metric
    
    private static final String AVERAGE_CPU_USAGE_METRIC = "System Average CPU Utilization (%)";
    private ILongFluctuatingCounterDataAccumulator averageCpuUsageMetric;
    
    // System Node MSU's Metric
    
    private static final String MSUS_METRIC = "System MSU Capacity";
    private ILongFluctuatingCounterDataAccumulator msusMetric;  
        
    // System Node System Name Metric
    
    private static final String SYSTEM_NAME_METRIC = "System Name";
    private IStringConstantDataAccumulator systemNameMetric;    
    
    // System Node Enabled CPU Count Metric
    
    private static final String CPUS_ONLINE_METRIC = "System Number of Active CPUs";
    private ILongFluctuatingCounterDataAccumulator cpusOnlineMetric;    
    
    // System Node zAAP CPU Count Metric
    
    private static final String ZAAPS_ONLINE_METRIC = "System Number of Online zAAPs";
    private ILongFluctuatingCounterDataAccumulator zaapsOnlineMetric;
    
    // System Node zIIP CPU Count Metric
    
    private static final String ZIIPS_ONLINE_METRIC = "System Number of Online zIIPs";
    private ILongFluctuatingCounterDataAccumulator ziipsOnlineMetric;
    
    // System Node Paging Rate Metric
    
    private static final String PAGING_RATE_METRIC = "System Paging Rate (pages/sec)";
    private ILongFluctuatingCounterDataAccumulator pagingRateMetric;
    
    // Interval Delta Calculator
    
    private TimerDeltaCalculator calculator;
    
    // System Metric Enabled Property
    
    private static final String SYSTEM_METRIC_ENABLED_PROP = "introscope.agent.zos.system.metrics.enabled";
    /**
     * Static default true, written only by the property's set override and read by the heartbeat
     * and updateSysMetricsTest; being true does not by itself mean the accumulators exist.
     */
    private static boolean systemMetricEnabled = true;
    
    // Process Metric Enabled Property
    
    private static final String PROCESS_METRIC_ENABLED_PROP = "introscope.agent.zos.process.metrics.enabled";
    /**
     * Same rules as systemMetricEnabled, but for the process node and updateProcessMetricsTest.
     */
    private static boolean processMetricEnabled = true;
    
    
    /**
     * The agent is stored before the properties are registered because the set overrides reach the
     * factory through the static agent field.
     */
    public SystemInfoPoller(IAgent agent) {
        super();
        try {
            SystemInfoPoller.agent = agent;
            initializeReportProperties(agent);
        } 
        catch(Exception e) {
        	// Any failure while registering is printed and swallowed, so construction always
        	// completes, possibly with no property registered.
        	System.out.println(e.toString());
        }
    }
       
    /**
     * Adds and initializes the system metric enabled and process metric
     * enabled properties to the agent configuration manager.
     * 
     * @param agent    the agent entity that's running
     */
    
    private void initializeReportProperties(IAgent agent) {
        // Both properties go to the same manager; from then on changes to either key reach the set
        // overrides below.
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
        // Initialize the system metric enabled property.
        BooleanConfigurationProperty systemMetricEnabledProperty = new BooleanConfigurationProperty(SYSTEM_METRIC_ENABLED_PROP, Boolean.TRUE, "Enables/Disables system metrics", true, false,
            agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent.IAgent_getStringLocalizer()) {
            @Override
            public void set(Object newValue) {
                // The cast unboxes newValue, so a null or non-Boolean value throws before the flag
                // changes and the update method is not run.
                systemMetricEnabled = (Boolean) newValue;
                // The flag must be stored first, because updateSysMetricsTest picks between
                // creating and removing by reading this static field.
                updateSysMetricsTest();
            }
        };
        // Register the property with the manager.
        configManager.add(systemMetricEnabledProperty, true);
        
        // Initialize the process metric enabled property.
        BooleanConfigurationProperty processMetricEnabledProperty = new BooleanConfigurationProperty(PROCESS_METRIC_ENABLED_PROP, Boolean.TRUE, "Enables/Disables process metrics", true, false,
                agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent.IAgent_getStringLocalizer()) {
                @Override
                public void set(Object newValue) {
                    // Same order as the system property: flag first, then
                    // updateProcessMetricsTest, which reads it.
                    processMetricEnabled = (Boolean) newValue;
                    updateProcessMetricsTest();
                }
            };
            // Register the property with the manager.
            configManager.add(processMetricEnabledProperty, true);
    }
    
    /**
     * Initializes an instance of the system info dll operator.
     *
     * @return  A system info operator.
     */
    
    private SystemInfo initializeSystemInfo() {
        // Failures from building or reading SystemInfo are caught below and turned into a null
        // return.
        try {
        	
        	// Create a new system info instance and have it connect to the 
        	// appropriate system info dataspace for the current tcb.
        	SystemInfo info = new SystemInfo();
        	// Fills the instance with readings for the current task before the calculator or any
        	// getter uses it.
        	info.updateCurrentTaskInfo();
        	
	        // This is where the calculator gets created, and only when it is still null, so every
	        // later enable reuses the same instance.
	        if (calculator == null) {
	            calculator = new TimerDeltaCalculator();
	        }
	        // The same call the heartbeat makes, so each enable also feeds the calculator a set of
	        // readings outside the heartbeat.
	        calculator.setFromInfo(info);
	        
	        return info;      
        } 
        catch(Exception e) {
        	System.out.println(e.toString());
        	// Callers treat null as "no string values available": they skip the string
        	// accumulators but still create the long ones.
        	return null;   
        }
    }
    
    /**
     * Calls the execute ran by the heartbeat timer thread, updating all values.
     * 
     * @param nowInMillis   a long representing the current timestamp in millis 
     */
    
    public void ITimestampedRunnable_execute(long nowInMillis) {
    
        // Without the native library no SystemInfo can be read, so the pass ends with no metric
        // touched.
        if (!LibraryLoader.libraryLoaded()) {
            return; // not loaded
        }
        
        // With both groups off, no SystemInfo is built at all.
        if (!processMetricEnabled && !systemMetricEnabled) {
        	return;
        }
        
        try {
        	
        	// Create a new system info instance and have it connect to the 
        	// appropriate system info dataspace for the current tcb.
        	SystemInfo info = new SystemInfo();
        	// A new SystemInfo is built every pass, so each heartbeat sees current readings.
        	info.updateCurrentTaskInfo();
        	// The calculator is created only by initializeSystemInfo, so this line needs one of
        	// the property updates to have run first; otherwise the exception goes to the catch
        	// below and nothing is recorded.
        	calculator.setFromInfo(info);
			
			// Record the values of the process metrics.
			if (processMetricEnabled) {
				// Low level metrics saved in dataspace
				// from the address space
				
				recordLongValue(lsqaPrivateAbove16MBMetric, info.getLsqaPrivateAbove16MB());
				// Each value goes through recordLongValue, so a flag that is true while its
				// accumulators are still null (the default before any property update) records
				// nothing rather than failing.
				recordLongValue(lsqaPrivateBelow16MBMetric, info.getLsqaPrivateBelow16MB());
				
				// Delta and cumulative values are read from the calculator after setFromInfo
				// above, so both reflect this pass's readings.
				recordLongValue(srbProcessorTimeDeltaMetric, calculator.getSrbProcessorTimeDelta());
				recordLongValue(srbProcessorTimeMetric, calculator.getSrbProcessorTime());
				
				recordLongValue(tcbProcessorTimeDeltaMetric, calculator.getTcbProcessorTimeDelta());
				recordLongValue(tcbProcessorTimeMetric, calculator.getTcbProcessorTime());
				
				recordLongValue(totalProcessorTimeDeltaMetric, calculator.getTotalProcessorTimeDelta());
				recordLongValue(totalProcessorTimeMetric, calculator.getTotalProcessorTime());
				
				recordLongValue(totalZaapTimeDeltaMetric, calculator.getTotalZaapTimeDelta());
				recordLongValue(totalZaapTimeMetric, calculator.getTotalZaapTime());
				
				// User-region memory comes from SystemInfo directly, like the LSQA values above.
				recordLongValue(userPrivateAbove16MBMetric, info.getUserPrivateAbove16MB());
				recordLongValue(userPrivateBelow16MBMetric, info.getUserPrivateBelow16MB());
				
				recordLongValue(totalZiipTimeDeltaMetric, calculator.getTotalZiipTimeDelta());
				recordLongValue(totalZiipTimeMetric, calculator.getTotalZiipTime());
			}
			
			// Record the values of the system metrics.
			if (systemMetricEnabled) {	
				
				// All system long values come straight from SystemInfo; none go through the
				// calculator.
				recordLongValue(mipsMetric, info.getMips());
				recordLongValue(averageCpuUsageMetric, info.getAverageCpuUsage());
				recordLongValue(msusMetric, info.getMsus());
				
				recordLongValue(cpusOnlineMetric, info.getCpusOnline());
				recordLongValue(zaapsOnlineMetric, info.getZaapsOnline());
				recordLongValue(ziipsOnlineMetric, info.getZiipsOnline());
				
				recordLongValue(pagingRateMetric, info.getPagingRate());
			}
			
			// Store the values for the next evaluation period
			calculator.rememberValuesForNextPass();
        }
        catch(Exception ex) {
        	System.out.println(ex.toString());
        }        
    }

    /**
     * Sets the current long counter to contain the passed long value.
     * 
     * @param metric   an Agent DataAccumulator representing the long metric
     * @param value    the long value being set to this metric
     */
    
    void recordLongValue(ILongCounterDataAccumulator metric, long value) {
        // Null covers accumulators never created or already removed by a disable; shut-off
        // accumulators are skipped too, so a removed or disabled metric is never written.
        if (metric != null && !metric.IDataAccumulator_isShutOff()) {
            metric.ILongCounterDataAccumulator_setValue(value);
        }
    }
    
    /**
     * Checks the current value of the system metric enabled property.  If it
     * is enabled, create a new system info instance and initialize every 
     * string and long data accumulator.  If not enabled, remove each data
     * accumulator from the agent datastore.
     */
    
    private void updateSysMetricsTest() {
    	// Both branches use the factory: one to look up or create accumulators, the other to
    	// remove them.
    	final DataAccumulatorFactory factory = agent.IAgent_getDataAccumulatorFactory();
        if (systemMetricEnabled) {
        	// Called on every enable, even when all accumulators already exist, so the calculator
        	// is fed again each time.
        	final SystemInfo sysInfo = initializeSystemInfo();

        	// The null check keeps a repeated enable from creating a second accumulator; the
        	// sysInfo check leaves the field null when readings failed, so a later enable retries
        	// it.
        	if (lparNameMetric == null && sysInfo != null) {
        		// Names join node and metric with a colon, for example "System Overview:LPAR
        		// Name".
        		String mName = SYSTEM_NODE + ":" + LPAR_NAME_METRIC;
        		lparNameMetric = factory.safeGetStringConstantDataAccumulator(mName, sysInfo.getLparName());
        	}
        	if (osNameMetric == null && sysInfo != null) {
        		String mName = SYSTEM_NODE + ":" + OS_NAME_METRIC;
        		osNameMetric = factory.safeGetStringConstantDataAccumulator(mName, sysInfo.getOsName());
        	}
        	if (osVersionMetric == null && sysInfo != null) {
        		String mName = SYSTEM_NODE + ":" + OS_VERSION_METRIC;
        		osVersionMetric = factory.safeGetStringConstantDataAccumulator(mName, sysInfo.getOsVersion());
        	}
        	if (sysidMetric == null && sysInfo != null) {
        		String mName = SYSTEM_NODE + ":" + SYSID_METRIC;
        		sysidMetric = factory.safeGetStringConstantDataAccumulator(mName, sysInfo.getSysid());
        	}
        	if (sysplexNameMetric == null && sysInfo != null) {
        		String mName = SYSTEM_NODE + ":" + SYSPLEX_NAME_METRIC;
        		sysplexNameMetric = factory.safeGetStringConstantDataAccumulator(mName, sysInfo.getSysplexName());
        	}
        	// Long accumulators need no starting value, so they are created whether or not sysInfo
        	// is null.
        	if (mipsMetric == null) {
        		String mName = SYSTEM_NODE + ":" + MIPS_METRIC;
        		mipsMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
        	}
        	if (averageCpuUsageMetric == null) {
        		String mName = SYSTEM_NODE + ":" + AVERAGE_CPU_USAGE_METRIC;
        		averageCpuUsageMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
        	}
        	if (msusMetric == null) {
        		String mName = SYSTEM_NODE + ":" + MSUS_METRIC;
        		msusMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
        	}
        	// System Name is the sixth string metric and follows the same rule as the other five:
        	// created only when SystemInfo was read.
        	if (systemNameMetric == null && sysInfo != null) {
        		String mName = SYSTEM_NODE + ":" + SYSTEM_NAME_METRIC;
        		systemNameMetric = factory.safeGetStringConstantDataAccumulator(mName, sysInfo.getSystemName());
        	}
        	if (cpusOnlineMetric == null) {
        		String mName = SYSTEM_NODE + ":" + CPUS_ONLINE_METRIC;
        		cpusOnlineMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
        	}
        	if (zaapsOnlineMetric == null) {
        		String mName = SYSTEM_NODE + ":" + ZAAPS_ONLINE_METRIC;
        		zaapsOnlineMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
        	}
        	if (ziipsOnlineMetric == null) {
        		String mName = SYSTEM_NODE + ":" + ZIIPS_ONLINE_METRIC;
        		ziipsOnlineMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
        	}
        	if (pagingRateMetric == null) {
        		String mName = SYSTEM_NODE + ":" + PAGING_RATE_METRIC;
        		pagingRateMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
        	}		
        }
        else {
        	// Each accumulator is removed from the factory and its field set to null, so
        	// recordLongValue skips it and the next enable creates it afresh.
        	if (lparNameMetric != null) {
        		factory.removeDataAccumulator(lparNameMetric);
        		lparNameMetric = null;
        	}
        	if (osNameMetric != null) {
        		factory.removeDataAccumulator(osNameMetric);
        		osNameMetric = null;
        	}
        	if (osVersionMetric != null) {
        		factory.removeDataAccumulator(osVersionMetric);
        		osVersionMetric = null;
        	}
        	if (sysidMetric != null) {
        		factory.removeDataAccumulator(sysidMetric);
        		sysidMetric = null;
        	}
        	if (sysplexNameMetric != null) {
        		factory.removeDataAccumulator(sysplexNameMetric);
        		sysplexNameMetric = null;
        	}
        	if (mipsMetric != null) {
        		factory.removeDataAccumulator(mipsMetric);
        		mipsMetric = null;
        	}
        	if (averageCpuUsageMetric != null) {
        		factory.removeDataAccumulator(averageCpuUsageMetric);
        		averageCpuUsageMetric = null;
        	}
        	if (msusMetric != null) {
        		factory.removeDataAccumulator(msusMetric);
        		msusMetric = null;
        	}
        	if (systemNameMetric != null) {
        		factory.removeDataAccumulator(systemNameMetric);
        		systemNameMetric = null;
        	}
        	if (cpusOnlineMetric != null) {
        		factory.removeDataAccumulator(cpusOnlineMetric);
        		cpusOnlineMetric = null;
        	}
        	if (zaapsOnlineMetric != null) {
        		factory.removeDataAccumulator(zaapsOnlineMetric);
        		zaapsOnlineMetric = null;
        	}
        	if (ziipsOnlineMetric != null) {
        		factory.removeDataAccumulator(ziipsOnlineMetric);
        		ziipsOnlineMetric = null;
        	}
        	if (pagingRateMetric != null) {
        		factory.removeDataAccumulator(pagingRateMetric);
        		pagingRateMetric = null;
        	}
        }
    }
    
    /**
     * Checks the current value of the process metric enabled property.  If it
     * is enabled, create a new system info instance and initialize every 
     * string and long data accumulator.  If not enabled, remove each data
     * accumulator from the agent datastore.
     */
    
    private void updateProcessMetricsTest() {
    	// Mirrors updateSysMetricsTest for the process node, with the same create-if-null and
    	// remove-then-null rules.
    	final DataAccumulatorFactory factory = agent.IAgent_getDataAccumulatorFactory();
        if (processMetricEnabled) {
			// A null result here leaves the two process string metrics unset until a later enable
			// succeeds.
			final SystemInfo sysInfo = initializeSystemInfo();

			// The address-space id and job name are the only string metrics on the process node,
			// and both need sysInfo for their value.
			if (hexAsidMetric == null && sysInfo != null) {
				String mName = PROCESS_NODE + ":" + HEX_ASID_METRIC;
				hexAsidMetric = factory.safeGetStringConstantDataAccumulator(mName, sysInfo.getHexAsid());
			}
			if (jobNameMetric == null && sysInfo != null) {
				String mName = PROCESS_NODE + ":" + JOB_NAME_METRIC;
				jobNameMetric = factory.safeGetStringConstantDataAccumulator(mName, sysInfo.getJobName());
			}
			// The fourteen long process accumulators are created regardless of sysInfo, each only
			// when its field is still null.
			if (lsqaPrivateAbove16MBMetric == null) {
				String mName = PROCESS_NODE + ":" + LSQA_PRIVATE_ABOVE_16MB_METRIC;
				lsqaPrivateAbove16MBMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
			}
			if (lsqaPrivateBelow16MBMetric == null) {
				String mName = PROCESS_NODE + ":" + LSQA_PRIVATE_BELOW_16MB_METRIC;
				lsqaPrivateBelow16MBMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
			}
			if (srbProcessorTimeMetric == null) {
				String mName = PROCESS_NODE + ":" + SRB_PROCESSOR_TIME_METRIC;
				srbProcessorTimeMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
			}
			if (srbProcessorTimeDeltaMetric == null) {
				String mName = PROCESS_NODE + ":" + SRB_PROCESSOR_TIME_DELTA_METRIC;
				srbProcessorTimeDeltaMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
			}		
			if (tcbProcessorTimeMetric == null) {
				String mName = PROCESS_NODE + ":" + TCB_PROCESSOR_TIME_METRIC;
				tcbProcessorTimeMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
			}
			if (tcbProcessorTimeDeltaMetric == null) {
				String mName = PROCESS_NODE + ":" + TCB_PROCESSOR_TIME_DELTA_METRIC;
				tcbProcessorTimeDeltaMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
			}	
			if (totalProcessorTimeMetric == null) {
				String mName = PROCESS_NODE + ":" + TOTAL_PROCESSOR_TIME_METRIC;
				totalProcessorTimeMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
			}
			if (totalProcessorTimeDeltaMetric == null) {
				String mName = PROCESS_NODE + ":" + TOTAL_PROCESSOR_TIME_DELTA_METRIC;
				totalProcessorTimeDeltaMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
			}	
			if (userPrivateAbove16MBMetric == null) {
				String mName = PROCESS_NODE + ":" + USER_PRIVATE_ABOVE_16MB_METRIC;
				userPrivateAbove16MBMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
			}
			if (userPrivateBelow16MBMetric == null) {
				String mName = PROCESS_NODE + ":" + USER_PRIVATE_BELOW_16MB_METRIC;
				userPrivateBelow16MBMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
			}
			if (totalZaapTimeMetric == null) {
				String mName = PROCESS_NODE + ":" + TOTAL_ZAAP_TIME_METRIC;
				totalZaapTimeMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
			}
			if (totalZaapTimeDeltaMetric == null) {
				String mName = PROCESS_NODE + ":" + TOTAL_ZAAP_TIME_DELTA_METRIC;
				totalZaapTimeDeltaMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
			}
			if (totalZiipTimeMetric == null) {
				String mName = PROCESS_NODE + ":" + TOTAL_ZIIP_TIME_METRIC;
				totalZiipTimeMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
			}
			if (totalZiipTimeDeltaMetric == null) {
				String mName = PROCESS_NODE + ":" + TOTAL_ZIIP_TIME_DELTA_METRIC;
				totalZiipTimeDeltaMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
			}		
        }
        else {
        	// Disabling removes all sixteen process accumulators; the heartbeat's process block
        	// then writes nothing because every field is null.
        	if (hexAsidMetric != null) {
        		factory.removeDataAccumulator(hexAsidMetric);
        		hexAsidMetric = null;
        	}
        	if (jobNameMetric != null) {
        		factory.removeDataAccumulator(jobNameMetric);
        		jobNameMetric = null;
        	}
        	if (lsqaPrivateAbove16MBMetric != null) {
        		factory.removeDataAccumulator(lsqaPrivateAbove16MBMetric);
        		lsqaPrivateAbove16MBMetric = null;
        	}
        	if (lsqaPrivateBelow16MBMetric != null) {
        		factory.removeDataAccumulator(lsqaPrivateBelow16MBMetric);
        		lsqaPrivateBelow16MBMetric = null;
        	}
        	if (srbProcessorTimeMetric != null) {
        		factory.removeDataAccumulator(srbProcessorTimeMetric);
        		srbProcessorTimeMetric = null;
        	}
        	if (srbProcessorTimeDeltaMetric != null) {
        		factory.removeDataAccumulator(srbProcessorTimeDeltaMetric);
        		srbProcessorTimeDeltaMetric = null;
        	}
        	if (tcbProcessorTimeMetric != null) {
        		factory.removeDataAccumulator(tcbProcessorTimeMetric);
        		tcbProcessorTimeMetric = null;
        	}
        	if (tcbProcessorTimeDeltaMetric != null) {
        		factory.removeDataAccumulator(tcbProcessorTimeDeltaMetric);
        		tcbProcessorTimeDeltaMetric = null;
        	}
        	if (totalProcessorTimeMetric != null) {
        		factory.removeDataAccumulator(totalProcessorTimeMetric);
        		totalProcessorTimeMetric = null;
        	}
        	if (totalProcessorTimeDeltaMetric != null) {
        		factory.removeDataAccumulator(totalProcessorTimeDeltaMetric);
        		totalProcessorTimeDeltaMetric = null;
        	}
        	if (userPrivateAbove16MBMetric != null) {
        		factory.removeDataAccumulator(userPrivateAbove16MBMetric);
        		userPrivateAbove16MBMetric = null;
        	}
        	if (userPrivateBelow16MBMetric != null) {
        		factory.removeDataAccumulator(userPrivateBelow16MBMetric);
        		userPrivateBelow16MBMetric = null;
        	}
        	if (totalZaapTimeMetric != null) {
        		factory.removeDataAccumulator(totalZaapTimeMetric);
        		totalZaapTimeMetric = null;
        	}
        	if (totalZaapTimeDeltaMetric != null) {
        		factory.removeDataAccumulator(totalZaapTimeDeltaMetric);
        		totalZaapTimeDeltaMetric = null;
        	}
        	if (totalZiipTimeMetric != null) {
        		factory.removeDataAccumulator(totalZiipTimeMetric);
        		totalZiipTimeMetric = null;
        	}
        	if (totalZiipTimeDeltaMetric != null) {
        		factory.removeDataAccumulator(totalZiipTimeDeltaMetric);
        		totalZiipTimeDeltaMetric = null;
        	}
        }
    }
    
}
