/*
 * A listener adapter for bundle construct events whose only addition is casting a ThornhillEvent
 * to ThornhillBundleEvent, the type BundleManager allocates for its events.
 */
package com.dorratra.introscope.console.thornhill.manager.bundle;

import com.dorratra.introscope.console.thornhill.manager.ConstructEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;

public class ThornhillBundleEventAdapter extends ConstructEventAdapter
{
    public ThornhillBundleEventAdapter() 
    {
    }
    
	public ThornhillBundleEvent castThornhillEventToThornhillBundleEvent(ThornhillEvent thornhillEvent)
	{
		return (ThornhillBundleEvent) thornhillEvent;
	}
}
