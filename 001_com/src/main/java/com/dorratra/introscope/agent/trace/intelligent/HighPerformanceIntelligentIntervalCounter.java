/*
 * Counts events and their components per heartbeat interval using two int pairs: one gathers
 * counts while the other waits, already zeroed, to take over. Each heartbeat tick zeroes the
 * waiting pair and swaps the two, so readers see only what accumulated since the last tick.
 * Updates and the swap lock this instance.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

public class HighPerformanceIntelligentIntervalCounter implements ITimestampedRunnable
{
    // static variables
    public static final int                                                        kEventCount_index      = 0;
    /**
     * Slot for components summed over those events; the event count is in slot 0.
     */
    public static final int                                                        kComponentCount_index      = 1;
    // private member variables
    private String                                                        fName                     = null;
    private int[]                                                         currentCounters           = new int[2];
    /**
     * The previous interval's pair, which the next tick zeroes and swaps in.
     */
    private int[]                                                         idleCounters              = new int[2];

    // constructor, initializes the counters and registers the clear behavior
    HighPerformanceIntelligentIntervalCounter( String name, IntervalHeartbeat clearHeartbeat)
    {
        fName = name;
        // initialize the counters
        currentCounters[kEventCount_index] = 0;
        currentCounters[kComponentCount_index] = 0;
        idleCounters[kEventCount_index] = 0;
        idleCounters[kComponentCount_index] = 0;
        
        // add the clear-idle-count behavior to the heartbeat
        clearHeartbeat.addBehavior( this, "II Counter clear", true, 15000, false);
    }

    // swaps in the cleared idle counters at each heartbeat
    public void ITimestampedRunnable_execute(long nowInMillis)
    {
        // Zeroing before the swap means the new current pair always starts at 0, so nothing
        // carries over between intervals.
        synchronized( this)
        {
            idleCounters[kEventCount_index] = 0;
            idleCounters[kComponentCount_index] = 0;
            int[] temp = currentCounters;
            currentCounters = idleCounters;
            idleCounters = temp;
        }
    }

    /**
     * Locks the same monitor as the swap, so an increment lands wholly in one interval.
     */
    public void increaseCounter( int newCount, int newComponents)
    {
        synchronized( this)
        {
            currentCounters[kEventCount_index] += newCount;
            currentCounters[kComponentCount_index] += newComponents;
        }
    }

    /**
     * Returns the live current pair, which keeps changing as events arrive until the next swap.
     */
    public int[] getCurrentCounts()
    {
        return currentCounters;
    }

}
