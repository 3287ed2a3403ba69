package com.dorratra.introscope.agent.trace.cas;

/**
 * A transaction element that counts stalls: its own, and those of the elements below it if it
 * subscribes to downstream stalls.
 */
public interface IStallSubscriber {

	boolean subscribeToDownstreamStalls();

	IRepository getLocalStallRepository();
}
