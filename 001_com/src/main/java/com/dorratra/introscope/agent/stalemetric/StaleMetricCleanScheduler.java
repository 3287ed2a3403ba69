/*
 * Runs the stale-metric cache cleanup on a single-thread scheduler at a fixed rate. The first run
 * starts immediately, and the interval comes from an agent property (default 5 minutes). If setup
 * fails, it falls back to the default interval and a plain executor.
 */
package com.dorratra.introscope.agent.stalemetric;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.thread.IThreadFactory;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StaleMetricCleanScheduler implements Runnable {
    private static final String STALEMETRIC_SCHEDULE_INTERVAL_MINUTES = "introscope.agent.stalemetrics.schedule.interval.minutes";
    private static final int DEFAULT_STALEMETRIC_SCHEDULE_INTERVAL_MINUTES = 5;
    private static final String THREAD_FACTORY_PREFIX_STR = "StaleMetric Clean Schedular-";

    static class CleanStaleMetricThreadFactory implements ThreadFactory {
        final IThreadFactory agentFactory;
        final AtomicInteger threadNumber = new AtomicInteger(1);

        CleanStaleMetricThreadFactory(IAgent agent) {
            this.agentFactory = agent.IAgent_getAgentThreadFactory();
        }

        @Override
        public Thread newThread(Runnable r) {
            // Thread names are the prefix, an extra "-", then a counter starting at 1.
            return this.agentFactory.IThreadFactory_createNewThread(THREAD_FACTORY_PREFIX_STR + "-" + this.threadNumber.getAndIncrement(), r);
        }
    }

    public static void initSchedular(IAgent agent) {
        int scheduleInterval;
        try {
            IndexedProperties properties = agent.IAgent_getIndexedProperties();
            scheduleInterval = properties.getIntProperty(STALEMETRIC_SCHEDULE_INTERVAL_MINUTES, DEFAULT_STALEMETRIC_SCHEDULE_INTERVAL_MINUTES);
            ScheduledThreadPoolExecutor cleanStaleMetricScheduler = new ScheduledThreadPoolExecutor(1, new CleanStaleMetricThreadFactory(agent));
            // scheduleAtFixedRate rejects an interval of zero or less, so a bad configured value
            // falls into the catch block and runs with 5 minutes instead.
            cleanStaleMetricScheduler.scheduleAtFixedRate(new StaleMetricCleanScheduler(), 0, scheduleInterval, TimeUnit.MINUTES);
        }
        catch (Exception e) {
            StaleMetricLogger.getLogger().warn("Exception in initSchedular method, default schedule interval (minutes) set to :" + DEFAULT_STALEMETRIC_SCHEDULE_INTERVAL_MINUTES);
            scheduleInterval = DEFAULT_STALEMETRIC_SCHEDULE_INTERVAL_MINUTES;
            // The fallback uses the executor's default thread factory, not the agent's.
            ScheduledThreadPoolExecutor cleanStaleMetricScheduler = new ScheduledThreadPoolExecutor(1);
            cleanStaleMetricScheduler.scheduleAtFixedRate(new StaleMetricCleanScheduler(), 0, scheduleInterval, TimeUnit.MINUTES);
        }
    }

    @Override
    public void run() {
        // Each run checks the shared cache for expired or marked entries.
        ApmStaleMetricManager.getInstance().cleanStaleMetricMapOnEntryExpire();
    }
}
