/*
 * Declares the callbacks a basket listener receives about the set of gizmos a manager holds: a
 * gizmo appears, disappears or changes, all gizmos are reset, or a rewind completes.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.util.event.IBasketListener;

/**
 * A listener for changes in a Thornhill GizmoManager.
 */
public interface IGizmoManagerEventListener<E extends ThornhillGizmoEvent> extends IBasketListener
{
	void IGizmoManagerEventListener_gizmoAvailable(E changeEvent);
	
	void IGizmoManagerEventListener_gizmosReset(E changeEvent);
	
	void IGizmoManagerEventListener_gizmoDisappeared(E changeEvent);
	
	void IGizmoManagerEventListener_gizmoChanged(E changeEvent);
	
	void IGizmoManagerEventListener_gizmosRewindComplete(E rewindEvent);
}
