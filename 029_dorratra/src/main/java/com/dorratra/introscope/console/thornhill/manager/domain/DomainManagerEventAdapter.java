package com.dorratra.introscope.console.thornhill.manager.domain;

import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;

/**
 * Gizmo manager event adapter for events broadcast by the domain manager.
 */
public class DomainManagerEventAdapter extends GizmoManagerEventAdapter
{
  /**
   * Convenience method to cast a familiar thornhill event to a ThornhillDomainEvent.  This method will fail if not used
   * in conjunction with appropriate event firing from the appropriate manager.
   */
  public ThornhillDomainEvent castThornhillEventToThornhillDomainEvent(ThornhillEvent event)
  {
    // Throws ClassCastException for any event not allocated by DomainManager, whose allocate
    // methods always build ThornhillDomainEvent.
    return (ThornhillDomainEvent)event;
  }
}
