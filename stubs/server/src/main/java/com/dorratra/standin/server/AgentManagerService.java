/*
 * The server's stand-in: the agent manager of the server (not in this repo). It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.introscope.spec.server.beans.agent.IAgentManager;
import com.dorratra.introscope.spec.server.beans.agent.IAsyncAgentControlChannel;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.pipe.IMessagePipeData;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.util.exception.UnexpectedExceptionError;

/**
 * Admits the agents: for each agent connection it opens an agent bridge service on the stand-in's post office,
 * which closes when the agent's post office goes away.
 */
final class AgentManagerService implements IAgentManager, IPostOfficeNotification {

	private final PostOffice fPostOffice;
	private final AgentDataStore fStore;

	AgentManagerService(PostOffice po, AgentDataStore store) {
		fPostOffice = po;
		fStore = store;
		po.addPostOfficeNotification(this);
	}

	public MessageServiceInfo createNewAgentBridgeService(Address asyncControlChannel, MessageServiceInfo syncControlChannel) {
		PostOfficeSpecifier agentPostOffice = PostOffice.getRemoteCallerInfo().getPostOffice();
		MessageService<IAgentBridgeService> service = new MessageService<IAgentBridgeService>(fPostOffice);
		try {
			// the pipe to the agent's control channel, through which the server hands it transaction trace filters
			IAsyncAgentControlChannel control = null;
			if (asyncControlChannel != null) {
				AAsyncMessagePipeEndpoint<IAsyncAgentControlChannel> pipe = new AAsyncMessagePipeEndpoint<IAsyncAgentControlChannel>(
						fPostOffice, IAsyncAgentControlChannel.class, new IMessagePipeData() {
						});
				pipe.connectToPipeEndpoint(asyncControlChannel);
				control = pipe.getPublisher();
			}
			service.initialize(IAgentBridgeService.class, new AgentBridgeService(fStore, agentPostOffice, control));
		} catch (InvalidIsengardInterface | EndpointNotFoundException e) {
			throw new UnexpectedExceptionError(e);
		}
		service.allowAllGroupsToAccess();
		service.closeOnPODisconnect(agentPostOffice);
		return service.getServiceInfo();
	}

	public void postOfficeAdded(PostOfficeSpecifier postOffice) {
	}

	public void postOfficeRemoved(PostOfficeSpecifier postOffice) {
		fStore.postOfficeRemoved(postOffice);
	}
}
