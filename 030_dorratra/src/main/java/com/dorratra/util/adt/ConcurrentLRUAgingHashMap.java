package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A ConcurrentThreadLocalHashMap that counts the uses of its values (getUsed) and is trimmed by a
 * LeastRecentlyUsedCleaner on the heartbeat: once it holds maxSize entries, the least used go
 * until 80% of maxSize are left. Values are stored as UsedCounterValue.
 */
public class ConcurrentLRUAgingHashMap<K, V> extends ConcurrentThreadLocalHashMap<K, UsedCounterValue<V>>
{
    private static final long serialVersionUID = 1L;

    /**
     * How often the cleaner looks at the size of the map.
     */
    private static final long kCleanerPeriodInMillis = 10000L;

    /**
     * Set once a use count reaches Integer.MAX_VALUE; the cleaner then sets every count back to 0
     * (reInit) instead of trimming.
     */
    final AtomicBoolean ismaxUsedCount = new AtomicBoolean(false);

    private final transient LeastRecentlyUsedCleaner<K, V> fCleaner;

    public ConcurrentLRUAgingHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback, boolean useThreadLocal, int maxSize)
    {
        super(feedback, useThreadLocal, false);
        fCleaner = new LeastRecentlyUsedCleaner<K, V>(this, beat, kCleanerPeriodInMillis, maxSize, (maxSize * 8) / 10,
                "LRU Cache Cleaner");
    }

    /**
     * Stores value with a use count of 0.
     * @return the previous value, or null
     */
    public V putUsed(K key, V value)
    {
        UsedCounterValue<V> previous = put(key, new UsedCounterValue<V>(value));
        return previous == null ? null : previous.get();
    }

    /**
     * Counts a use of the value stored under key.
     * @return the value, or null when there is none
     */
    public V getUsed(Object key)
    {
        UsedCounterValue<V> counted = get(key);
        if (counted == null)
        {
            return null;
        }
        if (counted.usedCount.incrementAndGet() == Integer.MAX_VALUE)
        {
            ismaxUsedCount.set(true);
        }
        return counted.get();
    }

    /**
     * Sets every use count back to 0.
     * @return true
     */
    boolean reInit()
    {
        for (Iterator<UsedCounterValue<V>> i = values().iterator(); i.hasNext();)
        {
            i.next().usedCount.set(0);
        }
        ismaxUsedCount.set(false);
        return true;
    }
}
