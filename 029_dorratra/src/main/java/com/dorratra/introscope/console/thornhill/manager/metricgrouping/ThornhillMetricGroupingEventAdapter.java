/*
 * Adapter base for metric grouping listeners: it extends ConstructEventAdapter, implements the
 * typed listener interface, and adds a cast from a generic event that throws ClassCastException
 * for any other event type.
 */
package com.dorratra.introscope.console.thornhill.manager.metricgrouping;

import com.dorratra.introscope.console.thornhill.manager.ConstructEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;

public class ThornhillMetricGroupingEventAdapter extends ConstructEventAdapter implements IThornhillMetricGroupingEventListener {

    public ThornhillMetricGroupingEvent castThornhillEventToThornhillMetricGroupingEvent (ThornhillEvent thornhillEvent) {
        return (ThornhillMetricGroupingEvent)thornhillEvent;
    }

}
