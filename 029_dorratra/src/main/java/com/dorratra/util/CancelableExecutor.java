/*
 * Executor wrapper that forwards tasks but can turn tasks still waiting to run into no-ops. It
 * does this with a generation counter, and once closed it stops accepting tasks.
 */
package com.dorratra.util;

import java.util.concurrent.Executor;

/**
 * Wrapper that allows for anything put into the executor to be cancelled
 */
public class CancelableExecutor implements Executor {
    private final Executor fExecutor;
    private int fCurrentState;
    private boolean fClosed = false;

    public CancelableExecutor(Executor executor) {
        fExecutor = executor;
    }

    public synchronized void execute(final Runnable runnable) {
        // After close, execute silently discards new tasks.
        if(fClosed){
            return;
        }

        // The wrapper runs the task only if the generation is unchanged when it starts. Calling
        // cancelPendingRunnables therefore skips queued tasks, but it does not stop a task that is
        // already running.
        final int state = fCurrentState;

        Runnable runnableWrapper = new Runnable(){
            public void run() {
                if(fCurrentState == state){
                    runnable.run();
                }
            }
            @Override
            public String toString(){
                return runnable.toString();
            }
        };

        fExecutor.execute(runnableWrapper);
    }

    public synchronized void cancelPendingRunnables(){
        fCurrentState++;
    }

    public synchronized void close(){
        fClosed = true;
    }
}
