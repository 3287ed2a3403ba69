/*
 * Serves bytes from the range the superclass set up, where pos is the next byte and count the end,
 * overriding its members without their locks.
 */
package com.dorratra.util.io;

import java.io.ByteArrayInputStream;

/**
 * A {@link ByteArrayInputStream} without its locking, for a stream one thread reads.
 */
public class NonSyncByteArrayInputStream extends ByteArrayInputStream
{
	public NonSyncByteArrayInputStream(byte[] buf)
	{
		super(buf);
	}

	public NonSyncByteArrayInputStream(byte[] buf, int offset, int length)
	{
		super(buf, offset, length);
	}

	public int read()
	{
		return (pos < count) ? (buf[pos++] & 0xff) : -1;
	}

	public int read(byte[] b, int off, int len)
	{
		if (off < 0 || len < 0 || off + len > b.length)
		{
			throw new IndexOutOfBoundsException();
		}
		if (pos >= count)
		{
			// A request for zero bytes returns 0 even at the end; any other request there returns
			// -1.
			return len == 0 ? 0 : -1;
		}
		int n = Math.min(len, count - pos);
		System.arraycopy(buf, pos, b, off, n);
		pos += n;
		return n;
	}

	public long skip(long n)
	{
		// Clamped below at 0, so a negative n neither moves pos back nor is reported as skipped.
		long k = Math.max(0, Math.min(n, count - pos));
		pos += (int) k;
		return k;
	}

	public int available()
	{
		return count - pos;
	}

	public void mark(int readAheadLimit)
	{
		mark = pos;
	}

	public void reset()
	{
		pos = mark;
	}
}
