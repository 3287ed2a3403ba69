/*
 * Supplies empty handlers for descriptor-change, rewind-complete and reset notifications so
 * subclasses override only what they need, and names itself for tracking by its toString value.
 */
package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;

public class ThornhillAgentEventAdapter extends AThornhillAgentEventListener
{
    public String getTrackableListenerName()
    {
        return this.toString();
    }

    @Override
    public void IGizmoEventListener_gizmoDescriptorChanged( ThornhillGizmoEvent event )
    {
    }

    @Override
    public void IGizmoEventListener_gizmoRewindComplete( ThornhillGizmoEvent event )
    {
    }

    @Override
    public void IGizmoEventListener_gizmoReset( ThornhillGizmoEvent event )
    {
    }

    /**
     * Plain downcast: null comes back as null, and any event that is not a ThornhillAgentEvent
     * throws ClassCastException.
     */
    public ThornhillAgentEvent castThornhillEventToThornhillAgentEvent( ThornhillEvent thornhillEvent )
    {
        return (ThornhillAgentEvent) thornhillEvent;
    }

}
