package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;

/**
 * The entry a tracer adds to its transaction's instance list when it finishes: the element it
 * left, how long the call took and the start entry it closes. Errors are kept on the start entry,
 * so both ends report the same.
 */
public class WilyEndTransactionInstance extends WilyTransactionInstance
{
	private final long fDuration;
	private final WilyStartTransactionInstance fStart;

	/**
	 * @param duration the elapsed wall clock time of the call, in ms.
	 */
	public WilyEndTransactionInstance(long duration, ITransactionElement element, WilyStartTransactionInstance start)
	{
		super(element);
		fDuration = duration;
		fStart = start;
	}

	public ITransactionInstance getStartInstance()
	{
		return fStart;
	}

	/**
	 * The invocation is the one that started the call.
	 */
	public IStackElement getData()
	{
		return fStart == null ? null : fStart.getData();
	}

	public long getDuration()
	{
		return fDuration;
	}

	public Throwable getError()
	{
		return fStart == null ? null : fStart.getError();
	}

	public String getErrorMessage()
	{
		return fStart == null ? null : fStart.getErrorMessage();
	}

	public void setError(Throwable error)
	{
		if (fStart != null)
		{
			fStart.setError(error);
		}
	}

	public void setErrorMessage(String message)
	{
		if (fStart != null)
		{
			fStart.setErrorMessage(message);
		}
	}
}
