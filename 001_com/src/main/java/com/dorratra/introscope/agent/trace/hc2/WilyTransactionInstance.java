/*
 * Base for per-invocation trace records: each instance is bound at construction to the transaction
 * element it belongs to and cannot be rebound, while storage of the error and its message is left
 * to subclasses.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;

public abstract class WilyTransactionInstance implements ITransactionInstance
{
	protected final ITransactionElement fElement;
	
	public WilyTransactionInstance(ITransactionElement element)
	{
		fElement = element;
	}
	
	public final ITransactionElement getTransactionElement()
	{
		return fElement;
	}
	
	public abstract Throwable getError();
	
	public abstract String getErrorMessage();
	
	public abstract void setError(Throwable error);
	
	public abstract void setErrorMessage(String message);
}
