/*
 * Holds the twenty agent accumulators that the Grizzly memory, thread-pool and HTTP server probes
 * report into, each named by METRIC_PREFIX plus a fixed suffix. Every accumulator comes from the
 * agent's DataAccumulatorFactory, reached through the ConnectionHolder singleton. A field is
 * filled either eagerly by init() or lazily by its getter on first use while it is still null.
 * Each metric has an init method that does the lookup and a getter that returns the field, so
 * probes work whether or not init() has run.
 */
package com.dorratra.introscope.agent.grizzly.monitoring;

import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;

public class ApmMetrics
{
    /**
     * Common root of every metric name; appending a suffix gives full names such as "Agent
     * Stats|Sustainability|HTTP Probe Collector|Grizzly:Pool Released Bytes".
     */
    private static final String METRIC_PREFIX = "Agent Stats|Sustainability|HTTP Probe Collector|Grizzly:";

    /**
     * Every field starts null and is filled by its init method. The field's type decides how it is
     * fed: interval counters receive added incidents, and fluctuating counters are raised and
     * lowered as gauges.
     */
    private ILongIntervalCounterDataAccumulator httpCodecErrorCount;

    private ILongIntervalCounterDataAccumulator keepAliveHitsCount;

    private ILongIntervalCounterDataAccumulator keepAliveRefusesCount;

    private ILongIntervalCounterDataAccumulator keepAliveTimeoutsCount;

    /**
     * A fluctuating counter, like requestSuspendCount and busyThreadsCount, so its value can be
     * lowered as well as raised; it is published under the suffix "Http Connections Count".
     */
    private ILongFluctuatingCounterDataAccumulator keepAliveConnectionsCount;

    /**
     * Average accumulators are created with safeGetLongAverageDataAccumulator rather than a
     * counter factory method, and published as "Total Bytes Received" and "Total Bytes Written".
     */
    private ILongAverageDataAccumulator httpContentReceived;

    private ILongAverageDataAccumulator httpContentWritten;

    private ILongIntervalCounterDataAccumulator requestReceivedCount;

    private ILongIntervalCounterDataAccumulator requestCompletedCount;

    /**
     * Raised by onRequestSuspendEvent and lowered by onRequestResumeEvent in
     * ApmGrizzlyWebServerProbe.
     */
    private ILongFluctuatingCounterDataAccumulator requestSuspendCount;

    private ILongIntervalCounterDataAccumulator requestTimedOutCount;

    private ILongIntervalCounterDataAccumulator requestCancelledCount;

    /**
     * Raised when the pool dequeues a task and lowered on completion or cancellation;
     * ApmGrizzlyThreadPoolProbe resets a negative reading to 0.
     */
    private ILongFluctuatingCounterDataAccumulator busyThreadsCount;

    private ILongIntervalCounterDataAccumulator totalAllocatedThreadCount;

    private ILongIntervalCounterDataAccumulator totalCompletedTasksCount;

    private ILongIntervalCounterDataAccumulator totalTaskQueueOverflowCount;

    /**
     * The four byte counters are fed by ApmGrizzlyMemoryProbe, and totalAllocatedBytes receives
     * every allocation that realAllocatedBytes or poolAllocatedBytes receives.
     */
    private ILongIntervalCounterDataAccumulator totalAllocatedBytes;

    private ILongIntervalCounterDataAccumulator realAllocatedBytes;

    private ILongIntervalCounterDataAccumulator poolAllocatedBytes;

    private ILongIntervalCounterDataAccumulator poolReleasedBytes;

    /**
     * Fills all twenty fields in one pass instead of waiting for each getter's first call. Calling
     * it again repeats every lookup and overwrites the fields with whatever the factory returns.
     */
    public void init()
    {
        // The order of these calls does not change the result, since each init assigns only its
        // own field.
        initHttpContentReceived();
        initHttpContentWritten();

        initHttpCodecErrorCount();
        initKeepAliveHitsCount();
        initKeepAliveRefusesCount();
        initKeepAliveTimeoutsCount();
        initKeepAliveConnectionsCount();

        initRequestSuspendCount();
        initRequestReceivedCount();
        initRequestCompletedCount();
        initRequestTimedOutCount();
        initRequestCancelledCount();

        initBusyThreadsCount();
        initTotalAllocatedThreadCount();
        initTotalCompletedTasksCount();
        initTotalTaskQueueOverflowCount();

        initTotalAllocatedBytes();
        initRealAllocatedBytes();
        initPoolAllocatedBytes();
        initPoolReleasedBytes();

    }

