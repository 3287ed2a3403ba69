package com.dorratra.introscope.console.thornhill.ui.appmap.catalyst;

import com.dorratra.apm.catalyst.common.CatalystNotification;
import com.dorratra.apm.catalyst.common.ICatalystNotification;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.UUID;

/**
 * Creates <code>CatalystNotification</code> objects to be used when
 * communicating with the Post Office.
 *
 */
public class CatalystNotificationFactory {

	/**
	 * Generates a <code>CatalystNotification</code> set up with a random
	 * UUID as its notification id. 
	 * 
	 * @param postOffice PostOffice instance
	 * @param callback ICatalystNotification interface to provide for the PO to deliver calls to after processing.
	 * @return a configured CatalystNotification object
	 */
	public static synchronized CatalystNotification getCatalystNotification (PostOffice postOffice, ICatalystNotification callback) {
		CatalystNotification cn = new CatalystNotification(postOffice, callback);
		// Each notification gets a fresh random UUID string as its id, so no two created here
		// share one. The method is synchronized on the class, so calls run one at a time.
		cn.setNotificationId(UUID.randomUUID().toString());
		return cn;
	}
}
