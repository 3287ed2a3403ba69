/*
 * Callback that pairs a PostOffice with an AAlertMessageNotification handler, typed by the
 * IAlertMessageNotification interface.
 */
package com.dorratra.introscope.spec.server.beans.alert;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class AlertMessageNotification 
	extends Callback {

	private static final long serialVersionUID = 6993470611322023437L;

	public AlertMessageNotification() {
		super();
	}

	public AlertMessageNotification(PostOffice pnewPostOffice, 
									AAlertMessageNotification pHandler) {
		// The interface class names the callback type that the handler serves.
		super(pnewPostOffice, 
		      IAlertMessageNotification.class, 
		      pHandler);
	}

}
