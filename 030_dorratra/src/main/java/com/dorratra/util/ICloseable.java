package com.dorratra.util;

/**
 * Something that holds a resource or a registration and gives it up when closed.
 */
public interface ICloseable
{
	/**
	 * Releases what this object holds.
	 */
	public void close();
}
