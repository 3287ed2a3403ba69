package com.dorratra.introscope.stat.timeslice;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.WilyUtilities;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The base class for all timestamped metric values.  This object is the server's way of representing a metric's data
 * value over an interval (or timeslice).  Timesliced values contain all of the timestamp, data point count,  and type
 * information for a given point in time.  This class does not contain a reference to a data value, but rather expects
 * all data values to be typecast as one object type or another.
 * <p>
 * If you are trying to retrieve data value information from this class, you are using this class out of context.  You
 * should consider typecasting it.
 */
public abstract class ATimeslicedValue implements Externalizable, IMetricDataValue {

    private static final long serialVersionUID = -5118661875535113365L;
    private int fTypeCookie;
    private long fStartTimestampInMillis;
    private long fStopTimestampInMillis;
    private BlameStackSnapshot fBlameStackSnapshot;
    private long fDataPointCount;
    private boolean fDataIsAbsent;
    /**
     * Set from the type cookie in the full constructor and when external data is read. It is
     * never written to the stream; it is derived again from the cookie that is read back.
     */
    private boolean fTreatZeroAsHole;

    public static final boolean kDataIsAbsent = true;
    public static final boolean kDataIsPresent = false;

    public static final ATimeslicedValue[] kZeroLengthTimeslicedValueArray = {};


    /**
     * Creates the timesliced value.  Whether you have any data points in this slice or not, use this constructor.
     *
     * @param typeCookie the metric type
     * @param startTimestamp the start time for this timesliced value
     * @param stopTimestamp the stop time for this timesliced value
     */
    protected ATimeslicedValue(int typeCookie, long startTimestamp, long stopTimestamp, BlameStackSnapshot blameStack, long dataPointCount, boolean dataIsAbsent) {
        // Java division truncates toward zero: 12345 becomes 12000 and -1500 becomes -1000. Two
        // positive timestamps within the same second therefore store the same value.
        fTypeCookie = typeCookie;

        // Truncate the start and stop timestamps to whole seconds.
        fStartTimestampInMillis = (startTimestamp / 1000) * 1000;
        fStopTimestampInMillis = (stopTimestamp / 1000) * 1000;
        fBlameStackSnapshot = blameStack;
        fDataPointCount = dataPointCount;
        fDataIsAbsent = dataIsAbsent;
        fTreatZeroAsHole = TypeInquisitor.isTreatZeroCountAsHole(typeCookie);
    }

    protected ATimeslicedValue() {
        super();
    }


    /**
     * Get the start timestamp.
     *
     * @return the start timestamp
     */
    @Override
    public final long getStartTimestampInMillis() {
        return fStartTimestampInMillis;
    }

    /**
     * Get the stop timestamp.
     *
     * @return the stop timestamp
     */
    @Override
    public final long getStopTimestampInMillis() {
        return fStopTimestampInMillis;
    }


    /**
     * Get the type of this object.
     *
     * @return the type of this object
     */
    @Override
    public final int getType() {
        return fTypeCookie;
    }

    /**
     * Get the blame stack snapshot object that was captured at the time this value was generated
     *
     * @return the blame stack snapshot
     */
    public BlameStackSnapshot getBlameStackSnapshot() {
        return fBlameStackSnapshot;
    }

    /**
     * Get the number of data points accumulated to create this value.
     *
     * @see #hasDataPoints()
     */
    @Override
    public final long getDataPointCount() {
        return fDataPointCount;
    }

    /**
     * Reveals whether this value was based on any data points.  In particular, note that if this is false, then the
     * results of any value-related method call are completely undefined.
     *
     * @return true if this timeslice contains data points.
     */
    @Override
    public final boolean hasDataPoints() {
        return (fDataPointCount != 0);
    }

    /**
     * Get the value data as a printable string.  Note that, for efficiency, the returned value may not be a copy.  Any
     * alterations of the underlying returned object will be potentially destructive to the memory model.
     *
     * @return the value data as a printable string
     */
    @Override
    public abstract String getValueAsString();

    @Override
    public double getValueAsDouble(double defaultValue) {
        return defaultValue;
    }

    @Override
    public double getMaxAsDouble(double defaultValue) {
        return defaultValue;
    }

    @Override
    public double getMinAsDouble(double defaultValue) {
        return defaultValue;
    }

    @Override
    public final boolean dataIsAbsent() {
        // A value is absent if it is explicitly flagged, or if its data point count is zero and
        // its type cookie marks zero counts as holes. A value built with kDataIsPresent can
        // therefore still report absent.
        return fDataIsAbsent || (fTreatZeroAsHole && getDataPointCount() == 0);
    }


    //
    // OBJECT-RELATED METHODS
    //

