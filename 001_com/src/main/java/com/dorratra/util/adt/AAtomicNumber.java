/*
 * Both getInstance overloads widen their argument to long and wrap it in the private Number,
 * backed by one AtomicLong. The int and long accessors therefore read and change the same 64-bit
 * value.
 */
package com.dorratra.util.adt;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The {@link IAtomicNumberFactory} of Java 5 and later: numbers built on
 * {@link AtomicLong}, without locks.
 */
public class AAtomicNumber implements IAtomicNumberFactory
{
	public IAtomicNumber getInstance(int initialValue)
	{
		return new Number(initialValue);
	}

	public IAtomicNumber getInstance(long initialValue)
	{
		return new Number(initialValue);
	}

	private static final class Number implements IAtomicNumber
	{
		private final AtomicLong fNumber;

		Number(long initialValue)
		{
			fNumber = new AtomicLong(initialValue);
		}

		/**
		 * Casting to int keeps only the low 32 bits: a value of 4294967297 (2^32 + 1) reads as 1
		 * here, while getLongAtomic returns 4294967297.
		 */
		public int getIntAtomic()
		{
			return (int) fNumber.get();
		}

		public long getLongAtomic()
		{
			return fNumber.get();
		}

		public int getIntAndSet(int newValue)
		{
			return (int) fNumber.getAndSet(newValue);
		}

		public long getLongAndSet(long newValue)
		{
			return fNumber.getAndSet(newValue);
		}

		/**
		 * The sum is kept in 64 bits, so a counter that passes Integer.MAX_VALUE goes on growing
		 * as a long; only the int returned wraps.
		 */
		public int addIntAndGet(int addAmount)
		{
			return (int) fNumber.addAndGet(addAmount);
		}

		public long addLongAndGet(long addAmount)
		{
			return fNumber.addAndGet(addAmount);
		}

		public int incrementIntAndGet()
		{
			return (int) fNumber.incrementAndGet();
		}

		public long incrementLongAndGet()
		{
			return fNumber.incrementAndGet();
		}

		public int decrementIntAndGet()
		{
			return (int) fNumber.decrementAndGet();
		}

		public long decrementLongAndGet()
		{
			return fNumber.decrementAndGet();
		}
	}
}
