/*
 * Wraps an IDomainChangeNotification bean as a Callback, handing the superclass the PostOffice,
 * the interface type and the bean.
 */
package com.dorratra.introscope.spec.server.beans.domain;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class DomainChangeNotificationCallback extends Callback {

	/**
	 * No-argument form sets no PostOffice or bean here.
	 */
	public DomainChangeNotificationCallback() {
	}

	public DomainChangeNotificationCallback(PostOffice po, IDomainChangeNotification bean) {
		super(po, IDomainChangeNotification.class, bean);
	}
}
