/*
 * Publishes z/OS address-space and system-wide statistics as agent metrics on each heartbeat tick.
 * Construction takes one SystemInfo snapshot and registers every accumulator under a "node:metric"
 * name. At that point it gives the descriptive string metrics (ASID, job name, LPAR, OS name and
 * version, sysid, sysplex, system name) their values, and no tick rewrites them. Each tick takes a
 * fresh snapshot, hands it to the shared TimerDeltaCalculator, writes the numeric metrics, and
 * then advances the calculator's baseline, so interval deltas cover the time since the previous
 * completed tick. Ticks do nothing while LibraryLoader reports that no library is loaded.
 */
package com.dorratra.powerpack.zos;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.IStringConstantDataAccumulator;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

final public class SystemInfoPoller implements ITimestampedRunnable {

        /**
         * Prefix for every per-address-space metric; the full name is this node, a colon, then the
         * metric text, for example "Process Overview:Process Job Name".
         */
        private static final String PROCESS_NODE = "Process Overview";

        private static final String HEX_ASID_METRIC = "Process ASCB Id (Hex)";
        /**
         * Registered with the ASID read during construction; ITimestampedRunnable_execute never
         * sets it again.
         */
        private IStringConstantDataAccumulator hexAsidMetric;

        private static final String JOB_NAME_METRIC = "Process Job Name";
        private IStringConstantDataAccumulator jobNameMetric;

        private static final String LSQA_PRIVATE_ABOVE_16MB_METRIC = "Process OS Memory Allocated above 16MB (kb) High water mark";
        /**
         * Memory readings are copied from each snapshot as they are; no baseline or delta is kept
         * for them.
         */
        private ILongFluctuatingCounterDataAccumulator lsqaPrivateAbove16MBMetric;

        private static final String LSQA_PRIVATE_BELOW_16MB_METRIC = "Process OS Memory Allocated below 16MB (kb) High water mark";
        private ILongFluctuatingCounterDataAccumulator lsqaPrivateBelow16MBMetric;

        private static final String SRB_PROCESSOR_TIME_METRIC = "Process SRB CPU Time Cumulative (usecs)";
        private ILongFluctuatingCounterDataAccumulator srbProcessorTimeMetric;

        // SRB CPU time delta = total CPU time delta - TCB CPU time delta
        //
        private static final String SRB_PROCESSOR_TIME_DELTA_METRIC = "Process SRB CPU Time Interval Delta (usecs)";
        private ILongFluctuatingCounterDataAccumulator srbProcessorTimeDeltaMetric;

        private static final String TCB_PROCESSOR_TIME_METRIC = "Process TCB CPU Time Cumulative (usecs)";
        private ILongFluctuatingCounterDataAccumulator tcbProcessorTimeMetric;

        private static final String TCB_PROCESSOR_TIME_DELTA_METRIC = "Process TCB CPU Time Interval Delta (usecs)";
        private ILongFluctuatingCounterDataAccumulator tcbProcessorTimeDeltaMetric;

        // Total CPU time = TCB time + SRB time, in usecs
        //
        private static final String TOTAL_PROCESSOR_TIME_METRIC = "Process Total CPU Time Cumulative (usecs)";
        private ILongFluctuatingCounterDataAccumulator totalProcessorTimeMetric;

        private static final String TOTAL_PROCESSOR_TIME_DELTA_METRIC = "Process Total CPU Time Interval Delta (usecs)";
        private ILongFluctuatingCounterDataAccumulator totalProcessorTimeDeltaMetric;

        // User private storage area above 16 MB
        private static final String USER_PRIVATE_ABOVE_16MB_METRIC = "Process User Memory Allocated above 16MB (kb) High water mark";
        private ILongFluctuatingCounterDataAccumulator userPrivateAbove16MBMetric;

        // User private storage area below 16 MB
        private static final String USER_PRIVATE_BELOW_16MB_METRIC = "Process User Memory Allocated below 16MB (kb) High water mark";
        private ILongFluctuatingCounterDataAccumulator userPrivateBelow16MBMetric;

