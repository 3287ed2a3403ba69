/*
 * Satisfies the DistributedCacheManager contract for Hazelcast. Its getCache ignores the given
 * cache name and returns null on every call.
 */
package com.dorratra.introscope.agent.grizzly.imdg.hazelcast;

import com.dorratra.introscope.agent.grizzly.imdg.DistributedCacheManager;

import java.util.concurrent.ConcurrentMap;

/**
 * TODO: implementation pending...
 *  
 */
public class HazelcastDistributedCacheManager implements DistributedCacheManager {

    @Override
    public <K, V> ConcurrentMap<K, V> getCache(String cacheName) {
        return null;
    }
}
