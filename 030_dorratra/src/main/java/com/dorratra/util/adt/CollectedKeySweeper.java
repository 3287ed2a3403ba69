package com.dorratra.util.adt;

import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

/**
 * Drops from a weak-keyed map the entries whose keys have been collected. The map makes its weak
 * keys with getQueue(), and the collector puts each such key on that queue once its referent is
 * gone. The queue is drained on every sweep(): by the map itself when it stores a key, and
 * periodically once start() has put the sweeper on a heartbeat.
 */
final class CollectedKeySweeper implements ITimestampedRunnable
{
    /**
     * Removes one collected key from the map. Weak keys equal themselves, so the key finds its
     * own entry.
     */
    interface IRemover
    {
        void removeCollectedKey(Object key);
    }

    private final ReferenceQueue<Object> fQueue = new ReferenceQueue<Object>();
    private final IRemover fRemover;
    private final String fName;
    private IntervalHeartbeat fHeartbeat;
    private IRegisteredBehavior fBehavior;

    CollectedKeySweeper(IRemover remover, String name)
    {
        fRemover = remover;
        fName = name;
    }

    ReferenceQueue<Object> getQueue()
    {
        return fQueue;
    }

    /**
     * @return the number of entries removed
     */
    int sweep()
    {
        int removed = 0;
        Reference<?> ref;
        while ((ref = fQueue.poll()) != null)
        {
            fRemover.removeCollectedKey(ref);
            removed++;
        }
        return removed;
    }

    /**
     * Sweeps every frequencyInMillis on the heartbeat, in place of an earlier start. A null
     * heartbeat or a frequency below 1 leaves the sweeping to the map's own writes.
     */
    synchronized void start(IntervalHeartbeat heartbeat, long frequencyInMillis)
    {
        stop();
        if (heartbeat != null && frequencyInMillis > 0)
        {
            fHeartbeat = heartbeat;
            fBehavior = heartbeat.addBehavior(this, fName, true, frequencyInMillis, false);
        }
    }

    synchronized void stop()
    {
        if (fHeartbeat != null && fBehavior != null)
        {
            fHeartbeat.removeBehavior(fBehavior);
        }
        fHeartbeat = null;
        fBehavior = null;
    }

    public void ITimestampedRunnable_execute(long nowInMillis)
    {
        sweep();
    }
}
