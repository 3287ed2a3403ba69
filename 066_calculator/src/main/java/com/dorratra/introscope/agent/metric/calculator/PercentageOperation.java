/*
 * Builds a percentage metric from two operand values: for two numeric timesliced inputs it
 * computes first times 100 divided by second, separately for the current value, minimum and
 * maximum, and wraps the results in a new timesliced value. It overrides the calculate hook of
 * BinaryOperation, and the result is long when either input is long, otherwise int.
 */
package com.dorratra.introscope.agent.metric.calculator;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ANumericalTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

public class PercentageOperation extends BinaryOperation
{
   public PercentageOperation(Operation op1, Operation op2) {
      super(op1, op2);
   }

   @Override
   protected IMetricDataValue calculate(IMetricDataValue v1, IMetricDataValue v2)
   {
      // Stays null unless both values are numeric timesliced values, so any other mix of value
      // kinds gives a null result.
      ANumericalTimeslicedValue value = null;
      if ((v1 instanceof ANumericalTimeslicedValue) && (v2 instanceof ANumericalTimeslicedValue))
      {
         value = percentageNumericalTimeslicedValues((ANumericalTimeslicedValue) v1, (ANumericalTimeslicedValue) v2);
      }
      return value;
   }

   private ANumericalTimeslicedValue percentageNumericalTimeslicedValues(ANumericalTimeslicedValue v1,
                                                                         ANumericalTimeslicedValue v2)
   {
      ANumericalTimeslicedValue result = null;
      long value, min, max;

      // The first operand's type is used unless it is a constant type, in which case the second
      // operand's type is taken.
      int type = (!TypeInquisitor.isConstant(v1.getType())) ? v1.getType() : v2.getType();
      // A timestamp of 0 or less on the first operand counts as unset and falls back to the
      // second's; the stop timestamp below follows the same rule.
      long startTimestamp = (v1.getStartTimestampInMillis() > 0) ? v1.getStartTimestampInMillis() : v2.getStartTimestampInMillis();
      long stopTimestamp = (v1.getStopTimestampInMillis() > 0) ? v1.getStopTimestampInMillis() : v2.getStopTimestampInMillis();
      BlameStackSnapshot blameStack = (v1.getBlameStackSnapshot() != null) ? v1.getBlameStackSnapshot() : v2.getBlameStackSnapshot();
      // Data is marked absent only when both operands lack data.
      boolean dataIsAbsent = v1.dataIsAbsent() && v2.dataIsAbsent();
      long dataPointCount = v1.getDataPointCount() + v2.getDataPointCount();

      // Either operand being long makes the result long; only two non-long numeric values produce
      // an int result.
      if ((v1 instanceof LongTimeslicedValue) || (v2 instanceof LongTimeslicedValue))
      {
         // Integer division truncates, so 1 over 3 gives 100/3 = 33 and 25 over 200 gives 2500/200
         // = 12; a zero divisor yields 0 instead of throwing. Minimum and maximum are each divided
         // by their own counterpart.
         value = (v2.getValueAsLong() != 0) ? ((v1.getValueAsLong() * 100) / v2.getValueAsLong()) : 0;
         min = (v2.getMinimumAsLong() != 0) ? (v1.getMinimumAsLong() * 100) / v2.getMinimumAsLong() : 0;
         max = (v2.getMaximumAsLong() != 0) ? (v1.getMaximumAsLong() * 100) / v2.getMaximumAsLong() : 0;

         dataPointCount = fixDataPointCount(type,dataPointCount,value);

         result = new LongTimeslicedValue(type, startTimestamp, stopTimestamp, blameStack,
               dataPointCount, dataIsAbsent, value, min, max);
      }
      else
      {
         // Here the quotient is narrowed to int after dividing.
         value = (v2.getValueAsLong() != 0) ? (int) ((v1.getValueAsLong() * 100) / v2.getValueAsLong()) : 0;
         min = (v2.getMinimumAsLong() != 0) ? (int) ((v1.getMinimumAsLong() * 100) / v2.getMinimumAsLong()) : 0;
         max = (v2.getMaximumAsLong() != 0) ? (int) ((v1.getMaximumAsLong() * 100) / v2.getMaximumAsLong()) : 0;

         dataPointCount = fixDataPointCount(type,dataPointCount,(int) value);
         result = new IntegerTimeslicedValue(
               type, startTimestamp, stopTimestamp, blameStack,
               dataPointCount, dataIsAbsent, (int) value,
               (int) min, (int) max);
      }

      return result;
   }

}
