package com.dorratra.introscope.application.common.alert;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

import java.util.List;

/**
 * callbacks will send alerts grouped in the same way as their listener.
 * By default this is ALERT_TYPE_PERF_PROBLEM for backend and frontend appmaps
 * and ALERT_TYPE_PID for deployment map overview level
 *
 * @internalapi
 * @exclude
 */
public interface IAppMapAlertNotification
extends ICallback
{
	/**
	 * @param snapShot A list of alert status changes to send to the Client
	 * @throws ConnectionException
	 */
	void noticeAlertChange(
		final List<AppMapAlertSnapShot> snapShot
    )
	throws ConnectionException;
}
