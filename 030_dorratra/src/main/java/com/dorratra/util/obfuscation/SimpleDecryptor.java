package com.dorratra.util.obfuscation;

/**
 * Restores bytes scrambled by {@link SimpleEncryptor} with the same key.
 */
public class SimpleDecryptor extends ASimpleCipher
{
	public SimpleDecryptor(int key)
	{
		super(key);
	}

	int transform(int in, int key, int last)
	{
		return ((in ^ last) - key) & 0xff;
	}

	boolean isScrambling()
	{
		return false;
	}
}
