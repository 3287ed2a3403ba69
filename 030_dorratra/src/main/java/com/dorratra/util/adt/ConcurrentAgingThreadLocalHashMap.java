package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A ConcurrentThreadLocalHashMap whose values are stamped with the time they were stored
 * (putAged stores a DatedValue). Once aging has been started, every update-aging period the
 * entries of the shared map older than the aging time are removed and each aging listener is told.
 * get() returns the DatedValue itself.
 */
public class ConcurrentAgingThreadLocalHashMap<K, V> extends ConcurrentThreadLocalHashMap<K, DatedValue<V>>
{
    private static final long serialVersionUID = 1L;

    private final transient List<IListenerOnAging> fListeners = new CopyOnWriteArrayList<IListenerOnAging>();
    private final transient AgingBehavior fAgingBehavior = new AgingBehavior();

    public ConcurrentAgingThreadLocalHashMap()
    {
        super();
    }

    public ConcurrentAgingThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal)
    {
        super(feedback, useThreadLocal, false);
    }

    /**
     * Starts aging on beat at once when beat is not null.
     */
    public ConcurrentAgingThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback, boolean useThreadLocal,
            long agingTime, long updateAgingFrequency)
    {
        super(feedback, useThreadLocal, false);
        startAging(beat, agingTime, updateAgingFrequency);
    }

    public ConcurrentAgingThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback, boolean useThreadLocal,
            int initialSize, int threadLocalSize, float loadFactor, int timeToLive, int staleCheckFrequency, int numberOfThreads)
    {
        super(feedback, useThreadLocal, false, initialSize, threadLocalSize, loadFactor, numberOfThreads);
        startAging(beat, timeToLive, staleCheckFrequency);
    }

    /**
     * Every updateAgingFrequency ms, removes the entries stored more than agingTime ms before.
     * Replaces an earlier start; a null heartbeat or a frequency below 1 stops aging.
     */
    public void startAging(IntervalHeartbeat beat, long agingTime, long updateAgingFrequency)
    {
        fAgingBehavior.start(beat, agingTime, updateAgingFrequency);
    }

    /**
     * Stores value stamped with the current time.
     * @return the previous value (not its DatedValue), or null
     */
    public V putAged(K key, V value)
    {
        return valueOf(put(key, new DatedValue<V>(value)));
    }

    /**
     * Stores value stamped with the current time unless the key has a value in the shared map.
     * @return the value already present (not its DatedValue), or null when value was stored
     */
    public V putAgedIfAbsent(K key, V value)
    {
        return valueOf(putIfAbsent(key, new DatedValue<V>(value)));
    }

    private V valueOf(DatedValue<V> dated)
    {
        return dated == null ? null : dated.get();
    }

    public void addListenerOnAging(IListenerOnAging listener)
    {
        fListeners.add(listener);
    }

    public void removeListenerOnAging(IListenerOnAging listener)
    {
        fListeners.remove(listener);
    }

    /**
     * Removes the entries of the shared map stamped before oldestAllowed and tells the listeners.
     * @return the number of entries removed
     */
    int removeEntriesOlderThan(long oldestAllowed)
    {
        int removed = 0;
        for (Iterator<Map.Entry<K, DatedValue<V>>> i = entrySet().iterator(); i.hasNext();)
        {
            Map.Entry<K, DatedValue<V>> entry = i.next();
            Object dated = entry.getValue();
            // values stored by a raw put() carry no stamp and never age
            if (dated instanceof DatedValue && ((DatedValue<?>) dated).fDate < oldestAllowed)
            {
                enqueueRemove(entry.getKey());
                removed++;
                for (IListenerOnAging listener : fListeners)
                {
                    try
                    {
                        listener.onAging(entry.getKey(), ((DatedValue<?>) dated).get());
                    }
                    catch (RuntimeException e)
                    {
                        getFeedback().debug(e);
                    }
                }
            }
        }
        return removed;
    }

    private final class AgingBehavior implements ITimestampedRunnable
    {
        private IntervalHeartbeat fHeartbeat;
        private IRegisteredBehavior fBehavior;
        private volatile long fAgingTime;

        synchronized void start(IntervalHeartbeat beat, long agingTime, long updateAgingFrequency)
        {
            if (fHeartbeat != null && fBehavior != null)
            {
                fHeartbeat.removeBehavior(fBehavior);
            }
            fHeartbeat = null;
            fBehavior = null;
            fAgingTime = agingTime;
            if (beat != null && updateAgingFrequency > 0)
            {
                fHeartbeat = beat;
                fBehavior = beat.addBehavior(this, "Aging Map", true, updateAgingFrequency, false);
            }
        }

        public void ITimestampedRunnable_execute(long nowInMillis)
        {
            removeEntriesOlderThan(nowInMillis - fAgingTime);
        }
    }
}
