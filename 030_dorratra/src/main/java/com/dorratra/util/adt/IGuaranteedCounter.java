package com.dorratra.util.adt;

/**
 * An int counter whose every step is atomic, whatever threads use it.
 */
public interface IGuaranteedCounter
{
    /**
     * @return a new counter of the same kind, starting at 0
     */
    IGuaranteedCounter getNewInstance();

    /**
     * Increments the counter.
     * @return the new value
     */
    int next();

    /**
     * Decrements the counter.
     * @return the new value
     */
    int prev();

    /**
     * Sets the counter to 0.
     */
    void reset();

    /**
     * @return the current value, unchanged
     */
    int peek();

    /**
     * Replaces the value.
     * @return the value before the change
     */
    int getAndSet(int val);
}
