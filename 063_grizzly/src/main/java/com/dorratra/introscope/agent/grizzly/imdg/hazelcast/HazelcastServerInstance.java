/*
 * Holds, in one process-wide object, everything the Hazelcast startup code publishes: the instance
 * and local member, the distributed maps and executors, and the DAOs. Each field is filled by a
 * setter during startServer or initialize and stays null or zero until then. setLocalMember
 * derives the member's host, port and "host:port" node key and registers the member in a
 * concurrent local registry. addMember, removeMember and getMember read and change that registry.
 * getMember refreshes the registry from the live cluster on a miss, and reloadMembers only adds
 * entries, so departed members stay until removeMember drops them.
 */
package com.dorratra.introscope.agent.grizzly.imdg.hazelcast;

import com.hazelcast.cluster.Member;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.map.IMap;
import com.hazelcast.scheduledexecutor.IScheduledExecutorService;
import com.dorratra.introscope.agent.grizzly.imdg.DistributedGridServerInstance;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.AgentNodeKey;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.AgentNodeStatsData;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.ProbeConnectionData;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.ProbeConnectionKey;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.dao.ClusterAgentNodeStatsDao;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.dao.ClusterWideProbeConnectionsDao;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single instance, typically used across classes
 */
public class HazelcastServerInstance implements DistributedGridServerInstance<HazelcastInstance> {
    
    /**
     * Created eagerly when the class is first loaded; the private constructor means this is the
     * only instance.
     */
    private static final HazelcastServerInstance INSTANCE = new HazelcastServerInstance () ;
    
    /**
     * Null until startServer succeeds, so getServerInstance and anything built on it, such as
     * reloadMembers, need startup to have finished.
     */
    private HazelcastInstance hazelcastInstance;
    private Member localMember;

    /**
     * Host and port are normally filled from the local member's address inside setLocalMember.
     */
    private String hazelcastMemberHost;
    private int hazelcastMemberPort;
    private IScheduledExecutorService scheduledExecutorService;
    private IExecutorService executorService;
    private IExecutorService grizzlyExecuteService;
    private IMap<AgentNodeKey, AgentNodeStatsData> clusterAgentNodeStatsMap;
    private IMap<ProbeConnectionKey, ProbeConnectionData> clusterWideProbeConnectionsMap;
    private IMap<ProbeConnectionKey, AgentNodeStatsData> probeNodeMappingStatsMap;

    /**
     * Keyed by "host:port", so host "node1" on port 5701 maps to "node1:5701". A ConcurrentHashMap
     * lets listeners and tasks on different threads add and remove entries at the same time.
     */
    private Map<String, Member> clusterMemberData = new ConcurrentHashMap<> ();
    
    // grouped node dao
    private ClusterAgentNodeStatsDao agentNodeStatsDao;
    private ClusterWideProbeConnectionsDao probeConnectionsDao;

    /**
     * Both are derived in setLocalMember and stay null until it runs with a member that has an
     * address.
     */
    private AgentNodeKey nodeMemberKey;
    private String nodeKey;
   
    private HazelcastServerInstance () { }
    
    public static HazelcastServerInstance getInstance () { return INSTANCE ; }
    
