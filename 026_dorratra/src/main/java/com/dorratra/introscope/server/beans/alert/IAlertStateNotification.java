package com.dorratra.introscope.server.beans.alert;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * Callback interface used to notify Alert clients when alerts change states.<br>
 */
public interface IAlertStateNotification extends ICallback
{

	/**
	 * Receives a batch of snapshots per call.
	 */
	public abstract void noticeAlerts(final IAlertSnapshot[] alerts) throws ConnectionException;

}
