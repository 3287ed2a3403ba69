package com.dorratra.util.obfuscation;

/**
 * A light byte scrambling keyed by an int, for traffic and stored values that must not read as
 * plain text; it is no protection against a determined reader. An encryptor and a decryptor made
 * with the same key, fed the same run of bytes in order, undo each other, so a stream may be
 * transformed in pieces of any size.
 */
abstract class ASimpleCipher
{
	private int fState;

	/** the last scrambled byte, chained into the next one */
	private int fLast;

	ASimpleCipher(int key)
	{
		fState = key;
		fLast = key & 0xff;
	}

	/**
	 * @return the next byte of the key stream
	 */
	final int nextKeyByte()
	{
		fState = fState * 1103515245 + 12345;
		return (fState >>> 16) & 0xff;
	}

	public final void transformInPlace(byte[] buf)
	{
		transformInPlace(buf, 0, buf.length);
	}

	public final void transformInPlace(byte[] buf, int offset, int length)
	{
		for (int i = offset; i < offset + length; i++)
		{
			int in = buf[i] & 0xff;
			int out = transform(in, nextKeyByte(), fLast);
			fLast = isScrambling() ? out : in;
			buf[i] = (byte) out;
		}
	}

	/**
	 * @return the transformed byte, given the key byte and the last scrambled byte
	 */
	abstract int transform(int in, int key, int last);

	/**
	 * @return true if this transform turns plain bytes into scrambled ones
	 */
	abstract boolean isScrambling();
}
