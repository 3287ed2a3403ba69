package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Filters run as a chain in registration order, like the rules of AbstractRuleEngine: every run
 * starts again from the first filter.
 */
public abstract class AStackTraceFilterChain implements TraceFilterChain {

	private CopyOnWriteArrayList<StackTraceFilter> filters = new CopyOnWriteArrayList<StackTraceFilter>();

	private Iterator<StackTraceFilter> filtersIter = filters.iterator();

	private final ThreadLocal<Iterator<StackTraceFilter>> threadFiltersIter = new ThreadLocal<Iterator<StackTraceFilter>>();

	/**
	 * Adds the filter unless it is registered already; true if it was added.
	 */
	public boolean registerFilter(StackTraceFilter filter) {
		return filter != null && filters.addIfAbsent(filter);
	}

	/**
	 * True if at least one of the filters was newly added.
	 */
	public boolean registerFilters(Set<StackTraceFilter> newFilters) {
		if (newFilters != null) {
			return filters.addAllAbsent(newFilters) > 0;
		}
		return false;
	}

	public boolean removeFilter(StackTraceFilter filter) {
		return filters.remove(filter);
	}

	/**
	 * Runs all filters, from the first, on the trace.
	 */
	protected IndexAwareTraceElement[] executeFilters(IndexAwareTraceElement[] trace) {
		threadFiltersIter.set(filters.iterator());
		try {
			return doExecuteNextFilter(trace);
		} finally {
			threadFiltersIter.remove();
		}
	}

	public IndexAwareTraceElement[] doExecuteNextFilter(IndexAwareTraceElement[] trace) {
		StackTraceFilter next = null;
		Iterator<StackTraceFilter> iter = threadFiltersIter.get();
		if (iter == null) {
			iter = filtersIter;
		}
		if (iter.hasNext()) {
			next = iter.next();
		}
		if (next == null) {
			return trace;
		}
		return doExecuteNextFilter(next.filter(trace));
	}
}
