/*
 * Checks Base64's compression options. LZMA output is shorter than plain encoding for repetitive
 * text, and decoding with the LZMA option restores data written with LZMA, with GZIP or without
 * compression.
 */
package com.dorratra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Base64Test
{
	/**
	 * The repeated text gives the compressors something to shrink.
	 */
	private static final byte[] kData = "optional parameters, optional parameters, optional parameters".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void compressedEncodingsDecodeBack()
	{
		String lzma = Base64.encodeBytes(kData, Base64.LZMA);
		String gzip = Base64.encodeBytes(kData, Base64.GZIP);
		assertTrue(lzma.length() < Base64.encodeBytes(kData).length());
		assertArrayEquals(kData, Base64.decode(lzma, Base64.LZMA));
		// GZIP output decodes under the LZMA option too, so the option does not have to match the
		// encoding used.
		assertArrayEquals(kData, Base64.decode(gzip, Base64.LZMA));
	}

	@Test
	public void uncompressedDataDecodesWithTheCompressionOption()
	{
		// These bytes are neither LZMA nor GZIP output, so decode has to return them unchanged.
		byte[] serialized = { (byte) 0xac, (byte) 0xed, 0, 5, 1, 2, 3 };
		assertArrayEquals(serialized, Base64.decode(Base64.encodeBytes(serialized), Base64.LZMA));
	}
}
