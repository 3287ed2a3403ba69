/*
 * Reads and writes a run of timesliced metric values (integer, long or string) as one bit-packed
 * packet of ints, and answers time-window queries over the decoded array. The stream constructor
 * and writeExternal are mirror images: period, then per value a start delta, a duration in
 * periods, a data point count and, for numeric types, signed deltas of minimum, value and maximum.
 * A string blob sends its one string after the packet and type cookie. The estimate from size() is
 * reported to an optional memory tracker once and withdrawn when the blob is written out, released
 * or finalized.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.stat.timeslice.ANumericalTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;
import com.dorratra.util.bit.CircularBitArray;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the decoded values in one array that all queries scan in order, so entries are expected in
 * ascending time order.
 */
public final class NaiveDataBlob implements IDataBlob {

    /**
     * Fixed base, in estimated bytes, that size() adds before any per-value cost.
     */
    public static final int kApproximateMemorySize = 32;

    /**
     * Decodes the layout that writeExternal produces, reading packed fields in exactly the order
     * they were written.
     */
    public NaiveDataBlob(ObjectInput objInput) throws IOException, ClassNotFoundException {

        // We encode the entire structure into an integer array, easy to correlate
        // with when we write out so the two match.  The bit encoding scheme is put
        // into place with methods on the CircularBitArray

        int packetSizeInInts = objInput.readInt() + 1;
        // A header of -1 or less gives zero or fewer ints and is rejected before any buffer is
        // allocated.
        if (packetSizeInInts <= 0) {
            throw new IOException("Invalid packet size: " + packetSizeInInts);
        }

        // The buffer grows as ints actually arrive, so its size follows the stream content.
        int[] compressedPacket = new int[Math.min(packetSizeInInts, 16 * 1024)];
        // The buffer starts at no more than 16384 ints and doubles only when full, capped at the
        // declared size: a declared size of 40000 grows 16384, 32768, 40000.
        for (int i = 0; i < packetSizeInInts; i++) {
            if (i == compressedPacket.length) {
                compressedPacket = Arrays.copyOf(compressedPacket, (int) Math.min(packetSizeInInts, 2L * compressedPacket.length));
            }
            compressedPacket[i] = objInput.readInt();
        }
        // The type cookie follows the packet and chooses which value branch the loop below takes.
        m_typeCookie = objInput.readInt();

        final CircularBitArray input = new CircularBitArray(compressedPacket);

        // The first packed field is the number of values, the same count writeExternal packs
        // first.
        final long valueCount = input.unpackUnsigned(false);
        // Every value occupies at least one bit of the packet.
        if (valueCount < 0L || valueCount > (long) packetSizeInInts * 32L) {
            throw new IOException("Invalid value count: " + valueCount);
        }
        m_values = new IMetricDataValue[(int) valueCount];

        // The period is stored as the count of 15-second units minus one: a stored 0 gives 15000
        // ms and a stored 3 gives 60000 ms.
        m_periodInMillis = 1000 * 15 * (input.unpackUnsigned(false) + 1L);
        if (m_values.length == 0) {
            return;
        }
        // Running totals carried across iterations, because each field holds only its difference
        // from the previous value's field.
        long startTSOffset = 0L;
        long minimum = 0L;
        long value = 0L;
        long maximum = 0L;
        String strValue = null;
        for (int i = 0; i < m_values.length; i++) {
            // Each start is a delta from the previous value's stop, and the first is a delta from
            // zero. With a 15000 ms period, deltas 1000 then 0 and duration codes 0 then 1 give
            // [1000, 16000] and [16000, 46000].
            long offsetFromCurTsToPrev = input.unpackUnsigned(true);
            long startTimestamp =

            offsetFromCurTsToPrev + startTSOffset;
            startTSOffset = startTimestamp;
            // Durations are whole periods stored minus one, so every value spans at least one
            // period.
            long offsetFromCurTsToMetricStop = (input.unpackUnsigned(false) + 1L) * m_periodInMillis;
            long stopTimestamp = startTSOffset + offsetFromCurTsToMetricStop;
            startTSOffset = stopTimestamp;
            long dataPointCount = input.unpackUnsigned(false);

            IMetricDataValue timeslicedValue = null;
            // Each number is a magnitude followed by a sign bit that is present only when the
            // magnitude is non-zero. Example: a running minimum of 5, magnitude 2 and sign bit 1
            // give 5 - 2 = 3.
            if (TypeInquisitor.isInteger(m_typeCookie)) {

                // Integer magnitudes are unpacked with flag false and long magnitudes with flag
                // true, matching the flags writeExternal packs them with.
                int minOffset = (int) input.unpackUnsigned(false);
                if (minOffset != 0 && input.readInt(1) == 1) {
                    minOffset = -minOffset;
                }
                minimum += minOffset;

                int valOffset = (int) input.unpackUnsigned(false);
                if (valOffset != 0 && input.readInt(1) == 1) {
                    valOffset = -valOffset;
                }
                value += valOffset;

                int maxOffset = (int) input.unpackUnsigned(false);
                if (maxOffset != 0 && input.readInt(1) == 1) {
                    maxOffset = -maxOffset;
                }
                maximum += maxOffset;

                // One trailing bit per numeric value carries the dataIsAbsent flag.
                boolean dataIsAbsent = (input.readInt(1) == 1);

                timeslicedValue = new IntegerTimeslicedValue(m_typeCookie, startTimestamp, stopTimestamp, null, (int) dataPointCount, dataIsAbsent,
                        (int) value, (int) minimum, (int) maximum);

            } else if (TypeInquisitor.isLong(m_typeCookie)) {
                long minOffset = input.unpackUnsigned(true);
                if (minOffset != 0L && input.readInt(1) == 1) {
                    minOffset = -minOffset;
                }
                minimum += minOffset;

                long valOffset = input.unpackUnsigned(true);
                if (valOffset != 0L && input.readInt(1) == 1) {
                    valOffset = -valOffset;
                }
                value += valOffset;

                long maxOffset = input.unpackUnsigned(true);
                if (maxOffset != 0L && input.readInt(1) == 1) {
                    maxOffset = -maxOffset;
                }
                maximum += maxOffset;

                boolean dataIsAbsent = (input.readInt(1) == 1);
                timeslicedValue = new LongTimeslicedValue(m_typeCookie, startTimestamp, stopTimestamp, null, dataPointCount, dataIsAbsent, value,
                        minimum, maximum);
            } else {

                // Only the first value with data points reads the string from the stream, and
                // later values with data points reuse it. Values with no data points get an empty
                // string.
                if (dataPointCount != 0L && strValue == null) {
                    strValue = objInput.readUTF();
                }
                timeslicedValue = new StringTimeslicedValue(m_typeCookie, startTimestamp, stopTimestamp, null, dataPointCount != 0L ? strValue : "");
            }
            m_values[i] = timeslicedValue;
        }

    }

