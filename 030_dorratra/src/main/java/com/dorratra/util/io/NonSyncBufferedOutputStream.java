/*
 * Collects written bytes in a fixed array and passes them on in one write when the array cannot
 * take more, on flush, or just before a write too large to buffer.
 */
package com.dorratra.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link java.io.BufferedOutputStream} without its locking, for a stream one thread writes.
 */
public class NonSyncBufferedOutputStream extends FilterOutputStream
{
	private final byte[] fBuffer;
	private int fCount;

	public NonSyncBufferedOutputStream(OutputStream out)
	{
		this(out, 8192);
	}

	public NonSyncBufferedOutputStream(OutputStream out, int size)
	{
		super(out);
		if (size <= 0)
		{
			throw new IllegalArgumentException("Buffer size <= 0");
		}
		fBuffer = new byte[size];
	}

	private void flushBuffer() throws IOException
	{
		if (fCount > 0)
		{
			out.write(fBuffer, 0, fCount);
			fCount = 0;
		}
	}

	public void write(int b) throws IOException
	{
		// Room is made only when the array is full, and the byte is stored after that.
		if (fCount >= fBuffer.length)
		{
			flushBuffer();
		}
		fBuffer[fCount++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		// The bytes already held go out first so order is kept. With 8192 bytes of room and 100
		// held, a 9000-byte write sends the 100, then the 9000 directly.
		if (len >= fBuffer.length)
		{
			// larger than the buffer: write it straight through
			flushBuffer();
			out.write(b, off, len);
			return;
		}
		if (len > fBuffer.length - fCount)
		{
			flushBuffer();
		}
		System.arraycopy(b, off, fBuffer, fCount, len);
		fCount += len;
	}

	public void flush() throws IOException
	{
		flushBuffer();
		out.flush();
	}
}
