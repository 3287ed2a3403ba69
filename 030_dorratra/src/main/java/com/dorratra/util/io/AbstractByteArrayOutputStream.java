package com.dorratra.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that collects what is written into memory, where it can be measured,
 * patched (an int written earlier as a placeholder is rewritten) and handed on.
 */
public abstract class AbstractByteArrayOutputStream extends OutputStream
{
	/**
	 * @return the number of bytes held
	 */
	public abstract int size();

	/**
	 * Drops everything held; the buffer is kept for reuse.
	 */
	public abstract void reset();

	/**
	 * @return a copy of the bytes held
	 */
	public abstract byte[] toByteArray();

	/**
	 * Writes the bytes held to the stream.
	 * 
	 * @return the number of bytes that are still to be written (0 once all went out)
	 */
	public abstract int writeTo(OutputStream out) throws IOException;

	/**
	 * Overwrites the four bytes at the index with the int, high byte first (as
	 * {@link java.io.DataOutput#writeInt(int)} writes it).
	 */
	public abstract void rewriteInt(int index, int value);
}
