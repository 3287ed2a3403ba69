package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.isengard.api.ServerInstanceLocator;

/**
 * Decides which server the agent connects to next, when it waits between attempts, and whether it
 * returns to its primary server.
 */
public interface IServerFailoverPolicy
{
	public void resetFailoverCounters();

	/**
	 * @return the next server to try, or null when a cycle through the servers is finished
	 */
	public ServerInstanceLocator getNextFailoverServer();

	public int getAttemptCount();

	public void setAttemptCount(int attemptCount);

	/**
	 * @return the primary server, to which the agent returns when failback is enabled
	 */
	public ServerInstanceLocator getFailbackServer();

	public void setLastAvailableServer(ServerInstanceLocator server);

	public ServerInstanceLocator getLastAvailableServer();

	public void notifyOfSuccessfulFailbackConnection();

	/**
	 * @return how long to wait before the next connection attempt, in milliseconds
	 */
	public long getPauseForConnectionInMillis();

	public boolean failbackEnabled();

	public int getFailbackRetryIntervalInSeconds();

	public int getCycleCount();

	public void setCycleCount(int count);

	public void notifyOfSuccessfulConnection();

	public void notifyOfConnectionFailure();

	/**
	 * @param primaryServer the server that sent the list
	 * @param reconnectInfo the servers the load balancer lists
	 * @return true if the list was taken
	 */
	public boolean setAdditionalFailoverServers(ServerInstanceLocator primaryServer, AdvancedReconnectInfo reconnectInfo);

	public AdvancedReconnectInfo getAdditionalFailoverServers();

	/**
	 * @return the server that sent the list of failover servers, or null
	 */
	public ServerInstanceLocator getAuthoritativeServer();

	public boolean hasHardcodedFallbackServers();

	public int getServerCount();
}
