/*
 * Wraps an IAgentDisallowClusterNotification target as a Callback, handing the post office, that
 * interface class and the target to the superclass; the no-argument constructor passes nothing.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancer;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class AgentDisallowClusterNotificationCallback extends Callback {

    public AgentDisallowClusterNotificationCallback() {
    }

    public AgentDisallowClusterNotificationCallback(PostOffice po, IAgentDisallowClusterNotification notification) {
        super(po, IAgentDisallowClusterNotification.class, notification);
    }

}
