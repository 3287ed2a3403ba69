/*
 * A listener adapter for the bundle manager whose only addition is casting incoming events to
 * ThornhillBundleEvent, the type every BundleManager event allocator produces.
 */
package com.dorratra.introscope.console.thornhill.manager.bundle;

import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;

public class BundleManagerEventAdapter 
	extends GizmoManagerEventAdapter {

	public BundleManagerEventAdapter() {
		super();
	}

	public ThornhillBundleEvent castThornhillEventToThornhillBundleEvent(ThornhillEvent thornhillEvent) {
		return (ThornhillBundleEvent) thornhillEvent;
	}
}
