package com.dorratra.introscope.stat.timeslice;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Long-valued counterpart of IntegerTimeslicedValue, with the same clamping, equality and stream
 * layout but 8-byte fields.
 */
public final class LongTimeslicedValue extends ANumericalTimeslicedValue {

    public static final int kApproximateMemorySize = 80;

    private static final long serialVersionUID = -7095446909091315484L;
    private long fValue;
    private long fMinimum;
    private long fMaximum;

    /**
     * Create an LongTimeslicedValue object.
     *
     * @param startTimestamp the start time for this timesliced value
     * @param stopTimestamp the stop time for this timesliced value
     * @param value the current value
     * @param minimum the minimum value encountered during this time period
     * @param maximum the maximum value encountered during this time period
     */
    public LongTimeslicedValue(int typeCookie, long startTimestamp, long stopTimestamp, BlameStackSnapshot blameStack, long dataPointCount, boolean dataIsAbsent, long value, long minimum, long maximum) {
        super(typeCookie, startTimestamp, stopTimestamp, blameStack, dataPointCount, dataIsAbsent);
        Assertion.wilyAssert(false);

        fValue = value;
        // Clamps so minimum <= value <= maximum: value 10 with minimum 20 and maximum 4 stores
        // minimum 10 and maximum 10.
        fMinimum = (value < minimum) ? value : minimum;
        fMaximum = (value > maximum) ? value : maximum;
    }

    /**
     * Create an LongTimeslicedValue object in which all values account for only a single datapoint so min = value =
     * max
     */
    public LongTimeslicedValue(int typeCookie, long startTimestamp, long stopTimestamp, BlameStackSnapshot blameStack, long value) {
        this(typeCookie, startTimestamp, stopTimestamp, blameStack, 1, false, value, value, value);
    }

    /**
     * Create an LongTimeslicedValue object without data points, either a hole or a zero value.
     */
    public LongTimeslicedValue(int typeCookie, long startTimestamp, long stopTimestamp, BlameStackSnapshot blameStack, boolean dataIsAbsent) {
        // Zero data points and zero numbers; the flag alone decides between a hole and a zero
        // value.
        this(typeCookie, startTimestamp, stopTimestamp, blameStack, 0, dataIsAbsent, 0, 0, 0);
    }


    /**
     * Create a new long timesliced value from a data stream.
     *
     * @param inputStream the data stream to read the data values from
     */
    public LongTimeslicedValue(DataInputStream inputStream, BlameStackSnapshot blameStack) throws IOException {
        // Runs this class's readExternalData: the shared header first, then the value, minimum and
        // maximum as longs.
        readExternalData(inputStream, blameStack);
        Assertion.wilyAssert(false);
    }


    /**
     * Create an empty, useless, long value.
     */
    public LongTimeslicedValue() {
        super();
    }

    @Override
    public String getValueAsString() {
        return Long.toString(getValue());
    }

    /**
     * Longs above 2^53 lose precision as doubles: 9007199254740993 converts to 9007199254740992.
     */
    @Override
    protected double doGetNumericalValueAsDouble(double defaultValue) {
        return getValue();
    }

    @Override
    protected double doGetNumericalMaxAsDouble(double defaultValue) {
        return getMaximum();
    }

    @Override
    protected double doGetNumericalMinAsDouble(double defaultValue) {
        return getMinimum();
    }

    /**
     * Get the value stored within this object.
     */
    public long getValue() {
        return fValue;
    }

    /**
     * Get the minimum stored within this object.
     */
    public long getMinimum() {
        return fMinimum;
    }

    /**
     * Get the max stored within this object.
     */
    public long getMaximum() {
        return fMaximum;
    }

    @Override
    public long getMinimumAsLong() {
        return fMinimum;
    }

    @Override
    public long getValueAsLong() {
        return fValue;
    }

    @Override
    public long getMaximumAsLong() {
        return fMaximum;
    }

    /**
     * A null argument passes the cast and returns null.
     */
    public static LongTimeslicedValue checkedCast(IMetricDataValue abstractValue) throws IncompatibleTypesException {
        try {
            return (LongTimeslicedValue) abstractValue;
        } catch (ClassCastException cce) {
            throw new IncompatibleTypesException
            ("Failed to cast the object: " + abstractValue + " to an LongTimeslicedValue", cce);
        }
    }


    /**
     * Autoboxes to Long. A Long and an Integer holding the same number are not equal as objects.
     */
    @Override
    public Number getValueWrapper() {
        return getValue();
    }

    @Override
    public Number getMinimumWrapper() {
        return getMinimum();
    }

    @Override
    public Number getMaximumWrapper() {
        return getMaximum();
    }

    @Override
    public int hashCode() {
        // Only the low 32 bits of the value contribute, so values that differ only in the high
        // bits hash alike.
        return hashCodeDNA() ^ (int)fValue;
    }

    @Override
    public boolean equals(Object toCompare) {
        if (!(toCompare instanceof LongTimeslicedValue)) {
            return false;
        }

        LongTimeslicedValue castTarget = (LongTimeslicedValue)toCompare;
        if (!equalsDNA(castTarget)) {
            return false;
        }

        // When both values are absent, the stored numbers are ignored, as in the integer subclass.
        if (dataIsAbsent() && castTarget.dataIsAbsent()) {
            return true;
        }

        if (getValue() == castTarget.getValue() &&
            getMinimum() == castTarget.getMinimum() &&
            getMaximum() == castTarget.getMaximum()) {
            return true;
        }
        return false;
    }




    @Override
    public String toString() {
        return "LongTimeslicedValue: " + super.toString() + " val: " + fValue + " min: " + fMinimum + " max: " + fMaximum;
    }

    //
    // EXTERNALIZABLE INTERFACE METHOD
    //

    /**
     * Write the data out to the output stream.
     *
     * @param out the data output object
     * @throws IOException if there is serialization trouble
     */
    @Override
    protected void writeExternalData(DataOutput out) throws IOException {
        super.writeExternalData(out);
        // Three 8-byte longs follow the header, in the order readExternalData reads them back.
        out.writeLong(fValue);
        out.writeLong(fMinimum);
        out.writeLong(fMaximum);
    }

    /**
     * Read the data in from the input stream.
     *
     * @param in the data input object
     * @throws IOException if there is serialization trouble
     */
    @Override
    protected void readExternalData(DataInput in, BlameStackSnapshot blameStack) throws IOException {
        super.readExternalData(in, blameStack);
        fValue = in.readLong();
        fMinimum = in.readLong();
        fMaximum = in.readLong();
    }

}
