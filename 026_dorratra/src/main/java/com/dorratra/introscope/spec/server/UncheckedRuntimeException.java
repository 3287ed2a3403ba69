/*
 * Concrete sibling of UncheckedError that passes its messages and cause straight to
 * UncheckedException.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.util.text.ILocalizableMessage;

public class UncheckedRuntimeException extends UncheckedException
{
	private static final long serialVersionUID = 6911755466862992588L;

	public UncheckedRuntimeException(ILocalizableMessage message, Throwable t)
	{
		super(message, t);
	}

	public UncheckedRuntimeException(String internalMessage,
		ILocalizableMessage message, Throwable t)
	{
		super(internalMessage, message, t);
	}
}
