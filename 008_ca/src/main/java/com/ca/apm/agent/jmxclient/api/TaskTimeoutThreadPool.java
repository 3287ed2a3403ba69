/*
 * Adds a watchdog to a fixed-size thread pool. beforeExecute records each worker thread's start
 * time, afterExecute removes it, and a repeating sweep interrupts threads whose task has run
 * longer than the timeout. The sweep is scheduled on the first execute through the separate
 * TaskExecutor, with a period equal to the timeout. As a result, a task can run for almost twice
 * the timeout before it is interrupted.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The pool that does the JMX client's work (polls, discovery). A task that runs longer than the
 * timeout is interrupted: a sweep, scheduled through the given executor once the pool is first
 * used, checks the running tasks' start times.
 */
class TaskTimeoutThreadPool extends ThreadPoolExecutor {

    private final long timeoutMillis;
    private final TaskExecutor scheduler;
    private final Map<Thread, Long> startTimes = new ConcurrentHashMap<Thread, Long>();
    private final AtomicBoolean sweepScheduled = new AtomicBoolean();

    TaskTimeoutThreadPool(long timeout, TimeUnit unit, TaskExecutor scheduler) {
        // Core and maximum sizes are both getMaxPoolSize(), so with the unbounded queue extra
        // tasks wait instead of adding threads.
        super(Configuration.getMaxPoolSize(), Configuration.getMaxPoolSize(), 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), Utils.createNewThreadFactoryInstance("work thread"));
        // Lets even core threads end after 60 idle seconds.
        allowCoreThreadTimeOut(true);
        this.timeoutMillis = unit.toMillis(timeout);
        this.scheduler = scheduler;
    }

    @Override
    public void execute(Runnable command) {
        // compareAndSet lets only the first caller schedule the sweep, even when calls run
        // concurrently.
        if (sweepScheduled.compareAndSet(false, true)) {
            scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    interruptOverdueTasks();
                }
            }, timeoutMillis, timeoutMillis, TimeUnit.MILLISECONDS);
        }
        super.execute(command);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        // Keyed by thread, since each worker runs one task at a time; the value is replaced for
        // each task.
        startTimes.put(t, Long.valueOf(System.currentTimeMillis()));
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // afterExecute runs on the worker thread, so currentThread matches the key put in
        // beforeExecute.
        startTimes.remove(Thread.currentThread());
    }

    private void interruptOverdueTasks() {
        long now = System.currentTimeMillis();
        for (Map.Entry<Thread, Long> entry : startTimes.entrySet()) {
            // With a timeout of 30000 ms, a start at 1000 and now at 32000, 31000 > 30000, so the
            // thread is interrupted. The thread running the sweep is skipped.
            if (now - entry.getValue().longValue() > timeoutMillis && entry.getKey() != Thread.currentThread()) {
                Configuration.getLogger().logDebugMessage("Interrupting JMX task running longer than "
                    + timeoutMillis + " ms on " + entry.getKey().getName());
                entry.getKey().interrupt();
            }
        }
    }
}
