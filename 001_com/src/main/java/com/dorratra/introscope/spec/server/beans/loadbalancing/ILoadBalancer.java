package com.dorratra.introscope.spec.server.beans.loadbalancing;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The server's service that tells a connecting agent which collector to report to.
 */
public interface ILoadBalancer extends IMessageService
{
	/**
	 * @return where the agent should reconnect to, or null if it may stay
	 * @throws WaitException if the agent must wait and ask again
	 * @throws NoCollectorAvailableException if no collector can take the agent
	 */
	public ReconnectInfo getCollectorToReconnectTo(String hostName, String processName, String agentName, int metricCount, String socketType)
		throws WaitException, NoCollectorAvailableException, ConnectionException;

	/**
	 * @return the list of collectors for the agent, and whether it may send data here
	 * @throws WaitException if the agent must wait and ask again
	 * @throws NoCollectorAvailableException if no collector can take the agent
	 */
	public AdvancedReconnectInfo getCollectorReconnectList(String hostName, String ipAddress, String processName, String agentName, int metricCount,
			String socketType, boolean hasFallbacks) throws WaitException, NoCollectorAvailableException, ConnectionException;

	/**
	 * @param callback the agent's listener for changes of its collector list
	 * @param qualifiedAgentName host|process|agent
	 */
	public void registerLoadBalancerNotification(LoadBalancerNotificationCallback callback, String qualifiedAgentName) throws ConnectionException;
}
