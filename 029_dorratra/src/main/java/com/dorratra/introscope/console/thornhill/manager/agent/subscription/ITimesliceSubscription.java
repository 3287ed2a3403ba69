package com.dorratra.introscope.console.thornhill.manager.agent.subscription;

import com.dorratra.introscope.util.subscription.SubscriptionData;

/**
 * TimesliceProcessors deal with raw metric data.  However, subscribers are interested in
 * higher level "views" onto that data -- those views are provided by SubscriptionData objects.
 *
 * The details of representing the metric data and different time granularities
 * are hidden by using the SubscriptionData representation.
 */
public interface ITimesliceSubscription
{
    public void ITimesliceSubscription_timesliceStart(long quantum);
    public void ITimesliceSubscription_timesliceValue(long quantum,
            SubscriptionData data);
    public void ITimesliceSubscription_timesliceFinish(long quantum);
    /**
     * Gives a whole replacement snapshot. timesliceValue instead gives the snapshot after one new
     * value for that quantum.
     */
    public void ITimesliceSubscription_datasetChanged(SubscriptionData data);
}
