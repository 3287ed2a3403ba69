package com.dorratra.introscope.agent.environment;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown by an application server environment callback that can never answer, so the agent stops asking.
 */
public class CallbackFailedPermanentlyException extends ALocalizableException
{
	private static final long serialVersionUID = -8195547346301785320L;

	/**
	 * @param message why the callback failed, for the user
	 */
	public CallbackFailedPermanentlyException(ILocalizableMessage message)
	{
		super(message);
	}

	/**
	 * @param message why the callback failed, for the user
	 * @param cause the failure
	 */
	public CallbackFailedPermanentlyException(ILocalizableMessage message, Throwable cause)
	{
		super(cause, message);
	}

	/**
	 * @param cause the failure, whose message is given to the user
	 */
	public CallbackFailedPermanentlyException(Throwable cause)
	{
		super(cause);
	}
}