        private static final String TOTAL_ZAAP_TIME_METRIC = "Process zAAP Time Cumulative (usecs)";
        private ILongFluctuatingCounterDataAccumulator totalZaapTimeMetric;
        private static final String TOTAL_ZAAP_TIME_DELTA_METRIC = "Process zAAP Time Interval Delta (usecs)";
        private ILongFluctuatingCounterDataAccumulator totalZaapTimeDeltaMetric;

        private static final String TOTAL_ZIIP_TIME_METRIC = "Process zIIP Time Cumulative (usecs)";
        private ILongFluctuatingCounterDataAccumulator totalZiipTimeMetric;
        private static final String TOTAL_ZIIP_TIME_DELTA_METRIC = "Process zIIP Time Interval Delta (usecs)";
        private ILongFluctuatingCounterDataAccumulator totalZiipTimeDeltaMetric;

        /**
         * Prefix for the machine-wide metrics, joined to each metric text with a colon in the same
         * way as PROCESS_NODE.
         */
        private static final String SYSTEM_NODE = "System Overview";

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

        private static final String MIPS_METRIC = "System Approximate MIPs Capacity";
        private ILongFluctuatingCounterDataAccumulator mipsMetric;

        private static final String AVERAGE_CPU_USAGE_METRIC = "System Average CPU Utilization (%)";
        private ILongFluctuatingCounterDataAccumulator averageCpuUsageMetric;

        private static final String MSUS_METRIC = "System MSU Capacity";
        private ILongFluctuatingCounterDataAccumulator msusMetric;

        private static final String SYSTEM_NAME_METRIC = "System Name";
        private IStringConstantDataAccumulator systemNameMetric;

        private static final String CPUS_ONLINE_METRIC = "System Number of Active CPUs";
        private ILongFluctuatingCounterDataAccumulator cpusOnlineMetric;

        private static final String ZAAPS_ONLINE_METRIC = "System Number of Online zAAPs";
        private ILongFluctuatingCounterDataAccumulator zaapsOnlineMetric;

        private static final String ZIIPS_ONLINE_METRIC = "System Number of Online zIIPs";
        private ILongFluctuatingCounterDataAccumulator ziipsOnlineMetric;

        private static final String PAGING_RATE_METRIC = "System Paging Rate (pages/sec)";
        private ILongFluctuatingCounterDataAccumulator pagingRateMetric;

        /**
         * Shared by construction and every tick; it carries the previous pass's cumulative CPU
         * counters so a tick can report the change since then.
         */
        private TimerDeltaCalculator calculator;

