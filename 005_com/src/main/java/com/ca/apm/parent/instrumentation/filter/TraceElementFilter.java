/*
 * A single check applied to one wrapped stack frame, returning a boolean verdict.
 */
package com.ca.apm.parent.instrumentation.filter;

import com.ca.apm.parent.instrumentation.helper.WrappedStackTraceElement;

public interface TraceElementFilter {
	public boolean doFilter(WrappedStackTraceElement traceElement);
}
