/*
 * Measures per-invocation CPU, user, system, wait, block and other time, plus allocated bytes,
 * from the JVM thread management bean and attaches them to trace data. loadThreadMXBean must run
 * first: it captures the agent, probes what the JVM supports and registers hot configuration
 * properties whose set methods flip the static enable flags read elsewhere. A tracer calls
 * putStartDataPoint before the traced method and putEndDataPoint after it. Both read and write
 * named entries in the same InvocationData, and the end call turns the start readings into
 * millisecond breakdowns. addParameters later copies the finished values into trace parameters as
 * strings, and all state is static and shared by every thread.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveLongConfigurationProperty;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * This class extracts the elapsed CPU time from the ThreadMXBean, if the JVM
 * supports CPU timing.
 */
public class ThreadMXBeanTimingFeature {
    /**
     * Internal Only
     */
    private static Module Module = new Module("CPUMethodTimeBreakdown");
    /**
     * Agent captured by loadThreadMXBean; initAllocatedMemoryEnabled later uses it to reach the
     * configuration manager.
     */
    private static IAgent agent;
    /**
     * Feedback channel captured by loadThreadMXBean and used for every log call here, so any
     * method that logs needs loadThreadMXBean to have run first.
     */
    private static IModuleFeedbackChannel feedback;

    /**
     * Indicator for ThreadMXBean loading
     */
    private static boolean isThreadMXBeanLoaded = false;

    /**
     * The ThreadMXBean
     */
    private static ThreadMXBean threadBean;

    /**
     * Internal Only
     */
    public static boolean allocatedMemoryAPIEnabled = false;

    /**
     * Internal Only
     */
    private static boolean allocatedMemoryEnabledInitiated = false;

    /**
     * Property for the AllocatedMemory API
     */
    private static final String ALLOCATEDMEMORY_ENABLE = "introscope.agent.allocatedmemory.enable";

    /**
     * This member controls whether AllocatedMemory is enabled
     */
    public static boolean allocatedMemoryEnabled = false;

    /**
     * Property for enabling or disabling CPU Method Time Breakdown
     */
    private static final String METHODTIMEBREAKDOWN_ENABLE = "introscope.agent.cpumethodtimebreakdown.enable";

    /**
     * This member controls whether CPU Method Time Breakdown is enabled.
     */
    public static boolean isMethodTimeBreakdownEnabled = false;

    /**
     * This member indicates whether the thread cpu time is supported.
     */
    private static boolean isThreadCpuTimeSupported = false;

    /**
     * Property for enabling or disabling CPU Method Time Breakdown
     * Contention Monitor
     */
    private static final String METHODTIMEBREAKDOWN_CONTENTION_ENABLE = "introscope.agent.cpumethodtimebreakdown.contention.enable";

    /**
     * This member controls whether CPU Method Time Breakdown Contention Monitor
     * is enabled.
     */
    public static boolean isMethodTimeBreakdownContentionEnabled = false;

    /**
     * This member indicates whether the thread contention monitoring is
     * supported.
     */
    private static boolean isThreadContentionMonitoringSupported = false;

    /**
     * Property for enabling or disabling CPU Method Time Breakdown
     * metric
     */
    private static final String METHODTIMEBREAKDOWN_METRIC_ENABLE = "introscope.agent.cpumethodtimebreakdown.metric.enable";

    /**
     * This member controls whether CPU Method Time Breakdown metric is enabled.
     */
    public static boolean isCPUMetricEnabled = false;

    /**
     * Property for enabling or disabling CPU Method Time Breakdown
     * TT Percentage Decoration
     */
    private static final String METHODTIMEBREAKDOWN_TTPERCENTAGE_ENABLE = "introscope.agent.cpumethodtimebreakdown.tt.percentage.decoration.enable";

    /**
     * This member controls whether CPU Method Time Breakdown Percentage
     * Decoration is enabled.
     */
    private static boolean isTTPercentageEnabled = false;

