/*
 * Two callbacks for setting and clearing a filter's data model, each taking a
 * JournaledSubscriptionSetFilterEvent; the interface extends ITrackableListener.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.util.event.ITrackableListener;

public interface IJournaledSubscriptionSetFilterEventListener extends
    ITrackableListener
{
    public void IJournaledSubscriptionSetFilterEventListener_setDataModel(JournaledSubscriptionSetFilterEvent evt);

    public void IJournaledSubscriptionSetFilterEventListener_clearDataModel(JournaledSubscriptionSetFilterEvent evt);
}
