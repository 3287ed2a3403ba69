package org.quadevex.jxutil.io;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

/**
 * Byte array input stream with possibility to reuse buffer(incore frames).
 */
final public class FramedByteArrayInputStream extends ByteArrayInputStream {

	private static final byte[] EMPTY = new byte[0];

	public FramedByteArrayInputStream() {
		super(EMPTY);
	}

	/**
	 * Reset with the given buffer.
	 */
	public synchronized void readFrom(byte[] buffer) {
		// The caller's array is kept by reference, so later changes to it show in subsequent
		// reads.
		buf = buffer;
		pos = 0;
		// mark is reset so reset() returns to the start of the new frame, not to a position in the
		// old one.
		mark = 0;
		count = buffer.length;
	}

	/**
	 * Reset with new buffer filled from the source input.
	 */
	public synchronized void readFrom(int length, DataInput in) throws IOException {
		buf = new byte[length];
		in.readFully(buf);
		pos = 0;
		mark = 0;
		count = buf.length;
	}

	/**
	 * Reset with new buffer filled from the source stream.
	 */
	public synchronized void readFrom(int length, InputStream in) throws IOException {
		buf = new byte[length];
		IOUtil.readFully(in, buf);
		pos = 0;
		mark = 0;
		count = buf.length;
	}

	/**
	 * Get the internal buffer array.
	 */
	public synchronized byte[] getBuf() {
		return buf;
	}


}
