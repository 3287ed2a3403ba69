package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

/**
 * Runs the registered filters one after the other, each on what the one before kept.
 */
public interface TraceFilterChain {

	/**
	 * Applies the next filter of the chain to the trace and the rest of the chain to its result;
	 * past the last filter the trace is returned as given.
	 */
	IndexAwareTraceElement[] doExecuteNextFilter(IndexAwareTraceElement[] trace);
}
