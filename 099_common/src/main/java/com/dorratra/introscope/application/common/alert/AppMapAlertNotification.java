package com.dorratra.introscope.application.common.alert;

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
public class AppMapAlertNotification
extends Callback
{

	/** default constructor (for reflection) */
	public AppMapAlertNotification()
	{
		// Required for reflective construction.
		super();
	}

	/**
	 * @param postOffice
	 * @param callback
	 */
	public AppMapAlertNotification(
		final PostOffice postOffice,
		final IAppMapAlertNotification callback
	)
	{
		// Binds the callback to IAppMapAlertNotification as the interface carried through
		// postOffice.
		super(postOffice, IAppMapAlertNotification.class, callback);
	}

}
