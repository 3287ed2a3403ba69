/*
 * Stand-in for Tom Sawyer Visualization's TSGroupException (com.tomsawyer, not served by any registry): a failure while grouping objects, wrapping its cause.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.util;

public class TSGroupException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public TSGroupException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public Throwable getOriginalException()
	{
		return getCause();
	}
}
