/*
 * Adds two numeric timesliced metric values component by component and merges their type,
 * timestamps, blame stack and absence flag into one new value. BinaryOperation evaluates the
 * operands and passes them to calculate. The sum is built only when both operands are
 * ANumericalTimeslicedValue; in every other case calculate returns null, and BinaryOperation then
 * records nothing.
 */
package com.dorratra.introscope.agent.metric.calculator;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ANumericalTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

public class AddOperation extends BinaryOperation {

	public AddOperation(Operation op1, Operation op2) {
		super(op1, op2);
	}

	@Override
	protected IMetricDataValue calculate(IMetricDataValue v1, IMetricDataValue v2) {
		ANumericalTimeslicedValue value = null;
		if(v1 instanceof ANumericalTimeslicedValue && v2 instanceof ANumericalTimeslicedValue) {
			value = addNumericalTimeslicedValues((ANumericalTimeslicedValue) v1, (ANumericalTimeslicedValue) v2);
		}
		return (IMetricDataValue) value;
	}

	private ANumericalTimeslicedValue addNumericalTimeslicedValues(ANumericalTimeslicedValue v1, ANumericalTimeslicedValue v2) {
		ANumericalTimeslicedValue result = null;
		// A constant type gives way to the other operand's type: the result takes v2's type when
		// v1's type is constant, and v1's type otherwise, even when v2's type is also constant.
		int type = TypeInquisitor.isConstant(v1.getType()) ? v2.getType() : v1.getType();
		// Each timestamp comes from v1 when it is positive; when v1's timestamp is zero or
		// negative, v2's is used.
		long startTimestamp = v1.getStartTimestampInMillis()>0 ? v1.getStartTimestampInMillis() : v2.getStartTimestampInMillis();
		long stopTimestamp = v1.getStopTimestampInMillis()>0 ? v1.getStopTimestampInMillis() : v2.getStopTimestampInMillis();
		BlameStackSnapshot blameStack = v1.getBlameStackSnapshot()!=null ? v1.getBlameStackSnapshot() : v2.getBlameStackSnapshot();
		// The result counts as absent only when both inputs are absent.
		boolean dataIsAbsent = v1.dataIsAbsent() && v2.dataIsAbsent(); 
		long dataPointCount = v1.getDataPointCount() + v2.getDataPointCount();
		
		// A long operand on either side forces long arithmetic, and minimum and maximum are summed
		// separately from the value. Example: Integer value 3 (min 1, max 5, 2 points) plus Long
		// value 4 (min 2, max 6, 3 points) gives a Long value 7 with min 3, max 11 and 5 points
		// before fixDataPointCount.
		if(v1 instanceof LongTimeslicedValue || v2 instanceof LongTimeslicedValue) {
			long value = v1.getValueAsLong() + v2.getValueAsLong();
			long minimum = v1.getMinimumAsLong() + v2.getMinimumAsLong();
			long maximum = v1.getMaximumAsLong() + v2.getMaximumAsLong();

			dataPointCount = fixDataPointCount(type, dataPointCount, value);

			result = new LongTimeslicedValue(type, startTimestamp, stopTimestamp, blameStack, dataPointCount, dataIsAbsent, value, minimum,
					maximum);
		} else {
			// take the full odds int space - loose some precision, but keep the compiler happy
			int value = (int) v1.getValueAsLong() + (int) v2.getValueAsLong();
			int minimum = (int) v1.getMinimumAsLong() + (int) v2.getMinimumAsLong();
			int maximum = (int) v1.getMaximumAsLong() + (int) v2.getMaximumAsLong();

			dataPointCount = fixDataPointCount(type, dataPointCount, value);

			result = new IntegerTimeslicedValue(type, startTimestamp, stopTimestamp, blameStack, dataPointCount, dataIsAbsent, value, minimum,
					maximum);
		}
		return result;
	}

}
