package com.dorratra.introscope.application.common;

import com.dorratra.isengard.messageprimitives.ConnectionException;

/** closing is a no op in this base class
 */
public abstract class AAppMapAlertStateNotification
implements IAppMapAlertStateNotification
{

	/**
	 * @see com.dorratra.isengard.messageprimitives.callback.ICallback#closing()
	 */
	public void closing() throws ConnectionException {
		// Left empty so implementations need only provide noticeAlertStateChange.
		return;
	}

}