    /**
     * Property for configuring the trace threshold in MS of CPU
     * Method Time Breakdown
     */
    private static final String METHODTIMEBREAKDOWN_TT_THRESHOLD = "introscope.agent.cpumethodtimebreakdown.tt.threshold";

    /**
     * This member is the trace threshold in MS.
     */
    private static long traceThresholdInMs = 0;

    /**
     * Internal Only
     */
    private static Method allocatedBytesMethod;

    /**
     * Internal Only - User CPU Time start
     */
    private static final String USER_CPUTIME_START = "userCPUTimeStart";

    /**
     * Internal Only - Wait Time start
     */
    private static final String WAITTIME_START = "waitedTimeStart";

    /**
     * Internal Only - Block Time start
     */
    private static final String BLOCKTIME_START = "blockedTimeStart";

    /**
     * Internal Only - Start memory
     */
    private static final String START_MEOMERY = "startMemory";

    /**
     * Total Time trace name
     */
    private static final String TOTAL = "Total Time";

    /**
     * CPU Total Time trace name
     */
    private static final String CPUTOTAL = "CPU Time";

    /**
     * CPU User Time trace name
     */
    public static final String CPUUSER = "CPU User Time";

    /**
     * CPU Total - CPU User Time, without any restriction, net System Time trace
     * name
     */
    public static final String CPUSYSTEM = "CPU System Time";

    /**
     * Other Wait Time trace name.
     */
    public static final String OTHERWAIT = "Wait Time";

    /**
     * Other Block Time trace name.
     */
    public static final String OTHERBLOCK = "Block Time";

    /**
     * Other Time trace name
     */
    private static final String OTHER = "Other Time";

    /**
     * Millisecond format string
     */
    private static final String MSECOND = " (ms)";

    /**
     * Percentage format string
     */
    private static final String PERCENTAGE = " (%)";

    /**
     * Allocated Memory TT traces name in bytes.
     */
    public static final String MEOMORY_TTNAME = "Allocated Memory (bytes)";

    /**
     * Allocated Memory metric name
     */
    public static final String MEMORY_METRICNAME = ":Average Bytes Allocated";

    /**
     * Average System CPU Time metric name in ms.
     */
    public static final String SYSTEM_CPUTIME_METRICNAME = ":Average System CPU Time (ms)";

    /**
     * Average User CPU Time metric name
     */
    public static final String USER_CPUTIME_METRICNAME = ":Average User CPU Time (ms)";

    /**
     * Average Wait Time metric name
     */
    public static final String WAIT_TIME_METRICNAME = ":Average Wait Time (ms)";

    /**
     * Average Block Time metric name
     */
    public static final String BLOCK_TIME_METRICNAME = ":Average Block Time (ms)";

    /**
     * Runs its body once, guarded by isThreadMXBeanLoaded, and probes the JVM in order: bean
     * present, then CPU time support, then contention support, which is only checked when CPU time
     * is supported. The support flags are settled before the properties are registered, so the
     * property set methods that consult them see the final support state. Registration happens
     * even when the probe throws.
     */
    public static void loadThreadMXBean(IAgent newAgent) {
        if (!isThreadMXBeanLoaded) {
            agent = newAgent;
            feedback = agent.IAgent_getModuleFeedback();
            try {
                threadBean = ManagementFactory.getThreadMXBean();
                if (threadBean != null) {
                    if (threadBean.isThreadCpuTimeSupported()) {
                        isThreadCpuTimeSupported = true;
                        if (threadBean.isThreadContentionMonitoringSupported()) {
                            isThreadContentionMonitoringSupported = true;
                        } else {
                            // CPU timing still works here; only the wait and block breakdown will
                            // stay off, because the contention property refuses to enable without
                            // this support flag.
                            feedback.info(Module, "ThreadContentionMonitoring is not supported");
                        }
                    } else {
                        feedback.info(Module, "ThreadCpuTime is not supported");
                    }
                } else {
                    feedback.info(Module, "Null ThreadMXBean returned from the ManagementFactory");
                }
            } catch (Throwable t) {
                // Marks the load as done so a failing probe is not retried on a later call; the
                // properties below are still registered.
                isThreadMXBeanLoaded = true;
                feedback.error(Module, "Unable to load ManagementFactory", t);
            }

            // Register the Method Time Breakdown configuration properties
            initMethodTimeBreakdownProperties(agent);

            // Set only after registration, so the once-only guard covers the property registration
            // as well as the probe.
            isThreadMXBeanLoaded = true;
        }
    }

