package com.dorratra.util.concurrent;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.ThreadFactory;
import com.dorratra.util.thread.IThreadFactory;

/**
 * A ThreadFactory which appends an incrementing count to each Thread's name
 * as a suffix
 * 
 *  
 */
public class IncrementingNameThreadFactoryOLD implements ThreadFactory {

    /**
     * The IThreadFactory used to create all threads.
     */
    private IThreadFactory fThreadFactory;

    /**
     * A running count of threads created by this ThreadFactory.
     */
    private int fCount = 0;

    /**
     * The threads fName.
     */
    private String fName;

    /**
     * Constructor only accepts a fName for the Threads. <br>
     * For example, a fName of <b> JobScheduler Worker </b> would create the
     * following worker thread names:
     * 
     * <ul>
     * <li>JobScheduler Worker 1
     * <li>JobScheduler Worker 2
     * <li>JobScheduler Worker 3
     * <li>JobScheduler Worker 4
     * <li>JobScheduler Worker ...
     * </ul>
     * 
     * @param name
     *            the threads name
     */
    public IncrementingNameThreadFactoryOLD(String name) {
        fName = name;
    }

    /**
     * Constructor accepts a fName and a IThreadFactory. This IThreadFactory is
     * used to create each thread created by this IncrementingNameThreadFactoryOLD.
     * 
     * @param name
     *            the Threads fName template.
     * @param threadFactory
     *            the IThreadFactory to use to actually create each thread.
     */
    public IncrementingNameThreadFactoryOLD(String name, IThreadFactory threadFactory) {
        this(name);
        fThreadFactory = threadFactory;
    }

    /**
     * Required by ThreadFactory. This implementation increments count, and
     * delegates thread creation to the IThreadFactory if one was given.
     */
    public synchronized Thread newThread(Runnable command) {
        // The count is bumped before the name is built, so the first thread gets suffix 1. For
        // example, a name of "Worker" gives "Worker 1", then "Worker 2". Because the method is
        // synchronized, two concurrent callers never get the same number. After Integer.MAX_VALUE
        // threads the count wraps to a negative value.
        fCount++;
        String threadName = fName + " " + fCount;
        // Without a delegate factory, a plain Thread is made. It takes its priority and daemon
        // state from the thread calling newThread.
        if (fThreadFactory != null) {
            return fThreadFactory.IThreadFactory_createNewThread(threadName, command);
        } else {
            return new Thread(command, threadName);
        }
    }
}
