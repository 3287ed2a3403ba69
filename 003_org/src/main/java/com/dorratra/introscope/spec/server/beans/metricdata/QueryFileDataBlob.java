package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.util.bit.BitPacking;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.BitSet;

/**
 * Decodes runs of metric data from a segment of a .mdh file. The buffer is a series of
 * byte-aligned sections. Each section has a 1-bit interval-count flag, a 31-bit timeslice count,
 * and one presence bit per timeslice. Then come the packed arrays, holding values only for present
 * timeslices.
 */
public final class QueryFileDataBlob extends AbstractDataBlob
{
    private static final long serialVersionUID = 1L;
    
    /** The number of values packed with a shared bit width before a new bit width is read */
    public static final int QueryFilePackedArrayRunLength = 20;
    
    public static final int kApproximateMemorySize = 16;

    /** This class decodes a series of runs of metric data from a segment of a .mdh file. The metrics are returned in time order.
     */

    // Data members unique to this class --------------------------------------

    private int     m_typeCookie;
    private long    m_firstEndTimestamp;
    private long    m_periodInMillis;
    private byte[]  m_buffer;              // Buffer containing compressed data
    private int     m_bufLen;
    /**
     * Bit offset of the first section. It is 0..7 after deserialization; trim can move it forward
     * to a later byte-aligned section.
     */
    private int     m_bitIndexStart;
    
    // lazy evaluated class members
    private int m_numberOfTimeslices;
    private boolean m_hasData;

    
    // Section flags
    private static int kNumIntervalBits = 1;
    private static int kNumTimesliceOffset = kNumIntervalBits;
    private static int kNumTimesliceBits = 31;
    /**
     * Presence bits start at bit 32 of each section header: 1 flag bit plus 31 count bits.
     */
    private static int kPresentSectionOffset = kNumIntervalBits + kNumTimesliceBits;

    // CONSTRUCTOR ------------------------------------------------------------


    /** Initialize data structures for iterating over metric data.
     *
     * @param pTypeCookie              An arbitrary opaque id code to pass with each callback
     * @param pMemOfObject       Byte array containing IntelliCompact data
     * @param pFirstEndTimestamp            Beginning timestamp of the time-series
     * @param pTimesliceLengthInMillis         Length of each bucket value, in milliseconds
     */
    public QueryFileDataBlob(int pTypeCookie, byte[] pMemOfObject, long pFirstEndTimestamp, long pTimesliceLengthInMillis)
    {
        // Set state variables for this metric iterator
        m_typeCookie            = pTypeCookie;
        m_buffer                = pMemOfObject;
        m_bufLen                = pMemOfObject.length;
        m_firstEndTimestamp     = pFirstEndTimestamp;
        m_periodInMillis        = pTimesliceLengthInMillis;
        // -1 marks m_numberOfTimeslices and m_hasData as not yet computed. hasData and
        // getStopTimestampInMillis load them on first use.
        m_numberOfTimeslices    = -1;
    }
  
    /**
     * return true if this blob contains some non-zero data.
     */
    public boolean hasData() {
        if (m_numberOfTimeslices < 0) {
            loadTimeslicesAndHasData();
        }
        if ((m_numberOfTimeslices > 0) && (m_hasData == true))
            return true;
        
        return false;
    }

    /**
     * Returns the start timestamp for the data in this Blob (may be greater or less than the start timestamp on the request object)
     * @return 
     */
    public long getStartTimestampInMillis() {
        return m_firstEndTimestamp;
    }

