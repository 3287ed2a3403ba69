package com.dorratra.util.adt;

import java.util.Iterator;

/**
 * A snapshot of the state of the maps a concurrent map factory keeps.
 */
public interface IConcurrentMapHealthStatus
{
    /**
     * The state of one map.
     */
    public interface IConcurrentMapHealthStatusItem
    {
        String getName();

        int getStartCapacity();

        /**
         * @return the entry limit of a capped map, 0 for other maps
         */
        int getMaxCapacity();

        int getCurrentSize();

        boolean isWeakKey();

        boolean isAging();

        boolean isCapped();
    }

    /**
     * @return an iterator over IConcurrentMapHealthStatusItem objects
     */
    Iterator getCurrentHealthStatusItems();
}
