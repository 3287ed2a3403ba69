package com.dorratra.util.adt;

/**
 * A set whose elements age out some time after they were added.
 */
public interface IAgedSet
{
    /**
     * @return true when the element was not present before
     */
    boolean addAged(Object element);

    boolean containsAged(Object element);

    /**
     * @return non-null when the element was present and has been removed
     */
    Object remove(Object element);
}
