/*
 * Concrete subtype of UncheckedException that passes its messages and cause on unchanged.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.util.text.ILocalizableMessage;

public class UncheckedError extends UncheckedException
{
	private static final long serialVersionUID = 6003188401772816385L;

	public UncheckedError(ILocalizableMessage message, Throwable t)
	{
		super(message, t);
	}

	public UncheckedError(String internalMessage, ILocalizableMessage message,
		Throwable t)
	{
		super(internalMessage, message, t);
	}
}
