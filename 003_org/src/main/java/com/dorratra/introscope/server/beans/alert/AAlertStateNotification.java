/*
 * Base for alert state listeners whose closing callback does nothing.
 */
package com.dorratra.introscope.server.beans.alert;

import com.dorratra.isengard.messageprimitives.ConnectionException;

public abstract class AAlertStateNotification implements IAlertStateNotification {
	public void closing() throws ConnectionException {
	}
}
