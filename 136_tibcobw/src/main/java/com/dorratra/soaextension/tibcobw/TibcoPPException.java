package com.dorratra.soaextension.tibcobw;

/**
 * A BusinessWorks tracer could not read or change the engine's objects (through reflection).
 */
public class TibcoPPException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param tracerName the tracer that failed, prefixed to the message
	 */
	public TibcoPPException(String tracerName, String message) {
		super(tracerName + message);
	}
}
