package com.dorratra.util.adt;

/**
 * A cache or buffer that can be emptied on demand.
 */
public interface IFlushable
{
	/**
	 * Drops what is held.
	 */
	public void IFlushable_flush();
}
