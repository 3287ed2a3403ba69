/*
 * Gives empty handlers for the five gizmo manager events, so subclasses override only what they
 * need. Basketable changes are routed into the gizmo-changed handler.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.util.event.AListenerEvent;

/**
 *	No-op concrete implementation of IGizmoManagerEventListener
 */
public class GizmoManagerEventAdapter<E extends ThornhillGizmoEvent> extends AGizmoManagerEventListener<E> {

	public String getTrackableListenerName() {
		return this.toString();
	}
	
	public void IGizmoManagerEventListener_gizmoAvailable(E event) {
		//	do nothing
	}

	public void IGizmoManagerEventListener_gizmoDisappeared(E event) {
		//	do nothing
	}

	public void IGizmoManagerEventListener_gizmosRewindComplete(E event) {
		//	do nothing
	}

	public void IGizmoManagerEventListener_gizmoChanged(E event) {
		//	do nothing
	}

	public void IGizmoManagerEventListener_gizmosReset(E event) {
		//	do nothing
	}


	public void basketableChanged(AListenerEvent changeEvent) {
		// The incoming event is cast to E and treated as a gizmo change, so a subclass that
		// overrides gizmoChanged also receives basketable changes.
		IGizmoManagerEventListener_gizmoChanged((E)changeEvent);
	}
	
}/* GizmoManagerEventAdapter */