    /*
     * Registers the Method Time Breakdown configuration properties
     */
    private static void initMethodTimeBreakdownProperties(IAgent agent) {
        // Each property gets its own hot configuration entry; the set override of each one writes
        // the matching static flag or threshold.
        ConfigurationManager cm = agent.IAgent_getConfigurationManager();
        cm.add(new MethodTimeBreakdownEnableProperty(agent), true);
        cm.add(new MethodTimeBreakdownContentionMonitorEnableProperty(agent), true);
        cm.add(new MethodTimeBreakdownTTthresholdProperty(agent), true);
        cm.add(new MethodTimeBreakdownTTPercentageDecorationEnableProperty(agent), true);
        cm.add(new MethodTimeBreakdownMetricEnableProperty(agent), true);
    }

    /**
     * Puts the user CPU time into the InvocationData, if the JVM supports CPU
     * timing. The Method Tracer calls this method before the Method is invoked.
     * 
     * @param data
     *            the InvocationData
     */
    public static boolean putStartDataPoint(InvocationData data, boolean shouldCollectCpuTiming,
                                            boolean shouldCollectAllocatedBytes) {
        // Becomes true if either a CPU start reading or an allocated-bytes start reading is stored
        // on this call.
        boolean result = false;

        // The null check on the user-time entry keeps a repeat call for the same invocation from
        // overwriting the first readings. The decorate flag lets an earlier request for CPU timing
        // carry over even when shouldCollectCpuTiming is false.
        if (((shouldCollectCpuTiming) || data.IMethodTracer_shouldDecorateCPUTiming())
                && (data.get(USER_CPUTIME_START) == null)) {
            if ((threadBean != null) && isMethodTimeBreakdownEnabled) {
                // request cpu timing
                data.IMethodTracer_setShouldDecorateCPUTiming(true);
                // A negative start time means none is recorded yet; an existing start reading is
                // kept so the CPU span covers the earliest point.
                if (data.getCPUStartTimeNanos() < 0) {
                    data.setCPUStartTimeNanos(threadBean.getCurrentThreadCpuTime());
                }
                // User time is in nanoseconds from the bean and is kept as a separate entry
                // because InvocationData has no dedicated field for it.
                data.put(USER_CPUTIME_START, threadBean.getCurrentThreadUserTime());
                if (isMethodTimeBreakdownContentionEnabled) {
                    // ThreadInfo's waited and blocked totals are cumulative milliseconds for the
                    // thread since it started, so only the difference taken at the end is
                    // meaningful.
                    ThreadInfo currentThreadInfo = threadBean.getThreadInfo(Thread.currentThread().getId());
                    data.put(WAITTIME_START, currentThreadInfo.getWaitedTime());
                    data.put(BLOCKTIME_START, currentThreadInfo.getBlockedTime());
                }
                result = true;
            }
        }

        // allocated memory
        if (!allocatedMemoryEnabledInitiated) {
            // Allocated-memory support is probed lazily on the first start call, and the probe
            // also registers the allocated-memory property.
            initAllocatedMemoryEnabled();
        }

        // allocatedMemoryEnabled can only be true after the probe has found the reflective method,
        // because its property refuses to turn on unless the API flag is set.
        if (allocatedMemoryEnabled && ((shouldCollectAllocatedBytes)
                || data.IMethodTracer_shouldReportAllocatedBytesMetric()) && (data.get(START_MEOMERY) == null)) {
            data.IMethodTracer_setShouldReportAllocatedBytesMetric(true);
            try {
                // The reflective call reads the thread's cumulative allocated byte count; the end
                // call subtracts this start value.
                long startBytes = ((Long) (allocatedBytesMethod.invoke(threadBean, Thread.currentThread().getId())))
                        .longValue();
                data.put(START_MEOMERY, startBytes);
                result = true;
            } catch (Throwable t) {
                // A failed read is logged and skipped; the start entry stays absent, so the end
                // call will not compute a difference.
                feedback.error(t.getMessage(), t);
            }
        }

        return result;
    }

