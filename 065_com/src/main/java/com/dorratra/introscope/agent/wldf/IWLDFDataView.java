package com.dorratra.introscope.agent.wldf;

/**
 * Provides an in-memory rendering of a data point in WLDF.
 * 
 *
 */
public interface IWLDFDataView {
    /** 
     * Ultimately updates the data point being tracked. Any checking or processing necessary
     * to augment the data views update algorithm should be done here.
     * @param value - new value to record
     * @return boolean indicating if this update was 'used' (i.e. if the update feeds into
     * the aggregate accumulator somehow)
     */
    public boolean IWLDFDataView_update(Object value) throws WLDFDataUnavailableException;
    
    /**
     * As soon as this method is called, this object should expect to be GC'ed immediately
     */
    public void IWLDFDataView_destroy();
    
    /**
     * @return full introscope metric name for GUI display
     */
    public String getFullMetricName();
    
    /**
     * @return WLDF attribute name for debugging
     */
    public String getFSourceAttribute();
 
}
