/*
 * Adds to ISubscriptionSetMonitor a setter for the maximum number of data points.
 */
package com.dorratra.introscope.util.subscription;

public interface IExtendedLiveSubscriptionSetMonitor extends ISubscriptionSetMonitor
{
    public void ISubscriptionSetMonitor_setMaxDataPointsSize(int maxDataPoints);
}
