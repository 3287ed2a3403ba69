package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.util.Range;
import com.dorratra.util.adt.BidirectionalIntFilter;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.text.LocalizedMessage;

/**
 * <p>
 * A removal filter is one whose output may contain a strictly smaller number of
 * metrics and values per metric.
 * <p>
 * This class simply wraps itself around the data model, passing all requests on
 * through directly.
 * <p>
 * The subclass must call hideIndex() & showIndex() to update the filter view,
 * and viewToDataModel() & dataModelToView().
 * viewToDataModel()/dataModelToView() allows this class to send the proper
 * events to the listeners.
 * <p>
 * When this class sends notifications of updates, the indices sent are the view
 * indices for the filter this class provides.
 * 
 *  
 */
public abstract class ASubscriptionSetRemovalFilter extends
		ASubscriptionSetFilter {

	/**
	 * Holds the underlying mapping between the view & the data model
	 */
	private BidirectionalIntFilter fFilter;
    
    /**
     * When true, hideIndex() and showIndex() will send notifications.  This is used to allow
     * subclasses to perform multiple operations without encountering index-on-index conflicts
     * with the listeners
     */
    private boolean fSendNotifications;

	/**
	 * Construct a new removal filter. Protected to prevent direct construction.
	 */
	protected ASubscriptionSetRemovalFilter() {
		// The mapping starts at size 0 and is sized from the model in noticeNewDataModel().
		// Notifications start off, so hideIndex/showIndex called inside notice* hooks stay silent.
		// The handle* methods then derive the single event to fire by comparing view indices
		// before and after.
		super();
		fFilter = new BidirectionalIntFilter(0);
        fSendNotifications = false;
	}

    /**
     * This is called whenever a new data model is set.
     */
    protected final void noticeNewDataModel() throws InvalidEventMarkerException {
        // Resized to the model's current count before the subclass rebuilds its visibility in
        // noticeEntireSetChanged().
        fFilter.setSize(getDataModel().ISubscriptionSetDataModel_getSubscriptionCount());

        handleEntireSetChanged();
    }
    
    /**
     * Overrides the parent classes event handler to update the filter properly
     */
	public final void ISubscriptionSetDataModelListener_entireSetChanged() {
		// Listener methods cannot throw InvalidEventMarkerException. A failure is turned into a
		// behind event so listeners of this filter can resynchronise.
		try {
			fFilter.setSize(getDataModel().ISubscriptionSetDataModel_getSubscriptionCount());
			
			handleEntireSetChanged();
		} catch (InvalidEventMarkerException e) {
			fireDataModelBehind();
		}
	}
	/**
	 * Overrides the parent classes event handler to update the filter properly
	 */
	public final void ISubscriptionSetDataModelListener_subscriptionChanged(
			int index) {
		try {
			handleSubscriptionChanged(index);
		} catch (InvalidEventMarkerException e) {
			fireDataModelBehind();
		}
	}
	
	/**
	 * Overrides the parent classes event handler to update the filter properly.  
     * This method is final.
	 */
	public final void ISubscriptionSetDataModelListener_subscriptionInserted(
			int index) {
		try {
			// The slot must exist in the mapping before handleSubscriptionInserted runs. Otherwise
			// dataModelToView(index) there would refer to the wrong entry or fail.
			fFilter.insert(index);
			handleSubscriptionInserted(index);
		} catch (InvalidEventMarkerException e) {
			fireDataModelBehind();
		}	
	}
	
    /**
     * Overrides the parent classes event handler to update the filter properly.  
     * This method is final.
     */
	public final void ISubscriptionSetDataModelListener_subscriptionRemoved(
			int index) {
		try {
			// The view index is captured before the slot is removed. After remove() the model
			// index no longer maps to this subscription, and listeners need its old view position.
			int previousIndex = dataModelToView(index);
			fFilter.remove(index);
			handleSubscriptionRemoved(index, previousIndex);
		} catch (InvalidEventMarkerException e) {
			fireDataModelBehind();
		}
	}
	
    /**
     * Overrides the parent classes event handler to update the filter properly.  
     * This method is final.
     */
	public final void ISubscriptionSetDataModelListener_subscriptionMoved(
			int oldIndex, int newIndex) {
		try {
			// The view index is captured before the move, for the same reason as in removal.
			// Afterwards oldIndex refers to whichever subscription now occupies it.
			int previousIndex = dataModelToView(oldIndex);
			fFilter.move(oldIndex, newIndex);
			handleSubscriptionMoved(oldIndex, newIndex, previousIndex);
		} catch (InvalidEventMarkerException e) {
			fireDataModelBehind();
		}		
	}
	
    /**
     * Overrides the parent classes event handler to update the filter properly.  
     * This method is final.
     */
	public final void ISubscriptionSetDataModelListener_datasetChanged(
			int index) {
		try {
			handleDatasetChanged(index);
		} catch (InvalidEventMarkerException e) {
			fireDataModelBehind();
		}
	}
	
    /**
     * Overrides the parent classes event handler to update the filter properly.  
     * This method is final.
     */
	public final void ISubscriptionSetDataModelListener_quantumChanged(
			long timestamp) {
		try {
			handleQuantumChanged(timestamp);
		} catch (InvalidEventMarkerException e) {
			fireDataModelBehind();
		}		
	}
    
    
	/**
	 * Overrides the parent classes event handler to update the filter properly.  
     * This message is just forwarded.
	 */
	public final void ISubscriptionSetDataModelListener_startBatch() {
       // No translation or marker access happens here, so there is nothing to catch.
       handleStartBatch();	
	}

    
	/**
	 * Overrides the parent classes event handler to update the filter properly.  
     * This message is just forwarded.
	 */
	
	public final void ISubscriptionSetDataModelListener_finishBatch() {
       handleFinishBatch();
	}

    /**
     * This method is called by methods from <code>ISubscriptionSetDataModelListener</code> from the data model that ASubscriptionSetRemovalFilter is connected to.
     * By default, this method calls <code>noticeEntireSetChanged()</code>, and then propogates an entire set changed event to listeners of this filter.
     * 
     * @throws InvalidEventMarkerException when event is invalid
     */
    protected void handleEntireSetChanged() throws InvalidEventMarkerException {
        noticeEntireSetChanged();
        fireEntireSetChanged();
    }

    /**
     * This method is called by methods from <code>ISubscriptionSetDataModelListener</code> from the data model that ASubscriptionSetRemovalFilter is connected to.
     * By default, this method calls <code>noticeSubscriptionChanged()</code>,
     * and then depending on what the subscription index was in the data model and what it is now, either removes the subscription, adds the subscription, or simply
     * changes that subscription.
     * 
     * @param index The index given in an <code>ISubscriptionSetDataModelListener_subscription</code>
     * @throws InvalidEventMarkerException when event is invalid
     */
    protected void handleSubscriptionChanged(final int index) throws InvalidEventMarkerException {
        // The view index is read before and after the subclass updates its state. Visible both
        // times fires changed; only before fires removed; only after fires inserted; hidden both
        // times fires nothing. Example: a hidden subscription at model index 3 that becomes
        // visible at view index 1 yields one inserted(1).
        int previousIndex = dataModelToView(index);
        noticeSubscriptionChanged(index);
        int updatedIndex = dataModelToView(index);
        if( previousIndex != -1 && updatedIndex != -1 ){
            // A change to one subscription must not move it within the view.
            assert previousIndex == updatedIndex;
            fireSubscriptionChanged(updatedIndex);
        } else if( previousIndex != -1 ) {
            fireSubscriptionRemoved(previousIndex);
        } else if(updatedIndex != -1) {
            fireSubscriptionInserted(updatedIndex);            
        }
    }


    /**
     * This method is called by methods from <code>ISubscriptionSetDataModelListener</code> from the data model that ASubscriptionSetRemovalFilter is connected to.
     * By default, this method calls<code> noticeSubscriptionInserted()</code>,
     *  then fires an insertion event if the subscription is shown in the view.
     * 
     * @param index The index that the subscription was given in the data model
     * @throws InvalidEventMarkerException when event is invalid
     */
    protected void handleSubscriptionInserted(final int index) throws InvalidEventMarkerException {
        // The subclass decides visibility first, so the lookup sees whether the new subscription
        // is shown.
        noticeSubscriptionInserted(index);
        int viewIndex = dataModelToView(index);
        if(viewIndex != -1) {
            fireSubscriptionInserted(viewIndex);
        }
    }
    /**
     * This method is called by methods from <code>ISubscriptionSetDataModelListener</code> from the data model that ASubscriptionSetRemovalFilter is connected to.
     * By default, this method fires a removal event (if the subscription was shown in the view), 
     * then calls <code>noticeSubscriptionRemoved()</code>.
     * 
     * @param index The index given in an <code>ISubscriptionSetDataModelListener_subscription</code>
     * @param previousViewIndex The index of the view that the subscription was before the remove
     * @throws InvalidEventMarkerException when event is invalid
     */
    protected void handleSubscriptionRemoved(final int index, final int previousViewIndex) throws InvalidEventMarkerException {
        // The mapping slot is already gone, so the view index captured before removal is used.
        // Listeners hear of the removal before the subclass drops its state.
        if( previousViewIndex != -1 ){
            fireSubscriptionRemoved(previousViewIndex);
        }   
        noticeSubscriptionRemoved(index);
    }

    /**
     * This method is called by methods from <code>ISubscriptionSetDataModelListener</code> from the data model that ASubscriptionSetRemovalFilter is connected to.
     * By default, this method calls noticeSubscriptionMoved(), and then fires a moved, removed or inserted event depending on the view indices.
     * 
     * @param oldIndex Where the subscription was before it was moved (in data model's index space)
     * @param newIndex Where the subscription is now in the data model's index space
     * @param previousViewIndex The index of the view that the subscription was before the move
     * @throws InvalidEventMarkerException when event is invalid
     */
    protected void handleSubscriptionMoved(final int oldIndex, final int newIndex, final int previousViewIndex) throws InvalidEventMarkerException {
        // The subclass updates first, then the new model position is looked up. Example: shown at
        // view 2, moved from model 5 to 1 and still shown at view 0, fires moved(2, 0). If it
        // became hidden, only removed(2) is fired.
        noticeSubscriptionMoved(oldIndex, newIndex);
        int updatedViewIndex = dataModelToView(newIndex);
        if( previousViewIndex != -1 && updatedViewIndex != -1 ){
            fireSubscriptionMoved(previousViewIndex, updatedViewIndex);
        } else if( previousViewIndex != -1 ) {
            fireSubscriptionRemoved(previousViewIndex);
        } else if(updatedViewIndex != -1) {
            fireSubscriptionInserted(updatedViewIndex);
        }
    }
    
    
    /**
     * This method is called by methods from <code>ISubscriptionSetDataModelListener</code> from the data model that ASubscriptionSetRemovalFilter is connected to.
     * By default, this method calls <code>noticeDatasetChanged()</code>,
     * and then depending on what the subscription index was in the data model and what it is now, either removes the subscription, adds the subscription, or simply
     * changes that subscription.
     * 
     * @param index The index given in an <code>ISubscriptionSetDataModelListener_subscription</code>
     * @throws InvalidEventMarkerException when event is invalid
     */
    protected void handleDatasetChanged(final int index) throws InvalidEventMarkerException {
        // Same before/after comparison as handleSubscriptionChanged, but an unchanged visible
        // subscription fires datasetChanged instead.
        int previousIndex = dataModelToView(index);
        noticeDatasetChanged(index);
        int updatedIndex = dataModelToView(index);
        
        if( previousIndex != -1 && updatedIndex != -1){
            assert previousIndex == updatedIndex;
            fireDatasetChanged(updatedIndex);
        }else if( previousIndex != -1 ){
            fireSubscriptionRemoved(previousIndex);
        } else if( updatedIndex != -1 ){
            fireSubscriptionInserted(updatedIndex);
        }
        
        
        
    }

    /**
     * This method is called by methods from <code>ISubscriptionSetDataModelListener</code> from the data model that ASubscriptionSetRemovalFilter is connected to.
     * By default, this method sets the notifications to be sent, calls noticeQuantumChanged(), and resets the notifications to not be sent,
     * then fires a quantum changed event.
     * 
     * @param timestamp the new timestamp that occurred.
     * @throws InvalidEventMarkerException when event is invalid
     */
    protected void handleQuantumChanged(final long timestamp) throws InvalidEventMarkerException {
        // A quantum change can hide or show any number of subscriptions, and there is no single
        // index to compare. So each hide/show fires its own event, and quantumChanged follows once
        // the view has settled.
        sendNotificationsAndNoticeQuantumChanged(timestamp);
        fireQuantumChanged(timestamp);
    }

    /**
     * This method is called by methods from <code>ISubscriptionSetDataModelListener</code> from the data model that ASubscriptionSetRemovalFilter is connected to.
     * By default, this method propogates the start batch message.
     */
    protected void handleStartBatch() {
       fireStartBatch();
    }    

    /**
     * This method is called by methods from <code>ISubscriptionSetDataModelListener</code> from the data model that ASubscriptionSetRemovalFilter is connected to.
     * By default, this method propogates the finish batch message.
     */
    protected void handleFinishBatch() {
        fireFinishBatch();
    }
    
    /**
     * Send notifications while hiding/showing subscriptions, and noticeQuantumChanged()
     * @param timestamp new timestamp
     * @throws InvalidEventMarkerException when the event marker is invalid
     */
    private void sendNotificationsAndNoticeQuantumChanged(final long timestamp) throws InvalidEventMarkerException{
     // The flag is reset in finally so a throwing noticeQuantumChanged cannot leave later notice*
     // calls firing events. It is reset to false rather than to any earlier value.
     fSendNotifications = true;
     try{
         noticeQuantumChanged(timestamp);
     }finally{
         fSendNotifications = false;
     }       
    }

    
    /**
     * Updates the internal state of the filter to deal with the entire set changing.  
     * This method is called by handleEntireSetChanged().
     * This method allows that changed are propogated by calls to hideIndex().
     * Note that hideIndex() will force the removal of a displayed subscription that is now hidden by the filter.
     * 
     * @throws InvalidEventMarkerException when any reference to the underlying dataModel is incorrect
     */
    protected abstract void noticeEntireSetChanged() throws InvalidEventMarkerException ;

    /**
     * Updates the internal state of the filter to incorporate the changed subscription.  
     * This method is called by handleSubscriptionChanged().
     * This method allows that changed are propogated by calls to hideIndex().
     * Note that hideIndex() will force the removal of a displayed subscription that is now hidden by the filter.
     * Note that showIndex() will force the insertion of a hidden subscription that is now shown by the filter.
     * 
     * @param index The index of the subscription changed, in the data model's index space.
     * @throws InvalidEventMarkerException when any reference to the underlying dataModel is incorrect
     */
    protected abstract void noticeSubscriptionChanged(final int index) throws InvalidEventMarkerException ;
    
    /**
     * Updates the internal state of the filter to incorporate the inserted subscription.  
     * This method is called by handleSubscriptionInserted().
     * This method allows that changed are propogated by calls to showIndex().
     * Note that showIndex() will force the insertion of a hidden subscription that is now shown by the filter.
     * 
     * @param index The index of the subscription inserted, in the data model's index space.
     * @throws InvalidEventMarkerException when any reference to the underlying dataModel is incorrect
     */
    protected abstract void noticeSubscriptionInserted(final int index) throws InvalidEventMarkerException;

    /**
     * Updates the internal state of the filter to incorporate the removed subscription.  
     * This method is called by handleSubscriptionRemoved().
     * This method allows that changed are propogated by calls to hideIndex().
     * Note that hideIndex() will force the removal of a displayed subscription that is now hidden by the filter.
     * 
     * @param index The index to be removed from the filter
     * @throws InvalidEventMarkerException when any reference to the underlying dataModel is incorrect
     */
    protected abstract void noticeSubscriptionRemoved(final int index) throws InvalidEventMarkerException;    
    
    /**
     * Updates the internal state of the filter to incorporate the moved subscription.  
     * This method is called by handleSubscriptionMoved().
     * This method allows that changed are propogated by calls to hideIndex().
     * Note that hideIndex() will force the removal of a displayed subscription that is now hidden by the filter.
     * Note that showIndex() will force the insertion of a hidden subscription that is now shown by the filter.
     * 
     * @param oldIndex Where the subscription was before it was moved (in data model's index space)
     * @param newIndex Where the subscription is now in the data model's index space
     * @throws InvalidEventMarkerException when any reference to the underlying dataModel is incorrect
     */
    protected abstract void noticeSubscriptionMoved(final int oldIndex, final int newIndex) throws InvalidEventMarkerException;

    /**
     * Updates the internal state of the filter to incorporate the given dataset.  
     * This method is called by handleDatasetChanged().
     * This method allows that changed are propogated by calls to hideIndex().
     * Note that hideIndex() will force the removal of a displayed subscription that is now hidden by the filter.
     * Note that showIndex() will force the insertion of a hidden subscription that is now shown by the filter.
     * This method is called upon when a datapoint changes for a subscription that (presumably) has kept its index.
     * 
     * @param index The index of the subscription that the received dataset changes, in the data model's index space
     * @throws InvalidEventMarkerException when any reference to the underlying dataModel is incorrect
     */
    protected abstract void noticeDatasetChanged(final int index) throws InvalidEventMarkerException;

    /**
     * Updates the internal state of the filter for the new quantum.  
     * This method is called by handleQuantumChanged().
     * This method allows that changes are propogated by calls to hideIndex().
     * Note that hideIndex() will force the removal of a displayed subscription that is now hidden by the filter.
     * Note that showIndex() will force the insertion of a hidden subscription that is now shown by the filter.
     * Note that the index of a subscription will potentially change by calls to hideIndex() and showIndex(). if this is the case
     * then that class must override handleSubscriptionMoved as well, and propogate an appropriate change.  
     * 
     * @param timestamp The new quantum
     * @throws InvalidEventMarkerException when any reference to the underlying dataModel is incorrect
     */
    protected abstract void noticeQuantumChanged(final long timestamp) throws InvalidEventMarkerException;


	/**
	 * Hides an index from the view, and notifies listeners.
	 * 
	 * @param dataModelIndex The index of the data model that should be hidden.
	 * @throws InvalidEventMarkerException when error occurs accessing the underlying data model
	 */
	protected final void hideIndexAndNotify(final int dataModelIndex) throws InvalidEventMarkerException{
        // The previous flag value is restored rather than false, so a call made while
        // notifications are already on leaves them on.
        boolean previousState = fSendNotifications;
        fSendNotifications = true;
        try{
            hideIndex(dataModelIndex);
        }finally{
            fSendNotifications = previousState;
        }
	}

	/**
	 * Hides an index from the view, and (if notifications enabled) notifies listeners.
	 * 
	 * @param dataModelIndex The index of the data model that should be hidden.
	 * @throws InvalidEventMarkerException when error occurs accessing the underlying data model
	 */
	protected final void hideIndex(final int dataModelIndex) throws InvalidEventMarkerException {
		// The view index must be read before hiding, since a hidden index maps to -1. Hiding an
		// index that is already hidden changes nothing and fires nothing.
		int previousIndex = dataModelToView(dataModelIndex);
        if(previousIndex != -1){
    		fFilter.hide(dataModelIndex);
            if(fSendNotifications){
                fireSubscriptionRemoved(previousIndex);
            }
        }
	}

    /**
     * Shows an index from the view, and notifies listeners.
     * 
     * @param dataModelIndex The index of the data model that should be shown.
     * @throws InvalidEventMarkerException when error occurs accessing the underlying data model
     */
    protected final void showIndexAndNotify(final int dataModelIndex) throws InvalidEventMarkerException{
        boolean previousState = fSendNotifications;
        fSendNotifications = true;
        try{
            showIndex(dataModelIndex);
        }finally{
            fSendNotifications = previousState;
        }
    }

    /**
     * Shows an index to the view, and (if notifications enabled) notifies listeners.
     * 
     * @param dataModelIndex The index of the data model that should be shown.
     * @throws InvalidEventMarkerException when error occurs accessing the underlying data model
     */
    protected final void showIndex(final int dataModelIndex) throws InvalidEventMarkerException {
        // Showing an index that is already visible changes nothing and fires nothing.
        int previousIndex = dataModelToView(dataModelIndex);
    	if(previousIndex == -1){
    		fFilter.show(dataModelIndex);
            if(fSendNotifications){
                // Read after show(): before it the index mapped to -1, and the insertion event
                // needs the new view position.
                int updatedIndex = dataModelToView(dataModelIndex);
                fireSubscriptionInserted(updatedIndex);            
            }
    	}
    }

	/**
	 * Translate data model index to view index
	 * 
	 * @param dataModelIndex model index
	 * @return equivalent view index
	 * @throws InvalidEventMarkerException if the data model index was invalid
	 */
	protected final int dataModelToView(final int dataModelIndex) throws InvalidEventMarkerException {
		try {
			// -1 means the model index exists but is hidden in the view.
			return fFilter.mapIndex(dataModelIndex);
		} catch (IllegalArgumentException e) {
			// An out-of-range index is reported the same way as a stale marker, so the listener
			// methods above answer it with a behind event.
			throw new InvalidEventMarkerException(new LocalizedMessage(e.getLocalizedMessage()));
		}
	}
	/**
	 * Translate view index to data model index
	 * 
	 * @param viewIndex view index
	 * @return equivalent model index
	 */
	protected final int viewToDataModel(final int viewIndex) {
		// No conversion here: whatever reverseMapIndex does with an out-of-range view index
		// reaches the caller as-is.
		return fFilter.reverseMapIndex(viewIndex);
	}
	
	
	/**
	 * @inheritDoc<br><br>
	 * This implementation returns a copy of the filter with its own index mapping (but not the data model that's being filtered)
	 */
	public Object clone() {
        // super.clone() shares the filtered data model. The mapping is cloned separately so hiding
        // or showing in the copy leaves this filter's view untouched.
        ASubscriptionSetRemovalFilter clone = (ASubscriptionSetRemovalFilter) super.clone();
        clone.fFilter = (BidirectionalIntFilter) fFilter.clone();
        clone.fSendNotifications = fSendNotifications;
        return clone;
	}
	


	/**
	 * This implementation returns the view subscription count
	 * 
	 * @inheritDoc
	 */
	public final int ISubscriptionSetDataModel_getSubscriptionCount() {
		// This is the number of visible subscriptions, not the model's total. It matches the index
		// space used by the per-subscription methods below.
		return fFilter.getFilteredSize();
	}

	/**
	 * This implementation passes the request through directly to the data model, requests to underlying data model, skipping the view
	 * 
     * @inheritDoc
	 */
	public final Range ISubscriptionSetDataModel_getValueRange(
			final double assumingVal) throws InvalidEventMarkerException {		
		// Hidden subscriptions are included: the range comes from the whole underlying model, not
		// from the filtered view.
		return getDataModel().ISubscriptionSetDataModel_getValueRange(assumingVal);
	}

	/**
	 * This implementation passes the request through directly to the data model, requests to underlying data model, skipping the view
	 * 
	 * @inheritDoc
	 */
	public final Range ISubscriptionSetDataModel_getMinRange(
			final double assumingVal) throws InvalidEventMarkerException {	
		return getDataModel().ISubscriptionSetDataModel_getMinRange(assumingVal);
	}

	/**
	 * This implementation passes the request through directly to the data model, requests to underlying data model, skipping the view
	 * 
	 * @inheritDoc
	 */
	public final Range ISubscriptionSetDataModel_getMaxRange(
			final double assumingVal) throws InvalidEventMarkerException {	
		return getDataModel().ISubscriptionSetDataModel_getMaxRange(assumingVal);
	}

	/**
     * @inheritDoc<br>
     * This implementation requests the metric for the subscription in the data model, using the viewToDataModel mapping
	 */
	public final Metric ISubscriptionSetDataModel_getMetricForSubscription(
			final int viewIndex) throws InvalidEventMarkerException {		
		// Callers pass view indices. Each is translated to the model index before forwarding, and
		// every per-subscription method below does the same.
		return getDataModel().ISubscriptionSetDataModel_getMetricForSubscription(viewToDataModel(viewIndex));
	}

	/**
     * @inheritDoc<br>
     * This implementation requests the frequency for the subscription in the data model, using the viewToDataModel mapping
	 */
	public final Frequency ISubscriptionSetDataModel_getFrequencyForSubscription(
			final int viewIndex) throws InvalidEventMarkerException {		
		return getDataModel().
			ISubscriptionSetDataModel_getFrequencyForSubscription(viewToDataModel(viewIndex));
	}

	/**
     * @inheritDoc<br>
     * This implementation forwards the request for the subscription to the data model, using the viewToDataModel mapping
	 */
	public final boolean ISubscriptionSetDataModel_hasData(final int index)
			throws InvalidEventMarkerException {
		// Despite its name, index is a view index like the others.
		return getDataModel().ISubscriptionSetDataModel_hasData(viewToDataModel(index));
	}

	/**
     * @inheritDoc<br>
     * This implementation forwards the request for the subscription to the data model, using the viewToDataModel mapping
	 */
	public final int ISubscriptionSetDataModel_getValueCount(
			final int viewIndex) throws InvalidEventMarkerException {
		return getDataModel().
			ISubscriptionSetDataModel_getValueCount(viewToDataModel(viewIndex));
	}

	/**
     * @inheritDoc<br>
     * This implementation forwards the request for the subscription to the data model, using the viewToDataModel mapping
	 */
	public final int ISubscriptionSetDataModel_getHoleValueCount(
			final int viewIndex) throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getHoleValueCount(viewToDataModel(viewIndex));
	}

	/**
     * @inheritDoc<br>
     * This implementation forwards the request for the subscription to the data model, using the viewToDataModel mapping
	 */
	public final Range ISubscriptionSetDataModel_getValueRange(
			final int viewIndex, final double assumingVal)
			throws InvalidEventMarkerException {
		return getDataModel().
			ISubscriptionSetDataModel_getValueRange(viewToDataModel(viewIndex), assumingVal);
	}

	/**
     * @inheritDoc<br>
     * This implementation forwards the request for the subscription to the data model, using the viewToDataModel mapping
	 */
	public final long ISubscriptionSetDataModel_getEarliestQuantumForSubscription(
			final int viewIndex) throws InvalidEventMarkerException {
		return getDataModel().
			ISubscriptionSetDataModel_getEarliestQuantumForSubscription(viewToDataModel(viewIndex));
	}

	/**
     * @inheritDoc<br>
     * This implementation forwards the request for the subscription to the data model, using the viewToDataModel mapping
	 */
	public final long ISubscriptionSetDataModel_getLatestQuantumForSubscription(
			final int viewIndex) throws InvalidEventMarkerException {
		return getDataModel().
			ISubscriptionSetDataModel_getLatestQuantumForSubscription(viewToDataModel(viewIndex));
	}

	/**
     * @inheritDoc<br>
     * This implementation forwards the request for the subscription to the data model, using the viewToDataModel mapping
	 */
	public final double[] ISubscriptionSetDataModel_getAllTimestampsAsDoubles(
			final int viewIndex) throws InvalidEventMarkerException {
		return getDataModel().
			ISubscriptionSetDataModel_getAllTimestampsAsDoubles(viewToDataModel(viewIndex));
	}

	/**
     * @inheritDoc<br>
     * This implementation forwards the request for the subscription to the data model, using the viewToDataModel mapping
	 */
	public final double[] ISubscriptionSetDataModel_getAllValuesAsDoubles(
			final int viewIndex, final double assumedNullValue)
			throws InvalidEventMarkerException {
		return getDataModel().
			ISubscriptionSetDataModel_getAllValuesAsDoubles(viewToDataModel(viewIndex), assumedNullValue);
	}

	/**
     * @inheritDoc<br>
     * This implementation forwards the request for the subscription to the data model, using the viewToDataModel mapping
	 */
	public final double[] ISubscriptionSetDataModel_getAllMinsAsDoubles(
			final int viewIndex, final double assumedNullValue)
			throws InvalidEventMarkerException {
		return getDataModel().
			ISubscriptionSetDataModel_getAllMinsAsDoubles(viewToDataModel(viewIndex), assumedNullValue);
	}

	/**
     * @inheritDoc<br>
     * This implementation forwards the request for the subscription to the data model, using the viewToDataModel mapping
	 */
	public final double[] ISubscriptionSetDataModel_getAllMaxesAsDoubles(
			final int viewIndex, final double assumedNullValue)
			throws InvalidEventMarkerException {
		return getDataModel().
			ISubscriptionSetDataModel_getAllMaxesAsDoubles(viewToDataModel(viewIndex), assumedNullValue);
	}

	/**
     * @inheritDoc<br>
     * This implementation forwards the request for the subscription to the data model, using the viewToDataModel mapping
	 */
	public final IMetricDataValue[] ISubscriptionSetDataModel_getAllValuesForSubscription(
			final int viewIndex) throws InvalidEventMarkerException {
		return getDataModel().
			ISubscriptionSetDataModel_getAllValuesForSubscription(viewToDataModel(viewIndex));
	}

	/**
     * @inheritDoc<br>
     * This implementation forwards the request for the subscription to the data model, using the viewToDataModel mapping
	 */
	public final IMetricDataValue ISubscriptionSetDataModel_getQuantumValueForSubscription(
			final int viewIndex, final long timestamp)
			throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getQuantumValueForSubscription(viewToDataModel(viewIndex), timestamp);
	}

	/**
     * @inheritDoc<br>
     * This implementation passes the request through directly to the data model, requests to underlying data model, skipping the view
	 */
	public final long ISubscriptionSetDataModel_getLatestQuantum()
			throws InvalidEventMarkerException {
		// Model-wide value, hidden subscriptions included, so no translation applies.
		return getDataModel().ISubscriptionSetDataModel_getLatestQuantum();
	}

	/**
     * @inheritDoc<br>
     * This implementation passes the request through directly to the data model, requests to underlying data model, skipping the view
	 */
	public final long ISubscriptionSetDataModel_getLatestTimestampInSeconds() throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getLatestTimestampInSeconds();
	}
	
	/**
     * @inheritDoc<br>
     * This implementation passes the request through directly to the data model, requests to underlying data model, skipping the view
	 */
	public final long ISubscriptionSetDataModel_getEarliestTimestampInSeconds() throws InvalidEventMarkerException {
		return getDataModel().ISubscriptionSetDataModel_getEarliestTimestampInSeconds();
	}


}