    /**
     * Any exception from setup is printed to standard output and not rethrown, so construction
     * itself always completes.
     */
    public SystemInfoPoller(IAgent agent) {
        try {
            initializeMetrics(agent);
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * The snapshot taken here serves two purposes: it supplies the constant string values, and it
     * seeds the calculator. The calculator's first setFromInfo call also copies these readings
     * into its baseline, so the first tick's deltas span the time since construction.
     */
    private void initializeMetrics(IAgent agent)
    throws Exception {

        SystemInfo info = new SystemInfo();

        // The snapshot's getters are read only after this call fills it;
        // ITimestampedRunnable_execute keeps the same order.
        info.updateCurrentTaskInfo();

        calculator = new TimerDeltaCalculator();
        calculator.setFromInfo(info);

        DataAccumulatorFactory factory = agent.IAgent_getDataAccumulatorFactory();
        String mName;

        // "Process Overview"...
        //
        mName = PROCESS_NODE + ":" + HEX_ASID_METRIC;
        // String accumulators get their value here, when they are created; no later code writes to
        // them.
        hexAsidMetric = factory.safeGetStringConstantDataAccumulator(mName, info.getHexAsid());
        
        mName = PROCESS_NODE + ":" + JOB_NAME_METRIC;
        jobNameMetric = factory.safeGetStringConstantDataAccumulator(mName, info.getJobName());

        mName = PROCESS_NODE + ":" + LSQA_PRIVATE_ABOVE_16MB_METRIC;
        // Numeric accumulators are created without a value; each tick sets them through
        // recordLongValue.
        lsqaPrivateAbove16MBMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        mName = PROCESS_NODE + ":" + LSQA_PRIVATE_BELOW_16MB_METRIC;
        lsqaPrivateBelow16MBMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        mName = PROCESS_NODE + ":" + SRB_PROCESSOR_TIME_METRIC;
        srbProcessorTimeMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        mName = PROCESS_NODE + ":" + SRB_PROCESSOR_TIME_DELTA_METRIC;
        srbProcessorTimeDeltaMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        mName = PROCESS_NODE + ":" + TCB_PROCESSOR_TIME_METRIC;
        tcbProcessorTimeMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        mName = PROCESS_NODE + ":" + TCB_PROCESSOR_TIME_DELTA_METRIC;
        tcbProcessorTimeDeltaMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        mName = PROCESS_NODE + ":" + TOTAL_PROCESSOR_TIME_METRIC;
        totalProcessorTimeMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        mName = PROCESS_NODE + ":" + TOTAL_PROCESSOR_TIME_DELTA_METRIC;
        totalProcessorTimeDeltaMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        mName = PROCESS_NODE + ":" + USER_PRIVATE_ABOVE_16MB_METRIC;
        userPrivateAbove16MBMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        mName = PROCESS_NODE + ":" + USER_PRIVATE_BELOW_16MB_METRIC;
        userPrivateBelow16MBMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        mName = PROCESS_NODE + ":" + TOTAL_ZAAP_TIME_METRIC;
        totalZaapTimeMetric= factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        mName = PROCESS_NODE + ":" + TOTAL_ZAAP_TIME_DELTA_METRIC;
        totalZaapTimeDeltaMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        mName = PROCESS_NODE + ":" + TOTAL_ZIIP_TIME_METRIC;
        totalZiipTimeMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        mName = PROCESS_NODE + ":" + TOTAL_ZIIP_TIME_DELTA_METRIC;
        totalZiipTimeDeltaMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        // System Overview
        //
        mName = SYSTEM_NODE + ":" + LPAR_NAME_METRIC;
        // System-wide string values are likewise fixed when they are registered.
        lparNameMetric = factory.safeGetStringConstantDataAccumulator(mName, info.getLparName());

        mName = SYSTEM_NODE + ":" + OS_NAME_METRIC;
        osNameMetric = factory.safeGetStringConstantDataAccumulator(mName, info.getOsName());

        mName = SYSTEM_NODE + ":" + OS_VERSION_METRIC;
        osVersionMetric = factory.safeGetStringConstantDataAccumulator(mName, info.getOsVersion());

        mName = SYSTEM_NODE + ":" + SYSID_METRIC;
        sysidMetric = factory.safeGetStringConstantDataAccumulator(mName, info.getSysid());
        
        mName = SYSTEM_NODE + ":" + SYSPLEX_NAME_METRIC;
        sysplexNameMetric = factory.safeGetStringConstantDataAccumulator(mName, info.getSysplexName());

        mName = SYSTEM_NODE + ":" + MIPS_METRIC;
        mipsMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        mName = SYSTEM_NODE + ":" + AVERAGE_CPU_USAGE_METRIC;
        averageCpuUsageMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        mName = SYSTEM_NODE + ":" + MSUS_METRIC;
        msusMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        mName = SYSTEM_NODE + ":" + SYSTEM_NAME_METRIC;
        systemNameMetric = factory.safeGetStringConstantDataAccumulator(mName, info.getSystemName());

        mName = SYSTEM_NODE + ":" + CPUS_ONLINE_METRIC;
        cpusOnlineMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
        
        mName = SYSTEM_NODE + ":" + ZAAPS_ONLINE_METRIC;
        zaapsOnlineMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
        
        mName = SYSTEM_NODE + ":" + ZIIPS_ONLINE_METRIC;
        ziipsOnlineMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);

        mName = SYSTEM_NODE + ":" + PAGING_RATE_METRIC;
        pagingRateMetric = factory.safeGetLongFluctuatingCounterDataAccumulator(mName);
    }

    /**
     * Called on each heartbeat tick; the timestamp is not used. It returns at once, recording
     * nothing, when LibraryLoader reports the library is not loaded.
     */
    public void ITimestampedRunnable_execute(long nowInMillis) {

        if (!LibraryLoader.libraryLoaded())
            return;

        try {
            // A new SystemInfo on every pass, so readings carry over between passes only through
            // the calculator.
            SystemInfo info = new SystemInfo();

            info.updateCurrentTaskInfo();

            // Replaces only the calculator's newest readings. The baseline from the previous pass
            // stays in place until rememberValuesForNextPass below, and that is what gives the
            // delta getters a non-trivial result here.
            calculator.setFromInfo(info);

            recordLongValue(lsqaPrivateAbove16MBMetric, info.getLsqaPrivateAbove16MB());
            recordLongValue(lsqaPrivateBelow16MBMetric, info.getLsqaPrivateBelow16MB());
            
            // Delta and cumulative CPU values are read from the calculator's stored readings
            // rather than from info, and the calculator floors every delta at zero.
            recordLongValue(srbProcessorTimeDeltaMetric, calculator.getSrbProcessorTimeDelta());
            recordLongValue(srbProcessorTimeMetric, calculator.getSrbProcessorTime());
            
            recordLongValue(tcbProcessorTimeDeltaMetric, calculator.getTcbProcessorTimeDelta());
            recordLongValue(tcbProcessorTimeMetric, calculator.getTcbProcessorTime());
            
            recordLongValue(totalProcessorTimeDeltaMetric, calculator.getTotalProcessorTimeDelta());
            recordLongValue(totalProcessorTimeMetric, calculator.getTotalProcessorTime());
            
            recordLongValue(totalZaapTimeDeltaMetric, calculator.getTotalZaapTimeDelta());
            recordLongValue(totalZaapTimeMetric, calculator.getTotalZaapTime());
            
            recordLongValue(userPrivateAbove16MBMetric, info.getUserPrivateAbove16MB());
            recordLongValue(userPrivateBelow16MBMetric, info.getUserPrivateBelow16MB());
            
            recordLongValue(totalZiipTimeDeltaMetric, calculator.getTotalZiipTimeDelta());
            recordLongValue(totalZiipTimeMetric, calculator.getTotalZiipTime());

            // System-wide gauges are copied straight from the snapshot with no delta handling.
            recordLongValue(mipsMetric, info.getMips());
            recordLongValue(averageCpuUsageMetric, info.getAverageCpuUsage());
            recordLongValue(msusMetric, info.getMsus());
            recordLongValue(cpusOnlineMetric, info.getCpusOnline());
            recordLongValue(zaapsOnlineMetric, info.getZaapsOnline());
            recordLongValue(ziipsOnlineMetric, info.getZiipsOnline());
            recordLongValue(pagingRateMetric, info.getPagingRate());

            // This line must stay after every delta is recorded, because once the baseline equals
            // the newest readings all deltas read zero. If an exception skips it, the baseline
            // does not move and the next tick's deltas cover both intervals. For example, a total
            // of 100 at the last completed pass, 160 at the failed one and 220 next gives a delta
            // of 120.
            calculator.rememberValuesForNextPass();
        }
        catch (Exception ex) {
            // The exception is printed and swallowed, so it never leaves this method.
            System.out.println(ex.toString());
        }
    }

    /**
     * Writes the value only while the accumulator is not shut off; a shut-off metric drops the
     * reading. Every numeric field is a fluctuating accumulator, which this parameter type
     * accepts.
     */
    void recordLongValue(ILongCounterDataAccumulator metric, long value) {

        if (!metric.IDataAccumulator_isShutOff())
            metric.ILongCounterDataAccumulator_setValue(value);
    }
}
