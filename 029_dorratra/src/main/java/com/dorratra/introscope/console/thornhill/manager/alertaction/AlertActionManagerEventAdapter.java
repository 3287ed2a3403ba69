package com.dorratra.introscope.console.thornhill.manager.alertaction;

import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;

/**
 * The AlertActionManagerEventAdapter simply casts the abstract event super class to a
 * alarm action specific version.
 */
public class AlertActionManagerEventAdapter extends GizmoManagerEventAdapter {
    /**
     * Returns a specific representation of the event.
     * 
     * @param evt the general ThornhillEvent
     * @return an event specific to the ThornhillConstruct
     */
    public ThornhillAlertActionEvent castThornhillEventToThornhillAlertActionEvent(ThornhillConstructEvent evt) {
        // Throws ClassCastException for an event that is not a ThornhillAlertActionEvent.
        // AlertActionManager allocates only that event type.
        return (ThornhillAlertActionEvent) evt;
    }
}
