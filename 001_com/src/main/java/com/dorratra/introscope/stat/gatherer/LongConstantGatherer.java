package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

/**
 * This is constant guy. He won't change. Unlike ADoubleCombiner style gatherers, this one doesn't
 * provide for setting the value -- it stays 0 FOREVER until it is set elsewhere.
 * It's meant to take a value from somewhere else and use it. You can't write a value into it - you
 * must take it from some other agency.
 */
public class LongConstantGatherer extends AConstantGatherer {
    /**
     * Stays 0 unless the three-argument constructor supplies a value or an aggregate is accepted.
     */
    private long fValue;

    public LongConstantGatherer(int typeCookie, long measureStartTimestamp) {
        super(typeCookie, measureStartTimestamp);
        Assertion.wilyAssert(false);
    }

    // TODO the call to noteDataIsPresent generates event. Those consume time for nothing.
    // It should set the data present but send no event.
    public LongConstantGatherer(int typeCookie, long measureStartTimestamp, long constantValue) {
        super(typeCookie, measureStartTimestamp);
        // Marking data present here makes harvests report the constant. The one-argument
        // constructor leaves the data absent.
        noteDataIsPresent();
        setLongValue(constantValue);
    }

    public long getLongValue() {
        return fValue;
    }

    private void setLongValue(long newValue) {
        fValue = newValue;
    }

    protected ATimeslicedValue doConstantHarvest(long measureEndTimestamp, BlameStackSnapshot blameStack) {
        // With no data noted, the harvest returns an absent slice rather than a present 0.
        if (isDataAbsent()) {
            return new LongTimeslicedValue(getESETypeCookie(),
                                           getStartTimestampInMillis(),
                                           measureEndTimestamp,
                                           blameStack,
                                           true);
        }
        // Only the value is passed, unlike the combining gatherers, which also pass a count and
        // bounds.
        return new LongTimeslicedValue(getESETypeCookie(),
                                       getStartTimestampInMillis(),
                                       measureEndTimestamp,
                                       blameStack,
                                       getLongValue());
    }

    protected void doAcceptAggregateTimeslicedValue(IMetricDataValue value) throws IncompatibleTypesException {
        // Each accepted aggregate replaces the constant. Nothing is summed or averaged.
        LongTimeslicedValue typedValue = LongTimeslicedValue.checkedCast(value);
        setLongValue( typedValue.getValue() );
    }
}
