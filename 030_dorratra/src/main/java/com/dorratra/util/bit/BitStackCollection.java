package com.dorratra.util.bit;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Numbered stacks of bits. Values are pushed onto the top of a stack as runs of bits and read back
 * from a cursor that walks down from the top, so the last value pushed is the first one read.
 * <p>
 * A cursor is a one-element array whose element is a position: the stack's number in the high 32
 * bits, and in the low 32 bits the number of bits below the position (0 is the stack's bottom). A
 * read moves the position down by the bits it reads.
 */
public class BitStackCollection
{
	private static final long kBitIndexMask = 0xFFFFFFFFL;

	private final List<BitSet> fBits = new ArrayList<BitSet>();

	private final List<Integer> fSizes = new ArrayList<Integer>();

	/**
	 * @return a new cursor at the top of stack 0
	 */
	public long[] getCursor()
	{
		long[] cursor = new long[1];
		setCursorToStack(0, cursor);
		return cursor;
	}

	/**
	 * Moves the cursor to the top of the stack it is in.
	 */
	public void setCursorToTop(long[] cursor)
	{
		setCursorToStack(getCursorStack(cursor), cursor);
	}

	/**
	 * Moves the cursor to the top of the given stack.
	 */
	public void setCursorToStack(int stackID, long[] cursor)
	{
		cursor[0] = position(stackID, size(stackID));
	}

	public int getCursorStack(long[] cursor)
	{
		return stackOf(cursor[0]);
	}

	/**
	 * @return whether no bit lies below the position
	 */
	public boolean atStackBottom(long position)
	{
		return bitIndexOf(position) == 0;
	}

	/**
	 * Pushes the low numBits bits of the value onto the top of the stack.
	 */
	public void pushLong(int numBits, long value, int stackID)
	{
		BitSet bits = stack(stackID);
		int size = size(stackID);
		for (int i = 0; i < numBits; i++)
		{
			bits.set(size + i, ((value >>> i) & 1L) != 0);
		}
		fSizes.set(stackID, size + numBits);
	}

	/**
	 * Reads the numBits bits below the cursor as the value they were pushed as, and moves the cursor
	 * below them.
	 */
	public long readLong(int numBits, long[] cursor)
	{
		int stackID = stackOf(cursor[0]);
		int top = bitIndexOf(cursor[0]);
		if (numBits > top)
		{
			throw new IndexOutOfBoundsException("Reading " + numBits + " bits with " + top + " left in stack " + stackID);
		}
		BitSet bits = stack(stackID);
		int start = top - numBits;
		long value = 0;
		for (int i = 0; i < numBits; i++)
		{
			if (bits.get(start + i))
			{
				value |= 1L << i;
			}
		}
		cursor[0] = position(stackID, start);
		return value;
	}

	protected final int size(int stackID)
	{
		stack(stackID);
		return fSizes.get(stackID);
	}

	protected final void setSize(int stackID, int size)
	{
		stack(stackID).clear(size, Math.max(size, fSizes.get(stackID)));
		fSizes.set(stackID, size);
	}

	protected final BitSet stack(int stackID)
	{
		while (fBits.size() <= stackID)
		{
			fBits.add(new BitSet());
			fSizes.add(0);
		}
		return fBits.get(stackID);
	}

	protected static long position(int stackID, int bitIndex)
	{
		return ((long) stackID << 32) | (bitIndex & kBitIndexMask);
	}

	protected static int stackOf(long position)
	{
		return (int) (position >>> 32);
	}

	protected static int bitIndexOf(long position)
	{
		return (int) (position & kBitIndexMask);
	}
}
