/*
 * Multiplies two numeric timesliced metric values into a new value of the same kind. calculate
 * checks that both inputs are numerical timesliced values and returns null otherwise. The helper
 * merges their metadata, preferring the first operand, and multiplies value, minimum and maximum
 * pair by pair. The result is a long value when either input is a long value and an int value
 * otherwise, and fixDataPointCount adjusts the data point count for interval counters.
 */
package com.dorratra.introscope.agent.metric.calculator;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ANumericalTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

/**
 * Calculates MUL(op1, op2)
 */
public class MultiplyOperation extends BinaryOperation {
    
    public MultiplyOperation(Operation op1, Operation op2) {
        super(op1, op2);
    }

	protected IMetricDataValue calculate(IMetricDataValue v1, IMetricDataValue v2) {
		ANumericalTimeslicedValue result = null;
		// A null input or any other value kind fails these instanceof checks, so result stays null
		// and no product is made.
		if (v1 instanceof ANumericalTimeslicedValue &&
			v2 instanceof ANumericalTimeslicedValue) {
			result = multiplyNumericalTimeslicedValues((ANumericalTimeslicedValue) v1, (ANumericalTimeslicedValue) v2);
		} else {
			//sorry, multiplying non-numerical values doesn't make sense
		}
		
		return result;
	}
	
	private ANumericalTimeslicedValue multiplyNumericalTimeslicedValues(
		    ANumericalTimeslicedValue v1, ANumericalTimeslicedValue v2) {

        ANumericalTimeslicedValue result = null;

		//create a new ANumericalTimeslicedValue that looks like the old one
        int type = (!TypeInquisitor.isConstant(v1.getType())) ? v1.getType() : v2.getType();
        // A start timestamp of zero or less in v1 counts as unset, so v2's is used instead; the
        // stop timestamp and blame stack on the next two lines prefer v1 in the same way.
        long startTimestamp = (v1.getStartTimestampInMillis() > 0) ? v1.getStartTimestampInMillis() : v2.getStartTimestampInMillis();
        long stopTimestamp = (v1.getStopTimestampInMillis() > 0) ? v1.getStopTimestampInMillis() : v2.getStopTimestampInMillis();
        BlameStackSnapshot blameStack = (v1.getBlameStackSnapshot() != null) ? v1.getBlameStackSnapshot() : v2.getBlameStackSnapshot();
        // The result is marked absent only when both inputs are absent.
        boolean dataIsAbsent = v1.dataIsAbsent() && v2.dataIsAbsent();
        // The counts are summed, e.g. 3 and 4 give 7, unless fixDataPointCount replaces the sum
        // below.
        long dataPointCount = v1.getDataPointCount() + v2.getDataPointCount();
                
        //multiply the values
        if (v1 instanceof LongTimeslicedValue || v2 instanceof LongTimeslicedValue) {
        	long value = v1.getValueAsLong() * v2.getValueAsLong();
        	// Minimums are multiplied together and maximums together: minimums 2 and 3 with
        	// maximums 4 and 5 give min 6 and max 20.
        	long min = v1.getMinimumAsLong() * v2.getMinimumAsLong();
        	long max = v1.getMaximumAsLong() * v2.getMaximumAsLong();
            // For an interval counter the product becomes the count, e.g. a product of 12 gives a
            // count of 12.
            dataPointCount = fixDataPointCount(type, dataPointCount, value);
	        result = new LongTimeslicedValue(type,
	            startTimestamp, stopTimestamp, blameStack,
	            dataPointCount, dataIsAbsent,
	            value, min, max);
        } else {
        	//they're ints
        	int value = ((int) v1.getValueAsLong()) * ((int) v2.getValueAsLong());
        	// Each operand is cast to int before multiplying, so this branch does all its
        	// arithmetic in int.
        	int min = ((int) v1.getMinimumAsLong()) * ((int) v2.getMinimumAsLong());
        	int max = ((int) v1.getMaximumAsLong()) * ((int) v2.getMaximumAsLong());
            dataPointCount = fixDataPointCount(type, dataPointCount, value);
            result = new IntegerTimeslicedValue(type,
		            startTimestamp, stopTimestamp, blameStack,
		            dataPointCount, dataIsAbsent,
		            value, min, max);
        }

		return result;
    }
}
