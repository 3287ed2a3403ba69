package com.dorratra.util.bit;

import java.util.BitSet;

/**
 * Bit stacks that can be cut: the bits above a position (the newest ones) can be thrown away to
 * rewrite them, and the bits below a position (the oldest ones) can be dropped.
 */
public class SeverableBitStacks extends BitStackCollection
{
	/**
	 * @return the position of the stack's bottom
	 */
	public long getStackBottom(int stackID)
	{
		return position(stackID, 0);
	}

	/**
	 * Throws away the bits above the position, so the next push on that stack goes there.
	 */
	public void decapitate(long position)
	{
		int stackID = stackOf(position);
		int bitIndex = bitIndexOf(position);
		if (bitIndex < size(stackID))
		{
			setSize(stackID, bitIndex);
		}
	}

	/**
	 * Throws away the bits below the cursor, keeping those above it; the cursor is left at the new
	 * bottom of its stack.
	 */
	public void truncate(long[] cursor)
	{
		int stackID = stackOf(cursor[0]);
		int cut = bitIndexOf(cursor[0]);
		int size = size(stackID);
		BitSet bits = stack(stackID);
		BitSet kept = bits.get(cut, size);
		bits.clear();
		bits.or(kept);
		setSize(stackID, size - cut);
		cursor[0] = position(stackID, 0);
	}

	/**
	 * Reads an Elias delta code below the cursor, as the coders of these stacks write it, and moves the
	 * cursor below it.
	 *
	 * @param withSmallValues true for codes that may also be the two-bit form of 0 and 1 (a 1, then the
	 *            value) or the form of a negative value (six 0s, then 64 bits); false for positive
	 *            codes, where a single 1 stands for 1
	 */
	public long unpackEliasDelta(boolean withSmallValues, long[] cursor)
	{
		if (readLong(1, cursor) != 0)
		{
			return withSmallValues ? readLong(1, cursor) : 1;
		}
		// the first 0 is read; the loop also reads the 1 that ends the zeros, the top bit of the length
		int msbOfMSB = 1;
		while (readLong(1, cursor) == 0)
		{
			msbOfMSB++;
		}
		if (withSmallValues && msbOfMSB == 6)
		{
			// the loop has read the negative value's sign bit, which is always 1
			return Long.MIN_VALUE | readLong(63, cursor);
		}
		int msbOfValue = (int) ((1L << msbOfMSB) | readLong(msbOfMSB, cursor)) - 1;
		return (1L << msbOfValue) | readLong(msbOfValue, cursor);
	}
}
