package com.dorratra.introscope.agent.grizzly.imdg;

import com.dorratra.introscope.agent.grizzly.imdg.data.GridData;
import com.dorratra.introscope.agent.grizzly.imdg.data.GridKey;

/**
 * Generic interface that defines object get, put methods
 *
 */
public interface DistributedMemoryGridDao<K extends GridKey, V extends GridData> {

    /**
     * Save the object.
     *
     * @param key   the key of the data
     * @param value the data to save
     * @return the saved object
     */
    V put(K key, V value);

    /**
     * Get the grid object
     *
     * @param gridKey the key of the data
     * @return the grid object
     */
    V get(K gridKey);

    /**
     * checks if the grid contains the object
     *
     * @param gridKey the key used to get the object
     * @return true if the memory grid contains the indexed objects, otherwise false
     */
    boolean contains(K gridKey);

    /**
     * Deletes the object from the grid
     *
     * @param gridKey the key used to get the object
     * @return the object deleted, otherwise null
     */
    V remove(K gridKey);
}
