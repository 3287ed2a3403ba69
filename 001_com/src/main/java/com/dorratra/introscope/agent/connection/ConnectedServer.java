package com.dorratra.introscope.agent.connection;

import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * The server the agent is connected to: its connection, its locator and the failover policy that
 * chose it.
 */
public class ConnectedServer
{
	private final IsengardClientConnection fConnection;
	private final IServerFailoverPolicy fFailoverPolicy;
	private final ServerInstanceLocator fServerLocator;

	public ConnectedServer(IsengardClientConnection connection, IServerFailoverPolicy failoverPolicy, ServerInstanceLocator serverLocator)
	{
		fConnection = connection;
		fFailoverPolicy = failoverPolicy;
		fServerLocator = serverLocator;
	}

	public PostOffice getPostOffice()
	{
		return fConnection.getPostOffice();
	}

	public ServerInstanceLocator getServerLocator()
	{
		return fServerLocator;
	}

	public boolean isConnected()
	{
		return fConnection.isConnected();
	}

	/**
	 * @return true if connected to the primary server of the failover policy
	 */
	public boolean isConnectedToPrimaryEM()
	{
		return isConnected() && fFailoverPolicy != null && fServerLocator != null
			&& fServerLocator.equals(fFailoverPolicy.getFailbackServer());
	}

	/**
	 * Registers a bean of the agent with the server.
	 * @param beanClass the bean class
	 * @param param the instance data of the bean
	 * @throws BeanActivationException if the bean cannot be started
	 */
	public void addBean(Class beanClass, Object param) throws BeanActivationException
	{
		fConnection.addBean(beanClass, param);
	}

	/**
	 * Drops the connection, so that the connection thread connects again.
	 */
	public void forceDisconnect()
	{
		fConnection.tearDownConnection();
	}
}
