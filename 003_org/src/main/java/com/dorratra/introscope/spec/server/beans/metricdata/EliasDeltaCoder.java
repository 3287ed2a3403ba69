package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.util.bit.BitStackCollection;
import com.dorratra.util.bit.SeverableBitStacks;
import com.dorratra.wilyassert.Assertion;

/*****************************************************************************************************************************
 * EliasDeltaCoder serves as the codec for all data stored in a BitStackCollection.  In addition to encoding and decoding
 * data, it selects the stack to write to and handles cursor movement through the BitStackCollection.
 * Users of EliasDeltaCoder must preserve their own encoding and decoding order.  This class implementation ensures only that
 * it encodes data to, and decodes data from the stacks consistently.
 * <P>
 * Longs are stored using Elias delta coding, so every value is a single self-terminating group of bits
 * and small values take few bits.
 *****************************************************************************************************************************/
public abstract class EliasDeltaCoder 
{
	protected final BitStackCollection m_dataStore;
	/**
	 * This cursor stores the current spot in the data stream
	 */
	public long[] m_cursor;
	/**
	 * True when the data store is a SeverableBitStacks, whose own Elias delta decoder is used for reading.
	 */
	private final boolean m_useHack;

	/**
	 * The cursor starts at the top of the store, so the first read or write happens there.
	 * m_useHack is fixed once because the store never changes.
	 */
	protected EliasDeltaCoder(BitStackCollection a_dataStore)
	{
		m_dataStore = a_dataStore;
		m_useHack = m_dataStore instanceof SeverableBitStacks;
		m_cursor = m_dataStore.getCursor();
		m_dataStore.setCursorToTop(m_cursor);
	}
	/**
	 * The cursor is a one-element array so that the store's read calls can advance it in place.
	 * The position is held in element 0.
	 */
	public final long getCursorPosition()
	{
		return m_cursor[0];
	}
	/**
	 * Decode a value based on a relative value that has been previously written.
	 */
	public final static long decodeRelative(long a_previousValue, long a_encodedValue)
	{
		// This is the inverse of encodeRelative and must undo its steps in reverse. A code of 0
		// always means "same as previous", and with a previous value of 0 the code is the value
		// itself. With previous 10: code 3 gives 12, code 6 gives 7, and code 30 gives 30.
		if(a_encodedValue == 0)
		{
			return a_previousValue;
		}
		else if(a_previousValue == 0)
		{
			return a_encodedValue;
		}
		else
		{
			final boolean isNegative = a_previousValue < 0;
			if(isNegative)
			{
				a_previousValue = -a_previousValue;
			}
			// Mirroring keeps the working previous value below 2^62. That way previous + delta,
			// which is at most 2 * previous + 1, cannot pass Long.MAX_VALUE.
			final boolean highNumberComputation = a_previousValue > (1l << 62) - 1;
			if(highNumberComputation)
			{
				a_previousValue = (Long.MAX_VALUE) - a_previousValue;
			}
			// A relative code never has (code >>> 1) above the previous value. Any larger code was
			// stored as an absolute value and passes through unchanged.
			if((a_encodedValue >>> 1) <= a_previousValue)
			{
				final long absValueOfOriginalDelta = a_encodedValue >>> 1;
				// Odd codes are increases, stored as delta minus 1. Even codes are decreases or no
				// change, stored as twice the magnitude.
				final boolean isPositiveOverflow = (a_encodedValue & 1l) != 0;
				final long deltaToAdd = (isPositiveOverflow)? absValueOfOriginalDelta + 1l: -absValueOfOriginalDelta;
				a_encodedValue = a_previousValue + deltaToAdd;
			}
			if(highNumberComputation)
			{
				a_encodedValue = (Long.MAX_VALUE) - a_encodedValue;
			}
			if(isNegative)
			{
				a_encodedValue = -a_encodedValue;
			}
		}
		return a_encodedValue;
	}
	/**
	 * Encode in a relative fashion (vs. a previous value).
	 */
	public final static long encodeRelative(long a_previousValue, long a_valueToEncode)
	{
		/*
		 * Handle negatives by coding the difference in the absolute magnitude.
		 */
		if(a_previousValue < 0)
		{
			// The sign of the previous value decides the direction. decodeRelative negates its
			// result back.
			a_previousValue = -a_previousValue;
			a_valueToEncode = -a_valueToEncode;
		}
		/*
		 * Because deltas may overflow over Long.MAX_VALUE, mirror high numbers down from Long.MAX_VALUE.
		 */
		if(a_previousValue > (1l << 62) - 1)
		{
			a_previousValue = (Long.MAX_VALUE) - a_previousValue;
			a_valueToEncode = (Long.MAX_VALUE) - a_valueToEncode;
		}
		long difference = 0;
		/*
		 * If the value is more than twice the previous value, return it in absolute format.
		 */
		if((a_valueToEncode >>> 1) > a_previousValue)
		{
			// The unsigned shift also sends every negative value here, because its top bit makes
			// the shifted value huge. decodeRelative tells absolute codes from relative ones with
			// the same test.
			difference = a_valueToEncode;
		}
		else
		{
			difference = a_valueToEncode - a_previousValue;
			// Relative codes are never negative. With previous 10: value 12 gives ((2-1)<<1)|1 =
			// 3, value 7 gives 3<<1 = 6, and value 10 gives 0.
			if(difference <= 0)
			{
				difference = (((-difference) << 1));
			}
			else
			{
				difference = ((((difference - 1) << 1) | 1l));
			}
		}
		return(difference);
	}
	/**
	 * Writes a long value into the stack, nesting into packEliasDelta when it must.
	 * 
	 * @param a_longToWrite A long to write into the stack
	 */
	protected final void packLong(long a_longToWrite)
	{
		// Writes go to whichever stack the cursor currently points at.
		final int stackID = m_dataStore.getCursorStack(m_cursor);
		if((a_longToWrite != 0) && (a_longToWrite != 1))
		{
			packEliasDelta(a_longToWrite, stackID);
		}
		else
		{
			// 0 and 1 are written as the two bits 10 and 11. The leading 1 separates them from
			// Elias delta codes, which always start with 0.
			m_dataStore.pushLong(2, 2 | a_longToWrite, stackID);
		}
	}
	/**
	 * Writes a positive long value into the stack, nesting into packEliasDelta when it must.
	 * 
	 * @param a_positiveToWrite
	 */
	protected final void packPositive(long a_positiveToWrite)
	{
		// Zero and negatives cannot be written in this format.
		Assertion.wilyAssert(a_positiveToWrite > 0);
		final int stackID = m_dataStore.getCursorStack(m_cursor);
		if(a_positiveToWrite == 1)
		{
			// Here 1 is a single bit, unlike packLong's two bits, so values must be read back with
			// the matching unpack method.
			m_dataStore.pushLong(1, 1, stackID);
		}
		else
		{
			packEliasDelta(a_positiveToWrite, stackID);
		}
	}
	/**
	 * Writes a value using Elias delta coding
	 * 
	 * @param a_longToWrite
	 * @param stackID
	 */
	private final void packEliasDelta(long a_longToWrite, int stackID)
	{
		/*
		 * Negative values are written as a full 64 bit literal followed by a marker.
		 */
		if(a_longToWrite < 0)
		{
			// The sign is kept by writing all 64 bits, so a negative value costs 70 bits.
			m_dataStore.pushLong(64, a_longToWrite, stackID);
			m_dataStore.pushLong(6, 0, stackID);
		}
		else
		{
			final long valCopy = a_longToWrite;
			int msbOfValue = 0;
			long tmpVal;
			long newVal = valCopy;
			tmpVal = valCopy;
			// Whole bytes are stripped first so the table lookup sees a value below 256. Example:
			// 1000 shifts once to 3, giving 8 + valueToTopbit[3] = 9.
			while((newVal = tmpVal >>> 8) != 0)
			{
				msbOfValue += 8;
				tmpVal = newVal;
			}
			/*
			 * compute the msbOfValue
			 */

			msbOfValue += valueToTopbit[(int) tmpVal];
			/*
			 * compute the msbOfMSB
			 */
			final int msbOfMSB = valueToTopbit[msbOfValue + 1];
			// Layout: msbOfMSB zero bits, then msbOfValue + 1 in msbOfMSB + 1 bits, then the low
			// msbOfValue bits. Example: 5 has msbOfValue 2 and msbOfMSB 1, giving the 5 bits
			// 01101. For values of 2 or more msbOfMSB is at least 1, so the code starts with 0.
			final int bitsToStore = msbOfValue + msbOfMSB + msbOfMSB + 1;
			// From 2^53 up the code reaches 64 bits (msbOfValue 53 with msbOfMSB 5 gives 64). Then
			// the low bits and the zeros-plus-prefix, (msbOfMSB << 1) + 1 bits, go in separate
			// pushes.
			if(bitsToStore >= 64)
			{
				m_dataStore.pushLong(msbOfValue, a_longToWrite & (~(1l << msbOfValue)), stackID);
				m_dataStore.pushLong((msbOfMSB << 1) + 1, msbOfValue + 1l, stackID);
			}
			else
			{
				m_dataStore.pushLong(bitsToStore, (a_longToWrite & (~(1l << msbOfValue))) | (((long) (msbOfValue + 1l)) << (msbOfValue)), stackID);
			}
		}
	}
	/**
	 * Reads a long written by packLong.
	 * 
	 * @return	The decoded long value
	 */
	protected final long unpackLong()
	{
		// The store's own decoder is passed true here and false in unpackPositive, matching the
		// packLong and packPositive formats.
		if(m_useHack)
		{
			return ((SeverableBitStacks)m_dataStore).unpackEliasDelta(true, m_cursor);
		}
		else if(m_dataStore.readLong(1, m_cursor) != 0)
		{
			// The leading 1 is consumed and the next bit is the value itself, 0 or 1.
			return m_dataStore.readLong(1, m_cursor);
		}
		/*
		 * Nest into the Elias encoding.
		 */
		int msbOfMSB = 1;
		// The test above already consumed the first 0, so counting starts at 1. The loop stops on
		// the 1 that begins msbOfValue + 1, or after the six zeros that precede a negative literal.
		while(m_dataStore.readLong(1, m_cursor) == 0)
		{
			msbOfMSB++;
			if(msbOfMSB == 6)
			{
				return m_dataStore.readLong(64, m_cursor);
			}
		}
		// For 01101: one zero gives msbOfMSB 1, the prefix gives (2|1)-1 = 2, and the bits 01 then
		// give 4|1 = 5.
		final int msbOfValue = (int) (((1l << msbOfMSB) | m_dataStore.readLong(msbOfMSB, m_cursor)) - 1l);
		return ((1l << msbOfValue) | m_dataStore.readLong(msbOfValue, m_cursor));
	}
	/**
	 * Reads a long like unpackLong and compares the result with the SeverableBitStacks decoder, printing "Oops" on a mismatch.
	 */
	protected final long unpackLongTest()
	{
		long x = 0;
		final long[] testCursor = new long[1];
		// testCursor lets the store's decoder re-read the same bits without moving m_cursor.
		// Unless the two results differ, the inline result and cursor are kept.
		testCursor[0] = m_cursor[0];
		if(m_dataStore.readLong(1, m_cursor) == 0)
		{
			int msbOfMSB = 1;
			while(m_dataStore.readLong(1, m_cursor) == 0)
			{
				msbOfMSB++;
			}
			final int msbOfValue = (int) (((1l << msbOfMSB) | m_dataStore.readLong(msbOfMSB, m_cursor)) - 1l);
			x= ((1l << msbOfValue) | m_dataStore.readLong(msbOfValue, m_cursor));
		}
		else
		{
			x= m_dataStore.readLong(1, m_cursor);
		}
		if(m_useHack)
		{
			final long[] hCursor = new long[1];
			hCursor[0] = testCursor[0];
			final long cp = ((SeverableBitStacks)m_dataStore).unpackEliasDelta(true, testCursor);
			if(x != cp)
			{
				System.out.println("Oops");
				// On a mismatch m_cursor is rewound to the start of the value and the Elias form
				// is decoded again.
				m_cursor[0] = hCursor[0];
				final long cp2 = ((SeverableBitStacks)m_dataStore).unpackEliasDelta(true, hCursor);
	
				int msbOfMSB = 1;
				while(m_dataStore.readLong(1, m_cursor) == 0)
				{
					msbOfMSB++;
				}
				final int msbOfValue = (int) (((1l << msbOfMSB) | m_dataStore.readLong(msbOfMSB, m_cursor)) - 1l);
				x= ((1l << msbOfValue) | m_dataStore.readLong(msbOfValue, m_cursor));
			}
		}
		return x;			
	}
	/**
	 * Reads a positive long written by packPositive.
	 * 
	 * @return	The decoded positive value
	 */
	protected final long unpackPositive()
	{
		if(m_useHack)
		{
			return ((SeverableBitStacks)m_dataStore).unpackEliasDelta(false, m_cursor);
		}
		else if(m_dataStore.readLong(1, m_cursor) != 0)
		{
			// A single 1 bit is packPositive's value 1. Otherwise the 0 just read is the first
			// prefix bit.
			return 1l;
		}
		return unpackEliasDelta();
	}
	/**
	 * Reads a positive long like unpackPositive and compares the result with the SeverableBitStacks decoder, printing "Oops" on a mismatch.
	 */
	protected final long unpackPositiveTest()
	{
		long x = 0;
		final long[] testCursor = new long[1];
		testCursor[0] = m_cursor[0];
		if(m_dataStore.readLong(1, m_cursor) == 0)
		{
			int msbOfMSB = 1;
			while(m_dataStore.readLong(1, m_cursor) == 0)
			{
				msbOfMSB++;
			}
			final int msbOfValue = (int) (((1l << msbOfMSB) | m_dataStore.readLong(msbOfMSB, m_cursor)) - 1l);
			x= ((1l << msbOfValue) | m_dataStore.readLong(msbOfValue, m_cursor));
		}
		else
		{
			x= 1;
		}
		if(m_useHack)
		{
			final long[] hCursor = new long[1];
			hCursor[0] = testCursor[0];
			final long cp = ((SeverableBitStacks)m_dataStore).unpackEliasDelta(false, testCursor);
			if(x != cp)
			{
				System.out.println("Oops");
				m_cursor[0] = hCursor[0];
				final long cp2 = ((SeverableBitStacks)m_dataStore).unpackEliasDelta(false, hCursor);
	
				int msbOfMSB = 1;
				while(m_dataStore.readLong(1, m_cursor) == 0)
				{
					msbOfMSB++;
				}
				final int msbOfValue = (int) (((1l << msbOfMSB) | m_dataStore.readLong(msbOfMSB, m_cursor)) - 1l);
				x= ((1l << msbOfValue) | m_dataStore.readLong(msbOfValue, m_cursor));
			}
		}
		return x;			
	}
	/**
	 * Decodes an Elias delta coded value at the cursor.
	 * 
	 * @return	A long read from the data source
	 */
	private final long unpackEliasDelta()
	{
		// The caller must already have consumed the leading 0 bit, which is why msbOfMSB starts at
		// 1.
		int msbOfMSB = 1;
		while(m_dataStore.readLong(1, m_cursor) == 0)
		{
			msbOfMSB++;
		}
		final int msbOfValue = (int) (((1l << msbOfMSB) | m_dataStore.readLong(msbOfMSB, m_cursor)) - 1l);
		return ((1l << msbOfValue) | m_dataStore.readLong(msbOfValue, m_cursor));
	}
	/**
	 * Index of the highest set bit for every byte value (0 for the values 0 and 1).
	 */
	public static final int[] valueToTopbit = new int[256];
	/**
	 * Entries 0 and 1 keep the default 0. packEliasDelta never looks up 0, and msbOfValue + 1 is
	 * at most 63 for positive longs.
	 */
	static
	{
		valueToTopbit[2] = 1;
		valueToTopbit[3] = 1;
		valueToTopbit[4] = 2;
		valueToTopbit[5] = 2;
		valueToTopbit[6] = 2;
		valueToTopbit[7] = 2;
		valueToTopbit[8] = 3;
		valueToTopbit[9] = 3;
		valueToTopbit[10] = 3;
		valueToTopbit[11] = 3;
		valueToTopbit[12] = 3;
		valueToTopbit[13] = 3;
		valueToTopbit[14] = 3;
		valueToTopbit[15] = 3;
		valueToTopbit[16] = 4;
		valueToTopbit[17] = 4;
		valueToTopbit[18] = 4;
		valueToTopbit[19] = 4;
		valueToTopbit[20] = 4;
		valueToTopbit[21] = 4;
		valueToTopbit[22] = 4;
		valueToTopbit[23] = 4;
		valueToTopbit[24] = 4;
		valueToTopbit[25] = 4;
		valueToTopbit[26] = 4;
		valueToTopbit[27] = 4;
		valueToTopbit[28] = 4;
		valueToTopbit[29] = 4;
		valueToTopbit[30] = 4;
		valueToTopbit[31] = 4;
		valueToTopbit[32] = 5;
		valueToTopbit[33] = 5;
		valueToTopbit[34] = 5;
		valueToTopbit[35] = 5;
		valueToTopbit[36] = 5;
		valueToTopbit[37] = 5;
		valueToTopbit[38] = 5;
		valueToTopbit[39] = 5;
		valueToTopbit[40] = 5;
		valueToTopbit[41] = 5;
		valueToTopbit[42] = 5;
		valueToTopbit[43] = 5;
		valueToTopbit[44] = 5;
		valueToTopbit[45] = 5;
		valueToTopbit[46] = 5;
		valueToTopbit[47] = 5;
		valueToTopbit[48] = 5;
		valueToTopbit[49] = 5;
		valueToTopbit[50] = 5;
		valueToTopbit[51] = 5;
		valueToTopbit[52] = 5;
		valueToTopbit[53] = 5;
		valueToTopbit[54] = 5;
		valueToTopbit[55] = 5;
		valueToTopbit[56] = 5;
		valueToTopbit[57] = 5;
		valueToTopbit[58] = 5;
		valueToTopbit[59] = 5;
		valueToTopbit[60] = 5;
		valueToTopbit[61] = 5;
		valueToTopbit[62] = 5;
		valueToTopbit[63] = 5;
		valueToTopbit[64] = 6;
		valueToTopbit[65] = 6;
		valueToTopbit[66] = 6;
		valueToTopbit[67] = 6;
		valueToTopbit[68] = 6;
		valueToTopbit[69] = 6;
		valueToTopbit[70] = 6;
		valueToTopbit[71] = 6;
		valueToTopbit[72] = 6;
		valueToTopbit[73] = 6;
		valueToTopbit[74] = 6;
		valueToTopbit[75] = 6;
		valueToTopbit[76] = 6;
		valueToTopbit[77] = 6;
		valueToTopbit[78] = 6;
		valueToTopbit[79] = 6;
		valueToTopbit[80] = 6;
		valueToTopbit[81] = 6;
		valueToTopbit[82] = 6;
		valueToTopbit[83] = 6;
		valueToTopbit[84] = 6;
		valueToTopbit[85] = 6;
		valueToTopbit[86] = 6;
		valueToTopbit[87] = 6;
		valueToTopbit[88] = 6;
		valueToTopbit[89] = 6;
		valueToTopbit[90] = 6;
		valueToTopbit[91] = 6;
		valueToTopbit[92] = 6;
		valueToTopbit[93] = 6;
		valueToTopbit[94] = 6;
		valueToTopbit[95] = 6;
		valueToTopbit[96] = 6;
		valueToTopbit[97] = 6;
		valueToTopbit[98] = 6;
		valueToTopbit[99] = 6;
		valueToTopbit[100] = 6;
		valueToTopbit[101] = 6;
		valueToTopbit[102] = 6;
		valueToTopbit[103] = 6;
		valueToTopbit[104] = 6;
		valueToTopbit[105] = 6;
		valueToTopbit[106] = 6;
		valueToTopbit[107] = 6;
		valueToTopbit[108] = 6;
		valueToTopbit[109] = 6;
		valueToTopbit[110] = 6;
		valueToTopbit[111] = 6;
		valueToTopbit[112] = 6;
		valueToTopbit[113] = 6;
		valueToTopbit[114] = 6;
		valueToTopbit[115] = 6;
		valueToTopbit[116] = 6;
		valueToTopbit[117] = 6;
		valueToTopbit[118] = 6;
		valueToTopbit[119] = 6;
		valueToTopbit[120] = 6;
		valueToTopbit[121] = 6;
		valueToTopbit[122] = 6;
		valueToTopbit[123] = 6;
		valueToTopbit[124] = 6;
		valueToTopbit[125] = 6;
		valueToTopbit[126] = 6;
		valueToTopbit[127] = 6;
		valueToTopbit[128] = 7;
		valueToTopbit[129] = 7;
		valueToTopbit[130] = 7;
		valueToTopbit[131] = 7;
		valueToTopbit[132] = 7;
		valueToTopbit[133] = 7;
		valueToTopbit[134] = 7;
		valueToTopbit[135] = 7;
		valueToTopbit[136] = 7;
		valueToTopbit[137] = 7;
		valueToTopbit[138] = 7;
		valueToTopbit[139] = 7;
		valueToTopbit[140] = 7;
		valueToTopbit[141] = 7;
		valueToTopbit[142] = 7;
		valueToTopbit[143] = 7;
		valueToTopbit[144] = 7;
		valueToTopbit[145] = 7;
		valueToTopbit[146] = 7;
		valueToTopbit[147] = 7;
		valueToTopbit[148] = 7;
		valueToTopbit[149] = 7;
		valueToTopbit[150] = 7;
		valueToTopbit[151] = 7;
		valueToTopbit[152] = 7;
		valueToTopbit[153] = 7;
		valueToTopbit[154] = 7;
		valueToTopbit[155] = 7;
		valueToTopbit[156] = 7;
		valueToTopbit[157] = 7;
		valueToTopbit[158] = 7;
		valueToTopbit[159] = 7;
		valueToTopbit[160] = 7;
		valueToTopbit[161] = 7;
		valueToTopbit[162] = 7;
		valueToTopbit[163] = 7;
		valueToTopbit[164] = 7;
		valueToTopbit[165] = 7;
		valueToTopbit[166] = 7;
		valueToTopbit[167] = 7;
		valueToTopbit[168] = 7;
		valueToTopbit[169] = 7;
		valueToTopbit[170] = 7;
		valueToTopbit[171] = 7;
		valueToTopbit[172] = 7;
		valueToTopbit[173] = 7;
		valueToTopbit[174] = 7;
		valueToTopbit[175] = 7;
		valueToTopbit[176] = 7;
		valueToTopbit[177] = 7;
		valueToTopbit[178] = 7;
		valueToTopbit[179] = 7;
		valueToTopbit[180] = 7;
		valueToTopbit[181] = 7;
		valueToTopbit[182] = 7;
		valueToTopbit[183] = 7;
		valueToTopbit[184] = 7;
		valueToTopbit[185] = 7;
		valueToTopbit[186] = 7;
		valueToTopbit[187] = 7;
		valueToTopbit[188] = 7;
		valueToTopbit[189] = 7;
		valueToTopbit[190] = 7;
		valueToTopbit[191] = 7;
		valueToTopbit[192] = 7;
		valueToTopbit[193] = 7;
		valueToTopbit[194] = 7;
		valueToTopbit[195] = 7;
		valueToTopbit[196] = 7;
		valueToTopbit[197] = 7;
		valueToTopbit[198] = 7;
		valueToTopbit[199] = 7;
		valueToTopbit[200] = 7;
		valueToTopbit[201] = 7;
		valueToTopbit[202] = 7;
		valueToTopbit[203] = 7;
		valueToTopbit[204] = 7;
		valueToTopbit[205] = 7;
		valueToTopbit[206] = 7;
		valueToTopbit[207] = 7;
		valueToTopbit[208] = 7;
		valueToTopbit[209] = 7;
		valueToTopbit[210] = 7;
		valueToTopbit[211] = 7;
		valueToTopbit[212] = 7;
		valueToTopbit[213] = 7;
		valueToTopbit[214] = 7;
		valueToTopbit[215] = 7;
		valueToTopbit[216] = 7;
		valueToTopbit[217] = 7;
		valueToTopbit[218] = 7;
		valueToTopbit[219] = 7;
		valueToTopbit[220] = 7;
		valueToTopbit[221] = 7;
		valueToTopbit[222] = 7;
		valueToTopbit[223] = 7;
		valueToTopbit[224] = 7;
		valueToTopbit[225] = 7;
		valueToTopbit[226] = 7;
		valueToTopbit[227] = 7;
		valueToTopbit[228] = 7;
		valueToTopbit[229] = 7;
		valueToTopbit[230] = 7;
		valueToTopbit[231] = 7;
		valueToTopbit[232] = 7;
		valueToTopbit[233] = 7;
		valueToTopbit[234] = 7;
		valueToTopbit[235] = 7;
		valueToTopbit[236] = 7;
		valueToTopbit[237] = 7;
		valueToTopbit[238] = 7;
		valueToTopbit[239] = 7;
		valueToTopbit[240] = 7;
		valueToTopbit[241] = 7;
		valueToTopbit[242] = 7;
		valueToTopbit[243] = 7;
		valueToTopbit[244] = 7;
		valueToTopbit[245] = 7;
		valueToTopbit[246] = 7;
		valueToTopbit[247] = 7;
		valueToTopbit[248] = 7;
		valueToTopbit[249] = 7;
		valueToTopbit[250] = 7;
		valueToTopbit[251] = 7;
		valueToTopbit[252] = 7;
		valueToTopbit[253] = 7;
		valueToTopbit[254] = 7;
		valueToTopbit[255] = 7;
	}	
}
