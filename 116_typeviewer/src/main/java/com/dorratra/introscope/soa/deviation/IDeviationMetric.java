package com.dorratra.introscope.soa.deviation;

import com.dorratra.introscope.soa.dependencymap.DependencyCount;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The server's deviation metric service: the indirect dependency counts it computes from the
 * dependency map, and how often it computes them.
 */
public interface IDeviationMetric extends IMessageService
{
	/**
	 * @return the milliseconds until the server computes the counts again
	 */
	long millisecondsBeforeRefresh() throws ConnectionException;

	/**
	 * @return the vertices that others depend on, directly or not, the most depended on first
	 */
	DependencyCount[] getCriticalIndirect() throws ConnectionException;

	/**
	 * @return the vertices that depend on others, directly or not, the most dependent first
	 */
	DependencyCount[] getDependentIndirect() throws ConnectionException;
}