    /**
     * Returns the end timestamp for the data in this Blob (may be greater or less than the end timestamp on the request object)
     * @return 
     */
    public long getStopTimestampInMillis() {
        if (m_numberOfTimeslices < 0) {
            loadTimeslicesAndHasData();
        }
        // For example, a first end of 60000, a period of 15000 and 4 timeslices give 120000.
        // Absent timeslices count too.
        return (m_firstEndTimestamp + m_periodInMillis*m_numberOfTimeslices);
    }

    
      /** Iterate over metric data, passing each data value on to the corresponding callback in the specified IMetricDataIterator
       * @param it
       * @param pStartTimestampInMillis
       * @param pStopTimestampInMillis
       */
      public void iterateMetricData(IMetricDataIterator it, long pStartTimestampInMillis, long pStopTimestampInMillis)
      {
          int     lDataRunResponses = 0;         // timeslices covered to this point

          int  lNextBitIndex             = m_bitIndexStart;
          // Sections are byte-aligned, so the loop ends once the next section would start at or
          // past the last byte.
          while ((lNextBitIndex >>> 3) < m_bufLen)
          {
              // Grab header flags for this section
              boolean lIsIntervalCount  = (BitPacking.readInt(m_buffer, lNextBitIndex, kNumIntervalBits) == 1);
              // The count is 31 bits wide, so it is never negative.
              int     lNumTimeslices    = BitPacking.readInt(m_buffer, lNextBitIndex + kNumTimesliceOffset, kNumTimesliceBits);
              lNextBitIndex += kPresentSectionOffset;

              BitSet lPresentTimeslices = new BitSet();
              for (int ii=0; ii<lNumTimeslices; ii++)
              {
                  if (BitPacking.readInt(m_buffer, lNextBitIndex + ii, 1) != 0)
                      lPresentTimeslices.set(ii);
              }
              lNextBitIndex += lNumTimeslices;

              // Advance Offset to the start of the next byte aligned set of values
              lNextBitIndex = byteAlign(lNextBitIndex);

              // Now loop and decompress each type of data (e.g., count, value) until the value arrays are 
              // decompressed
              int lRespondScore = lPresentTimeslices.cardinality();
              // The arrays hold one entry per present timeslice, not per timeslice in the section.
              long[] lDataArrayCounts  = new long[lRespondScore];
              long[] lDataArrayMins    = null;
              long[] lDataArrayValues  = null;
              long[] lDataArrayMaxes   = null;
              lNextBitIndex = unpackLongArray(m_buffer, lNextBitIndex, lDataArrayCounts);
                
              if (lIsIntervalCount)
              {
                  // An interval-count section stores counts only. Its value and max are the count
                  // itself, and its min is always 0.
                  lDataArrayValues   = lDataArrayCounts;
                  lDataArrayMaxes    = lDataArrayCounts;                  
                  lDataArrayMins = new long[lRespondScore];
              }
              else
              {
                  // Mins, values and maxes follow the counts in this order;
                  // loadTimeslicesAndHasData and trim skip them in the same order.
                  lNextBitIndex = unpackLongArray(m_buffer, lNextBitIndex, lDataArrayMins  = new long[lRespondScore]);
                  lNextBitIndex = unpackLongArray(m_buffer, lNextBitIndex, lDataArrayValues = new long[lRespondScore]);
                  lNextBitIndex = unpackLongArray(m_buffer, lNextBitIndex, lDataArrayMaxes  = new long[lRespondScore]);              
              }

              // This indexes the packed arrays. lTimesliceCounter is the position within the
              // section, and the two differ when timeslices are absent.
              int respondIndexCounter = 0;
              for  (int lTimesliceCounter = lPresentTimeslices.nextSetBit(0); lTimesliceCounter >= 0; lTimesliceCounter = lPresentTimeslices.nextSetBit(lTimesliceCounter+1))
              {
                  // respond with this metric's data; only timeslices that are present are visited
                  long lEndTimestamp = m_firstEndTimestamp + (lDataRunResponses + lTimesliceCounter) * m_periodInMillis;
                  // passed end time of query range; no further metric data will be returned
                  if ((lEndTimestamp) > pStopTimestampInMillis)
                  {
                      // This path returns without calling endData.
                      return;
                  }
                  // this is a timeslice that is within the query range; result will be returned.
                  else if ((lEndTimestamp - m_periodInMillis) >= pStartTimestampInMillis)
                  {
                      it.acceptData(m_typeCookie, m_periodInMillis, lEndTimestamp,lDataArrayCounts[respondIndexCounter], lDataArrayMins[respondIndexCounter], lDataArrayValues[respondIndexCounter], lDataArrayMaxes[respondIndexCounter]);    
                  }
                  // Timeslices before the query range are not returned, but respondIndexCounter must still be
                  // incremented in order to properly return data that is in the range.
                  respondIndexCounter++;
              }
              // Absent timeslices still advance time, so the whole section length is added.
              lDataRunResponses += lNumTimeslices;
          }

          it.endData();
      }
      
