package com.dorratra.util.event;

/**
 * A basketable was to be removed from a basket that does not hold it.
 */
public class BasketableNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BasketableNotFoundException(String message)
	{
		super(message);
	}
}
