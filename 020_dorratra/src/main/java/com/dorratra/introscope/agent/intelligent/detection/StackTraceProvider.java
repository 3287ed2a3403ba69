package com.dorratra.introscope.agent.intelligent.detection;

/**
 * Hands a stack trace that was already taken to another recorder, so that it need not take its own.
 */
public interface StackTraceProvider {

	/**
	 * @return the trace, or null when there is none
	 */
	StackTraceElement[] getTrace();
}