      private static final int byteAlign(int pBitIdx)
      {
          // Rounds up to a multiple of 8, for example 13 to 16. 16 stays 16.
          return (pBitIdx+7) & -8;
      }

      /**
       * Values come in runs of QueryFilePackedArrayRunLength. Each run begins with a 6-bit width
       * field that stores width minus 1, so widths range from 1 to 64 bits. Returns the
       * byte-aligned bit index after the array. An empty array reads no header.
       */
      private static int unpackLongArray(byte[] pBuf, int pStartBit, long[] pLongs)
      {
          final int  kSliceBits = 6;
          final int  kSliceLen  = QueryFilePackedArrayRunLength;

          int  lNextStart = pStartBit;
          // Starting at the run length forces a width header to be read before the first value.
          int  lSliceLenRemaining = kSliceLen;
          int  lCurSliceBitLen = Integer.MAX_VALUE;
          for (int ii=0; ii<pLongs.length; ii++,lSliceLenRemaining++)
          {
              if (lSliceLenRemaining == kSliceLen)
              {
                  // Read an updated slice bit length
                  // NOTE: 1 is added to each slice field to account for the fact that we can not encode a slice word with a field of 0 bits in it
                  lCurSliceBitLen = 1+ BitPacking.readInt(pBuf, lNextStart, kSliceBits);
                  lNextStart += kSliceBits;
                  lSliceLenRemaining = 0;
              }

              pLongs[ii] = BitPacking.readLong(pBuf, lNextStart, lCurSliceBitLen);
              lNextStart += lCurSliceBitLen;
          }

          // Advance Offset to the start of the next byte aligned set of values
          lNextStart = byteAlign(lNextStart);
          return lNextStart;
      }
      

      /**
       * Computes the number of timeslices encoded in the buffer and whether any of them holds data.
       */
      private void loadTimeslicesAndHasData()
      {
          // m_hasData is only ever OR-ed to true here, never cleared.
          m_numberOfTimeslices = 0;
          int  lNextBitIndex = m_bitIndexStart;
          while ((lNextBitIndex >>> 3) < m_bufLen)
          {
              // Grab header flags for this section
              boolean lIsIntervalCount  = (BitPacking.readInt(m_buffer, lNextBitIndex, kNumIntervalBits) == 1);
              int     lNumTimeslices    = BitPacking.readInt(m_buffer, lNextBitIndex + kNumTimesliceOffset, kNumTimesliceBits);
              m_numberOfTimeslices += lNumTimeslices;
              lNextBitIndex += kPresentSectionOffset;

              int lRespondScore = 0;
              for (int ii=0; ii<lNumTimeslices;ii++)
              {
                  if (BitPacking.readInt(m_buffer, lNextBitIndex + ii, 1) != 0)
                    lRespondScore++;
              }
              lNextBitIndex += lNumTimeslices;

              // If any timeslice in the section is present then there is data
              m_hasData |= (lRespondScore > 0);

              // Advance Offset to the start of the next byte aligned set of values
              lNextBitIndex = byteAlign(lNextBitIndex);
              // Only skips over the packed data, without decoding it. The counts array is always
              // present.
              lNextBitIndex = nextDataRun(m_buffer, lNextBitIndex, lRespondScore);
              
              if (lIsIntervalCount)
              {
              }
              else
              {
                  lNextBitIndex = nextDataRun(m_buffer, lNextBitIndex, lRespondScore);
                  lNextBitIndex = nextDataRun(m_buffer, lNextBitIndex, lRespondScore);                
                  lNextBitIndex = nextDataRun(m_buffer, lNextBitIndex, lRespondScore);          
              }
          }
      }
      
