/*
 * Stand-in for Tom Sawyer Visualization's TSSystem (com.tomsawyer, not served by any registry): system checks.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.util;

public final class TSSystem
{
	private TSSystem()
	{
	}

	/** Whether the running Java is 1.5 or later (class file version 49 or more). */
	public static boolean isJVM15orAbove()
	{
		return Double.parseDouble(System.getProperty("java.class.version", "0")) >= 49.0;
	}
}
