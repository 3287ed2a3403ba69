package com.dorratra.isengard.ongoingquery;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

import java.util.Collection;

/**
 * The callback of an ongoing query: it is sent the data that matches the query, first what
 * matches when the query starts and then every change.
 */
public interface IQueryMatch extends ICallback {
	public void dataAdded(Collection dataset) throws ConnectionException;

	public void dataChanged(Collection dataset) throws ConnectionException;

	public void dataRemoved(Collection dataset) throws ConnectionException;

	/**
	 * Called after the data that matched when the query started has been sent.
	 */
	public void initialMatchesFinished() throws ConnectionException;

	public void noticeException(Exception e) throws ConnectionException;
}
