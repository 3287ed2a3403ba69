/*
 * Divides one numeric timesliced metric value by another, component by component, on behalf of
 * BinaryOperation. The result takes v2's type only when v1's type is constant, and takes each
 * timestamp from v1 when it is positive and from v2 otherwise. It takes v1's blame stack when
 * present, counts as absent only if both inputs are, and sums the data point counts. Value,
 * minimum and maximum are each divided by their counterpart, and a zero divisor gives 0 instead of
 * an exception.
 */
package com.dorratra.introscope.agent.metric.calculator;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ANumericalTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

public class DivideOperation extends BinaryOperation {

	public DivideOperation(Operation op1, Operation op2) {
		super(op1, op2);
	}

	@Override
	protected IMetricDataValue calculate(IMetricDataValue v1, IMetricDataValue v2) {
		ANumericalTimeslicedValue value = null;
		// Non-numeric operands give null, which BinaryOperation treats as no result.
		if(v1 instanceof ANumericalTimeslicedValue && v2 instanceof ANumericalTimeslicedValue) {
			value = divideNumericalTimeslicedValues((ANumericalTimeslicedValue) v1, (ANumericalTimeslicedValue) v2);
		}
		return (IMetricDataValue) value;
	}

	private ANumericalTimeslicedValue divideNumericalTimeslicedValues(ANumericalTimeslicedValue v1, ANumericalTimeslicedValue v2) {
		ANumericalTimeslicedValue result = null;
		int type = TypeInquisitor.isConstant(v1.getType()) ? v2.getType() : v1.getType();
		long startTimestamp = v1.getStartTimestampInMillis()>0 ? v1.getStartTimestampInMillis() : v2.getStartTimestampInMillis();
		long stopTimestamp = v1.getStopTimestampInMillis()>0 ? v1.getStopTimestampInMillis() : v2.getStopTimestampInMillis();
		BlameStackSnapshot blameStack = v1.getBlameStackSnapshot()!=null ? v1.getBlameStackSnapshot() : v2.getBlameStackSnapshot();
		boolean dataIsAbsent = v1.dataIsAbsent() && v2.dataIsAbsent(); 
		long dataPointCount = v1.getDataPointCount() + v2.getDataPointCount();
		
		// Integer division truncates toward zero: 7 over 2 gives 3, and -7 over 2 gives -3. The
		// bounds are divided pairwise rather than recomputed as a range; for example, minimum 10
		// over 5 gives 2 while maximum 20 over 20 gives 1.
		if(v1 instanceof LongTimeslicedValue || v2 instanceof LongTimeslicedValue) {
			long value = v2.getValueAsLong()!=0 ? v1.getValueAsLong() / v2.getValueAsLong() : 0;
			long minimum = v2.getMinimumAsLong() !=0 ? v1.getMinimumAsLong() / v2.getMinimumAsLong(): 0;
			long maximum = v2.getMaximumAsLong() !=0? v1.getMaximumAsLong() / v2.getMaximumAsLong(): 0;

			dataPointCount = fixDataPointCount(type, dataPointCount, value);

			result = new LongTimeslicedValue(type, startTimestamp, stopTimestamp, blameStack, dataPointCount, dataIsAbsent, value, minimum,
					maximum);			
		} else {
			// Both operands are narrowed to int before dividing; for example, 9 over 4 gives 2.
			int value = v2.getValueAsLong()  !=0 ? (int) v1.getValueAsLong()  / (int) v2.getValueAsLong() : 0;
			int minimum = v2.getMinimumAsLong() !=0 ? (int) v1.getMinimumAsLong() / (int) v2.getMinimumAsLong(): 0;
			int maximum = v2.getMaximumAsLong() !=0 ? (int) v1.getMaximumAsLong() / (int) v2.getMaximumAsLong(): 0;

			dataPointCount = fixDataPointCount(type, dataPointCount, value);

			result = new IntegerTimeslicedValue(type, startTimestamp, stopTimestamp, blameStack, dataPointCount, dataIsAbsent, value, minimum,
					maximum);			
		}
		return result;
	}

}
