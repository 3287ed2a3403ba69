package com.dorratra.util.adt;

/**
 * Makes {@link IAtomicNumber}s of one implementation.
 */
public interface IAtomicNumberFactory
{
	public IAtomicNumber getInstance(int initialValue);

	public IAtomicNumber getInstance(long initialValue);
}
