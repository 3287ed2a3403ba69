package com.dorratra.introscope.spec.server.beans.agentservice;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.HistoricalAgentName;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * <code>IAgentService</code> is the local interface for the AgentService session bean.
 */
public interface IAgentService extends IMessageService
{
	/** 
     * This method returns a reference to the connection to the calculator used to manage super domains.
     * @return A reference to super domain calculator agent.
     * @exception ConnectionException
     */
    public AgentName getSuperDomainCalculatorAgent() throws ConnectionException;
    
    /**
     * @exception ConnectionException
     */
    public ESEAgentIntrinsics[] getAgents() throws ConnectionException;

    /**
     * @exception ConnectionException
     */
    public ESEAgentIntrinsics[] getAgents( IAgentNameSpecifier spec ) throws ConnectionException;
    
    /**
     * This method returns all connected agents or previously connected agents. To retrieve additional information about the agents (e.g. metric prefixes of the connected agents),
     * use their AgentName.
     * @return A non-null array of ESEAgentIntrinsics
     * @throws ConnectionException
     */
    public ESEAgentIntrinsics[] getAgents(SessionToken theSession) throws ConnectionException, IllegalSessionException;


    /**
     * Session-checked asynchronous search limited to agents matching the specifier. Results arrive
     * through the notification's callbacks, not as a return value.
     */
    public void getAgentsAsync( SessionToken session, IAgentNameSpecifier spec, AgentNotification notification ) throws ConnectionException, IllegalSessionException;
    

    /**
     * This method returns all connected agents or previously connected agents. To retrieve additional information about the agents (e.g. metric prefixes of the connected agents),
     * use their AgentName.
     * @return A non-null array of an AgentName
     * @throws ConnectionException
     * @throws IllegalSessionException if the session is invalid
     * @throws IllegalActivityException 
     * @throws HistoricalAgentsException if historical agents could not be retrieved
     */
    public AgentName[] getAllAgentNames(SessionToken theSession) throws ConnectionException, IllegalSessionException, IllegalActivityException, HistoricalAgentsException;

    /**
     * Asynchronous search without a session, so no session validity check applies. Matches are
     * reported through the notification's callbacks.
     */
    public void getAgentsAsync(IAgentNameSpecifier thePattern, AgentNotification theNotification) throws ConnectionException;


    /**
     * This method initiates an asynchronous search for agents. For each matching agent the method IAgentNotification.agentsAdded(ESEAgentIntrinsics[]) is called.
     * @throws ConnectionException
     * @throws IllegalSessionException when the session is invalid
     */
    public void getAgentsAsync(SessionToken theSession, AgentNotification theNotification) throws ConnectionException, IllegalSessionException;

    /**
     * This method returns information about the number of currently running matchers.
     * @returns int the number of running matchers.
     * @exception ConnectionException
     */
    public int getNumberOfOngoingMatchers() throws ConnectionException;

    /**
     * Unmounts an agent that has been previously disconnected. The agent must not currently be connected.
     * @param theSession The current session
     * @param agentName The historical agent name that should be unmounted.
     * @throws UnknownAgentException if the agent name cannot be found in the connected agent table and the connection is gone
     * @throws AgentIsConnectedException if the agent is  still connected
     * @throws AgentUnmountException if the agent unmounting failed for some reason
     * @throws IllegalSessionException
     * @throws IllegalActivityException
     */
    
    public void unmountAgent(SessionToken theSession, AgentName agentName ) throws ConnectionException, UnknownAgentException, AgentIsConnectedException, AgentUnmountException, IllegalSessionException, IllegalActivityException;

    /**
     * Returns a list of historical agents that have previously connected. Returned agents may currently be still connected.
     * @param theSession The current session
     * @return HistoricalAgentName[] A collection of historical agent names
     * @throws IllegalSessionException
     * @throws IllegalActivityException if activity type ACTIVITY_AGENT is denied.
     * @throws HistoricalAgentsException if historical agents could not be retrieved
     */
    public HistoricalAgentName[] getHistoricalAgents(SessionToken theSession) throws ConnectionException, IllegalSessionException, IllegalActivityException, HistoricalAgentsException;
    
    
    /**
     * Returns a list of historical agents that have seen the server since a given date.
     * @param theSession The current session
     * @param theRange The date range that will be considered
     * @return HistoricalAgentName[] A collection of historical agentnames
     * @throws IllegalSessionException
     * @throws IllegalActivityException if activity type ACTIVITY_AGENT is denied.
     * @throws HistoricalAgentsException if historical agents could not be retrieved
     */
    public HistoricalAgentName[] getHistoricalAgents(SessionToken theSession, HistoricalQueryRange theRange) throws ConnectionException, IllegalSessionException, IllegalActivityException, HistoricalAgentsException;


    /**
     * Mount a historical agent into memory. This method does nothing if the agent is already mounted.
     * The agent's settings are restored prior to mounting the matcher.
     * @param theSession the current session
     * @param theAgent the agent to be mounted
     * @throws AgentMountException if the agent could not be mounted because of some unexpected reason.
     * @throws IllegalSessionException
     * @throws IllegalActivityException
     */
    public void mountHistoricalAgent(SessionToken theSession, AgentName theAgent) throws ConnectionException, UnknownAgentException, AgentMountException, IllegalSessionException, IllegalActivityException;


