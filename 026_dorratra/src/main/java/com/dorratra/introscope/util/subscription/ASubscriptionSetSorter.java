package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.util.Range;
import com.dorratra.util.adt.BidirectionalIntMapping;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.text.LocalizedMessage;

/**
 * An ASubscriptionSetSorter is a sorting filter for ISubscriptionSetDataModels. 
 */
public abstract class ASubscriptionSetSorter extends ASubscriptionSetFilter {
	/**
	 * Maps data model indices to view indices in both directions. It starts empty and is resized
	 * to the subscription count whenever a whole new set is noticed.
	 */
	private BidirectionalIntMapping fMapping = new BidirectionalIntMapping(0);
	
	/**
	 * Construct an ASubscriptionSetSorter.
	 */
	protected ASubscriptionSetSorter() {
		super();
	}
	
	/**
	 * The order matters here. The mapping is resized before the subclass reorders it, and
	 * listeners hear of the change only once the new order is in place.
	 */
	@Override
	protected final void noticeNewDataModel() throws InvalidEventMarkerException {
		fMapping.setSize(ISubscriptionSetDataModel_getSubscriptionCount());
		noticeEntireSetChanged();
		fireEntireSetChanged();
	}
	
	@Override
	public final void ISubscriptionSetDataModelListener_entireSetChanged() {
		// This follows the same order as noticeNewDataModel. If the model changes again during the
		// resort, listeners are told the model is behind rather than getting a half-built order.
		try {
			fMapping.setSize(ISubscriptionSetDataModel_getSubscriptionCount());
			noticeEntireSetChanged();
			fireEntireSetChanged();
		} catch (InvalidEventMarkerException ieme) {
			fireDataModelBehind();
		}
	}

	@Override
	public final void ISubscriptionSetDataModelListener_subscriptionChanged(int dataModelIndex) {
		try {
			// The view position is read before the subclass runs, because
			// noticeSubscriptionChanged may move this subscription's mapping.
			int viewIndexBefore = dataModelToView(dataModelIndex);
			noticeSubscriptionChanged(dataModelIndex);
			int viewIndexAfter = dataModelToView(dataModelIndex);
			
			// The move is fired first, so the change event below refers to the subscription's new
			// view position.
			if (viewIndexBefore != viewIndexAfter)
				fireSubscriptionMoved(viewIndexBefore, viewIndexAfter);
			
			fireSubscriptionChanged(viewIndexAfter);
		} catch (InvalidEventMarkerException ieme) {
			fireDataModelBehind();
		}
	}

	@Override
	public final void ISubscriptionSetDataModelListener_subscriptionInserted(int dataModelIndex) {
		try {
			// This next line may seem weird, but by inserting the same index into the mapping that is in the data model,	
			// we can use the mapping to calculate a correct index for the listeners for the now-changed data model. 
			// This will not be permanent, as the next call should update the mapping.
			fMapping.insert(dataModelIndex, dataModelIndex);

			// The subclass now moves the placeholder entry to its sorted place, so the view index
			// is read only afterwards.
			noticeSubscriptionInserted(dataModelIndex);
			int viewIndex = dataModelToView(dataModelIndex);
			fireSubscriptionInserted(viewIndex);
		} catch (InvalidEventMarkerException ieme) {
			fireDataModelBehind();
		}
	}

	@Override
	public final void ISubscriptionSetDataModelListener_subscriptionRemoved(int dataModelIndex) {
		try {
			// This must be read before the entry is removed from the mapping, because afterwards
			// this index has no view position.
			int viewIndexBeforeRemoval = dataModelToView(dataModelIndex);
			fMapping.remove(dataModelIndex);
			noticeSubscriptionRemoved(dataModelIndex);
			fireSubscriptionRemoved(viewIndexBeforeRemoval);
		} catch (InvalidEventMarkerException ieme) {
			fireDataModelBehind();
		}
	}

	@Override
	public final void ISubscriptionSetDataModelListener_subscriptionMoved(int oldDataModelIndex, int newDataModelIndex) {
			int viewIndexBeforeMoving = dataModelToView(oldDataModelIndex);

			// This keeps the subscription at its old view position under its new data model index,
			// so the subclass starts from a consistent mapping. Unlike the other handlers there is
			// no try block, since none of these calls declares InvalidEventMarkerException.
			this.moveMapping(newDataModelIndex, viewIndexBeforeMoving);

			noticeSubscriptionMoved(oldDataModelIndex, newDataModelIndex);

			final int viewIndexAfterMoving = dataModelToView(newDataModelIndex);
			
			// Only a change of view position is reported; a move that only changes the data model
			// index is not visible to listeners.
			if (viewIndexBeforeMoving != viewIndexAfterMoving) {
				fireSubscriptionMoved(viewIndexBeforeMoving, viewIndexAfterMoving);
			}
	}

