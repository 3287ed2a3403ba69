/*
 * Listener base that turns batched basketable callbacks into per-gizmo calls. Arrivals are also
 * gathered into one batch handed to the gizmosAdded hook. Disappearances and rewinds are forwarded
 * one event at a time, with each event cast to the listener's event type.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.util.event.AListenerEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 This is a listener for gizmo instances, so it gives callback support
 for messages regarding a gizmo (arriving, departing, going through a rewind.)
 */
public abstract class AGizmoManagerEventListener<E extends ThornhillGizmoEvent>
	implements			IGizmoManagerEventListener<E>
	{
	/**
	 * Each event is first passed to gizmoAvailable. Then all gizmos, in arrival order, go once to
	 * gizmosAdded as an unmodifiable collection. An empty input still calls gizmosAdded with an
	 * empty collection.
	 */
	public void basketablesAvailable( Collection availableEvents)
		{
		List<AThornhillGizmo> gizmos = new ArrayList<AThornhillGizmo>();
		
		for( Iterator iter = availableEvents.iterator(); iter.hasNext(); )
			{
			E event = (E)iter.next();

			IGizmoManagerEventListener_gizmoAvailable(event);
			gizmos.add(event.getThornhillGizmo());
			}
		
		gizmosAdded(Collections.unmodifiableCollection(gizmos));
		}

	/**
	 * Hook for subclasses that want the whole arrival batch; it does nothing by default.
	 */
	protected void	gizmosAdded(Collection<AThornhillGizmo> gizmos)	{}

	/**
	 * Has no batch hook; each disappeared event is forwarded on its own.
	 */
	public void basketablesDisappeared( Collection disappearedEvents)
		{
		for( Iterator iter = disappearedEvents.iterator(); iter.hasNext(); )
			{
			E event = (E)iter.next();

			IGizmoManagerEventListener_gizmoDisappeared(event);
			}
		}
	public void rewound( AListenerEvent event )	{ IGizmoManagerEventListener_gizmosRewindComplete( (E)event); }
		
	}