    /**
     * Puts the elapsed CPU time into the InvocationData, using the user CPU
     * tims. The Method Tracer calls this method after the Method is invoked.
     * 
     * @param data
     *            the InvocationData
     */
    public static void putEndDataPoint(InvocationData data) {
        // The CPU-total null check makes a second end call for the same invocation a no-op for the
        // timing breakdown.
        if ((data.IMethodTracer_shouldDecorateCPUTiming()) && (threadBean != null) && isMethodTimeBreakdownEnabled
                && (data.get(CPUTOTAL) == null)) {
            // Wall-clock time is compared with the millisecond threshold and with the millisecond
            // CPU total, so it is treated as milliseconds.
            long totalTime = data.getWallClockElapsedTime();
            // Invocations shorter than the threshold get no timing entries at all; the default
            // threshold of 0 lets every invocation through.
            if (totalTime >= traceThresholdInMs) {
                long startTime = data.getCPUStartTimeNanos();
                long endTime = -1;
                if (startTime >= 0) {
                    endTime = data.getCPUFinishTimeNanos();
                    // A finish time may already have been recorded elsewhere. Only when it is
                    // missing is the current thread CPU time read and stored, so later readers see
                    // the same value.
                    if (endTime < 0) {
                        // no end time recorded yet, check current time.
                        endTime = threadBean.getCurrentThreadCpuTime();
                        data.setCPUFinishTimeNanos(endTime);
                    }
                }
                // The bean returns -1 when CPU timing is unavailable, so both readings must be
                // non-negative before any breakdown is stored.
                if ((startTime >= 0) && (endTime >= 0)) {
                    long cpuTotal = -1;
                    long cpuUser = -1;
                    long cpuSystem = -1;
                    long otherTime = -1;

                    // Converts the nanosecond span to whole milliseconds, e.g. start 5,000,000 and
                    // end 17,000,000 give 12. It is capped at wall-clock time so the non-CPU
                    // remainder never goes negative: a 12 ms CPU total with 10 ms wall time
                    // becomes 10, leaving other time 0.
                    cpuTotal = elapsedTime(startTime, endTime) / 1000000;
                    if (cpuTotal > totalTime) {
                        cpuTotal = totalTime;
                    }
                    // Other time is the wall-clock time not spent on CPU; e.g. wall time 50 and
                    // CPU 12 give 38.
                    otherTime = elapsedTime(cpuTotal, totalTime);

                    Object cpustart = data.get(USER_CPUTIME_START);
                    // Skips the user and system split when no valid user start was stored, leaving
                    // both at -1 so they are not written.
                    if ((cpustart instanceof Long) && (((Long) cpustart).longValue() >= 0)) {
                        long cpuend = threadBean.getCurrentThreadUserTime();
                        // User time is capped at the CPU total so system time, the remainder, is
                        // never negative; e.g. CPU 12 and user 9 give system 3.
                        cpuUser = elapsedTime((Long) cpustart, cpuend) / 1000000;
                        if (cpuTotal < cpuUser) {
                            cpuUser = cpuTotal;
                        }

                        cpuSystem = cpuTotal - cpuUser;
                    }

                    if (cpuTotal >= 0) {
                        data.put(CPUTOTAL, cpuTotal);
                    }
                    if (cpuUser >= 0) {
                        data.put(CPUUSER, cpuUser);
                    }
                    if (cpuSystem >= 0) {
                        data.put(CPUSYSTEM, cpuSystem);
                    }

                    long waitTime = -1;
                    long blockTime = -1;
                    // Wait and block times come from the contention totals and are carved out of
                    // other time, since time spent waiting or blocked is not CPU time.
                    if (isMethodTimeBreakdownContentionEnabled) {
                        ThreadInfo currentThreadInfo = threadBean.getThreadInfo(Thread.currentThread().getId());
                        Object blockedstart = data.get(BLOCKTIME_START);
                        if ((blockedstart instanceof Long) && (((Long) blockedstart).longValue() >= 0)) {
                            long blockedend = currentThreadInfo.getBlockedTime();
                            // elapsedTime returns 0 if the end reading is -1 or lower than the
                            // start, so a missing end value yields 0 rather than a negative span.
                            blockTime = elapsedTime((Long) blockedstart, blockedend);
                        }

                        Object waitedstart = data.get(WAITTIME_START);
                        if ((waitedstart instanceof Long) && (((Long) waitedstart).longValue() >= 0)) {
                            long waitedend = currentThreadInfo.getWaitedTime();
                            waitTime = elapsedTime((Long) waitedstart, waitedend);
                        }

                        // Trimming only happens when both values are known. If one is missing, the
                        // other is still written below, but other time is not reduced.
                        if ((waitTime >= 0) && (blockTime >= 0)) {
                            // When wait plus block exceed other time, the excess is removed from
                            // the larger value first and any rest from the smaller. Afterwards
                            // wait plus block equals other time, and neither can go negative
                            // because other time is at least 0.
                            long diff = waitTime + blockTime - otherTime;
                            if (diff > 0) {
                                if (waitTime >= blockTime) {
                                    if (waitTime >= diff) {
                                        // Example: wait 30, block 15, other 38 gives diff 7, so
                                        // wait becomes 23 and other time then drops to 38 - 23 -
                                        // 15 = 0.
                                        waitTime -= diff;
                                    } else {
                                        // Example: wait 5, block 3, other 2 gives diff 6, which
                                        // exceeds wait, so block drops by 1 to 2 and wait becomes
                                        // 0.
                                        blockTime -= (diff - waitTime);
                                        waitTime = 0;
                                    }
                                } else {
                                    if (blockTime >= diff) {
                                        // Example: wait 4, block 40, other 38 gives diff 6, so
                                        // block becomes 34 and other time ends at 0.
                                        blockTime -= diff;
                                    } else {
                                        waitTime -= (diff - blockTime);
                                        blockTime = 0;
                                    }
                                }
                            }

                            // Leaves only time that was neither CPU, waiting nor blocked; after
                            // the trimming above this is 0 or more.
                            otherTime = otherTime - waitTime - blockTime;
                        }

                        if (waitTime >= 0) {
                            data.put(OTHERWAIT, waitTime);
                        }
                        if (blockTime >= 0) {
                            data.put(OTHERBLOCK, blockTime);
                        }
                    }

                    if (otherTime >= 0) {
                        data.put(OTHER, otherTime);
                    }
                }
            } // The totalTime is more than or equal to the threshold
        }

        // allocated memory
        if (allocatedMemoryEnabled && (data.IMethodTracer_shouldReportAllocatedBytesMetric())
                && (data.get(MEOMORY_TTNAME) == null)) {
            try {
                Object startMemory = data.get(START_MEOMERY);
                // Without a start reading, for example because the start read failed, no
                // allocation value is produced.
                if (startMemory != null) {
                    long endBytes = ((Long) (allocatedBytesMethod.invoke(threadBean, Thread.currentThread().getId())))
                            .longValue();
                    // Both readings are cumulative thread totals, so their difference is the bytes
                    // allocated by this thread during the invocation.
                    long allocatedBytes = endBytes - ((Long) startMemory).longValue();
                    data.put(MEOMORY_TTNAME, allocatedBytes);
                }
            } catch (Throwable t) {
                feedback.error(t.getMessage(), t);
            }
        }
    }

