package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.util.event.AListenerEvent;

/**
 This is the base type for listening to events dispatched by remote gizmos, thus
 we call it a gizmo event listener.
 
 It forwards the generic listener callbacks (rewound, state changed) to the typed
 gizmo callbacks of IGizmoEventListener.
 */
public abstract class AGizmoEventListener<E extends ThornhillGizmoEvent>
	implements			IGizmoEventListener<E>
	{
	/**
	 * The cast to E is unchecked; every delivered event must be a ThornhillGizmoEvent.
	 */
	public void noticeBasketableRewound( AListenerEvent event )	{ IGizmoEventListener_gizmoRewindComplete( (E)event); }
	/**
	 * Disappearance is not forwarded to the typed callbacks.
	 */
	public void noticeBasketableDisappeared( AListenerEvent event )	{ }
	public void noticeStateChanged(AListenerEvent event)	{ IGizmoEventListener_gizmoDescriptorChanged((E)event);}
	/**
	 * Final, so rewound always maps to gizmoRewindComplete, the same callback as
	 * noticeBasketableRewound.
	 */
	public final void rewound(AListenerEvent event)	{ IGizmoEventListener_gizmoRewindComplete((E)event);}
}
