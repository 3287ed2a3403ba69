/*
 * Wraps an AlertTestReplyHandler as a callback tied to a PostOffice under the
 * IAlertTestReplyHandler interface, so replies can reach that handler.
 */
package com.dorratra.introscope.spec.server.beans.action;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Basic Call communications class for the AlertTestReplyHandler.
 */
public class AlertTestReplyCallback extends Callback {

	public AlertTestReplyCallback() {
		// empty
	}

	public AlertTestReplyCallback(PostOffice po, AlertTestReplyHandler handler) {
		super(po, IAlertTestReplyHandler.class, handler);
	}
}
