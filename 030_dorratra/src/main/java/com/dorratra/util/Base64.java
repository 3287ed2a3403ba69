package com.dorratra.util;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAInputStream;
import org.tukaani.xz.LZMAOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 text for bytes (standard alphabet, padded, on one line), with optional compression of
 * the bytes before they are encoded. The options are bit flags.
 * <p>
 * Decoding finds out by itself whether the bytes were compressed: gzip data by its magic number,
 * LZMA data (when {@link #LZMA} is among the options) by its first byte. Anything else is
 * returned as decoded, so data encoded without compression decodes with any options.
 */
public class Base64
{
	/** No compression. */
	public static final int NO_OPTIONS = 0;

	/** Compress with gzip before encoding. */
	public static final int GZIP = 2;

	/** Compress with LZMA before encoding. */
	public static final int LZMA = 64;

	/** First byte of the LZMA streams made here: the properties lc=3, lp=0, pb=2. */
	private static final int kLzmaPropertiesByte = 0x5D;

	private Base64()
	{
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, NO_OPTIONS);
	}

	/**
	 * @param options {@link #NO_OPTIONS}, {@link #GZIP} or {@link #LZMA}; with both compression
	 *            flags gzip is used
	 */
	public static String encodeBytes(byte[] source, int options)
	{
		byte[] bytes = source;
		try
		{
			if ((options & GZIP) != 0)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				writeAll(new GZIPOutputStream(out), source);
				bytes = out.toByteArray();
			}
			else if ((options & LZMA) != 0)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				writeAll(new LZMAOutputStream(out, new LZMA2Options(), -1), source);
				bytes = out.toByteArray();
			}
		}
		catch (IOException e)
		{
			// Memory streams do not fail; the bytes are then sent as they are.
			bytes = source;
		}
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String encoded)
	{
		return decode(encoded, NO_OPTIONS);
	}

	/**
	 * Line breaks and other characters outside the Base64 alphabet are skipped.
	 */
	public static byte[] decode(String encoded, int options)
	{
		byte[] bytes = java.util.Base64.getMimeDecoder().decode(encoded);
		try
		{
			if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b)
			{
				return readAll(new GZIPInputStream(new ByteArrayInputStream(bytes)));
			}
			if ((options & LZMA) != 0 && bytes.length > 0 && (bytes[0] & 0xff) == kLzmaPropertiesByte)
			{
				return readAll(new LZMAInputStream(new ByteArrayInputStream(bytes)));
			}
		}
		catch (IOException e)
		{
			// Not compressed after all: the decoded bytes are the data.
		}
		return bytes;
	}

	private static void writeAll(OutputStream out, byte[] data) throws IOException
	{
		out.write(data);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}
}
