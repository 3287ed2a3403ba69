/*
 * Wraps an IAgentDisallowNotification target as a Callback, passing post office, interface class
 * and target to the superclass; ILoadBalancerAdmin.registerDisallowNotification takes this type.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancer;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class AgentDisallowNotification extends Callback {

    public AgentDisallowNotification() {
    }

    public AgentDisallowNotification(PostOffice po, IAgentDisallowNotification notification) {
        super(po, IAgentDisallowNotification.class, notification);
    }

}
