/*
 * Manager event adapter for dashboards whose only addition is an unchecked cast from
 * ThornhillEvent to ThornhillDashboardEvent; any other event type throws ClassCastException.
 */
package com.dorratra.introscope.console.thornhill.manager.dashboard;

import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;

/**
 * Listens to dashboard manager events.
 *
 */
public class DashboardManagerEventAdapter extends GizmoManagerEventAdapter
{
    public ThornhillDashboardEvent castThornhillEventToThornhillDashboardEvent(ThornhillEvent thornhillEvent)
    {
        return (ThornhillDashboardEvent)thornhillEvent;
    }
}
