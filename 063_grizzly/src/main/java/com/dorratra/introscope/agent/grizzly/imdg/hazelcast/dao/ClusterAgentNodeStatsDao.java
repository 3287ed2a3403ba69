/*
 * Wraps a cluster-wide Hazelcast map of per-node statistics, plus a ConcurrentHashMap in this JVM
 * used as a local cache. put and putAsync write to both stores. get, keySet and contains read the
 * cluster map, fetched from HazelcastServerInstance on every call. localCacheGet reads the local
 * cache first and fills it from the cluster on a miss. The injected map field is read only by
 * getAgentNodeStatsMap and remove, and the getter fetches it lazily when it is null.
 */
package com.dorratra.introscope.agent.grizzly.imdg.hazelcast.dao;

import com.hazelcast.map.IMap;
import com.dorratra.introscope.agent.grizzly.imdg.DistributedMemoryGridDao;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.AgentNodeKey;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.AgentNodeStatsData;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.DistributedObjectNames;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.HazelcastServerInstance;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ClusterAgentNodeStatsDao implements DistributedMemoryGridDao<AgentNodeKey, AgentNodeStatsData> {

    /**
     * May be null when constructed; getAgentNodeStatsMap fills it on first use and
     * initAgentNodeStatsMap replaces it.
     */
    private IMap<AgentNodeKey, AgentNodeStatsData> agentNodeStatsMap;
    /**
     * Holds per-JVM copies only; nothing here pushes them to the cluster, and entries leave only
     * through localCacheRemove or are overwritten by put, putAsync and localCacheUpdate.
     */
    private ConcurrentMap<AgentNodeKey, AgentNodeStatsData> localCache = new ConcurrentHashMap<>();

    public ClusterAgentNodeStatsDao(IMap<AgentNodeKey, AgentNodeStatsData> agentNodeStatsMap) {
        this.agentNodeStatsMap = agentNodeStatsMap;
    }

    public IMap<AgentNodeKey, AgentNodeStatsData> getAgentNodeStatsMap() {
        if(agentNodeStatsMap == null) {
            agentNodeStatsMap = HazelcastServerInstance.getInstance().getClusterAgentNodeStatsMap();
        }
        return agentNodeStatsMap;
    }

    /**
     * Looks the map up on the server instance by its configured distributed-object name and
     * overwrites the field even when one was already set.
     */
    public IMap<AgentNodeKey, AgentNodeStatsData> initAgentNodeStatsMap() {
        agentNodeStatsMap = HazelcastServerInstance.getInstance()
                .getServerInstance()
                .getMap(DistributedObjectNames.CLUSTER_AGENT_NODE_STATS_MAP.getName());
        return agentNodeStatsMap;
    }

    @Override
    public AgentNodeStatsData put(AgentNodeKey key, AgentNodeStatsData value) {
        // The local cache is written before the cluster, so a cluster put that throws still leaves
        // the new value cached here.
        localCache.put(key, value);
        return HazelcastServerInstance.getInstance().getClusterAgentNodeStatsMap().put(key, value);
    }

    public void putAsync(AgentNodeKey key, AgentNodeStatsData value) {
        localCache.put(key, value);
        // The returned future is dropped, so the caller never learns whether the cluster write
        // succeeded.
        HazelcastServerInstance.getInstance().getClusterAgentNodeStatsMap().putAsync(key, value);
    }

    @Override
    public AgentNodeStatsData get(AgentNodeKey key) {
        return HazelcastServerInstance.getInstance().getClusterAgentNodeStatsMap().get(key);
    }

    public AgentNodeStatsData localCacheGet(AgentNodeKey key) {
        if (key == null) {
            return null;
        }

        AgentNodeStatsData value = localCache.get(key);
        if(value == null) {
            AgentNodeStatsData memValue = HazelcastServerInstance.getInstance().getClusterAgentNodeStatsMap().get(key);
            if(memValue != null) {
                // Caches a newCopy of the cluster value rather than the returned object, then
                // rereads the cache so the caller gets the cached instance.
                localCacheUpdate(key, memValue.newCopy());
                value = localCache.get(key);
            }
        }
        return value;
    }

    public AgentNodeStatsData plainCacheGet(AgentNodeKey key) {
        if (key == null) {
            return null;
        }
        // Unlike localCacheGet, a miss returns null without consulting the cluster.
        return localCache.get(key);
    }

    public AgentNodeStatsData localCacheRemove(AgentNodeKey key) {
        if (key == null) {
            return null;
        }
        return localCache.remove(key);
    }

    public AgentNodeStatsData localCacheUpdate(AgentNodeKey key, AgentNodeStatsData value) {
        // ConcurrentHashMap rejects null keys and values, so either being null skips the store and
        // hands the given value back unchanged.
        if (key == null || value == null) {
            return value;
        }
        return localCache.put(key, value);
    }

    public Set<AgentNodeKey> keySet() {
        return HazelcastServerInstance.getInstance().getClusterAgentNodeStatsMap().keySet();
    }

    @Override
    public boolean contains(AgentNodeKey key) {
        return HazelcastServerInstance.getInstance().getClusterAgentNodeStatsMap().containsKey(key);
    }

    @Override
    public AgentNodeStatsData remove(AgentNodeKey key) {
        // Removes from the cluster map only; a local-cache entry for the key stays until
        // localCacheRemove is called.
        return getAgentNodeStatsMap().remove(key);
    }
}
