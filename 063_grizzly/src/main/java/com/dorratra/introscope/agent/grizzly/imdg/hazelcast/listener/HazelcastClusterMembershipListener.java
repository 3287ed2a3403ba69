/*
 * Reacts to Hazelcast membership changes by keeping HazelcastServerInstance's member registry in
 * step and reporting grid metrics. Each member is keyed by "host:port" from its address. On
 * removal, that same key is wrapped as an AgentNodeKey and passed to the probe agent service,
 * which marks that node's stats as down. Events with no member or no address are logged and
 * otherwise ignored.
 */
package com.dorratra.introscope.agent.grizzly.imdg.hazelcast.listener;

import com.hazelcast.cluster.Member;
import com.hazelcast.cluster.MembershipEvent;
import com.hazelcast.cluster.MembershipListener;
import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.collector.ReportMetrics;
import com.dorratra.introscope.agent.grizzly.imdg.ClusterProbeAgentServiceInstance;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.AgentNodeKey;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.HazelcastServerInstance;

public class HazelcastClusterMembershipListener implements MembershipListener {

    @Override
    public void memberAdded(MembershipEvent membershipEvent) {
        Member member = membershipEvent.getMember();
        ConnectionHolder.getInstance().logInfo(" $$$ MembershipEvent - memberAdded : " + member);
        if(member == null || member.getAddress() == null) {
            return;
        }
        String host = member.getAddress().getHost();
        int port = member.getAddress().getPort();

        String nodeKey = host + ":" + port;
        ConnectionHolder.getInstance().logInfo(" $$$ HazelcastClusterMembershipListener - New Member Details: [" + nodeKey + "]");
        HazelcastServerInstance.getInstance().addMember(nodeKey, member);
        ReportMetrics.getInstance().reportMemoryGridMemberAdded();
    }

    @Override
    public void memberRemoved(MembershipEvent membershipEvent) {
        Member member = membershipEvent.getMember();
        ConnectionHolder.getInstance().logInfo(" $$$ MembershipEvent - memberRemoved : " + member);
        if (member == null || member.getAddress() == null) {
            return;
        }
        String host = member.getAddress().getHost();
        int port = member.getAddress().getPort();
        String nodeKey = host + ":" + port;
        AgentNodeKey metricsKey = new AgentNodeKey(nodeKey);
        // The member leaves the registry before its stats are marked down; the -1 count set by
        // clusterNodeDown is what later lets removeProbeAgentMetricKey delete the stats entry.
        HazelcastServerInstance.getInstance().removeMember(nodeKey);
        ClusterProbeAgentServiceInstance.getInstance().getClusterProbeAgentService().clusterNodeDown(metricsKey);
        ConnectionHolder.getInstance().logInfo(" $$$ HazelcastClusterMembershipListener - Removed Member Details: [" + nodeKey + "]");
        ReportMetrics.getInstance().reportMemoryGridMemberRemoved();
    }

}
