package com.dorratra.introscope.spec.server.beans.alertext;

/**
 * Defines the interface for classes that consume updates regarding an 
 * IAlertDefnData object. These interfaces enables implementing classes
 * to register with IStatusAlertDefnSupport from an Alert for receiving
 * updates regarding that Alert.
 */
public interface IStatusAlertDefnUpdateConsumer
{
	/**
	 *  Provides updates to the (Uni) AlertDefnSnapshot
	 * @param agentName name of the agent
	 * @param alertName name of the alert
	 * @param alertStatus opaque status object off the alert
	 */
	public void alertStatusUpdated(String agentName, String alertName, AlertDefnSnapshot alertStatus);
}