    /**
     * Adds the CPU Process and System time parameters, if this is an exit data.
     * Calculates the percentage of CPU Time to elapsed, wall clock time and
     * adds a percentage parameter. The Method Tracer calls this method to
     * decurate the InvocationTrace.
     * 
     * @param data
     *            the InvocationData
     * @param parameters
     *            the trace parameters
     */
    public static void addParameters(InvocationData data, Map parameters) {
        // Only finished invocations are decorated, because the timing and memory entries are
        // written by the end call.
        if (data.isFinished()) {
            // CPUMethodTimeBreakdown TT Traces Decoration
            if (isMethodTimeBreakdownEnabled && data.IMethodTracer_shouldDecorateCPUTiming()) {
                // The Wait Time and Block Time are optional
                if (isMethodTimeBreakdownContentionEnabled) {
                    decorateSingleTime(data, parameters, OTHERWAIT);

                    decorateSingleTime(data, parameters, OTHERBLOCK);
                }

                decorateSingleTime(data, parameters, CPUTOTAL);

                decorateSingleTime(data, parameters, CPUUSER);

                decorateSingleTime(data, parameters, CPUSYSTEM);

                decorateSingleTime(data, parameters, OTHER);
            }

            // Allocated Memory in TT bytes
            Object memoryBytes = data.get(MEOMORY_TTNAME);
            // Memory is added whenever its entry exists, independent of the CPU breakdown flags.
            if (memoryBytes != null) {
                parameters.put(MEOMORY_TTNAME, memoryBytes.toString());
            }
        }
    }

