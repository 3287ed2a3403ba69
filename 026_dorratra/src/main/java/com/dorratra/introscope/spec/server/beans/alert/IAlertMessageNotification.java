/*
 * Callback interface whose one method receives an AlertMessage; AAlertMessageNotification gives
 * implementers an empty closing method.
 */
package com.dorratra.introscope.spec.server.beans.alert;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

public interface IAlertMessageNotification extends ICallback {

	void noticeAlertMessage(AlertMessage pAlertMessage) 
		throws ConnectionException;

}
