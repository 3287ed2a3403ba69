/*
 * Adds to the construct event adapter a downcast to ThornhillFeatureEvent, which both
 * FeatureManager listeners use.
 */
package com.dorratra.introscope.console.thornhill.manager.feature;

import com.dorratra.introscope.console.thornhill.manager.ConstructEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;

public class ThornhillFeatureEventAdapter extends ConstructEventAdapter
{
  public ThornhillFeatureEvent castThornhillEventToThornhillFeatureEvent(ThornhillEvent event)
  {
    return (ThornhillFeatureEvent) event;
  }
}
