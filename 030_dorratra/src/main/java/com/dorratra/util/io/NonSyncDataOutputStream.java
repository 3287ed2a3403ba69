package com.dorratra.util.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link DataOutputStream} whose byte writes take no lock, for a stream one thread writes.
 */
public class NonSyncDataOutputStream extends DataOutputStream
{
	public NonSyncDataOutputStream(OutputStream out)
	{
		super(out);
	}

	private void addWritten(int n)
	{
		written += n;
		if (written < 0)
		{
			written = Integer.MAX_VALUE;
		}
	}

	public void write(int b) throws IOException
	{
		out.write(b);
		addWritten(1);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		addWritten(len);
	}
}
