package com.dorratra.apm.em.monitor.isengard.notification;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * The callback through which the server sends the notifications of a monitor subscription to the
 * client's handler. Closing it ends the subscription.
 */
public class AsyncNotificationCallback<T extends ICallback> extends Callback<T>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Used for de-serialization.
	 */
	public AsyncNotificationCallback()
	{
	}

	public AsyncNotificationCallback(PostOffice postOffice, Class<T> callbackInterface, T callbackHandler)
	{
		super(postOffice, callbackInterface, callbackHandler);
	}
}
