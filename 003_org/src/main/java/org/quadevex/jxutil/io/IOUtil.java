package org.quadevex.jxutil.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.quadevex.jxutil.IntRangesSet;

/**
 * IO methods.
 */
public final class IOUtil {

	private IOUtil() {
		//forbidden
	}

	/**
	 * Read complete stream into the buffer.
	 */
	public static final byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamCopier.copy(in, baos);
		return baos.toByteArray();
	}

	/**
	 * Read buffer of given size.
	 */
	public static final void readFully(InputStream in, byte[] buffer) throws IOException {
		int n = 0;
		while (n < buffer.length) {
			// read may return fewer bytes than asked, so the loop repeats until the buffer is
			// full. End of stream before that throws EOFException, with the bytes read so far left
			// in buffer. An empty buffer returns at once.
			int n1 = in.read(buffer, n, buffer.length - n);
			if (-1 == n1) {
				throw new EOFException();
			}
			n += n1;
		}
	}

	/**
	 * Read buffer of given size.
	 */
	public static final void readFully(Reader in, char[] buffer) throws IOException {
		int n = 0;
		while (n < buffer.length) {
			int n1 = in.read(buffer, n, buffer.length - n);
			if (-1 == n1) {
				throw new EOFException();
			}
			n += n1;
		}
	}

	/**
	 * Return charater codepoints covered by the given encoding as IntRangesSet. 
	 */
	public static final IntRangesSet encodingCoverage(String encoding) throws UnsupportedEncodingException {
		// only meaningful for single-byte encodings
		byte[] array = new byte[256];
		for (int i = 0; i < array.length; i++) {
			array[i] = (byte) i;
		}
		// Each of the 256 byte values is decoded once; repeated characters collapse in the set.
		char[] chars = new String(array, encoding).toCharArray();
		IntRangesSet set = new IntRangesSet();
		for (int i = 0; i < chars.length; i++) {
			set.add(chars[i]);
		}
		return set;
	}

	/** 
	 * Compares two InputStreams.
	 * @param istream1 first InputStream
	 * @param istream2 second InputStream
	 * @return true if both streams have the same content and false otherwise.
	 */
	public static boolean compare(InputStream istream1, InputStream istream2) throws IOException {
		// Streams that are already buffered are reused; others are wrapped so the byte-at-a-time
		// reads below stay cheap.
		final BufferedInputStream is1 = istream1 instanceof BufferedInputStream ? (BufferedInputStream) istream1 : new BufferedInputStream(istream1);
		final BufferedInputStream is2 = istream2 instanceof BufferedInputStream ? (BufferedInputStream) istream2 : new BufferedInputStream(istream2);
		int b1, b2;
		do {
			b1 = is1.read();
			b2 = is2.read();
		} while (b1 != -1 && b1 != -1 && b1 == b2);
		return b1 == b2;
	}

	/** 
	 * Compares two files.
	 * @param file1 first File
	 * @param file2 second File
	 * @return true if both files have the same content and false otherwise.
	 */
	public static boolean compare(File file1, File file2) throws IOException {
		// Differing lengths answer false without opening either file.
		if (file1.length() != file2.length())
			return false;
		FileInputStream in1 = new FileInputStream(file1);
		try {
			FileInputStream in2 = new FileInputStream(file2);
			try {
				return compare(in1, in2);
			} finally {
				in2.close();
			}
		} finally {
			in1.close();
		}
	}

}
