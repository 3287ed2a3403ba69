/*
 * Callback, built on the messaging ICallback type, that delivers the current denied-agent array.
 */
package com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces;

import com.dorratra.isengard.messageprimitives.callback.ICallback;

public interface IDeniedAgentServiceNotification extends ICallback {
	public void deniedAgentsUpdated(IDeniedAgentBean[] deniedAgents);
}
