/*
 * Subtracts one numeric timesliced metric value from another and builds a new value of the same
 * kind. calculate accepts only numerical timesliced inputs and returns null for anything else. The
 * helper copies metadata, preferring the first operand, then derives value, minimum and maximum so
 * that the range covers every possible difference. The result is a long value if either input is a
 * long value and an int value otherwise, and fixDataPointCount adjusts the count for interval
 * counters.
 */
package com.dorratra.introscope.agent.metric.calculator;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ANumericalTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

/**
 * Calculates SUB(op1, op2)
 */
public class SubtractOperation extends BinaryOperation {
    
    public SubtractOperation(Operation op1, Operation op2) {
        super(op1, op2);
    }

	protected IMetricDataValue calculate(IMetricDataValue v1, IMetricDataValue v2) {
		ANumericalTimeslicedValue result = null;
		// A null input or a non-numerical value fails these checks, so result stays null.
		if (v1 instanceof ANumericalTimeslicedValue &&
			v2 instanceof ANumericalTimeslicedValue) {
			result = subtractNumericalTimeslicedValues((ANumericalTimeslicedValue) v1, (ANumericalTimeslicedValue) v2);
		} else {
			//sorry, subtracting non-numerical values doesn't make sense
		}
		
		return result;
	}

	private ANumericalTimeslicedValue subtractNumericalTimeslicedValues(
		    ANumericalTimeslicedValue v1, ANumericalTimeslicedValue v2) {
	        
        ANumericalTimeslicedValue result = null;

    	//create a new ANumericalTimeslicedValue that looks like the old one
        int type = (!TypeInquisitor.isConstant(v1.getType())) ? v1.getType() : v2.getType();
        // Timestamps of zero or less in v1 fall back to v2's; the stop timestamp and blame stack
        // on the next two lines follow the same first-operand rule.
        long startTimestamp = (v1.getStartTimestampInMillis() > 0) ? v1.getStartTimestampInMillis() : v2.getStartTimestampInMillis();
        long stopTimestamp = (v1.getStopTimestampInMillis() > 0) ? v1.getStopTimestampInMillis() : v2.getStopTimestampInMillis();
        BlameStackSnapshot blameStack = (v1.getBlameStackSnapshot() != null) ? v1.getBlameStackSnapshot() : v2.getBlameStackSnapshot();
        // The result is marked absent only if both operands are absent.
        boolean dataIsAbsent = v1.dataIsAbsent() && v2.dataIsAbsent();
        // The counts are summed, e.g. 3 and 4 give 7, unless an interval counter overrides the sum
        // below.
        long dataPointCount = v1.getDataPointCount() + v2.getDataPointCount();
        
        //subtract the values
        if (v1 instanceof LongTimeslicedValue || v2 instanceof LongTimeslicedValue) {
        	long value = v1.getValueAsLong() - v2.getValueAsLong();
        	// The minimum subtracts v2's maximum and the maximum subtracts v2's minimum: v1
        	// spanning 5 to 10 and v2 spanning 1 to 3 give min 2 and max 9.
        	long min = v1.getMinimumAsLong() - v2.getMaximumAsLong();
        	long max = v1.getMaximumAsLong() - v2.getMinimumAsLong();
            // For an interval counter the difference becomes the count, e.g. a difference of 7
            // gives a count of 7.
            dataPointCount = fixDataPointCount(type, dataPointCount, value);
	        result = new LongTimeslicedValue(type,
	            startTimestamp, stopTimestamp, blameStack,
	            dataPointCount, dataIsAbsent,
	            value, min, max);
        } else {
        	//they're ints
        	int value = ((int) v1.getValueAsLong()) - ((int) v2.getValueAsLong());
        	// Operands are cast to int before subtracting, so this branch does all its arithmetic
        	// in int.
        	int min = ((int) v1.getMinimumAsLong()) - ((int) v2.getMaximumAsLong());
        	int max = ((int) v1.getMaximumAsLong()) - ((int) v2.getMinimumAsLong());
            dataPointCount = fixDataPointCount(type, dataPointCount, value);
	        result = new IntegerTimeslicedValue(type,
	            startTimestamp, stopTimestamp, blameStack,
	            dataPointCount, dataIsAbsent,
	            value, min, max);
        }
        
        return result;
    }
}
