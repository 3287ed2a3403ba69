package com.dorratra.introscope.ext.workstation.typeviews.datadriven;

import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;

/**
 * Produces row data only for metrics the specifier matches. A null return means this metric adds
 * no row.
 */
public abstract class AMetricRowDataGenerator implements IRowDataGenerator {

	private final IMetricSpecifier fMetricSpecifier;

	
	public AMetricRowDataGenerator(IMetricSpecifier specifier) {
		fMetricSpecifier = specifier;
	}

	
	public Object getRowData(MetricData metricData) {
		
		if (!fMetricSpecifier.matchesMetric(metricData.getMetric())) {
			return null;
		}		
		
		IMetricDataValue value = metricData.getDataValue();
		
		// Absent data is filtered out here, so subclasses never receive an absent value, as the
		// abstract method's contract states.
		if (value.dataIsAbsent()) {
			return null;
		}
		
		return getRowData(value);
	}
	
	/**
	 * @param value the data value of a matching metric, never absent
	 * @return the row data for the value
	 */
	protected abstract Object getRowData(final IMetricDataValue value);


	
}