    @Override
    public HazelcastInstance getServerInstance() {
        return hazelcastInstance;
    }

    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }
    
    public Member getLocalMember() {
        return localMember;
    }

    /**
     * When the member or its address is null, only localMember is replaced; host, port and both
     * node keys keep their previous values, and nothing is registered.
     */
    public void setLocalMember(Member localMember) {
        this.localMember = localMember;
        if (localMember != null && localMember.getAddress() != null) {
            setHazelcastMemberHost (localMember.getAddress().getHost ());
            setHazelcastMemberPort (localMember.getAddress().getPort ());
            
            // store unique key
            this.nodeKey = getHazelcastMemberHost() + ":" + getHazelcastMemberPort();
            
            // agent node key of this member
            setNodeMemberKey(new AgentNodeKey(this.nodeKey));
            
            // register local member
            addMember(this.nodeKey, localMember);
        }
    }
   
    /**
     * Putting under a key that is already present replaces the stored member for that key.
     */
    public void addMember (String nodeKey, Member member) {
    	clusterMemberData.put (nodeKey, member) ;
    }
    
    public void removeMember (String nodeKey) {
    	clusterMemberData.remove (nodeKey) ;
    }
    
    /**
     * On a miss it reloads from the cluster and looks up once more, so it still returns null if no
     * current member has this key. The reload reads the Hazelcast instance, which must therefore
     * be set before any miss.
     */
    public Member getMember (String nodeKey) {
    	Member member = clusterMemberData.get (nodeKey) ;
    	if (member == null) {
    		reloadMembers () ;
    		member = clusterMemberData.get (nodeKey) ;
    	}
    	return member ;
    }
    
    public boolean hasMember (String nodeKey) {
    	return clusterMemberData.containsKey (nodeKey) ;
    }
    
    /**
     * Only adds missing members, never removes or replaces existing ones. Members that have left
     * stay in the registry until removeMember drops them.
     */
    public void reloadMembers () {
    	if (getServerInstance().getCluster() == null) {
    		return ;
    	}
    	Set <Member> members = getServerInstance().getCluster().getMembers() ;
    	if (members == null) {
    		return ;
    	}
    	for (Member member : members) {
    		if (member == null) {
    			continue ;
    		}
    		// Builds the key in the same "host:port" form as setLocalMember, so entries from both
    		// paths match the same lookups.
    		String nodeKey = member.getAddress().getHost() + ":" + member.getAddress().getPort() ;
    		if (!hasMember (nodeKey)) {
    			addMember (nodeKey, member) ;
    		}
    	}
    }

    public String getHazelcastMemberHost() {
        return hazelcastMemberHost;
    }

    public void setHazelcastMemberHost(String hazelcastMemberHost) {
        this.hazelcastMemberHost = hazelcastMemberHost;
    }

    public int getHazelcastMemberPort() {
        return hazelcastMemberPort;
    }

    public void setHazelcastMemberPort(int hazelcastMemberPort) {
        this.hazelcastMemberPort = hazelcastMemberPort;
    }

    public IScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    public void setScheduledExecutorService(IScheduledExecutorService scheduledExecutorService) {
        this.scheduledExecutorService = scheduledExecutorService;
    }

    public IExecutorService getExecutorService() {
        return executorService;
    }

    public void setExecutorService(IExecutorService executorService) {
        this.executorService = executorService;
    }
    
    public IExecutorService getGrizzlyExecuteService() {
        return grizzlyExecuteService;
    }

    public void setGrizzlyExecuteService(IExecutorService grizzlyExecuteService) {
        this.grizzlyExecuteService = grizzlyExecuteService;
    }

    public IMap<AgentNodeKey, AgentNodeStatsData> getClusterAgentNodeStatsMap() {
        return clusterAgentNodeStatsMap;
    }

    public void setClusterAgentNodeStatsMap(IMap<AgentNodeKey, AgentNodeStatsData> clusterAgentNodeStatsMap) {
        this.clusterAgentNodeStatsMap = clusterAgentNodeStatsMap;
    }

    public IMap<ProbeConnectionKey, ProbeConnectionData> getClusterWideProbeConnectionsMap() {
        return clusterWideProbeConnectionsMap;
    }

    public void setClusterWideProbeConnectionsMap(IMap<ProbeConnectionKey, ProbeConnectionData> clusterWideProbeConnectionsMap) {
        this.clusterWideProbeConnectionsMap = clusterWideProbeConnectionsMap;
    }
    
    /**
     * Null until setLocalMember receives a member with an address.
     */
    public String getNodeKey() {
        return nodeKey;
    }

    public AgentNodeKey getNodeMemberKey() {
        return nodeMemberKey;
    }
    
    public void setNodeMemberKey(AgentNodeKey nodeMemberKey) {
        this.nodeMemberKey = nodeMemberKey;
    }

    /**
     * Both DAO getters return null until initialize has run on this member.
     */
    public ClusterAgentNodeStatsDao getAgentNodeStatsDao() {
        return agentNodeStatsDao;
    }

    public void setAgentNodeStatsDao(ClusterAgentNodeStatsDao agentNodeStatsDao) {
        this.agentNodeStatsDao = agentNodeStatsDao;
    }

    public ClusterWideProbeConnectionsDao getProbeConnectionsDao() {
        return probeConnectionsDao;
    }

    public void setProbeConnectionsDao(ClusterWideProbeConnectionsDao probeConnectionsDao) {
        this.probeConnectionsDao = probeConnectionsDao;
    }
}
