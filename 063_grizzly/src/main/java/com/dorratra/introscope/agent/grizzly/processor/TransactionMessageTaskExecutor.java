/*
 * Keeps one TransactionMessageProcessTask per instance id, each running on a fixed thread pool.
 * Its own run loop sweeps every minute and removes tasks that have an empty queue and no recent
 * activity. initializeThreadPool must run first, because creating a task submits it to the pool.
 * Two maps keyed by instance id hold the tasks and their futures, and removeTask clears both.
 */
package com.dorratra.introscope.agent.grizzly.processor;

import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.connections.StripLockByKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;

import org.glassfish.jersey.internal.guava.ThreadFactoryBuilder;

public class TransactionMessageTaskExecutor implements Runnable {

    private static final TransactionMessageTaskExecutor INSTANCE = new TransactionMessageTaskExecutor();

    private TransactionMessageTaskExecutor() { }

    public static TransactionMessageTaskExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * Milliseconds. initializeThreadPool overwrites this from its seconds argument, as it does the
     * message expiry below.
     */
    private long taskExpiry = 5 * 60 * 1000;

    private long transactionMessageExpiry = 10 * 1000;

    private volatile ExecutorService transactionTaskExecutor;

    private ConcurrentMap<String, TransactionMessageProcessTask> transactionProcessTasks = new ConcurrentHashMap<String, TransactionMessageProcessTask>();

    private ConcurrentMap<String, Future<?>> transactionTaskFutures = new ConcurrentHashMap<String, Future<?>>();

    private boolean process = true;

    private Thread runningThread;

    public ExecutorService getTransactionTaskExecutor() {
        return transactionTaskExecutor;
    }

    public void fireEvent(TransactionMessageData taskData) {
        if (taskData == null) { return; }

        String instanceId = taskData.getInstanceId();
        // Lock-free lookup first. Only a miss takes the striped lock in
        // createTransactionMessageTask.
        TransactionMessageProcessTask transactionMessageTask = transactionProcessTasks.get(instanceId);
        if (transactionMessageTask == null) {
            transactionMessageTask = createTransactionMessageTask(instanceId);
        }
        if (transactionMessageTask != null) {
            taskData.setExpiry(transactionMessageExpiry);
            transactionMessageTask.add(taskData);
        }
    }

    private TransactionMessageProcessTask createTransactionMessageTask(String instanceId) {
        String lockKey = "FncFnr-tran-" + instanceId;
        // The lock is per instance key, so concurrent first messages for the same instance
        // serialize here. The check below then returns the task made by the first thread, and only
        // one task is started.
        Lock lock = StripLockByKey.getInstance().lock(lockKey);
        try {
            if (transactionProcessTasks.containsKey(instanceId)) {
                TransactionMessageProcessTask transactionMessageProcessTask = transactionProcessTasks.get(instanceId);
                return transactionMessageProcessTask;
            }

            // putIfAbsent returns null when the new task was stored, so the stored task is read
            // back from the map.
            TransactionMessageProcessTask transactionMessageProcessTask = transactionProcessTasks.putIfAbsent(instanceId, new TransactionMessageProcessTask(taskExpiry));
            if (transactionMessageProcessTask == null) {
                transactionMessageProcessTask = transactionProcessTasks.get(instanceId);
            }

            // FutureTask normally keeps a thrown exception inside the future. This override also
            // hands it to the pool thread's uncaught-exception handler so it is logged.
            FutureTask<Void> future = new FutureTask<Void>(transactionMessageProcessTask, null) {
                @Override
                protected void setException(Throwable t) {
                    super.setException(t);
                    Thread current = Thread.currentThread();
                    current.getUncaughtExceptionHandler().uncaughtException(current, t);
                }
            };
            transactionTaskFutures.put(instanceId, future);
            getTransactionTaskExecutor().execute(future);
            return transactionMessageProcessTask;
        } finally {
            StripLockByKey.getInstance().unlock(lockKey, lock);
        }
    }