    /**
     * Builds an empty blob with a fixed number of slots for addNewMetric to fill, using the
     * default 15-second period.
     */
    public NaiveDataBlob(int maxAllocSize, int typeCookie) {
        m_values = new IMetricDataValue[maxAllocSize];
        m_typeCookie = typeCookie;
        m_periodInMillis = 1000 * 15;
    }

    /**
     * Stores by index with no bounds or ordering check, so callers fill slots in time order within
     * the size given at construction.
     */
    public void addNewMetric(final IMetricDataValue value, final int position) {
        m_values[position] = value;
    }

    /**
     * Keeps the contiguous run of values from the first one ending at or after start through the
     * last one beginning before stop, then adjusts any registered tracker by the change in size().
     */
    public void trim(long start, long stop) {
        // The before size is only needed when a tracker is registered to receive the difference.
        int beforeTrim = fMt != null ? size() : 0;

        int startIdx = 0;
        int endIdx = 0;

        // Example with slices [0,15000], [15000,30000], [30000,45000] and trim(20000, 35000): the
        // first slice stops before 20000, so startIdx becomes 1.
        for (; startIdx < m_values.length; ++startIdx) {
            final IMetricDataValue element = m_values[startIdx];
            // Every stored value is a timesliced value.
            final ATimeslicedValue v = (ATimeslicedValue) element;
            if (v.getStopTimestampInMillis() >= start) {
                break;
            }
        }

        // Scanning back from the end, the last slice starts at 30000, before 35000, so endIdx
        // stops at 2, and the increment below makes it the exclusive bound 3. The scan never goes
        // below startIdx.
        for (endIdx = m_values.length - 1; endIdx > startIdx; --endIdx) {
            final IMetricDataValue element = m_values[endIdx];
            final ATimeslicedValue v = (ATimeslicedValue) element;
            if (v.getStartTimestampInMillis() < stop) {
                break;
            }
        }
        // If every value ends before start, startIdx equals the length, endIdx also ends at the
        // length and the trimmed array is empty.
        ++endIdx;

        // An empty blob also returns here, since both indexes are then 0.
        if (startIdx == 0 && endIdx == m_values.length) {
            // nothing to trim
            return;
        }
        IMetricDataValue[] newValues = new IMetricDataValue[endIdx - startIdx];
        System.arraycopy(m_values, startIdx, newValues, 0, newValues.length);

        m_values = newValues;

        if (fMt != null) {
            int afterTrim = size();
            if (beforeTrim != afterTrim) {
                fMt.add(afterTrim - beforeTrim);
            }
        }

    }

