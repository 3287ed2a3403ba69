package com.ca.apm.agentmgr.common;

import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallbackConnectorCloseNotification;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * This is notification connector. 
 * @see CallbackConnector
 */
public class AgentMgrPropertyNotificationConnector extends CallbackConnector {

	/**
	 * constructor for property callbacks
	 * @param po the PostOffice
	 * @param notification the notification callback
	 * @param closeNotification the ICallbackConnectorCloseNotification
	 * @throws EndpointNotFoundException if error occurs
	 */
	public AgentMgrPropertyNotificationConnector(PostOffice po, AgentMrgPropertyCallback notification,
			ICallbackConnectorCloseNotification closeNotification) throws EndpointNotFoundException
	{
		// AgentMgrPropertyListener casts getInterface() to IAgentMgrPropertyNotification, so it
		// registers only connectors built here.
		super(po, notification, IAgentMgrPropertyNotification.class, closeNotification);
	}
	
	/**
	 * constructor for base callbacks
	 * @param po the PostOffice
	 * @param notification the notification callback
	 * @param closeNotification the ICallbackConnectorCloseNotification
	 * @throws EndpointNotFoundException if error occurs
	 */
	public AgentMgrPropertyNotificationConnector(PostOffice po, AAgentMgrCallback notification,
			ICallbackConnectorCloseNotification closeNotification) throws EndpointNotFoundException
	{
		// Connectors built here expose IBaseAgentMgrCallback, not the property notification
		// interface.
		super(po, notification, IBaseAgentMgrCallback.class, closeNotification);
	}
	
}
