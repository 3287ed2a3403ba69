/*
 * Gives alert message listeners an empty closing hook so subclasses need not implement it.
 */
package com.dorratra.introscope.spec.server.beans.alert;

import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Default (empty) implementation.
 */
public abstract class AAlertMessageNotification implements IAlertMessageNotification {

	public void closing() throws ConnectionException {
	}
	
}
