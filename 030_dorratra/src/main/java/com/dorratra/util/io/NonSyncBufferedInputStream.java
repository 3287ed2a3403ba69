/*
 * Reads through a fixed array filled from the wrapped stream. fPos is the next unread byte and
 * fCount the end of the valid bytes. The single-byte read refills only once the array is used up.
 * The array read returns at most what is already buffered, without a second fill, so it can return
 * fewer bytes than asked before the end. Mark and reset are turned off.
 */
package com.dorratra.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link java.io.BufferedInputStream} without its locking (and without mark/reset), for a
 * stream one thread reads.
 */
public class NonSyncBufferedInputStream extends FilterInputStream
{
	private final byte[] fBuffer;
	private int fPos;
	private int fCount;

	public NonSyncBufferedInputStream(InputStream in)
	{
		this(in, 8192);
	}

	public NonSyncBufferedInputStream(InputStream in, int size)
	{
		super(in);
		if (size <= 0)
		{
			throw new IllegalArgumentException("Buffer size <= 0");
		}
		fBuffer = new byte[size];
	}

	/**
	 * @return false at the end of the stream
	 */
	private boolean fill() throws IOException
	{
		// Emptied before the read, so when the wrapped stream returns -1 or 0 the buffer counts as
		// used up and the callers report the end of the stream.
		fPos = 0;
		fCount = 0;
		int n = in.read(fBuffer, 0, fBuffer.length);
		if (n > 0)
		{
			fCount = n;
		}
		return n > 0;
	}

	public int read() throws IOException
	{
		if (fPos >= fCount && !fill())
		{
			return -1;
		}
		return fBuffer[fPos++] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (off < 0 || len < 0 || off + len > b.length)
		{
			throw new IndexOutOfBoundsException();
		}
		if (len == 0)
		{
			return 0;
		}
		int avail = fCount - fPos;
		if (avail <= 0)
		{
			// Nothing is buffered here, so byte order holds. With the default 8192 bytes, a
			// request for 10000 bytes goes straight to the wrapped stream.
			if (len >= fBuffer.length)
			{
				// larger than the buffer: read it straight through
				return in.read(b, off, len);
			}
			if (!fill())
			{
				return -1;
			}
			avail = fCount;
		}
		int n = Math.min(avail, len);
		System.arraycopy(fBuffer, fPos, b, off, n);
		fPos += n;
		return n;
	}

	public long skip(long n) throws IOException
	{
		if (n <= 0)
		{
			return 0;
		}
		long avail = fCount - fPos;
		if (avail <= 0)
		{
			return in.skip(n);
		}
		long skipped = Math.min(avail, n);
		fPos += (int) skipped;
		return skipped;
	}

	public int available() throws IOException
	{
		return (fCount - fPos) + in.available();
	}

	public boolean markSupported()
	{
		return false;
	}

	public void mark(int readlimit)
	{
	}

	public void reset() throws IOException
	{
		throw new IOException("mark/reset not supported");
	}
}