	@Override
	public final void ISubscriptionSetDataModelListener_datasetChanged(int dataModelIndex) {
		try {
			// As in subscriptionChanged, the position is captured first, because a value-based
			// ordering may move the subscription.
			int viewIndexBefore = dataModelToView(dataModelIndex);
			noticeDatasetChanged(dataModelIndex);
			int viewIndexAfter = dataModelToView(dataModelIndex);
			
			if (viewIndexBefore != viewIndexAfter)
				fireSubscriptionMoved(viewIndexBefore, viewIndexAfter);
			
			fireDatasetChanged(viewIndexAfter);
		} catch (InvalidEventMarkerException ieme) {
			fireDataModelBehind();
		}
	}

	@Override
	public final void ISubscriptionSetDataModelListener_quantumChanged(long newQuantum) {
		try {
			noticeQuantumChanged(newQuantum);
			
			// When data values determine the order, a new quantum may reorder the
			// whole set, so listeners are told that the entire set changed.
			if (dataValuesAffectOrdering())
				fireEntireSetChanged();
			else
				fireQuantumChanged(newQuantum);
		} catch (InvalidEventMarkerException ieme) {
			fireDataModelBehind();
		}
	}
	
	@Override
	public final void ISubscriptionSetDataModelListener_startBatch() {
		fireStartBatch();
	}

	@Override
	public final void ISubscriptionSetDataModelListener_finishBatch() {
		fireFinishBatch();
	}
	
	/**
	 * Return whether updating data values alters the order of elements in the set.
	 * @return, that is to say, for example, that this returns true if the order
	 *		for your filter is based on the last values --- that is, the 
	 *		set of subscriptions is re-ordered for every new value! --- and
	 *		false if the ordering is based on the metric name (no updates will
	 *		disturb that!).
	 */
	protected abstract boolean dataValuesAffectOrdering();

	/**
	 * Method for subclasses to notice when the entire set has changed.
	 * @throws InvalidEventMarkerException if, during processing of the notification,
	 *		your implementation finds that it cannot "keep up", that is to say, it
	 *		needs to operate asyncronously (which is not supported!). This indicates
	 *		that the data model has changed again and you need to block and wait until
	 *		the next events before processing the new ones.
	 */
	protected abstract void noticeEntireSetChanged() throws InvalidEventMarkerException;
	
	/**
	 * Method for subclasses to notice when a single subscription has changed.
	 * @param dataModelIndex the data model index of the changed subscription.
	 */
	protected abstract void noticeSubscriptionChanged(int dataModelIndex) throws InvalidEventMarkerException;
	
	protected abstract void noticeSubscriptionInserted(int dataModelIndex) throws InvalidEventMarkerException;
	
	protected abstract void noticeSubscriptionRemoved(int dataModelIndex) throws InvalidEventMarkerException;
	
	protected abstract void noticeSubscriptionMoved(int oldDataModelIndex, int newDataModelIndex);
	
	protected abstract void noticeDatasetChanged(int dataModelIndex) throws InvalidEventMarkerException;
	
	protected abstract void noticeQuantumChanged(long newQuantum) throws InvalidEventMarkerException;
	
	/**
	 * Set the mapping from a data model to view index.
	 * @param dataModelIndex the data model index you want the returned view index to point to.
	 * @param viewIndex the view index you'd like to set to point to the given data model index.
	 */
	protected void setMapping(int dataModelIndex, int viewIndex) {
		fMapping.setMapping(dataModelIndex, viewIndex);
	}
	
	/**
	 * Move the mapping from a data model to view index to a new value.
	 * @param dataModelIndex the data model index you want to move.
	 * @param viewIndex the new view index you'd like to set to point to the given data model index.
	 */
	protected final void moveMapping(int dataModelIndex, int viewIndex) {
		fMapping.moveMapping(dataModelIndex, viewIndex);
	}
	
	/**
	 * Return the view coordinate for a given data model coordinate.
	 * @param dataModelIndex the data model coordinate.
	 * @return the view coordinate.
	 */
	protected final int dataModelToView(int dataModelIndex) {
		return fMapping.mapIndex(dataModelIndex);
	}
	