    /**
     * Mute or unmute a metric on the agent side. A muted metric will not be transferred to the enterprise manager.
     * @param theSession the current session
     * @param theMetric the metric to change
     * @param shouldShutoff true if the Metric should be muted.
     * @throws UnknownAgentException if the agent within the specifier is not list in the agent table.
     * @throws UnknownMetricException this exception is never thrown
     * @throws AgentShutoffException if the agent is currently not connected, or another unknown error occurred.
     * @throws IllegalSessionException
     * @throws IllegalActivityException
     */
    public void setMetricShutoff( SessionToken theSession, Metric theMetric, boolean shouldShutoff ) throws ConnectionException, UnknownAgentException, UnknownMetricException, AgentShutoffException, IllegalSessionException, IllegalActivityException;    


    /**
     * Mute or unmute a resource (metric prefix) on the agent side. A muted resource will not be transferred to the enterprise manager.
     * @param theSession the current session
     * @param theResource the metric prefic to change
     * @param shouldShutoff true if the Metric should be muted.
     * @throws UnknownAgentException if the agent within the specifier is not list in the agent table.
     * @throws UnknownResourceException this exception is never thrown
     * @throws AgentShutoffException if the agent is currently not connected, or another unknown error occurred.
     * @throws IllegalSessionException
     * @throws IllegalActivityException
     */
    public void setResourceShutoff( SessionToken theSession, MetricPrefix theResource, boolean shouldShutoff ) throws ConnectionException, UnknownAgentException, UnknownResourceException, AgentShutoffException, IllegalSessionException, IllegalActivityException;    

    /**
     * Mute or unmute an agent on the agent side. A muted agent will not be transferred to the enterprise manager.
     * @param theSession the current session
     * @param theAgentName describing the agent that should be muted.
     * @param shouldShutoff true if the Agent should be muted.
     * @throws UnknownAgentException if the agent was not found in the agent table
     * @throws AgentShutoffException at the moment this exception is not thrown.
     * @throws IllegalSessionException
     * @throws IllegalActivityException
     */
    public void setAgentShutoff( SessionToken theSession, AgentName theAgentName, boolean shouldShutoff ) throws ConnectionException, UnknownAgentException, AgentShutoffException, IllegalSessionException, IllegalActivityException;
    
    /**
    * Mute or unmute an agent on the agent side. A muted agent will not be transferred to the enterprise manager.
    * @param theSession the current session
    * @param theAgentName describing the agent (incl. historical agents) that should be muted.
    * @param shouldShutoff true if the Agent should be muted.
    * @throws UnknownAgentException if the agent was not found in the agent table
    * @throws AgentShutoffException at the moment this exception is not thrown.
    * @throws IllegalSessionException
    * @throws IllegalActivityException
    */
 public void setAllShutoff( SessionToken theSession, AgentName theAgentName, boolean shouldShutoff ) throws ConnectionException, UnknownAgentException, AgentShutoffException, IllegalSessionException, IllegalActivityException;
    
   
    
    
    /**
     * Purge all metrics belonging to the specified agent from the repository. 
     * All metrics reported by the matching connected agents are purged.
     * @param theSession the current session
     * @param theAgentSpecifier the agent that should be purged
     * @return int The number of metrics purged.
     * @throws UnknownAgentException if the agent within the specifier is not in the agent table.
     * @throws AgentIsNotConnectedException if the agent is currently not connected.
     * @throws AgentPurgeException if an internal exception occurred, or there was no matching data to be purged.
     * @throws IllegalActivityException
     * @throws IllegalSessionException
     */    
    public int purgeMetricsFromAgent( SessionToken theSession, AgentName theAgentSpecifier ) throws ConnectionException, UnknownAgentException, AgentIsNotConnectedException, AgentPurgeException, IllegalActivityException, IllegalSessionException;
    
    
    /**
     * Purge all metrics belonging to the specified resource (i.e. metric prefix) from the repository. 
     * @param theSession the current session
     * @param theResource the resource that should be purged
     * @return int The number of metrics purged.
     * @throws UnknownAgentException if the agent of the resource is not known
     * @throws AgentIsNotConnectedException if the agent containing the resource is currently not connected.
     * @throws AgentPurgeException if an internal exception occurred, or there was no matching data to be purged.
     * @throws IllegalActivityException
     * @throws IllegalSessionException
     */    
    public int purgeMetricsFromResource( SessionToken theSession, MetricPrefix theResource ) throws ConnectionException, UnknownAgentException, AgentIsNotConnectedException, AgentPurgeException, IllegalActivityException, IllegalSessionException;
    
    /**
     * Purge the specified metric
     * @param theSession the current session
     * @param theMetric the metric to be purged.
     * @throws UnknownMetricException in case the agent does not currently report a metric of this name.
     * @throws AgentIsNotConnectedException if the agent containing the resource is currently not connected.
     * @throws AgentPurgeException if an internal exception occurred, or there was no matching data to be purged.
     * @throws IllegalActivityException
     * @throws IllegalSessionException
     */    
    public void purgeMetric( SessionToken theSession, Metric theMetric ) throws ConnectionException, UnknownAgentException, AgentIsNotConnectedException, UnknownMetricException, AgentPurgeException, IllegalActivityException, IllegalSessionException;    
    
    /**
     * Creates a virtual IMetricSpecifier that matches all metrics of the specified agent.
     * It is not checked whether this metric actually exists.
     * @param theAgent the agent to match
     * @return IMetricSpecifier A metric specifier that matches the agent specified.
     * @throws ConnectionException
     * 
     */    
    public IMetricSpecifier createVirtualAgentSpecifier( IAgentMetricSpecifier theAgent ) throws ConnectionException;
}
