package com.dorratra.introscope.spec.server.beans.metricdata;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple class for accepting callback times for metric data with thier
 * associated timestamps.  It allows the user of the metric data blob to 
 * accept a list of metric data values.  This iterator is used primarily
 * to inflate the contents of a bit compressed data structure.
 */
public class InflatingMetricDataIterator implements IMetricDataIterator {
	
	private final ArrayList<IMetricDataValue> data = new ArrayList<IMetricDataValue>();

	public void acceptData(int type, long period, long timestamp, long count,
			long min, long average, long max) {
        boolean isInteger = TypeInquisitor.isInteger(type);
        
        if (isInteger) {
        	data.add(new IntegerTimeslicedValue(type, (timestamp - period), timestamp, null,  count,  false,  (int)average,  (int) min,  (int)max ));
        } else {
        	data.add(new LongTimeslicedValue(type, (timestamp - period), timestamp, null,  count,  false,  average,  min, max));
        }

	}

	public void endData() {
		
	}
	
	public ATimeslicedValue[] getInflatedData() {
		return this.data.toArray(new ATimeslicedValue[this.data.size()]);
	}

	public List<IMetricDataValue> getInflatedDataArray() {
		return this.data;
	}
}
