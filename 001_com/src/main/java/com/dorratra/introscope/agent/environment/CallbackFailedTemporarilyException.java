package com.dorratra.introscope.agent.environment;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown by an application server environment callback that cannot answer yet; the agent asks again later.
 */
public class CallbackFailedTemporarilyException extends ALocalizableException
{
	private static final long serialVersionUID = 3404918623016425711L;

	/**
	 * @param message why the callback failed, for the user
	 */
	public CallbackFailedTemporarilyException(ILocalizableMessage message)
	{
		super(message);
	}

	/**
	 * @param message why the callback failed, for the user
	 * @param cause the failure
	 */
	public CallbackFailedTemporarilyException(ILocalizableMessage message, Throwable cause)
	{
		super(cause, message);
	}

	/**
	 * @param cause the failure, whose message is given to the user
	 */
	public CallbackFailedTemporarilyException(Throwable cause)
	{
		super(cause);
	}
}
