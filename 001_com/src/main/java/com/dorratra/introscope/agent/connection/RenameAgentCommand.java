/*
 * A queued agent command that, when handled, logs the rename and tells the agent bridge the
 * requested name for the client's host and process, together with whether the client is a cloned
 * agent.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Command to control the name of an agent that is notifying an explicit name.
 */
class RenameAgentCommand implements IAgentCommand {
	private final IAgentBridgeService fAgentBridge;
	private final String            fActualAgentName; 
	private final String            fRequestedAgentName; 
	private final ClientInfo        fClientInfo;
	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	
	public RenameAgentCommand(final IAgentBridgeService agentBridge, final String requestedAgentName, final String actualAgentName, final ClientInfo clientInfo,
			IModuleFeedbackChannel feedback, final IStringLocalizer localizer) {
		super();
		fAgentBridge = agentBridge;
		fRequestedAgentName = requestedAgentName;
		fActualAgentName=actualAgentName;
		fClientInfo = clientInfo;
		fFeedback = feedback;
		fLocalizer = localizer;
		
	}

	public void handleAgentCommand() throws Exception {
		// The localized message gets the actual name as its first argument and the requested name
		// as its second, so the format string must use them in that order.
		fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Agent_JIP_Protocol_Request_Agent_Name_Change_Message", new Object[] { fActualAgentName , fRequestedAgentName}));
		// Host, process and the cloned flag come from fClientInfo; the name passed is the
		// requested one, so the bridge receives the new name, not the current one.
		fAgentBridge.handleClientNameChanged(fClientInfo.getHostName(),fClientInfo.getProcessName(),fRequestedAgentName,fClientInfo.isClonedAgent());
	
	}

}