      /**
       * Returns the bit index after a packed array, matching unpackLongArray's layout. For
       * example, 45 values with run widths 3, 5 and 2 take (6+60)+(6+100)+(6+10) = 188 bits,
       * aligned to 192.
       */
      private static int nextDataRun(byte[] pBuf, int pBitIdx, int pNumVals)
      {
          final int  kSliceBits = 6;
          final int  kSliceLen  = QueryFilePackedArrayRunLength;
          
          //this data is divided out into runs of kSliceLen number of values.
          //Each run of data has its own bit width, stored in a kSliceBits header.
          //The length of a complete run is: header bits + kSliceLen * bit width of run
          //The length of a partial run is: header bits + number of values in run * bit width of run
          
          int  lNextStart = pBitIdx;
          
          //how many full runs
          int  lNumRuns = (pNumVals / kSliceLen);
          for (int ii=0; ii<lNumRuns; ii++)
          {
              // Read an updated slice bit length
              // NOTE: 1 is added to each slice field to account for the fact that we can not encode a slice word with a field of 0 bits in it
              int lCurSliceBitLen = 1+ BitPacking.readInt(pBuf, lNextStart, kSliceBits);
              lNextStart += kSliceBits;
              lNextStart += (kSliceLen * lCurSliceBitLen);
          }
          
          //And the partial run
          int lPartialRunLength = pNumVals % kSliceLen;
          if (lPartialRunLength != 0 )
          {
              int lCurSliceBitLen = 1+ BitPacking.readInt(pBuf, lNextStart, kSliceBits);
              lNextStart += kSliceBits;
              lNextStart += (lCurSliceBitLen * lPartialRunLength);
          }
          
          
          // Advance Offset to the start of the next byte aligned set of values
          lNextStart = byteAlign(lNextStart);
          
          return lNextStart;
      }
      

    /**
     * Reads fields in the order writeExternal writes them. The bit start must be 0..7 because
     * writeExternal drops whole leading bytes.
     */
    public QueryFileDataBlob(ObjectInput input) throws IOException, ClassNotFoundException {
        super();
        
        m_bufLen = input.readInt();
        if (m_bufLen < 0)
        {
            throw new IOException("Invalid buffer length: " + m_bufLen);
        }
        m_buffer  = new byte[m_bufLen];
        input.readFully(m_buffer);
         m_bitIndexStart = input.readInt();
        if (m_bitIndexStart < 0 || m_bitIndexStart > 0x07)
        {
            throw new IOException("Invalid bit index start: " + m_bitIndexStart);
        }
        m_firstEndTimestamp = input.readLong();
        m_periodInMillis = input.readLong();
        m_typeCookie = input.readInt();
        // The timeslice count and data flag are recomputed lazily from the received buffer.
        m_numberOfTimeslices = -1;
    }
    
    @Override
    public void writeExternal(ObjectOutput output)  throws IOException {
 
        // slice off the beginning of the buffer.
        int newBufLen = m_bufLen - (m_bitIndexStart >>> 3);
        output.writeInt(newBufLen);
        output.write(m_buffer, m_bitIndexStart >>> 3, newBufLen);
        output.writeInt(m_bitIndexStart & 0x07);
        output.writeLong(m_firstEndTimestamp);
        output.writeLong(m_periodInMillis);
        output.writeInt(m_typeCookie);
        // After writing, this blob's size is taken out of fMt. fMt is then cleared, so a second
        // write does not subtract it again.
        if (fMt != null)
        {
            fMt.add(-size());
            fMt = null;
        }    
    }
    
