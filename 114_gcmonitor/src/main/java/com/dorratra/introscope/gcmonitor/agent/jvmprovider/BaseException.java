package com.dorratra.introscope.gcmonitor.agent.jvmprovider;

/**
 * Unchecked wrapper of a GC monitor failure that a provider cannot handle.
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseException(Throwable cause) {
		super(cause);
	}
}
