/*
 * Routes cluster tasks for probes to Hazelcast members and picks members for new connections.
 * getMember resolves a probe's instance id to the member named by its connection record in the
 * local cache. The submitRemoteTask overloads send a task to that member, or to one the caller
 * supplies, and return its future, or log a warning and return null when there is no member.
 * getMemberForConnection picks the node with the fewest probes through findNodeWithLeastProbes,
 * which also raises that node's locally cached count so later picks spread across nodes.
 */
package com.dorratra.introscope.agent.grizzly.transport;

import com.hazelcast.cluster.Member;
import com.dorratra.introscope.agent.grizzly.collector.CollectorAgentData;
import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.AgentNodeKey;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.AgentNodeStatsData;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.ProbeConnectionData;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.ProbeConnectionKey;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.HazelcastServerInstance;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task.RemoteNodeTask;

import java.util.Set;
import java.util.concurrent.Future;

public class RemoteExecuteTask {

	private static final RemoteExecuteTask INSTANCE = new RemoteExecuteTask();	 
	
	private HazelcastServerInstance hazelInstance = HazelcastServerInstance.getInstance();
	
	public static RemoteExecuteTask getInstance() {
		return INSTANCE;
	}	  
	
	private AgentNodeKey agentNodeKey = CollectorAgentData.getInstance().getAgentNodeKey();

	/**
	 * This method submits callable task for execution in appropriate Grizzly hazelcast instance. 
	 * This task is submitted for execution in cluster instance (or to self) which manages instance id requested.
	 * 
	 * @param apiHeadersData
	 * @param task
	 * @return the task result future, or null if no member manages the probe
	 */
	public Future<String> submitRemoteTask(ConnRestApiHeadersData apiHeadersData, RemoteNodeTask task) {
		Member member = getMember(apiHeadersData);
		if (member == null) {
			ConnectionHolder.getInstance().logWarn("Unable to find member for probe [" + apiHeadersData.getInstaId() + "]");
			return null;
		}
		Future<String> taskResultFuture = hazelInstance.getGrizzlyExecuteService().submitToMember(task, member);
		return taskResultFuture;

	}
	
	
	public Future<String> submitRemoteTask(ConnRestApiHeadersData apiHeadersData, RemoteNodeTask task, Member member) {
	
		if (member == null) {
			ConnectionHolder.getInstance().logWarn("Unable to find member for probe [" + apiHeadersData.getInstaId() + "]");
			return null;
		}
		Future<String> taskResultFuture = hazelInstance.getGrizzlyExecuteService().submitToMember(task, member);
		return taskResultFuture;

	}
	
	
	
	public Member getMember(ConnRestApiHeadersData apiHeadersData) {

		String instaId = apiHeadersData.getInstaId();
		ProbeConnectionKey probeConnectionKey = new ProbeConnectionKey(instaId);

		// A miss here makes both getMember and the two-argument submitRemoteTask return null.
		ProbeConnectionData probeConnectionData = hazelInstance.getProbeConnectionsDao().localCacheGet(probeConnectionKey);

		if (probeConnectionData == null) {
			ConnectionHolder.getInstance().logWarn("Unable to find connection data for probe [" + instaId + "]");
			return null;
		}
		return hazelInstance.getMember(probeConnectionData.getNodeKey());
	}
	
	
	
	
	public Member getMemberForConnection() {
		AgentNodeStatsData leastCountData = null;

		leastCountData = findNodeWithLeastProbes();

		if (leastCountData == null) {
			ConnectionHolder.getInstance().logWarn("Unable to find member for connection");
			// With no usable stats entry in the local cache, the connection falls back to this
			// node's own member.
			return hazelInstance.getLocalMember();
		} else {
			return hazelInstance.getMember(leastCountData.getNodeKey());
		}
	}

	/**
	 * Synchronized so that two selections on this instance cannot both read a count before either
	 * has incremented it.
	 */
	protected synchronized AgentNodeStatsData findNodeWithLeastProbes() {
		
		hazelInstance.getAgentNodeStatsDao().initAgentNodeStatsMap();
		
		Set<AgentNodeKey> agentNodeKeys = hazelInstance.getAgentNodeStatsDao().keySet();
		ConnectionHolder.getInstance().logInfo(" findNodeWithLeastProbes - " + agentNodeKeys);
		AgentNodeStatsData leastCountData = null;
		AgentNodeKey leastKey = null;
		AgentNodeStatsData data;
		
		for(AgentNodeKey key : agentNodeKeys) {	
			
			data = hazelInstance.getAgentNodeStatsDao().get(key);
				
			AgentNodeStatsData value = hazelInstance.getAgentNodeStatsDao().localCacheGet(key);
			// Keys without a locally cached entry are skipped, so they can never be chosen.
			if(value == null) {
				continue;
			}
		
			// When the count read through get is ahead of the local copy, the local entry is
			// dropped and read again, so the comparison below uses the newer count.
			if(data.getProbesCount() > value.getProbesCount()) {
				hazelInstance.getAgentNodeStatsDao().localCacheRemove(key);
				value = hazelInstance.getAgentNodeStatsDao().localCacheGet(key);
			}
			
			// The first usable entry seeds the minimum. The strict less-than below keeps the
			// earliest key on ties, so counts of 3, 1, 1 in iteration order pick the second key.
			if(leastCountData == null) {
				leastCountData = value;
				leastKey = key;
			}
			
			ConnectionHolder.getInstance().logDebug(" findNodeWithLeastProbes - value " + value);
			
			if (value.getProbesCount() < leastCountData.getProbesCount()) {
				leastCountData = value;
				leastKey = key;
			}
		}
		
		/**
		 * IF NODE HIT, UPDATE THE DATA TO INCREMENT +1
		 */
		if(leastCountData != null) {
			// The incremented copy is written to the local cache under leastKey, so a chosen count
			// of 1 is cached as 2 for the next selection.
			AgentNodeStatsData value = leastCountData.newCopy();
			value.incrementProbesCount();
			hazelInstance.getAgentNodeStatsDao().localCacheUpdate(leastKey, value);
			ConnectionHolder.getInstance().logInfo(" findNodeWithLeastProbes - leastKey " + leastKey + " after increment " + value + ", Cache " + hazelInstance.getAgentNodeStatsDao().localCacheGet(leastKey));
		}
		

		return leastCountData;
	}
	
	/**
	 * Runs the task on the calling thread. A failure is only logged at debug level, and the result
	 * wraps whatever getResponse then returns.
	 */
	private LocalFutureResult executeTask(RemoteNodeTask task) {
		try {
			task.call();
		} catch (Exception e) {
			ConnectionHolder.getInstance().logDebug("Error while executing task " + e.getMessage());
		}
		return new LocalFutureResult(task.getResponse());
	}

}
