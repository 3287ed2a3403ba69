package com.dorratra.apm.catalyst.common;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * Receives what the catalyst service sends a subscriber: systems, alerts and problems.
 */
public interface ICatalystNotification extends ICallback
{
	/**
	 * @param alerts every alert of the systems subscribed to
	 */
	public void updateAllAlerts(Alert[] alerts) throws ConnectionException;

	/**
	 * @param alerts the alerts raised or cleared since the last update
	 */
	public void updateNewAlerts(Alert[] alerts) throws ConnectionException;

	public void updateHostInfo(ComputerSystem host) throws ConnectionException;

	public void reportProblem(CatalystProblem problem) throws ConnectionException;
}
