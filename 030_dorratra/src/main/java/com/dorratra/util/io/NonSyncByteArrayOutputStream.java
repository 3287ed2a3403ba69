/*
 * Grows a byte array as bytes are written. fCount counts the valid bytes, and the rest of the
 * array is spare room. Reset keeps the array and only drops the count. rewriteInt lets a writer
 * patch four bytes it has already written.
 */
package com.dorratra.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A {@link java.io.ByteArrayOutputStream} without its locking, for a stream one thread owns
 * (or whose users lock around it).
 */
public class NonSyncByteArrayOutputStream extends AbstractByteArrayOutputStream
{
	private byte[] fBuffer;
	private int fCount;

	public NonSyncByteArrayOutputStream()
	{
		this(256);
	}

	/**
	 * @param initialSize the buffer's first capacity; it grows as needed
	 */
	public NonSyncByteArrayOutputStream(int initialSize)
	{
		if (initialSize < 0)
		{
			throw new IllegalArgumentException("Negative initial size: " + initialSize);
		}
		fBuffer = new byte[initialSize];
	}

	private void ensureCapacity(int minCapacity)
	{
		if (minCapacity > fBuffer.length)
		{
			// Grows to at least twice the length plus 16. An empty array becomes 16, and one of
			// 256 that needs 257 becomes 528, which keeps copies rare.
			fBuffer = Arrays.copyOf(fBuffer, Math.max(minCapacity, fBuffer.length * 2 + 16));
		}
	}

	public void write(int b)
	{
		ensureCapacity(fCount + 1);
		fBuffer[fCount++] = (byte) b;
	}

	public void write(byte[] b, int off, int len)
	{
		if (off < 0 || len < 0 || off + len > b.length)
		{
			throw new IndexOutOfBoundsException();
		}
		ensureCapacity(fCount + len);
		System.arraycopy(b, off, fBuffer, fCount, len);
		fCount += len;
	}

	public int size()
	{
		return fCount;
	}

	public void reset()
	{
		fCount = 0;
	}

	public byte[] toByteArray()
	{
		return Arrays.copyOf(fBuffer, fCount);
	}

	public int writeTo(OutputStream out) throws IOException
	{
		out.write(fBuffer, 0, fCount);
		return 0;
	}

	public void rewriteInt(int index, int value)
	{
		// Only bytes already written may be rewritten, so four bytes must fit before fCount.
		if (index < 0 || index + 4 > fCount)
		{
			throw new IndexOutOfBoundsException("index " + index + ", size " + fCount);
		}
		// Big-endian, as DataOutput writes an int: 0x01020304 becomes bytes 1, 2, 3, 4.
		fBuffer[index] = (byte) (value >>> 24);
		fBuffer[index + 1] = (byte) (value >>> 16);
		fBuffer[index + 2] = (byte) (value >>> 8);
		fBuffer[index + 3] = (byte) value;
	}

	public String toString()
	{
		return new String(fBuffer, 0, fCount);
	}
}
