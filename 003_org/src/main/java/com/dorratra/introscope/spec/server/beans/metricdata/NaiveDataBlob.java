/*
 * Decodes a bit-packed, delta-encoded stream into an ordered array of timesliced values, holds
 * that array, answers time-range queries over it, trims it, feeds it to an iterator and re-encodes
 * it in the same layout. The type cookie picks one of three encodings: integer, long, or string,
 * where string is anything not integer or long. The constructor that reads a stream and
 * writeExternal must stay field-for-field in step, including the optional UTF string written after
 * the packed ints. An optional memory tracker is charged with size() on registration, adjusted on
 * trim, and credited back on write, markMemoryReleased or finalization.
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
 * A compact representation of ATimeslicedValue objects (in a List).
 */
public final class NaiveDataBlob implements IDataBlob {
	
	/** sort of how big an empty structure is. */
	public static final int kApproximateMemorySize = 32;
	
	
    /**
     * Kept in time order; the encoding stores each start as an offset from the previous element's
     * stop, and the range scans below assume this order.
     */
    private IMetricDataValue [] m_values;
    /**
     * Encoded as period/15000 - 1, so only whole multiples of 15000 ms survive a round trip; for
     * example 60000 is packed as 3.
     */
    private long m_periodInMillis;
    /**
     * Passed to TypeInquisitor to choose the integer, long or string branch when encoding,
     * decoding, sizing and iterating.
     */
    private int m_typeCookie;

    /**
     * Not serialized; non-null only between registerMemoryTracker and the release of the tracked
     * size.
     */
    private transient IMemoryTracker fMt;
    
