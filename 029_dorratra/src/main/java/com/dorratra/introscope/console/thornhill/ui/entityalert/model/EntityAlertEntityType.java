/*
 * Lists the kinds of map entity an alert can target and splits them into base kinds and summary
 * kinds. fromAgentMetricPrefix maps an agent metric path to a kind purely by its "|"-separated
 * segment count and fixed segment names, returning null for any other shape.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.server.appmap.KAppMapConstants;

public enum EntityAlertEntityType
  implements KAppMapConstants
{
  BUSINESS_SVC, 
  BUSINESS_TX, 
  BUSINESS_TXCOMP, 
  FRONTEND, 
  CUSTOMER_EXPERIENCE, 
  FRONTEND_HEALTH, 
  BACKEND_GRP, 
  BACKEND,
  /** a frontend's group of socket calls (the app agent's table shows no locations for it) */
  SOCKETGROUP;

  public boolean isBase()
  {
    switch (this) {
    case BUSINESS_TXCOMP:
    case CUSTOMER_EXPERIENCE:
    case FRONTEND_HEALTH:
    case BACKEND:
      return true;
    }
    return false;
  }

  public boolean isSummary()
  {
    return !isBase();
  }

  /**
   * Example: "By Frontend|Web|Backend Calls|db" has four segments with "Backend Calls" third,
   * giving BACKEND; "By Business Service|Orders|Checkout" has three, giving BUSINESS_TX. Paths
   * with fewer than two segments give null.
   */
  public static EntityAlertEntityType fromAgentMetricPrefix(AgentMetricPrefix metricPrefix)
  {
    String[] segments = metricPrefix.getPathURL().split("\\|");
    int segCnt = segments.length;
    if (segCnt < 2) return null;

    if (segments[0].equals("By Business Service"))
      switch (segCnt) {
      case 2:
        return BUSINESS_SVC;
      case 3:
        return BUSINESS_TX;
      case 4:
        return BUSINESS_TXCOMP;
      }
    else {
      if (segments[0].equals("By Frontend")) {
        switch (segCnt) {
        case 2:
          return FRONTEND;
        case 3:
          if (metricPrefix.getLastSegment().equals("Backend Calls")) {
            return BACKEND_GRP;
          }if (metricPrefix.getLastSegment().equals("Health")) {
            return FRONTEND_HEALTH;
          }
          return null;
        case 4:
          if (segments[2].equals("Backend Calls")) {
            return BACKEND;
          }
          return null;
        }
      }
      // Reached for paths not starting with "By Business Service", including "By Frontend" paths
      // whose segment count is outside 2 to 4.
      if ((segCnt == 4) && (segments[0].equals("Business Service")) && (segments[2].equals("Business Transactions"))) {
        return CUSTOMER_EXPERIENCE;
      }
    }
    return null;
  }
}
