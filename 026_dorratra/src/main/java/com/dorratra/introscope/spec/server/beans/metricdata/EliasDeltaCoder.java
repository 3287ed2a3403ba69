package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.util.bit.BitStackCollection;
import com.dorratra.util.bit.SeverableBitStacks;
import com.dorratra.wilyassert.Assertion;

/**
 * provides common functionality for encout/decout classes and strategy classes.
 *
 */
public abstract class EliasDeltaCoder {
    /**
     * The data store this coder reads from and writes to; the cursor below selects a position in
     * it.
     */
    protected final BitStackCollection m_dataStore;
    /**
     * One-element array holding the read position in element 0. The data store's read calls take
     * this array and move the position forward in place.
     */
    public long[] m_cursor;
    private final boolean m_useHack;

    protected EliasDeltaCoder(BitStackCollection dataStore)
    {
        m_dataStore = dataStore;
        // The store's type is checked once here, so the unpack methods can hand decoding to
        // SeverableBitStacks.unpackEliasDelta when that type is in use.
        m_useHack = m_dataStore instanceof SeverableBitStacks;
        m_cursor = m_dataStore.getCursor();
        // Decoding starts from the top of the stack.
        m_dataStore.setCursorToTop(m_cursor);
    }

    /**
     * @return the cursor position as a long.
     * @todo change the name of this method when things are stable.
     */
    public final long getCursorPosition(){
        return m_cursor[0];
    }

    /**
     * special function to convert (reference value x decoder value) pairs into absolute values
     * @param referenceValue the previous value in the series
     * @param encodedValue the next value in the series encoded with encodeRelative
     * @return the next value in the series (as distinct from the difference between referenceValue and referenceValue+encodedValue)
     */
    public static final long decodeRelative(long referenceValue, long encodedValue){
        // A zero code always means "same as the reference", whatever the reference is.
        if ( encodedValue == 0 )
        {
            return referenceValue;
        }
        // With a zero reference every code is already the value itself; for example,
        // encodeRelative(0, 1) returns 1.
        if ( referenceValue == 0 )
        {
            return encodedValue;
        } 
        // These steps repeat encodeRelative's sign flip and upper-half fold, and are undone in
        // reverse order at the end. Long.MIN_VALUE stays negative after negation, so with that
        // reference every code passes through unchanged.
        boolean negativeReference = referenceValue < 0;
        if(negativeReference){
            referenceValue = -referenceValue;
        }
        // The fold maps a reference in the upper half of the positive range to Long.MAX_VALUE
        // minus itself, so it lands at or below 0x3FFFFFFFFFFFFFFF.
        boolean exceededHalfwayPointInThePositiveGamut = referenceValue > 0x3FFFFFFFFFFFFFFFL;
        if(exceededHalfwayPointInThePositiveGamut){
            referenceValue = Long.MAX_VALUE - referenceValue;
        }
        // A code whose half is at most the reference is a delta: odd codes 2d-1 mean +d and even
        // codes 2d mean -d. Example with reference 10: code 3 gives 12, code 4 gives 8. Larger
        // codes were stored raw and are returned as they are.
        if(encodedValue>>>1 <= referenceValue){
            long absValueOfOriginalDelta = encodedValue>>>1;
            encodedValue = referenceValue + (((encodedValue & 1) != 0) ?(absValueOfOriginalDelta + 1):(-absValueOfOriginalDelta));
        }
        if(exceededHalfwayPointInThePositiveGamut){
            encodedValue = Long.MAX_VALUE - encodedValue;
        }
        return negativeReference?-encodedValue:encodedValue;
    }

    /**
     * special function to encode (reference value x next value) pairs into differences
     * encoding is inverted if reference<0 as that prevents small magnitude deltas from being stored as large integers in bitserial format.
     * it is also inverted if the magnitude is beyond reference+0x3FFFFFFFFFFFFFFF for the same reason.
     * @param referenceValue reference value
     * @param valueToEncode next value in series
     * @return a "difference" between these values which will be small for small delta magnitudes and vice versa.
     */
    public static final long encodeRelative(long referenceValue, long valueToEncode){
        //This is really just a special function for dealing with a small looping subproblem. Maybe it's ok for this to behave weirdly for large +ve and -ve references - assuming we don't do anything dumb like encode the same value repeatedly.
        if(referenceValue < 0) {
            // Both values are mirrored, so a negative reference is handled like its positive
            // counterpart.
            referenceValue = -referenceValue;
            valueToEncode = -valueToEncode;
        }
        // Reflecting both values about Long.MAX_VALUE keeps the reference at or below
        // 0x3FFFFFFFFFFFFFFF.
        if(referenceValue > 0x3FFFFFFFFFFFFFFFL){
            referenceValue = Long.MAX_VALUE - referenceValue;
            valueToEncode = Long.MAX_VALUE - valueToEncode;
        }
        // Values more than about twice the reference are returned raw. This includes every
        // negative value here, since >>>1 makes them huge. decodeRelative tells raw values and
        // deltas apart with the same test.
        if(valueToEncode>>>1 > referenceValue){
            return valueToEncode;
        }
        long delta = valueToEncode - referenceValue;
        // Deltas are zigzagged: 0, -1, -2 become 0, 2, 4 and +1, +2 become 1, 3. Example with
        // reference 10: value 12 encodes to 3.
        return delta <= 0 ? -delta << 1 : ((delta-1)<<1) | 1;
    }

