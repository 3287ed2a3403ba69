/*
 * Callback that hands an AAlertStateNotification to a PostOffice under the IAlertStateNotification
 * interface. This is the object type that IAlertManager's register methods accept.
 */
package com.dorratra.introscope.server.beans.alert;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Callback used to notify clients of alert state changes. <br>
 */
public class AlertStateNotification extends Callback
{

	private static final long serialVersionUID = -5605215077721159681L;

	/**
	 * No-argument form, used where the Callback superclass builds the object without a post
	 * office.
	 */
	public AlertStateNotification()
	{
		super();
	}

	public AlertStateNotification(final PostOffice po, final AAlertStateNotification notification)
	{
		super(po, IAlertStateNotification.class, notification);
	}
}
