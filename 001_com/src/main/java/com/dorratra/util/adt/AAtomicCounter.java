package com.dorratra.util.adt;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The {@link IGuaranteedCounter} of Java 5 and later: a counter built on {@link AtomicInteger},
 * without locks.
 */
public class AAtomicCounter implements IGuaranteedCounter
{
	private final AtomicInteger fCounter = new AtomicInteger();

	public IGuaranteedCounter getNewInstance()
	{
		return new AAtomicCounter();
	}

	public int next()
	{
		return fCounter.incrementAndGet();
	}

	public int prev()
	{
		return fCounter.decrementAndGet();
	}

	public void reset()
	{
		fCounter.set(0);
	}

	public int peek()
	{
		return fCounter.get();
	}

	public int getAndSet(int val)
	{
		return fCounter.getAndSet(val);
	}
}