    /**
     * Delete data from the Blob that is outside the time range [start, stop)
     * 
     * The trim will remove leading or trailing timeslices or entire runs that do not overlap the time range.  It will not
     * combine runs of data that could be re-encoded as a single run.
     * @param start range value for removal 
     * @param stop range value for removal
     */
    public void trim(long start, long stop) {
        
        int beforeTrim = 0;
        if (fMt != null)
            beforeTrim = this.size();

        int bitIndexTrimmedStart = 0;
        int validBufferLength = m_bufLen;
        // Section timestamps are computed from the untrimmed start, while m_firstEndTimestamp
        // moves forward as leading sections are dropped.
        long firstEndTimestamp = m_firstEndTimestamp;
        int stampCount = 0;
        int numberOfValidTimeslices = 0;
        boolean validHasData = false;
        
          int  lNextBitIndex = m_bitIndexStart;
          while ((lNextBitIndex >>> 3) < m_bufLen)
          {
              // This is the start time of the next section's first timeslice. If it is past stop,
              // that section and all later ones are cut off.
              if ((firstEndTimestamp+(stampCount-1) * m_periodInMillis) > stop)
              {
                  // Converts the bit index to a byte length. Sections are byte-aligned, so bit 16
                  // gives 2 bytes and bit 0 gives 0.
                  validBufferLength = (lNextBitIndex == 0) ? 0 : (1 + ((lNextBitIndex-1)>>>3));
                  break;
              }
              boolean lIsIntervalCount  = BitPacking.readInt(m_buffer, lNextBitIndex, kNumIntervalBits) == 1;
              int     lNumTimeslices    = BitPacking.readInt(m_buffer, lNextBitIndex + kNumTimesliceOffset, kNumTimesliceBits);
              lNextBitIndex += kPresentSectionOffset;

              int lRespondScore = 0;
              for (int ii=0; ii<lNumTimeslices;ii++)
              {
                  if (BitPacking.readInt(m_buffer, lNextBitIndex + ii, 1) != 0)
                    lRespondScore++;
              }
              lNextBitIndex += lNumTimeslices;


              // Advance Offset to the start of the next byte aligned set of values
              lNextBitIndex = byteAlign(lNextBitIndex);
              lNextBitIndex = nextDataRun(m_buffer, lNextBitIndex, lRespondScore);
              
              if (lIsIntervalCount)
              {
              }
              else
              {
                  lNextBitIndex = nextDataRun(m_buffer, lNextBitIndex, lRespondScore);
                  lNextBitIndex = nextDataRun(m_buffer, lNextBitIndex, lRespondScore);                
                  lNextBitIndex = nextDataRun(m_buffer, lNextBitIndex, lRespondScore);          
              }

              stampCount += lNumTimeslices;

              // The end timestamp the next section's first timeslice would have, so iteration
              // timestamps of kept sections stay unchanged.
              long endStamp = (firstEndTimestamp + stampCount * m_periodInMillis);
              if (endStamp <= start)
              {
                  m_firstEndTimestamp = endStamp;
                  // Becomes the new start bit. Section boundaries are byte-aligned.
                  bitIndexTrimmedStart = lNextBitIndex;
              }
              else
              {
                  numberOfValidTimeslices += lNumTimeslices;
                  validHasData |= (lRespondScore > 0);
              }
          }
          if ((bitIndexTrimmedStart != 0) || (validBufferLength < m_bufLen) || (numberOfValidTimeslices != m_numberOfTimeslices))
          {
              m_bitIndexStart = bitIndexTrimmedStart;
              m_bufLen = validBufferLength;
              m_numberOfTimeslices = numberOfValidTimeslices;
              m_hasData = validHasData;
          }
          if (fMt != null)
          {
              int afterTrim = this.size();
              if (beforeTrim != afterTrim)
              {
                  fMt.add(afterTrim-beforeTrim);
              }
          }
        }    

    /**
     * Get an estimate of the approximate memory footprint of this QueryFileDataBlob
     * @see com.dorratra.introscope.spec.server.beans.metricdata.AbstractDataBlob#size()
     */
    public int size() {
        // For example, a 100-byte buffer reports 4*(4+100) = 416.
        return 4*(4 + m_buffer.length);
    }
}