    /**
     * Wraps an existing array as is, and the period must be a whole number of 15-second units of
     * at least one unit to survive writeExternal.
     */
    public NaiveDataBlob(final IMetricDataValue[] values, final int typeCookie, final long periodInMillis) {
        m_values = values;
        m_typeCookie = typeCookie;
        m_periodInMillis = periodInMillis;
    }

    /**
     * Returns a new list, so adding to or removing from it leaves the blob unchanged.
     */
    public List<IMetricDataValue> getMetricDataValues() {
        final List<IMetricDataValue> result = new ArrayList<IMetricDataValue>();
        result.addAll(Arrays.asList(m_values));
        return result;
    }

    /**
     * Returns the internal array itself, so writing into it changes this blob.
     */
    public IMetricDataValue[] inflate() {
        return m_values;
    }

    @Override
    public IMetricDataValue[] inflate(long start, long stop) {
        List<IMetricDataValue> newList = getMetricDataValues(start, stop);
        return newList.toArray(new IMetricDataValue[newList.size()]);
    }

    @Override
    public List<IMetricDataValue> getMetricDataValues(long start, long stop) {
        // Returns only values lying wholly inside the window, taken as one contiguous run.
        ArrayList<IMetricDataValue> newList = new ArrayList<IMetricDataValue>(m_values.length);
        int idx = 0;
        // Skips leading values that start before the window.
        for (; idx < m_values.length; ++idx) {
            if (m_values[idx].getStartTimestampInMillis() >= start) {
                break;
            }
        }
        // Stops at the first value ending after stop, so a later value that fits is not reached.
        for (; idx < m_values.length; ++idx) {
            if (m_values[idx].getStopTimestampInMillis() > stop) {
                break;
            }
            newList.add(m_values[idx]);
        }

        return newList;
    }

    public boolean hasData() {
        if (m_values.length != 0) {
            return true;
        }
        return false;
    }

    /**
     * A rough estimate: base 32, plus 68 per integer value or 84 per long value; for strings, 64
     * plus 4 per value plus the first value's string length. Ten integer values give 32 + 680 =
     * 712.
     */
    public int size() {
        int size = kApproximateMemorySize;
        if (m_values.length > 0) {
            if (TypeInquisitor.isString(m_typeCookie)) {
                size += 64 + (4 * m_values.length) + m_values[0].getValueAsString().length();
            } else if (TypeInquisitor.isInteger(m_typeCookie)) {
                size += (68 * m_values.length);
            } else {
                size += (84 * m_values.length);
            }
        }
        return size;
    }

    /**
     * The blob's span is taken from its first and last entries, and an empty blob reports 0.
     */
    public long getStartTimestampInMillis() {

        if (m_values == null || m_values.length == 0) {
            return 0L;
        }

        return m_values[0].getStartTimestampInMillis();
    }