    /**
     * Stream layout: an int holding the packet length minus one, that many plus one ints of packed
     * bits, the type cookie, then for string blobs with values, one UTF string.
     */
    public NaiveDataBlob(ObjectInput in) throws IOException, ClassNotFoundException {
        // The +1 matches the writer, which sends one more int than the count it writes; a count of
        // Integer.MAX_VALUE overflows to negative and is rejected below.
        int packetSizeInInts = in.readInt() + 1;
        if (packetSizeInInts <= 0) {
            throw new IOException("Invalid packet size: " + packetSizeInInts);
        }
        // grow the buffer as ints arrive so its size follows the data actually present
        int[] compressedPacket = new int[Math.min(packetSizeInInts, 1<<14)];
        for(int i=0;i<packetSizeInInts;i++) {
            // Doubling is capped at the declared size; for 40000 ints the buffer goes 16384,
            // 32768, 40000.
            if (i == compressedPacket.length) {
                compressedPacket = Arrays.copyOf(compressedPacket,
                        (int)Math.min(((long)compressedPacket.length) << 1, (long)packetSizeInInts));
            }
            compressedPacket[i]=in.readInt();
        }
        m_typeCookie = in.readInt();
        
        CircularBitArray input = new CircularBitArray(compressedPacket);
        long valueCount = input.unpackUnsigned(false);
        // every packed value takes at least one bit of the packet
        if (valueCount < 0 || valueCount > (((long)packetSizeInInts) << 5)) {
            throw new IOException("Invalid value count: " + valueCount);
        }
        m_values = new IMetricDataValue[(int)valueCount];
        // The period is stored as a count of 15000 ms steps minus one; a packed 3 gives 60000 ms.
        m_periodInMillis = ((input.unpackUnsigned(false)+1) * 15000L);

        
        // With no values the bit stream holds nothing more and no UTF string follows, matching
        // what writeExternal emits for an empty blob.
        if (m_values.length==0) return;	                         //no data
        long startTSOffset = 0;
        long minimum = 0, value = 0, maximum = 0;
        String strValue = null;
        for (int i = 0; i < m_values.length; i ++) {
            // Signed delta from the previous element's stop, or from 0 for the first element.
            long offsetFromCurTsToPrev = input.unpackUnsigned(true);
            long startTimestamp = offsetFromCurTsToPrev+startTSOffset;
            startTSOffset = startTimestamp;
            // Duration in whole periods minus one; with a 15000 ms period a packed 0 makes stop =
            // start + 15000.
            long offsetFromCurTsToMetricStop = ((input.unpackUnsigned(false)+1)*m_periodInMillis);
            long stopTimestamp = startTSOffset + offsetFromCurTsToMetricStop;
            startTSOffset = stopTimestamp;
            int dataPointCount = (int) input.unpackUnsigned(false);
            IMetricDataValue timeslicedValue;
            // Each of min, value and max is a magnitude followed by a sign bit only when the
            // magnitude is non-zero, added to a running total carried across elements; previous
            // value 10, magnitude 3, sign 1 gives 7.
            if(TypeInquisitor.isInteger(m_typeCookie)) {
            	int minOffset = (int) input.unpackUnsigned(false);
            	if(minOffset != 0 && input.readInt(1)==1)
            		minOffset = -minOffset;
            	minimum += minOffset;
            	int valOffset = (int) input.unpackUnsigned(false);
            	if(valOffset != 0 && input.readInt(1)==1)
            		valOffset = -valOffset;
            	value += valOffset;
            	int maxOffset = (int) input.unpackUnsigned(false);
            	if(maxOffset != 0 && input.readInt(1)==1)
            		maxOffset = -maxOffset;
            	maximum += maxOffset;
            	// One absent-data bit follows the three deltas for both numeric types.
            	boolean dataIsAbsent = (input.readInt(1)==1)?true:false;
            	timeslicedValue = new IntegerTimeslicedValue(m_typeCookie, startTimestamp, stopTimestamp, null, 
            			dataPointCount,dataIsAbsent, (int) value, (int) minimum, (int) maximum);
            } else if(TypeInquisitor.isLong(m_typeCookie)) {
            	// Same scheme as the integer branch, but magnitudes are unpacked with the true
            	// flag, matching the long branch of writeExternal.
            	long minOffset = input.unpackUnsigned(true);
            	if(minOffset != 0 && input.readInt(1)==1)
            		minOffset = -minOffset;
            	minimum += minOffset;
            	long valOffset = input.unpackUnsigned(true);
            	if(valOffset != 0 && input.readInt(1)==1)
            		valOffset = -valOffset;
            	value += valOffset;
            	long maxOffset = input.unpackUnsigned(true);
            	if(maxOffset != 0 && input.readInt(1)==1)
            		maxOffset = -maxOffset;
            	maximum += maxOffset;
            	boolean dataIsAbsent = (input.readInt(1)==1)?true:false;
            	timeslicedValue = new LongTimeslicedValue(m_typeCookie, startTimestamp, stopTimestamp, null, 
            			dataPointCount,dataIsAbsent, value, minimum, maximum);
            } else {
            	// the string value is written once, after the packed data
            	if((dataPointCount != 0) && (strValue == null)) {
            		strValue = in.readUTF();
            	}
            	// Every element with a non-zero data point count shares the single string read
            	// once; elements with zero count get an empty string.
            	timeslicedValue = new StringTimeslicedValue(m_typeCookie, startTimestamp, stopTimestamp, null, 
            													dataPointCount != 0?strValue:"");
            }
            m_values[i] = timeslicedValue;
        }
    }
    
    /**
     * Starts with a fixed array of null slots; each slot needs addNewMetric before trim, size,
     * iteration or writing, since those dereference every element.
     */
    public NaiveDataBlob(int maxAllocSize, int typeCookie) {
        m_values = new IMetricDataValue [maxAllocSize];
        m_typeCookie = typeCookie;
        m_periodInMillis = 15000L;
        
    }
    
    /**
     * Add a new metric to the list.
     * 
     * @param value A MetricDataValue object for this new metric
     * @param position The position in the list to add this object.
     */
    public void addNewMetric (IMetricDataValue value, int position) {
        m_values[position] = value;
    }
    