    /**
     * Decorates InvocationTrace by using InvocationData
     * 
     * @param data
     *            InvocationData
     * @param parameters
     *            InvocationTrace parameter
     * @param name
     *            Time String
     */
    private static void decorateSingleTime(InvocationData data, Map parameters, String name) {
        // Entries are skipped unless present as a Long of 0 or more, so values left at -1 or never
        // written produce no parameter.
        Object timeObject = data.get(name);
        if (timeObject instanceof Long) {
            long time = ((Long) timeObject).longValue();
            if (time >= 0) {
                parameters.put(name + MSECOND, String.valueOf(time));
                if (isTTPercentageEnabled) {
                    long totalTime = data.getWallClockElapsedTime();
                    // Percentage uses integer division and is skipped when wall time is 0 to avoid
                    // dividing by zero; e.g. CPU 12 of 50 ms gives 1200 / 50 = 24.
                    if (totalTime > 0) {
                        parameters.put(name + PERCENTAGE, String.valueOf(time * 100 / totalTime));
                    }
                }
            }
        }
    }

    /**
     * Clamps to 0 when the finish reading is not later than the start, e.g. a -1 end reading or an
     * equal pair, so callers never get a negative span.
     */
    private static long elapsedTime(long start, long finish) {
        return finish > start ? (finish - start) : 0;
    }

    /**
     * Internal Only
     */
    private static class MethodTimeBreakdownEnableProperty extends BooleanConfigurationProperty {
        /**
         * Defaults to enabled; the arguments after the description are passed straight to the hot
         * property base class.
         */
        private MethodTimeBreakdownEnableProperty(IAgent agent) {
            super(METHODTIMEBREAKDOWN_ENABLE, Boolean.TRUE, "Enables/Disables Method Time Breakdown", true, false,
                    agent.IAgent_getModuleFeedback(), Module, agent.IAgent_getStringLocalizer());
        }

        @Override
        public void set(Object newValue) {
            // A request to enable is overridden to false when the JVM lacks CPU time support, so
            // the timing paths test only this flag plus the bean.
            isMethodTimeBreakdownEnabled = ((Boolean) newValue).booleanValue();
            if (isMethodTimeBreakdownEnabled && isThreadCpuTimeSupported) {
                feedback.info(Module, "Turn on Method Time Breakdown");
                // Switches on the JVM's per-thread CPU measurement if it is off; otherwise the
                // bean's CPU readings are -1 and no breakdown is stored.
                if (!threadBean.isThreadCpuTimeEnabled()) {
                    threadBean.setThreadCpuTimeEnabled(true);
                }
            } else {
                isMethodTimeBreakdownEnabled = false;
                feedback.info(Module, "Turn off Method Time Breakdown");
            }
        }
    }

