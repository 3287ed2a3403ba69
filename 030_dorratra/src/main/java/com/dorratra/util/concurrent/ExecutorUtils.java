package com.dorratra.util.concurrent;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.util.concurrent.CountDownLatch;

/**
 * Utilities for dealing with an Executor.
 * 
 *  
 */
public class ExecutorUtils {

    /**
     * Synchronize with the Executor by submitting a marker task and waiting
     * until it has run.
     */
    public static void syncWithExecutor(Executor e) throws InterruptedException {
        // Only the marker task counts the latch down, so await returns once the executor has run
        // it. With a single-threaded FIFO executor, that means every task submitted earlier has
        // also run.
        final CountDownLatch l = new CountDownLatch(1);
        e.execute(new Runnable() {
            public void run() {
                l.countDown();
            }
        });
        // Blocks until the marker runs. If the executor never runs it, this waits forever.
        l.await();
    }

    /**
     * Synchronize with the Executor by submitting a marker task and waiting
     * until it has run. An InterruptedException is rethrown as an
     * UnexpectedExceptionError.
     */
    public static void syncWithExecutorSafe(Executor e) {
        try {
            syncWithExecutor(e);
        } catch (InterruptedException ex) {
            // An interrupt is not passed on as a checked exception. The caller gets an unchecked
            // error instead.
            throw new UnexpectedExceptionError(ex);
        }
    }

}
