package com.dorratra.introscope.stat.timeslice;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Abstract superclass for timesliced values that wrap numbers.
 */
public abstract class ANumericalTimeslicedValue extends ATimeslicedValue {

    private static final long serialVersionUID = 3829464707201367433L;

    protected ANumericalTimeslicedValue(int typeCookie,
            long startTimestamp,
            long stopTimestamp,
            BlameStackSnapshot blameStack,
            long dataPointCount,
            boolean dataIsAbsent) {
        super(typeCookie, startTimestamp, stopTimestamp, blameStack, dataPointCount, dataIsAbsent);
    }

    protected ANumericalTimeslicedValue() {
        super();
    }

    /**
     * Casting null succeeds in Java, so a null argument returns null. Any other non-numerical
     * value raises IncompatibleTypesException, with the original ClassCastException as the cause.
     */
    public static ANumericalTimeslicedValue checkedCastToNumericalValue(IMetricDataValue abstractValue) throws IncompatibleTypesException {
        try {
            return (ANumericalTimeslicedValue) abstractValue;
        }
        catch (ClassCastException cce) {
            throw new IncompatibleTypesException("Failed to cast the object: " + abstractValue + " to an ANumericalTimeslicedValue", cce);
        }
    }

    /**
     * Get the minimum data value encountered during the timeslice as a long.
     */
    public abstract long getMinimumAsLong();

    /**
     * Get the data value of the timeslice as a long.
     */
    public abstract long getValueAsLong();

    /**
     * Get the maximum data value encountered during the timeslice as a long.
     */
    public abstract long getMaximumAsLong();

    /**
     * Get value as a wrapper number.
     */
    public abstract Number getValueWrapper();

    /**
     * Get min as a wrapper number.
     */
    public abstract Number getMinimumWrapper();

    /**
     * Get max as a wrapper number.
     */
    public abstract Number getMaximumWrapper();


    //
    // CONCRETE IMPLEMENTATIONS
    //

    @Override
    public final double getValueAsDouble(double defaultValue) {
        // Absent data returns the caller's default at once. The doGet methods below are reached
        // only when dataIsAbsent() is false, which also excludes zero-count slices of
        // hole-treating types.
        if (dataIsAbsent()) {
            return defaultValue;
        } else {
            return doGetNumericalValueAsDouble(defaultValue);
        }
    }

    /**
     * Called only for present data. Implementations may ignore defaultValue, as the integer and
     * long subclasses do.
     */
    protected abstract double doGetNumericalValueAsDouble(double defaultValue);

    @Override
    public final double getMaxAsDouble(double defaultValue) {
        if (dataIsAbsent()) {
            return defaultValue;
        } else {
            return doGetNumericalMaxAsDouble(defaultValue);
        }
    }

    protected abstract double doGetNumericalMaxAsDouble(double defaultValue);

    @Override
    public final double getMinAsDouble(double defaultValue) {
        if (dataIsAbsent()) {
            return defaultValue;
        } else {
            return doGetNumericalMinAsDouble(defaultValue);
        }
    }

    protected abstract double doGetNumericalMinAsDouble(double defaultValue);
}
