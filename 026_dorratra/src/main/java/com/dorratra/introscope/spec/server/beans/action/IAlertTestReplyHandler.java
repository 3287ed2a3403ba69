package com.dorratra.introscope.spec.server.beans.action;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * Completion handler interface for receiving data from a remote preview or test of an action.
 * 
 * This is an ICallback subinterface, so implementations serve as callback endpoints
 * for the remote side.
 */
public interface IAlertTestReplyHandler extends ICallback {
	/**
	 * A previewed response is received here (via the server).
	 */
	void handleResponse(IAlertActionServiceResponse response)
		 throws ConnectionException;
}
