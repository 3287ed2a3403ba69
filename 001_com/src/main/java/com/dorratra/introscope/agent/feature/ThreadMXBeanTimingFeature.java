/*
 * Breaks down each traced invocation's elapsed time into CPU (user and system), wait, block and
 * other time, and measures the bytes the thread allocated, using the platform ThreadMXBean.
 * loadThreadMXBean must run first: it keeps the agent and feedback channel, probes what the JVM
 * supports and registers hot properties whose set methods flip the static flags read on the hot
 * path. putStartDataPoint stores raw start readings in InvocationData under private keys,
 * putEndDataPoint turns them into millisecond and byte results under display names, and
 * addParameters copies those results as strings into a parameter map. Allocated-memory support is
 * probed lazily by reflection on the first putStartDataPoint call. All state is static and shared
 * by all threads except the per-thread id cache.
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
 * this class is the interface between this agent and ThreadMXBean class that makes use of the Thread Monitoring and
 * Management API.
 */
public class ThreadMXBeanTimingFeature {
    /**
     * Passed with feedback messages and to each property constructor so output and settings are
     * grouped under this feature.
     */
    private static Module Module = new Module("CPUMethodTimeBreakdown");

    /**
     * Set once by loadThreadMXBean; initAllocatedMemoryEnabled later uses it to reach the
     * configuration manager.
     */
    private static IAgent agent;

    private static IModuleFeedbackChannel feedback;

    /**
     * Guards loadThreadMXBean so probing and property registration happen once; it is set even
     * when probing throws.
     */
    private static boolean isThreadMXBeanLoaded = false;

    /**
     * When null, putStartDataPoint and putEndDataPoint skip all CPU and contention timing.
     */
    private static ThreadMXBean threadBean;

    /** Represents if the API is enabled at JVM level */
    public static boolean allocatedMemoryAPIEnabled = false;

    /** Flag to represent if Allocated Memory Enabled is initiated */
    private static boolean allocatedMemoryEnabledInitiated = false;

    /** Property to enable Allocated Memory */
    private static final String ALLOCATEDMEMORY_ENABLE = "introscope.agent.allocatedmemory.enable";

    /** Flag for Allocated Memory Enabled. */
    public static boolean allocatedMemoryEnabled = false;

    private static final String METHODTIMEBREAKDOWN_ENABLE = "introscope.agent.cpumethodtimebreakdown.enable";

    /**
     * Written only by MethodTimeBreakdownEnableProperty, which forces it false when the JVM lacks
     * thread CPU time support.
     */
    public static boolean isMethodTimeBreakdownEnabled = false;

    /**
     * Recorded by loadThreadMXBean and consulted by the enable property's set method.
     */
    private static boolean isThreadCpuTimeSupported = false;

    private static final String METHODTIMEBREAKDOWN_CONTENTION_ENABLE = "introscope.agent.cpumethodtimebreakdown.contention.enable";

    /**
     * Written only by the contention property, which forces it false unless contention monitoring
     * is supported.
     */
    public static boolean isMethodTimeBreakdownContentionEnabled = false;

    /**
     * Probed only when CPU time is supported, so it stays false whenever CPU time is unsupported.
     */
    private static boolean isThreadContentionMonitoringSupported = false;

    private static final String METHODTIMEBREAKDOWN_METRIC_ENABLE = "introscope.agent.cpumethodtimebreakdown.metric.enable";

    public static boolean isCPUMetricEnabled = false;

    private static final String METHODTIMEBREAKDOWN_TTPERCENTAGE_ENABLE = "introscope.agent.cpumethodtimebreakdown.tt.percentage.decoration.enable";

    /**
     * Read by decorateSingleTime to decide whether a percentage of wall-clock time is added next
     * to each millisecond value.
     */
    private static boolean isTTPercentageEnabled = false;

    private static final String METHODTIMEBREAKDOWN_TT_THRESHOLD = "introscope.agent.cpumethodtimebreakdown.tt.threshold";

