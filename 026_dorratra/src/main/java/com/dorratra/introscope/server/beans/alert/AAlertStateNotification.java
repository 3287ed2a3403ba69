/*
 * Base for alert-state callbacks that supplies an empty closing(), so subclasses need to implement
 * only noticeAlerts.
 */
package com.dorratra.introscope.server.beans.alert;

import com.dorratra.isengard.messageprimitives.ConnectionException;

public abstract class AAlertStateNotification implements IAlertStateNotification
{

	public void closing() throws ConnectionException
	{
		// do nothing by default
	}

}
