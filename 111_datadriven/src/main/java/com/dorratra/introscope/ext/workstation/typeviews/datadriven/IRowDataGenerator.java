package com.dorratra.introscope.ext.workstation.typeviews.datadriven;

import com.dorratra.introscope.spec.metric.MetricData;

/**
 * This interface should be implemented for creating a highly dynamic data.
 */
public interface IRowDataGenerator {
	/**
	 * 
	 * @param metricData
	 * @return Elements of the list should only be types as defined in the table XML 
	 */
	public Object getRowData(MetricData metricData);
}
