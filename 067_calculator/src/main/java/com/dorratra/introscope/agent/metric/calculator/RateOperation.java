package com.dorratra.introscope.agent.metric.calculator;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.metric.MetricTypes;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ANumericalTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;

/**
 * The operand's value per second of its timeslice, as an integer rate, e.g. 150 in a 15 second
 * timeslice gives 10. Values that are not numerical, or whose timeslice has no length, give no
 * result.
 */
public class RateOperation extends UnaryOperation {

	public RateOperation(Operation op) {
		super(op);
	}

	@Override
	protected IMetricDataValue calculate(String[] vars, IMetricDataValue operandValue) {
		if (!(operandValue instanceof ANumericalTimeslicedValue)) {
			return null;
		}
		ANumericalTimeslicedValue v = (ANumericalTimeslicedValue) operandValue;
		long interval = v.getStopTimestampInMillis() - v.getStartTimestampInMillis();
		if (interval <= 0) {
			return null;
		}
		// the frontend, backend and business transaction kinds of the operand are kept
		int type = MetricTypes.kIntegerRate | (v.getType() & TypeInquisitor.kMetricTypeInfoMask);
		int rate = (int) (v.getValueAsLong() * 1000 / interval);
		return new IntegerTimeslicedValue(type, v.getStartTimestampInMillis(), v.getStopTimestampInMillis(),
				v.getBlameStackSnapshot(), v.getDataPointCount(), v.dataIsAbsent(), rate, rate, rate);
	}
}
