/*
 * Receives change notifications from a journaled subscription set data model. There is one
 * callback for each kind of change: the whole set; a single subscription changed, inserted,
 * removed or moved; data; the quantum; the start and finish of a batch; and the model falling
 * behind. Every callback takes a JournaledSubscriptionSetDataModelEvent.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.util.event.ITrackableListener;

public interface IJournaledSubscriptionSetDataModelEventListener extends ITrackableListener
{
    public void IJournaledSubscriptionSetDataModelEventListener_entireSetChanged(JournaledSubscriptionSetDataModelEvent event);

    public void IJournaledSubscriptionSetDataModelEventListener_subscriptionChanged(JournaledSubscriptionSetDataModelEvent event);

    public void IJournaledSubscriptionSetDataModelEventListener_subscriptionInserted(JournaledSubscriptionSetDataModelEvent event);

    public void IJournaledSubscriptionSetDataModelEventListener_subscriptionRemoved(JournaledSubscriptionSetDataModelEvent event);

    public void IJournaledSubscriptionSetDataModelEventListener_subscriptionMoved(JournaledSubscriptionSetDataModelEvent event);

    public void IJournaledSubscriptionSetDataModelEventListener_dataChanged(JournaledSubscriptionSetDataModelEvent event);

    public void IJournaledSubscriptionSetDataModelEventListener_quantumChanged(JournaledSubscriptionSetDataModelEvent event);

    /**
     * startBatch and finishBatch arrive as separate calls, so a listener that defers work between
     * them must keep its own state across the two.
     */
    public void IJournaledSubscriptionSetDataModelEventListener_startBatch(JournaledSubscriptionSetDataModelEvent event);

    public void IJournaledSubscriptionSetDataModelEventListener_finishBatch(JournaledSubscriptionSetDataModelEvent event);

    public void IJournaledSubscriptionSetDataModelEventListener_dataModelBehind(JournaledSubscriptionSetDataModelEvent event);
}
