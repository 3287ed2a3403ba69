package com.dorratra.isengard.ongoingquery;

import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallbackConnectorCloseNotification;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * A connector that is used by the query service manager to send query
 * matches to the callback exposed by a query notification.
 *
 */
public class QueryNotificationConnector extends CallbackConnector<IQueryMatch> {
	/**
	 * Connects to the callback of the given query notification, with a listener
	 * that is told when the connector closes.
	 * 
	 * @param po The post office that this connector uses post messages on.
	 * @param helper The query notification whose callback is connected to
	 * @param notification The listener that will receive the closing messages
	 * @throws EndpointNotFoundException Thrown if the endpoint cannot be found
	 */
	public QueryNotificationConnector(PostOffice po, AQueryNotification helper, ICallbackConnectorCloseNotification notification) throws EndpointNotFoundException {
		// Connects to the notification's callback, not to the notification object. The listener is
		// told when the connector closes, which is how OngoingQuery removes itself from the
		// manager.
		super(po, helper.getCallback(), IQueryMatch.class, notification);
	}
	
	/**
	 * Creates a connector for the query notification.  This connects to the remote endpoint
	 * represented by the query notification and then uses the exposed callback to communicate
	 * resulting information.
	 * 
	 * @param po The post office that this connector uses post messages on.
	 * @param helper The query notification whose callback is connected to
	 * @throws EndpointNotFoundException Thrown if the endpoint cannot be found
	 */
	public QueryNotificationConnector(PostOffice po, AQueryNotification helper) throws EndpointNotFoundException {
		// Built without a close listener of its own.
		super(po, helper.getCallback(), IQueryMatch.class);
	}
}
