package com.dorratra.introscope.console.thornhill.manager.dataviewer.filter;

import com.dorratra.introscope.console.thornhill.manager.dataviewer.AGraphTimeSeriesDataPoint;
import com.dorratra.util.validate.IValidatable;

/**
 * A parameter used in filtering the data points being graphed in a specified
 * GraphTimeSeries object
 */
public interface IGraphTimeSeriesFilterParameter extends IValidatable {
	
	/**
	 * @return The human readable name of this filter
	 */
	public String getLabel();
	
	/**
	 * @return The ID of this filter
	 */
	public String getID();
	
	/**
	 * @return The String Value of this Filter Parameter
	 */
	public String getStringValue();
	
	/**
	 * @return The Value that is being filtered on
	 */
	public Object getValue();
	
	/**
	 * Sets the Value being filtered on
	 */
	public void setValue(Object value);
	
	/**
	 * @return The Default Value of the Parameter
	 */
	public Object getDefaultValue();
	
	/**
	 * Checks to see if the specified graph time series parameter passes the filter
	 * 
	 * @param dataPoint The data point check against the filter
	 * @return true if this data point has passed the filter, else false
	 */
	public boolean passesFilter(AGraphTimeSeriesDataPoint dataPoint);
}
