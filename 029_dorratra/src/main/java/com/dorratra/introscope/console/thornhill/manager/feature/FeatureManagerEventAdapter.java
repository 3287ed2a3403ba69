/*
 * Adds to the gizmo-manager event adapter a helper that downcasts a ThornhillEvent to
 * ThornhillFeatureEvent, throwing ClassCastException for any other event type.
 */
package com.dorratra.introscope.console.thornhill.manager.feature;

import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;

public class FeatureManagerEventAdapter
				extends GizmoManagerEventAdapter       
                {
          	  public ThornhillFeatureEvent castThornhillEventToThornhillFeatureEvent(ThornhillEvent event)
          	  {
          			  return (ThornhillFeatureEvent) event;
          	  }
                }
