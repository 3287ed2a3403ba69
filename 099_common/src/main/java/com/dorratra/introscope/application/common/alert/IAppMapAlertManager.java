package com.dorratra.introscope.application.common.alert;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/** interface to allow clients to register to receive appmap alerts.
 */
public interface IAppMapAlertManager
extends IMessageService
{
	/**
	 * @param notification The appmap notification object
	 * @throws ConnectionException in case of a communication failure
	 */
	void registerAlertNotification(
		final AppMapAlertNotification notification
    )
	throws ConnectionException;
}
