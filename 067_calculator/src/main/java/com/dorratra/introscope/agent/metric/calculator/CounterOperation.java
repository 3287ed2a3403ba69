package com.dorratra.introscope.agent.metric.calculator;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.metric.MetricTypes;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ANumericalTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

/**
 * Counts the operand's data points in its timeslice as an interval counter, e.g. the responses
 * behind an average response time. Values that are not numerical give no result.
 */
public class CounterOperation extends UnaryOperation {

	public CounterOperation(Operation op) {
		super(op);
	}

	@Override
	protected IMetricDataValue calculate(String[] vars, IMetricDataValue operandValue) {
		if (!(operandValue instanceof ANumericalTimeslicedValue)) {
			return null;
		}
		ANumericalTimeslicedValue v = (ANumericalTimeslicedValue) operandValue;
		// the frontend, backend and business transaction kinds of the operand are kept
		int type = MetricTypes.kLongIntervalCounter | (v.getType() & TypeInquisitor.kMetricTypeInfoMask);
		long count = v.getDataPointCount();
		return new LongTimeslicedValue(type, v.getStartTimestampInMillis(), v.getStopTimestampInMillis(),
				v.getBlameStackSnapshot(), count, v.dataIsAbsent(), count, count, count);
	}
}
