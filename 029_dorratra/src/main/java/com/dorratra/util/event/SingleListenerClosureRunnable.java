package com.dorratra.util.event;

import java.util.EventListener;

/**
 * Applies a closure to one listener, as a task for an executor.
 */
public class SingleListenerClosureRunnable implements Runnable
{
	private final IListenerClosure fClosure;

	private final EventListener fListener;

	public SingleListenerClosureRunnable(IListenerClosure closure, EventListener listener)
	{
		fClosure = closure;
		fListener = listener;
	}

	public void run()
	{
		fClosure.execute(fListener);
	}
}
