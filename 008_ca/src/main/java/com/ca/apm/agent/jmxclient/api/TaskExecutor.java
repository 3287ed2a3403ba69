package com.ca.apm.agent.jmxclient.api;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs and schedules the JMX client's tasks (polls, configuration syncs, discovery).
 */
public interface TaskExecutor {

    ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long period, TimeUnit unit);

    ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long delay, long period, TimeUnit unit);

    ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit);

    Future<?> submit(Runnable task);
}