    /**
     * stores value in a bitstacks, guaranteeing that later unpackLong calls will succeed (valid from MIN_VALUE to MAX_VALUE).
     * @param value the value to pack
     */
    protected final void packLong(long value){
        // Bits go to whichever stack the cursor currently points at.
        int stackID = m_dataStore.getCursorStack(m_cursor);
        // 0 and 1 take two bits: a 1 marker, then the value bit. Elias codes for values of 2 or
        // more always start with a 0 bit, so the two forms cannot be confused.
        if(value == 0 || value == 1)
            m_dataStore.pushLong(2,2 | value,stackID);
        else
            packEliasDelta(value,stackID);
    }
    /**
     * stores value in a bitstacks, only valid from +1 to MAX_LONG, but occupies a smaller amount of space by omitting a sign bit.
     * @param value the value to pack
     */
    protected final void packPositive(long value){
        // Requires value > 0. The value 1 is stored as the single bit 1.
        Assertion.wilyAssert(value>0);
        int stackID = m_dataStore.getCursorStack(m_cursor);
        if(value == 1)
            m_dataStore.pushLong(1,1,stackID);
        else
            packEliasDelta(value,stackID);
    }
    /**
     * Writes the Elias delta code: L zero bits, then N = bit length of value written in L+1 bits,
     * then value without its top bit. Example: 5 (101) has N=3 and L=1, giving 0 11 01 = 01101.
     */
    private final void packEliasDelta(long value,int stackID){
        // Negative values are written as 64 raw bits plus six zero bits. Six zeros never begin a
        // non-negative code, because the largest length, 63, needs only five.
        if(value < 0){
            m_dataStore.pushLong(64,value, stackID);
            m_dataStore.pushLong(6,0, stackID);
        } else{
            int msbOfValue = 0;
            long tmpVal = value;
            long newVal;
            // Shifts 8 bits at a time until the rest fits the 256-entry table.
            while( (newVal=tmpVal>>>8) != 0){
               msbOfValue += 8;
               tmpVal = newVal;
            }
            msbOfValue += valueToTopbit[(int)tmpVal];
            int msbOfMSB = valueToTopbit[msbOfValue+1];
            int bitsToStore = msbOfValue+msbOfMSB+msbOfMSB+1;
            // If the code needs 64 or more bits it no longer fits in one long. Example: 2^62 gives
            // 62+5+5+1=73 bits. The low bits and the zeros-plus-length prefix are then pushed as
            // two pieces.
            if(bitsToStore >= 64){
                m_dataStore.pushLong(msbOfValue,value & ~(1L<<msbOfValue),stackID);
                m_dataStore.pushLong((msbOfMSB<<1)+1,msbOfValue+1L,stackID);
            }
            else
                m_dataStore.pushLong(bitsToStore,(value & ~(1L<<msbOfValue)) | ((msbOfValue+1L)<< msbOfValue),stackID);

        }
    }

