/*
 * Runs one state-event task per query; the manager waits on every returned future.
 */
package com.dorratra.isengard.ongoingquery;

public interface QueryExecutor {

	QueryFuture submit(Runnable runnable);

}
