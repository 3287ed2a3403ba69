package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import java.io.ByteArrayInputStream;

/**
 * The JVM refused a dynamic instrumentation change (a class redefinition it does not support).
 * Carries the bytes of the class that were refused.
 */
public class UnsupportedDIOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final transient ByteArrayInputStream fByteStream;

	public UnsupportedDIOperationException(Throwable cause, String message, ByteArrayInputStream byteStream) {
		super(message, cause);
		fByteStream = byteStream;
	}

	/**
	 * The class bytes that were refused.
	 */
	public ByteArrayInputStream getByteStream() {
		return fByteStream;
	}
}
