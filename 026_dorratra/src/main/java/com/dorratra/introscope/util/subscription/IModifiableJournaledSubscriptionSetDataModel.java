/*
 * Extends the journaled data model with write operations keyed by SubscriptionKey: replacing the
 * whole set, adding or removing a single key or an array of keys, and pushing SubscriptionData
 * singly or as an array.
 */
package com.dorratra.introscope.util.subscription;

/**
 * IJournaledSubscriptionSetDataModel that allows clients to modify their
 *  subscription sets.
 */
public interface IModifiableJournaledSubscriptionSetDataModel extends IJournaledSubscriptionSetDataModel
{
    public void IModifiableJournaledSubscriptionSetDataModel_reset(SubscriptionKey[] keys);

    public void IModifiableJournaledSubscriptionSetDataModel_add(SubscriptionKey key);

    public void IModifiableJournaledSubscriptionSetDataModel_addAll(SubscriptionKey[] keys);

    public void IModifiableJournaledSubscriptionSetDataModel_remove(SubscriptionKey key);

    public void IModifiableJournaledSubscriptionSetDataModel_removeAll(SubscriptionKey[] keys);

    public void IModifiableJournaledSubscriptionSetDataModel_dataChanged(SubscriptionData data);

    public void IModifiableJournaledSubscriptionSetDataModel_dataChanged(SubscriptionData[] data);

    /**
     * A single call carries both the new quantum number and the batch of data that goes with it.
     */
    public void IModifiableJournaledSubscriptionSetDataModel_quantumFinished(long newQuantum, SubscriptionData[] dataBatch);
}
