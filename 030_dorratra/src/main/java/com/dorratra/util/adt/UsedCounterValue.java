package com.dorratra.util.adt;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stored value with the count of its uses, by which ConcurrentLRUAgingHashMap picks the entries
 * to drop.
 */
public class UsedCounterValue<V> extends DatedValue<V>
{
    final AtomicInteger usedCount = new AtomicInteger(0);

    public UsedCounterValue(V referent)
    {
        super(referent);
    }

    public int getUsedCount()
    {
        return usedCount.get();
    }
}
