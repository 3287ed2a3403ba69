package com.dorratra.introscope.console.thornhill.manager.dashboard;

import com.dorratra.introscope.console.thornhill.manager.ConstructEventAdapter;

/**
 * Listens to dashboard events.
 *
 */
public class ThornhillDashboardEventAdapter extends ConstructEventAdapter<ThornhillDashboardEvent>
{
}
