/*
 * Receives a JournaledSubscriptionSetDataModelModificationEvent for each of five modifications:
 * reset, add, remove, a data change and a finished quantum. Like the model's event listener, it
 * extends ITrackableListener, and it has no separate callbacks for bulk additions or removals.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.util.event.ITrackableListener;

public interface IJournaledSubscriptionSetDataModelModificationEventListener extends ITrackableListener
{
    public void IJournaledSubscriptionSetDataModelModificationEventListener_reset(JournaledSubscriptionSetDataModelModificationEvent event);

    public void IJournaledSubscriptionSetDataModelModificationEventListener_add(JournaledSubscriptionSetDataModelModificationEvent event);

    public void IJournaledSubscriptionSetDataModelModificationEventListener_remove(JournaledSubscriptionSetDataModelModificationEvent event);

    public void IJournaledSubscriptionSetDataModelModificationEventListener_dataChanged(JournaledSubscriptionSetDataModelModificationEvent event);

    public void IJournaledSubscriptionSetDataModelModificationEventListener_quantumFinished(JournaledSubscriptionSetDataModelModificationEvent event);
}
