/*
 * Queriable matched in one call per state event, with the other arrays null, and closed when its
 * query is removed.
 */
package com.dorratra.isengard.ongoingquery;

public interface ClosableQueriable extends IQueriable {
	public FilteredStates matchStates(Object[] addedData, Object[] updatedData, Object[] removedData);
	public void close();
}
