/*
 * Wraps an AConstructNotification handler as a Callback bound to a post office, passing
 * IConstructNotification as the callback interface.
 */
package com.dorratra.introscope.spec.server.beans;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class ConstructNotification extends Callback {

	private static final long serialVersionUID = -6679557282666773554L;

	public ConstructNotification() {
	}
	
	public ConstructNotification(PostOffice po, AConstructNotification callbackHandler) {
		super(po, IConstructNotification.class, callbackHandler);
	}
}
