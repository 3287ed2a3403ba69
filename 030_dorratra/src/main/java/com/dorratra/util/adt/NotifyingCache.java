package com.dorratra.util.adt;

/**
 * A Cache that tells its ICacheable values when they are put in and when they are removed,
 * evicted or cleared out.
 */
public class NotifyingCache extends Cache
{
    public NotifyingCache(int maxSize)
    {
        super(maxSize);
    }

    @Override
    public synchronized void put(Object key, Object value)
    {
        super.put(key, value);
        if (value instanceof ICacheable)
        {
            ((ICacheable)value).ICacheable_addedToCache(this);
        }
    }

    /**
     * Cache passes the removed value.
     */
    @Override
    protected void objectRemoved(Object value)
    {
        if (value instanceof ICacheable)
        {
            ((ICacheable)value).ICacheable_removedFromCache(this);
        }
    }
}
