package com.dorratra.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * A {@link GZIPInputStream} that reads its compressed input in large blocks (the JDK's
 * default block is 512 bytes), so inflating a large object costs fewer reads.
 */
public class FastGZIPInputStream extends GZIPInputStream
{
	private static final int kInputBufferSize = 16384;

	public FastGZIPInputStream(InputStream in) throws IOException
	{
		super(in, kInputBufferSize);
	}
}
