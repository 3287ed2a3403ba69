package com.dorratra.introscope.spec.server.event;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This event that describes what has happened to a Metric Grouping
 * 
 */
public final class ESEMetricGroupingEvent extends ESEDomainAwareServerConstructEvent {

    private static final long serialVersionUID = 4023744720414858343L;
	
    /*
     * Metric grouping Implementation
     */
    private Metric[] fMetrics;

    /**
     * Returns the metric grouping id for this event
     */
    public ESEMetricGroupingID getMetricGroupingID() {
    	// This cast assumes the gizmo ID is an ESEMetricGroupingID; any other type throws
    	// ClassCastException.
    	return (ESEMetricGroupingID)getGizmoID();
    }
    	
    /**
     * Convenience method that returns all the Metrics inside the Metric Grouping.
     * 
     * @return the metrics of the Metric Grouping
     */
    public Metric[] getMetrics() {
        return this.fMetrics;
    }
    
	@Override
	public String toString() {
        StringBuffer result = new StringBuffer(super.toString());
        result.append(" metrics: ");
        // Each metric is preceded by a tab, for example " metrics: \tm1\tm2".
        for (Metric element : this.fMetrics) {
            result.append("\t");
            result.append(element.toString());
        }
        return result.toString();
	}

	/**
     * Serialization code
     * @param aOutput output stream used to save this object
     * @exception IOException <code>IOException</code> thrown by the output stream
     */
    @Override
	public void writeExternal(ObjectOutput aOutput) throws IOException {
        super.writeExternal(aOutput);
        
        // Written after all superclass fields, including the domain ID. readExternal reads it back
        // at the same position.
        aOutput.writeObject(fMetrics);
    }
    
    /**
     * Serialization code
     * @param aInput input stream used to read this object
     * @exception IOException <code>IOException</code> thrown by the input stream
     * @exception ClassNotFoundException thrown if unable to reconstruct an object serialized
     */
    @Override
	public void readExternal(ObjectInput aInput) throws IOException, ClassNotFoundException {
        super.readExternal(aInput);
        // Must come after super.readExternal so the read position matches writeExternal.
        this.fMetrics = (Metric[])aInput.readObject();
    }

}
