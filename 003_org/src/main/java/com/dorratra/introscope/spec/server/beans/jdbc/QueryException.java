/*
 * Checked exception for a failed query, built around a cause, with an optional message.
 */
package com.dorratra.introscope.spec.server.beans.jdbc;

public class QueryException extends Exception {
	private static final long serialVersionUID = -5663513969485872998L;

	public QueryException(Throwable t) {
		super(t);
	}
	
	public QueryException(String msg, Throwable t) {
        super(msg, t);
    }
}
