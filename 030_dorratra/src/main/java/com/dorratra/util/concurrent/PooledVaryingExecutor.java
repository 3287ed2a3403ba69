package com.dorratra.util.concurrent;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Channel;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

/**
 * PooledExecutor Extension.
 * 
 * This is an extension of PooledExecutor whose worker threads wait for work
 * while the pool is at or below its minimum size, and whose surplus threads
 * exit after the keep-alive time.
 * 
 * <br>
 * <br>
 * <b>Developer's comment</b> : The core has been modified into the method
 * getTask().
 * 
 *  
 */
public class PooledVaryingExecutor extends PooledExecutor {

    /**
     * Every worker gets the same name, "<name> Pooled Worker", with no counter, plus the priority
     * given to the constructor.
     */
    private static class PooledVaryingThreadFactory implements ThreadFactory {
        private final String fName;

        private final int fPriority;

        PooledVaryingThreadFactory(String name, int inPriority) {
            fName = name;
            fPriority = inPriority;
        }

        public Thread newThread(Runnable command) {
            Thread t = new Thread(command);
            t.setName(fName + " Pooled Worker");
            t.setPriority(fPriority);
            return t;
        }
    }

    /**
     * 
     * @param name -
     *            thread base fName
     * @param minPoolSize -
     *            minimum number of threads
     * @param maxPoolSize -
     *            maximum number of threads
     */
    public PooledVaryingExecutor(String name, int minPoolSize, int maxPoolSize) {
        this(name, new LinkedQueue(), minPoolSize, maxPoolSize);
    }

    public PooledVaryingExecutor(String name, Channel channel, int minPoolSize, int maxPoolSize) {
        this(name, channel, minPoolSize, maxPoolSize, Thread.NORM_PRIORITY);
    }

    /**
     * 
     * @param name -
     *            thread base fName
     * @param minPoolSize -
     *            minimum number of threads
     * @param maxPoolSize -
     *            maximum number of threads
     * @param threadPriority -
     *            priority of the worker threads
     */
    public PooledVaryingExecutor(String name, int minPoolSize, int maxPoolSize, int threadPriority) {
        this(name, new LinkedQueue(), minPoolSize, maxPoolSize, threadPriority);
    }

    public PooledVaryingExecutor(String name, Channel channel, int minPoolSize, int maxPoolSize, int threadPriority) {
        // maxPoolSize becomes the superclass maximum. Threads above it leave in getTask.
        super(channel, maxPoolSize);

        // Chooses the blocked-execution handler that execute falls back to when no thread can be
        // added and the channel refuses the command.
        waitWhenBlocked();

        setThreadFactory(new PooledVaryingThreadFactory(name, threadPriority));
        setMinimumPoolSize(minPoolSize);

        // KeepAliveTime is 1 second.
        setKeepAliveTime(1000);

    }

    /**
     * @see PooledExecutor#getTask()
     */
    protected Runnable getTask() throws InterruptedException {

        Runnable task = null;

        boolean stop;
        long waitTime;
        int size;

        synchronized (this) {

            // A null task makes the worker end. A worker finding the pool above its maximum
            // therefore removes itself.
            if (poolSize_ > maximumPoolSize_) { // if too many threads
                return null;
            }

            stop = shutdown_;
            // After shutdown, workers poll with no wait so they drain queued tasks without
            // blocking. A negative keep-alive means waiting with take and no timeout.
            waitTime = (stop) ? 0 : keepAliveTime_;

        }

        // Keep waiting for work while the pool is at or below its minimum size
        while (true) {

            task = null;

            // poll waits at most waitTime ms, 1000 by default here, and returns null on timeout.
            if (waitTime >= 0)
                task = (Runnable) (handOff_.poll(waitTime));
            else
                task = (Runnable) (handOff_.take());

            stop = shutdown_;

            // A task or shutdown ends the wait. A null task returned after shutdown makes the
            // worker end.
            if (stop || task != null) {
                break;
            }

            synchronized (this) {
                size = poolSize_;
            }

            // Only threads above the minimum leave after an idle timeout. For example, with a
            // minimum of 2 and a pool of 3, a timed-out worker returns null and ends. With a pool
            // of 2, it polls again.
            if (size > minimumPoolSize_) {
                break;
            }
        }

        return task;
    }

    /**
     * @see PooledExecutor#execute(java.lang.Runnable)
     */
    public void execute(Runnable command) throws InterruptedException {

        // Below the maximum, a new thread starts with the command as its first task. Otherwise the
        // command is offered to the channel with no wait. If the pool is shut down or the offer
        // fails, the handler gets the command, and this loops while the handler returns false.
        do { // retry until the blocked-execution handler has handled the command

            synchronized (this) {

                if (!shutdown_) {

                    int size = poolSize_;
                    int max = maximumPoolSize_;

                    if (size < max) {
                        addThread(command);
                        return;
                    } else if (handOff_.offer(command, 0)) {
                        return;
                    }
                }

                // Want to break out of synch here to make
                // wait/notify independent.
                // But then need to recheck state
            }

        } while (!getBlockedExecutionHandler().blockedAction(command));

    }
}
