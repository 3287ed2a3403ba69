package com.dorratra.util.io;

import com.dorratra.util.obfuscation.SimpleDecryptor;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Restores, as it reads them, the bytes that an {@link EncryptOutputStream} with the same key
 * wrote.
 */
public class EncryptInputStream extends FilterInputStream
{
	private final SimpleDecryptor fDecryptor;

	public EncryptInputStream(InputStream in, SimpleDecryptor decryptor)
	{
		super(in);
		fDecryptor = decryptor;
	}

	public int read() throws IOException
	{
		int b = in.read();
		if (b < 0)
		{
			return b;
		}
		byte[] one = { (byte) b };
		fDecryptor.transformInPlace(one);
		return one[0] & 0xff;
	}

	public int read(byte[] buf, int offset, int length) throws IOException
	{
		int count = in.read(buf, offset, length);
		if (count > 0)
		{
			fDecryptor.transformInPlace(buf, offset, count);
		}
		return count;
	}

	/**
	 * Skipped bytes are read, so the decryption stays in step with the stream.
	 */
	public long skip(long n) throws IOException
	{
		byte[] buf = new byte[(int) Math.min(Math.max(n, 0), 4096)];
		long skipped = 0;
		while (skipped < n)
		{
			int count = read(buf, 0, (int) Math.min(buf.length, n - skipped));
			if (count < 0)
			{
				break;
			}
			skipped += count;
		}
		return skipped;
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