    protected boolean equalsDNA(ATimeslicedValue toCompare) {
        // Compares only the shared header fields. Each subclass's equals calls this first and then
        // compares its own value fields.
        boolean result;

        // If the two timesliced values differ in their emptiness, we are not equal regardless of the contents
        if (fDataIsAbsent != toCompare.fDataIsAbsent) {
            result = false;
        }
        else {
            if (fTypeCookie != toCompare.fTypeCookie || fStartTimestampInMillis != toCompare.fStartTimestampInMillis || fStopTimestampInMillis != toCompare.fStopTimestampInMillis ||
                            !WilyUtilities.nullHandlingEquals(getDataPointCount(), toCompare.getDataPointCount()) &&
                            !(fDataIsAbsent && toCompare.fDataIsAbsent)) {
                result = false;
            }
            else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public abstract boolean equals(Object toCompare);

    protected int hashCodeDNA() {
        // The int casts keep only the low 32 bits of each long, so timestamps or counts that
        // differ only in higher bits hash alike.
        return fTypeCookie ^ (int) fStartTimestampInMillis ^ (int) fStopTimestampInMillis ^ (int) getDataPointCount();
    }

    @Override
    public abstract int hashCode();

    @Override
    public String toString() {
        return "[" + super.toString() +
                        "|type: 0x" + Integer.toHexString(fTypeCookie) +
                        ", start: " + getStartTimestampInMillis() +
                        ", stop: " + getStopTimestampInMillis() +
                        ", value: " + getValueAsString() +
                        ", absent: " + dataIsAbsent() +
                        ", count: " + getDataPointCount() + "]";
    }

    public void write(DataOutputStream stream) throws IOException {
        writeExternalData(stream);
    }

    /**
     * The blame stack is never part of the stream, so readers that supply none get the empty
     * snapshot.
     */
    public static ATimeslicedValue newFromStream(int typeCookie, DataInputStream inputStream) throws IOException {
        return newFromStream(typeCookie, inputStream, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    /**
     * The typeCookie argument only selects the subclass; the stored cookie is read again from the
     * stream. An unsupported type raises IOException before any bytes are read.
     */
    public static ATimeslicedValue newFromStream(int typeCookie, DataInputStream inputStream, BlameStackSnapshot blameStack) throws IOException {
        if (TypeInquisitor.isInteger(typeCookie)) {
            return new IntegerTimeslicedValue(inputStream, blameStack);
        }
        else if (TypeInquisitor.isLong(typeCookie)) {
            return new LongTimeslicedValue(inputStream, blameStack);
        }
        else if (TypeInquisitor.isString(typeCookie)) {
            return new StringTimeslicedValue(inputStream, blameStack);
        }
        throw new IOException("unsupported type");
    }

    /**
     * Both factories produce zero data points and zero or empty values. They differ only in the
     * explicit absence flag.
     */
    public static ATimeslicedValue createHoleValue(int typeCookie, long startTime, long endTime) {
        return createValue(typeCookie, startTime, endTime, kDataIsAbsent);
    }

    public static ATimeslicedValue createZeroValue(int typeCookie, long startTime, long endTime) {
        return createValue(typeCookie, startTime, endTime, kDataIsPresent);
    }

    /**
     * The null return is reached only for types that are not integer, long or string, and only if
     * the assertion call returns normally.
     */
    private static ATimeslicedValue createValue(int typeCookie, long startTime, long endTime, boolean dataIsAbsent) {
        if (TypeInquisitor.isInteger(typeCookie)) {
            return new IntegerTimeslicedValue(typeCookie, startTime, endTime, BlameStackSnapshot.kEmptyBlameStackSnapshot, dataIsAbsent);
        }
        if (TypeInquisitor.isLong(typeCookie)) {
            return new LongTimeslicedValue(typeCookie, startTime, endTime, BlameStackSnapshot.kEmptyBlameStackSnapshot, dataIsAbsent);
        }
        if (TypeInquisitor.isString(typeCookie)) {
            return new StringTimeslicedValue(typeCookie, startTime, endTime, BlameStackSnapshot.kEmptyBlameStackSnapshot, dataIsAbsent);
        }
        Assertion.wilyAssert("Unsupported type.");
        return null;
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
    protected void writeExternalData(DataOutput out) throws IOException {
        // Fixed header layout: an int cookie, three longs and one boolean, 29 bytes in all.
        // readExternalData must read the same fields in the same order, and subclasses append
        // their own fields after this header.
        out.writeInt(fTypeCookie);
        out.writeLong(fStartTimestampInMillis);
        out.writeLong(fStopTimestampInMillis);
        out.writeLong(fDataPointCount);
        out.writeBoolean(fDataIsAbsent);
    }

    /**
     * Read the data in from the input stream.
     *
     * @param in the data input object
     * @throws IOException if there is serialization trouble
     */
    protected void readExternalData(DataInput in, BlameStackSnapshot blameStack) throws IOException {
        fTypeCookie = in.readInt();
        fStartTimestampInMillis = in.readLong();
        fStopTimestampInMillis = in.readLong();
        fDataPointCount = in.readLong();
        fDataIsAbsent = in.readBoolean();
        fTreatZeroAsHole = TypeInquisitor.isTreatZeroCountAsHole(fTypeCookie);
        // The snapshot comes from the caller, not from the stream.
        fBlameStackSnapshot = blameStack;
    }


    /**
     * Calls the writeExternalData method.  Subclasses need override only the writeExternalData and readExternalData
     * methods.
     *
     * @param out the data output object
     * @throws IOException if there is serialization trouble
     */
    @Override
    public final void writeExternal(ObjectOutput out) throws IOException {
        writeExternalData(out);
    }


    /**
     * Calls the readExternalData method passing in the empty blame stack snapshot.  Subclasses need override only the
     * writeExternalData and readExternalData methods.
     *
     * @param in the data input object
     * @throws IOException if there is serialization trouble
     */
    @Override
    public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Externalizable deserialization always receives the empty blame stack snapshot.
        readExternalData(in, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

}
