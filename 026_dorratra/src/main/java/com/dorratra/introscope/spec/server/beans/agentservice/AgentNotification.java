/*
 * Bridges ongoing-query callbacks to an agent listener. Each collection from the
 * AQueryNotification base is copied into an ESEAgentIntrinsics array and handed to the wrapped
 * IAgentNotification. Initial-match and exception signals pass through unchanged. The listener is
 * set only by the two-argument constructor.
 */
package com.dorratra.introscope.spec.server.beans.agentservice;

import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.wilyassert.Assertion;

import java.util.Collection;

public final class AgentNotification extends AQueryNotification
{
	private static final long serialVersionUID = -3536446081589064044L;
	/**
	 * Transient, so it is not serialized and is null in a deserialized copy; the data callbacks
	 * assert it is non-null.
	 */
	private transient IAgentNotification fNotification;
    
    /**
     * Leaves fNotification null, so callbacks on an instance built this way have no listener to
     * reach.
     */
    @Deprecated
    public AgentNotification()
    {
        super();
    }
    
    public AgentNotification(PostOffice postOffice, AAgentNotification theNotification) 
    {
        super(postOffice);
        fNotification = theNotification;
    }

    public void dataAdded( Collection dataAdded ) throws ConnectionException {
        Assertion.wilyAssert( dataAdded != null );
        Assertion.wilyAssert( fNotification != null );
        // toArray fills the presized typed array, so the cast holds. An element that is not an
        // ESEAgentIntrinsics raises ArrayStoreException, and an empty collection gives an empty
        // array.
        fNotification.agentsAdded( (ESEAgentIntrinsics[])dataAdded.toArray( new ESEAgentIntrinsics[dataAdded.size()] ));
    }

    public void dataRemoved( Collection dataRemoved ) throws ConnectionException {
        Assertion.wilyAssert( dataRemoved != null );
        Assertion.wilyAssert( fNotification != null );
        fNotification.agentsRemoved( (ESEAgentIntrinsics[])dataRemoved.toArray( new ESEAgentIntrinsics[dataRemoved.size()] ));
    }

    public final void dataChanged( Collection dataChanged ) throws ConnectionException {
        Assertion.wilyAssert( dataChanged != null );
        Assertion.wilyAssert( fNotification != null );
        fNotification.agentsChanged( (ESEAgentIntrinsics[])dataChanged.toArray( new ESEAgentIntrinsics[dataChanged.size()] ));
    }

    public void initialMatchesFinished() throws ConnectionException {
        fNotification.initialMatchesFinished();
    }

    public void noticeException(Exception theError) throws ConnectionException {
        fNotification.noticeException(theError);
    }

}
