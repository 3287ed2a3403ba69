package com.dorratra.util.adt;

/**
 * A map whose entries age out some time after they were added through addAged.
 */
public interface IAgedMap
{
    /**
     * Adds or replaces the value for key, stamped with the current time.
     * @return the previous value, or null
     */
    Object addAged(Object key, Object value);

    /**
     * @return the value added under key, or null when there is none or it has aged out
     */
    Object getAged(Object key);

    /**
     * Adds the value only when key has none.
     * @return the value already present, or null when value was added
     */
    Object addAgedIfAbsent(Object key, Object value);
}
