/*
 * Names the two threshold groups a contributor alert is validated in; toString shows the localized
 * text keyed "EntityAlertMetricCategory." plus the constant name.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

import com.dorratra.introscope.console.thornhill.ui.alert.Messages;

public enum EntityAlertMetricCategory
{
  SUMMARY, LOCATIONS;

  public String toString()
  {
    return 
      Messages.getString(new StringBuilder("EntityAlertMetricCategory").append(".").append(name()).toString());
  }
}
