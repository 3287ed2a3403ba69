package com.dorratra.introscope.agent.trace.cas;

/**
 * A transaction element that counts errors: its own, and those of the elements below it if it
 * subscribes to downstream errors.
 */
public interface IErrorSubscriber {

	boolean subscribeToDownstreamErrors();

	IRepository getLocalErrorRepository();
}
