/*
 * Declares the remote admin service for agent load-balancing rules. It reads and saves rules,
 * disconnects agents, manages collectors and flags, queries metric counts and registers the
 * disallow callbacks. The ten methods that take a SessionToken all declare
 * IllegalActivityException. The metric queries, callback registrations, update notice,
 * controllability check and clearDeniedAgents take no token.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancer;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.clusters.ConnectedCollector;
import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.List;

public interface ILoadBalancerAdmin extends IMessageService {
    public List<AgentLoadBalancer> getAgentLoadBalancers(SessionToken token) throws IllegalActivityException, ConnectionException;

    /**
     * The parameters mirror, in order, the AgentLoadBalancer constructor: ID, name, specifier,
     * expression list, collector list and include flag.
     */
    public AgentLoadBalancer saveAgentLoadBalancer(SessionToken token, Integer id, String name,
            IAgentNameSpecifierIgnoringDomain agentNameSpecs, List<String> agentRegexNameSpecs,
            List<ConnectedCollector> includeExclude, boolean isInclude) throws LoadBalancingException, IllegalActivityException,
            ConnectionException;

    /**
     * Takes and returns a whole ordered list of rules, the same shape that
     * AgentLoadBalancer.compare checks index by index.
     */
    public List<AgentLoadBalancer> saveAgentLoadBalancerSequence(SessionToken token, List<AgentLoadBalancer> sequence)
            throws LoadBalancingException, IllegalActivityException, ConnectionException;

    public void disconnectAgent(SessionToken token, AgentName agentName) throws LoadBalancingException,
            IllegalActivityException, ConnectionException;

    /**
     * Carries both the updated rule list and a collector host name and port as strings, like the
     * cluster notification methods.
     */
    public void updateAgentControlList(SessionToken token, long sessionID, List<AgentLoadBalancer> agentsAfterUpdate,
            String collectorHostname, String collectorPort) throws IllegalActivityException, ConnectionException;

    public void addCollector(SessionToken token, ConnectedCollector collector) throws IllegalActivityException, ConnectionException;

    public void removeCollector(SessionToken token, ConnectedCollector collector) throws IllegalActivityException,
            ConnectionException;

    public void updateEMListLookupAllowed(SessionToken token, boolean allowed) throws IllegalActivityException, ConnectionException;

    public void updateDefaultAgentAllowed(SessionToken token, boolean allowed) throws IllegalActivityException, ConnectionException;

    public void updateReconnectWaitInterval(SessionToken token, int interval) throws IllegalActivityException, ConnectionException;

    public boolean getDefaultAgentAllowed() throws IllegalActivityException, ConnectionException;

    public int getMetricCount(AgentName name) throws LoadBalancingException, ConnectionException;

    /**
     * Takes the Callback wrappers rather than the listener interfaces; the matching connectors
     * forward to IAgentDisallowNotification and IAgentDisallowClusterNotification respectively.
     */
    public void registerDisallowNotification(AgentDisallowNotification notification) throws ConnectionException,
            EndpointNotFoundException;

    public int[] getMetricCounts(AgentName[] names) throws ConnectionException;

    public void noticeLoadBalancerUpdated(String updaterHostname, AdvancedReconnectInfo reconnectInfo) throws ConnectionException;

    public boolean isAgentControllable(AgentName name) throws ConnectionException;

    public void registerDisallowAgentClusterNotification(AgentDisallowClusterNotificationCallback callback)
            throws ConnectionException, EndpointNotFoundException;

    public void clearDeniedAgents() throws ConnectionException;
}
