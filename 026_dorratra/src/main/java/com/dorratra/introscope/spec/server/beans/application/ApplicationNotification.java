package com.dorratra.introscope.spec.server.beans.application;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.Collection;

/**
 * Notify clients that applications have been added, removed or changed.
 */
public final class ApplicationNotification extends AQueryNotification
{

	private static final long serialVersionUID = -6840369231655933742L;
	private IApplicationNotification fNotification;
	
	/**
	 * Provided for Isengard.
	 */
	public ApplicationNotification()
	{
	}

	/**
	 * Creates a notification that forwards to the given listener.
	 */
	public ApplicationNotification(PostOffice po, IApplicationNotification notification)
	{
		super(po);
		fNotification = notification;
	}
	
	/**
	 * Implemented to invoke fNotification.applicationsAdded()
	 */
	public final void dataAdded(Collection dataset)
	{
		// Every element must be an Application, or toArray throws ArrayStoreException. An empty
		// collection passes an empty array. The same applies to the removed and changed callbacks.
		fNotification.applicationsAdded((Application[]) dataset.toArray(new Application[0]));
	}

	/**
	 * Implemented to invoke fNotification.applicationsRemoved()
	 */
	public final void dataRemoved(Collection dataset)
	{
		fNotification.applicationsRemoved((Application[]) dataset.toArray(new Application[0]));
	}

	/**
	 * Implemented to invoke fNotification.applicationsChanged()
	 */
	public final void dataChanged(Collection dataset)
	{
		fNotification.applicationsChanged((Application[]) dataset.toArray(new Application[0]));
	}
	
	/**
	 * Implemented to invoke fNotification.initialMatchesFinished()
	 */
	public void initialMatchesFinished()
    {
        fNotification.initialMatchesFinished();
    }
    
    /**
	 * Implemented to invoke fNotification.noticeException()
	 */
	public void noticeException(Exception e) throws ConnectionException
	{
		fNotification.noticeException(e);
	}
}
