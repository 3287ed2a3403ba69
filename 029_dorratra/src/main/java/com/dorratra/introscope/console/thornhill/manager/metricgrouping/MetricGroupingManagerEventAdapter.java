/*
 * Manager-level event adapter that adds a helper casting a generic ThornhillEvent to a
 * ThornhillMetricGroupingEvent; any other event type throws ClassCastException, and null passes
 * through.
 */
package com.dorratra.introscope.console.thornhill.manager.metricgrouping;

import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;

public class MetricGroupingManagerEventAdapter extends GizmoManagerEventAdapter {
    public ThornhillMetricGroupingEvent castThornhillEventToThornhillMetricGroupingEvent (ThornhillEvent thornhillEvent) {
        return (ThornhillMetricGroupingEvent)thornhillEvent;
    }
}