    /**
     * Internal Only
     */
    private static class MethodTimeBreakdownContentionMonitorEnableProperty extends BooleanConfigurationProperty {
        private MethodTimeBreakdownContentionMonitorEnableProperty(IAgent agent) {
            super(METHODTIMEBREAKDOWN_CONTENTION_ENABLE, Boolean.TRUE,
                    "Enables/Disables CPU Method Time Breakdown Contention Monitor", true, false,
                    agent.IAgent_getModuleFeedback(), Module, agent.IAgent_getStringLocalizer());
        }

        @Override
        public void set(Object newValue) {
            // Same pattern as the CPU property: the flag is forced off when contention monitoring
            // is unsupported.
            isMethodTimeBreakdownContentionEnabled = ((Boolean) newValue).booleanValue();
            if (isMethodTimeBreakdownContentionEnabled && isThreadContentionMonitoringSupported) {
                feedback.info(Module, "Turn on CPU Method Time Breakdown Contention Monitor");
                // Switches on JVM contention monitoring if it is off; otherwise waited and blocked
                // times read as -1 and no wait or block values are stored.
                if (!threadBean.isThreadContentionMonitoringEnabled()) {
                    threadBean.setThreadContentionMonitoringEnabled(true);
                }
            } else {
                isMethodTimeBreakdownContentionEnabled = false;
                feedback.info(Module, "Turn off CPU Method Time Breakdown Contention Monitor");
            }
        }
    }

    /**
     * Internal Only
     */
    private static class MethodTimeBreakdownTTPercentageDecorationEnableProperty extends BooleanConfigurationProperty {
        private MethodTimeBreakdownTTPercentageDecorationEnableProperty(IAgent agent) {
            super(METHODTIMEBREAKDOWN_TTPERCENTAGE_ENABLE, Boolean.FALSE,
                    "Enables/Disables CPU Method Time Breakdown TT Percentage Decoration", true, false,
                    agent.IAgent_getModuleFeedback(), Module, agent.IAgent_getStringLocalizer());
        }

        @Override
        public void set(Object newValue) {
            // Read by decorateSingleTime each time it runs, so a change affects traces decorated
            // afterwards.
            isTTPercentageEnabled = ((Boolean) newValue).booleanValue();
        }
    }

    /**
     * Internal Only
     */
    private static class MethodTimeBreakdownMetricEnableProperty extends BooleanConfigurationProperty {
        private MethodTimeBreakdownMetricEnableProperty(IAgent agent) {
            super(METHODTIMEBREAKDOWN_METRIC_ENABLE, Boolean.TRUE,
                    "Enables/Disables CPU Method Time Breakdown Metric", true, false, agent.IAgent_getModuleFeedback(),
                    Module, agent.IAgent_getStringLocalizer());
        }

        @Override
        public void set(Object newValue) {
            // Only records the setting; this flag is public for callers that report CPU metrics.
            isCPUMetricEnabled = ((Boolean) newValue).booleanValue();
        }
    }

    /**
     * Internal Only
     */
    private static class MethodTimeBreakdownTTthresholdProperty extends PositiveLongConfigurationProperty {
        private MethodTimeBreakdownTTthresholdProperty(IAgent agent) {
            // Uses the field's current value, 0 at registration, as the default.
            super(METHODTIMEBREAKDOWN_TT_THRESHOLD, Long.valueOf(traceThresholdInMs), agent.IAgent_getModuleFeedback(),
                    Module, agent.IAgent_getStringLocalizer());
        }

        @Override
        public void set(Object newValue) {
            // The new value applies to the next putEndDataPoint call on any thread.
            traceThresholdInMs = ((Long) newValue).intValue();
        }
    }

