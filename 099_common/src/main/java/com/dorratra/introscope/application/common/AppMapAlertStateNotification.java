package com.dorratra.introscope.application.common;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Establishes a callback between the IEM core and a connected Client.
 * This is used by the Application Overview Map to notify a client that
 * the alert state has changed for one of the connected appmaps.
 *
 * @exclude
 * @internalapi
 *
 */
public class AppMapAlertStateNotification
extends Callback
{

	/** default constructor (for reflection) */
	public AppMapAlertStateNotification()
	{
		// Required for reflective construction.
		super();
	}

	/**
	 * @param postOffice
	 * @param callback
	 */
	public AppMapAlertStateNotification(
		final PostOffice postOffice,
		final IAppMapAlertStateNotification callback
	)
	{
		// Binds the callback to IAppMapAlertStateNotification as the interface carried through
		// postOffice.
		super(postOffice, IAppMapAlertStateNotification.class, callback);
	}

}