    /**
     * Every init has the same shape: fetch the factory fresh from ConnectionHolder, ask it for an
     * accumulator named METRIC_PREFIX plus a suffix, and store the result in one field.
     */
    private void initHttpContentReceived()
    {
        // The factory is fetched on every call rather than cached, so ConnectionHolder must have
        // an agent at that moment. A null agent or factory throws NullPointerException to whoever
        // called init() or the getter.
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        httpContentReceived = dataAccumulatorFactory.safeGetLongAverageDataAccumulator(METRIC_PREFIX + "Total Bytes Received");

    }

    /**
     * Returns the field, running initHttpContentReceived first only while the field is null. If
     * the factory hands back null, the field stays null: the next call repeats the lookup, and the
     * caller still receives null.
     */
    public ILongAverageDataAccumulator getHttpContentReceived()
    {
        if (null == httpContentReceived)
        {
            initHttpContentReceived();
        }
        return httpContentReceived;
    }

    private void initHttpContentWritten()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        httpContentWritten = dataAccumulatorFactory.safeGetLongAverageDataAccumulator(METRIC_PREFIX + "Total Bytes Written");

    }

    /**
     * Same lazy pattern as getHttpContentReceived, repeated by every getter below.
     */
    public ILongAverageDataAccumulator getHttpContentWritten()
    {
        if (null == httpContentWritten)
        {
            initHttpContentWritten();
        }
        return httpContentWritten;
    }

    /**
     * HTTP Codec Metrics
     */
    public void initHttpCodecErrorCount()
    {
        // Public, unlike the two content init methods, so code outside this class can replace this
        // accumulator on its own; the same holds for every init that follows.
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        httpCodecErrorCount = dataAccumulatorFactory
                .safeGetLongIntervalCounterDataAccumulator(METRIC_PREFIX + "Http Codec Error Count");
    }

    public ILongIntervalCounterDataAccumulator getHttpCodecErrorCount()
    {
        if (null == httpCodecErrorCount)
        {
            initHttpCodecErrorCount();
        }
        return httpCodecErrorCount;
    }

    /**
     * HTTP Keep Alive Metrics
     */

    public void initKeepAliveHitsCount()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        // The published suffix "Http Hits Count" drops the keep-alive wording of the field name,
        // as do the refuses, timeouts and connections metrics below, so match a field to its
        // metric by the suffix string.
        keepAliveHitsCount = dataAccumulatorFactory
                .safeGetLongIntervalCounterDataAccumulator(METRIC_PREFIX + "Http Hits Count");
    }

    public ILongIntervalCounterDataAccumulator getKeepAliveHitsCount()
    {
        if (null == keepAliveHitsCount)
        {
            initKeepAliveHitsCount();
        }
        return keepAliveHitsCount;
    }

    public void initKeepAliveRefusesCount()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        keepAliveRefusesCount = dataAccumulatorFactory
                .safeGetLongIntervalCounterDataAccumulator(METRIC_PREFIX + "Http Refuses Count");
    }

    public ILongIntervalCounterDataAccumulator getKeepAliveRefusesCount()
    {
        if (null == keepAliveRefusesCount)
        {
            initKeepAliveRefusesCount();
        }
        return keepAliveRefusesCount;
    }

    public void initKeepAliveTimeoutsCount()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        keepAliveTimeoutsCount = dataAccumulatorFactory
                .safeGetLongIntervalCounterDataAccumulator(METRIC_PREFIX + "Http Timeouts Count");
    }

    public ILongIntervalCounterDataAccumulator getKeepAliveTimeoutsCount()
    {
        if (null == keepAliveTimeoutsCount)
        {
            initKeepAliveTimeoutsCount();
        }
        return keepAliveTimeoutsCount;
    }

    /**
     * HTTP Keep Alive Metrics
     */
    public void initKeepAliveConnectionsCount()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        keepAliveConnectionsCount = dataAccumulatorFactory
                .safeGetLongFluctuatingCounterDataAccumulator(METRIC_PREFIX + "Http Connections Count");
    }

    public ILongFluctuatingCounterDataAccumulator getKeepAliveConnectionsCount()
    {
        if (null == keepAliveConnectionsCount)
        {
            initKeepAliveConnectionsCount();
        }
        return keepAliveConnectionsCount;
    }

    /**
     * HTTP Server Metrics
     */
    public void initRequestSuspendCount()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        // The field type, the factory method and the getter's return type must change together,
        // because ApmGrizzlyWebServerProbe calls increment and decrement on this accumulator.
        requestSuspendCount = dataAccumulatorFactory
                .safeGetLongFluctuatingCounterDataAccumulator(METRIC_PREFIX + "Http Request Suspend Count");
    }

    public ILongFluctuatingCounterDataAccumulator getRequestSuspendCount()
    {
        if (null == requestSuspendCount)
        {
            initRequestSuspendCount();
        }
        return requestSuspendCount;
    }

    /**
     * Received, completed, timed-out and cancelled requests each get one interval counter, which
     * ApmGrizzlyWebServerProbe raises by a single incident per event.
     */
    public void initRequestReceivedCount()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        requestReceivedCount = dataAccumulatorFactory
                .safeGetLongIntervalCounterDataAccumulator(METRIC_PREFIX + "Http Request Received Count");
    }

    public ILongIntervalCounterDataAccumulator getRequestReceivedCount()
    {
        if (null == requestReceivedCount)
        {
            initRequestReceivedCount();
        }
        return requestReceivedCount;
    }

    public void initRequestCompletedCount()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        requestCompletedCount = dataAccumulatorFactory
                .safeGetLongIntervalCounterDataAccumulator(METRIC_PREFIX + "Http Request Completed Count");
    }

    public ILongIntervalCounterDataAccumulator getRequestCompletedCount()
    {
        if (null == requestCompletedCount)
        {
            initRequestCompletedCount();
        }
        return requestCompletedCount;
    }

    public void initRequestTimedOutCount()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        requestTimedOutCount = dataAccumulatorFactory
                .safeGetLongIntervalCounterDataAccumulator(METRIC_PREFIX + "Http Request TimedOut Count");
    }

    public ILongIntervalCounterDataAccumulator getRequestTimedOutCount()
    {
        if (null == requestTimedOutCount)
        {
            initRequestTimedOutCount();
        }
        return requestTimedOutCount;
    }

    public void initRequestCancelledCount()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        requestCancelledCount = dataAccumulatorFactory
                .safeGetLongIntervalCounterDataAccumulator(METRIC_PREFIX + "Http Request Cancelled Count");
    }

    public ILongIntervalCounterDataAccumulator getRequestCancelledCount()
    {
        if (null == requestCancelledCount)
        {
            initRequestCancelledCount();
        }
        return requestCancelledCount;
    }

    /**
     * Thread Pool Metrics
     */
    public void initBusyThreadsCount()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        // Besides increment and decrement, ApmGrizzlyThreadPoolProbe reads this accumulator's long
        // value and may set it to 0, using the ILongCounterDataAccumulator methods it also
        // exposes.
        busyThreadsCount = dataAccumulatorFactory
                .safeGetLongFluctuatingCounterDataAccumulator(METRIC_PREFIX + "Thread Pool Busy Thread Count");
    }

    public ILongFluctuatingCounterDataAccumulator getBusyThreadsCount()
    {
        if (null == busyThreadsCount)
        {
            initBusyThreadsCount();
        }
        return busyThreadsCount;
    }

    /**
     * Raised by one for each thread the pool allocates; unlike busyThreadsCount, nothing in these
     * probes lowers it.
     */
    public void initTotalAllocatedThreadCount()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        totalAllocatedThreadCount = dataAccumulatorFactory
                .safeGetLongIntervalCounterDataAccumulator(METRIC_PREFIX + "Thread Pool Total Allocated Thread Count");
    }

    public ILongIntervalCounterDataAccumulator getTotalAllocatedThreadCount()
    {
        if (null == totalAllocatedThreadCount)
        {
            initTotalAllocatedThreadCount();
        }
        return totalAllocatedThreadCount;
    }

    /**
     * One incident per completed task; cancelled tasks lower the busy gauge but are not counted
     * here.
     */
    public void initTotalCompletedTasksCount()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        totalCompletedTasksCount = dataAccumulatorFactory
                .safeGetLongIntervalCounterDataAccumulator(METRIC_PREFIX + "Thread Pool Total Completed Task Count");
    }

    public ILongIntervalCounterDataAccumulator getTotalCompletedTasksCount()
    {
        if (null == totalCompletedTasksCount)
        {
            initTotalCompletedTasksCount();
        }
        return totalCompletedTasksCount;
    }

    /**
     * One incident each time the pool reports that its task queue overflowed.
     */
    public void initTotalTaskQueueOverflowCount()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        totalTaskQueueOverflowCount = dataAccumulatorFactory
                .safeGetLongIntervalCounterDataAccumulator(METRIC_PREFIX + "Thread Pool Total Task Queue Overflow Count");
    }

    public ILongIntervalCounterDataAccumulator getTotalTaskQueueOverflowCount()
    {
        if (null == totalTaskQueueOverflowCount)
        {
            initTotalTaskQueueOverflowCount();
        }
        return totalTaskQueueOverflowCount;
    }

    /**
     * Memory Metrics
     */
    public void initTotalAllocatedBytes()
    {
        // Fed on both allocation paths of ApmGrizzlyMemoryProbe, so it is the sum of
        // realAllocatedBytes and poolAllocatedBytes over the same events.
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        totalAllocatedBytes = dataAccumulatorFactory
                .safeGetLongIntervalCounterDataAccumulator(METRIC_PREFIX + "Total Allocated Bytes");
    }

    public ILongIntervalCounterDataAccumulator getTotalAllocatedBytes()
    {
        if (null == totalAllocatedBytes)
        {
            initTotalAllocatedBytes();
        }
        return totalAllocatedBytes;
    }

    /**
     * Fed only by onBufferAllocateEvent, for allocations not served from the pool.
     */
    public void initRealAllocatedBytes()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        realAllocatedBytes = dataAccumulatorFactory
                .safeGetLongIntervalCounterDataAccumulator(METRIC_PREFIX + "Real Allocated Bytes");
    }

    public ILongIntervalCounterDataAccumulator getRealAllocatedBytes()
    {
        if (null == realAllocatedBytes)
        {
            initRealAllocatedBytes();
        }
        return realAllocatedBytes;
    }

    /**
     * Fed only by onBufferAllocateFromPoolEvent, with each pooled buffer's size.
     */
    public void initPoolAllocatedBytes()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        poolAllocatedBytes = dataAccumulatorFactory
                .safeGetLongIntervalCounterDataAccumulator(METRIC_PREFIX + "Pool Allocated Bytes");
    }

    public ILongIntervalCounterDataAccumulator getPoolAllocatedBytes()
    {
        if (null == poolAllocatedBytes)
        {
            initPoolAllocatedBytes();
        }
        return poolAllocatedBytes;
    }

    /**
     * Fed only by onBufferReleaseToPoolEvent; a release reduces no other counter, so releases are
     * reported on their own.
     */
    public void initPoolReleasedBytes()
    {
        DataAccumulatorFactory dataAccumulatorFactory = ConnectionHolder.getInstance().getAgent().IAgent_getDataAccumulatorFactory();
        poolReleasedBytes = dataAccumulatorFactory
                .safeGetLongIntervalCounterDataAccumulator(METRIC_PREFIX + "Pool Released Bytes");
    }

    /**
     * Last of the lazy getters; like the others, it returns null if the factory yields no
     * accumulator.
     */
    public ILongIntervalCounterDataAccumulator getPoolReleasedBytes()
    {
        if (null == poolReleasedBytes)
        {
            initPoolReleasedBytes();
        }
        return poolReleasedBytes;
    }
}
