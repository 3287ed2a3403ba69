/*
 * Abstract base that reorders its arguments into the cause-then-message order expected by
 * ESEException.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.ILocalizableMessage;

public abstract class UncheckedException extends ESEException
{
	public UncheckedException(ILocalizableMessage message, Throwable t)
	{
		super(t, message);
	}

	public UncheckedException(String internalMessage,
		ILocalizableMessage message, Throwable t)
	{
		super(internalMessage, t, message);
	}
}
