package com.dorratra.introscope.agent;

/**
 * Decides, and records, a stack trace for boundary detection when asked.
 */
public interface TraceRecorder
{
	/**
	 * @return true if a trace was recorded
	 */
	public boolean record();
}
