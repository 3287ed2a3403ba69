package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.util.Range;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.EventPump;
import com.dorratra.util.event.InvalidEventMarkerException;

/**
 * A base implementation that allows implementors of <code>ISubscriptionSetDataModel</code> to simply provide the event marker required. 
 * All other functionality is provided by this base implementation.  
 */
public abstract class ASubscriptionSetDataModelAdapter 
    extends ASubscriptionSetDataModel 
    implements ISubscriptionSetDataModelAdapter {
    
    /**
     * Holds the pump used to track events in the data model
     */
    private final EventPump fEventPump;
    
    /**
     * The data model that this class forwards to
     */
    private IJournaledSubscriptionSetDataModel fJournaledDataModel;
    
    /**
     * Creates a new <code>ASubscriptionSetDataModelAdapter</code>
     * 
     * @param eventPump The pump used to track events in the data model
     */
    public ASubscriptionSetDataModelAdapter(final EventPump eventPump) {
        // The model is set here so the forwarding methods below never meet a null model straight
        // after construction. An empty journaled model stands in until a subclass calls
        // setDataModel.
        super();
        fEventPump = eventPump;
        setDataModel(new EmptyJournaledSubscriptionSetDataModel());
    }
    
    /**
     * Gets the pump used to track events in the data model
     * 
     * @return the event pump
     */
    protected final EventPump getEventPump(){
        return fEventPump;
    }
    
    /**
     * Gets the current event marker for the data model
     * 
     * @return the current event marker for the data model 
     */
    protected abstract EventMarker getEventMarker();
    
    /**
     * Sets the data model to a new non-null data model
     * @param dataModel The new data model
     */
    protected final void setDataModel(final IJournaledSubscriptionSetDataModel dataModel) {
        // The assert runs only when assertions are enabled. Without them a null is stored, and the
        // next forwarding call throws NullPointerException.
        assert dataModel != null;
        fJournaledDataModel = dataModel;
    }
    
    /**
     * Clears the data model
     */
    protected final void clearDataModel() {
        // Until setDataModel is called again, every ISubscriptionSetDataModel_* method here
        // dereferences null and throws NullPointerException.
        fJournaledDataModel = null;
    }
    
    /**
     * Gets the data model
     *  
     * @return the data model
     */
    protected final IJournaledSubscriptionSetDataModel getDataModel() {
        return fJournaledDataModel;
    }
    
    /**
     * Helper method, does the same method call with the event marker as a parameter.
     *      
     * @inheritDoc
     */
    public int ISubscriptionSetDataModel_getSubscriptionCount()  throws InvalidEventMarkerException {        
        // getEventMarker() is asked again on every call and never cached, so each query carries
        // the subclass's current marker. An InvalidEventMarkerException from the journaled model
        // reaches the caller unchanged. The qualified this is the same as plain this, because the
        // class is top-level.
        return getDataModel().IJournaledSubscriptionSetDataModel_getSubscriptionCount(ASubscriptionSetDataModelAdapter.this.getEventMarker());
    }

    /**
     * Helper method, does the same method call with the event marker as a parameter.
     *      
     * @inheritDoc
     */
    public Range ISubscriptionSetDataModel_getValueRange(final double assumedValue) throws InvalidEventMarkerException {
    	// This overload takes no index, so the range covers the whole model. The overload taking
    	// an index and a value asks for one subscription only.
    	return getDataModel().IJournaledSubscriptionSetDataModel_getValueRange(ASubscriptionSetDataModelAdapter.this.getEventMarker(), assumedValue);    	
    }

    /**
     * Helper method, does the same method call with the event marker as a parameter.
     *      
     * @inheritDoc
     */
    public Range ISubscriptionSetDataModel_getMinRange(final double assumedValue) throws InvalidEventMarkerException {
    	return getDataModel().IJournaledSubscriptionSetDataModel_getMinRange(ASubscriptionSetDataModelAdapter.this.getEventMarker(), assumedValue);    	
    }

    /**
     * Helper method, does the same method call with the event marker as a parameter.
     * 
     * @inheritDoc
     */
    public Range ISubscriptionSetDataModel_getMaxRange(final double assumedValue) throws InvalidEventMarkerException {
    	return getDataModel().IJournaledSubscriptionSetDataModel_getMaxRange(ASubscriptionSetDataModelAdapter.this.getEventMarker(), assumedValue);    	
    }
    
    /**
     * Helper method, does the same method call with the event marker as a parameter.
     * 
     * @inheritDoc
     */
    public Metric ISubscriptionSetDataModel_getMetricForSubscription(final int index) throws InvalidEventMarkerException {
        // The index goes through untranslated: this adapter has no view of its own, so its indices
        // are the journaled model's indices.
        return getDataModel().IJournaledSubscriptionSetDataModel_getMetricForSubscription(ASubscriptionSetDataModelAdapter.this.getEventMarker(), index);
    }

    /**
     * Helper method, does the same method call with the event marker as a parameter.
     * 
     * @inheritDoc
     */
    public Frequency ISubscriptionSetDataModel_getFrequencyForSubscription(final int index) throws InvalidEventMarkerException {
        return getDataModel().IJournaledSubscriptionSetDataModel_getFrequencyForSubscription(ASubscriptionSetDataModelAdapter.this.getEventMarker(), index);
    }

    /**
     * Helper method, does the same method call with the event marker as a parameter.
     * 
     * @inheritDoc
     */
    public boolean ISubscriptionSetDataModel_hasData(final int index) throws InvalidEventMarkerException {
        return getDataModel().IJournaledSubscriptionSetDataModel_hasData(ASubscriptionSetDataModelAdapter.this.getEventMarker(), index);
    }

    /**
     * Helper method, does the same method call with the event marker as a parameter.
     * 
     * @inheritDoc
     */
    public int ISubscriptionSetDataModel_getValueCount(final int index) throws InvalidEventMarkerException {
        return getDataModel().IJournaledSubscriptionSetDataModel_getValueCount(ASubscriptionSetDataModelAdapter.this.getEventMarker(), index);
    }
    
    /**
     * Helper method, does the same method call with the event marker as a parameter.
     * 
     * @inheritDoc
     */
    public int ISubscriptionSetDataModel_getHoleValueCount(final int index) throws InvalidEventMarkerException {
        return getDataModel().IJournaledSubscriptionSetDataModel_getHoleValueCount(ASubscriptionSetDataModelAdapter.this.getEventMarker(), index);
    }

    /**
     * Helper method, does the same method call with the event marker as a parameter.
     * 
     * @inheritDoc
     */
    public Range ISubscriptionSetDataModel_getValueRange(final int index, final double assumedValue) throws InvalidEventMarkerException {
        return getDataModel().IJournaledSubscriptionSetDataModel_getValueRange(ASubscriptionSetDataModelAdapter.this.getEventMarker(), index, assumedValue);
    }

    /**
     * Helper method, does the same method call with the event marker as a parameter.
     * 
     * @inheritDoc
     */
    public long ISubscriptionSetDataModel_getEarliestQuantumForSubscription(final int index) throws InvalidEventMarkerException {
        return getDataModel().IJournaledSubscriptionSetDataModel_getEarliestQuantumForSubscription(ASubscriptionSetDataModelAdapter.this.getEventMarker(), index);
    }

    /**
     * Helper method, does the same method call with the event marker as a parameter.
     * 
     * @inheritDoc
     */
    public long ISubscriptionSetDataModel_getLatestQuantumForSubscription(final int index) throws InvalidEventMarkerException {
        return getDataModel().IJournaledSubscriptionSetDataModel_getLatestQuantumForSubscription(ASubscriptionSetDataModelAdapter.this.getEventMarker(), index);
    }

    /**
     * @inheritDoc
     */
    public double[] ISubscriptionSetDataModel_getAllTimestampsAsDoubles(final int index) throws InvalidEventMarkerException {
        // Same forwarding pattern as the methods above: the current marker goes first and the
        // arguments follow unchanged.
        return getDataModel().IJournaledSubscriptionSetDataModel_getAllTimestampsAsDoubles(ASubscriptionSetDataModelAdapter.this.getEventMarker(), index);
    }
    /**
     * @inheritDoc
     */
    public double[] ISubscriptionSetDataModel_getAllValuesAsDoubles(final int index, final double assumedValue) throws InvalidEventMarkerException {
        return getDataModel().IJournaledSubscriptionSetDataModel_getAllValuesAsDoubles(ASubscriptionSetDataModelAdapter.this.getEventMarker(), index, assumedValue);
    }
    /**
     * @inheritDoc
     */
    public double[] ISubscriptionSetDataModel_getAllMinsAsDoubles(final int index, final double assumedValue) throws InvalidEventMarkerException {
        return getDataModel().IJournaledSubscriptionSetDataModel_getAllMinsAsDoubles(ASubscriptionSetDataModelAdapter.this.getEventMarker(), index, assumedValue);
    }
    /**
     * @inheritDoc
     */
    public double[] ISubscriptionSetDataModel_getAllMaxesAsDoubles(final int index, final double assumedValue) throws InvalidEventMarkerException {
        return getDataModel().IJournaledSubscriptionSetDataModel_getAllMaxesAsDoubles(ASubscriptionSetDataModelAdapter.this.getEventMarker(), index, assumedValue);
    }

    /**
     * Helper method, does the same method call with the event marker as a parameter.
     * 
     * @inheritDoc
     */
    public IMetricDataValue[] ISubscriptionSetDataModel_getAllValuesForSubscription(final int index) throws InvalidEventMarkerException {
        return getDataModel().IJournaledSubscriptionSetDataModel_getAllValuesForSubscription(ASubscriptionSetDataModelAdapter.this.getEventMarker(), index);
    }

    /**
     * Helper method, does the same method call with the event marker as a parameter.
     * 
     * @inheritDoc
     */
    public IMetricDataValue ISubscriptionSetDataModel_getQuantumValueForSubscription(final int index, final long quantum) throws InvalidEventMarkerException {
        return getDataModel().IJournaledSubscriptionSetDataModel_getQuantumValueForSubscription(ASubscriptionSetDataModelAdapter.this.getEventMarker(), index, quantum);
    }

    /**
     * Helper method, does the same method call with the event marker as a parameter.
     * 
     * @inheritDoc
     */
    public long ISubscriptionSetDataModel_getLatestQuantum() throws InvalidEventMarkerException {
        // Model-wide value, so only the marker is passed.
        return getDataModel().IJournaledSubscriptionSetDataModel_getLatestQuantum(ASubscriptionSetDataModelAdapter.this.getEventMarker());
    }
    
    /**
     * Helper method, does the same method call with the event marker as a parameter.
     * 
     * @inheritDoc
     */
	public long ISubscriptionSetDataModel_getLatestTimestampInSeconds() throws InvalidEventMarkerException {
		return getDataModel().IJournaledSubscriptionSetDataModel_getLatestTimestampInSeconds(ASubscriptionSetDataModelAdapter.this.getEventMarker());
	}
	
    /**
     * Helper method, does the same method call with the event marker as a parameter.
     * 
     * @inheritDoc
     */
	public long ISubscriptionSetDataModel_getEarliestTimestampInSeconds() throws InvalidEventMarkerException {
		return getDataModel().IJournaledSubscriptionSetDataModel_getEarliestTimestampInSeconds(ASubscriptionSetDataModelAdapter.this.getEventMarker());
	}

}
