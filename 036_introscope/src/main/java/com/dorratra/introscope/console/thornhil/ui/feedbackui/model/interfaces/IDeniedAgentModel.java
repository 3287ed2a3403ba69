/*
 * Model of denied agents that also receives agent disallow notifications. It keeps registered
 * change listeners and pushes arrays of denied-agent beans to them, each push tagged with a status
 * such as kAllowed or kDenied.
 */
package com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces;

import com.dorratra.introscope.spec.server.beans.loadbalancer.IAgentDisallowNotification;

public interface IDeniedAgentModel extends IAgentDisallowNotification {
 	static final int kAllowed = 0;
 	static final int kDenied = 1;
 	public IDeniedAgentBean[] getDeniedAgentsList();
 	public void addDeniedAgentModelChangeListener(IDeniedAgentModelChangeListener listener);
 	public void removeDeniedAgentModelChangeListener(IDeniedAgentModelChangeListener listener);
 	public void clearRegisteredChangeListeners();
 	public void notifyModelChangeListeners(IDeniedAgentBean[] deniedAgents, int status);
}