    public long getStopTimestampInMillis() {

        if (m_values == null || m_values.length == 0) {
            return 0L;
        }
        return m_values[m_values.length - 1].getStopTimestampInMillis();
    }

    /**
     * String blobs pass no values to the iterator, but endData is still called for every type.
     */
    public void iterateMetricData(final IMetricDataIterator it) {
        if (!TypeInquisitor.isString(m_typeCookie)) {
            for (final IMetricDataValue element : m_values) {
                final ANumericalTimeslicedValue v = (ANumericalTimeslicedValue) element;
                it.acceptData(m_typeCookie, m_periodInMillis, v.getStopTimestampInMillis(), v.getDataPointCount(), v.getMinimumAsLong(),
                        v.getValueAsLong(), v.getMaximumAsLong());
            }
        }
        it.endData();
    }

    @Override
    public void iterateMetricData(final IMetricDataIterator it, final long start, final long stop) {
        // Unlike getMetricDataValues, this passes every value that overlaps the window, including
        // those cut by its edges.
        if (!TypeInquisitor.isString(m_typeCookie)) {
            for (final IMetricDataValue element : m_values) {
                final ANumericalTimeslicedValue v = (ANumericalTimeslicedValue) element;
                if (v.getStartTimestampInMillis() > stop) {
                    continue;
                }
                if (v.getStopTimestampInMillis() < start) {
                    continue;
                }
                it.acceptData(m_typeCookie, m_periodInMillis, v.getStopTimestampInMillis(), v.getDataPointCount(), v.getMinimumAsLong(),
                        v.getValueAsLong(), v.getMaximumAsLong());
            }
        }
        it.endData();
    }

