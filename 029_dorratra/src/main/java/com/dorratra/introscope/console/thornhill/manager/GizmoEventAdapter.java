package com.dorratra.introscope.console.thornhill.manager;

/**
 *	No-op concrete implementation of IGizmoEventListener
 */
public class GizmoEventAdapter<E extends ThornhillGizmoEvent> extends AGizmoEventListener<E> {

	/**
	 * Falls back to toString(), so trackable names are only meaningful if a subclass overrides one
	 * of them.
	 */
	public String getTrackableListenerName() {
		return this.toString();
	}
	
	/**
	 * Subclasses override only the gizmo callbacks they need; the rest do nothing.
	 */
	public void IGizmoEventListener_gizmoDescriptorChanged(ThornhillGizmoEvent event) {
		//	do nothing
	}

	public void IGizmoEventListener_gizmoRewindComplete(ThornhillGizmoEvent event) {
		//	do nothing
	}

	public void IGizmoEventListener_gizmoReset(ThornhillGizmoEvent event) {
		//	do nothing
	}
	
}/* GizmoEventAdapter */
