/*
 * Gives empty bodies for all five gizmo and construct event callbacks, so subclasses override only
 * the ones they need.
 */
package com.dorratra.introscope.console.thornhill.manager;

/**
 *	No-op concrete implementation of IConstructEventListener
 */

public class ConstructEventAdapter<E extends ThornhillConstructEvent> extends AConstructEventListener<E> {

	/**
	 * The listener name is this instance's toString, so a subclass that overrides toString changes
	 * this name too.
	 */
	public String getTrackableListenerName() {
		return this.toString();
	}
	
	
	public void IGizmoEventListener_gizmoDescriptorChanged( E event ) {
		//no-op
	}

	public void IGizmoEventListener_gizmoRewindComplete( E event ) {
		//no-op
	}

	public void IGizmoEventListener_gizmoReset( E event ) {
		//no-op
	}
	
	public void IConstructEventListener_constructEffectiveActivationChanged( E event ) {
		//no-op
	}

	public void IConstructEventListener_constructEditableStateChanged( E event ) {
		//no-op		
	}

}/* ConstructEventAdapter */
