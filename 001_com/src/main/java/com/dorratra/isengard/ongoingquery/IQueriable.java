package com.dorratra.isengard.ongoingquery;

import java.util.Collection;

/**
 * A running query: it picks the matching items out of the state that changes.
 */
public interface IQueriable {
	/**
	 * @return the items of the whole current state that match
	 */
	public Collection matchState();

	/**
	 * @return the added items that match
	 */
	public Collection matchAddedState(Object[] stateData);

	/**
	 * @return the changed items that match
	 */
	public Collection matchChangedState(Object[] stateData);

	/**
	 * @return the removed items that match
	 */
	public Collection matchRemovedState(Object[] stateData);
}