    @Override
    public void trim(long start, long stop) {
    	
    	// Size is only measured when a tracker is registered, so the tracker can later be given
    	// the difference.
    	int beforeTrim = 0;
    	if(fMt!=null)
    		beforeTrim = size();
    	
    	int startIdx = 0;
    	int endIdx = 0;
    	
    	//find startIdx
    	for(startIdx = 0; startIdx < m_values.length; startIdx++) {
    		IMetricDataValue element = m_values[startIdx];
    		ATimeslicedValue v = (ATimeslicedValue)element;
    		// The first element whose stop reaches start begins the kept range; if none does,
    		// startIdx ends at the array length and the result is empty.
    		if(v.getStopTimestampInMillis() >= start) {
    			//success!
    			break;
    		}
    	}
    	
    	//find endIdx
    	for(endIdx = m_values.length - 1; endIdx > startIdx; endIdx--) {
    		IMetricDataValue element = m_values[endIdx];
    		ATimeslicedValue v = (ATimeslicedValue)element;
    		// The scan never tests startIdx itself, so that element is kept. With slices 0-15000,
    		// 15000-30000, 30000-45000 and trim(20000, 30000), startIdx is 1, the slice at 2
    		// starts at 30000 and fails, and only slice 1 remains.
    		if(v.getStartTimestampInMillis() < stop) {
    			//success!
    			break;
    		}
    	}
    	
    	endIdx++;   //make range [startIdx, endIdx)
    	
    	//if startIx & endIdx weren't modified, we needn't trim the array
    	if(startIdx != 0 || endIdx != m_values.length) {
    		// Copying only when a bound moved avoids a new array when everything is kept.
    		IMetricDataValue[] newValues = new IMetricDataValue[endIdx - startIdx];
    		System.arraycopy(m_values, startIdx, newValues, 0, newValues.length);
    		m_values = newValues;
    	}
    	
    	if(fMt!=null) {
    		int afterTrim = size();
    		// A shrink yields a negative difference, which credits the tracker.
    		if(beforeTrim != afterTrim)
    			fMt.add(afterTrim-beforeTrim);
    	}
    }
    
    /** Internal Package-level constructor.
     * 
     * @param values
     * @param typeCookie
     */
    public NaiveDataBlob(IMetricDataValue[] values, int typeCookie, long periodInMillis) {
        m_values = values;
        m_typeCookie = typeCookie;
        m_periodInMillis = periodInMillis;
    }
    
    /**
     * Retrieve the list of metric data values contained inside this object.
     * 
     * @return A list of MetricDataValue objects.
     */
    @Override
    public List<IMetricDataValue> getMetricDataValues () {
    	//TODO - use immutable list instead of copying it
    	List<IMetricDataValue> result = new ArrayList<IMetricDataValue>();
    	// A copy, so changes to the returned list do not reach this blob.
    	result.addAll(Arrays.asList(m_values));
        return result;
    }
    
    @Override
    public IMetricDataValue [] inflate () {
        // Returns the internal array itself, so writes into it change this blob.
        return m_values;
    }

    @Override
    public IMetricDataValue[] inflate(long start, long stop) {
    	List<IMetricDataValue> newList = getMetricDataValues(start, stop);
        return newList.toArray(new IMetricDataValue[newList.size()]);
    }
    
    @Override
    public List<IMetricDataValue> getMetricDataValues(long start, long stop) {
    	ArrayList<IMetricDataValue> newList = new ArrayList<IMetricDataValue>(m_values.length);
    	int idx = 0;
    	// Skips to the first element starting at or after start, then collects while stops stay at
    	// or before stop, halting at the first that overruns; iterateMetricData with a range uses
    	// an overlap test instead.
    	for(; idx < m_values.length; idx++)
    		if(m_values[idx].getStartTimestampInMillis() >= start)
    			break;
    	for(; (idx < m_values.length) && (m_values[idx].getStopTimestampInMillis() <= stop); idx++)
    		newList.add(m_values[idx]);
        return newList;
		
	}
    
