package com.dorratra.util.adt;

/**
 * A concurrent queue whose take() waits for an item.
 */
public interface IConcurrentBlockingQueue extends IConcurrentQueue
{
    /**
     * Adds the item and wakes a waiting taker.
     */
    void put(Object item);

    /**
     * Waits until an item is available and removes it.
     */
    Object take();
}
