package com.dorratra.util.io;

import java.io.InputStream;
import java.util.Arrays;

/**
 * An input stream over bytes that arrive in pieces: each piece handed to
 * {@link #fillFromArray(byte[])} is appended, and reads take the bytes in order. A read with
 * nothing held returns 0 bytes, not the end of the stream, because more may arrive (callers wait
 * on {@link #available()}). Not synchronized.
 */
public class ScatteringBufferInputStream extends InputStream
{
	private byte[] fBuffer;
	private int fReadIndex;
	private int fWriteIndex;

	/**
	 * @param initialSize the buffer's first capacity; it grows as needed
	 */
	public ScatteringBufferInputStream(int initialSize)
	{
		fBuffer = new byte[Math.max(1, initialSize)];
	}

	/**
	 * Appends the bytes to those still to be read.
	 */
	public void fillFromArray(byte[] bytes)
	{
		int held = fWriteIndex - fReadIndex;
		if (fWriteIndex + bytes.length > fBuffer.length)
		{
			// move what is held to the front, growing the buffer where that is not enough
			byte[] target = held + bytes.length > fBuffer.length
				? new byte[Math.max(held + bytes.length, fBuffer.length * 2)]
				: fBuffer;
			System.arraycopy(fBuffer, fReadIndex, target, 0, held);
			fBuffer = target;
			fReadIndex = 0;
			fWriteIndex = held;
		}
		System.arraycopy(bytes, 0, fBuffer, fWriteIndex, bytes.length);
		fWriteIndex += bytes.length;
	}

	public int available()
	{
		return fWriteIndex - fReadIndex;
	}

	public int read()
	{
		if (fReadIndex >= fWriteIndex)
		{
			return -1;
		}
		return fBuffer[fReadIndex++] & 0xff;
	}

	public int read(byte[] b, int off, int len)
	{
		if (off < 0 || len < 0 || off + len > b.length)
		{
			throw new IndexOutOfBoundsException();
		}
		int n = Math.min(len, fWriteIndex - fReadIndex);
		System.arraycopy(fBuffer, fReadIndex, b, off, n);
		fReadIndex += n;
		if (fReadIndex == fWriteIndex)
		{
			fReadIndex = 0;
			fWriteIndex = 0;
		}
		return n;
	}

	public void close()
	{
		fReadIndex = 0;
		fWriteIndex = 0;
		Arrays.fill(fBuffer, (byte) 0);
	}
}
