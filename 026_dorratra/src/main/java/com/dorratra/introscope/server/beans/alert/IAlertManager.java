/*
 * Service interface for managing alerts. Alerts are addressed by AlertName, listeners are
 * registered as AlertStateNotification callbacks, and the current state is read as IAlertSnapshot
 * arrays. Every method declares ConnectionException.
 */
package com.dorratra.introscope.server.beans.alert;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Management interface for Alerts.
 *
 */
public interface IAlertManager extends IMessageService
{
	public void turnOn(final AlertName alertName) throws ConnectionException;

	public void turnOff(final AlertName alertName) throws ConnectionException;

	public boolean isAlertEnabled(final AlertName alertName) throws ConnectionException;

	public AlertName[] getAllAlertNames() throws ConnectionException;

	public void registerAlertStateNotification(final AlertStateNotification alertCallback) throws ConnectionException;

	public void registerAlertStateIncludingBlackoutNotification(final AlertStateNotification alertCallback) throws ConnectionException;

	public void registerAlertStateChangeNotification(final AlertStateNotification alertCallback) throws ConnectionException;

	public IAlertSnapshot[] getCurrentAlertState() throws ConnectionException;
}
