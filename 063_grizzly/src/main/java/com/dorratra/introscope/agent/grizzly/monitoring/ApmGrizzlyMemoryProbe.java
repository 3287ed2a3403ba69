/*
 * Forwards Grizzly buffer events to byte counters in the shared ApmMetrics by adding each event's
 * size. Pool releases go to a counter of their own and are never subtracted from the allocation
 * counters.
 */
package com.dorratra.introscope.agent.grizzly.monitoring;

import org.glassfish.grizzly.memory.MemoryProbe;

public class ApmGrizzlyMemoryProbe implements MemoryProbe
{
    private ApmMetrics apmMetrics;

    public ApmGrizzlyMemoryProbe(ApmMetrics apmMetrics)
    {
        this.apmMetrics = apmMetrics;
    }

    public void onBufferAllocateEvent(int size)
    {
        // Total receives every allocation, so it equals real plus pool: 1024 fresh bytes and 512
        // pooled bytes give a total of 1536.
        apmMetrics.getTotalAllocatedBytes().ILongIntervalCounterDataAccumulator_addBatchIncidents(size);
        apmMetrics.getRealAllocatedBytes().ILongIntervalCounterDataAccumulator_addBatchIncidents(size);
    }

    public void onBufferAllocateFromPoolEvent(int size)
    {
        apmMetrics.getTotalAllocatedBytes().ILongIntervalCounterDataAccumulator_addBatchIncidents(size);
        apmMetrics.getPoolAllocatedBytes().ILongIntervalCounterDataAccumulator_addBatchIncidents(size);
    }

    public void onBufferReleaseToPoolEvent(int size)
    {
        apmMetrics.getPoolReleasedBytes().ILongIntervalCounterDataAccumulator_addBatchIncidents(size);
    }

}
