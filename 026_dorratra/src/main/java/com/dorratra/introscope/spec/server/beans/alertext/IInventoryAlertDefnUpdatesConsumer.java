package com.dorratra.introscope.spec.server.beans.alertext;

/**
 * Defines the interface for classes that consume Uni Alert Definition Updates.
 * These interfaces enables implenting classes to register with IInventoryAlertDefnUpdateSupport
 * for receiving updates regarding Alert Definition additions, removals and other updates.
 */
public interface IInventoryAlertDefnUpdatesConsumer
{
	/**
	 *  Invoked when an Alert Definition is added.
	 * @param agentName name of the agent
	 * @param alertName name of the alert
	 * @param alertDefnStatus opaque status object for the alert
	 */
	public void alertDefnAdded(String agentName, String alertName, AlertDefnSnapshot alertDefnStatus);
	
	/**
	 * Invoked when an Alert Definition is removed.
	 * @param agentName name of the agent
	 * @param alertName the alert name
	 * @param alertDefnStatus opaque status object for the alert
	 */
	public void alertDefnRemoved(String agentName, String alertName, AlertDefnSnapshot alertDefnStatus);
	
	/**
	 * Invoked when an Alert Definition is updated 
	 * @param agentName name of the agent
	 * @param alertName name of the alert
	 * @param alertDefnStatus opaque status object for the alert
	 */
	public void alertDefnUpdated(String agentName, String alertName, AlertDefnSnapshot alertDefnStatus);
}
