/*
 * Accepts a frame by comparing its stack position with the configured static index, read from
 * ParentInstrumentationConfig on each call. In strict mode, the default, only that exact index
 * passes. Otherwise any index up to and including it passes. Native frames are always rejected
 * first.
 */
package com.ca.apm.parent.instrumentation.filter;

import com.ca.apm.parent.instrumentation.helper.ParentInstrumentationConfig;
import com.ca.apm.parent.instrumentation.helper.WrappedStackTraceElement;

public class IndexBasedFilter implements TraceElementFilter {
	private boolean strictIndexCheck = true;

	public IndexBasedFilter() {
	}

	public IndexBasedFilter(boolean strict) {
		strictIndexCheck = strict;
	}

	/**
	 * 
	 * 
	 * TraceElementFilter API impl
	 */
	@Override
	public boolean doFilter(WrappedStackTraceElement traceElement) {
		if (traceElement.isNativeMethod()) {
			return false;
		}
		if (strictIndexCheck && traceElement.getIndex() == getIndex()) {
			return true;
		}
		// With a configured index of 7, non-strict mode accepts frames 0 through 7, while strict
		// mode accepts only frame 7.
		if (!strictIndexCheck && traceElement.getIndex() <= getIndex()) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * Private method to encapsulate access to get config index
	 */
	private int getIndex() {
		return ParentInstrumentationConfig.getParentIdentificationStaticIndexValue();
	}
}