    /**
     * Invocations whose wall-clock time is below this many milliseconds get no CPU breakdown; the
     * default 0 lets every finished invocation through.
     */
    private static long traceThresholdInMs = 0L;

    /**
     * Resolved reflectively in initAllocatedMemoryEnabled and reused for both the start and end
     * byte readings.
     */
    private static Method allocatedBytesMethod;

    /**
     * Private InvocationData keys for raw start readings: user CPU time in nanoseconds, waited and
     * blocked times in milliseconds, allocated memory in bytes.
     */
    private static final String USER_CPUTIME_START = "userCPUTimeStart";

    private static final String WAITTIME_START = "waitedTimeStart";

    private static final String BLOCKTIME_START = "blockedTimeStart";

    private static final String START_MEOMERY = "startMemory";

    private static final String TOTAL = "Total Time";

    /**
     * Serves both as the data key for the computed CPU total and as its decoration name; its
     * presence marks the end data as already computed.
     */
    private static final String CPUTOTAL = "CPU Time";

    public static final String CPUUSER = "CPU User Time";

    public static final String CPUSYSTEM = "CPU System Time";

    public static final String OTHERWAIT = "Wait Time";

    public static final String OTHERBLOCK = "Block Time";

    private static final String OTHER = "Other Time";

    /**
     * Suffixes appended to a result name by decorateSingleTime, e.g. "CPU Time (ms)".
     */
    private static final String MSECOND = " (ms)";

    private static final String PERCENTAGE = " (%)";

    /** The trace name for the memory parameter */
    public static final String MEOMORY_TTNAME = "Allocated Memory (bytes)";

    /** metric name */
    public static final String MEMORY_METRICNAME = ":Average Bytes Allocated";

    /** System CPU time metric */
    public static final String SYSTEM_CPUTIME_METRICNAME = ":Average System CPU Time (ms)";

    /** User CPU time metric */
    public static final String USER_CPUTIME_METRICNAME = ":Average User CPU Time (ms)";

    /** Wait time metric */
    public static final String WAIT_TIME_METRICNAME = ":Average Wait Time (ms)";

    /** Block time metric */
    public static final String BLOCK_TIME_METRICNAME = ":Average Block Time (ms)";

    /**
     * Caches the current thread's id per thread; -1 means it has not been looked up yet.
     */
    private static final ThreadLocal<Long> localThreadID = new ThreadLocal<Long>() {
        public Long initialValue() {
            return new Long(-1L);
        }
    };

    /**
     * When true, user CPU time is never sampled and putEndDataPoint reports the whole CPU total as
     * user time.
     */
    public static boolean isIBMLinuxFlag = false;

    /**
     * Loads the ThreadMXBean in this jvm, records which timing features it supports and registers the method time
     * breakdown properties.
     */
    public static void loadThreadMXBean(IAgent newAgent) {
        // Contention support is only probed after CPU time support is confirmed.
        if (!isThreadMXBeanLoaded) {
            agent = newAgent;
            feedback = agent.IAgent_getModuleFeedback();
            try {
                isIBMLinuxFlag = isIBMLinux();
                threadBean = ManagementFactory.getThreadMXBean();
                if (threadBean != null) {
                    if (threadBean.isThreadCpuTimeSupported()) {
                        isThreadCpuTimeSupported = true;
                        if (threadBean.isThreadContentionMonitoringSupported()) {
                            isThreadContentionMonitoringSupported = true;
                        } else {
                            feedback.info(Module, "ThreadContentionMonitoring is not supported");
                        }
                    } else {
                        feedback.info(Module, "ThreadCpuTime is not supported");
                    }
                } else {
                    feedback.info(Module, "Null ThreadMXBean returned from the ManagementFactory");
                }

            }
            catch (Throwable t) {
                // A failed probe still falls through to property registration below, leaving the
                // support flags false.
                isThreadMXBeanLoaded = true;
                feedback.error(Module, "Unable to load ManagementFactory", t);
            }
            // Registered after probing so the properties' set methods, which check the support
            // flags, see the probed values.
            initMethodTimeBreakdownProperties(agent);
            isThreadMXBeanLoaded = true;
        }
    }

