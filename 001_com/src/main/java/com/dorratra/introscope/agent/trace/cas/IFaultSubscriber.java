package com.dorratra.introscope.agent.trace.cas;

/**
 * A transaction element that counts faults: its own, and those of the elements below it if it
 * subscribes to downstream faults.
 */
public interface IFaultSubscriber {

	boolean subscribeToDownstreamFaults();

	IRepository getLocalFaultRepository();
}
