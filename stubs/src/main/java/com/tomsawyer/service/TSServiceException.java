/*
 * Stand-in for Tom Sawyer Visualization's TSServiceException (com.tomsawyer, not served by any registry): a failure of a layout service.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.service;

public class TSServiceException extends Exception
{
	private final int errorCode;

	public TSServiceException(String message)
	{
		this(message, 0);
	}

	public TSServiceException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public TSServiceException(String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = 0;
	}
}