    @Override
    public boolean hasData() {
    	if(m_values.length == 0)
    		return false;
    	return true;
    }
    
    @Override
    public int size() {
    	// Fixed estimates per element; for strings the one shared value's length is counted once,
    	// taken from the first element.
    	int size = kApproximateMemorySize;
    	if(m_values.length>0)
    		if(TypeInquisitor.isString(m_typeCookie))
    			size += 16 + 48 +4*m_values.length + m_values[0].getValueAsString().length(); //4 is an estimate for string overhead
    		else if(TypeInquisitor.isInteger(m_typeCookie))
    			size += 68 * m_values.length;
    		else //long
    			size +=  84 * m_values.length;
    	return size;
    }

    
    @Override
    public long getStartTimestampInMillis() {
        if (m_values == null || m_values.length == 0) return 0;
        
        return m_values[0].getStartTimestampInMillis();
    }

    @Override
    public long getStopTimestampInMillis() {
        if (m_values == null || m_values.length == 0) return 0;

        return m_values[m_values.length-1].getStopTimestampInMillis();
    }

    @Override
    public void iterateMetricData(IMetricDataIterator it) {
        // String blobs deliver no data points, but endData is still called so the iterator always
        // sees the end.
        if (!TypeInquisitor.isString(m_typeCookie)) {
            for(IMetricDataValue element : m_values) {
            	ANumericalTimeslicedValue v = (ANumericalTimeslicedValue)element;
                it.acceptData(m_typeCookie, m_periodInMillis, v.getStopTimestampInMillis(), v.getDataPointCount(),
                        v.getMinimumAsLong(), v.getValueAsLong(), v.getMaximumAsLong());
            }
        }
        it.endData();
    }
    
    @Override
    public void iterateMetricData(IMetricDataIterator it, long start, long stop) {
        if (!TypeInquisitor.isString(m_typeCookie)) {
            for(IMetricDataValue element : m_values) {
            	ANumericalTimeslicedValue v = (ANumericalTimeslicedValue)element;
            	// Inclusive overlap test: a slice 15000-30000 is delivered for start = 30000.
            	if(v.getStartTimestampInMillis() <= stop && v.getStopTimestampInMillis() >= start)
            		it.acceptData(m_typeCookie, m_periodInMillis, v.getStopTimestampInMillis(), v.getDataPointCount(),
            						v.getMinimumAsLong(), v.getValueAsLong(), v.getMaximumAsLong());
            }
        }
        it.endData();
    }
    
