/*
 * Passes the wrapped data model through without hiding or reordering anything, so view indices and
 * data-model indices are the same. Each listener callback re-fires the same event with the same
 * arguments, in the order it arrives. Each query calls getDataModel() and returns its answer, and
 * any InvalidEventMarkerException passes on to the caller. Attaching a new data model fires a
 * whole-set change.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.util.Range;
import com.dorratra.util.event.InvalidEventMarkerException;

/**
 * 
 * <p>
 * This class is a simple implementation of ASubscriptionSetFilter - a subscription set filter which passes everything
 * through from its data model unchanged.
 * 
 */
public class SubscriptionSetFilterAdapter extends ASubscriptionSetFilter
{

    ///
    /// ASubscriptionSetFilter's implementation
    ///
    protected void noticeNewDataModel() throws InvalidEventMarkerException
    {
        // No per-index events describe a switch of data model, so a whole-set change tells
        // downstream listeners to drop any cached counts and indices and query again.
        fireEntireSetChanged();
    }

    ///
    /// ISubscriptionSetDataModelListener implementation
    ///

    public void ISubscriptionSetDataModelListener_entireSetChanged()
    {
        // Nothing is filtered here, so no visibility state needs rebuilding before the event is
        // passed on.
        fireEntireSetChanged();
    }

    public void ISubscriptionSetDataModelListener_subscriptionChanged(int index)
    {
        // The index is a data-model index, and it is also the view index here because nothing is
        // hidden or moved.
        fireSubscriptionChanged(index);
    }

    public void ISubscriptionSetDataModelListener_subscriptionInserted(int index)
    {
        // Downstream listeners see the insertion at the same index the data model reported.
        fireSubscriptionInserted(index);
    }

    public void ISubscriptionSetDataModelListener_subscriptionRemoved(int index)
    {
        // No mapping exists to shift after a removal, so the event is simply passed on.
        fireSubscriptionRemoved(index);
    }

    public void ISubscriptionSetDataModelListener_subscriptionMoved(int oldIndex, int newIndex)
    {
        // Both indices are passed on as received; they mean the same positions in the view.
        fireSubscriptionMoved(oldIndex, newIndex);
    }

    public void ISubscriptionSetDataModelListener_datasetChanged(int index)
    {
        // Visibility does not depend on data values here, so a dataset change needs no recheck
        // before being passed on.
        fireDatasetChanged(index);
    }

    public void ISubscriptionSetDataModelListener_quantumChanged(long quantum)
    {
        // The quantum is passed on as received.
        fireQuantumChanged(quantum);
    }

    public void ISubscriptionSetDataModelListener_startBatch()
    {
        // Start and finish are both passed on, so listeners see the same batch brackets that the
        // data model sent around its events.
        fireStartBatch();
    }

    public void ISubscriptionSetDataModelListener_finishBatch()
    {
        fireFinishBatch();
    }

    ///
    /// ISubscriptionSetDataModel implementation
    ///

    public int ISubscriptionSetDataModel_getSubscriptionCount() throws InvalidEventMarkerException
    {
        // The count is the data model's own count, because no subscription is hidden.
        return getDataModel().ISubscriptionSetDataModel_getSubscriptionCount();
    }

    public Range ISubscriptionSetDataModel_getValueRange(double defaultValue) throws InvalidEventMarkerException
    {
        // The default value is handed on unchanged for the data model to use when computing its
        // range.
        return getDataModel().ISubscriptionSetDataModel_getValueRange(defaultValue);
    }

    public Range ISubscriptionSetDataModel_getMinRange(double defaultValue) throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_getMinRange(defaultValue);
    }

    public Range ISubscriptionSetDataModel_getMaxRange(double defaultValue) throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_getMaxRange(defaultValue);
    }

    /**
     * The subscription ID is used directly against the data model; this only works because view
     * and data-model indices are the same.
     */
    public Metric ISubscriptionSetDataModel_getMetricForSubscription(int subscriptionID)
            throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_getMetricForSubscription(subscriptionID);
    }

    public Frequency ISubscriptionSetDataModel_getFrequencyForSubscription(int subscriptionID)
            throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_getFrequencyForSubscription(subscriptionID);
    }

    /**
     * Whether a subscription has data is answered by the data model alone.
     */
    public boolean ISubscriptionSetDataModel_hasData(int subscriptionID) throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_hasData(subscriptionID);
    }

    public int ISubscriptionSetDataModel_getValueCount(int subscriptionID) throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_getValueCount(subscriptionID);
    }

    public int ISubscriptionSetDataModel_getHoleValueCount(int subscriptionID) throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_getHoleValueCount(subscriptionID);
    }

    public Range ISubscriptionSetDataModel_getValueRange(int subscriptionID, double defaultValue)
            throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_getValueRange(subscriptionID, defaultValue);
    }

    public long ISubscriptionSetDataModel_getEarliestQuantumForSubscription(int subscriptionID)
            throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_getEarliestQuantumForSubscription(subscriptionID);
    }

    public long ISubscriptionSetDataModel_getLatestQuantumForSubscription(int subscriptionID)
            throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_getLatestQuantumForSubscription(subscriptionID);
    }

    /**
     * The array comes from the data model and is returned as given.
     */
    public double[] ISubscriptionSetDataModel_getAllTimestampsAsDoubles(int subscriptionID)
            throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_getAllTimestampsAsDoubles(subscriptionID);
    }

    public double[] ISubscriptionSetDataModel_getAllValuesAsDoubles(int subscriptionID, double defaultValue)
            throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_getAllValuesAsDoubles(subscriptionID, defaultValue);
    }

    public double[] ISubscriptionSetDataModel_getAllMinsAsDoubles(int subscriptionID, double defaultValue)
            throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_getAllMinsAsDoubles(subscriptionID, defaultValue);
    }

    public double[] ISubscriptionSetDataModel_getAllMaxesAsDoubles(int subscriptionID, double defaultValue)
            throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_getAllMaxesAsDoubles(subscriptionID, defaultValue);
    }

    public IMetricDataValue[] ISubscriptionSetDataModel_getAllValuesForSubscription(int subscriptionID)
            throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_getAllValuesForSubscription(subscriptionID);
    }

    /**
     * Both the ID and the quantum are handed on as received.
     */
    public IMetricDataValue ISubscriptionSetDataModel_getQuantumValueForSubscription(int subscriptionID, long quantum)
            throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_getQuantumValueForSubscription(subscriptionID, quantum);
    }

    public long ISubscriptionSetDataModel_getLatestQuantum() throws InvalidEventMarkerException
    {
        // Set-wide time queries also come straight from the data model.
        return getDataModel().ISubscriptionSetDataModel_getLatestQuantum();
    }

    public long ISubscriptionSetDataModel_getLatestTimestampInSeconds() throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_getLatestTimestampInSeconds();
    }

    public long ISubscriptionSetDataModel_getEarliestTimestampInSeconds() throws InvalidEventMarkerException
    {
        return getDataModel().ISubscriptionSetDataModel_getEarliestTimestampInSeconds();
    }
}
