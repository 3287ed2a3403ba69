package com.dorratra.util.adt;

/**
 * A number whose every operation is atomic, whatever threads use it. It holds a long; the int
 * forms read and write its low 32 bits.
 */
public interface IAtomicNumber
{
	public int getIntAtomic();

	public long getLongAtomic();

	/**
	 * @return the value before the change
	 */
	public int getIntAndSet(int newValue);

	/**
	 * @return the value before the change
	 */
	public long getLongAndSet(long newValue);

	/**
	 * @return the value after the addition
	 */
	public int addIntAndGet(int addAmount);

	/**
	 * @return the value after the addition
	 */
	public long addLongAndGet(long addAmount);

	public int incrementIntAndGet();

	public long incrementLongAndGet();

	public int decrementIntAndGet();

	public long decrementLongAndGet();
}