    /**
     * @return returns true iff the OS is Linux and the JRE is the IBM J9 VM.
     */
    private static boolean isIBMLinux() {
        String osName = System.getProperty("os.name").toLowerCase();
        String javaVmName = System.getProperty("java.vm.name").toLowerCase();
        return osName.contains("linux") && javaVmName.contains("ibm j9");
    }

    private static void initMethodTimeBreakdownProperties(IAgent agent) {
        // add properties.
        ConfigurationManager cm = agent.IAgent_getConfigurationManager();
        cm.add(new MethodTimeBreakdownEnableProperty(agent), true);
        cm.add(new MethodTimeBreakdownContentionMonitorEnableProperty(agent), true);
        cm.add(new MethodTimeBreakdownTTthresholdProperty(agent), true);
        cm.add(new MethodTimeBreakdownTTPercentageDecorationEnableProperty(agent), true);
        cm.add(new MethodTimeBreakdownMetricEnableProperty(agent), true);
    }

    /**
     * record the data points at the beginning; the blocked and waited times fetched may not be up to date, but they
     * will get instantiated.
     */
    public static boolean putStartDataPoint(InvocationData data, boolean shouldCollectCpuTiming,
            boolean shouldCollectAllocatedBytes) {
        boolean result = false;
        // if allocated memory is active it should work even if CPU is not...
        if ((shouldCollectCpuTiming || (data.IMethodTracer_shouldDecorateCPUTiming()))
                && (data.get(USER_CPUTIME_START) == null) && threadBean != null && isMethodTimeBreakdownEnabled) {
            // Marks the data so putEndDataPoint and addParameters process it.
            data.IMethodTracer_setShouldDecorateCPUTiming(true);

            // A negative value means no CPU start was recorded yet; an existing one is kept.
            if (data.getCPUStartTimeNanos() < 0) {
                data.setCPUStartTimeNanos(threadBean.getCurrentThreadCpuTime());
            }
            // On IBM J9 Linux no user start is stored, which steers putEndDataPoint into its IBM
            // branch.
            if (!isIBMLinuxFlag) {
                data.put(USER_CPUTIME_START, threadBean.getCurrentThreadUserTime());
            }
            if (isMethodTimeBreakdownContentionEnabled) {
                // Thread.getId is looked up once per thread and reused from the ThreadLocal.
                long threadID = localThreadID.get().longValue();
                if (threadID < 0) {
                    threadID = Thread.currentThread().getId();
                    localThreadID.set(threadID);
                }
                // ThreadInfo gives cumulative waited and blocked milliseconds for the thread; the
                // end call subtracts these starts.
                ThreadInfo currentThreadInfo = threadBean.getThreadInfo(threadID);
                data.put(WAITTIME_START, currentThreadInfo.getWaitedTime());
                data.put(BLOCKTIME_START, currentThreadInfo.getBlockedTime());
            }
            result = true;
        }

        // The first call probes allocated-memory support; afterwards the flag short-circuits.
        if (!allocatedMemoryEnabledInitiated) {
            initAllocatedMemoryEnabled();
        }
        // Independent of the CPU branch, so memory is measured even when CPU timing is off.
        if (allocatedMemoryEnabled
                && ((shouldCollectAllocatedBytes) || (data.IMethodTracer_shouldReportAllocatedBytesMetric()))
                && (data.get(START_MEOMERY) == null)) {
            data.IMethodTracer_setShouldReportAllocatedBytesMetric(true);
            try {
                // getThreadAllocatedBytes returns the thread's cumulative allocated bytes; the end
                // call subtracts this start value.
                long startBytes = ((Long) allocatedBytesMethod.invoke(threadBean, Thread.currentThread().getId()))
                        .longValue();
                data.put(START_MEOMERY, startBytes);
                result = true;
            }
            catch (Throwable t) {
                // A failed reading is logged and leaves this branch without setting result or a
                // start value, so no memory result is produced later.
                feedback.error(t.getMessage(), t);
            }
        }
        // True when either branch recorded a start reading.
        return result;
    }

