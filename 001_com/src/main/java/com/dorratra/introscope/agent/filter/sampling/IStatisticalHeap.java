/*
 * Scored element store; insert returns the element it discards, or null.
 */
package com.dorratra.introscope.agent.filter.sampling;

interface IStatisticalHeap
	{
	StatisticalElement insert(StatisticalElement element);
	StatisticalElement[] toArray();
	}
