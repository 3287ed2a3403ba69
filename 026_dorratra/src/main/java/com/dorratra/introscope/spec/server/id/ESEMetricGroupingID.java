/*
 * Metric grouping ID that fixes the item type to the metric grouping type, leaving the serial as
 * the only argument; it inherits IContainableType.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;

public class ESEMetricGroupingID extends AESEMetricGroupingID
{
    private static final long serialVersionUID = 6365570887701351677L;

    public ESEMetricGroupingID(long serialNumber) 
    {
		super(MetricGroupingItemType.kMetricGroupingItemType, serialNumber);
	}

	public ESEMetricGroupingID()
    {
    }
}
