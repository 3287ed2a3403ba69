/*
 * Reads the runtime's total and free heap on each execution and writes total and in-use bytes into
 * two fluctuating counters. Both counters are reported as its metrics.
 */
package com.dorratra.introscope.agent.runtime.java.environment;

import com.dorratra.introscope.agent.poll.IMetricRecordingAwareDataPoller;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;

public final class GCHeapUsagePoller implements IMetricRecordingAwareDataPoller {

    private final ILongFluctuatingCounterDataAccumulator fGCHeapTotalBytes;
    private final ILongFluctuatingCounterDataAccumulator fGCHeapInUseBytes;
    private final Runtime fRuntime;

    public GCHeapUsagePoller(final DataAccumulatorFactory factory) {
        fGCHeapTotalBytes = factory.safeGetLongFluctuatingCounterDataAccumulator("GC Heap:Bytes Total");
        fGCHeapInUseBytes = factory.safeGetLongFluctuatingCounterDataAccumulator("GC Heap:Bytes In Use");
        fRuntime = Runtime.getRuntime();
    }

    @Override
    public AgentMetric[] IMetricRecordingAwareDataPoller_getMetrics() {
        return new AgentMetric[] { fGCHeapTotalBytes.IDataAccumulator_getMetric(), fGCHeapInUseBytes.IDataAccumulator_getMetric(), };
    }

    /**
     * Nothing needs resetting because each execution overwrites both values.
     */
    @Override
    public void IMetricRecordingAwareDataPoller_resetPoller() {
    }

    @Override
    public void ITimestampedRunnable_execute(final long nowInMillis) {

        final long longTotalMem = fRuntime.totalMemory();
        final long longFreeMem = fRuntime.freeMemory();
        // In-use is total minus free; for example, a 512 MB total with 200 MB free records 312 MB.
        final long longUsedMem = (longTotalMem - longFreeMem);

        // Each write is skipped when its accumulator is null.
        if (fGCHeapInUseBytes != null) {
            fGCHeapInUseBytes.ILongCounterDataAccumulator_setValue(longUsedMem);
        }
        if (fGCHeapTotalBytes != null) {
            fGCHeapTotalBytes.ILongCounterDataAccumulator_setValue(longTotalMem);
        }

    }

}
