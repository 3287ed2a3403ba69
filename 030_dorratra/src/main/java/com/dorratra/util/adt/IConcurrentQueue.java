package com.dorratra.util.adt;

/**
 * A first-in first-out queue that many threads may use at once without blocking.
 */
public interface IConcurrentQueue
{
    void offer(Object item);

    /**
     * @return the head, removed, or null when the queue is empty
     */
    Object poll();

    /**
     * @return the head, left in place, or null when the queue is empty
     */
    Object peek();
}
