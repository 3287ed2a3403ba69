package com.dorratra.apm.catalyst.common;

import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The server's service of infrastructure management data (systems, databases and their alerts): the
 * answers and later changes go to the subscription's notification.
 */
public interface ICatalystService extends IMessageService
{
	public void getComputerSystemAndSubscribe(CatalystNotification notification, String hostName, SessionToken sessionToken) throws ConnectionException;

	public void getAlertsAndSubscribe(CatalystNotification notification, ComputerSystem[] hosts, SessionToken sessionToken) throws ConnectionException;

	public void getDatabase(CatalystNotification notification, String databaseId, SessionToken sessionToken) throws ConnectionException;

	/**
	 * Sends the systems the host hosts (through updateHostInfo of the host with them).
	 */
	public void getHostedEntities(CatalystNotification notification, ComputerSystem host, SessionToken sessionToken) throws ConnectionException;

	public void unsubscribe(SessionToken sessionToken, CatalystNotification notification) throws ConnectionException;

	/**
	 * Ends every subscription of the session.
	 */
	public void close(SessionToken sessionToken) throws ConnectionException;
}
