package com.dorratra.introscope.application.common.alert;

import com.dorratra.isengard.messageprimitives.ConnectionException;

/** this dummy class is useful when a callback needs to be passed
 * around and it's incomplete.
 */
public abstract class AAppMapAlertNotification
implements IAppMapAlertNotification
{

	/** this implementation closing is a no op
	 * @see com.dorratra.isengard.messageprimitives.callback.ICallback#closing()
	 */
	public void closing()
	throws ConnectionException
	{
		// Left empty so partial callbacks can be passed around while only providing
		// noticeAlertChange.
		return;
	}

}
