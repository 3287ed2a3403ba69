/*
 * Sends agent-limit clamp notifications about a collector through a CallbackConnector built from a
 * PostOffice and a Callback proxy. Each send first checks isClosed. When the connector is closed,
 * the call returns without sending or throwing.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancer;

import com.dorratra.introscope.spec.server.beans.clusters.ConnectedCollector;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

public class AgentLimitClampHitNotificationCallbackConnector extends
		CallbackConnector {
	
	/**
	 * Construction can fail with EndpointNotFoundException before any flag call is possible.
	 */
	public AgentLimitClampHitNotificationCallbackConnector(PostOffice po, Callback proxy) throws EndpointNotFoundException{
		super(po, proxy, IAgentLimitClampHitClusterNotification.class);		
	}
	
	public void setAgentLimitClampHitFlag(ConnectedCollector theCollector)  throws ConnectionException {
		// The cast works because the base is built with
		// IAgentLimitClampHitClusterNotification.class, so getInterface returns that type.
		if(!isClosed()) {
			((IAgentLimitClampHitClusterNotification)getInterface()).setAgentLimitClampHitFlag(theCollector);
		}
	}
	public void  resetAgentLimitClampHitFlag(ConnectedCollector theCollector) throws ConnectionException {
		if(!isClosed()) {
			((IAgentLimitClampHitClusterNotification)getInterface()).resetAgentLimitClampHitFlag(theCollector);
		}
	}
	
}
