package com.dorratra.util.io;

import java.io.OutputStream;

/**
 * An output stream that discards what is written (like /dev/null).
 */
public class NullOutputStream extends OutputStream
{
	public void write(int b)
	{
	}

	public void write(byte[] b, int off, int len)
	{
		if (off < 0 || len < 0 || off + len > b.length)
		{
			throw new IndexOutOfBoundsException();
		}
	}
}
