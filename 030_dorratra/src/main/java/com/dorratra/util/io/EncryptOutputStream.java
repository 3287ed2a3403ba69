package com.dorratra.util.io;

import com.dorratra.util.obfuscation.SimpleEncryptor;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Scrambles the bytes written through it; an {@link EncryptInputStream} with the same key
 * restores them. The caller's buffers are left as they are.
 */
public class EncryptOutputStream extends FilterOutputStream
{
	private final SimpleEncryptor fEncryptor;

	public EncryptOutputStream(OutputStream out, SimpleEncryptor encryptor)
	{
		super(out);
		fEncryptor = encryptor;
	}

	public void write(int b) throws IOException
	{
		byte[] one = { (byte) b };
		fEncryptor.transformInPlace(one);
		out.write(one[0]);
	}

	public void write(byte[] buf, int offset, int length) throws IOException
	{
		byte[] copy = new byte[length];
		System.arraycopy(buf, offset, copy, 0, length);
		fEncryptor.transformInPlace(copy);
		out.write(copy, 0, length);
	}
}