    /**
     * Internal Only
     */
    public static boolean initAllocatedMemoryEnabled() {
        // Runs its probe once; success or failure both set allocatedMemoryEnabledInitiated, so
        // later calls only return the cached API flag.
        if (!allocatedMemoryEnabledInitiated) {
            try {
                if (threadBean == null) {
                    threadBean = ManagementFactory.getThreadMXBean();
                }

                // The allocation methods are looked up by name on the bean's implementation class,
                // because they are not part of the standard ThreadMXBean interface.
                Class threadMXBeanClass = ManagementFactory.getThreadMXBean().getClass();
                feedback.debug(Module, "ThreadMXBean implementation class: " + threadMXBeanClass.getName());
                Method isSupportedMethod = threadMXBeanClass.getMethod("isThreadAllocatedMemorySupported", null);
                isSupportedMethod.setAccessible(true);
                // Checks support first; the enabled check and the byte-count method are only
                // looked up when it answers true.
                if (((Boolean) isSupportedMethod.invoke(threadBean, null)).booleanValue()) {
                    Method enabledMethod = threadMXBeanClass.getMethod("isThreadAllocatedMemoryEnabled", null);
                    allocatedBytesMethod = threadMXBeanClass.getMethod("getThreadAllocatedBytes", new Class[] { Long.TYPE });
                    enabledMethod.setAccessible(true);
                    allocatedBytesMethod.setAccessible(true);
                    boolean apiEnabled = ((Boolean) enabledMethod.invoke(ManagementFactory.getThreadMXBean()))
                            .booleanValue();
                    if (apiEnabled) {
                        // A trial read of this thread's allocated bytes. If it throws, the catch
                        // below leaves the API flag false, so the API is only marked enabled after
                        // one read has worked.
                        Long allocated = (Long) allocatedBytesMethod.invoke(threadBean, Thread.currentThread().getId());
                        allocatedMemoryAPIEnabled = true;
                    } else {
                        feedback.info(Module, "Java virtual machine has disabled thread memory allocation measurement.");
                    }
                } else {
                    feedback.info(Module,
                            "Java virtual machine implementation does not support thread memory allocation measurement.");
                }

                // Set before the property is registered, so a reentrant call from the property
                // machinery cannot start a second probe.
                allocatedMemoryEnabledInitiated = true;

                // Register the Allocated Memory configuration property
                ConfigurationManager cm = agent.IAgent_getConfigurationManager();
                // Registered only when the probe completes without throwing; its set method relies
                // on allocatedMemoryAPIEnabled already holding its final value.
                cm.add(new AllocatedMemoryEnableProperty(agent), true);
            } catch (Throwable e) {
                // Any failure, such as a missing method or a failed call, disables allocated
                // memory for good and is logged at info level.
                allocatedMemoryEnabledInitiated = true;
                allocatedMemoryAPIEnabled = false;
                feedback.info(Module, "Allocated Memory is not supported.");
            }
        }

        // Returns the cached result on every call, including those after the probe has completed.
        return allocatedMemoryAPIEnabled;
    }

    /**
     * Internal Only
     */
    private static class AllocatedMemoryEnableProperty extends BooleanConfigurationProperty {
        private AllocatedMemoryEnableProperty(IAgent agent) {
            // Defaults to enabled, but set turns this into off when the probe found no usable API.
            super(ALLOCATEDMEMORY_ENABLE, Boolean.TRUE, "Enables/Disables Allocated Memory", true, false,
                    agent.IAgent_getModuleFeedback(), Module, agent.IAgent_getStringLocalizer());
        }

        @Override
        public void set(Object newValue) {
            // The monitor can be switched on only when the probe has succeeded, which also
            // guarantees allocatedBytesMethod is set for the start and end calls.
            allocatedMemoryEnabled = ((Boolean) newValue).booleanValue();
            if (allocatedMemoryEnabled && allocatedMemoryAPIEnabled) {
                feedback.info(Module, "Turn on Allocated Memory Monitor.");
            } else {
                allocatedMemoryEnabled = false;
                feedback.info(Module, "Turn off Allocated Memory Monitor.");
            }
        }
    }

}
