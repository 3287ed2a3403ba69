package com.dorratra.introscope.agent.async;

/**
 * One asynchronous component (by name and business transaction) as the async virtual stack keeps
 * it: its metrics and its tracing state.
 */
public class AsyncComponent {

	public AsyncVirtualStack.AsyncComponentMetrics metrics;

	/**
	 * When the last discovery trace was sent for the component; 0 if none was.
	 */
	public volatile long discoveryStamp;

	/**
	 * Elapsed time in milliseconds above which an invocation is auto-traced; 0 for none.
	 */
	public volatile long elapsedTimeAutoTraceThreshold;
}
