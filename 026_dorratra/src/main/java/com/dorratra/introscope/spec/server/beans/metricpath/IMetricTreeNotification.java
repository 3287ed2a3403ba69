package com.dorratra.introscope.spec.server.beans.metricpath;

import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Receives changes to a metric tree over time. Every callback may throw ConnectionException, which
 * callers must handle.
 */
public interface IMetricTreeNotification {
	/**
	 * Notifies that items have been added to the tree.
	 */
	public abstract void itemsAdded(IAgentMetricTreeItem[] items) throws ConnectionException;

	/**
	 * Notifies that items have been removed from the tree.
	 */
	public void itemsRemoved(IAgentMetricTreeItem[] items) throws ConnectionException;

	/**
	 * Notifies that items already in the tree have changed.
	 */
	public void itemsChanged(IAgentMetricTreeItem[] items) throws ConnectionException;

	/**
	 * Notifies that the initial matches that the matcher was created with have
	 * been finished.
	 */
	public abstract void initialMatchesFinished() throws ConnectionException;

	/**
	 * Notifies that an error has occurred.
	 */
	public abstract void noticeException(Exception e) throws ConnectionException;

}
