package com.dorratra.util.concurrent;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.ThreadFactory;
import com.dorratra.util.thread.IThreadFactory;

/**
 * A ThreadFactory that gives every thread it makes the same name (for an executor that runs
 * one thread at a time, such as a queued executor).
 */
public class ConstantNameThreadFactory implements ThreadFactory {

    private final String fName;

    /**
     * Makes the threads; null for plain threads.
     */
    private final IThreadFactory fThreadFactory;

    public ConstantNameThreadFactory(String name) {
        this(name, null);
    }

    /**
     * @param threadFactory makes each thread; without one a plain Thread is made
     */
    public ConstantNameThreadFactory(String name, IThreadFactory threadFactory) {
        fName = name;
        fThreadFactory = threadFactory;
    }

    public Thread newThread(Runnable command) {
        if (fThreadFactory != null) {
            return fThreadFactory.IThreadFactory_createNewThread(fName, command);
        }
        return new Thread(command, fName);
    }
}
