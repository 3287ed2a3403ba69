package com.dorratra.introscope.stat.timeslice;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.adt.CanonicalObjectPool;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * String-valued timeslice. It has no minimum or maximum and is not a numerical value.
 */
public final class StringTimeslicedValue extends ATimeslicedValue {

    public static final int kApproximateMemorySize = 64;

    private static final long serialVersionUID = 2342661181400697633L;
    private String fValue;
    public static final int kTruncationLength = 0x5555; // Truncate to 65535/3 characters so the UTF-8 form fits writeUTF

    /**
     * Create an StringTimeslicedValue object without data points, either a hole or a zero value.
     */
    public StringTimeslicedValue(int typeCookie, long startTimestamp, long stopTimestamp, BlameStackSnapshot blameStack, boolean isHole) {
        // Zero data points with an empty string; the flag decides between a hole and a zero value.
        this(typeCookie, startTimestamp, stopTimestamp, blameStack, 0, isHole, "");
    }


    /**
     * Create an StringTimeslicedValue object in which all values account for only a single datapoint.
     */
    public StringTimeslicedValue(int typeCookie, long startTimestamp, long stopTimestamp, BlameStackSnapshot blameStack, String value) {
        this(typeCookie, startTimestamp, stopTimestamp, blameStack, 1, false, value);
    }

    /**
     * Create an StringTimeslicedValue object.
     */
    public StringTimeslicedValue(int typeCookie, long startTimestamp, long stopTimestamp, BlameStackSnapshot blameStack, long dataPointCount, boolean dataIsAbsent, String value) {
        super(typeCookie, startTimestamp, stopTimestamp, blameStack, dataPointCount, dataIsAbsent);
        Assertion.wilyAssert(value != null);
        Assertion.wilyAssert(dataPointCount >= 0);

        // The value must not be null, because truncate calls length() on it.
        fValue = truncate(value);
    }


    /**
     * Truncates the value so that its UTF-8 encoding fits within the 65535-byte limit of DataOutput.writeUTF.
     */
    private static String truncate(String s) {
        if (s.length() >= kTruncationLength) {
            s = s.substring(0, kTruncationLength);
        }
        return s;
    }



    /**
     * Create a new String timesliced value from a data stream.
     *
     * @param stream the data stream to read the data values from
     */
    public StringTimeslicedValue(DataInputStream stream, BlameStackSnapshot blameStack) throws IOException {
        readExternalData(stream, blameStack);
        Assertion.wilyAssert(fValue != null);
    }


    public StringTimeslicedValue() {
        super();
    }


    //
    // ACCESSORS
    //

    @Override
    public final String getValueAsString() {
        return getString();
    }

    public final String getString() {
        return fValue;
    }


    /**
     * A null argument passes the cast and returns null.
     */
    public static StringTimeslicedValue checkedCast(IMetricDataValue abstractValue) throws IncompatibleTypesException {
        try {
            return (StringTimeslicedValue) abstractValue;
        }
        catch (ClassCastException cce) {
            throw new IncompatibleTypesException("Failed to cast the object: " + abstractValue + " to an StringTimeslicedValue", cce);
        }
    }


    //
    // OBJECT-RELATED METHODS
    //


    @Override
    public String toString() {
        return "StringTimeslicedValue: " + super.toString() + " val: " + fValue;
    }


    @Override
    public int hashCode() {
        int result = hashCodeDNA();
        // fValue stays null after the no-arg constructor; the null check keeps hashCode working
        // for such values.
        if (getString() != null) {
            result ^= getString().hashCode();
        }
        return result;
    }


    @Override
    public boolean equals(Object toCompare) {
        if (!(toCompare instanceof StringTimeslicedValue)) {
            return false;
        }

        StringTimeslicedValue castTarget = (StringTimeslicedValue)toCompare;
        boolean result = equalsDNA(castTarget);
        if (result) {
            String ourString = getString();
            String targetString = castTarget.getString();
            // Two null strings are equal, while one null and one non-null are not. Unlike the
            // numerical subclasses, absent values still compare their strings.
            if (ourString != null && targetString != null) {
                result = ourString.equals(targetString);
            }
            else {
                result = (ourString == targetString);
            }
        }
        return result;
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
        // The string is written only when there are data points. readExternalData uses the same
        // count test, so both sides must change together or the stream falls out of step.
        if (getDataPointCount() != 0) {
            out.writeUTF(fValue);
        }
    }


    /**
     * Read the data in from the input stream.  Converts to a pooled String for mem-u-lation.
     *
     * @param in the data input object
     * @throws IOException if there is serialization trouble
     */
    @Override
    protected void readExternalData(DataInput in, BlameStackSnapshot blameStack) throws IOException {
        super.readExternalData(in, blameStack);
        // Zero-count values come back as the pooled empty string, whatever string was held before
        // writing.
        String result = "";
        if (getDataPointCount() != 0) {
            result = in.readUTF();
        }
        fValue = CanonicalObjectPool.getCanonicalString(result);
    }


}
