/*
 * Maps Grizzly thread-pool events onto counters in the shared ApmMetrics. Dequeuing a task raises
 * the busy-thread gauge, and completing or cancelling it lowers the gauge again through
 * decBusyThreadCount, so the gauge follows the tasks being run. Thread creation, completed tasks
 * and queue overflows only add single incidents to interval counters. Events not overridden here
 * are left to the Adapter.
 */
package com.dorratra.introscope.agent.grizzly.monitoring;

import org.glassfish.grizzly.threadpool.AbstractThreadPool;
import org.glassfish.grizzly.threadpool.ThreadPoolProbe;

public class ApmGrizzlyThreadPoolProbe extends ThreadPoolProbe.Adapter
{
    private ApmMetrics apmMetrics;

    public ApmGrizzlyThreadPoolProbe(ApmMetrics apmMetrics)
    {
        this.apmMetrics = apmMetrics;
    }

    public void onThreadAllocateEvent(AbstractThreadPool threadPool, Thread thread)
    {
        apmMetrics.getTotalAllocatedThreadCount().ILongIntervalCounterDataAccumulator_addSingleIncident();

    }

    public void onTaskDequeueEvent(AbstractThreadPool threadPool, Runnable task)
    {
        apmMetrics.getBusyThreadsCount().ILongFluctuatingCounterDataAccumulator_increment();
    }

    public void onTaskCancelEvent(AbstractThreadPool threadPool, Runnable task)
    {
        decBusyThreadCount();
    }

    public void onTaskCompleteEvent(AbstractThreadPool threadPool, Runnable task)
    {
        apmMetrics.getTotalCompletedTasksCount().ILongIntervalCounterDataAccumulator_addSingleIncident();
        decBusyThreadCount();
    }

    public void onTaskQueueOverflowEvent(AbstractThreadPool threadPool)
    {
        apmMetrics.getTotalTaskQueueOverflowCount().ILongIntervalCounterDataAccumulator_addSingleIncident();
    }

    /**
     * Reads the gauge before changing it. A value already below zero is reset to 0 instead of
     * being lowered further: 2 becomes 1, while -1 becomes 0.
     */
    private void decBusyThreadCount()
    {
        long val = apmMetrics.getBusyThreadsCount().ILongCounterDataAccumulator_getLongValue();
        if (val < 0)
        {
            apmMetrics.getBusyThreadsCount().ILongCounterDataAccumulator_setValue(0);
        }
        else
        {
            apmMetrics.getBusyThreadsCount().ILongFluctuatingCounterDataAccumulator_decrement();
        }
    }
}