    /**
     * Arguments are seconds. A value of zero picks the defaults: 8 threads, 300 s and 10 s.
     * Example: taskExpiry 120 becomes 120000 ms. The product is computed in int arithmetic before
     * widening.
     */
    public void initializeThreadPool(int size, int taskExpiry, int messageExpiry) {
        if (size == 0) {
            size = 8;
        }
        if (taskExpiry == 0) {
            taskExpiry = 5 * 60 ;
        }
        if (messageExpiry == 0) {
            messageExpiry = 10 ;
        }
        this.taskExpiry = taskExpiry * 1000;
        this.transactionMessageExpiry = messageExpiry * 1000;
        this.process = true;

        // Pool threads are named agent-transaction-task-N, and their exceptions go to
        // TransactionTaskUncaughtExceptionHandler.
        this.transactionTaskExecutor =
            Executors.newFixedThreadPool(
                    size,
                    new ThreadFactoryBuilder().setNameFormat("agent-transaction-task-%d")
                            .setUncaughtExceptionHandler(new TransactionTaskUncaughtExceptionHandler())
                            .build());

        // Starts this object's run loop, the idle-task sweeper, on its own thread.
        this.runningThread = new Thread(newTransactionExecutorThreadGroup(), this);
        runningThread.start();
    }

    public void shutdownThreadPool() {
        process = false;
        
        if (this.transactionTaskExecutor != null) {
            // shutdownNow interrupts pool threads, which ends tasks blocked waiting on their
            // queues.
            this.transactionTaskExecutor.shutdownNow();
        }
        if (runningThread != null) {
            // Interrupting the sleeping sweeper makes it leave its loop.
            runningThread.interrupt();
        }
    }

    @Override
    public void run() {
        int logCounter = 0;
        while(process) {
            try {
                // logCounter first exceeds 200 on the 202nd pass and then every 201 passes,
                // roughly every 201 minutes given the 60 s sleep.
                if (logCounter > 200) {
                    if (ConnectionHolder.getInstance().isDebugEnabled()) {
                        ConnectionHolder.getInstance().logDebug("TransactionMessageProcessTask count = " + transactionProcessTasks.size());
                    }
                    logCounter = 0;
                }
                logCounter++;

                Set<Map.Entry<String, TransactionMessageProcessTask>> taskEntries = this.transactionProcessTasks.entrySet();
                List<String> toBeDeletedKeys = new ArrayList<String>();
                for (Map.Entry<String, TransactionMessageProcessTask> taskEntry : taskEntries) {
                    TransactionMessageProcessTask messageTask = taskEntry.getValue();
                    // A task is removed only if both conditions hold. Example: with a 300000 ms
                    // expiry, a task that went idle at time t goes at the first sweep after t +
                    // 300 s.
                    if (messageTask.getQueueCount() <= 0 && messageTask.isExpired()) {
                        toBeDeletedKeys.add(taskEntry.getKey());
                    }
                }

                if (!toBeDeletedKeys.isEmpty()) {
                    for (String instanceId : toBeDeletedKeys) {
                        removeTask(instanceId);
                    }
                }

                sleep(60 * 1000);

            } catch (InterruptedException ex) {
                ConnectionHolder.getInstance().logTrace("TransactionMessageTaskExecutor - Error " +  ex.toString());
                break;
            }
        }
    }

    /**
     * The task stops its loop only after it is woken. Its pool thread is interrupted so that a task
     * blocked on an empty queue wakes and releases it.
     */
    public void removeTask(String instanceId) {

        ConnectionHolder.getInstance().logDebug("Removing TransactionMessageProcessTask for instance = " + instanceId);

        TransactionMessageProcessTask transactionMessageProcessTask = transactionProcessTasks.get(instanceId);
        if (transactionMessageProcessTask != null) {
            transactionMessageProcessTask.stopExecution();
            Future<?> future = transactionTaskFutures.remove(instanceId);
            if (future != null) {
                future.cancel(true);
            }
            // With the entry gone, the next fireEvent for this instance creates and starts a fresh
            // task.
            transactionProcessTasks.remove(instanceId);
        }
    }

    public static ThreadGroup newTransactionExecutorThreadGroup() {
        ThreadGroup threadGroup = new ThreadGroup("transaction-message-executor");
        threadGroup.setDaemon(true);
        return threadGroup;
    }

    private void sleep(long delay) throws InterruptedException {
        Thread.sleep(delay);
    }
}
