package com.dorratra.isengard.messageprimitives.callback;

/**
 * This interface allows an object to be notified of the other side of a connector being
 * closed.<BR>
 * 
 * @see CallbackConnector
 */
public interface ICallbackConnectorCloseNotification {

	/**
	 * This will be called once the connector has been closed to notify the 
	 * client that the connector is not usable.
	 * @param connector -- the connector being closed.
	 */
    void closing(CallbackConnector<?> connector);    
    
}