    /**
     * Packs the values as deltas into a bit array, followed by the type cookie
     * and, for string metrics, the first non-empty string value.
     */
    @Override
    public void writeExternal (ObjectOutput out) throws java.io.IOException {
    
    	final int cbipktSize = (1<<14);
    	int [] startBuf = new int[cbipktSize];
        CircularBitArray output = new CircularBitArray(startBuf);
        // Header: value count, then period as 15000 ms steps minus one, mirroring the reading
        // constructor.
        output.packUnsigned(m_values.length, false);
        output.packUnsigned((m_periodInMillis/15000L)-1, false);
        if (m_values.length>0){
            long prevTS = 0;
            long prevMin = 0, prevVal = 0, prevMax = 0;
            for(IMetricDataValue value : m_values) {
                long startTS = value.getStartTimestampInMillis();
                long stopTS = value.getStopTimestampInMillis();
                output.packUnsigned((startTS - prevTS), true);
                prevTS = startTS;
                // Integer division drops any part of the duration shorter than one period.
                output.packUnsigned(((stopTS-prevTS)/m_periodInMillis)-1, false);
                prevTS = stopTS;
                output.packUnsigned(value.getDataPointCount(), false);
                if(TypeInquisitor.isInteger(m_typeCookie)) {
                	int minimum = ((IntegerTimeslicedValue)value).getMinimum();
                	int val = ((IntegerTimeslicedValue)value).getValue();
                	int maximum = ((IntegerTimeslicedValue)value).getMaximum();
                	long minOffset = minimum-prevMin;
                	output.packUnsigned((minOffset < 0)?(-minOffset):minOffset, false);
                	// The sign bit is skipped for a zero delta; the reader applies the same test,
                	// so both sides stay aligned.
                	if(minOffset != 0)
                		output.writeInt(1,(minOffset < 0)?1:0);
                	prevMin = minimum;
                	long valOffset = val-prevVal;
                	output.packUnsigned((valOffset < 0)?(-valOffset):valOffset, false);
                	if(valOffset != 0)
                		output.writeInt(1,(valOffset < 0)?1:0);
                	prevVal = val;
                	long maxOffset = maximum-prevMax;
                	output.packUnsigned((maxOffset < 0)?(-maxOffset):maxOffset, false);
                	if(maxOffset != 0)
                		output.writeInt(1,(maxOffset < 0)?1:0);
                	prevMax = maximum;
                	output.writeInt(1,(value.dataIsAbsent())?1:0);
                } else if(TypeInquisitor.isLong(m_typeCookie)) {
                	long minimum = ((LongTimeslicedValue)value).getMinimum();
                	long val = ((LongTimeslicedValue)value).getValue();
                	long maximum = ((LongTimeslicedValue)value).getMaximum();
                	long minOffset = minimum-prevMin;
                	output.packUnsigned((minOffset < 0)?(-minOffset):minOffset, true);
                	if(minOffset != 0)
                		output.writeInt(1,(minOffset < 0)?1:0);
                	prevMin = minimum;
                	long valOffset = val-prevVal;
                	output.packUnsigned((valOffset < 0)?(-valOffset):valOffset, true);
                	if(valOffset != 0)
                		output.writeInt(1,(valOffset < 0)?1:0);
                	prevVal = val;
                	long maxOffset = maximum-prevMax;
                	output.packUnsigned((maxOffset < 0)?(-maxOffset):maxOffset, true);
                	if(maxOffset != 0)
                		output.writeInt(1,(maxOffset < 0)?1:0);
                	prevMax = maximum;
                	output.writeInt(1,(value.dataIsAbsent())?1:0);
                }
            }
        }
        
        //get the number of dwords used and packup 
        int packetSizeInInts = output.getUsedBits()>>5;
        // The count written is full ints used, and one more int is sent to hold a partly filled
        // last int; 70 used bits writes 2 and sends 3.
        out.writeInt(packetSizeInInts);
        packetSizeInInts+=1;
        int [] intBuffer = output.getBuffer();
        for(int intCtr=0; intCtr < packetSizeInInts; intCtr++) {
            out.writeInt(intBuffer[intCtr]);
        }
        
        //now output the types
        out.writeInt(m_typeCookie);
        // Only the first string with a non-zero data point count is written, which the reader
        // gives to every such element.
        if(m_values.length>0 && TypeInquisitor.isString(m_typeCookie))
        	for(IMetricDataValue value : m_values)
        		if(value.getDataPointCount() != 0) {
        			out.writeUTF(value.getValueAsString());
        			break;
        		}

        // Serializing credits the tracked size back and drops the tracker, so it is released only
        // once.
        if(fMt!=null) {
            fMt.add(-size());
            fMt = null;
        }
    }
    
	@Override
	public void registerMemoryTracker(IDataBlob.IMemoryTracker mt) {
        // A second registration while tracked is ignored, keeping the first tracker and its
        // charge.
        if(fMt!=null) return;
        int size = this.size();
        mt.add(size);
        fMt = mt;		
	}
	
	@Override
	public void markMemoryReleased() {
        if(fMt==null) return;
        fMt.add(-size());
        fMt=null;
	}
	
    @Override
    protected void finalize() throws Throwable {
        // Credits any still-tracked size when the object is finalized, before the superclass
        // finalizer runs.
        try {
            if(fMt!=null) {
                fMt.add(-size());
                fMt=null;
            }
        } finally {
            super.finalize();
        }
    }

	
}
