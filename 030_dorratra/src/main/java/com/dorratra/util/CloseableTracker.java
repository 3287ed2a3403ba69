package com.dorratra.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class CloseableTracker
{
    private final Collection<ICloseable>    fCloseables = new HashSet<> ();
    private volatile boolean                            fTorndown;
    private final IModuleFeedbackChannel                fFeedback;

    public CloseableTracker ()
    {
        this (null);
    }

    /**
     * @param aFeedback where a close that fails is reported (closeAll then goes on with the others)
     */
    public CloseableTracker (IModuleFeedbackChannel aFeedback)
    {
        fFeedback = aFeedback;
    }
    
    /***
     * Tracks the closeable, or closes it at once if this tracker has been torn down
     * @return
     * False if the closeable was closed instead of tracked
     */
    public boolean addCloseable (ICloseable aCloseable)
    {
        // Checked outside the set's lock; once teardown() has set the flag, every later add closes
        // its argument instead of tracking it.
        if (fTorndown)
        {
            aCloseable.close ();
            return false;
        }
        
        synchronized (fCloseables)
        {
            fCloseables.add (aCloseable);
        }
        
        return true;
    }
    
    public void cleanup (Cleanup aCallback)
    {
        synchronized (fCloseables)
        {
            // The callback runs with the set's lock held while the set is iterated, so it must not
            // add or remove through this tracker.
            for (Iterator<ICloseable> itr = fCloseables.iterator ();itr.hasNext ();)
            {
                ICloseable e = itr.next ();
                
                if (aCallback.clean (e)) itr.remove ();
            }
        }
    }
    
    public void closeAll()
    {
        ICloseable[] closeableArray = null;
        
        synchronized (fCloseables)
        {
            int count = fCloseables.size ();
            // Snapshot and clear under the lock, then close outside it, so close() calls never run
            // with the lock held.
            closeableArray = fCloseables.toArray(new ICloseable[count]);
            fCloseables.clear();
        }

        if (closeableArray != null)
        {
            ICloseable closeable = null;
            for (int i = 0; i < closeableArray.length; i++)
            {
                closeable = closeableArray[i];
                if (fFeedback == null)
                {
                    closeable.close();
                    continue;
                }
                try
                {
                    closeable.close();
                }
                catch (RuntimeException e)
                {
                    fFeedback.error("Closing " + closeable + " failed", e);
                }
            }
        }
    }
    
    
    
    /***
     * Handy lifecycle shutdown of resources
     */
    public void teardown()
    {
        // The flag is set first, so adds from here on close at once instead of landing in the set
        // after it is emptied.
        fTorndown = true;
        closeAll();
    }
    
    public boolean isTorndown()
    {
        return fTorndown;
    }
    
    public Object getSynchronizationLock()
    {
        return this;
    }
    
    public interface Cleanup
    {
        /***
         * @param aCloseable
         * @return
         * True to remove from tracker
         */
        public boolean clean(ICloseable aCloseable);
    }
}