    /**
     * Packs into a CircularBitArray over a 16384-int starting buffer, then writes the packet
     * length, the packet ints, the type cookie and, for strings, one UTF value.
     */
    public void writeExternal(final ObjectOutput out) throws IOException {

        final int[] startBuf = new int[16 * 1024];
        final CircularBitArray output = new CircularBitArray(startBuf);

        output.packUnsigned(m_values.length, false);
        // Inverse of the period decoding: 60000 ms is stored as 60000 / 15000 - 1 = 3.
        output.packUnsigned((m_periodInMillis / (1000 * 15)) - 1L, false);

        if (m_values.length > 0) {
            long prevTS = 0L;
            long prevMin = 0L;
            long prevVal = 0L;
            long prevMax = 0L;
            for (final IMetricDataValue value : m_values) {

                final long startTS = value.getStartTimestampInMillis();
                final long stopTS = value.getStopTimestampInMillis();

                // prevTS moves to the start and then to the stop, so the duration is measured from
                // this value's start and the next start delta from this value's stop.
                output.packUnsigned(startTS - prevTS, true);
                prevTS = startTS;
                output.packUnsigned(((stopTS - prevTS) / m_periodInMillis) - 1L, false);
                prevTS = stopTS;
                output.packUnsigned(value.getDataPointCount(), false);
                if (TypeInquisitor.isInteger(m_typeCookie)) {
                    int minimum = ((IntegerTimeslicedValue) value).getMinimum();
                    int val = ((IntegerTimeslicedValue) value).getValue();
                    int maximum = ((IntegerTimeslicedValue) value).getMaximum();

                    // The sign bit is written only for a non-zero delta, because the reader reads
                    // it only when the magnitude is non-zero: prevMin 5 and minimum 3 give
                    // magnitude 2 and sign bit 1.
                    long minOffset = minimum - prevMin;
                    output.packUnsigned((minOffset < 0L) ? -minOffset : minOffset, false);
                    if (minOffset != 0L) {
                        output.writeInt(1, (minOffset < 0L) ? 1 : 0);
                    }
                    prevMin = minimum;
                    long valOffset = val - prevVal;
                    output.packUnsigned((valOffset < 0L) ? -valOffset : valOffset, false);
                    if (valOffset != 0L) {
                        output.writeInt(1, (valOffset < 0L) ? 1 : 0);
                    }
                    prevVal = val;
                    long maxOffset = maximum - prevMax;
                    output.packUnsigned((maxOffset < 0L) ? -maxOffset : maxOffset, false);
                    if (maxOffset != 0L) {
                        output.writeInt(1, (maxOffset < 0L) ? 1 : 0);
                    }
                    prevMax = maximum;
                    output.writeInt(1, value.dataIsAbsent() ? 1 : 0);

                } else if (TypeInquisitor.isLong(m_typeCookie)) {
                    long minimum = ((LongTimeslicedValue) value).getMinimum();
                    long val = ((LongTimeslicedValue) value).getValue();
                    long maximum = ((LongTimeslicedValue) value).getMaximum();

                    long minOffset = minimum - prevMin;
                    output.packUnsigned((minOffset < 0L) ? -minOffset : minOffset, true);
                    if (minOffset != 0L) {
                        output.writeInt(1, (minOffset < 0L) ? 1 : 0);
                    }
                    prevMin = minimum;
                    long valOffset = val - prevVal;
                    output.packUnsigned((valOffset < 0L) ? -valOffset : valOffset, true);
                    if (valOffset != 0L) {
                        output.writeInt(1, (valOffset < 0L) ? 1 : 0);
                    }
                    prevVal = val;
                    long maxOffset = maximum - prevMax;
                    output.packUnsigned((maxOffset < 0L) ? -maxOffset : maxOffset, true);
                    if (maxOffset != 0L) {
                        output.writeInt(1, (maxOffset < 0L) ? 1 : 0);
                    }
                    prevMax = maximum;
                    output.writeInt(1, value.dataIsAbsent() ? 1 : 0);
                }
            }
        }

        // The header holds whole ints used, and one more int is always sent to carry any partial
        // bits: 70 used bits give a header of 2 and 3 ints written, and the reader adds 1 back to
        // get 3.
        int packetSizeInInts = output.getUsedBits() >> 5;
        out.writeInt(packetSizeInInts);
        packetSizeInInts++;
        int intCtr = 0;
        int[] intBuffer = output.getBuffer();
        for (intCtr = 0; intCtr < packetSizeInInts; intCtr++) {

            out.writeInt(intBuffer[intCtr]);
        }

        out.writeInt(m_typeCookie);

        // String blobs carry only the first non-empty value after the packet
        if (m_values.length > 0 && TypeInquisitor.isString(m_typeCookie)) {
            // Only the first value with data points supplies the string, matching the reader,
            // which rebuilds every non-empty value from that one string.
            for (final IMetricDataValue value : m_values) {
                if (value.getDataPointCount() != 0) {
                    out.writeUTF(value.getValueAsString());
                    break;
                }
            }
        }

        // Writing the blob out withdraws its tracked size, so the tracker is not charged twice if
        // the blob is later released.
        if (fMt != null) {
            fMt.add(-size());
            fMt = null;
        }

    }

    /**
     * Filled by a constructor or addNewMetric and replaced, not resized, by trim.
     */
    private IMetricDataValue[] m_values;
    /**
     * Milliseconds per slice, and durations on the wire are whole multiples of it.
     */
    private long m_periodInMillis;
    /**
     * Selects the integer, long or string handling in every encode, decode, size and iteration
     * branch.
     */
    private int m_typeCookie;
    /**
     * Set only while this blob's size is counted by a tracker, and left out of serialization.
     */
    private transient IMemoryTracker fMt;

    /**
     * Charges size() once, ignoring a null tracker or a second registration while one is held.
     */
    @Override
    public void registerMemoryTracker(IMemoryTracker mt) {
        if (fMt != null || mt == null) {
            return;
        }

        mt.add(size());
        fMt = mt;
    }

    /**
     * Withdraws the same size() that trim last left in the tracker and clears it, so repeated
     * calls do nothing.
     */
    @Override
    public void markMemoryReleased() {
        if (fMt == null) {
            return;
        }
        fMt.add(-size());
        fMt = null;
    }

    /**
     * Withdraws any still-tracked size when the object is finalized, and the superclass finalizer
     * runs even if that fails.
     */
    protected void finalize() throws Throwable {
        try {
            if (fMt != null) {
                fMt.add(-size());
                fMt = null;
            }
        } finally {
            super.finalize();
        }
    }
}
