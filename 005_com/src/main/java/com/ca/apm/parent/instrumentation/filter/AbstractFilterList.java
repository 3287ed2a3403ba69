/*
 * Base for composite filters that combine the answers of several child filters. Each constructor
 * first calls init to create the list and then fills it. Subclasses walk the children through
 * getIterator inside doFilter. Calling init again later replaces the list with an empty one.
 */
package com.ca.apm.parent.instrumentation.filter;

import com.ca.apm.parent.instrumentation.helper.WrappedStackTraceElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class AbstractFilterList implements TraceElementFilter {
	protected List<TraceElementFilter> filterList = null;
	
	public AbstractFilterList(TraceElementFilter primaryFilter,
			TraceElementFilter secondaryFilter) {
		// The two children are stored in argument order, primary before secondary, and are tested
		// in that order.
		init(2);
		filterList.add(primaryFilter);
		filterList.add(secondaryFilter);
	}

	public AbstractFilterList(Set<TraceElementFilter> filters) {
		// Children are stored, and later tested, in the given set's iteration order.
		init(filters.size());
		filterList.addAll(filters);
	}

	public void init(int size) {
		filterList = new ArrayList<>(size);
	}

	public Iterator<TraceElementFilter> getIterator() {
		return filterList.listIterator();
	}

	/**
	 * 
	 * TraceElementFilter interface impl
	 */
	@Override
	abstract
	public boolean doFilter(WrappedStackTraceElement traceElement);
}
