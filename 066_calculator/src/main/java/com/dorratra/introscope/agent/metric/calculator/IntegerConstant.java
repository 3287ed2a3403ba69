/*
 * Operation that ignores the captured variables and, on every invoke, returns the same integer
 * timesliced value, built once from the given int.
 */
package com.dorratra.introscope.agent.metric.calculator;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;

public class IntegerConstant extends Operation {

    private final IntegerTimeslicedValue value;

    public IntegerConstant(int value) {
        this.value = new IntegerTimeslicedValue(17, 0L, 0L, null, 0L, false, value, value, value);
    }

    @Override
    public IMetricDataValue invoke(String[] vars) {
        return getValue();
    }

    public IntegerTimeslicedValue getValue() {
        return value;
    }

}
