package com.dorratra.introscope.spec.server.beans.metricpath;

import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Receives path-matching results over time. Every callback may throw ConnectionException, which
 * callers must handle.
 */
public interface IMetricPathsNotification
{
	/**
	 * Notifies that the matching paths have changed.
	 */
	public abstract void pathsAvailable(MetricPrefix[] prefixes) throws ConnectionException;

	/**
	 * Notifies that paths are no longer available
	 */
	public void pathsUnavailable(MetricPrefix[] prefixes) throws ConnectionException;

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
