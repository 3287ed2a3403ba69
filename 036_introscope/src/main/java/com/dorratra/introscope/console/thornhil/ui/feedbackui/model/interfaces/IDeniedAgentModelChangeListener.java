/*
 * Observer of denied-agent model updates, with separate calls for denied and allowed agents.
 */
package com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces;

public interface IDeniedAgentModelChangeListener {
 	public void noticeDeniedAgentsUpdated(IDeniedAgentBean[] deniedAgents);
 	public void noticeAllowedAgentsUpdated(IDeniedAgentBean[] allowedAgentsList);
}
