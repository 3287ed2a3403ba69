package com.dorratra.util.adt;

/**
 * A value that wants to know when a NotifyingCache takes it in or lets it go.
 */
public interface ICacheable
{
    void ICacheable_addedToCache(NotifyingCache cache);

    /**
     * Called when the value is removed from the cache or evicted to make room.
     */
    void ICacheable_removedFromCache(NotifyingCache cache);
}