	/**
	 * Return the data coordinate for a given view coordinate.
	 * @param viewIndex the view coordinate.
	 * @return the data model coordinate.
	 * @throws InvalidEventMarkerException if the underlying data model is still changing while
	 *		we're trying to make sense of it
	 */
	protected int viewToDataModel(int viewIndex) throws InvalidEventMarkerException {
		try {
			return fMapping.reverseMapIndex(viewIndex);
		} catch (IllegalArgumentException iae) {
			// The mapping is out of step with the data model; report it as an invalid event marker.
			throw new InvalidEventMarkerException(new LocalizedMessage(iae.getLocalizedMessage()));
		}
	}

	
	/**
	 * Counts, ranges and timestamps cover the whole set and do not depend on order, so they go
	 * straight to the underlying model.
	 */
	@Override
	public final int ISubscriptionSetDataModel_getSubscriptionCount() throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getSubscriptionCount();
	}

	@Override
	public final Range ISubscriptionSetDataModel_getValueRange(double defaultValue) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getValueRange(defaultValue);
	}

	@Override
	public final Range ISubscriptionSetDataModel_getMinRange(double defaultValue) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getMinRange(defaultValue);
	}

	@Override
	public final Range ISubscriptionSetDataModel_getMaxRange(double defaultValue) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getMaxRange(defaultValue);
	}

	/**
	 * Per-subscription queries arrive in view coordinates and are translated to data model
	 * coordinates before reaching the underlying model. A mapping that is out of step surfaces as
	 * InvalidEventMarkerException.
	 */
	@Override
	public final Metric ISubscriptionSetDataModel_getMetricForSubscription(int viewIndex) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getMetricForSubscription(viewToDataModel(viewIndex));	
	}
	
	@Override
	public final Frequency ISubscriptionSetDataModel_getFrequencyForSubscription(int viewIndex) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getFrequencyForSubscription(viewToDataModel(viewIndex));	
	}

	@Override
	public final boolean ISubscriptionSetDataModel_hasData(int viewIndex) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_hasData(viewToDataModel(viewIndex));	
	}

	@Override
	public final int ISubscriptionSetDataModel_getValueCount(int viewIndex) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getValueCount(viewToDataModel(viewIndex));	
	}

	@Override
	public final int ISubscriptionSetDataModel_getHoleValueCount(int viewIndex) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getHoleValueCount(viewToDataModel(viewIndex));	
	}

	@Override
	public final Range ISubscriptionSetDataModel_getValueRange(int viewIndex, double defaultValue) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getValueRange(viewToDataModel(viewIndex), defaultValue);	
	}

	@Override
	public final long ISubscriptionSetDataModel_getEarliestQuantumForSubscription(int viewIndex) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getEarliestQuantumForSubscription(viewToDataModel(viewIndex));	
	}

	@Override
	public final long ISubscriptionSetDataModel_getLatestQuantumForSubscription(int viewIndex) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getLatestQuantumForSubscription(viewToDataModel(viewIndex));	
	}

	@Override
	public final double[] ISubscriptionSetDataModel_getAllTimestampsAsDoubles(int viewIndex) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getAllTimestampsAsDoubles(viewToDataModel(viewIndex));	
	}

	@Override
	public final double[] ISubscriptionSetDataModel_getAllValuesAsDoubles(int viewIndex, double defaultValue) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getAllValuesAsDoubles(viewToDataModel(viewIndex), defaultValue);	
	}

	@Override
	public final double[] ISubscriptionSetDataModel_getAllMaxesAsDoubles(int viewIndex, double defaultValue) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getAllMaxesAsDoubles(viewToDataModel(viewIndex), defaultValue);	
	}

	@Override
	public final double[] ISubscriptionSetDataModel_getAllMinsAsDoubles(int viewIndex, double defaultValue) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getAllMinsAsDoubles(viewToDataModel(viewIndex), defaultValue);	
	}

	@Override
	public final IMetricDataValue[] ISubscriptionSetDataModel_getAllValuesForSubscription(int viewIndex) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getAllValuesForSubscription(viewToDataModel(viewIndex));	
	}

	@Override
	public final IMetricDataValue ISubscriptionSetDataModel_getQuantumValueForSubscription(int viewIndex, long quantum) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getQuantumValueForSubscription(viewToDataModel(viewIndex), quantum);	
	}

	@Override
	public final long ISubscriptionSetDataModel_getLatestQuantum() throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getLatestQuantum();	
	}

	@Override
	public final long ISubscriptionSetDataModel_getLatestTimestampInSeconds() throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getLatestTimestampInSeconds();
	}

	@Override
	public final long ISubscriptionSetDataModel_getEarliestTimestampInSeconds() throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getEarliestTimestampInSeconds();
	}
	
	@Override
	public Object clone() {
		ASubscriptionSetSorter clone = (ASubscriptionSetSorter) super.clone();
		
		// This replaces the copied reference, so the clone reorders its own mapping rather than
		// this sorter's.
		clone.fMapping = (BidirectionalIntMapping) this.fMapping.clone();
		
		return clone;
	}
}
