package com.dorratra.introscope.console.thornhill.ui.locmap;

/**
 * Provides a way to execute Runnables on a different thread
 */
public interface ILocMapAsyncExecutor {

    /**
     * Executes an operation on a separate thread
     */
    public void executeAsync(Runnable async) throws InterruptedException;
}
