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
 * Integer-valued timeslice holding a value, a minimum and a maximum. The constructors widen the
 * minimum and maximum so that minimum <= value <= maximum.
 */
public final class IntegerTimeslicedValue extends ANumericalTimeslicedValue {

    public static final int kApproximateMemorySize = 64;

    private static final long serialVersionUID = -8895221953754867240L;
    private int fValue;
    private int fMinimum;
    private int fMaximum;


    /**
     * Create an IntegerTimeslicedValue object.
     */
    public IntegerTimeslicedValue(int typeCookie, long startTimestamp, long stopTimestamp, BlameStackSnapshot blameStack, long dataPointCount, boolean isHoleCreated, int value, int minimum, int maximum) {
        super(typeCookie, startTimestamp, stopTimestamp, blameStack, dataPointCount, isHoleCreated);
        Assertion.wilyAssert(false);

        fValue = value;
        // Clamps so the range always contains the value: value 5 with minimum 7 and maximum 3
        // stores minimum 5 and maximum 5.
        fMinimum = (minimum <= value) ? minimum : value;
        fMaximum = (maximum >= value) ? maximum : value;
    }


    /**
     * Create an IntegerTimeslicedValue object with data present.
     */
    public IntegerTimeslicedValue(int typeCookie, long startTimestamp, long stopTimestamp, BlameStackSnapshot blameStack, long dataPointCount, int value, int minimum, int maximum) {
        super(typeCookie, startTimestamp, stopTimestamp, blameStack, dataPointCount, false);
        Assertion.wilyAssert(false);

        fValue = value;
        fMinimum = (minimum <= value) ? minimum : value;
        fMaximum = (maximum >= value) ? maximum : value;
    }




    /**
     * Create an IntegerTimeslicedValue object in which all values account for only a single datapoint so min = value =
     * max
     */
    public IntegerTimeslicedValue(int typeCookie, long startTimestamp, long stopTimestamp, BlameStackSnapshot blameStack, int value) {
        this(typeCookie, startTimestamp, stopTimestamp, blameStack, 1, false, value, value, value);
    }

    /**
     * Create an IntegerTimeslicedValue object in which min = value = max.
     */
    public IntegerTimeslicedValue(int typeCookie, long startTimestamp, long stopTimestamp, BlameStackSnapshot blameStack, int value, long dataPointCount) {
        this(typeCookie, startTimestamp, stopTimestamp, blameStack, dataPointCount, false, value, value, value);
    }

    /**
     * Create an IntegerTimeslicedValue object without data points, either a hole or a zero value.
     */
    public IntegerTimeslicedValue(int typeCookie, long startTimestamp, long stopTimestamp, BlameStackSnapshot blameStack, boolean dataIsAbsent) {
        // Zero data points and zero numbers. With dataIsAbsent false this is a zero value; with
        // true it is a hole.
        this(typeCookie, startTimestamp, stopTimestamp, blameStack, 0, dataIsAbsent, 0, 0, 0);
    }

    /**
     * Create a new integer timesliced value from a data stream.
     */
    public IntegerTimeslicedValue(DataInputStream inputStream, BlameStackSnapshot blameStack) throws IOException {
        // Dispatches to this class's readExternalData, which reads the shared header before the
        // three ints. The stream must follow writeExternalData's order.
        readExternalData(inputStream, blameStack);
        Assertion.wilyAssert(false);
    }

    /**
     * Create an empty, useless, integer value.
     */
    public IntegerTimeslicedValue() {
        super();
    }

    @Override
    public String getValueAsString() {
        return Integer.toString(getValue());
    }

    /**
     * Reached only after the base class's absence check, so defaultValue is not needed here. An
     * int converts to double exactly.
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
    public final int getValue() {
        return fValue;
    }

    /**
     * Get the minimum stored within this object.
     */
    public final int getMinimum() {
        return fMinimum;
    }

    /**
     * Get the max stored within this object.
     */
    public final int getMaximum() {
        return fMaximum;
    }

    @Override
    public final long getMinimumAsLong() {
        return fMinimum;
    }

    @Override
    public long getValueAsLong() {
        return fValue;
    }

    @Override
    public final long getMaximumAsLong() {
        return fMaximum;
    }

    /**
     * A null argument passes the cast and returns null.
     */
    public static IntegerTimeslicedValue checkedCast(IMetricDataValue abstractValue) throws IncompatibleTypesException {
        try {
            return (IntegerTimeslicedValue) abstractValue;
        }
        catch (ClassCastException cce) {
            throw new IncompatibleTypesException("Failed to cast the object: " + abstractValue + " to an IntegerTimeslicedValue", cce);
        }
    }

    /**
     * Autoboxes to Integer, so these wrappers are not equal to Long wrappers of the same number.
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
        return hashCodeDNA() ^ fValue;
    }

    @Override
    public boolean equals(Object toCompare) {
        if (!(toCompare instanceof IntegerTimeslicedValue)) {
            return false;
        }

        IntegerTimeslicedValue castTarget = (IntegerTimeslicedValue)toCompare;
        if (!equalsDNA(castTarget)) {
            return false;
        }

        // When both values are absent, the stored numbers are ignored. This test uses
        // dataIsAbsent(), which also covers zero-count holes, while equalsDNA compared only the
        // raw flags.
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
        return "[" + super.toString() +
                        "|val: " + fValue +
                        ",min: " + fMinimum +
                        ",max: " + fMaximum + "]";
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
        // After the header come the value, minimum and maximum as 4-byte ints. readExternalData
        // reads them back in this same order.
        super.writeExternalData(out);
        out.writeInt(fValue);
        out.writeInt(fMinimum);
        out.writeInt(fMaximum);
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
        fValue = in.readInt();
        fMinimum = in.readInt();
        fMaximum = in.readInt();
    }

}
