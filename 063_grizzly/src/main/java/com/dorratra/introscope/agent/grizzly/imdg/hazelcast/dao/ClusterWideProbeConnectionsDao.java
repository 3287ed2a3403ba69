/*
 * Keeps probe connection records keyed by instance id, both in a local ConcurrentHashMap and in a
 * cluster-wide map. put, putAsync and remove change both stores. get and contains use the field
 * map, which is fetched lazily from HazelcastServerInstance when null. put, putAsync,
 * localCacheGet and remove use the instance's cluster map directly. localCacheGet reads locally
 * first and caches a cluster hit.
 */
package com.dorratra.introscope.agent.grizzly.imdg.hazelcast.dao;

import com.dorratra.introscope.agent.grizzly.imdg.DistributedMemoryGridDao;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.ProbeConnectionData;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.ProbeConnectionKey;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.HazelcastServerInstance;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ClusterWideProbeConnectionsDao implements DistributedMemoryGridDao<ProbeConnectionKey, ProbeConnectionData> {

    /**
     * May be null when constructed; filled on the first call to getClusterWideAgentConnectionsMap.
     */
    private ConcurrentMap<ProbeConnectionKey, ProbeConnectionData> clusterWideAgentConnectionsMap;
    private ConcurrentMap<ProbeConnectionKey, ProbeConnectionData> localCache = new ConcurrentHashMap<>();

    public ClusterWideProbeConnectionsDao(ConcurrentMap<ProbeConnectionKey, ProbeConnectionData> clusterWideAgentConnectionsMap) {
        this.clusterWideAgentConnectionsMap = clusterWideAgentConnectionsMap;
    }

    public ConcurrentMap<ProbeConnectionKey, ProbeConnectionData> getClusterWideAgentConnectionsMap() {
        if (clusterWideAgentConnectionsMap == null) {
            clusterWideAgentConnectionsMap = HazelcastServerInstance.getInstance().getClusterWideProbeConnectionsMap();
        }
        return clusterWideAgentConnectionsMap;
    }

    @Override
    public ProbeConnectionData put(ProbeConnectionKey key, ProbeConnectionData value) {
        localCache.put(key, value);
        return HazelcastServerInstance.getInstance().getClusterWideProbeConnectionsMap().put(key, value);
    }

    public void putAsync(ProbeConnectionKey key, ProbeConnectionData value) {
        localCache.put(key, value);
        // The future from putAsync is ignored, so the caller does not wait for or see the result
        // of the cluster write.
        HazelcastServerInstance.getInstance().getClusterWideProbeConnectionsMap().putAsync(key, value);
    }

    @Override
    public ProbeConnectionData get(ProbeConnectionKey key) {
        return getClusterWideAgentConnectionsMap().get(key);
    }

    public ProbeConnectionData localCacheGet(ProbeConnectionKey key) {
        // No null guard here, so a null key reaches ConcurrentHashMap.get, which throws
        // NullPointerException.
        ProbeConnectionData value = localCache.get(key);
        if (value == null) {
            value = HazelcastServerInstance.getInstance().getClusterWideProbeConnectionsMap().get(key);
            if(value != null) {
                // Stores the cluster object itself, not a copy, then rereads so the returned value
                // is the cached instance.
                localCache.put(key, value);
                value = localCache.get(key);
            }
        }
        return value;
    }

    public ProbeConnectionData localCacheRemove(ProbeConnectionKey key) {
        if (key == null) {
            return null;
        }
        return localCache.remove(key);
    }

    @Override
    public boolean contains(ProbeConnectionKey key) {
        return getClusterWideAgentConnectionsMap().containsKey(key);
    }

    @Override
    public ProbeConnectionData remove(ProbeConnectionKey key) {
        // The local entry is dropped first; the result is the cluster's previous mapping, or null
        // if the cluster had none.
        localCache.remove(key);
        return HazelcastServerInstance.getInstance().getClusterWideProbeConnectionsMap().remove(key);
    }

}
