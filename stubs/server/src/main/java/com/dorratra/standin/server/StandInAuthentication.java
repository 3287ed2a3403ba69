/*
 * The server's stand-in: the authentication of the hubs that join the server (not in this repo). It is no part of
 * the product.
 */
package com.dorratra.standin.server;

import com.dorratra.isengard.KIsengardConstants;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postofficehub.auth.IAuthenticateServerGroup;
import com.dorratra.isengard.postofficehub.auth.InvalidGroupNameException;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Admits the groups whose clients the stand-in serves (the agents; the workstations: the command-line client, the JDBC
 * driver and the console, which log in through the session manager) and names each joining hub after its group and
 * the number of its connection ("Agent_1", "Agent_2" ...): the clients check their access to a service by the
 * start of their hub's name.
 */
final class StandInAuthentication implements IAuthenticateServerGroup {

	private final AtomicInteger fConnectionCount = new AtomicInteger();

	public String authenticateAndGetHubName(PostOffice po, String groupName, Object credential, String hostName,
			int protocolVersion) throws InvalidGroupNameException {
		if (!KIsengardConstants.kAgentGroup.equals(groupName) && !KIsengardConstants.kWorkstationGroup.equals(groupName)) {
			throw new InvalidGroupNameException("Unknown group: " + groupName);
		}
		return groupName + "_" + fConnectionCount.incrementAndGet();
	}
}
