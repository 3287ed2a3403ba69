package com.dorratra.introscope.ui;

/**
 * Datapoint figures that can independently determine if a query's work is finished given the
 * existence of their datapoint knowledge authorize query completion in many given scenarios, in order
 * to provide direction to the system for when active/strict thread-based query ending is not an
 * ideal solution for a work unit.
 */
public interface IQueryingFigure
{
	/**
	 * Returns true once this figure's own datapoints show that the query's work is done, so the
	 * query can end without waiting on a thread.
	 */
	public boolean isQueryFinished();
}
