package com.dorratra.util;

import java.util.ArrayList;
import java.util.List;

/***
 * 	Abstraction of lifecycle, implements all lifecycle methods and thread the
 *  critical methods with with Lifecycle lock allowing simple overrides.  Provides lifecyle lock
 *  for subclasses to use synchronized like ALifeCycle.
 */
public abstract class ALifeCycle implements ILifeCycle
{
    private int               fState            = STOPPED;
    private final Object      fLifeCycleLock    = new Object ();
    private final List<ICloseable>  fCloseables = new ArrayList<> ();

    /***
     * Returns the state of this object.
     * 
     * @return
     */
    public final synchronized int getState()
    {
        return fState;
    }

    /***
     * Always called from a synchronized context with the lifecycle lock held
     */
    private void closeCloseables()
    {
        // Runs under the lifecycle lock from stop(), after doStop(). If a close throws, the list
        // is not cleared and stop() leaves the state FAILED.
        synchronized (fLifeCycleLock)
        {
            for (ICloseable closeable:fCloseables)
            {
                closeable.close ();
            }

            fCloseables.clear ();
        }
    }

    /***
     * Assumes stop state machine lock is held
     * @param aCloseable
     * Must be called with lifecycle/stopping lock held.
     */
    protected synchronized void addCloseable (ICloseable aCloseable)
    {
        synchronized (fLifeCycleLock)
        {
            // The initial state is STOPPED, so a closeable added before start(), while doStop()
            // runs or after a failure is closed at once instead of tracked.
            if (isStopped () || isStopping () || isFailed ())
            {
                aCloseable.close ();
            }
            else
            {
                fCloseables.add (aCloseable);
            }
        }
    }

    /***
     * The ICloseable will not be closed on its own.  Must be called with lifecycle/stopping lock held.
     * @param aCloseable
     */
    protected synchronized void removeCloseable (ICloseable aCloseable)
    {
        synchronized (fLifeCycleLock)
        {
            fCloseables.remove (aCloseable);
        }
    }

    public final Object getLifeCycleLock()
    {
        return fLifeCycleLock;
    }

    public final void start() throws Exception
    {
        synchronized (fLifeCycleLock)
        {
            // The current state is not checked, so calling start() again reruns doStart().
            fState = STARTING;

            try
            {
                doStart();
                fState = STARTED;
            }
            finally
            {
                // Still STARTING here means doStart() threw; the state becomes FAILED and the
                // exception propagates.
                if (fState == STARTING)
                {
                    fState = FAILED;
                }
            }
        }
    }

    public final void stop() throws Exception
    {
        synchronized (fLifeCycleLock)
        {
            // Only STOPPED returns early; stop() from FAILED or STARTED runs doStop() again.
            if (fState == STOPPED)
            {
                return;
            }

            fState = STOPPING;

            try
            {
                // doStop() runs before the closeables are closed, so they stay open while it runs;
                // if it throws, they are not closed here.
                doStop();
                closeCloseables ();
                fState = STOPPED;
            }
            finally
            {
                if (fState == STOPPING)
                {
                    fState = FAILED;
                }
            }
        }
    }

    protected abstract void doStart() throws Exception;

    protected abstract void doStop() throws Exception;

    /**
     * Sets the state directly, without running doStart() or doStop().
     */
    public final void setState (final int aState)
    {
        synchronized (fLifeCycleLock)
        {
            fState = aState;
        }
    }

    public final boolean isRunning()
    {
        synchronized (fLifeCycleLock)
        {
            // STARTING counts as running.
            return fState == STARTED || fState == STARTING;
        }
    }

    public final boolean isStarted()
    {
        synchronized (fLifeCycleLock)
        {
            return fState == STARTED;
        }
    }

    public final boolean isStarting()
    {
        synchronized (fLifeCycleLock)
        {
            return fState == STARTING;
        }
    }

    public final boolean isStopping()
    {
        synchronized (fLifeCycleLock)
        {
            return fState == STOPPING;
        }
    }

    public final boolean isStopped()
    {
        synchronized (fLifeCycleLock)
        {
            return fState == STOPPED;
        }
    }

    public final boolean isFailed()
    {
        synchronized (fLifeCycleLock)
        {
            return fState == FAILED;
        }
    }
}
