/*
 * Adapts IConstructNotification with callbacks that do nothing by default, so a subclass overrides
 * only the hooks it needs. Reset, change and each added construct all funnel into
 * noticeConstructAddedOrChanged. For additions, constructAdded runs first for each element and the
 * shared hook runs second. Removals are split into one constructRemoved call per ID.
 */
package com.dorratra.introscope.spec.server.beans;

import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.Collection;

public abstract class AConstructNotification<I extends AESEConstructID, C extends IConstruct>
		implements IConstructNotification<I, C> {

	@Override
	public void rewindComplete() {

	}

	@Override
	public void constructReset(C currentConstruct) throws ConnectionException {
		noticeConstructAddedOrChanged(currentConstruct);
	}

	@Override
	public void constructChanged(C currentConstruct) throws ConnectionException {
		noticeConstructAddedOrChanged(currentConstruct);
	}

	@SuppressWarnings("unused")
	protected void constructAdded(C construct) throws ConnectionException {
	}
	
	@Override
	public void constructsAdded(Collection<C> constructs) throws ConnectionException {
		// An empty collection triggers no hooks, and a null collection throws
		// NullPointerException.
		for (C construct : constructs) {
			constructAdded(construct);
			noticeConstructAddedOrChanged(construct);
		}
	}

	@Override
	public void constructsRemoved(Collection<I> constructIDs) throws ConnectionException {
		for (I id : constructIDs) {
			constructRemoved(id);
		}
	}

	@SuppressWarnings("unused")
	protected void constructRemoved(I constructID) {
	}
	
	@SuppressWarnings("unused")
	protected void noticeConstructAddedOrChanged(C construct) {
	}

	public void closing() throws ConnectionException {

	}

}
