/*
 * Forwards query notices to an application listener. Each added, removed or changed collection
 * becomes an Application array for applicationsAdded, applicationsRemoved or applicationsChanged.
 */
package com.dorratra.introscope.spec.server.beans.application;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.Collection;

/**
 * The marshaling notification for query notices.
 */


public final class ApplicationNotification extends AQueryNotification {
	private static final long serialVersionUID = -6840369231655933742L;

	/**
	 * Leaves fNotification null, so calls on an instance built this way have no listener to reach.
	 */
	public ApplicationNotification() {}

	public ApplicationNotification( PostOffice fPostOffice, IApplicationNotification in_Notification ) {
		super( fPostOffice );
		fNotification = in_Notification;
	}


	public final void dataAdded(Collection dataset) {
		// Passing a zero-length array makes toArray allocate one of the collection's size. An
		// element that is not an Application causes ArrayStoreException.
		fNotification.applicationsAdded((Application[]) dataset.toArray(new Application[0]));
	}

	public final void dataRemoved(Collection dataset) {
		fNotification.applicationsRemoved((Application[]) dataset.toArray(new Application[0]));
	}

	public final void dataChanged(Collection dataset)  {
		fNotification.applicationsChanged((Application[]) dataset.toArray(new Application[0]));
	}

	public void initialMatchesFinished() {
		fNotification.initialMatchesFinished();
	}

	public void noticeException(Exception x) throws ConnectionException
    {
        fNotification.noticeException(x);
    }

	private IApplicationNotification fNotification;
}
