/*
 * Fans notifications out to an array of receivers, calling each in array order. Only the
 * single-result handleData, queryComplete and reportException are forwarded. Blob and count calls
 * run the inherited processing here, whose results reach the receivers through the overridden
 * handleData.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

/**
 * Simple delegating impl that forwards to one or more Metric data
 * notification implementations
 */
public class DelegatingMetricDataNotification extends AMetricDataNotification
{ 
  private final AMetricDataNotification[] fDelegateMetricDataNotifications;
  
  public DelegatingMetricDataNotification(AMetricDataNotification intendedReceiver)
  {
    this(new AMetricDataNotification[] { intendedReceiver });
  }
  
  public DelegatingMetricDataNotification(AMetricDataNotification[] intendedReceivers)
  {
    // The array is kept as given, so later changes by the caller change who is notified; an
    // exception from one receiver skips those after it.
    fDelegateMetricDataNotifications = intendedReceivers;
  }

  public void handleData(ITimeslicedResultSet incomingData)
  {
    for (AMetricDataNotification element : fDelegateMetricDataNotifications)
    { 
      element.handleData(incomingData);
    }
  }

  public void queryComplete()
  {
    for (AMetricDataNotification element : fDelegateMetricDataNotifications)
    { 
      element.queryComplete();
    }
  }

  public void reportException(Exception e)
  {
    for (AMetricDataNotification element : fDelegateMetricDataNotifications)
    { 
      element.reportException(e);
    }
  }
}
