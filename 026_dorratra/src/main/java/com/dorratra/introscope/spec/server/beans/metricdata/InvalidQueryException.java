package com.dorratra.introscope.spec.server.beans.metricdata;

public class InvalidQueryException extends MetricQueryException {

	/** Generated serial version UID. */
	private static final long serialVersionUID = -5380720492920419775L;

	/**
	 * Construct a <code>InvalidQueryException</code>
	 */
	public InvalidQueryException(String msg) {
		super(msg);
	}

}
