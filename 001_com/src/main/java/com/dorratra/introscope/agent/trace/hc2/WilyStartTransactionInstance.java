package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;

/**
 * The entry a tracer adds to its transaction's instance list when it starts: the element it
 * entered and the invocation that entered it.
 */
public class WilyStartTransactionInstance extends WilyTransactionInstance
{
	private final IStackElement fData;
	private Throwable fError;
	private String fErrorMessage;

	public WilyStartTransactionInstance(IStackElement data, ITransactionElement element)
	{
		super(element);
		fData = data;
	}

	public IStackElement getData()
	{
		return fData;
	}

	/**
	 * A start instance is its own start.
	 */
	public ITransactionInstance getStartInstance()
	{
		return this;
	}

	/**
	 * The duration is known only at the end: a start instance gives -1.
	 */
	public long getDuration()
	{
		return -1;
	}

	public Throwable getError()
	{
		return fError;
	}

	public String getErrorMessage()
	{
		return fErrorMessage;
	}

	public void setError(Throwable error)
	{
		fError = error;
	}

	public void setErrorMessage(String message)
	{
		fErrorMessage = message;
	}
}
