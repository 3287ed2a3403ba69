package com.dorratra.introscope.agent.grizzly.imdg;

import java.util.concurrent.ConcurrentMap;

/**
 * Provides access to distributed caches
 *
 */
public interface DistributedCacheManager {

    /**
     * Get a Map from a distributed cache
     *
     * @param mapName the map's name
     * @param <K>     the key type
     * @param <V>     the value type
     * @return the ConcurrentMap instance
     */
    <K, V> ConcurrentMap<K, V> getCache(String mapName);
}
