/*
 * Declares the callbacks a basketable listener receives when one gizmo's descriptor changes, when
 * it is reset, or when it finishes rewinding.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.util.event.IBasketableListener;

/**
 * A listener for changes in a Thornhill Gizmo.
 */
public interface IGizmoEventListener<E extends ThornhillGizmoEvent> extends IBasketableListener
{
	void IGizmoEventListener_gizmoDescriptorChanged(E changeEvent);
	
	void IGizmoEventListener_gizmoReset(E resetEvent);
	
	void IGizmoEventListener_gizmoRewindComplete(E rewindEvent);
}
