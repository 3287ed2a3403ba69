package com.dorratra.introscope.spec.server.beans.alertext;

/**
 * Defines the interface for classes that consume Uni Management Module Updates,
 * regarding Management Module additions and removals.
 */
public interface IInventoryManModUpdatesConsumer
{
	/**
	 * Invoked when a Management Module is added.
	 * @param subscribedSourceStatus opaque object
	 */
	public void manModAdded(ManagementModuleSnapshot subscribedSourceStatus);
	
	/**
	 * Invoked when a Management Module is removed.
	 * @param subscribedSourceStatus opaque object
	 */
	public void manModRemoved(ManagementModuleSnapshot subscribedSourceStatus);
}