    /**
     * record the data points at the end of the invocation.
     */
    public static void putEndDataPoint(InvocationData data) {
        if (data.IMethodTracer_shouldDecorateCPUTiming() && threadBean != null && isMethodTimeBreakdownEnabled) {
            // Skips recomputation when a CPU total is already stored, so repeated calls leave the
            // first results unchanged.
            if (data.get(CPUTOTAL) == null) {
                long totalTime = data.getWallClockElapsedTime();
                // Wall-clock time and the threshold are both in milliseconds.
                if (totalTime >= traceThresholdInMs) {
                    long startTime = data.getCPUStartTimeNanos();
                    long endTime = -1L;
                    // A finish time already on the data is reused; otherwise the current thread
                    // CPU time is read and stored.
                    if (startTime >= 0) {
                        endTime = data.getCPUFinishTimeNanos();
                        if (endTime < 0) {
                            endTime = threadBean.getCurrentThreadCpuTime();
                            data.setCPUFinishTimeNanos(endTime);
                        }
                    }
                    if ((startTime >= 0) && (endTime >= 0)) {
                        long cpuTotal = -1L, cpuUser = -1L, cpuSystem = -1L, otherTime = -1L;
                        // Nanoseconds to whole milliseconds, e.g. start 2,000,000 and end
                        // 7,500,000 give 5 ms.
                        cpuTotal = elapsedTime(startTime, endTime) / 1000000;
                        // CPU time cannot exceed the wall-clock time it ran in, so it is clamped
                        // to it.
                        if (cpuTotal > totalTime) {
                            cpuTotal = totalTime;
                        }
                        // Non-CPU time, e.g. total 20 ms and CPU 5 ms give other 15 ms.
                        otherTime = elapsedTime(cpuTotal, totalTime);

                        // Add CPU user timing if available
                        Object cpustart = data.get(USER_CPUTIME_START);
                        // A non-negative Long start means user time was sampled at start.
                        if ((cpustart instanceof Long) && (((Long) cpustart).longValue() >= 0)) {
                            long cpuend = threadBean.getCurrentThreadUserTime();
                            // User time is clamped to the CPU total and the remainder is system
                            // time, e.g. CPU 5 ms and user 3 ms give system 2 ms.
                            cpuUser = elapsedTime(((Long) cpustart).longValue(), cpuend) / 1000000;
                            if (cpuTotal < cpuUser) {
                                cpuUser = cpuTotal;
                            }
                            cpuSystem = cpuTotal - cpuUser;
                        } else if (isIBMLinuxFlag) {
                            cpuUser = cpuTotal;
                        }

                        // Values left at -1 were not measured and are not stored, so addParameters
                        // skips them.
                        if (cpuTotal >= 0) {
                            data.put(CPUTOTAL, cpuTotal);
                        }
                        if (cpuUser >= 0) {
                            data.put(CPUUSER, cpuUser);
                        }
                        if (cpuSystem >= 0) {
                            data.put(CPUSYSTEM, cpuSystem);
                        }

                        long waitTime = -1L, blockTime = -1L;
                        if (isMethodTimeBreakdownContentionEnabled) {
                            long threadID = localThreadID.get().longValue();
                            if (threadID < 0) {
                                threadID = Thread.currentThread().getId();
                                localThreadID.set(threadID);
                            }

                            // Ends are read from the same ThreadInfo snapshot so waited and
                            // blocked times are consistent.
                            ThreadInfo currentThreadInfo = threadBean.getThreadInfo(threadID);
                            // Add Blocked time
                            Object blockedstart = data.get(BLOCKTIME_START);
                            if ((blockedstart instanceof Long) && (((Long) blockedstart).longValue() >= 0)) {
                                long blockedend = currentThreadInfo.getBlockedTime();
                                blockTime = elapsedTime(((Long) blockedstart).longValue(), blockedend);
                            }
                            // Add Waiting time
                            Object waitedstart = data.get(WAITTIME_START);
                            if ((waitedstart instanceof Long) && (((Long) waitedstart).longValue() >= 0)) {
                                long waitedend = currentThreadInfo.getWaitedTime();
                                waitTime = elapsedTime(((Long) waitedstart).longValue(), waitedend);
                            }

                            // Wait plus block may not exceed other time; the excess is trimmed
                            // from the larger value first. E.g. other 15, wait 12, block 6: excess
                            // 3 leaves wait 9 and other 0. Other 1, wait 3, block 2: excess 4
                            // zeroes wait and cuts block to 1.
                            if ((waitTime >= 0) && (blockTime >= 0)) {
                                long diff = waitTime + blockTime - otherTime;
                                if (diff > 0) {
                                    if (waitTime >= blockTime) {
                                        if (waitTime >= diff) {
                                            waitTime -= diff;
                                        } else {
                                            blockTime -= (diff - waitTime);
                                            waitTime = 0;
                                        }
                                    } else {
                                        if (blockTime >= diff) {
                                            blockTime -= diff;
                                        } else {
                                            waitTime -= (diff - blockTime);
                                            blockTime = 0;
                                        }
                                    }
                                }
                                // After trimming, other time keeps only what is neither CPU, wait
                                // nor block, and it cannot go negative.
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
                }
            }
        }
        // Skips when a memory result already exists, so repeated end calls keep the first result.
        if (allocatedMemoryEnabled && data.IMethodTracer_shouldReportAllocatedBytesMetric()
                && (data.get(MEOMORY_TTNAME) == null)) {
            try {
                Object startMemory = data.get(START_MEOMERY);
                // Without a start reading no delta can be formed and nothing is stored.
                if (startMemory != null) {
                    long endBytes = ((Long) allocatedBytesMethod.invoke(threadBean, Thread.currentThread().getId()))
                            .longValue();
                    // The delta between cumulative counters is the bytes allocated during the
                    // invocation.
                    long allocatedBytes = endBytes - ((Long) startMemory).longValue();
                    data.put(MEOMORY_TTNAME, allocatedBytes);
                }
            }
            catch (Throwable t) {
                feedback.error(t.getMessage(), t);
            }
        }
    }

    public static void addParameters(InvocationData data, Map parameters) {
        // Results exist only after putEndDataPoint, so unfinished invocations add nothing.
        if (data.isFinished()) {
            if (isMethodTimeBreakdownEnabled && data.IMethodTracer_shouldDecorateCPUTiming()) {
                // Wait and block values are only produced when contention monitoring is on, so
                // they are decorated only then.
                if (isMethodTimeBreakdownContentionEnabled) {
                    decorateSingleTime(data, parameters, OTHERWAIT);
                    decorateSingleTime(data, parameters, OTHERBLOCK);
                }
                decorateSingleTime(data, parameters, CPUTOTAL);
                decorateSingleTime(data, parameters, CPUUSER);
                decorateSingleTime(data, parameters, CPUSYSTEM);
                decorateSingleTime(data, parameters, OTHER);
            }
            // Memory is decorated regardless of the CPU flags, under its own name without a unit
            // suffix.
            Object memoryBytes = data.get(MEOMORY_TTNAME);
            if (memoryBytes != null) {
                parameters.put(MEOMORY_TTNAME, memoryBytes.toString());
            }
        }
    }

    /**
     * Copies one stored millisecond result into parameters, plus its share of wall-clock time when
     * percentage decoration is on.
     */
    private static void decorateSingleTime(InvocationData data, Map parameters, String name) {
        Object timeObject = data.get(name);
        if (timeObject instanceof Long) {
            long time = ((Long) timeObject).longValue();
            if (time >= 0) {
                // E.g. a stored CPU Time of 5 becomes "CPU Time (ms)" = "5".
                parameters.put(name + MSECOND, String.valueOf(time));
                if (isTTPercentageEnabled) {
                    long totalTime = data.getWallClockElapsedTime();
                    if (totalTime > 0) {
                        // Integer percentage, e.g. 5 ms of 20 ms gives "25"; the totalTime > 0
                        // check avoids division by zero.
                        parameters.put(name + PERCENTAGE, String.valueOf(time * 100 / totalTime));
                    }
                }
            }
        }
    }

    /**
     * returns the time from start to finish, or 0 if finish is not after start
     */
    private static long elapsedTime(long start, long finish) {
        // Clamping to 0 keeps a counter that did not advance from giving a negative duration.
        return (finish > start) ? (finish - start) : 0;
    }

    /**
     * Hot property for the master switch; it cannot stay on unless the JVM supports thread CPU
     * time.
     */
    static private class MethodTimeBreakdownEnableProperty extends BooleanConfigurationProperty {

        private MethodTimeBreakdownEnableProperty(IAgent agent) {
            super(METHODTIMEBREAKDOWN_ENABLE, Boolean.TRUE, "Enables/Disables Method Time Breakdown", true, false,
                    agent.IAgent_getModuleFeedback(), Module, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue) {
            isMethodTimeBreakdownEnabled = ((Boolean) newValue).booleanValue();
            if (isMethodTimeBreakdownEnabled && isThreadCpuTimeSupported) {
                feedback.info(Module, "Turn on Method Time Breakdown");
                // Enabling CPU time measurement applies to the whole JVM, not just this agent.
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
     * Hot property for contention data; defaults to on but falls back to off without JVM support.
     */
    static private class MethodTimeBreakdownContentionMonitorEnableProperty extends BooleanConfigurationProperty {

        private MethodTimeBreakdownContentionMonitorEnableProperty(IAgent agent) {
            super(METHODTIMEBREAKDOWN_CONTENTION_ENABLE, Boolean.TRUE,
                    "Enables/Disables CPU Method Time Breakdown Contention Monitor", true, false, agent
                            .IAgent_getModuleFeedback(), Module, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue) {
            isMethodTimeBreakdownContentionEnabled = ((Boolean) newValue).booleanValue();
            if (isMethodTimeBreakdownContentionEnabled && isThreadContentionMonitoringSupported) {
                feedback.info(Module, "Turn on CPU Method Time Breakdown Contention Monitor");
                // Turns on JVM-wide contention monitoring so ThreadInfo waited and blocked times
                // are measured.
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
     * Hot property for percentage decoration, off by default.
     */
    static private class MethodTimeBreakdownTTPercentageDecorationEnableProperty extends BooleanConfigurationProperty {

        private MethodTimeBreakdownTTPercentageDecorationEnableProperty(IAgent agent) {
            super(METHODTIMEBREAKDOWN_TTPERCENTAGE_ENABLE, Boolean.FALSE,
                    "Enables/Disables CPU Method Time Breakdown TT Percentage Decoration", true, false, agent
                            .IAgent_getModuleFeedback(), Module, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue) {
            isTTPercentageEnabled = ((Boolean) newValue).booleanValue();
        }
    }

    /**
     * Hot property that only updates isCPUMetricEnabled.
     */
    static private class MethodTimeBreakdownMetricEnableProperty extends BooleanConfigurationProperty {

        private MethodTimeBreakdownMetricEnableProperty(IAgent agent) {
            super(METHODTIMEBREAKDOWN_METRIC_ENABLE, Boolean.TRUE,
                    "Enables/Disables CPU Method Time Breakdown Metric", true, false, agent.IAgent_getModuleFeedback(),
                    Module, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue) {
            isCPUMetricEnabled = ((Boolean) newValue).booleanValue();
        }
    }

    /**
     * Hot property for the trace threshold, defaulting to the current traceThresholdInMs value.
     */
    static private class MethodTimeBreakdownTTthresholdProperty extends PositiveLongConfigurationProperty {

        private MethodTimeBreakdownTTthresholdProperty(IAgent agent) {
            super(METHODTIMEBREAKDOWN_TT_THRESHOLD, new Long(traceThresholdInMs), agent.IAgent_getModuleFeedback(),
                    Module, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue) {
            traceThresholdInMs = ((Long) newValue).intValue();
        }
    }

    /**
     * Loads ThreadMXBean class if allocated memory measurement is supported. This uses reflection because older
     * versions of the JVM do not support the thread allocated memory measurement.
     * 
     * @return whether thread allocated memory measurement is enabled in the JVM
     */
    public static boolean initAllocatedMemoryEnabled() {
        // Probing runs once; both the success and failure paths set
        // allocatedMemoryEnabledInitiated.
        if (!allocatedMemoryEnabledInitiated) {
            try {
                // Fetches the bean itself in case loadThreadMXBean has not set it.
                if (threadBean == null) {
                    threadBean = ManagementFactory.getThreadMXBean();
                }
                // JVM-specifics are buried deeply behind the ThreadMXBean interface under "com.sun.management.".
                Class threadMXBeanClass = ManagementFactory.getThreadMXBean().getClass();

                // For debugging, report implementation class, debug trace only.
                feedback.debug(Module, "ThreadMXBean implementation class: " + threadMXBeanClass.getName());

                // The methods are looked up by name on the implementation class; if any is
                // missing, the exception lands in the catch, which marks the API unsupported.
                Method isSupportedMethod = threadMXBeanClass.getMethod("isThreadAllocatedMemorySupported", null);
                isSupportedMethod.setAccessible(true);
                if (((Boolean) isSupportedMethod.invoke(threadBean, null)).booleanValue()) {
                    Method enabledMethod = threadMXBeanClass.getMethod("isThreadAllocatedMemoryEnabled", null);
                    allocatedBytesMethod = threadMXBeanClass
                            .getMethod("getThreadAllocatedBytes", new Class[] { long.class });

                    enabledMethod.setAccessible(true);
                    allocatedBytesMethod.setAccessible(true);
                    boolean apiEnabled = ((Boolean) enabledMethod.invoke(ManagementFactory.getThreadMXBean()))
                            .booleanValue();

                    // A trial reading on the current thread confirms the call works before the API
                    // is marked enabled; a throw here also lands in the catch.
                    if (apiEnabled) {
                        ((Long) allocatedBytesMethod.invoke(threadBean, Thread.currentThread().getId())).longValue();
                        allocatedMemoryAPIEnabled = true;
                    } else {
                        feedback.info(Module, "Java virtual machine has disabled thread memory allocation measurement.");
                    }
                } else {
                    feedback
                            .info(Module,
                                    "Java virtual machine implementation does not support thread memory allocation measurement.");
                }
                // The enable property is registered only on this path, so after a failed probe
                // allocatedMemoryEnabled stays false.
                allocatedMemoryEnabledInitiated = true;
                ConfigurationManager cm = agent.IAgent_getConfigurationManager();
                cm.add(new AllocatedMemoryEnableProperty(agent), true);
            }
            catch (Throwable t) {
                allocatedMemoryEnabledInitiated = true;
                allocatedMemoryAPIEnabled = false;
                feedback.info(Module, "Allocated Memory is not supported.");
            }
        }
        // Returns the JVM-level result, not the agent-level allocatedMemoryEnabled flag.
        return allocatedMemoryAPIEnabled;
    }

    /* a property to configure if allocated memory is enabled at agent level. */
    static private class AllocatedMemoryEnableProperty extends BooleanConfigurationProperty {

        private AllocatedMemoryEnableProperty(IAgent agent) {
            super(ALLOCATEDMEMORY_ENABLE, Boolean.TRUE, "Enables/Disables Allocated Memory", true, false, agent
                    .IAgent_getModuleFeedback(), Module, agent.IAgent_getStringLocalizer());
        }

        /**
         * The agent-level flag stays on only while the JVM-level API is enabled.
         */
        public void set(Object newValue) {
            allocatedMemoryEnabled = ((Boolean) newValue).booleanValue();
            if ((allocatedMemoryEnabled) && (allocatedMemoryAPIEnabled)) {
                feedback.info(Module, "Turn on Allocated Memory Monitor.");
            } else {
                allocatedMemoryEnabled = false;
                feedback.info(Module, "Turn off Allocated Memory Monitor.");
            }
        }
    }

}
