/*
 * Adapts between the util.concurrent Executor interface, whose execute may throw
 * InterruptedException, and java.util.concurrent.Executor, in both directions.
 */
package com.dorratra.util;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.util.exception.UnexpectedExceptionError;

/**
 * Provides a functionality to convert between the old and new Executors
 */
public class ExecutorAdapterFactory {

    public static Executor getOldExecutorFromNewExecutor(final java.util.concurrent.Executor executor){
        return new Executor(){
            public void execute(Runnable runnable) throws InterruptedException {
                executor.execute(runnable);
            }
        };
    }

    public static java.util.concurrent.Executor getNewExecutorFromOld(final Executor executor){
        return new java.util.concurrent.Executor(){
            public void execute(Runnable command){
                try {
                    executor.execute(command);
                } catch (InterruptedException e) {
                    // The java.util.concurrent signature cannot throw the checked
                    // InterruptedException, so it is wrapped in an unchecked error.
                    throw new UnexpectedExceptionError(e);
                }
            }
        };
    }
}
