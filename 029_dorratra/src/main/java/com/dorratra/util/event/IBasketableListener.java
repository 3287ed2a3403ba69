package com.dorratra.util.event;

import java.util.EventListener;

/**
 * A listener of one basketable (or, registered on the basket, of all of them). The events it gets
 * are the listener's own methods, called through {@link IListenerClosure}s.
 */
public interface IBasketableListener extends EventListener
{
	/**
	 * Told when the rewind that brought this listener up to date is complete (AGizmoEventListener
	 * passes it on as the gizmo's rewind complete).
	 */
	default void noticeBasketableRewound(AListenerEvent event)
	{
	}

	/**
	 * Told when the state of the basketable changed; a rewind tells the current state, as a change
	 * from none (AGizmoEventListener passes it on as the gizmo's descriptor changed).
	 */
	default void noticeStateChanged(AListenerEvent event)
	{
	}
}
