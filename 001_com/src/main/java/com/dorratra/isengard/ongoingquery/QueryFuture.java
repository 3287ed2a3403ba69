/*
 * The manager calls get only to wait for a task to finish; the result is ignored.
 */
package com.dorratra.isengard.ongoingquery;

public interface QueryFuture {
	Object get();
}
