/*
 * Abstract base for alert-message callback handlers that gives them a closing method that does
 * nothing.
 */
package com.dorratra.introscope.spec.server.beans.alert;

import com.dorratra.isengard.messageprimitives.ConnectionException;

public abstract class AAlertMessageNotification implements IAlertMessageNotification {

	public void closing() throws ConnectionException {
    }

}
