package com.dorratra.introscope.spec.server.beans.alertext;

/**
 * Defines the interface for classes that consume updates regarding the 
 * (Uni) ManModule status.
 */
public interface IStatusManModUpdateConsumer
{
	/**
	 * Invoked when the (Uni) ManModuleSnapshot is Updated.
	 * @param manModuleStatus opaque object
	 */
	public void manModStatusUpdated(ManagementModuleSnapshot manModuleStatus);
}
