package com.dorratra.introscope.console.thornhill.manager.domain;

import com.dorratra.introscope.console.thornhill.manager.ConstructEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;

/**
 * Construct-level counterpart of DomainManagerEventAdapter, for listeners on individual domains
 * rather than on the manager.
 */
public class ThornhillDomainEventAdapter extends ConstructEventAdapter
{
  /**
   * Convenience method to cast a familiar thornhill event to a ThornhillDomainEvent.  This method will fail if not used
   * in conjunction with appropriate event firing from the appropriate manager.
   */
  public ThornhillDomainEvent castThornhillEventToThornhillDomainEvent(ThornhillEvent event)
  {
    // Throws ClassCastException if given an event that is not a ThornhillDomainEvent.
    return (ThornhillDomainEvent)event;
  }
}
