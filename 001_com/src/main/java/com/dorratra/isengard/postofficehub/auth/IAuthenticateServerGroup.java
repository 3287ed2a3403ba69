package com.dorratra.isengard.postofficehub.auth;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Decides whether a hub that connects may join: it checks the group name and credential and
 * names the hub.
 */
public interface IAuthenticateServerGroup extends IMessageService {
	/**
	 * @param po the post office to look services up in; null when called remotely
	 * @param groupName the group the connecting hub belongs to
	 * @param credential the credential it gave
	 * @param hostName the host it connects from
	 * @param protocolVersion the Isengard protocol version it speaks
	 * @return the name the connecting hub is to take
	 */
	public String authenticateAndGetHubName(PostOffice po, String groupName, Object credential, String hostName, int protocolVersion)
			throws InvalidGroupNameException, FailedToAuthenticateException, AgentConnectedToMomException, ConnectionException;
}
