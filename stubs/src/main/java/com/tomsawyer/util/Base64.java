/*
 * Stand-in for Tom Sawyer Visualization's Base64 (com.tomsawyer, not served by any registry): Base64 text of bytes (through java.util.Base64).
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.util;

public final class Base64
{
	private Base64()
	{
	}

	public static String encodeBytes(byte[] bytes)
	{
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String text)
	{
		return java.util.Base64.getDecoder().decode(text);
	}
}
