package com.dorratra.introscope.spec.server.beans;

import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

import java.util.Collection;

/**
 * Callback for {@link IConstructStateService} deals with notification of
 * removal and creation of new {@link IConstruct}s.
 * 
 */
public interface IConstructNotification<I extends AESEConstructID, C extends IConstruct>
		extends ICallback {

	/**
	 * Indication that new constructs have been added. Consumers can obtain full
	 * descriptor information by consulting the primary MS service that manages
	 * them.
	 * 
	 * @param constructs constructs added. 
	 * 
	 * @throws ConnectionException
	 *             Error in communication
	 */
	public void constructsAdded(Collection<C> constructs) throws ConnectionException;
	
	/**
	 * Indication that some constructs have been removed.
	 * 
	 * @param constructIDs
	 *            the constructs' IDs removed
	 * @throws ConnectionException
	 *             Communication error
	 */
	public void constructsRemoved(Collection<I> constructIDs)
			throws ConnectionException;

	/**
	 * Sent for one construct whose state changed. AConstructNotification routes it to
	 * noticeConstructAddedOrChanged.
	 */
	public void constructChanged(C currentConstruct)
			throws ConnectionException;

	/**
	 * Carries the construct's current state after a reset. AConstructNotification handles it
	 * exactly like constructChanged, so a subclass cannot tell the two apart through that hook.
	 */
	public void constructReset(C currentConstruct)
			throws ConnectionException;
	
	/**
	 * Indication that the rewind has completed as requested.
	 * @throws ConnectionException Communication error of some sort.
	 */
	public void rewindComplete() throws ConnectionException;

}
