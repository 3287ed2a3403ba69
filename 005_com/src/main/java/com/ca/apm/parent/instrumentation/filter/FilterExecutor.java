/*
 * Declares one check that runs over a whole captured stack trace array.
 */
package com.ca.apm.parent.instrumentation.filter;

public interface FilterExecutor {

	public boolean executeFilters(StackTraceElement[] stackTraceElements);
}
