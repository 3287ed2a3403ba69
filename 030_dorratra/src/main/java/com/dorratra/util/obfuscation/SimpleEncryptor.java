package com.dorratra.util.obfuscation;

/**
 * Scrambles bytes; {@link SimpleDecryptor} with the same key restores them.
 */
public class SimpleEncryptor extends ASimpleCipher
{
	public SimpleEncryptor(int key)
	{
		super(key);
	}

	int transform(int in, int key, int last)
	{
		return ((in + key) & 0xff) ^ last;
	}

	boolean isScrambling()
	{
		return true;
	}
}
