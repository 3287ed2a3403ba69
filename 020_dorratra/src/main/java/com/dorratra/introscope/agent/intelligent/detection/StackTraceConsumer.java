package com.dorratra.introscope.agent.intelligent.detection;

/**
 * Takes recorded stack traces.
 */
public interface StackTraceConsumer {

	/**
	 * @return true if the trace was kept
	 */
	boolean acceptTrace(StackTraceElement[] trace);
}
