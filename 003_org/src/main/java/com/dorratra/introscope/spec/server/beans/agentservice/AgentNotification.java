/*
 * Adapts query notices to an agent listener. Each collection from dataAdded, dataRemoved or
 * dataChanged becomes an ESEAgentIntrinsics array and goes to the matching agentsAdded,
 * agentsRemoved or agentsChanged call. Completion and exception notices are forwarded unchanged.
 */
package com.dorratra.introscope.spec.server.beans.agentservice;

import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.wilyassert.Assertion;

import java.util.Collection;

public final class AgentNotification extends AQueryNotification {
	private static final long serialVersionUID = -3536446081589064044L;

	/**
	 * Leaves fNotification null, so an instance built this way has no listener to deliver notices
	 * to.
	 */
	@Deprecated
	public AgentNotification(){
	}

	public AgentNotification( PostOffice fPostOffice, AAgentNotification in_Notification ) {
		super( fPostOffice );
		fNotification = in_Notification;
	}

    /**
     * Every element must be an ESEAgentIntrinsics, or toArray throws ArrayStoreException. The
     * array is sized to the collection, so toArray fills it in place instead of allocating
     * another.
     */
    public void dataAdded(Collection agents) throws ConnectionException {
        Assertion.wilyAssert(agents != null);
        Assertion.wilyAssert(fNotification != null);
        fNotification.agentsAdded((ESEAgentIntrinsics[]) agents.toArray(new ESEAgentIntrinsics[agents.size()]));
    }

	public void dataRemoved(Collection agents) throws ConnectionException {
		Assertion.wilyAssert(agents != null);
		Assertion.wilyAssert(fNotification != null);
		fNotification.agentsRemoved((ESEAgentIntrinsics[]) agents.toArray(new ESEAgentIntrinsics[agents.size()]));
	}

	public final void dataChanged(Collection agents) throws ConnectionException {
		Assertion.wilyAssert(agents != null);
		Assertion.wilyAssert(fNotification != null);
		fNotification.agentsChanged((ESEAgentIntrinsics[]) agents.toArray(new ESEAgentIntrinsics[agents.size()]));
	}

	public void initialMatchesFinished() throws ConnectionException {
		fNotification.initialMatchesFinished();
	}

	public void noticeException(Exception x) throws ConnectionException
    {
        fNotification.noticeException(x);
    }

	/**
	 * Transient, so it is not written with the object and is null after Java deserialization.
	 */
	private transient IAgentNotification fNotification;
}
