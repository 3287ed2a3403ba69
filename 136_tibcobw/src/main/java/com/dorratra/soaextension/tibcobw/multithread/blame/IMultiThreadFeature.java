package com.dorratra.soaextension.tibcobw.multithread.blame;

import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;

/**
 * A blame stack feature that keeps a transaction's front end across the threads a BusinessWorks
 * job runs on, keyed by the job's correlation id.
 */
public interface IMultiThreadFeature extends IBlameStackFeature
{
	MultiThreadBoundaryCollector getCollector();

	/**
	 * Records this feature's front end for the correlation id, unless one is recorded already.
	 */
	void enable(String correlationID);

	void registerMultiBoundaryError();

	boolean registeredError();

	boolean isFrontendAvailable(String correlationID);

	String getFrontendComponent();

	/**
	 * Moves the front end recorded for the previous correlation id to the new one.
	 */
	void updateCorrelationInfo(String prevCorID, String newCorID);
}