    /**
     * Elias gamma/delta coder
     * @return a long original input value to a packLong() call
     */
    protected final long unpackLong(){
        if(m_useHack){
            return ((SeverableBitStacks)m_dataStore).unpackEliasDelta(true,m_cursor);
        }
        // A leading 1 marks the two-bit form written for 0 or 1.
        if(m_dataStore.readLong(1,m_cursor) != 0){
            return m_dataStore.readLong(1,m_cursor);
        }
        // The first zero has already been read, so the count starts at 1. The loop also consumes
        // the 1 that ends the zeros, which is the top bit of N.
        int msbOfMSB = 1;
        while(m_dataStore.readLong(1,m_cursor) == 0){
            msbOfMSB++;
        }
        if(msbOfMSB == 6){
            // The loop has already consumed the sign bit, which is always 1 here.
            return Long.MIN_VALUE | m_dataStore.readLong(63,m_cursor);
        }
        // N is the consumed top bit plus msbOfMSB further bits, and msbOfValue is N-1. Example:
        // for 01101, N=3, and the remaining 01 under the implied top bit gives 5.
        int msbOfValue = (int)((1L<<msbOfMSB)|m_dataStore.readLong(msbOfMSB,m_cursor))-1;
        return (1L<<msbOfValue)|m_dataStore.readLong(msbOfValue,m_cursor);
    }
    protected final long unpackLongTest(){
        // A separate copy of the start position, so the second decoder below can read the same
        // bits without moving m_cursor.
        long[] savedCursor = new long[1];
        savedCursor[0] = m_cursor[0];
        long valueToReturn;
        if(m_dataStore.readLong(1,m_cursor) == 0){
            int msbOfMSB = 1;
            while(m_dataStore.readLong(1,m_cursor) == 0){
                msbOfMSB++;
            }
            int msbOfValue = (int)((1L<<msbOfMSB)|m_dataStore.readLong(msbOfMSB,m_cursor))-1;
            valueToReturn =  (1L<<msbOfValue)|m_dataStore.readLong(msbOfValue,m_cursor);
        } else{
            valueToReturn = m_dataStore.readLong(1,m_cursor);
        }
        if(!m_useHack)
            return valueToReturn;
        long[] restartCursor = new long[]{savedCursor[0]};
        long newCodeValue = ((SeverableBitStacks)m_dataStore).unpackEliasDelta(true, savedCursor);
        if (valueToReturn != newCodeValue) {
            System.out.println("Oops");
            m_cursor[0] = restartCursor[0];
            newCodeValue = ((SeverableBitStacks)m_dataStore).unpackEliasDelta(true, restartCursor);
            int msbOfMSB = 1;
            while(m_dataStore.readLong(1,m_cursor) == 0){
                msbOfMSB++;
            }
            int msbOfValue = (int)((1L<<msbOfMSB)|m_dataStore.readLong(msbOfMSB,m_cursor))-1;
            valueToReturn =  (1L<<msbOfValue)|m_dataStore.readLong(msbOfValue,m_cursor);
        }
        return valueToReturn;
    }
    protected final long unpackPositive(){
        if(m_useHack){
            return ((SeverableBitStacks)m_dataStore).unpackEliasDelta(false,m_cursor);
        }
        // A leading 1 is the one-bit code written for 1 by packPositive.
        if(m_dataStore.readLong(1,m_cursor) != 0){
            return 1;
        }
        return unpackEliasDelta();

    }
    protected final long unpackPositiveTest(){
        long[] savedCursor = new long[1];
        savedCursor[0] = m_cursor[0];
        long valueToReturn;
        if(m_dataStore.readLong(1,m_cursor) == 0){
            int msbOfMSB = 1;
            while(m_dataStore.readLong(1,m_cursor) == 0){
                msbOfMSB++;
            }
            int msbOfValue = (int)((1L<<msbOfMSB)|m_dataStore.readLong(msbOfMSB,m_cursor))-1;
           valueToReturn = (1L<<msbOfValue)|m_dataStore.readLong(msbOfValue,m_cursor);
        }else{
            valueToReturn = 1;
        }
        if(!m_useHack)
            return valueToReturn;

        long[] restartCursor = new long[]{savedCursor[0]};
        long newCodeValue;
        newCodeValue = ((SeverableBitStacks)m_dataStore).unpackEliasDelta(false, savedCursor);
        if (valueToReturn != newCodeValue) {
            System.out.println("Oops");
            m_cursor[0] = restartCursor[0];
            newCodeValue = ((SeverableBitStacks)m_dataStore).unpackEliasDelta(false, restartCursor);
            int msbOfMSB = 1;
            while(m_dataStore.readLong(1,m_cursor) == 0){
                msbOfMSB++;
            }
            int msbOfValue = (int)((1L<<msbOfMSB)|m_dataStore.readLong(msbOfMSB,m_cursor))-1;
            valueToReturn =  (1L<<msbOfValue)|m_dataStore.readLong(msbOfValue,m_cursor);
        }
        return valueToReturn;
    }

    /**
     * Caller must already have consumed the first zero bit of the code.
     */
    private final long unpackEliasDelta() {
        int msbOfMSB = 1;
        while(m_dataStore.readLong(1,m_cursor) == 0){
            msbOfMSB++;
        }
        int msbOfValue = (int)((1L<<msbOfMSB)|m_dataStore.readLong(msbOfMSB,m_cursor))-1;
        return (1L<<msbOfValue)|m_dataStore.readLong(msbOfValue,m_cursor);
    }

    /**
     * Position of the highest set bit for 0..255, e.g. 5 gives 2 and 200 gives 7. Entry 0 gives 0,
     * the same as 1.
     */
    public static final int[] valueToTopbit = new int[]{
        /* 0-15 */0,0,1,1,2,2,2,2,3,3,3,3,3,3,3,3,
        /* 16-31 */4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,
        /* 32-47 */5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,
        /* 48-63 */5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,
        /* 64-79 */6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,
        /* 80-95 */6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,
        /* 96-111 */6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,
        /* 112-127 */6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,
        /* 128-143 */7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,
        /* 144-159 */7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,
        /* 160-175 */7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,
        /* 176-191 */7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,
        /* 192-207 */7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,
        /* 208-223 */7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,
        /* 224-239 */7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,
        /* 240-255 */7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,
    };
}
