/*
 * Combines child filters with a logical AND. doFilter asks each child in list order and stops at
 * the first false, so later children are not called. With no children it returns true.
 */
package com.ca.apm.parent.instrumentation.filter;

import com.ca.apm.parent.instrumentation.helper.WrappedStackTraceElement;

import java.util.Iterator;
import java.util.Set;

public class AndFilter extends AbstractFilterList{
	public AndFilter(TraceElementFilter primaryFilter, TraceElementFilter secondaryFilter) {
		super(primaryFilter, secondaryFilter);
	}

	public AndFilter(Set<TraceElementFilter> filters) {
		super(filters);
	}

	/**
	 * 
	 * TraceElementFilter interface impl
	 */
	@Override
	public boolean doFilter(WrappedStackTraceElement traceElement) {
		Iterator<TraceElementFilter> filterIter = getIterator();
		boolean result = true;
        TraceElementFilter nextFilter;
		while(result && filterIter.hasNext()){
			nextFilter = filterIter.next();
			result =  nextFilter.doFilter(traceElement);
		}
		return result;
	}
}
