/*
 * Declares the same write operations as IModifiableJournaledSubscriptionSetDataModel, but on the
 * marker-free ISubscriptionSetDataModel: reset, single and bulk add and remove, single and array
 * data changes, and finishing a quantum with its data batch.
 */
package com.dorratra.introscope.util.subscription;

public interface IModifiableSubscriptionSetDataModel extends
    ISubscriptionSetDataModel
{
    public void IModifiableSubscriptionSetDataModel_reset(SubscriptionKey[] keys);

    public void IModifiableSubscriptionSetDataModel_add(SubscriptionKey key);

    public void IModifiableSubscriptionSetDataModel_addAll(SubscriptionKey[] keys);

    public void IModifiableSubscriptionSetDataModel_remove(SubscriptionKey key);

    public void IModifiableSubscriptionSetDataModel_removeAll(SubscriptionKey[] keys);

    public void IModifiableSubscriptionSetDataModel_dataChanged(SubscriptionData data);

    public void IModifiableSubscriptionSetDataModel_dataChanged(SubscriptionData[] data);

    public void IModifiableSubscriptionSetDataModel_quantumFinished(long newQuantum, SubscriptionData[] dataBatch);
}
